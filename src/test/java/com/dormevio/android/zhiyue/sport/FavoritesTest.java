/*
 * Drives Main's favourites tab under Robolectric: newest articles of followed topics and sources,
 * liked articles and the followed list. Also covers offline download with its notifications and
 * cancel path, and Weibo binding on the settings tab. Helpers open the tab through
 * MainTest.startAgain, count list items without header and footer, build a row through the
 * adapter, read the pull header and tap the load-more footer. Follows and likes are set up through
 * ZhiYueAPI before Main starts. Results are checked in views, device() records, notifications and
 * files under zhiyue_sport on external storage.
 */
package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;
import com.dormevio.android.zhiyue.sport.data.ZhiYueOfflineServiceMonitor;

public class FavoritesTest extends StubTestCase {
	/** Main with the favourites tab open. */
	private static Main favourites() {
		Main main = MainTest.startAgain();
		main.findViewById(R.id.tab_favorite_button_parent).performClick();
		MainTest.layout(main);
		return main;
	}

	/** The rows of a list that show items, header and footer left out. */
	private static int rows(ListView list) {
		// A null adapter counts as 0 so idleUntil can poll before loading ends. For example, 22
		// items with one header and one footer give 20.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view the list's adapter gives for item i. */
	private static View row(ListView list, int i) {
		// Asks the adapter for a fresh view, offset past the headers, so rows that are off screen
		// can be read and tapped too.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** What the pull header at the top of the list reads. */
	private static String header(ListView list) {
		// Adapter position 0 is the pull header, and a TextView.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/** Scrolls to the end of the list and taps the load-more footer there. */
	private static void more(Main main, ListView list) {
		// Selecting the last item, the footer, and laying out makes it the last child on screen,
		// which is then tapped.
		list.setSelection(list.getAdapter().getCount() - 1);
		MainTest.layout(main);
		list.getChildAt(list.getChildCount() - 1).performClick();
	}

	private static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), "zhiyue_sport/" + path);
	}

	@Test
	public void newestArticlesOfFollowedTopicsAreListedRefreshedPagedAndOpened() {
		ZhiYueAPI api = new ZhiYueAPI(RuntimeEnvironment.getApplication());
		api.favoriteTopic("t4");
		api.favoriteSource("s1");
		Main main = MainTest.startAgain();
		// The tab is opened offline, so it stays empty until the refresh button is tapped with the
		// network back on.
		setNetwork(false);
		main.findViewById(R.id.tab_favorite_button_parent).performClick();
		MainTest.layout(main);
		setNetwork(true);
		main.findViewById(R.id.refresh_favorite_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.tab_favorite_newest_list_container);
		idleUntil(() -> rows(list) == 20);
		list.setSelection(0);
		MainTest.layout(main);
		// A pull made offline keeps the 20 rows, and the header returns to its pull label.
		setNetwork(false);
		pull(list);
		idleUntil(() -> string(R.string.pull_to_refresh_pull_label).equals(header(list)));
		assertEquals(20, rows(list));
		setNetwork(true);
		// Following t5 changes the newest article. The API's first article for page "" is the one
		// the refreshed list should show first.
		api.favoriteTopic("t5");
		com.dormevio.android.zhiyue.sport.data.VoRecentArticle newest = api.getMyArticles("").get(0);
		pull(list);
		idleUntil(() -> newest.getTopic().getName().equals(text(row(list, 0), R.id.favorites_recent_topic_name)));
		View first = row(list, 0);
		assertEquals(newest.getTopic().getName(), text(first, R.id.favorites_recent_topic_name));
		assertEquals(string(R.string.source_from) + newest.getSource().getName(), text(first, R.id.favorites_recent_source));
		assertTrue(text(first, R.id.favorites_recent__release_time).length() > 0);
		setNetwork(false);
		// An offline refresh closes its dialog and keeps the rows and their order.
		main.findViewById(R.id.refresh_favorite_layout).performClick();
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(20, rows(list));
		assertEquals(newest.getTopic().getName(), text(row(list, 0), R.id.favorites_recent_topic_name));
		setNetwork(true);

		more(main, list);
		idleUntil(() -> rows(list) > 20);
		int all = rows(list);

		// The like area of a row that the adapter built still works, and it records one like on
		// the device.
		first.findViewById(R.id.favorites_recent_like_container).performClick();
		assertEquals(string(R.string.article_liked), toast());
		assertEquals(1, device().liked.size());
		first.findViewById(R.id.favorites_recent_topic_name).performClick();
		assertEquals(newest.getTopic().getId(), shadowOf(main).getNextStartedActivity().getStringExtra("topicId"));
		first.performClick();
		assertEquals(ArticleReading.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.favorites_recent_image).performClick();
		Intent image = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleImageBrowse.class.getName(), image.getComponent().getClassName());
		assertEquals(newest.getImageId(), image.getStringArrayListExtra("imageIds").get(0));

		// After following t9, a refresh drops the extra pages and loads a first page of 20 again.
		api.favoriteTopic("t9");
		main.findViewById(R.id.refresh_favorite_layout).performClick();
		idleUntil(() -> rows(list) == 20);
		assertEquals("0", new GlobalSettings(main).getFavoriteTabLastSelected());
		// all was read after "more" and had to pass 20.
		assertTrue(all > 20);
	}

	@Test
	public void likedArticlesAreListedFromTheStoreAndPagedByCount() {
		Main empty = favourites();
		empty.findViewById(R.id.tab_favourite_like).performClick();
		ListView none = (ListView) empty.findViewById(R.id.tab_favorite_like_list_container);
		idleUntil(() -> none.getAdapter() != null);
		MainTest.layout(empty);
		// An empty liked list still answers a pull and keeps the pull label.
		pull(none);
		assertEquals(string(R.string.pull_to_refresh_pull_label), header(none));

		ZhiYueAPI api = new ZhiYueAPI(RuntimeEnvironment.getApplication());
		// Likes 21 articles, 1001 to 1021, so the list has a page of 20 and "more" brings the
		// 21st.
		for (int id = 1001; id <= 1021; id++) api.likeArticle(String.valueOf(id));
		Main main = favourites();
		main.findViewById(R.id.tab_favourite_like).performClick();
		ListView list = (ListView) main.findViewById(R.id.tab_favorite_like_list_container);
		idleUntil(() -> rows(list) == 20);
		assertEquals("1", new GlobalSettings(main).getMyLikedIsNewest());
		// The liked list is also written to zhiyue_offline/myLiked on external storage.
		assertTrue(file("zhiyue_offline/myLiked").exists());
		more(main, list);
		idleUntil(() -> rows(list) == 21);
		row(list, 0).performClick();
		assertEquals(ArticleReading.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening the liked tab saves "1" as the last selected favourites tab.
		assertEquals("1", new GlobalSettings(main).getFavoriteTabLastSelected());

		setNetwork(false);
		// Offline, the restarted tab opens on the liked list saved as last selected and shows the
		// 20 stored rows.
		Main offline = favourites();
		ListView stored = (ListView) offline.findViewById(R.id.tab_favorite_like_list_container);
		idleUntil(() -> rows(stored) == 20);
	}

	@Test
	public void followedTopicsAndSourcesAreListedUnstarredAndOpened() {
		Main empty = favourites();
		empty.findViewById(R.id.tab_favourite_favourite).performClick();
		// With nothing followed, the no-favourites image is shown.
		idleUntil(() -> empty.findViewById(R.id.image_has_no_favorites).getVisibility() == View.VISIBLE);

		ZhiYueAPI api = new ZhiYueAPI(RuntimeEnvironment.getApplication());
		api.favoriteTopic("t2");
		api.favoriteSource("s3");
		// Article 1004 is marked as read before the list loads. The t2 row then shows a count of
		// 2.
		device().read.add("1004");
		Main main = favourites();
		main.findViewById(R.id.tab_favourite_favourite).performClick();
		ListView list = (ListView) main.findViewById(R.id.tab_favorite_favourite_list_container);
		idleUntil(() -> rows(list) == 2);
		assertEquals("NBA季后赛", text(row(list, 0), R.id.favorite_list_item_name));
		assertEquals("2", text(row(list, 0), R.id.favorite_list_item_count));
		row(list, 0).performClick();
		IntentForResult topic = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("t2", topic.intent.getStringExtra("topicId"));
		// Followed topics open for a result with request code 5. Sources are started plainly.
		assertEquals(5, topic.requestCode);
		row(list, 1).performClick();
		assertEquals("s3", shadowOf(main).getNextStartedActivity().getStringExtra("sourceId"));

		// Unfavouriting the source shows a toast with its name and removes its row, leaving 1.
		tapWhileServerWaits(row(list, 1).findViewById(R.id.favorite_list_item_star));
		idleUntil(() -> toast().equals(string(R.string.unfavorited) + " - 篮球先锋"));
		assertFalse(device().favSources.contains("s3"));
		assertEquals(1, rows(list));
		assertEquals("2", new GlobalSettings(main).getFavoriteTabLastSelected());
	}

	@Test
	public void offlineDownloadStoresArticlesAndImagesAndServesThemOffline() {
		ZhiYueAPI api = new ZhiYueAPI(RuntimeEnvironment.getApplication());
		api.favoriteTopic("t5");
		api.favoriteSource("s3");
		offlineService();
		Main main = favourites();
		main.findViewById(R.id.favorite_offline_layout).performClick();
		assertEquals(string(R.string.offline_start), toast());
		// Notification 2 is the finished download, and no progress notification 1 is left.
		idleUntil(() -> notification(2) != null);
		Notification done = notification(2);
		assertEquals(string(R.string.Offline_status_finish), done.tickerText.toString());
		assertNull(notification(1));
		assertTrue(file("zhiyue_articles/1007").exists());
		assertTrue(file("zhiyue_images/art-img-010070_2").exists());
		assertTrue(file("zhiyue_offline/lastOfflineInfo").exists());

		// With the images deleted and pictures turned off, a second download from the menu stores
		// no images.
		for (File image : file("zhiyue_images").listFiles()) image.delete();
		new GlobalSettings(main).setOfflineContainPic("0");
		((android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
		shadowOf(main).clickMenuItem(R.id.menu_offline);
		idleUntil(() -> notification(2) != null);
		assertEquals(0, file("zhiyue_images").listFiles().length);

		setNetwork(false);
		// Offline, a fresh start fills Main.currentArticles, and Source s3 shows its 3 downloaded
		// articles.
		Main offline = MainTest.startApp();
		assertTrue(Main.currentArticles.size() > 0);
		Source source = Robolectric.buildActivity(Source.class, new Intent(offline, Source.class).putExtra("sourceId", "s3")).setup().get();
		LinearLayout articles = (LinearLayout) source.findViewById(R.id.article_reading_more_article_container);
		idleUntil(() -> articles.getChildCount() == 3);
		assertEquals("篮球先锋", text(source, R.id.topic_name));
	}

	@Test
	public void theProgressNotificationCancelsTheDownload() throws Exception {
		offlineService();
		Main main = favourites();
		// Holding server's monitor keeps the download running, so progress notification 1 exists
		// and can be tapped.
		synchronized (server) {
			main.findViewById(R.id.favorite_offline_layout).performClick();
			idleUntil(() -> notification(1) != null);
			PendingIntent tap = notification(1).contentIntent;
			Intent monitor = shadowOf(tap).getSavedIntent();
			assertEquals(ZhiYueOfflineServiceMonitor.class.getName(), monitor.getComponent().getClassName());
			// The notification's tap intent starts ZhiYueOfflineServiceMonitor, which makes the
			// download stop.
			Robolectric.buildService(ZhiYueOfflineServiceMonitor.class, monitor).create().startCommand(0, 1);
			idleUntil(() -> toast().equals(string(R.string.offline_stopping)));
		}
		// A stopped download ends with notification 3, not the finished notification 2.
		idleUntil(() -> notification(3) != null);
		assertNull(notification(2));
	}

	@Test
	public void weiboIsBoundAndUnboundFromTheSettingsTab() throws Exception {
		Main main = MainTest.startAgain();
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		// Main.vendors is set once the settings tab has loaded its binding state.
		idleUntil(() -> Main.vendors != null);
		MainTest.layout(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.setting_tsina_text_need_bind).getVisibility());
		main.findViewById(R.id.setting_tsina_bind).performClick();
		IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(InternalBrowser.class.getName(), bind.intent.getComponent().getClassName());
		// Redirects are not followed, so the test can check where the bind URL sends the browser.
		HttpURLConnection page = (HttpURLConnection) new URL(bind.intent.getStringExtra("url")).openConnection();
		page.setInstanceFollowRedirects(false);
		assertTrue(page.getHeaderField("Location").startsWith("http://app.example/auth/0"));
		// An OK result from the browser makes the tab show the bound account name.
		shadowOf(main).receiveResult(bind.intent, Activity.RESULT_OK, null);
		idleUntil(() -> main.findViewById(R.id.setting_tsina_text_name).getVisibility() == View.VISIBLE);
		assertTrue(text(main, R.id.setting_tsina_text_name).startsWith("体育迷_"));

		// With the binding marked selected, tapping bind unbinds: a toast, "11" removed from the
		// device, selection reset to "0" and an unbind request logged.
		new GlobalSettings(main).setSinaTSelected("1");
		main.findViewById(R.id.setting_tsina_bind).performClick();
		assertEquals(string(R.string.binding_deleted), toast());
		assertFalse(device().bound.contains("11"));
		assertEquals("0", new GlobalSettings(main).getSinaSelected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.setting_tsina_text_need_bind).getVisibility());
		assertNotNull(server.log("unbinds").get(0));
	}
}
