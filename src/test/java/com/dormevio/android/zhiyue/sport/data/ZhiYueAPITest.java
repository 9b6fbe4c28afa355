/*
 * Exercises ZhiYueAPI against the stub server, which StubTestCase starts and resets before each
 * test, along with clearing ZhiYueAPI's storage folders. Each test calls the API and then checks
 * two things. The first is what the server now holds for this device, read through device() and
 * server.log. The second is what the API kept on external storage. setNetwork(false) followed by a
 * fresh ZhiYueAPI shows that stored copies are read back when no network is reported.
 */
package com.dormevio.android.zhiyue.sport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Environment;

import com.dormevio.android.zhiyue.sport.StubTestCase;

public class ZhiYueAPITest extends StubTestCase {
	private Context context;
	private ZhiYueAPI api;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		api = new ZhiYueAPI(context);
	}

	private static VoChannel channel(String id, String name, boolean display) {
		VoChannel channel = new VoChannel();
		channel.setId(id);
		channel.setName(name);
		channel.setDisplay(display);
		return channel;
	}

	/**
	 * This is where the test expects the API to keep an article body, so the test can see whether
	 * a body was written.
	 */
	private File articleFile(String id) {
		return new File(Environment.getExternalStorageDirectory(), "zhiyue_sport/zhiyue_articles/" + id);
	}

	@Test
	public void channelsAreStoredInOrderAndEachShowsItsOwnArticles() {
		// The device has saved no channels yet, so the server's channels/my answers with the data
		// file's default channels. Only channels/save sets myChannels, so the [1, 2, 3] check
		// proves that getChannels posted that list back.
		ArrayList<VoChannel> mine = api.getChannels();
		assertEquals("1", mine.get(0).getId());
		assertEquals(3, mine.size());
		assertEquals("[1, 2, 3]", device().myChannels.toString());

		// Channel "1" is marked not displayed, so it must drop out. The saved ids become [3, 4],
		// in the order given.
		ArrayList<VoChannel> channels = new ArrayList<VoChannel>();
		channels.add(channel("3", "篮球", true));
		channels.add(channel("1", "头条", false));
		channels.add(channel("4", "网球", true));
		api.storeCustomChannels(channels);
		assertEquals("[3, 4]", device().myChannels.toString());
		ArrayList<VoChannel> stored = new ZhiYueAPI(context).getChannels();
		assertEquals(2, stored.size());
		assertEquals("3", stored.get(0).getId());
		assertEquals("网球", stored.get(1).getName());

		assertEquals(5, api.getAllChannels().size());
		ArrayList<VoArticleDetail> basketball = api.getArticlesOfChannel("3");
		ArrayList<VoArticleDetail> tennis = api.getArticlesOfChannel("4");
		assertFalse(basketball.isEmpty());
		assertFalse(basketball.get(0).getId().equals(tennis.get(0).getId()));
		// An empty id matches no channel, so the server returns an empty array. The API must turn
		// that into an empty list rather than fail.
		assertTrue(api.getArticlesOfChannel("").isEmpty());
	}

	@Test
	public void articleBodyIsStoredAndItsLikePatched() throws Exception {
		// The device has liked nothing yet, so the server writes like as 0. Fetching the body also
		// marks the article read on the server.
		VoArticleDetail article = api.getArticleDetail("1001");
		assertEquals("1001", article.getId());
		assertTrue(article.getContent().contains("<p>"));
		assertEquals(0, article.isLike());
		assertTrue(articleFile("1001").exists());

		// likeArticle changes only the server. setStoredArticleLike patches the stored body. With
		// the network off, a new instance can only read that patched copy, so isLike 1 proves the
		// patch.
		assertTrue(api.likeArticle("1001"));
		assertTrue(device().liked.contains("1001"));
		assertTrue(api.setStoredArticleLike("1001", true));
		setNetwork(false);
		assertEquals(1, new ZhiYueAPI(context).getArticleDetail("1001").isLike());

		setNetwork(true);
		assertTrue(api.resetArticle("1001"));
		assertFalse(device().liked.contains("1001"));
		api.setStoredArticleLike("1001", false);
		assertEquals(0, api.getArticleDetail("1001").isLike());
		// This reads the raw file, so it depends on the body being stored as compact JSON with
		// like as one digit and no space after the colon.
		assertTrue(new String(Files.readAllBytes(articleFile("1001").toPath()), "UTF-8").contains("\"like\":0"));

		// The server answers 404 with "{}" for an unknown article. The API gives an article with
		// an empty id and writes no file.
		assertEquals("", api.getArticleDetail("9999").getId());
		assertFalse(articleFile("9999").exists());
	}

	@Test
	public void commentsAreListedNewestFirstAndAdded() {
		// The server lists comments by walking its list from the end, so the newest come first. It
		// treats a maxId of "0" like "", meaning no cursor.
		ArrayList<VoComment> comments = api.getArticleComments("1022", "0");
		assertEquals(2, comments.size());
		assertEquals("篮球老李", comments.get(0).getName());

		String[] answer = api.commentArticle("1022", "好球！", false);
		assertEquals("0", answer[0]);
		// The new comment is appended last on the server, so it comes first here. Passing its id
		// as maxId returns only the comments after it: the two older ones.
		assertEquals("好球！", api.getArticleComments("1022", "").get(0).getText());
		assertEquals(2, api.getArticleComments("1022", api.getArticleComments("1022", "").get(0).getId()).size());

		assertEquals("1", api.commentArticle("9999", "好球！", false)[0]);
	}

	@Test
	public void topicsAndSourcesAreFavouritedAndListed() {
		assertFalse(api.isFavoritedTopic("t2"));
		assertTrue(api.favoriteTopic("t2"));
		assertTrue(api.favoriteSource("s3"));
		assertTrue(api.isFavoritedTopic("t2"));
		assertTrue(api.isFavoritedSource("s3"));

		// Nothing has been read, so every favourite has unread articles. Topics are listed before
		// sources.
		ArrayList<VoFavorite> favorites = api.getFavorites();
		assertEquals(2, favorites.size());
		assertEquals("NBA季后赛", favorites.get(0).getName());
		assertTrue(favorites.get(0).isTopicFavorite());
		assertTrue(favorites.get(1).isSourceFavorite());
		assertTrue(favorites.get(0).getUnread() > 0);

		assertTrue(api.unfavoriteTopic("t2"));
		assertFalse(api.isFavoritedTopic("t2"));
		assertEquals(1, api.getFavorites().size());
		// An unknown id makes the server answer result "1", which the API turns into false.
		assertFalse(api.favoriteTopic("no-such-topic"));
	}

	@Test
	public void searchFindsTopicsAndPagesOnward() {
		VoSearchResult result = api.search("联赛");
		// count is every match, 7, but the server puts at most 5 topics in the list.
		// searchMoreTopics at offset 5 fetches the rest.
		assertEquals(7, result.getTopic().getCount());
		assertEquals(5, result.getTopic().getTopics().size());
		assertTrue(result.getTopic().getTopics().get(0).getCount() > 0);

		assertEquals(5, api.search("赛").getTopic().getTopics().size());
		assertFalse(api.searchMoreTopics("赛", 5).isEmpty());
		assertTrue(api.search("冰壶").getTopic().getTopics().isEmpty());
	}

	@Test
	public void discoverListsAndGroupsPage() {
		VoDiscoverResult discover = api.getDiscoverInfo();
		assertEquals(3, discover.getBanners().size());
		assertEquals("g1", discover.getGroups().get(0).getId());
		assertEquals(4, discover.getGroups().get(0).getTopics().size());

		assertEquals("t2", api.getDiscoverHot("").get(0).getId());
		assertEquals("t11", api.getDiscoverRecent("").get(0).getId());
		// Pages hold 20 topics. Offset "20" returns 3, so group g3 has 23 topics in all. Offset
		// "3" starts at index 3, which is t9. Offset "40" is past the end, so the result is empty.
		assertEquals(20, api.getDiscoverSub("g3", "").size());
		assertEquals(3, api.getDiscoverSub("g3", "20").size());
		assertEquals("t9", api.getDiscoverSub("g3", "3").get(0).getId());
		assertTrue(api.getDiscoverSub("g3", "40").isEmpty());
	}

	@Test
	public void offlinePackageStoresBodiesAndServesThemWithoutNetwork() {
		// Favouriting t5 puts its articles into the offline package beside the headlines.
		api.favoriteTopic("t5");
		VoOfflineInfo info = api.getOfflineInfo();
		assertTrue(info.getArticleIds().contains("1022"));
		assertTrue(info.getArticleUniqueCount() >= 10);

		String ids = "";
		// The id list ends in a comma. The server's ids() drops empty pieces, so the trailing
		// comma does no harm.
		for (String id : info.getArticleIds()) ids += id + ",";
		ArrayList<String> images = api.getOfflineArticlesBody(ids);
		assertTrue(images.size() >= info.getArticleUniqueCount());
		assertTrue(articleFile("1016").exists());

		// With the network reported off, a new instance must answer the topic, its articles, a
		// body and the favourites from what the offline download stored.
		setNetwork(false);
		ZhiYueAPI offline = new ZhiYueAPI(context);
		assertEquals("CBA联赛", offline.getTopic("t5").getName());
		assertFalse(offline.getArticlesOfTopic("t5", "", "").isEmpty());
		assertEquals("1016", offline.getArticleDetail("1016").getId());
		assertEquals(1, offline.getFavorites().size());
	}

	@Test
	public void activationIsVerifiedByTheServer() {
		// The server accepts activation only when verify equals the MD5 of source, the device
		// header, the app header and the data file's salt. Success sets activated and logs exactly
		// one activation.
		assertTrue(api.active());
		assertTrue(device().activated);
		assertEquals(1, server.log("activations").size());
	}
}
