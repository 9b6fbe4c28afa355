package com.dormevio.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's backend, which can't be had here: a small working replacement of its
 * JSON-over-HTTP API on a loopback port. Answers are computed from the data file it ships
 * (stubs/server/zhiyue-data.json) and from what clients post, kept in memory per `device` header.
 * Weibo sign-in, an outside service, is a plain page per vendor that binds it and redirects to the
 * success address. Images are placeholder PNGs, one solid shape each.
 * start() runs it once per JVM and points ZhiYueAPI's base addresses at it through the
 * zhiyue.baseUrl, zhiyue.baseIpUrl and zhiyue.baseImgUrl system properties.
 */
public class ZhiYueStubServer {
	private static ZhiYueStubServer instance;

	private final HttpServer server;
	private final String base;
	private JSONObject data;
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, List<JSONObject>> log = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	private int commentSeq;

	/** What one device has done. */
	public static class Device {
		public List<String> myChannels;
		public final Set<String> liked = new LinkedHashSet<String>();
		public final Set<String> disliked = new LinkedHashSet<String>();
		public final Set<String> read = new LinkedHashSet<String>();
		public final Set<String> favTopics = new LinkedHashSet<String>();
		public final Set<String> favSources = new LinkedHashSet<String>();
		public final Set<String> bound = new LinkedHashSet<String>();
		public boolean activated;
		int shakes;
	}

	public static synchronized ZhiYueStubServer start() {
		if (instance == null) {
			try {
				instance = new ZhiYueStubServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("zhiyue.baseUrl", instance.base + "api/");
			System.setProperty("zhiyue.baseIpUrl", instance.base + "api/");
			System.setProperty("zhiyue.baseImgUrl", instance.base + "i/");
		}
		return instance;
	}

	private ZhiYueStubServer() throws IOException {
		HttpServer s;
		// The image code cuts ids at a fixed offset of 25: "http://127.0.0.1:" + 5 digits + "/i/".
		do {
			s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			if (s.getAddress().getPort() >= 10000) break;
			s.stop(0);
		} while (true);
		server = s;
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		reset();
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	/** Loads the data file again and forgets what clients did. */
	public synchronized void reset() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/zhiyue-data.json").toPath()), StandardCharsets.UTF_8));
			devices.clear();
			log.clear();
			comments.clear();
			JSONArray list = data.getJSONArray("comments");
			for (int i = 0; i < list.length(); i++) comments.add(list.getJSONObject(i));
			commentSeq = comments.size();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getBase() {
		return base;
	}

	public synchronized Device device(String id) {
		Device d = devices.get(id);
		if (d == null) {
			d = new Device();
			devices.put(id, d);
		}
		return d;
	}

	/** What clients sent to a recording endpoint (feedback, shares, comments, ...), oldest first. */
	public synchronized List<JSONObject> log(String name) {
		List<JSONObject> l = log.get(name);
		return l == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(l);
	}

	private void record(String name, String device, Map<String, String> p) throws JSONException {
		JSONObject o = new JSONObject(p);
		o.put("device", device);
		if (!log.containsKey(name)) log.put(name, new ArrayList<JSONObject>());
		log.get(name).add(o);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String dev = ex.getRequestHeaders().getFirst("device");
			if (dev == null) dev = p.containsKey("device") ? p.get("device") : "";
			if (path.startsWith("/i/")) {
				String[] parts = path.substring(3).split("/");
				out = image(parts[0], parts.length > 1 ? parts[1] : "2");
				type = "image/png";
			} else if (path.startsWith("/auth/")) {
				// Weibo's real authorization page asks the user to sign in and grant access before
				// it redirects. Here the request alone marks the vendor id after /auth/ as bound
				// for the device and answers 302 at once, with no page shown.
				synchronized (this) {
					device(dev).bound.add(path.substring(6));
				}
				ex.getResponseHeaders().add("Location", "http://app.example/auth/0?target=" + path.substring(6));
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			} else {
				Object answer;
				synchronized (this) {
					answer = api(path.startsWith("/api/") ? path.substring(5) : path, p, dev, ex.getRequestHeaders().getFirst("app"), "POST".equals(ex.getRequestMethod()));
				}
				if (answer == null) {
					status = 404;
					answer = "{}";
				}
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		InputStream in = ex.getRequestBody();
		parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parse(String form, Map<String, String> p) {
		if (form == null || form.length() == 0) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static List<String> ids(String commaList) {
		List<String> l = new ArrayList<String>();
		for (String s : commaList.split(",")) {
			if (s.trim().length() > 0) l.add(s.trim());
		}
		return l;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "0");
	}

	private static JSONObject result(boolean success) throws JSONException {
		return new JSONObject().put("result", success ? "0" : "1");
	}

	private Object api(String path, Map<String, String> p, String dev, String app, boolean post) throws Exception {
		Device d = device(dev);
		switch (path) {
		case "channels": {
			JSONArray a = new JSONArray();
			for (JSONObject c : list("channels")) a.put(channel(c));
			return a;
		}
		case "channels/my": {
			JSONArray a = new JSONArray();
			for (JSONObject c : list("channels")) {
				if (d.myChannels == null && c.optBoolean("my")) a.put(channel(c));
			}
			for (String id : d.myChannels == null ? new ArrayList<String>() : d.myChannels) {
				JSONObject c = find("channels", id);
				if (c != null) a.put(channel(c));
			}
			return a;
		}
		case "channels/save":
			d.myChannels = ids(get(p, "ids"));
			record("channelSaves", dev, p);
			return ok();
		case "channel/headlines":
			return summaries(articles(data.getJSONArray("headlines")), d);
		case "channel/articles": {
			JSONObject c = find("channels", get(p, "channelId"));
			if (c == null) return new JSONArray();
			if (c.optBoolean("headline")) return summaries(articles(data.getJSONArray("headlines")), d);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : newest()) {
				if (a.getString("channelId").equals(c.getString("id"))) l.add(a);
			}
			return summaries(page(l, 0, 20), d);
		}
		case "topic/shake": {
			JSONArray shake = data.getJSONArray("shake");
			JSONObject t = find("topics", shake.getString(d.shakes++ % shake.length()));
			return new JSONObject().put("topics", new JSONArray().put(topic(t, d)));
		}
		case "user/feedback":
			record("topicOpinions", dev, p);
			return ok();
		case "topic": {
			JSONObject t = find("topics", get(p, "topicId"));
			if (t == null) return null;
			JSONObject o = topic(t, d);
			o.put("articles", summaries(page(ofTopic(t.getString("id")), 0, 10), d));
			o.put("images", images(t.getString("id"), "", d));
			return o;
		}
		case "topic/articles":
			return summaries(page(after(ofTopic(get(p, "topicId")), get(p, "maxId")), 0, 20), d);
		case "topic/images":
			return images(get(p, "topicId"), get(p, "maxId"), d);
		case "source": {
			JSONObject s = find("sources", get(p, "sourceId"));
			return s == null ? new JSONObject() : source(s);
		}
		case "source/articles":
			return summaries(page(after(ofSource(get(p, "sourceId")), get(p, "maxId")), 0, 10), d);
		case "article/body": {
			JSONObject a = find("articles", get(p, "articleId"));
			if (a == null) return null;
			d.read.add(a.getString("id"));
			return body(a, d);
		}
		case "article/related": {
			JSONObject a = find("articles", get(p, "articleId"));
			if (a == null) return new JSONObject().put("count", 0).put("offset", 0).put("articles", new JSONArray());
			List<JSONObject> l = ofTopic(a.getJSONArray("topicIds").getString(0));
			l.remove(a);
			int offset = Integer.parseInt(get(p, "offset"));
			return new JSONObject().put("count", l.size()).put("offset", offset).put("articles", summaries(page(l, offset, 5), d));
		}
		case "article/liked":
			if (!post) return ok().put("liked", String.valueOf(d.liked.contains(get(p, "articleId"))));
			// A POST here is the app's fallback for article/like: it is answered the same way.
		case "article/like": {
			String id = get(p, "articleId");
			if (find("articles", id) == null) return result(false);
			if ("1".equals(p.get("type"))) {
				d.liked.remove(id);
				d.disliked.add(id);
			} else {
				d.disliked.remove(id);
				d.liked.add(id);
			}
			record("likes", dev, p);
			return ok();
		}
		case "article/reset":
			d.liked.remove(get(p, "articleId"));
			d.disliked.remove(get(p, "articleId"));
			return ok();
		case "article/comments": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (int i = comments.size() - 1; i >= 0; i--) {
				if (comments.get(i).getString("articleId").equals(get(p, "articleId"))) l.add(comments.get(i));
			}
			String maxId = get(p, "maxId").equals("0") ? "" : get(p, "maxId");
			JSONArray a = new JSONArray();
			for (JSONObject c : page(after(l, maxId), 0, 20)) {
				a.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("provider", c.getString("provider"))
						.put("text", c.getString("text")).put("createTime", c.getLong("createTime")).put("image", c.getString("image")));
			}
			return a;
		}
		case "article/comment": {
			String text = get(p, "text").trim();
			if (find("articles", get(p, "articleId")) == null) return new JSONObject().put("code", "1").put("message", "文章不存在");
			if (text.length() == 0) return new JSONObject().put("code", "1").put("message", "评论内容为空");
			if (text.length() > 140) return new JSONObject().put("code", "1").put("message", "评论不能超过140字");
			comments.add(new JSONObject().put("id", "c" + (++commentSeq)).put("articleId", get(p, "articleId")).put("name", "网友" + suffix(dev))
					.put("provider", "zhiyue").put("text", text).put("createTime", System.currentTimeMillis() / 1000).put("image", "avatar-000000"));
			record("comments", dev, p);
			return new JSONObject().put("code", "0").put("message", "ok");
		}
		case "favorites": {
			JSONArray topics = new JSONArray(), sources = new JSONArray();
			for (String id : d.favTopics) topics.put(favorite(topicOrGroup(id), ofTopic(id), d));
			for (String id : d.favSources) sources.put(favorite(find("sources", id), ofSource(id), d));
			return new JSONObject().put("topics", topics).put("sources", sources);
		}
		case "favorite/topic":
		case "favorite/remove/topic":
		case "favorite/source":
		case "favorite/remove/source": {
			boolean topic = path.endsWith("topic");
			String id = get(p, topic ? "topicId" : "sourceId");
			if ((topic ? topicOrGroup(id) : find("sources", id)) == null) return result(false);
			Set<String> favs = topic ? d.favTopics : d.favSources;
			if (path.contains("remove")) favs.remove(id);
			else favs.add(id);
			return ok();
		}
		case "favorite/status":
			if (p.containsKey("topicId")) return new JSONObject().put(get(p, "topicId"), d.favTopics.contains(get(p, "topicId")) ? "1" : "0");
			return new JSONObject().put(get(p, "sourceId"), d.favSources.contains(get(p, "sourceId")) ? "1" : "0");
		case "search": {
			List<JSONObject> topics = matchingTopics(get(p, "keyword"));
			List<JSONObject> arts = matchingArticles(get(p, "keyword"));
			return new JSONObject().put("topic", new JSONObject().put("count", topics.size()).put("topics", topics(page(topics, 0, 5), d)))
					.put("article", new JSONObject().put("count", arts.size()).put("articles", summaries(page(arts, 0, 5), d)));
		}
		case "search/more": {
			int offset = Integer.parseInt(get(p, "offset"));
			if (get(p, "type").equals("article")) return summaries(page(matchingArticles(get(p, "keyword")), offset, 5), d);
			return topics(page(matchingTopics(get(p, "keyword")), offset, 5), d);
		}
		case "share/text":
		case "share/article": {
			JSONObject v = find("vendors", get(p, "target"));
			if (v == null) return new JSONObject().put("result", "1").put("message", "未知的分享目标");
			if (!d.bound.contains(v.getString("id"))) return new JSONObject().put("result", "2").put("message", authUrl(v, dev));
			if (path.equals("share/text")) {
				JSONObject a = find("articles", get(p, "articleId"));
				return new JSONObject().put("result", "0").put("message", a == null ? "" : a.getString("shareText"));
			}
			record("shares", dev, p);
			return new JSONObject().put("result", "0").put("message", "ok");
		}
		case "share/authInfo": {
			JSONArray a = new JSONArray();
			for (String id : d.bound) a.put(new JSONObject().put("target", Integer.parseInt(id)).put("name", bindName(dev)).put("userId", suffix(dev)));
			return a;
		}
		case "vendors": {
			JSONArray a = new JSONArray();
			for (JSONObject v : list("vendors")) {
				boolean bound = d.bound.contains(v.getString("id"));
				a.put(new JSONObject().put("id", v.getString("id")).put("name", v.getString("name")).put("icon", v.getString("icon"))
						.put("url", authUrl(v, dev)).put("weiboUrl", bound ? "http://weibo.example/u/" + suffix(dev) : "")
						.put("bindName", bound ? bindName(dev) : "").put("binded", bound));
			}
			return a;
		}
		case "unbind":
			d.bound.remove(get(p, "target"));
			record("unbinds", dev, p);
			return ok();
		case "offline": {
			JSONObject headline = new JSONObject().put("id", "").put("name", list("channels").get(0).getString("name"));
			JSONArray channels = new JSONArray().put(new JSONObject().put("channel", headline).put("articles", join(articles(data.getJSONArray("headlines")))));
			JSONArray topics = new JSONArray(), sources = new JSONArray();
			for (String id : d.favTopics) {
				topics.put(new JSONObject().put("topic", topic(topicOrGroup(id), d).put("unread", unread(ofTopic(id), d))).put("articles", join(page(ofTopic(id), 0, 20))));
			}
			for (String id : d.favSources) {
				sources.put(new JSONObject().put("source", source(find("sources", id)).put("unread", unread(ofSource(id), d))).put("articles", join(page(ofSource(id), 0, 20))));
			}
			return new JSONObject().put("channels", channels).put("topics", topics).put("sources", sources);
		}
		case "offline/body":
		case "offline/articles": {
			JSONArray a = new JSONArray();
			for (String id : ids(get(p, "ids"))) {
				JSONObject art = find("articles", id);
				if (art != null) a.put(body(art, d));
			}
			return a;
		}
		case "offline/click":
			record("offlineClicks", dev, p);
			d.read.addAll(ids(get(p, "ids")));
			return ok();
		case "discover": {
			JSONArray groups = new JSONArray();
			for (JSONObject g : list("groups")) {
				JSONObject o = new JSONObject().put("id", g.getString("id")).put("name", g.getString("name")).put("desc", g.getString("desc"))
						.put("imageId", g.getString("imageId")).put("count", g.getJSONArray("topics").length()).put("star", d.favTopics.contains(g.getString("id")));
				o.put("topics", topics(topicList(g.getJSONArray("topics")), d));
				groups.put(o);
			}
			return new JSONObject().put("banner", topics(topicList(data.getJSONObject("discover").getJSONArray("banner")), d)).put("groups", groups);
		}
		case "discover/hot":
		case "discover/recent": {
			List<JSONObject> l = topicList(data.getJSONObject("discover").getJSONArray(path.substring(9)));
			return topics(page(l, offset(p), 20), d);
		}
		case "discover/sub": {
			JSONObject g = find("groups", get(p, "topicId"));
			if (g == null) return new JSONArray();
			return topics(page(topicList(g.getJSONArray("topics")), offset(p), 20), d);
		}
		case "user/featured":
			return topics(topicList(data.getJSONArray("featured")), d);
		case "feedback":
			if (get(p, "content").trim().length() == 0) return result(false);
			record("feedback", dev, p);
			return ok();
		case "counts": {
			JSONArray topics = new JSONArray(), sources = new JSONArray();
			for (String id : ids(get(p, "topicIds"))) topics.put(new JSONObject().put("id", id).put("count", ofTopic(id).size()));
			for (String id : ids(get(p, "sourceIds"))) sources.put(new JSONObject().put("id", id).put("count", ofSource(id).size()));
			return new JSONObject().put("topics", topics).put("sources", sources);
		}
		case "counts/article": {
			JSONArray a = new JSONArray();
			for (String id : ids(get(p, "ids"))) {
				a.put(new JSONObject().put("article", id).put("count", new JSONObject().put("comments", commentCount(id)).put("likes", likes(id))));
			}
			return a;
		}
		case "css":
			return data.getJSONObject("css");
		case "app":
			return data.getJSONArray("apps");
		case "version":
			return data.getJSONObject("version");
		case "active": {
			String expected = md5(get(p, "source") + dev + app + data.getString("verifySalt"));
			if (!expected.equals(get(p, "verify"))) return result(false);
			d.activated = true;
			record("activations", dev, p);
			return ok();
		}
		case "my/liked": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : newest()) {
				if (d.liked.contains(a.getString("id"))) l.add(a);
			}
			return summaries(page(l, offset(p), 20), d);
		}
		case "my/articles": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : newest()) {
				boolean mine = d.favSources.contains(a.getString("sourceId")) || d.liked.contains(a.getString("id"));
				JSONArray t = a.getJSONArray("topicIds");
				for (int i = 0; i < t.length(); i++) mine |= d.favTopics.contains(t.getString(i));
				if (mine) l.add(a);
			}
			JSONArray out = new JSONArray();
			for (JSONObject a : page(after(l, get(p, "offset")), 0, 20)) {
				JSONObject o = summary(a, d);
				o.put("type", a.getInt("type")).put("href", a.getInt("href")).put("topic", topic(find("topics", a.getJSONArray("topicIds").getString(0)), d));
				out.put(o);
			}
			return out;
		}
		default:
			return null;
		}
	}

	private List<JSONObject> list(String key) throws JSONException {
		JSONArray a = key.equals("groups") ? data.getJSONObject("discover").getJSONArray(key) : data.getJSONArray(key);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private JSONObject find(String key, String id) throws JSONException {
		for (JSONObject o : list(key)) {
			if (o.getString("id").equals(id)) return o;
		}
		return null;
	}

	/** The discover groups are topics too: they can be favourited. */
	private JSONObject topicOrGroup(String id) throws JSONException {
		JSONObject t = find("topics", id);
		return t != null ? t : find("groups", id);
	}

	private List<JSONObject> articles(JSONArray idList) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < idList.length(); i++) l.add(find("articles", idList.getString(i)));
		return l;
	}

	private List<JSONObject> topicList(JSONArray idList) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < idList.length(); i++) l.add(find("topics", idList.getString(i)));
		return l;
	}

	/** All articles, newest first. */
	private List<JSONObject> newest() throws JSONException {
		List<JSONObject> l = list("articles");
		Collections.sort(l, (a, b) -> Long.compare(b.optLong("articleTime"), a.optLong("articleTime")));
		return l;
	}

	private List<JSONObject> ofTopic(String topicId) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : newest()) {
			JSONArray t = a.getJSONArray("topicIds");
			for (int i = 0; i < t.length(); i++) {
				if (t.getString(i).equals(topicId)) l.add(a);
			}
		}
		return l;
	}

	private List<JSONObject> ofSource(String sourceId) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : newest()) {
			if (a.getString("sourceId").equals(sourceId)) l.add(a);
		}
		return l;
	}

	private List<JSONObject> matchingTopics(String keyword) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : list("topics")) {
			if (t.getString("name").contains(keyword) || t.getString("desc").contains(keyword)) l.add(t);
		}
		return l;
	}

	private List<JSONObject> matchingArticles(String keyword) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : newest()) {
			if (a.getString("title").contains(keyword)) l.add(a);
		}
		return l;
	}

	/** The items after the one whose id is maxId; all of them when maxId is empty. */
	private static List<JSONObject> after(List<JSONObject> l, String maxId) throws JSONException {
		if (maxId.length() == 0) return l;
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).getString("id").equals(maxId)) return l.subList(i + 1, l.size());
		}
		return new ArrayList<JSONObject>();
	}

	private static <T> List<T> page(List<T> l, int offset, int size) {
		if (offset >= l.size()) return new ArrayList<T>();
		return l.subList(offset, Math.min(l.size(), offset + size));
	}

	private static int offset(Map<String, String> p) {
		return get(p, "offset").length() == 0 ? 0 : Integer.parseInt(get(p, "offset"));
	}

	private static String join(List<JSONObject> l) throws JSONException {
		StringBuilder s = new StringBuilder();
		for (JSONObject o : l) s.append(s.length() == 0 ? "" : ",").append(o.getString("id"));
		return s.toString();
	}

	private int unread(List<JSONObject> l, Device d) throws JSONException {
		int n = 0;
		for (JSONObject a : l) {
			if (!d.read.contains(a.getString("id"))) n++;
		}
		return n;
	}

	private int commentCount(String articleId) throws JSONException {
		int n = 0;
		for (JSONObject c : comments) {
			if (c.getString("articleId").equals(articleId)) n++;
		}
		return n;
	}

	private int likes(String articleId) {
		int n = 0;
		for (Device d : devices.values()) {
			if (d.liked.contains(articleId)) n++;
		}
		return n;
	}

	private static JSONObject channel(JSONObject c) throws JSONException {
		return new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"));
	}

	private JSONObject topic(JSONObject t, Device d) throws JSONException {
		return new JSONObject().put("id", t.getString("id")).put("name", t.getString("name")).put("desc", t.getString("desc"))
				.put("imageId", t.getString("imageId")).put("count", ofTopic(t.getString("id")).size()).put("star", d.favTopics.contains(t.getString("id")));
	}

	private JSONArray topics(List<JSONObject> l, Device d) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject t : l) a.put(topic(t, d));
		return a;
	}

	private JSONObject source(JSONObject s) throws JSONException {
		return new JSONObject().put("id", s.getString("id")).put("name", s.getString("name")).put("desc", s.getString("desc"))
				.put("imageId", s.getString("imageId")).put("count", ofSource(s.getString("id")).size());
	}

	private JSONObject favorite(JSONObject item, List<JSONObject> articles, Device d) throws JSONException {
		return new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")).put("desc", item.getString("desc"))
				.put("imageId", item.getString("imageId")).put("unread", unread(articles, d));
	}

	private JSONObject summary(JSONObject a, Device d) throws JSONException {
		return new JSONObject().put("id", a.getString("id")).put("title", a.getString("title")).put("source", source(find("sources", a.getString("sourceId"))))
				.put("sourcesCount", a.getInt("sourcesCount")).put("timestamp", a.getLong("timestamp")).put("articleTime", a.getLong("articleTime"))
				.put("imageId", a.getString("imageId")).put("read", d.read.contains(a.getString("id")) ? 1 : 0).put("like", d.liked.contains(a.getString("id")) ? 1 : 0)
				.put("imgRatio", a.getString("imgRatio")).put("content", a.getString("summary"));
	}

	private JSONArray summaries(List<JSONObject> l, Device d) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject art : l) a.put(summary(art, d));
		return a;
	}

	/** A topic's pictures: each article's main image, under the article's id, which opens it and pages on. */
	private JSONArray images(String topicId, String maxId, Device d) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject art : page(after(topicId.length() == 0 ? newest() : ofTopic(topicId), maxId), 0, 12)) {
			String id = art.getString("id");
			a.put(new JSONObject().put("id", id).put("articleTime", art.getLong("articleTime")).put("imageId", art.getString("imageId"))
					.put("imgRatio", art.getString("imgRatio")).put("read", d.read.contains(id) ? 1 : 0).put("like", d.liked.contains(id) ? 1 : 0));
		}
		return a;
	}

	/** The whole article, compact, with "like" written as one digit so that the app can patch its stored copy. */
	private JSONObject body(JSONObject a, Device d) throws JSONException {
		String id = a.getString("id");
		JSONObject o = new JSONObject();
		o.put("content", a.getString("content").replace("IMGBASE", base + "i/")).put("url", a.getString("url")).put("id", id)
				.put("timestamp", a.getLong("timestamp")).put("title", a.getString("title")).put("articleTime", a.getLong("articleTime"))
				.put("imageId", a.getString("imageId")).put("comment", commentCount(id)).put("sourcesCount", a.getInt("sourcesCount"))
				.put("shareText", a.getString("shareText")).put("like", d.liked.contains(id) ? 1 : 0).put("read", d.read.contains(id) ? 1 : 0)
				.put("imgRatio", a.getString("imgRatio")).put("imageIds", a.getJSONArray("imageIds"));
		o.put("source", source(find("sources", a.getString("sourceId"))));
		o.put("topics", topics(topicList(a.getJSONArray("topicIds")), d)).put("keywords", a.getJSONArray("keywords"));
		o.put("topic", topic(find("topics", a.getJSONArray("topicIds").getString(0)), d));
		return o;
	}

	private String authUrl(JSONObject vendor, String dev) throws JSONException {
		return base + "auth/" + vendor.getString("id") + "?device=" + URLEncoder.encode(dev, StandardCharsets.UTF_8);
	}

	private static String suffix(String dev) {
		return dev.length() > 4 ? dev.substring(dev.length() - 4) : dev;
	}

	private static String bindName(String dev) {
		return "体育迷_" + suffix(dev);
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** A placeholder picture: one solid circle in a colour of the image id on a pale ground. */
	private static byte[] image(String imageId, String size) throws IOException {
		int w = size.equals("1") ? 60 : size.equals("0") ? 480 : 240;
		int h = size.equals("1") ? 60 : w * 2 / 3;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xeeeeee));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor((imageId.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		int r = Math.min(w, h) * 2 / 5;
		g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
