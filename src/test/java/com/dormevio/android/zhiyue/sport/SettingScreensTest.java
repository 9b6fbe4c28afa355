/*
 * Robolectric tests that start each settings-related screen straight from an intent and check its
 * widgets, the GlobalSettings values it stores, the intents it starts, its toasts and the requests
 * server records. Many cases open a screen a second time to confirm that a stored choice is shown
 * again. drag imitates a finger on a laid-out ListView, and MainTest also uses it for channel
 * reordering. string and text read resources and view text for the assertions.
 */
package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.CustomChannelOrder.SerializableChannels;
import com.dormevio.android.zhiyue.sport.CustomChannelOrder.VoSerializableChannel;
import com.dormevio.android.zhiyue.sport.data.VoChannel;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class SettingScreensTest extends StubTestCase {
	/**
	 * An explicit intent for a screen, with no extras unless the caller adds them.
	 */
	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/**
	 * setText fires the field's text watchers, so counters such as feedback_text_count_no update
	 * right away.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void feedbackIsSentAndThankedButNotWhenEmpty() {
		Feedback feedback = start(Feedback.class, intent(Feedback.class));
		// An empty send must only show feedback_please and leave the screen open.
		feedback.findViewById(R.id.button_send).performClick();
		assertEquals(string(R.string.feedback_please), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_text, "希望增加赛程提醒");
		// The counter shows what is left: 140 minus the 8 characters typed gives 132, which
		// matches the -1 shown for 141 characters in the comment test.
		assertEquals("132", text(feedback, R.id.feedback_text_count_no));
		feedback.findViewById(R.id.button_send).performClick();
		idleUntil(feedback::isFinishing);
		assertEquals(string(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
		assertEquals("希望增加赛程提醒", server.log("feedback").get(0).optString("content"));
	}

	@Test
	public void tellFriendsByMailSmsAndWeibo() {
		// Sina is marked "1" and QQ "0". Sina must start the weibo screen with which "11", while
		// QQ shows bind_tqq_first and closes the screen.
		Intent extras = intent(SettingTellFriends.class).putExtra("targetSina", "1").putExtra("targetQQ", "0");
		SettingTellFriends tell = start(SettingTellFriends.class, extras);
		tell.findViewById(R.id.tell_friend_email).performClick();
		Intent chooser = shadowOf(tell).getNextStartedActivity();
		// The mail button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent with
		// the subject.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(string(R.string.tellSubject), mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		tell.findViewById(R.id.tell_friend_sms).performClick();
		Intent sms = shadowOf(tell).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(string(R.string.tellText), sms.getCharSequenceExtra("sms_body").toString());

		tell.findViewById(R.id.tell_friend_t_sina).performClick();
		Intent weibo = shadowOf(tell).getNextStartedActivity();
		assertEquals("11", weibo.getStringExtra("which"));
		tell.findViewById(R.id.tell_friend_t_qq).performClick();
		assertEquals(string(R.string.bind_tqq_first), ShadowToast.getTextOfLatestToast());
		assertTrue(tell.isFinishing());

		// The sina binding is added before posting. A lone space must be refused with
		// input_please, just like empty text.
		device().bound.add("11");
		SettingTellFriendT post = start(SettingTellFriendT.class, weibo);
		assertEquals(string(R.string.tell_friend_t_sina), text(post, R.id.tell_friend_to_t));
		type(post, R.id.feedback_text, " ");
		post.findViewById(R.id.button_send).performClick();
		assertEquals(string(R.string.input_please), ShadowToast.getTextOfLatestToast());
		type(post, R.id.feedback_text, string(R.string.tellTtext));
		post.findViewById(R.id.button_send).performClick();
		idleUntil(post::isFinishing);
		assertEquals(string(R.string.send_ok), ShadowToast.getTextOfLatestToast());
		// A successful share must record target 11 and the exact text sent.
		assertEquals("11", server.log("shares").get(0).optString("target"));
		assertEquals(string(R.string.tellTtext), server.log("shares").get(0).optString("text"));
	}

	@Test
	public void aboutShowsItsText() {
		About about = start(About.class, intent(About.class));
		assertTrue(((TextView) about.findViewById(R.id.settting_about_text)).getText().length() > 0);
	}

	@Test
	public void choicesAreStoredAndShownAgain() {
		SettingListMode listMode = start(SettingListMode.class, intent(SettingListMode.class));
		// A drawable on an option marks the current choice. Picking 3G stores "2" and finishes,
		// reopening marks 3gonly, and back returns RESULT_OK.
		assertNotNull(((ImageView) listMode.findViewById(R.id.listmode_never)).getDrawable());
		listMode.findViewById(R.id.listmode_3g_layout).performClick();
		assertTrue(listMode.isFinishing());
		GlobalSettings settings = new GlobalSettings(RuntimeEnvironment.getApplication());
		assertEquals("2", settings.getListMode());
		listMode = start(SettingListMode.class, intent(SettingListMode.class));
		assertNotNull(((ImageView) listMode.findViewById(R.id.listmode_3gonly)).getDrawable());
		listMode.findViewById(R.id.back_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(listMode).getResultCode());

		SettingOfflineArticlesCount count = start(SettingOfflineArticlesCount.class, intent(SettingOfflineArticlesCount.class));
		// The count is stored as the string "500", and reopening must mark the 500 row.
		count.findViewById(R.id.offline_articles_500_layout).performClick();
		assertEquals("500", settings.getOfflineArticlesCount());
		count = start(SettingOfflineArticlesCount.class, intent(SettingOfflineArticlesCount.class));
		assertNotNull(((ImageView) count.findViewById(R.id.offline_articles_image_500)).getDrawable());

		SettingOfflineMode mode = start(SettingOfflineMode.class, intent(SettingOfflineMode.class));
		// Each box click must store "0", and reopening must show the wifi box unchecked.
		mode.findViewById(R.id.setting_offlinemode_wifi_check).performClick();
		assertEquals("0", settings.getOfflineWifiOnly());
		mode.findViewById(R.id.setting_offlinemode_image_check).performClick();
		assertEquals("0", settings.getOfflineImage());
		mode = start(SettingOfflineMode.class, intent(SettingOfflineMode.class));
		assertFalse(((CheckBox) mode.findViewById(R.id.setting_offlinemode_wifi_check)).isChecked());
		mode.findViewById(R.id.setting_offlinemode_count).performClick();
		Intent maxItemIntent = shadowOf(mode).getNextStartedActivity();
		SettingOfflineModeMaxItem maxItem = start(SettingOfflineModeMaxItem.class, maxItemIntent);
		// The 300 option is stored as "2", not as 300, and the same intent reopened must show that
		// button checked.
		maxItem.findViewById(R.id.offlinemode_maxitem_300).performClick();
		assertEquals("2", settings.getOfflineModeMaxItem());
		maxItem = start(SettingOfflineModeMaxItem.class, maxItemIntent);
		assertTrue(((android.widget.RadioButton) maxItem.findViewById(R.id.offlinemode_maxitem_300)).isChecked());
	}

	@Test
	public void helpShowsItsPagesAndCloses() {
		// ImageDownloader.metrics is set before the screen starts, as ImageDownloaderMetrics.set
		// does.
		ImageDownloader.metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		SettingHelp help = start(SettingHelp.class, intent(SettingHelp.class));
		Gallery gallery = (Gallery) help.findViewById(R.id.help_tip_gallery);
		// The help gallery has six pages. After selecting the last one, idling and a fixed layout,
		// the selected page's second child must close the screen.
		assertEquals(6, gallery.getCount());
		assertNotNull(gallery.getSelectedView().getBackground());
		gallery.setSelection(5);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		gallery.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 320, 470);
		((android.view.ViewGroup) gallery.getSelectedView()).getChildAt(1).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void moreAppsAreListedAndOpened() {
		SettingMoreApps apps = start(SettingMoreApps.class, intent(SettingMoreApps.class));
		LinearLayout list = (LinearLayout) apps.findViewById(R.id.setting_installed_apps_container);
		// The two apps arrive later. Clicking the first must open its apk address, and its icon
		// must end up as a downloaded bitmap.
		idleUntil(() -> list.getChildCount() == 2);
		View first = list.getChildAt(0);
		assertEquals("财经新闻", text(first, R.id.setting_more_app_name));
		first.performClick();
		assertEquals("http://apps.example/zhiyue-finance.apk", shadowOf(apps).getNextStartedActivity().getDataString());
		ImageView icon = (ImageView) first.findViewById(R.id.setting_more_app_icon);
		idleUntil(() -> icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}

	@Test
	public void channelOrderListsMergesReordersAndToggles() {
		// Passes two displayed channels in SerializableChannels. The all-channels button must
		// merge in the rest, giving five rows with 网球 at index 3.
		ArrayList<VoSerializableChannel> passed = new ArrayList<VoSerializableChannel>();
		for (String[] c : new String[][] { { "1", "头条" }, { "2", "足球" } }) {
			VoChannel channel = new VoChannel();
			channel.setId(c[0]);
			channel.setName(c[1]);
			channel.setDisplay(true);
			passed.add(new VoSerializableChannel(channel));
		}
		SerializableChannels channels = new SerializableChannels();
		channels.setChannels(passed);
		CustomChannelOrder order = start(CustomChannelOrder.class, intent(CustomChannelOrder.class).putExtra("channels", channels));
		ListView list = (ListView) order.findViewById(R.id.channelList);
		assertEquals(2, list.getAdapter().getCount());

		order.findViewById(R.id.custom_all_channels).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 5);
		assertEquals("网球", ((VoChannel) list.getAdapter().getItem(3)).getName());

		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		// A reference to the row is kept because drag hides it on touch down, and it must be
		// visible again after the drop.
		View first = list.getChildAt(0);
		// Moving row 0 onto row 2 shifts the rows between up one place, so 足球 becomes first and 头条
		// third.
		drag(list, 0, 2);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("足球", ((VoChannel) list.getAdapter().getItem(0)).getName());
		assertEquals("头条", ((VoChannel) list.getAdapter().getItem(2)).getName());

		// Lays the list out again so row views match the new order before the box in row 0 is
		// clicked.
		list.layout(0, 0, 320, 470);
		CheckBox visible = (CheckBox) list.getChildAt(0).findViewById(R.id.channel_order_list_item_visible_check);
		visible.performClick();
		assertFalse(((VoChannel) list.getAdapter().getItem(0)).isDisplay());
	}

	/** Drags row from onto row to by its grabber, as a finger would. */
	static void drag(ListView list, int from, int to) {
		// from and to are child indexes of a laid-out list. Each touch lands 5 px below a row's
		// top at x 10, and touch down must hide the dragged row.
		View item = list.getChildAt(from);
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, item.getTop() + 5, 0));
		assertEquals(View.INVISIBLE, item.getVisibility());
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, list.getChildAt(to).getTop() + 5, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, list.getChildAt(to).getTop() + 5, 0));
	}

	@Test
	public void commentIsAddedRefusedWhenEmptyOrTooLong() {
		Intent intent = intent(ArticleCommentAdd.class).putExtra("articleId", "1020");
		ArticleCommentAdd add = start(ArticleCommentAdd.class, intent);
		add.findViewById(R.id.button_send).performClick();
		assertEquals(string(R.string.comment_please), ShadowToast.getTextOfLatestToast());

		// 141 characters put the counter at -1. Sending still runs, and the failure toast must
		// append the reason to comment_failed without closing the screen.
		String tooLong = new String(new char[141]).replace('\0', '球');
		type(add, R.id.comment_text, tooLong);
		assertEquals("-1", text(add, R.id.comment_text_count_no));
		add.findViewById(R.id.button_send).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast().toString().startsWith(string(R.string.comment_failed)));
		assertEquals(string(R.string.comment_failed) + "评论不能超过140字", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		type(add, R.id.comment_text, "精彩的比赛");
		add.findViewById(R.id.button_send).performClick();
		idleUntil(add::isFinishing);
		assertEquals(string(R.string.comment_success), ShadowToast.getTextOfLatestToast());
		// Reads the comments for article 1020, page "0", back through the API to confirm the new
		// comment is first.
		assertEquals("精彩的比赛", new ZhiYueAPI(add).getArticleComments("1020", "0").get(0).getText());
	}

	@Test
	public void internalBrowserLoadsItsAddressAndEndsOnTheSuccessAddress() throws Exception {
		// The bind address is the server base, plus auth/11, plus this device id.
		String url = server.getBase() + "auth/11?device=" + ZhiYueAPI.did;
		InternalBrowser browser = start(InternalBrowser.class, intent(InternalBrowser.class).putExtra("url", url));
		android.webkit.WebView web = (android.webkit.WebView) browser.findViewById(R.id.inter_web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Fetches the page without following redirects so its Location header can be fed to the
		// WebView client, as a navigation would be. That address must finish the browser with
		// RESULT_OK and binding_succeed.
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		page.setInstanceFollowRedirects(false);
		String next = page.getHeaderField("Location");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(string(R.string.binding_succeed), ShadowToast.getTextOfLatestToast());
	}
}
