/*
 * Wraps the app's news server behind one class: each public method builds name-value parameters,
 * sends them through getApiUrlContent to an endpoint on baseUrl and, if that yields null, repeats
 * the same request on the matching baseIpUrl endpoint before parsing the JSON body into value
 * objects with the private *FromJson helpers. When isNetworkable reports no usable network,
 * several readers parse snapshot files under offline_root instead, chiefly lastOfflineInfo, which
 * getOfflineInfo writes. Per-article JSON files live under article_root and are written by
 * storeArticleDetail. Static state (aid, did, the auth handler, the three storage roots and the
 * css cache) is shared by all instances and is set up by the constructor, so an instance must
 * exist before the static articleFile is used. Most parse errors are swallowed, which leaves
 * results empty or partly filled.
 */
package com.dormevio.android.zhiyue.sport.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dormevio.android.util.FlushedInputStream;
import org.apache.commons.codec.binary.Hex;
import com.dormevio.android.zhiyue.sport.GlobalSettings;
import com.dormevio.android.zhiyue.sport.R;
import com.dormevio.sns.http.AuthHandler;
import com.dormevio.sns.http.HttpUtils;
import com.dormevio.sns.http.ServerResponse;
import com.dormevio.sns.http.SnsAuthHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhiYueAPI {
	/**
	 * Shared executor with a single worker thread, so tasks submitted to it run one at a time in
	 * submission order, whichever instance submits them.
	 */
	public static ExecutorService exec = Executors.newFixedThreadPool(1);
	/**
	 * App id, re-read from resources by every constructor call; it is sent as the "app" header in
	 * downloadBitmap and passed to each SnsAuthHandler.
	 */
	public static String aid = "";
	/**
	 * Device id, resolved once per process by the first constructor that finds it empty; later
	 * instances reuse it.
	 */
	public static String did = "";
	/**
	 * Created lazily by the first getApiUrlContent call from the aid and did values current at
	 * that moment; later changes to aid or did do not reach it.
	 */
	private static AuthHandler authHandler;
	private Context context;
	private GlobalSettings globalSetting;
	private ConnectivityManager cm;
	/**
	 * root receives downloaded images, article_root one JSON file per article id, and offline_root
	 * the snapshot files (myChannels, lastOfflineInfo, headlineArticles, myLiked and others). All
	 * are null until the first constructor runs.
	 */
	private static File root, article_root, offline_root;
	/**
	 * Process-wide css cache filled by getCss; once it is non-null, getCss returns it without any
	 * request or settings lookup.
	 */
	private static ArrayList<String> cached_css = null;

	// API addresses
	private static String baseImgUrl = System.getProperty("zhiyue.baseImgUrl", "http://img01.example/img/");
	/**
	 * Read once at class initialisation, and every endpoint string below is concatenated at that
	 * time, so setting the system property later has no effect on these URLs.
	 */
	private static String baseUrl = System.getProperty("zhiyue.baseUrl", "http://api.newsapp.example/api/");
	/**
	 * Fallback base; each *IpUrl field further down repeats the path of the primary field with the
	 * same stem and is tried only when the primary request returns null.
	 */
	private static String baseIpUrl = System.getProperty("zhiyue.baseIpUrl", "http://203.0.113.10/api/");
	private static String channelsUrl = baseUrl + "channels";
	private static String channelsMyUrl = baseUrl + "channels/my";
	/**
	 * This endpoint has no baseIpUrl counterpart; saveMyChannels calls it once, directly through
	 * HttpUtils, with no retry.
	 */
	private static String channelsSaveUrl = baseUrl + "channels/save";
	private static String channelArticlesUrl = baseUrl + "channel/articles";
	private static String headlineArticlesUrl = baseUrl + "channel/headlines";
	private static String shakeTopicUrl = baseUrl + "topic/shake";

	/**
	 * Despite its name, this points at the user/feedback path and is used only by likeShakedTopic;
	 * feedbackUrl is a different path.
	 */
	private static String likeTopicUrl = baseUrl + "user/feedback";
	private static String topicUrl = baseUrl + "topic";
	private static String topicArticlesUrl = baseUrl + "topic/articles";
	private static String topicImagesUrl = baseUrl + "topic/images";
	private static String sourceUrl = baseUrl + "source";
	private static String sourceArticlesUrl = baseUrl + "source/articles";
	private static String articleUrl = baseUrl + "article/body";
	private static String articleRelatedUrl = baseUrl + "article/related";
	private static String articleLikeUrl = baseUrl + "article/like";
	private static String articleResetUrl = baseUrl + "article/reset";
	private static String articleLikedUrl = baseUrl + "article/liked";
	private static String articleCommentsUrl = baseUrl + "article/comments";
	private static String articleCommentUrl = baseUrl + "article/comment";
	private static String favoritesUrl = baseUrl + "favorites";
	private static String favoriteTopicUrl = baseUrl + "favorite/topic";
	private static String favoriteRemoveTopicUrl = baseUrl + "favorite/remove/topic";
	private static String favoriteStatusUrl = baseUrl + "favorite/status";
	private static String favoriteSourceUrl = baseUrl + "favorite/source";
	private static String favoriteRemoveSourceUrl = baseUrl + "favorite/remove/source";
	private static String searchUrl = baseUrl + "search";
	private static String searchMoreUrl = baseUrl + "search/more";
	private static String shareTextUrl = baseUrl + "share/text";
	private static String shareArticleUrl = baseUrl + "share/article";
	private static String shareAuthInfoUrl = baseUrl + "share/authInfo";
	private static String offlineUrl = baseUrl + "offline";
	private static String offlineArticlesUrl = baseUrl + "offline/articles";
	private static String offlineArticlesBodyUrl = baseUrl + "offline/body";
	private static String offlineClickUrl = baseUrl + "offline/click";
	private static String discoverUrl = baseUrl + "discover";
	private static String discoverHotUrl = baseUrl + "discover/hot";
	private static String discoverRecentUrl = baseUrl + "discover/recent";
	private static String discoverSubUrl = baseUrl + "discover/sub";
	private static String userFeaturedUrl = baseUrl + "user/featured";
	private static String feedbackUrl = baseUrl + "feedback";
	private static String countsUrl = baseUrl + "counts";
	private static String cssUrl = baseUrl + "css";
	private static String unbindUrl = baseUrl + "unbind";
	private static String vendorsUrl = baseUrl + "vendors";
	private static String appUrl = baseUrl + "app";
	private static String versionUrl = baseUrl + "version";
	private static String activeUrl = baseUrl + "active";
	private static String myLikeUrl = baseUrl + "my/liked";
	private static String myArticlesUrl = baseUrl + "my/articles";
	private static String articlesCountsUrl = baseUrl + "counts/article";

	/**
	 * Fallback endpoints, paired one to one by name with the primary ones above, so a path change
	 * must be made in both blocks.
	 */
	private static String channelsIpUrl = baseIpUrl + "channels";
	private static String channelsMyIpUrl = baseIpUrl + "channels/my";
	private static String channelArticlesIpUrl = baseIpUrl + "channel/articles";
	private static String headlineArticlesIpUrl = baseIpUrl + "channel/headlines";
	private static String shakeTopicIpUrl = baseIpUrl + "topic/shake";

	private static String likeTopicIpUrl = baseIpUrl + "user/feedback";
	private static String topicIpUrl = baseIpUrl + "topic";
	private static String topicArticlesIpUrl = baseIpUrl + "topic/articles";
	private static String topicImagesIpUrl = baseIpUrl + "topic/images";
	private static String sourceIpUrl = baseIpUrl + "source";
	private static String sourceArticlesIpUrl = baseIpUrl + "source/articles";
	private static String articleIpUrl = baseIpUrl + "article/body";
	private static String articleRelatedIpUrl = baseIpUrl + "article/related";
	private static String articleResetIpUrl = baseIpUrl + "article/reset";
	private static String articleLikedIpUrl = baseIpUrl + "article/liked";
	private static String articleLikeIpUrl = baseIpUrl + "article/like";
	private static String articleCommentsIpUrl = baseIpUrl + "article/comments";
	private static String articleCommentIpUrl = baseIpUrl + "article/comment";
	private static String favoritesIpUrl = baseIpUrl + "favorites";
	private static String favoriteTopicIpUrl = baseIpUrl + "favorite/topic";
	private static String favoriteRemoveTopicIpUrl = baseIpUrl + "favorite/remove/topic";
	private static String favoriteStatusIpUrl = baseIpUrl + "favorite/status";
	private static String favoriteSourceIpUrl = baseIpUrl + "favorite/source";
	private static String favoriteRemoveSourceIpUrl = baseIpUrl + "favorite/remove/source";
	private static String searchIpUrl = baseIpUrl + "search";
	private static String searchMoreIpUrl = baseIpUrl + "search/more";
	private static String shareTextIpUrl = baseIpUrl + "share/text";
	private static String shareArticleIpUrl = baseIpUrl + "share/article";
	private static String shareAuthInfoIpUrl = baseIpUrl + "share/authInfo";
	private static String offlineIpUrl = baseIpUrl + "offline";
	private static String offlineArticlesIpUrl = baseIpUrl + "offline/articles";
	private static String offlineArticlesBodyIpUrl = baseIpUrl + "offline/body";
	private static String offlineClickIpUrl = baseIpUrl + "offline/click";
	private static String discoverIpUrl = baseIpUrl + "discover";
	private static String discoverHotIpUrl = baseIpUrl + "discover/hot";
	private static String discoverRecentIpUrl = baseIpUrl + "discover/recent";
	private static String discoverSubIpUrl = baseIpUrl + "discover/sub";
	private static String userFeaturedIpUrl = baseIpUrl + "user/featured";
	private static String feedbackIpUrl = baseIpUrl + "feedback";
	private static String countsIpUrl = baseIpUrl + "counts";
	private static String cssIpUrl = baseIpUrl + "css";
	private static String unbindIpUrl = baseIpUrl + "unbind";
	private static String vendorsIpUrl = baseIpUrl + "vendors";
	private static String appIpUrl = baseIpUrl + "app";
	private static String versionIpUrl = baseIpUrl + "version";
	private static String activeIpUrl = baseIpUrl + "active";
	private static String myLikeIpUrl = baseIpUrl + "my/liked";
	private static String myArticlesIpUrl = baseIpUrl + "my/articles";
	private static String articlesCountsIpUrl = baseIpUrl + "counts/article";

	/**
	 * Resolves device identity, storage folders and the connectivity service. The device id is
	 * chosen in this order: the telephony device id; if that is null or shorter than 4 characters,
	 * a UUID previously saved in GlobalSettings; if none is saved, the Wi-Fi MAC address; if that
	 * is also null or shorter than 4, a random UUID. A newly chosen fallback is saved so later
	 * launches reuse the same value.
	 */
	public ZhiYueAPI(Context context) {
		this.context = context;
		this.globalSetting = new GlobalSettings(context);
		aid = context.getString(R.string.appid);
		// did is static, so only the first instance in a process pays for the lookup; every later
		// constructor skips this block.
		if (did.equals("")) {
			TelephonyManager thisPhone = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			did = thisPhone.getDeviceId();
			if (did == null || did.length() < 4) {
				String id = globalSetting.getUUID();
				if (id.equals("")) {
					WifiManager wifim = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifim.getConnectionInfo();
					if (wifiInfo != null) id = wifiInfo.getMacAddress();
					if (id == null || id.length() < 4) id = UUID.randomUUID().toString();
					// Saving the fallback keeps the id stable across restarts; without it a device
					// without a telephony id could report a new random UUID on each launch.
					globalSetting.setUUID(id);
				}
				did = id;
			}
		}

		// Each instance keeps its own ConnectivityManager, which isNetworkable queries on every
		// call.
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// root doubles as the "already initialised" flag, so the folders are resolved and created
		// only once per process.
		if (root == null) {
			root = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.imageFolder));
			if (!root.exists()) root.mkdirs();
			// The article and offline folders are the image folder path with the "zhiyue_images"
			// text swapped out, e.g. a folder ending in zhiyue_images gives siblings ending in
			// zhiyue_articles and zhiyue_offline; the swap depends on the resource string
			// containing that exact text.
			article_root = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.imageFolder).replace("zhiyue_images", "zhiyue_articles"));
			if (!article_root.exists()) article_root.mkdirs();
			offline_root = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.imageFolder).replace("zhiyue_images", "zhiyue_offline"));
			if (!offline_root.exists()) offline_root.mkdirs();
		}
	}

	/**
	 * Returns the full channel list from the server, trying the primary and then the fallback
	 * host. Both failing gives an empty list. getChannelFromJson marks every entry display=false,
	 * and a JSON error stops the loop, keeping the channels parsed up to that point.
	 */
	public ArrayList<VoChannel> getAllChannels() {
		ArrayList<VoChannel> channels = new ArrayList<VoChannel>();
		String result;

		result = getApiUrlContent(channelsUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(channelsIpUrl, null, false);
			if (result == null) return channels;
		}

		try {
			JSONArray json = new JSONArray(result);
			for (int i = 0; i < json.length(); i++) {
				JSONObject curJsonObj = json.getJSONObject(i);
				channels.add(getChannelFromJson(curJsonObj));
			}
		} catch (JSONException e) {
		}
		return channels;
	}

	/**
	 * Returns the user's channels, preferring the local myChannels file, which storeCustomChannels
	 * writes as one "id<TAB>name" line per displayed channel. Only when the file is missing or
	 * yields nothing and a network is available does it ask the server; the server list is then
	 * marked displayed and written back through storeCustomChannels, which also posts the ids to
	 * the server.
	 */
	public ArrayList<VoChannel> getChannels() {
		ArrayList<VoChannel> channels = new ArrayList<VoChannel>();
		String result;

		File path = new File(offline_root, "myChannels");

		if (path.exists()) {
			FileReader fr;
			String customChannels = "";
			try {
				fr = new FileReader(path);

				// The file is read in 4096-character chunks appended to a String; the same read
				// pattern recurs throughout the class.
				char[] buffer = new char[4096];
				int read_chars;

				try {
					while ((read_chars = fr.read(buffer)) != -1) {
						customChannels += String.copyValueOf(buffer, 0, read_chars);
					}
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (customChannels != null && customChannels.trim().length() > 0) {
				// String.split drops trailing empty strings, so the newline that ends the last
				// record adds no entry, e.g. "a\tNews\nb\tSport\n" gives two channels.
				String[] customChannelInfos = customChannels.split("[\n]");
				for (String customChannelInfo : customChannelInfos) {
					// Field 0 of each line is taken as the id and field 1 as the name, matching
					// the order in which storeCustomChannels writes them.
					String[] customChannelInfoParts = customChannelInfo.split("[\t]");
					VoChannel channel = new VoChannel();
					channel.setId(customChannelInfoParts[0]);
					channel.setName(customChannelInfoParts[1]);
					channel.setDisplay(true);
					channels.add(channel);
				}
			}
		}

		// Reached only when the cache produced no channel, so an existing file always takes
		// priority over the server list.
		if (channels.size() <= 0 && isNetworkable()) {
			result = getApiUrlContent(channelsMyUrl, null, false);
			if (result == null) {
				result = getApiUrlContent(channelsMyIpUrl, null, false);
				if (result == null) return channels;
			}
			try {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					VoChannel channel = getChannelFromJson(curJsonObj);
					channel.setDisplay(true);
					channels.add(channel);
				}
			} catch (JSONException e) {
			}
			// Caches the fetched list and also triggers a POST through saveMyChannels, so this
			// read path can make a second network call.
			storeCustomChannels(channels);
		}

		return channels;
	}

	/**
	 * Online, fetches the topic and its article and image lists and returns null when both hosts
	 * fail, unlike the offline branch, which returns an empty VoTopic. A JSON error part-way
	 * leaves the fields set so far. Offline, it scans the "topics" entries of lastOfflineInfo for
	 * the matching id and rebuilds the topic from the snapshot plus cached article files.
	 */
	public VoTopic getTopic(String topicId) {
		VoTopic topic = new VoTopic();
		FileReader fr;

		if (isNetworkable()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("topicId", topicId));

			String result = getApiUrlContent(topicUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(topicIpUrl, params, false);
				if (result == null) return null;
			}
			// Logs only the last 50 characters; Math.max keeps the start index at 0 for shorter
			// responses.
			Log.d("debug:", "debug: get topic rslt " + result.substring(Math.max(0, result.length() - 50)));
			try {
				JSONObject json = new JSONObject(result);
				topic.setId(json.getString("id"));
				topic.setName(json.getString("name"));
				topic.setDesc(json.getString("desc"));
				topic.setImageId(json.getString("imageId"));
				topic.setCount(json.getInt("count"));
				// Any value other than "false", ignoring case, counts as starred, e.g. "true", "1"
				// or "FALSE " with a trailing space.
				topic.setStar(json.getString("star").equalsIgnoreCase("false") ? false : true);

				ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
				// getString returns an array value as its JSON text, which is parsed again here; a
				// missing "articles" key throws and also skips the images below.
				JSONArray articlesJson = new JSONArray(json.getString("articles"));
				for (int i = 0; i < articlesJson.length(); i++) {
					JSONObject curJsonObj = articlesJson.getJSONObject(i);
					articles.add(getArticleDetailFromJson(curJsonObj));
				}
				topic.setArticles(articles);

				ArrayList<VoArticleDetail> images = new ArrayList<VoArticleDetail>();
				JSONArray imagesJson = new JSONArray(json.getString("images"));
				for (int i = 0; i < imagesJson.length(); i++) {
					JSONObject curJsonObj = imagesJson.getJSONObject(i);
					images.add(getArticleDetailOfImageFromJson(curJsonObj));
				}
				topic.setImages(images);
			} catch (JSONException e) {
			}
		} else {
			String result = "";
			File path = new File(offline_root, "lastOfflineInfo");
			if (!path.exists()) return topic;
			try {
				fr = new FileReader(path);
				char[] buffer = new char[4096];
				int i;
				try {
					while ((i = fr.read(buffer)) != -1) {
						result += String.copyValueOf(buffer, 0, i);
					}
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			try {
				JSONObject json = new JSONObject(result);

				JSONArray topicArticles = json.getJSONArray("topics");
				if (topicArticles != null && topicArticles.length() > 0) {
					for (int k = 0; k < topicArticles.length(); k++) {
						JSONObject curItemAndArticles = topicArticles.getJSONObject(k);
						JSONObject curItem = curItemAndArticles.getJSONObject("topic");
						// Each snapshot entry wraps the topic object under "topic" beside its
						// "articles" id list; non-matching ids are skipped.
						if (!curItem.getString("id").equals(topicId)) continue;

						topic = getTopicFromJson(curItem);
						// getArticlesOfTopic re-checks connectivity, so while still offline it
						// reads the same snapshot and loads each listed article through
						// getArticleDetail.
						topic.setArticles(getArticlesOfTopic(topicId, "", ""));
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		return topic;
	}

	/**
	 * Returns the first element of the server's "topics" array, or null when there is no network,
	 * both hosts fail, or the JSON cannot be parsed (an empty array also ends in the catch).
	 */
	public VoTopic getShakedTopic() {
		VoTopic topic = null;
		new VoTopic();

		if (isNetworkable()) {

			String result = getApiUrlContent(shakeTopicUrl, null, false);
			if (result == null) {
				result = getApiUrlContent(shakeTopicIpUrl, null, false);
				if (result == null) return topic;
			}

			try {
				JSONObject json = new JSONObject(result);
				JSONArray jsonArray = json.getJSONArray("topics");
				json = jsonArray.getJSONObject(0);
				topic = getTopicFromJson(json);
			} catch (JSONException e) {

			}
		}
		return topic;
	}

	/**
	 * POSTs the opinion for a target; it counts as success only when the response's "result"
	 * string is exactly "0".
	 */
	public boolean likeShakedTopic(String type, String opinion, String targetId) {
		boolean success = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("opinion", opinion));
		params.add(new BasicNameValuePair("targetId", targetId));

		String result = getApiUrlContent(likeTopicUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(likeTopicIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Works like getTopic, but online failures return an empty VoSource instead of null; offline
	 * it matches the id against the "source" objects in the snapshot's "sources" array.
	 */
	public VoSource getSource(String sourceId) {
		VoSource source = new VoSource();

		if (isNetworkable()) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("sourceId", sourceId));

			String result = getApiUrlContent(sourceUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(sourceIpUrl, params, false);
				if (result == null) return source;
			}

			try {
				JSONObject json = new JSONObject(result);
				source = getSourceFromJson(json);
			} catch (JSONException e) {
			}
		} else {
			String result = "";
			File path = new File(offline_root, "lastOfflineInfo");
			if (!path.exists()) return source;

			FileReader fr;
			try {
				fr = new FileReader(path);

				char[] buffer = new char[4096];
				int read_chars;

				try {
					while ((read_chars = fr.read(buffer)) != -1) {
						result += String.copyValueOf(buffer, 0, read_chars);
					}
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			try {
				JSONObject json = new JSONObject(result);

				JSONArray topicArticles = json.getJSONArray("sources");
				if (topicArticles != null && topicArticles.length() > 0) {
					for (int k = 0; k < topicArticles.length(); k++) {
						JSONObject curItemAndArticles = topicArticles.getJSONObject(k);
						JSONObject curItem = curItemAndArticles.getJSONObject("source");
						if (!curItem.getString("id").equals(sourceId)) continue;
						source = getSourceFromJson(curItem);
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		return source;
	}

	// get the articles of given channel, nothing is fetched for an empty channel id
	public ArrayList<VoArticleDetail> getArticlesOfChannel(String channelId) {
		// Online, the raw response of a successful fetch overwrites the headlineArticles snapshot
		// file; offline, that file is parsed back, whichever channel it was written for.
		ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
		String result;

		if (isNetworkable()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			if (!channelId.equals("")) {
				params.add(new BasicNameValuePair("channelId", channelId));

				result = getApiUrlContent(channelArticlesUrl, params, false);
				if (result == null) {
					result = getApiUrlContent(channelArticlesIpUrl, params, false);
					if (result == null) return articles;
				}

				try {
					JSONArray json = new JSONArray(result);
					for (int i = 0; i < json.length(); i++) {
						JSONObject curJsonObj = json.getJSONObject(i);
						articles.add(getArticleDetailFromJson(curJsonObj));
					}
				} catch (JSONException e) {
				}

				// The snapshot is rewritten only when at least one article was parsed, so an empty
				// or malformed reply does not replace a good earlier copy.
				if (articles.size() < 1) {
					Log.e("News_API_Error", "no article gotted from channel" + channelId);
				} else {
					File path = new File(offline_root, "headlineArticles");
					if (!path.exists()) {
						try {
							path.createNewFile();
						} catch (IOException e) {
						}
					}

					try {
						// The false flag truncates the file, so the snapshot always holds exactly
						// one response.
						FileWriter output = new FileWriter(path, false);
						output.write(result);
						output.flush();
						output.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
		} else {
			result = "";
			// The offline branch does not look at channelId; it returns the articles of the
			// channel last cached online.
			File path = new File(offline_root, "headlineArticles");
			if (path.exists()) {
				FileReader fr;
				try {
					fr = new FileReader(path);

					char[] buffer = new char[4096];
					int read_chars;

					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				try {
					JSONArray json = new JSONArray(result);
					for (int i = 0; i < json.length(); i++) {
						JSONObject curJsonObj = json.getJSONObject(i);
						articles.add(getArticleDetailFromJson(curJsonObj));
					}
				} catch (JSONException e) {
				}
			}

		}
		return articles;
	}

	// get the articles of the headline channel
	public ArrayList<VoArticleDetail> getArticlesOfHeadline() {
		// Online, fetches the headline list without caching it. Offline, it looks in
		// lastOfflineInfo's "channels" for entries whose channel id is the empty string and loads
		// each listed article id through getArticleDetail, which reads the cached article file or
		// falls back to a request.
		ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
		String result;

		if (isNetworkable()) {
			result = getApiUrlContent(headlineArticlesUrl, null, false);
			if (result == null) {
				result = getApiUrlContent(headlineArticlesIpUrl, null, false);
				if (result == null) return articles;
			}
			Log.d("debug:", "debug: headlines " + result);
			try {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					articles.add(getArticleDetailFromJson(curJsonObj));
				}
			} catch (JSONException e) {
			}

			if (articles.size() < 1) {
				Log.e("News_API_Error", "no article gotted from channel headline");
			}
		} else {
			result = "";
			File path = new File(offline_root, "lastOfflineInfo");
			if (path.exists()) {
				FileReader fr;
				try {
					fr = new FileReader(path);

					char[] buffer = new char[4096];
					int read_chars;

					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(result);

					JSONArray channelArticles = json.getJSONArray("channels");
					if (channelArticles != null && channelArticles.length() > 0) {
						for (int k = 0; k < channelArticles.length(); k++) {
							JSONObject curItemAndArticles = channelArticles.getJSONObject(k);
							JSONObject curItem = curItemAndArticles.getJSONObject("channel");
							// Entries with a non-empty channel id are skipped; there is no break,
							// so every matching entry is processed.
							if (!curItem.getString("id").equals("")) continue;

							// The id list is taken from the array's JSON text with brackets
							// removed and split on commas, e.g. [101,102] gives "101" and "102".
							String articleIds = curItemAndArticles.getString("articles").replace("[", "").replace("]", "");
							// An empty id list ends the whole method at once with what has been
							// collected so far.
							if (articleIds.trim().equals("")) return articles;

							String[] articleIdArray = articleIds.split("[,]");
							for (String articleId : articleIdArray) {
								if (articleId.trim().equals("")) continue;
								VoArticleDetail article = getArticleDetail(articleId);
								// getArticleDetail returns a blank VoArticleDetail when it finds
								// nothing, so a blank title is the test that filters out articles
								// that could not be loaded.
								if (!article.getTitle().trim().equals("")) articles.add(article);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return articles;
	}

	/**
	 * Same shape as getArticlesOfSource, but an online failure on both hosts returns null rather
	 * than an empty list, so callers must check for null. Offline, the first snapshot topic with a
	 * matching id supplies the article ids; the loop breaks after it.
	 */
	public ArrayList<VoArticleDetail> getArticlesOfTopic(String topicId, String maxId, String sinceId) {
		ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
		String result;

		if (isNetworkable()) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Empty arguments are left out of the request rather than sent as empty values; maxId
			// and sinceId carry the paging bounds through to the server.
			if (!topicId.equals("")) params.add(new BasicNameValuePair("topicId", topicId));
			if (!maxId.equals("")) params.add(new BasicNameValuePair("maxId", maxId));
			if (!sinceId.equals("")) params.add(new BasicNameValuePair("sinceId", sinceId));

			result = getApiUrlContent(topicArticlesUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(topicArticlesIpUrl, params, false);
				if (result == null) return null;
			}

			try {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					articles.add(getArticleDetailFromJson(curJsonObj));
				}
			} catch (JSONException e) {
			}

		} else {
			result = "";
			File path = new File(offline_root, "lastOfflineInfo");
			if (path.exists()) {
				FileReader fr;
				try {
					fr = new FileReader(path);

					char[] buffer = new char[4096];
					int read_chars;

					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(result);

					JSONArray topicArticles = json.getJSONArray("topics");
					if (topicArticles != null && topicArticles.length() > 0) {
						for (int k = 0; k < topicArticles.length(); k++) {
							JSONObject curItemAndArticles = topicArticles.getJSONObject(k);
							JSONObject curItem = curItemAndArticles.getJSONObject("topic");
							if (!curItem.getString("id").equals(topicId)) continue;

							String articleIds = curItemAndArticles.getString("articles").replace("[", "").replace("]", "");
							if (articleIds.trim().equals("")) return articles;

							String[] articleIdArray = articleIds.split("[,]");
							for (String articleId : articleIdArray) {
								if (articleId.trim().equals("")) continue;
								VoArticleDetail article = getArticleDetail(articleId);
								if (!article.getTitle().trim().equals("")) articles.add(article);
							}
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return articles;
	}

	/**
	 * Pages through a source's articles online, with empty arguments omitted from the request;
	 * both hosts failing gives an empty list. Offline, it resolves the ids listed for the matching
	 * "sources" snapshot entry into cached articles, skipping those without a title.
	 */
	public ArrayList<VoArticleDetail> getArticlesOfSource(String sourceId, String maxId, String sinceId) {
		ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
		String result;

		if (isNetworkable()) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			if (!sourceId.equals("")) params.add(new BasicNameValuePair("sourceId", sourceId));
			if (!maxId.equals("")) params.add(new BasicNameValuePair("maxId", maxId));
			if (!sinceId.equals("")) params.add(new BasicNameValuePair("sinceId", sinceId));

			result = getApiUrlContent(sourceArticlesUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(sourceArticlesIpUrl, params, false);
				if (result == null) return articles;
			}

			try {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					articles.add(getArticleDetailFromJson(curJsonObj));
				}
			} catch (JSONException e) {
			}

		} else {
			result = "";
			File path = new File(offline_root, "lastOfflineInfo");
			if (path.exists()) {
				FileReader fr;
				try {
					fr = new FileReader(path);

					char[] buffer = new char[4096];
					int read_chars;

					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(result);

					JSONArray sourceArticles = json.getJSONArray("sources");
					if (sourceArticles != null && sourceArticles.length() > 0) {
						for (int k = 0; k < sourceArticles.length(); k++) {
							JSONObject curItemAndArticles = sourceArticles.getJSONObject(k);
							JSONObject curItem = curItemAndArticles.getJSONObject("source");
							if (!curItem.getString("id").equals(sourceId)) continue;

							String articleIds = curItemAndArticles.getString("articles").replace("[", "").replace("]", "");
							if (articleIds.trim().equals("")) return articles;

							String[] articleIdArray = articleIds.split("[,]");
							for (String articleId : articleIdArray) {
								if (articleId.trim().equals("")) continue;
								VoArticleDetail article = getArticleDetail(articleId);
								if (!article.getTitle().trim().equals("")) articles.add(article);
							}
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return articles;
	}

	// get related articles of given article, starting at the given offset
	public VoArticleRelated getRelatedArticles(String articleId, int offset) {
		// Besides the article list, the server's count and offset are copied into the result so
		// the caller can request the next page; a JSON error leaves whatever was set before it.
		VoArticleRelated relatedResult = new VoArticleRelated();
		ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String result;

		if (!articleId.equals("")) {
			params.add(new BasicNameValuePair("articleId", articleId));
			params.add(new BasicNameValuePair("offset", String.valueOf(offset)));

			result = getApiUrlContent(articleRelatedUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(articleRelatedIpUrl, params, false);
				if (result == null) return relatedResult;
			}

			try {
				JSONObject json = new JSONObject(result);

				relatedResult.setCount(json.getInt("count"));
				relatedResult.setOffset(json.getInt("offset"));

				JSONArray jsonArray = json.getJSONArray("articles");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject curJsonObj = jsonArray.getJSONObject(i);
					articles.add(getArticleDetailFromJson(curJsonObj));
				}
				relatedResult.setArticles(articles);
			} catch (JSONException e) {
			}
		}
		return relatedResult;
	}

	/**
	 * Sends a like, adding share=1 when the like-sync setting is "1". A "0" result clears the
	 * myLiked freshness flag so the next getArticlesILiked call fetches its first page again
	 * instead of trusting the cached file.
	 */
	public boolean likeArticle(String articleId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));
		if (globalSetting.getLikeSync().equals("1")) params.add(new BasicNameValuePair("share", "1"));

		String result = getApiUrlContent(articleLikeUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(articleLikeIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) {
				globalSetting.setMyLikedIsNewest("0");
				success = true;
			}
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Uses the same endpoint as likeArticle, with type=1 and no share parameter, and clears the
	 * same freshness flag on success.
	 */
	public boolean dislikeArticle(String articleId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));
		params.add(new BasicNameValuePair("type", "1"));

		String result = getApiUrlContent(articleLikeUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(articleLikeIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) {
				globalSetting.setMyLikedIsNewest("0");
				success = true;
			}
		} catch (JSONException e) {
		}

		return success;
	}

	public boolean resetArticle(String articleId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));

		String result = getApiUrlContent(articleResetUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(articleResetIpUrl, params, true);
			if (result == null) return success;
		}

		// The liked-list cache is marked stale as soon as any response arrives, before the result
		// code is checked.
		globalSetting.setMyLikedIsNewest("0");

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * GET request; any "liked" value other than the exact string "false" counts as liked, e.g.
	 * "true" or "1".
	 */
	public boolean haveLikedArticle(String articleId) {
		boolean haveLiked = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));

		String result = getApiUrlContent(articleLikedUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(articleLikedIpUrl, params, false);
			if (result == null) return haveLiked;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (!json.getString("liked").equals("false")) haveLiked = true;
		} catch (JSONException e) {
		}

		return haveLiked;
	}

	/**
	 * Rewrites the like flag inside the cached article JSON as text rather than by parsing it. The
	 * character 7 positions after the start of "\"like\"" is overwritten with '1' or '0'; in
	 * {"id":"9","like":0 the key starts at index 10, so index 17, the digit, changes. This relies
	 * on the key being written with no space after the colon and a single-digit value.
	 */
	public boolean setStoredArticleLike(String articleId, boolean liked) {
		boolean success = false;
		if (articleId == null || articleId.trim().equals("")) return success;

		String storedArticle = "";
		File path = articleFile(articleId);
		if (path == null) return success;
		if (path.exists()) {
			FileReader fr;
			try {
				fr = new FileReader(path);

				char[] buffer = new char[4096];
				int read_chars;

				try {
					while ((read_chars = fr.read(buffer)) != -1) {
						storedArticle += String.copyValueOf(buffer, 0, read_chars);
					}
					fr.close();
				} catch (IOException e) {
					storedArticle = "";
				}
			} catch (FileNotFoundException e) {
				storedArticle = "";
			}
		}

		// Cached texts shorter than 60 characters are treated as missing, the same threshold
		// getArticleDetail uses to decide whether to refetch.
		if (storedArticle.equals("") || storedArticle.length() < 60) return success;
		int likePos = storedArticle.indexOf("\"like\"") + 7;
		char[] storedArticleChars = storedArticle.toCharArray();
		// Guards against the computed position falling past the end of the text.
		if (storedArticleChars.length <= likePos) return success;
		if (liked) {
			storedArticleChars[likePos] = '1';
		} else {
			storedArticleChars[likePos] = '0';
		}
		// storeArticleDetail writes only when the file does not exist, so the old file must be
		// deleted first or the edit would be lost.
		if (path.exists()) {
			try {
				path.delete();
			} catch (Exception e) {
				return success;
			}
		}
		storedArticle = String.valueOf(storedArticleChars);
		Log.d("debug:", "debug: change stored article liked " + storedArticle);
		// The one-argument form reads the id back from the JSON's "id" field to find the file
		// path.
		storeArticleDetail(storedArticle);
		success = true;

		return success;
	}

	/**
	 * Online, reads the FavoriteToics file when the favorite-topic flag is "1", otherwise fetches;
	 * only a primary-host response is cached, through storeFavoriteTopics, which sets the flag.
	 * Both hosts failing returns null. Offline, it lists every topic and source in lastOfflineInfo
	 * with unread set to 0, and returns null when that snapshot is missing.
	 */
	public ArrayList<VoFavorite> getFavorites() {
		ArrayList<VoFavorite> favorites = new ArrayList<VoFavorite>();

		if (isNetworkable()) {

			String result = "";
			if (globalSetting.getFavoriteTopicIsNewest().equals("1")) {
				File path = new File(offline_root, "FavoriteToics");
				if (path.exists()) {
					FileReader fr;
					try {
						fr = new FileReader(path);
						char[] buffer = new char[4096];

						int read_chars;
						try {
							while ((read_chars = fr.read(buffer)) != -1) {
								result += String.copyValueOf(buffer, 0, read_chars);
							}
							fr.close();
						} catch (IOException e) {
							e.printStackTrace();
							result = null;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						result = null;
					}

				} else {
					// The flag said the cache was current but the file is gone, so the flag is
					// reset to force a fetch on later calls.
					globalSetting.setFavoriteTopicIsNewest("0");
				}
			} else {
				// null here is the signal that sends the code below to the network.
				result = null;
			}

			if (result == null) {
				result = getApiUrlContent(favoritesUrl, null, false);
				if (result == null) {
					result = getApiUrlContent(favoritesIpUrl, null, false);
					if (result == null) return null;
					Log.d("debug:", "debug: fav rslt " + result);
				} else {
					// Responses from the fallback host are used but not written to the cache, so
					// the flag stays unset and the next call fetches again.
					storeFavoriteTopics(result);
				}
			}

			try {
				JSONObject json = new JSONObject(result);

				// Topics are read before sources; getJSONArray throws on a missing key, and in
				// that case the sources are not read either.
				JSONArray topicsJson = json.getJSONArray("topics");
				if (topicsJson != null) {
					for (int i = 0; i < topicsJson.length(); i++) {
						JSONObject curJsonObj = topicsJson.getJSONObject(i);
						VoFavorite favorite = getFavoriteFromJson(curJsonObj);
						favorite.setSourceFavorite(false);
						favorite.setTopicFavorite(true);
						favorites.add(favorite);
					}
				}

				JSONArray sourcesJson = json.getJSONArray("sources");
				if (sourcesJson != null) {
					for (int i = 0; i < sourcesJson.length(); i++) {
						JSONObject curJsonObj = sourcesJson.getJSONObject(i);
						VoFavorite favorite = getFavoriteFromJson(curJsonObj);
						favorite.setSourceFavorite(true);
						favorite.setTopicFavorite(false);
						favorites.add(favorite);
					}
				}

			} catch (JSONException e) {
			}

		} else {
			String result = "";
			File path = new File(offline_root, "lastOfflineInfo");
			if (!path.exists()) {
				favorites = null;
			} else {
				FileReader fr;
				try {
					fr = new FileReader(path);

					char[] buffer = new char[4096];
					int read_chars;

					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(result);

					JSONArray topicArticles = json.getJSONArray("topics");
					if (topicArticles != null && topicArticles.length() > 0) {
						for (int k = 0; k < topicArticles.length(); k++) {
							JSONObject curItemAndArticles = topicArticles.getJSONObject(k);
							JSONObject curItem = curItemAndArticles.getJSONObject("topic");
							VoFavorite favorite = getFavoriteFromJson(curItem);
							favorite.setUnread(0);
							favorite.setSourceFavorite(false);
							favorite.setTopicFavorite(true);
							favorites.add(favorite);
						}
					}

					JSONArray sourceArticles = json.getJSONArray("sources");
					if (sourceArticles != null && sourceArticles.length() > 0) {
						for (int k = 0; k < sourceArticles.length(); k++) {
							JSONObject curItemAndArticles = sourceArticles.getJSONObject(k);
							JSONObject curItem = curItemAndArticles.getJSONObject("source");
							VoFavorite favorite = getFavoriteFromJson(curItem);
							favorite.setUnread(0);
							favorite.setSourceFavorite(true);
							favorite.setTopicFavorite(false);
							favorites.add(favorite);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return favorites;
	}

	/**
	 * POSTs the topic id. Any response, successful or not, resets the favorite-topic flag so
	 * getFavorites refetches instead of reading its cached file.
	 */
	public boolean favoriteTopic(String topicId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("topicId", topicId));

		String result = getApiUrlContent(favoriteTopicUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(favoriteTopicIpUrl, params, true);
			if (result == null) return success;
		}

		globalSetting.setFavoriteTopicIsNewest("0");

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Mirrors favoriteTopic on the remove endpoint, resetting the same cache flag whenever a
	 * response arrives.
	 */
	public boolean unfavoriteTopic(String topicId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("topicId", topicId));

		String result = getApiUrlContent(favoriteRemoveTopicUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(favoriteRemoveTopicIpUrl, params, true);
			if (result == null) return success;
		}

		globalSetting.setFavoriteTopicIsNewest("0");

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * The status response is an object keyed by the id that was asked about; a value of "1" means
	 * favorited. Any other value or a missing key returns false.
	 */
	public boolean isFavoritedSource(String sourceId) {
		boolean favorited = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sourceId", sourceId));

		String result = getApiUrlContent(favoriteStatusUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(favoriteStatusIpUrl, params, false);
			if (result == null) return favorited;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString(sourceId).equals("1")) favorited = true;
		} catch (JSONException e) {
		}

		return favorited;
	}

	/**
	 * Same endpoint as isFavoritedSource, only with a topicId parameter; the answer is again
	 * looked up under the id itself.
	 */
	public boolean isFavoritedTopic(String topicId) {
		boolean favorited = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("topicId", topicId));

		String result = getApiUrlContent(favoriteStatusUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(favoriteStatusIpUrl, params, false);
			if (result == null) return favorited;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString(topicId).equals("1")) favorited = true;
		} catch (JSONException e) {
		}

		return favorited;
	}

	/**
	 * Unlike the topic variants, the favorite-topic cache flag is left unchanged here.
	 */
	public boolean favoriteSource(String sourceId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sourceId", sourceId));

		String result = getApiUrlContent(favoriteSourceUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(favoriteSourceIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	public boolean unfavoriteSource(String sourceId) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sourceId", sourceId));

		String result = getApiUrlContent(favoriteRemoveSourceUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(favoriteRemoveSourceIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Reads the article from its cached file first and fetches it from the server only when the
	 * cache has fewer than 60 characters. All keys read below are required: a missing one lands in
	 * the catch, which returns the partly filled detail with the error message and stores nothing.
	 * A freshly fetched, fully parsed article is written to the cache keyed by its id.
	 */
	public VoArticleDetail getArticleDetail(String articleId) {
		VoArticleDetail detailInfo = new VoArticleDetail();

		// A null or blank id returns an empty detail without touching disk or network.
		if (articleId == null || articleId.trim().equals("")) return detailInfo;

		String result = "";
		boolean newResult = false;
		File path = articleFile(articleId);
		if (path != null && path.exists()) {
			FileReader fr;
			try {
				fr = new FileReader(path);

				char[] buffer = new char[4096];
				int read_chars;

				try {
					while ((read_chars = fr.read(buffer)) != -1) {
						result += String.copyValueOf(buffer, 0, read_chars);
					}
					fr.close();
				} catch (IOException e) {
					result = "";
				}
			} catch (FileNotFoundException e) {
				result = "";
			}
		}

		if (result.equals("") || result.length() < 60) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("articleId", articleId));
			result = getApiUrlContent(articleUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(articleIpUrl, params, false);
			}
			// Set even when both requests failed; the null check that follows returns the empty
			// detail in that case.
			newResult = true;
		}

		if (result == null || result.equals("")) return detailInfo;
		try {
			// For example, a body lacking "keywords" still gets content, source and topics, but
			// ends in the catch with its error message and is not cached.
			JSONObject json = new JSONObject(result);
			detailInfo.setContent(json.getString("content"));
			detailInfo.setUrl(json.getString("url"));

			detailInfo.setId(json.getString("id"));
			detailInfo.setTimestamp(json.getLong("timestamp"));
			detailInfo.setTitle(json.getString("title"));
			detailInfo.setArticleTime(json.getLong("articleTime"));
			detailInfo.setImageId(json.getString("imageId"));
			detailInfo.setComment(json.getInt("comment"));
			detailInfo.setSourcesCount(json.getInt("sourcesCount"));
			detailInfo.setShareText(json.getString("shareText"));
			detailInfo.setLike(json.getInt("like"));
			detailInfo.setRead(json.getInt("read"));
			detailInfo.setImgRatio(json.getString("imgRatio"));

			ArrayList<String> imageIds = new ArrayList<String>();

			JSONArray imageIdsJson = json.getJSONArray("imageIds");
			if (imageIdsJson != null) {
				for (int i = 0; i < imageIdsJson.length(); i++) {
					imageIds.add(imageIdsJson.getString(i));
				}
			}

			detailInfo.setImageIds(imageIds);
			JSONObject curSourceObj = json.getJSONObject("source");
			if (curSourceObj != null) {
				VoSource source = new VoSource();

				source.setId(curSourceObj.getString("id"));
				source.setName(curSourceObj.getString("name"));
				source.setDesc(curSourceObj.getString("desc"));
				source.setImageId(curSourceObj.getString("imageId"));

				detailInfo.setSource(source);
			}

			ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
			JSONArray topicsJson = json.getJSONArray("topics");
			if (topicsJson != null) {
				for (int i = 0; i < topicsJson.length(); i++) {
					JSONObject curJsonObj = topicsJson.getJSONObject(i);
					VoTopic topic = new VoTopic();
					topic.setId(curJsonObj.getString("id"));
					topic.setName(curJsonObj.getString("name"));
					topic.setDesc(curJsonObj.getString("desc"));
					topic.setImageId(curJsonObj.getString("imageId"));
					topic.setStar(curJsonObj.getBoolean("star"));
					topics.add(topic);
				}
				detailInfo.setTopics(topics);
			}

			detailInfo.setComments(json.getInt("comment"));
			detailInfo.setLike(json.getInt("like"));

			ArrayList<VoTopic> keywords = new ArrayList<VoTopic>();
			JSONArray keywordsJson = json.getJSONArray("keywords");
			if (keywordsJson != null) {
				for (int i = 0; i < keywordsJson.length(); i++) {
					JSONObject curJsonObj = keywordsJson.getJSONObject(i);
					VoTopic keyword = new VoTopic();
					keyword.setId(curJsonObj.getString("id"));
					keyword.setName(curJsonObj.getString("name"));
					keyword.setDesc(curJsonObj.getString("desc"));
					keyword.setImageId(curJsonObj.getString("imageId"));
					keywords.add(keyword);
				}
				detailInfo.setKeywords(keywords);
			}

			VoTopic topic = getTopicFromJson(json.getJSONObject("topic"));
			detailInfo.setTopic(topic);

			// Cached results stop here, so an article already on disk is never rewritten by this
			// method.
			if (!newResult) return detailInfo;

		} catch (JSONException e) {
			detailInfo.setErrorMsg(e.getMessage());
			return detailInfo;
		}
		// Passes the main imageId so storeArticleDetail does not have to parse the JSON again.
		storeArticleDetail(result, detailInfo.getId(), detailInfo.getImageId());

		return detailInfo;
	}

	/**
	 * POSTs free-text feedback; success needs a "0" result from one of the hosts.
	 */
	public boolean feedback(String content) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("content", content));

		String result = getApiUrlContent(feedbackUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(feedbackIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Sends both id strings unchanged and maps the "topics" and "sources" arrays of the reply into
	 * id/count pairs; a missing "topics" key throws and leaves the source counts unset as well.
	 */
	public VoCountResult getCounts(String topicIds, String sourceIds) {
		VoCountResult counts = new VoCountResult();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("topicIds", topicIds));
		params.add(new BasicNameValuePair("sourceIds", sourceIds));

		String result = getApiUrlContent(countsUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(countsIpUrl, params, false);
			if (result == null) return counts;
		}

		try {
			JSONObject json = new JSONObject(result);

			ArrayList<VoCount> topics = new ArrayList<VoCount>();
			JSONArray topicsJson = json.getJSONArray("topics");
			if (topicsJson != null) {
				for (int i = 0; i < topicsJson.length(); i++) {
					JSONObject curJsonObj = topicsJson.getJSONObject(i);
					VoCount count = new VoCount();
					count.setId(curJsonObj.getString("id"));
					count.setCount(curJsonObj.getInt("count"));
					topics.add(count);
				}
				counts.setTopics(topics);
			}

			ArrayList<VoCount> sources = new ArrayList<VoCount>();
			JSONArray sourcesJson = json.getJSONArray("sources");
			if (sourcesJson != null) {
				for (int i = 0; i < sourcesJson.length(); i++) {
					JSONObject curJsonObj = sourcesJson.getJSONObject(i);
					VoCount count = new VoCount();
					count.setId(curJsonObj.getString("id"));
					count.setCount(curJsonObj.getInt("count"));
					sources.add(count);
				}
				counts.setSources(sources);
			}

		} catch (JSONException e) {
		}

		return counts;
	}

	/**
	 * Returns null when both hosts fail. The reply has a "topic" section and an "article" section,
	 * each with a total count and its first items; the article section is attached only once its
	 * "articles" array has been read.
	 */
	public VoSearchResult search(String keyword) {
		VoSearchResult searchResult = new VoSearchResult();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("keyword", keyword));

		String result = getApiUrlContent(searchUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(searchIpUrl, params, false);
			if (result == null) return null;
		}

		try {
			JSONObject json = new JSONObject(result);

			JSONObject topicJson = json.getJSONObject("topic");
			if (topicJson != null) {
				VoSearchCount topicCount = new VoSearchCount();
				topicCount.count = topicJson.getInt("count");
				ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
				JSONArray topicsJson = topicJson.getJSONArray("topics");
				if (topicsJson != null) {
					for (int i = 0; i < topicsJson.length(); i++) {
						JSONObject curJsonObj = topicsJson.getJSONObject(i);
						topics.add(getTopicFromJson(curJsonObj));
					}
				}
				topicCount.setTopics(topics);
				searchResult.setTopic(topicCount);
			}

			JSONObject articleJson = json.getJSONObject("article");
			if (articleJson != null) {
				VoSearchCount articleCount = new VoSearchCount();
				articleCount.count = articleJson.getInt("count");
				ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
				JSONArray articlesJson = articleJson.getJSONArray("articles");
				if (articlesJson != null) {
					for (int i = 0; i < articlesJson.length(); i++) {
						JSONObject curJsonObj = articlesJson.getJSONObject(i);
						articles.add(getArticleDetailFromJson(curJsonObj));
					}
					articleCount.setArticles(articles);
					searchResult.setArticle(articleCount);
				}
			}

		} catch (JSONException e) {
		}

		return searchResult;
	}

	/**
	 * Next page of topic results for the keyword from the given offset; returns null when both
	 * hosts fail.
	 */
	public ArrayList<VoTopic> searchMoreTopics(String keyword, int offset) {
		String type = "topic";
		ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(new BasicNameValuePair("type", type));

		String result = getApiUrlContent(searchMoreUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(searchMoreIpUrl, params, false);
			if (result == null) return null;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					topics.add(getTopicFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return topics;
	}

	/**
	 * Next page of article results; only the primary host is tried, and a failure gives an empty
	 * list rather than null.
	 */
	public ArrayList<VoArticleDetail> searchMoreArticles(String keyword, int offset) {
		String type = "article";
		ArrayList<VoArticleDetail> articles = new ArrayList<VoArticleDetail>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(new BasicNameValuePair("type", type));

		String result = getApiUrlContent(searchMoreUrl, params, false);
		if (result != null) {

			try {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					articles.add(getArticleDetailFromJson(curJsonObj));
				}
			} catch (JSONException e) {
			}
		}

		return articles;
	}

	/**
	 * The result starts at 1, so a missing or unparseable reply reads as not successful; otherwise
	 * the server's numeric result and message are copied over. Sent as GET.
	 */
	public VoActionResult shareText(String articleId, String target) {
		VoActionResult actionResult = new VoActionResult();
		actionResult.setResult(1);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));
		params.add(new BasicNameValuePair("target", target));

		String result = getApiUrlContent(shareTextUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(shareTextIpUrl, params, false);
			if (result == null) return actionResult;
		}

		try {
			JSONObject json = new JSONObject(result);
			String stat = json.getString("result");
			actionResult.setResult(Integer.valueOf(stat));
			actionResult.setMessage(json.getString("message"));
		} catch (JSONException e) {
		}

		return actionResult;
	}

	/**
	 * Same result handling as shareText, but sent as POST with the text and imageId to share.
	 */
	public VoActionResult shareArticle(String articleId, String target, String text, String imageId) {
		VoActionResult actionResult = new VoActionResult();
		actionResult.setResult(1);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));
		params.add(new BasicNameValuePair("target", target));
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("imageId", imageId));

		String result = getApiUrlContent(shareArticleUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(shareArticleIpUrl, params, true);
			if (result == null) return actionResult;
		}

		try {
			JSONObject json = new JSONObject(result);
			String stat = json.getString("result");
			actionResult.setResult(Integer.valueOf(stat));
			actionResult.setMessage(json.getString("message"));
		} catch (JSONException e) {
		}

		return actionResult;
	}

	/**
	 * Returns {code, message} from the server; both stay "" when neither host answers or the JSON
	 * lacks either key. share is sent as "1" or "0".
	 */
	public String[] commentArticle(String articleId, String text, boolean share) {
		Log.d("debug:", "articleId " + articleId + " text " + text);

		String[] commentResult = { "", "" };
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("share", share ? "1" : "0"));

		String result = getApiUrlContent(articleCommentUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(articleCommentIpUrl, params, true);
			if (result == null) return commentResult;
		}
		Log.d("debug:", "debug: comment " + result);
		try {
			JSONObject json = new JSONObject(result);
			String stat = json.getString("code");
			String msg = json.getString("message");
			commentResult[0] = stat;
			commentResult[1] = msg;
		} catch (JSONException e) {
		}

		return commentResult;
	}

	/**
	 * Lists the share targets the user is authorised for; both hosts failing gives an empty list.
	 */
	public ArrayList<VoShareInfo> getShareInfo() {
		ArrayList<VoShareInfo> authinfos = new ArrayList<VoShareInfo>();

		String result = getApiUrlContent(shareAuthInfoUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(shareAuthInfoIpUrl, null, false);
			if (result == null) return authinfos;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					authinfos.add(getShareInfoFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return authinfos;
	}

	/**
	 * Returns two stylesheets, highlight first and no-highlight second. The first call in a
	 * process with a non-blank result sets the static cache, and every later call returns it.
	 * Online, the server is asked; offline, the copy kept in GlobalSettings is parsed instead.
	 */
	public ArrayList<String> getCss() {
		ArrayList<String> css;
		String result;

		if (cached_css != null) {
			css = cached_css;
		} else {
			css = new ArrayList<String>();
			if (isNetworkable()) {
				result = getApiUrlContent(cssUrl, null, false);
				if (result == null) {
					result = getApiUrlContent(cssIpUrl, null, false);
				}
			} else {
				result = globalSetting.getCachedCss();
			}

			// A blank result returns an empty list without setting the cache, so the next call
			// tries again.
			if (result == null || result.equals("")) return css;

			try {
				JSONObject json = new JSONObject(result);
				String highlightCss = json.getString("hilight");
				String nohighlightCss = json.getString("nohilight");
				css.add(highlightCss);
				css.add(nohighlightCss);

			} catch (JSONException e) {
			}
			// The cache is set even when parsing failed and added nothing to the list.
			cached_css = css;
			// Connectivity is checked again, so only a result fetched online is saved to settings
			// for later offline use.
			if (isNetworkable()) globalSetting.setCachedCss(result);
		}
		return css;
	}

	/**
	 * POSTs the target to unlink; success needs a "0" result.
	 */
	public boolean unbind(String target) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("target", target));

		String result = getApiUrlContent(unbindUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(unbindIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Lists the vendors, with their auth URLs and binding state, through getVendorInfoFromJson;
	 * both hosts failing gives an empty list.
	 */
	public ArrayList<VoVendor> getVendors() {
		ArrayList<VoVendor> vendors = new ArrayList<VoVendor>();

		String result = getApiUrlContent(vendorsUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(vendorsIpUrl, null, false);
			if (result == null) return vendors;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					vendors.add(getVendorInfoFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return vendors;
	}

	public ArrayList<VoAppInfo> getApps() {
		ArrayList<VoAppInfo> apps = new ArrayList<VoAppInfo>();

		String result = getApiUrlContent(appUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(appIpUrl, null, false);
			if (result == null) return apps;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					apps.add(getAppInfoFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return apps;
	}

	/**
	 * Asks for the newest android release; both hosts failing gives an empty VoVersionInfo.
	 */
	public VoVersionInfo getLatestVersionInfo() {
		VoVersionInfo versionInfo = new VoVersionInfo();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("client", "android"));

		String result = getApiUrlContent(versionUrl, params, false);

		if (result == null) {
			result = getApiUrlContent(versionIpUrl, params, false);
			if (result == null) return versionInfo;
		}

		try {
			JSONObject json = new JSONObject(result);
			versionInfo = getVersionInfoFromJson(json);
		} catch (JSONException e) {
		}

		return versionInfo;
	}

	/**
	 * Downloads one image into root unless it is already there. The file name comes from the URL's
	 * positions: the characters from index 25 up to, but not including, the last two form the id,
	 * and the last character is the size. If the characters from index 25 onward are "abc123/m",
	 * the file is root/abc123_m. URLs shorter than 40 characters, or any call while offline, do
	 * nothing.
	 */
	public void downloadBitmap(String url) {
		if (!isNetworkable() || url.length() < 40) return;
		String imageId = url.substring(25, url.length() - 2);
		String imageSize = url.substring(url.length() - 1);
		File path = new File(root, imageId + "_" + imageSize);

		// An existing file counts as already downloaded, so no request is made.
		if (path.exists()) return;

		final HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, HttpUtils.userAgentString);
		final HttpGet getRequest = new HttpGet(url);
		// The same device and app ids used for API authentication are sent as plain headers on
		// image requests.
		getRequest.setHeader("device", did);
		getRequest.setHeader("app", aid);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
				return;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					final Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
					if (bitmap != null) {
						if (url == null || url.length() < 40) return;
						// The file is created only after the bitmap decoded successfully, so a
						// failed download leaves no empty file behind.
						if (!path.exists()) {
							try {
								path.createNewFile();
							} catch (IOException e) {
							}

							try {
								OutputStream output = new FileOutputStream(path);

								// The image is re-encoded as JPEG at quality 100 whatever format
								// the server sent.
								bitmap.compress(CompressFormat.JPEG, 100, output);

								output.close();
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
							}
						}
					}

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// consumeContent in the finally block releases the entity after success, a
					// decode failure, or the early return above.
					entity.consumeContent();
				}
			}
		} catch (IOException | IllegalStateException e) {
			getRequest.abort();
		} catch (Exception e) {
			getRequest.abort();
		}
	}

	/**
	 * Lists the featured topics; both hosts failing gives an empty list.
	 */
	public ArrayList<VoTopic> featuredTopics() {
		ArrayList<VoTopic> topics = new ArrayList<VoTopic>();

		String result = getApiUrlContent(userFeaturedUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(userFeaturedIpUrl, null, false);
			if (result == null) return topics;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					topics.add(getTopicFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return topics;
	}

	/**
	 * Registers this install. verify is the lowercase 32-digit hex MD5 of the UTF-8 bytes of the
	 * distribution channel id, did, aid and a fixed suffix joined in that order; changing the
	 * order, the suffix or the encoding changes the digest. The channel id is also sent in clear
	 * as "source".
	 */
	public boolean active() {
		boolean success = false;

		String source = context.getString(R.string.distribute_channelid);
		String verifyString = source + did + aid + "VERIFY_SALT_PLACEHOLDER";
		byte[] bytesOfMessage = null;
		try {
			bytesOfMessage = verifyString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		}
		byte[] thedigest = md.digest(bytesOfMessage);
		String encodedVerifyString = Hex.encodeHexString(thedigest);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("source", source));
		params.add(new BasicNameValuePair("verify", encodedVerifyString));

		String result = getApiUrlContent(activeUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(activeIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Unlike the other calls, this one skips getApiUrlContent: it builds its own SnsAuthHandler,
	 * makes no connectivity check, and POSTs once to a single host. An HttpException or a null
	 * body returns false. ids is the comma list built by storeCustomChannels, e.g. "a,b,".
	 */
	public boolean saveMyChannels(String ids) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ids", ids));
		AuthHandler authHandler = new SnsAuthHandler(aid, did);
		ServerResponse response;
		try {
			response = HttpUtils.fetch(channelsSaveUrl, params, true, authHandler);
		} catch (HttpException e) {
			return success;
		}

		String result = response.getBody();

		if (result == null) return success;

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Fetches the offline manifest and collects unique article ids from the first channel entry
	 * and from every topic and source entry; a HashSet counts shared ids once, e.g. channel [1,2],
	 * topic [2,3] and source [3,4] give 4 ids. The raw reply then overwrites lastOfflineInfo,
	 * which the offline branches above read. A missing "channels", "topics" or "sources" key skips
	 * both the counts and the file write.
	 */
	public VoOfflineInfo getOfflineInfo() {
		VoOfflineInfo offInfo = new VoOfflineInfo();
		// for offline
		String result = getApiUrlContent(offlineUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(offlineIpUrl, null, false);
			if (result == null) return offInfo;
		}

		try {
			HashSet<String> articleSet = new HashSet<String>();

			JSONObject json = new JSONObject(result);
			JSONArray channelArticles = json.getJSONArray("channels");
			if (channelArticles != null && channelArticles.length() > 0) {
				for (int k = 0; k < channelArticles.length(); k++) {
					JSONObject curItemAndArticles = channelArticles.getJSONObject(k);
					String articles = curItemAndArticles.getString("articles").replace("[", "").replace("]", "");
					String[] articleIds = articles.split("[,]");
					for (String articleId : articleIds) {
						articleSet.add(articleId);
					}
					// only the first channel is used
					break;
				}
			}

			JSONArray topicArticles = json.getJSONArray("topics");
			if (topicArticles != null && topicArticles.length() > 0) {
				for (int i = 0; i < topicArticles.length(); i++) {
					JSONObject curItemAndArticles = topicArticles.getJSONObject(i);
					String articles = curItemAndArticles.getString("articles").replace("[", "").replace("]", "");
					String[] articleIds = articles.split("[,]");
					for (String articleId : articleIds) {
						articleSet.add(articleId);
					}
				}
			}

			JSONArray sourceArticles = json.getJSONArray("sources");
			if (sourceArticles != null && sourceArticles.length() > 0) {
				for (int j = 0; j < sourceArticles.length(); j++) {
					JSONObject curItemAndArticles = sourceArticles.getJSONObject(j);
					String articles = curItemAndArticles.getString("articles").replace("[", "").replace("]", "");
					String[] articleIds = articles.split("[,]");
					for (String articleId : articleIds) {
						articleSet.add(articleId);
					}
				}
			}

			offInfo.setArticleUniqueCount(articleSet.size());
			offInfo.setArticleIds(articleSet);

			File path = new File(offline_root, "lastOfflineInfo");
			if (!path.exists()) {
				try {
					path.createNewFile();
				} catch (IOException e) {
				}
			}

			try {
				FileWriter output = new FileWriter(path, false);
				output.write(result);
				output.flush();
				output.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

		} catch (JSONException e) {
		}

		return offInfo;
	}

	/**
	 * Writes the displayed channels as "id<TAB>name" lines, the format getChannels reads back,
	 * then POSTs their ids as a comma list with a trailing comma, e.g. "a,b,". Hidden channels are
	 * left out of both. The POST happens even when the file write failed.
	 */
	public void storeCustomChannels(ArrayList<VoChannel> customChannels) {
		File path = new File(offline_root, "myChannels");
		if (!path.exists()) {
			try {
				path.createNewFile();
			} catch (IOException e) {
			}
		}

		try {
			FileWriter output = new FileWriter(path, false);
			for (VoChannel channel : customChannels) {
				if (!channel.isDisplay()) continue;
				output.write(channel.getId() + "\t" + channel.getName() + "\n");
			}
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		String saveIds = "";
		for (VoChannel saveChannel : customChannels) {
			if (saveChannel.isDisplay()) saveIds += saveChannel.getId() + ",";
		}
		saveMyChannels(saveIds);
	}

	/**
	 * Used for bulk-downloaded articles, whose id and image ids must be read out of the JSON
	 * itself.
	 */
	private String storeArticleDetail(String articleJson) {
		return storeArticleDetail(articleJson, "", "");
	}

	/**
	 * Writes the article JSON to its per-id file only if no file exists yet, and returns the image
	 * id string either way. When either id argument is empty, the id is parsed from "id" and the
	 * image ids are joined from "imageIds" with ArrayList.toString, so ["p1","p2"] becomes "p1,
	 * p2", which callers split on commas and trim. Blank input, bad JSON or a rejected path
	 * returns "".
	 */
	private String storeArticleDetail(String articleJson, String articleId, String imageId) {
		String stored = "";
		if (articleJson == null || articleJson.trim().equals("")) return stored;

		if (articleId.equals("") || imageId.equals("")) {
			try {
				JSONObject json = new JSONObject(articleJson);
				articleId = json.getString("id");
				ArrayList<String> imageIds = new ArrayList<String>();
				JSONArray imageIdsJson = json.getJSONArray("imageIds");
				if (imageIdsJson != null) {
					for (int i = 0; i < imageIdsJson.length(); i++) {
						imageIds.add(imageIdsJson.getString(i));
					}
				}
				imageId = imageIds.toString().replace("[", "").replace("]", "");

			} catch (JSONException e) {
				return stored;
			}
		}

		File path = articleFile(articleId);
		if (path == null) return stored;

		if (!path.exists()) {
			try {
				path.createNewFile();
			} catch (IOException e) {
			}

			try {
				FileWriter output = new FileWriter(path);
				output.write(articleJson);
				output.flush();
				output.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		stored = imageId;
		return stored;
	}

	/**
	 * Maps an article id to a file directly under article_root. The canonical path must start with
	 * article_root's canonical path plus a separator, so ids that resolve elsewhere, such as
	 * "../x", or to the folder itself, such as "" or ".", give null, as does an IOException. For
	 * example, "123" gives article_root/123.
	 */
	private static File articleFile(String articleId) {
		if (articleId == null) return null;
		File path = new File(article_root, articleId);
		try {
			String base = article_root.getCanonicalPath() + File.separator;
			if (!path.getCanonicalPath().startsWith(base)) return null;
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	/**
	 * Removes the cached copy of one article so the next getArticleDetail fetches it again;
	 * failures are ignored.
	 */
	public void deleteStoredArticle(String articleId) {
		try {
			File path = articleFile(articleId);
			if (path != null && path.exists()) path.delete();
		} catch (Exception e) {

		}
	}

	/**
	 * Overwrites the myArticles cache that getMyArticles reads when offline; write errors are
	 * ignored.
	 */
	public void storeMyArticles(String myArticlesJson) {
		File path = new File(offline_root, "myArticles");
		if (!path.exists()) {
			try {
				path.createNewFile();
			} catch (IOException e) {
			}
		}

		try {
			FileWriter output = new FileWriter(path, false);
			output.write(myArticlesJson);
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * The liked-list flag is set to "1" only after the write completed, so getArticlesILiked
	 * trusts the file only when it was fully written.
	 */
	public void storeMyLiked(String myLikedJson) {
		File path = new File(offline_root, "myLiked");
		if (!path.exists()) {
			try {
				path.createNewFile();
			} catch (IOException e) {
			}
		}

		try {
			FileWriter output = new FileWriter(path, false);
			output.write(myLikedJson);
			output.flush();
			output.close();
			globalSetting.setMyLikedIsNewest("1");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Same pattern as storeMyLiked: the favorite-topic flag becomes "1" only after a complete
	 * write, and getFavorites reads this file while that flag holds.
	 */
	public void storeFavoriteTopics(String favoriteTopicsJson) {
		File path = new File(offline_root, "FavoriteToics");
		if (!path.exists()) {
			try {
				path.createNewFile();
			} catch (IOException e) {
			}
		}

		try {
			FileWriter output = new FileWriter(path, false);
			output.write(favoriteTopicsJson);
			output.flush();
			output.close();
			globalSetting.setFavoriteTopicIsNewest("1");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Overwrites the ShakedTopics file with whatever text the caller passes; this class never
	 * parses it.
	 */
	public void storeShakedTopics(String shakedTopics) {
		File path = new File(offline_root, "ShakedTopics");
		if (!path.exists()) {
			try {
				path.createNewFile();
			} catch (IOException e) {
			}
		}

		try {
			FileWriter output = new FileWriter(path, false);
			output.write(shakedTopics);
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the stored text, "" when the file does not exist, or null when reading failed.
	 */
	public String getStoredShakedTopics() {
		String result = "";
		File path = new File(offline_root, "ShakedTopics");
		if (path.exists()) {
			FileReader fr;
			try {
				fr = new FileReader(path);
				char[] buffer = new char[4096];
				int read_chars;
				try {
					while ((read_chars = fr.read(buffer)) != -1) {
						result += String.copyValueOf(buffer, 0, read_chars);
					}
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = null;
			}

		}
		return result;
	}

	/**
	 * Downloads several articles at once and caches each through storeArticleDetail, returning the
	 * image ids of all of them in order, duplicates included. Elements are read with getString, so
	 * object elements arrive as their JSON text. Articles that already have a cache file are not
	 * rewritten, yet their image ids are still returned.
	 */
	public ArrayList<String> getOfflineArticles(String articleIds) {
		ArrayList<String> articleImageIds = new ArrayList<String>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("ids", articleIds));

		String result = getApiUrlContent(offlineArticlesUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(offlineArticlesIpUrl, params, false);
			if (result == null) return articleImageIds;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null && json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					String articleJson = json.getString(i);
					String articleImageId = storeArticleDetail(articleJson);
					if (articleImageId == null || articleImageId.trim().equals("")) continue;
					String[] articleImageIds_stored = articleImageId.split("[,]");
					for (String imageId : articleImageIds_stored) {
						articleImageIds.add(imageId.trim());
					}
				}
			}
		} catch (JSONException e) {
		}

		return articleImageIds;
	}

	/**
	 * Identical to getOfflineArticles except for the endpoint it calls; both return the trimmed
	 * image ids of every article stored.
	 */
	public ArrayList<String> getOfflineArticlesBody(String articleIds) {
		ArrayList<String> articleImageIds = new ArrayList<String>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("ids", articleIds));

		String result = getApiUrlContent(offlineArticlesBodyUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(offlineArticlesBodyIpUrl, params, false);
			if (result == null) return articleImageIds;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null && json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					String articleJson = json.getString(i);
					String articleImageId = storeArticleDetail(articleJson);
					if (articleImageId == null || articleImageId.trim().equals("")) continue;
					String[] articleImageIds_stored = articleImageId.split("[,]");
					for (String imageId : articleImageIds_stored) {
						articleImageIds.add(imageId.trim());
					}
				}
			}
		} catch (JSONException e) {
		}

		return articleImageIds;
	}

	/**
	 * POSTs the ids of articles opened while offline; success needs a "0" result.
	 */
	public boolean saveOfflineClicks(String ids) {
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("ids", ids));

		String result = getApiUrlContent(offlineClickUrl, params, true);
		if (result == null) {
			result = getApiUrlContent(offlineClickIpUrl, params, true);
			if (result == null) return success;
		}

		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("0")) success = true;
		} catch (JSONException e) {
		}

		return success;
	}

	/**
	 * Builds the discover page from a "banner" topic list and "groups", each group carrying its
	 * own "topics". A missing "banner" key throws before any groups are read.
	 */
	public VoDiscoverResult getDiscoverInfo() {
		VoDiscoverResult discoverResult = new VoDiscoverResult();

		String result = getApiUrlContent(discoverUrl, null, false);
		if (result == null) {
			result = getApiUrlContent(discoverIpUrl, null, false);
			if (result == null) return discoverResult;
		}

		try {
			JSONObject json = new JSONObject(result);

			JSONArray banners = json.getJSONArray("banner");
			if (banners != null) {
				for (int i = 0; i < banners.length(); i++) {
					JSONObject curJsonObj = banners.getJSONObject(i);
					discoverResult.getBanners().add(getTopicFromJson(curJsonObj));
				}
			}

			JSONArray groups = json.getJSONArray("groups");
			if (groups != null) {
				for (int j = 0; j < groups.length(); j++) {
					JSONObject curJsonObj = groups.getJSONObject(j);

					VoDiscoverGroup group = getDiscoverGroupFromJson(curJsonObj);

					JSONArray groupTopics = curJsonObj.getJSONArray("topics");
					if (groupTopics != null) {
						for (int k = 0; k < groupTopics.length(); k++) {
							JSONObject curJsonObjTopic = groupTopics.getJSONObject(k);
							group.getTopics().add(getTopicFromJson(curJsonObjTopic));
						}
					}
					discoverResult.getGroups().add(group);
				}
			}
		} catch (JSONException e) {
		}

		return discoverResult;
	}

	/**
	 * Returns one page of hot topics; an empty offset is left out of the request, and both hosts
	 * failing returns null.
	 */
	public ArrayList<VoTopic> getDiscoverHot(String offset) {
		ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (!offset.equals("")) {
			params.add(new BasicNameValuePair("offset", offset));
		}

		String result = getApiUrlContent(discoverHotUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(discoverHotIpUrl, params, false);
			if (result == null) return null;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					topics.add(getTopicFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return topics;
	}

	/**
	 * Same as getDiscoverHot on the recent-topics endpoint; the full reply is also logged.
	 */
	public ArrayList<VoTopic> getDiscoverRecent(String offset) {
		ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (!offset.equals("")) {
			params.add(new BasicNameValuePair("offset", offset));
		}

		String result = getApiUrlContent(discoverRecentUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(discoverRecentIpUrl, params, false);
			if (result == null) return null;
		}
		Log.d("debug:", "debug: discover recent rslt " + result);
		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					topics.add(getTopicFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return topics;
	}

	/**
	 * Lists the sub-topics under topicId; empty arguments are left out, and both hosts failing
	 * returns null.
	 */
	public ArrayList<VoTopic> getDiscoverSub(String topicId, String offset) {
		ArrayList<VoTopic> topics = new ArrayList<VoTopic>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (!topicId.equals("")) {
			params.add(new BasicNameValuePair("topicId", topicId));
		}
		if (!offset.equals("")) {
			params.add(new BasicNameValuePair("offset", offset));
		}
		String result = getApiUrlContent(discoverSubUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(discoverSubIpUrl, params, false);
			if (result == null) return null;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					topics.add(getTopicFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return topics;
	}

	/**
	 * Unlike the other paged calls, maxId is sent even when empty. Both hosts failing returns
	 * null; a JSON error keeps the comments parsed so far.
	 */
	public ArrayList<VoComment> getArticleComments(String articleId, String maxId) {
		ArrayList<VoComment> comments = new ArrayList<VoComment>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("articleId", articleId));
		params.add(new BasicNameValuePair("maxId", maxId));
		String result = getApiUrlContent(articleCommentsUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(articleCommentsIpUrl, params, false);
			if (result == null) return null;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					comments.add(getCommentFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return comments;
	}

	/**
	 * Returns image entries of a topic, parsed with the image-only article helper, so titles and
	 * content stay unset; null when both hosts fail.
	 */
	public ArrayList<VoArticleDetail> getTopicImages(String topicId, String maxId) {
		ArrayList<VoArticleDetail> topicImageIds = new ArrayList<VoArticleDetail>();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (!topicId.equals("")) {
			params.add(new BasicNameValuePair("topicId", topicId));
		}
		if (!maxId.equals("")) {
			params.add(new BasicNameValuePair("maxId", maxId));
		}

		String result = getApiUrlContent(topicImagesUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(topicImagesIpUrl, params, false);
			if (result == null) return null;
		}

		try {
			JSONArray json = new JSONArray(result);
			if (json != null && json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					topicImageIds.add(getArticleDetailOfImageFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return topicImageIds;
	}

	/**
	 * True when Android reports an active network that is available; it does not check that the
	 * server can be reached.
	 */
	public boolean isNetworkable() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) return false;
		return true;
	}

	/**
	 * The common request path for almost every call. It returns null when there is no network or
	 * HttpUtils throws HttpException, and callers treat null as the cue to try the fallback host.
	 * Otherwise it returns the response body unchanged. The shared auth handler is created on
	 * first use, and null params become an empty list before the fetch.
	 */
	private String getApiUrlContent(String apiUrl, List<NameValuePair> params, boolean isPost) {
		String result = null;

		if (isNetworkable()) {
			if (authHandler == null) authHandler = new SnsAuthHandler(aid, did);

			if (params == null) params = new ArrayList<NameValuePair>();

			ServerResponse response;
			try {
				response = HttpUtils.fetch(apiUrl, params, isPost, authHandler);
				result = response.getBody();
			} catch (HttpException e) {
			}
		}
		return result;
	}

	/**
	 * New channels start hidden; getChannels marks them displayed. Like the other helpers below,
	 * any exception stops filling at that field and the partly filled object is returned.
	 */
	private VoChannel getChannelFromJson(JSONObject json) {
		VoChannel channel = new VoChannel();

		try {
			channel.setId(json.getString("id"));
			channel.setName(json.getString("name"));
			channel.setDisplay(false);
		} catch (Exception e) {
		}
		return channel;
	}

	/**
	 * Fields are set in order, so a missing "count" also leaves star at its default. star uses the
	 * same "anything but false" rule as getTopic.
	 */
	private VoTopic getTopicFromJson(JSONObject json) {
		VoTopic topic = new VoTopic();

		try {
			topic.setId(json.getString("id"));
			topic.setName(json.getString("name"));
			topic.setDesc(json.getString("desc"));
			topic.setImageId(json.getString("imageId"));
			topic.setCount(json.getInt("count"));
			topic.setStar(json.getString("star").equalsIgnoreCase("false") ? false : true);
		} catch (Exception e) {
		}
		return topic;
	}

	private VoSource getSourceFromJson(JSONObject json) {
		VoSource source = new VoSource();

		try {
			source.setId(json.getString("id"));
			source.setName(json.getString("name"));
			source.setDesc(json.getString("desc"));
			source.setImageId(json.getString("imageId"));
			source.setCount(json.getInt("count"));
		} catch (Exception e) {
		}
		return source;
	}

	/**
	 * List-item form of an article: it includes content and a nested source but no image list,
	 * topics or keywords, which only getArticleDetail reads.
	 */
	private VoArticleDetail getArticleDetailFromJson(JSONObject json) {
		VoArticleDetail article = new VoArticleDetail();

		try {
			article.setId(json.getString("id"));
			article.setTitle(json.getString("title"));
			article.setSource(getSourceFromJson(json.getJSONObject("source")));
			article.setSourcesCount(json.getInt("sourcesCount"));
			article.setTimestamp(json.getLong("timestamp"));
			article.setArticleTime(json.getLong("articleTime"));
			article.setImageId(json.getString("imageId"));
			article.setRead(json.getInt("read"));
			article.setLike(json.getInt("like"));
			article.setImgRatio(json.getString("imgRatio"));
			article.setContent(json.getString("content"));
		} catch (Exception e) {
		}
		return article;
	}

	/**
	 * Image-grid form: only id, time, image, ratio and the read and like counts are taken.
	 */
	private VoArticleDetail getArticleDetailOfImageFromJson(JSONObject json) {
		VoArticleDetail article = new VoArticleDetail();

		try {
			article.setId(json.getString("id"));
			article.setArticleTime(json.getLong("articleTime"));
			article.setImageId(json.getString("imageId"));
			article.setImgRatio(json.getString("imgRatio"));
			article.setRead(json.getInt("read"));
			article.setLike(json.getInt("like"));
		} catch (Exception e) {
		}
		return article;
	}

	/**
	 * Adds the numeric type and href and a nested topic to the usual article fields; the source
	 * and topic objects are required, and a missing one stops the rest.
	 */
	private VoRecentArticle getRecentArticleFromJson(JSONObject json) {
		VoRecentArticle article = new VoRecentArticle();

		try {
			article.setId(json.getString("id"));

			article.setType(json.getInt("type"));
			article.setContent(json.getString("content"));
			article.setImgRatio(json.getString("imgRatio"));
			article.setHref(json.getInt("href"));
			article.setLike(json.getInt("like"));
			article.setRead(json.getInt("read"));

			article.setTitle(json.getString("title"));
			article.setSource(getSourceFromJson(json.getJSONObject("source")));
			article.setTopic(getTopicFromJson(json.getJSONObject("topic")));
			article.setSourcesCount(json.getInt("sourcesCount"));
			article.setTimestamp(json.getLong("timestamp"));
			article.setArticleTime(json.getLong("articleTime"));
			article.setImageId(json.getString("imageId"));
		} catch (Exception e) {
		}
		return article;
	}

	/**
	 * The reply's "image" key is stored as the comment's image id.
	 */
	private VoComment getCommentFromJson(JSONObject json) {
		VoComment comment = new VoComment();

		try {
			comment.setId(json.getString("id"));
			comment.setName(json.getString("name"));
			comment.setProvider(json.getString("provider"));
			comment.setText(json.getString("text"));
			comment.setCreateTime(json.getLong("createTime"));
			comment.setImageId(json.getString("image"));
		} catch (Exception e) {
		}
		return comment;
	}

	private VoDiscoverGroup getDiscoverGroupFromJson(JSONObject json) {
		VoDiscoverGroup group = new VoDiscoverGroup();
		try {
			group.setId(json.getString("id"));
			group.setName(json.getString("name"));
			group.setDesc(json.getString("desc"));
			group.setImageId(json.getString("imageId"));
			group.setCount(json.getInt("count"));
			group.setStar(json.getString("star").equalsIgnoreCase("false") ? false : true);
		} catch (Exception e) {
		}
		return group;
	}

	/**
	 * The reply's "url" key becomes the APK download URL.
	 */
	private VoVersionInfo getVersionInfoFromJson(JSONObject json) {
		VoVersionInfo versionInfo = new VoVersionInfo();
		try {
			versionInfo.setVersion(json.getString("version"));
			versionInfo.setAPKUrl(json.getString("url"));
			versionInfo.setChanges(json.getString("changes"));
		} catch (Exception e) {
		}
		return versionInfo;
	}

	private VoAppInfo getAppInfoFromJson(JSONObject json) {
		VoAppInfo app = new VoAppInfo();
		try {
			app.setId(json.getString("id"));
			app.setName(json.getString("name"));
			app.setIcon(json.getString("icon"));
			app.setUrl(json.getString("url"));
			app.setPkgname(json.getString("pkgName"));
		} catch (Exception e) {
		}
		return app;
	}

	/**
	 * Several reply keys differ from the setter names: "icon" fills the icon id, "url" the auth
	 * URL, "weiboUrl" the bound URL, and the boolean "binded" the bound state.
	 */
	private VoVendor getVendorInfoFromJson(JSONObject json) {
		VoVendor vendor = new VoVendor();
		try {
			vendor.setId(json.getString("id"));
			vendor.setName(json.getString("name"));
			vendor.setIconId(json.getString("icon"));
			vendor.setAuthUrl(json.getString("url"));
			vendor.setAuthBindedUrl(json.getString("weiboUrl"));
			vendor.setBindName(json.getString("bindName"));
			vendor.setBound(json.getBoolean("binded"));
		} catch (Exception e) {
		}
		return vendor;
	}

	private VoShareInfo getShareInfoFromJson(JSONObject json) {
		VoShareInfo authinfo = new VoShareInfo();
		try {
			authinfo.setTarget(json.getInt("target"));
			authinfo.setName(json.getString("name"));
			authinfo.setUserId(json.getString("userId"));
		} catch (Exception e) {
		}
		return authinfo;
	}

	/**
	 * Shared by topic and source favorites; callers set the topic/source flags afterwards, and
	 * offline callers overwrite unread with 0.
	 */
	private VoFavorite getFavoriteFromJson(JSONObject json) {
		VoFavorite favorite = new VoFavorite();
		try {
			favorite.setId(json.getString("id"));
			favorite.setName(json.getString("name"));
			favorite.setDesc(json.getString("desc"));
			favorite.setImageId(json.getString("imageId"));
			favorite.setUnread(json.getInt("unread"));
		} catch (Exception e) {
		}
		return favorite;
	}

	/**
	 * The first page (empty offset) is read from the myLiked file when the liked-list flag is "1"
	 * or there is no network. A missing, empty or unreadable file falls through to the server, and
	 * a fetched first page is cached through storeMyLiked, which sets the flag again. Later pages
	 * are always fetched and never cached. Both hosts failing returns null.
	 */
	public ArrayList<VoArticleDetail> getArticlesILiked(String offset) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (!offset.equals("")) {
			params.add(new BasicNameValuePair("offset", offset));
		}

		String result = "";
		if (offset.equals("") && (globalSetting.getMyLikedIsNewest().equals("1") || !isNetworkable())) {
			File path = new File(offline_root, "myLiked");
			if (path.exists()) {
				FileReader fr;
				try {
					fr = new FileReader(path);

					char[] buffer = new char[4096];
					int read_chars;

					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
						result = null;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = null;
				}
			}
		}

		if (result == null || result.equals("")) {
			result = getApiUrlContent(myLikeUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(myLikeIpUrl, params, false);
				if (result == null) {
					return null;
				} else if (offset.equals("")) {
					storeMyLiked(result);
				}
			} else if (offset.equals("")) {
				storeMyLiked(result);
			}
		}

		ArrayList<VoArticleDetail> articlesILiked = new ArrayList<VoArticleDetail>();
		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					articlesILiked.add(getArticleDetailFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return articlesILiked;
	}

	public ArrayList<VoRecentArticle> getMyArticles(String offset) {
		String result = "";

		// Offline, only the first page can be served, from the myArticles file, and a missing file
		// gives null. Otherwise the server is asked even for the first page, and that page is
		// saved for offline use.
		if (!isNetworkable() && offset.equals("")) {
			File path = new File(offline_root, "myArticles");
			if (path.exists()) {
				FileReader fr;
				try {
					fr = new FileReader(path);
					char[] buffer = new char[4096];
					int read_chars;
					try {
						while ((read_chars = fr.read(buffer)) != -1) {
							result += String.copyValueOf(buffer, 0, read_chars);
						}
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
						result = null;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					result = null;
				}
			} else
				result = null;
		} else {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (!offset.equals("")) params.add(new BasicNameValuePair("offset", offset));

			result = getApiUrlContent(myArticlesUrl, params, false);
			if (result == null) {
				result = getApiUrlContent(myArticlesIpUrl, params, false);
			}

			if (result != null && offset.equals("")) {
				storeMyArticles(result);
			}
		}

		// null means no data at all; a reply that fails to parse still gives an empty list.
		if (result == null) return null;
		ArrayList<VoRecentArticle> myArticles = new ArrayList<VoRecentArticle>();
		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					myArticles.add(getRecentArticleFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return myArticles;
	}

	// get stored myArticles, falling back to the server when nothing is stored
	public ArrayList<VoRecentArticle> getMyArticles() {
		// Unlike getMyArticles(offset), this tries the cached file first even when online. An
		// existing but empty file yields an empty list without contacting the server.
		String result = "";

		File path = new File(offline_root, "myArticles");
		if (path.exists()) {
			FileReader fr;
			try {
				fr = new FileReader(path);
				char[] buffer = new char[4096];
				int read_chars;
				try {
					while ((read_chars = fr.read(buffer)) != -1) {
						result += String.copyValueOf(buffer, 0, read_chars);
					}
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = null;
			}
		} else
			result = null;

		if (result == null) {
			// Both the missing-file and the read-error cases delegate to the first-page fetch,
			// which itself reads the cache when offline.
			return getMyArticles("");
		}

		ArrayList<VoRecentArticle> myArticles = new ArrayList<VoRecentArticle>();
		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);
					myArticles.add(getRecentArticleFromJson(curJsonObj));
				}
			}
		} catch (JSONException e) {
		}

		return myArticles;
	}

	/**
	 * Each reply element carries the article id under "article" and a "count" object with
	 * "comments" and "likes". Blank ids are left out of the request, and both hosts failing
	 * returns null.
	 */
	public ArrayList<VoArticleCount> getArticlesCount(String ids) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (ids != null && !ids.equals("")) params.add(new BasicNameValuePair("ids", ids));

		String result = getApiUrlContent(articlesCountsUrl, params, false);
		if (result == null) {
			result = getApiUrlContent(articlesCountsIpUrl, params, false);
			if (result == null) return null;
		}

		ArrayList<VoArticleCount> articleCounts = new ArrayList<VoArticleCount>();
		try {
			JSONArray json = new JSONArray(result);
			if (json != null) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject curJsonObj = json.getJSONObject(i);

					VoArticleCount articleCount = new VoArticleCount();

					articleCount.setArticleId(curJsonObj.getString("article"));
					articleCount.setCommentsCount(curJsonObj.getJSONObject("count").getInt("comments"));
					articleCount.setLikesCount(curJsonObj.getJSONObject("count").getInt("likes"));

					articleCounts.add(articleCount);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return articleCounts;
	}

	// fills comment and like counts into the given articles, matched by position
	public boolean getArticlesCountsArray(ArrayList<VoRecentArticle> articles) {
		if (articles == null) return false;

		String ids = "";
		// Joins ids with commas and no trailing comma, e.g. three articles give "a,b,c".
		for (int i = 0; i < articles.size(); i++) {
			ids += articles.get(i).getId();
			if (i != articles.size() - 1) ids += ",";
		}

		ArrayList<VoArticleCount> counts = getArticlesCount(ids);

		if (counts != null) {
			for (int i = 0; i < articles.size(); i++) {
				// Counts are applied by position, not by article id: with 3 articles and 2 counts,
				// the third article keeps its old values.
				if (!(counts.size() > i)) continue;
				articles.get(i).setCommentsCount(counts.get(i).getCommentsCount());
				articles.get(i).setLikesCount(counts.get(i).getLikesCount());
			}
		}
		// True only when some counts came back; an empty reply leaves every article unchanged.
		return counts != null && counts.size() > 0;
	}

	/**
	 * Builds the image address as base + id + "/" + size, e.g. id "abc" and size "m" give
	 * baseImgUrl + "abc/m".
	 */
	public static String generateImageUrl(String imageId, String size) {
		return baseImgUrl + imageId + "/" + size;
	}

	/**
	 * Deletes a folder tree depth-first and returns whether the folder itself was deleted. When
	 * listFiles returns null (a plain file or an I/O error), it returns true without deleting
	 * anything. Failures on children are ignored, but a folder left non-empty makes the final
	 * delete return false.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

}
