/*
 * Robolectric tests that launch the app through Splash into Main, then check the headline gallery,
 * list mode, the channel nav bar, channel reordering, first-run work, the settings tab, cache
 * clearing and the options menu. startApp builds Splash, takes the intent Splash starts, builds
 * Main from that intent and waits for the gallery adapter. startAgain first marks the first run as
 * done, so Main opens on headlines. Tests read static fields on Main (curChannelId,
 * currentArticles, channels, vendors), so each check needs the load it depends on to finish first.
 * server.log gives the requests recorded under a name.
 */
package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.VoChannel;

public class MainTest extends StubTestCase {
	/** Starts the app as the launcher does and follows Splash into Main. */
	static Main startApp() {
		// setup() takes the activity through create, start and resume. Splash gets an explicit
		// intent naming itself, as a launch from the home screen would.
		Splash splash = Robolectric.buildActivity(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)).setup().get();
		Intent[] next = new Intent[1];
		// next is a one-element array so the lambda can keep the intent it finds. The loop stops
		// at the first activity Splash starts, and the next line assumes that activity is Main.
		idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
		Gallery gallery = (Gallery) main.findViewById(R.id.topnews_main_gallery);
		// The adapter is set only once headlines are loaded, so returning earlier would leave
		// Main.currentArticles unfilled for the caller.
		idleUntil(() -> gallery.getAdapter() != null);
		return main;
	}

	/** Starts the app once more, past the first run that opens Discovery. */
	static Main startAgain() {
		// Without this flag, startApp lands on Discovery, as
		// firstRunActivatesUploadsOfflineClicksAndOpensDiscoveryOnce shows.
		new GlobalSettings(RuntimeEnvironment.getApplication()).setTopnewsFirstTimeActive();
		Main main = startApp();
		// Selects the headlines tab explicitly, then lets layout settle before any test touches
		// the gallery.
		main.findViewById(R.id.tab_topnews_button_parent).performClick();
		layout(main);
		return main;
	}

	static void layout(Activity activity) {
		// Waits on the clock, not on a condition: idling goes on until uptime passes a point 200
		// ms ahead, so posted layout and selection work gets time to run.
		long until = SystemClock.uptimeMillis() + 200;
		idleUntil(() -> SystemClock.uptimeMillis() > until);
	}

	/**
	 * Finds a channel button by its visible text. Each nav child holds one navbar_item_button. An
	 * unknown name fails the test instead of returning null.
	 */
	private static View navButton(Main main, String name) {
		LinearLayout nav = (LinearLayout) main.findViewById(R.id.tab_topnews_nav_bar_content);
		for (int i = 0; i < nav.getChildCount(); i++) {
			TextView button = (TextView) nav.getChildAt(i).findViewById(R.id.navbar_item_button);
			if (button.getText().toString().equals(name)) return button;
		}
		throw new AssertionError("no nav button " + name);
	}

	@Test
	public void splashLoadsTheFirstChannelAndMainShowsItsHeadlines() {
		Main main = startApp();
		assertEquals("1", Main.curChannelId);
		// Channel 1 must open with article 1022 first, and its title must appear in the content
		// title view for gallery position 0.
		assertEquals("1022", Main.currentArticles.get(0).getId());
		assertEquals(Main.currentArticles.get(0).getTitle(), text(main, R.id.tab_topnews_content_title));
		// The nav bar content must hold four views, written as that count plus two equalling six.
		assertEquals(6, ((LinearLayout) main.findViewById(R.id.tab_topnews_nav_bar_content)).getChildCount() + 2);
	}

	@Test
	public void galleryShowsTheSelectedArticleAndOpensIt() {
		Main main = startAgain();
		Gallery gallery = (Gallery) main.findViewById(R.id.topnews_main_gallery);
		// Selecting index 3 must move the title, source and date outside the gallery to the fourth
		// article. layout gives that update time to run.
		gallery.setSelection(3);
		layout(main);
		VoArticleDetail fourth = Main.currentArticles.get(3);
		assertEquals(fourth.getTitle(), text(main, R.id.tab_topnews_content_title));
		assertEquals(fourth.getSource().getName(), text(main, R.id.tab_topnews_content_source));
		assertTrue(text(main, R.id.tab_topnews_content_date).startsWith("2023年"));
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.tab_topnews_page_indicator_container);
		// The indicator dot at the selected index must be built from page_control_point0.
		assertEquals(R.drawable.page_control_point0, shadowOf(((android.widget.ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());

		// Clicking gallery position 3 must start ArticleReading, with the fourth article's id as
		// the articleId extra.
		gallery.performItemClick(gallery.getSelectedView(), 3, 3);
		Intent reading = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleReading.class.getName(), reading.getComponent().getClassName());
		assertEquals(fourth.getId(), reading.getStringExtra("articleId"));

		// The list switch toggles modes. The first click hides gestures and shows top_news_list,
		// and the second click makes gestures visible again.
		main.findViewById(R.id.list_switch_button_layout).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.gestures).getVisibility());
		layout(main);
		ListView list = (ListView) main.findViewById(R.id.top_news_list);
		// List row 1 must open article 1, so rows line up with currentArticles from index 0.
		list.getChildAt(1).performClick();
		assertEquals(Main.currentArticles.get(1).getId(), shadowOf(main).getNextStartedActivity().getStringExtra("articleId"));
		main.findViewById(R.id.list_switch_button_layout).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.gestures).getVisibility());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void galleryShowsAnArticleWithoutImageRatio() {
		Main main = startAgain();
		// A null image ratio makes the selected gallery page show its title in content_title_fill.
		// The qualifiers fix the screen at 480x800 mdpi.
		Main.currentArticles.get(1).setImgRatio(null);
		Gallery gallery = (Gallery) main.findViewById(R.id.topnews_main_gallery);
		gallery.setSelection(1);
		layout(main);
		assertEquals(Main.currentArticles.get(1).getTitle(), text(gallery.getSelectedView(), R.id.tab_topnews_content_title_fill));
	}

	@Test
	public void channelsSwitchAndReload() {
		Main main = startAgain();
		Gallery gallery = (Gallery) main.findViewById(R.id.topnews_main_gallery);
		Adapter headlines = gallery.getAdapter();
		// Switching channels replaces the adapter. A new adapter instance is how the test knows
		// the basketball articles have arrived.
		navButton(main, "篮球").performClick();
		idleUntil(() -> gallery.getAdapter() != headlines);
		layout(main);
		assertEquals("3", Main.curChannelId);
		// Every article in channel 3 must come from one of the two basketball sources. The title
		// is the failure message.
		for (VoArticleDetail article : Main.currentArticles) assertTrue(article.getTitle(), "篮球先锋".equals(article.getSource().getName()) || "新华体育".equals(article.getSource().getName()));
		assertEquals(Main.currentArticles.get(0).getTitle(), text(main, R.id.tab_topnews_content_title));

		gallery.setSelection(2);
		layout(main);
		Adapter basketball = gallery.getAdapter();
		// Tapping the channel that is already current must keep the same adapter and only return
		// the selection from 2 to 0, without a reload.
		navButton(main, "篮球").performClick();
		layout(main);
		assertEquals(0, gallery.getSelectedItemPosition());
		assertEquals(basketball, gallery.getAdapter());

		// Refresh reloads the current channel, which again shows as a new adapter instance.
		main.findViewById(R.id.refresh_topnews_layout).performClick();
		idleUntil(() -> gallery.getAdapter() != basketball);
		Adapter refreshed = gallery.getAdapter();
		layout(main);

		// A 300 px rightward drag, with every event sharing one timestamp, must also replace the
		// adapter, so this gesture reloads like the refresh button.
		long now = SystemClock.uptimeMillis();
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 100, 0));
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 100, 0));
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 310, 100, 0));
		gallery.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 310, 100, 0));
		idleUntil(() -> gallery.getAdapter() != refreshed);
	}

	@Test
	public void listModeDecidesTheStartMode() {
		// List mode "1" is stored before launch, so Main must start with gestures hidden.
		new GlobalSettings(RuntimeEnvironment.getApplication()).setListMode("1");
		Main main = startAgain();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.gestures).getVisibility());
	}

	@Test
	public void lastGalleryPageShowsHotTopics() {
		Main main = startAgain();
		Gallery gallery = (Gallery) main.findViewById(R.id.topnews_main_gallery);
		// Index currentArticles.size() is the page after the last article. Its hot-topic panel
		// fills in later, hence the wait.
		gallery.setSelection(Main.currentArticles.size());
		layout(main);
		View last = gallery.getSelectedView();
		idleUntil(() -> last.findViewById(R.id.rec_topics).getVisibility() == View.VISIBLE);
		assertEquals("NBA季后赛", text(last, R.id.topnews_rectopic_text0));
		last.findViewById(R.id.topnews_rectopic_image0).performClick();
		// The first topic image must open topic t2, and "check more" must switch Main to the
		// Discovery tab.
		assertEquals("t2", shadowOf(main).getNextStartedActivity().getStringExtra("topicId"));
		last.findViewById(R.id.topnews_check_more_topics).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_discovery).getVisibility());
	}

	@Test
	public void reorderedChannelsTakeEffect() {
		Main main = startAgain();
		// The "定制" button starts CustomChannelOrder for a result. The test builds that screen from
		// the recorded intent, since the shadow only records the start.
		navButton(main, "定制").performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		CustomChannelOrder order = Robolectric.buildActivity(CustomChannelOrder.class, request).setup().get();
		ListView list = (ListView) order.findViewById(R.id.channelList);
		// The list gets a fixed 320x470 size and a layout so its rows have positions for drag's
		// touch points.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		// Drags row 2 to the top. After relayout, the row now at index 2 has its visibility box
		// clicked, and back finishes the screen.
		SettingScreensTest.drag(list, 2, 0);
		list.layout(0, 0, 320, 470);
		list.getChildAt(2).findViewById(R.id.channel_order_list_item_visible_check).performClick();
		order.findViewById(R.id.back_button).performClick();
		assertTrue(order.isFinishing());

		// Delivering RESULT_OK for the same request intent makes Main reload, ending with channel
		// 3 current.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		idleUntil(() -> "3".equals(Main.curChannelId));
		layout(main);
		// The device record and the nav bar must both hold channels 3 then 1, with basketball
		// first.
		assertEquals("[3, 1]", device().myChannels.toString());
		LinearLayout nav = (LinearLayout) main.findViewById(R.id.tab_topnews_nav_bar_content);
		assertEquals(3, nav.getChildCount());
		assertEquals("篮球", text(nav.getChildAt(0), R.id.navbar_item_button));
		assertEquals("头条", text(nav.getChildAt(1), R.id.navbar_item_button));
		assertEquals("3", ((VoChannel) Main.channels.get(0)).getId());
	}

	@Test
	public void firstRunActivatesUploadsOfflineClicksAndOpensDiscoveryOnce() {
		GlobalSettings settings = new GlobalSettings(RuntimeEnvironment.getApplication());
		// The stored ids keep their trailing comma. The first run must send them verbatim in one
		// offlineClicks request, clear the setting and record exactly one activation.
		settings.setOfflineClicks("1001,1002,");
		Main main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_discovery).getVisibility());
		idleUntil(() -> settings.getFirstTimeActive().equals("1") && settings.getOfflineClicks().equals(""));
		assertEquals(1, server.log("activations").size());
		assertEquals("1001,1002,", server.log("offlineClicks").get(0).optString("ids"));

		// On the second launch the first-time flag is "1", so Main must show headlines and send no
		// new activation.
		Main again = startApp();
		assertEquals(View.VISIBLE, again.findViewById(R.id.tab_topnews).getVisibility());
		assertEquals(1, server.log("activations").size());
	}

	@Test
	public void settingsTabShowsBindingsTogglesAndOpensItsScreens() {
		// Binding "11" is registered before launch, so the sina row must show a name starting with
		// 体育迷_, while tqq still shows need-bind.
		device().bound.add("11");
		Main main = startAgain();
		layout(main);
		// Clears Main.vendors before the click. The sina bind row must stay visible afterwards.
		Main.vendors = null;
		main.findViewById(R.id.setting_tsina_bind).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.setting_tsina_bind).getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab_setting).getVisibility());
		idleUntil(() -> main.findViewById(R.id.setting_tsina_text_name).getVisibility() == View.VISIBLE);
		assertTrue(text(main, R.id.setting_tsina_text_name).startsWith("体育迷_"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.setting_tqq_text_need_bind).getVisibility());

		GlobalSettings settings = new GlobalSettings(main);
		// Each toggle writes its setting at once: like sync becomes "1" and offline pictures
		// become "0".
		main.findViewById(R.id.setting_likesync_check).performClick();
		assertEquals("1", settings.getLikeSync());
		main.findViewById(R.id.setting_offline_pic).performClick();
		assertEquals("0", settings.getOfflineContainPic());

		// rows and screens are parallel arrays: clicking rows[i] must start screens[i], so change
		// both together.
		int[] rows = { R.id.setting_feedback, R.id.setting_tell_friend, R.id.setting_about_us, R.id.setting_listmode, R.id.setting_offline_articles_count,
				R.id.setting_help_tip, R.id.setting_offlinemode, R.id.setting_moreapps };
		Class<?>[] screens = { Feedback.class, SettingTellFriends.class, About.class, SettingListMode.class, SettingOfflineArticlesCount.class,
				SettingHelp.class, SettingOfflineMode.class, SettingMoreApps.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void clearCacheEmptiesImagesAndArticlesButKeepsOffline() throws Exception {
		Main main = startAgain();
		File external = Environment.getExternalStorageDirectory();
		File image = new File(external, "zhiyue_sport/zhiyue_images/x_2");
		File article = new File(external, "zhiyue_sport/zhiyue_articles/1001");
		File offline = new File(external, "zhiyue_sport/zhiyue_offline/myChannels");
		// Round 0 clears through the settings row and round 1 through the menu. The files are
		// recreated each round, and both ways must delete images and articles but keep the offline
		// folder.
		for (int round = 0; round < 2; round++) {
			image.createNewFile();
			article.createNewFile();
			// Resetting here makes shownToastCount count only this round's toasts, two of them,
			// the latest being cache_cleared.
			ShadowToast.reset();
			if (round == 0) main.findViewById(R.id.setting_clear_cache).performClick();
			else shadowOf(main).clickMenuItem(R.id.menu_delete_cache);
			idleUntil(() -> ShadowToast.shownToastCount() == 2);
			assertEquals(main.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
			assertFalse(image.exists());
			assertFalse(article.exists());
			assertTrue(offline.exists());
		}
	}

	@Test
	public void optionsMenuAndQuit() {
		Main main = startAgain();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// offlineService is called before the menu item. The offline menu must show offline_start
		// and then post notification 2.
		offlineService();
		shadowOf(main).clickMenuItem(R.id.menu_offline);
		assertEquals(main.getString(R.string.offline_start), ShadowToast.getTextOfLatestToast());
		idleUntil(() -> notification(2) != null);

		// Back must ask really_quit, and only the positive button finishes Main.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.really_quit), shadowOf(quit).getMessage().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(main::isFinishing);
	}
}
