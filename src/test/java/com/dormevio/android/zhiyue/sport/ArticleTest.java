/*
 * Robolectric tests for the article screens. Each test starts an activity from an Intent, waits
 * with idleUntil for the background loading, presses views and then checks view text, started
 * Intents, toasts, GlobalSettings and the logs the server keeps of the requests it received. State
 * carries from one step of a test to the next, such as the network being switched off, likes and
 * bindings held by device(), and files written to external storage. The helpers read and stored
 * are shared by several tests, and swipe feeds gestures to the image browser.
 */
package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class ArticleTest extends StubTestCase {
	/** ArticleReading as the headline gallery opens it, loaded. */
	private static ArticleReading read(String articleId) {
		ImageDownloaderMetrics.set();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleReading.class).putExtra("articleId", articleId).putExtra("home_button", "1");
		ArticleReading article = start(ArticleReading.class, intent);
		// The wait ends either when a title is filled in or when the activity gives up and
		// finishes, so callers can test both the loaded case and the missing case.
		idleUntil(() -> article.isFinishing() || text(article, R.id.article_title).length() > 0);
		return article;
	}

	private static File stored(String articleId) {
		// ArticleReading saves each article it loads to this file, one file per id. Tests check
		// that the file exists and read its JSON.
		return new File(Environment.getExternalStorageDirectory(), "zhiyue_sport/zhiyue_articles/" + articleId);
	}

	@Test
	public void articleIsShownStoredAndReadAgainOffline() {
		// The first read is online. The test checks the page HTML and base URL, the comment count,
		// the single related-topic row and the stored file.
		ArticleReading article = read("1022");
		assertEquals("北京首钢锁定季后赛席位", text(article, R.id.article_title));
		WebView web = (WebView) article.findViewById(R.id.article_reading_web_content);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<style>body{font-size:18px"));
		assertTrue(page.contains("北京首钢锁定季后赛席位</p>"));
		assertEquals("http://reader.example", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// The comment count arrives later than the title, so it is waited for separately.
		idleUntil(() -> text(article, R.id.article_reading_tab_comment_count).equals("2"));
		assertEquals(1, ((LinearLayout) article.findViewById(R.id.article_more_topic_container)).getChildCount());
		assertTrue(stored("1022").exists());

		// The help overlay shows on this first read and a tap hides it. The offline read below
		// then finds it hidden from the start.
		View help = article.findViewById(R.id.first_show_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());

		// With the network off, the same id has to come from the stored file, and the read is
		// recorded in OfflineClicks as the id followed by a comma.
		setNetwork(false);
		ArticleReading offline = read("1022");
		assertEquals("北京首钢锁定季后赛席位", text(offline, R.id.article_title));
		assertFalse(offline.isFinishing());
		assertEquals(View.GONE, offline.findViewById(R.id.first_show_help).getVisibility());
		assertEquals("1022,", new GlobalSettings(offline).getOfflineClicks());

		// An id that was never stored and cannot be fetched finishes the activity and shows the
		// no-content toast.
		ArticleReading missing = read("9999");
		assertTrue(missing.isFinishing());
		assertEquals(string(R.string.ErrorArticleReadingNoContent), toast());
	}

	@Test
	public void linksInTheBodyOpenTheirScreens() {
		ArticleReading article = read("1001");
		WebView web = (WebView) article.findViewById(R.id.article_reading_web_content);
		// The array covers one link of each kind the article body may hold: topic, source, image,
		// article, outside page and mail.
		String[] urls = { "http://reader.example/topic/t1", "http://reader.example/source/s2", "http://reader.example/viewImg/art-img-010011",
				"http://reader.example/a/1001", "http://www.other.example/page", "mailto:fans@other.example" };
		Intent[] started = new Intent[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// Each URL is passed to the WebView's client in turn, and the Intent it starts is
			// collected in the same order as urls.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, urls[i]);
			started[i] = shadowOf(article).getNextStartedActivity();
		}
		assertEquals("t1", started[0].getStringExtra("topicId"));
		assertEquals("s2", started[1].getStringExtra("sourceId"));
		assertEquals(ArticleImageBrowse.class.getName(), started[2].getComponent().getClassName());
		// The image link opens at its id's place in the article's image list. art-img-010011 is
		// the second of two ids, so the index is 1.
		assertEquals(1, started[2].getIntExtra("curImagePosition", -1));
		assertEquals("[art-img-010010, art-img-010011]", started[2].getStringArrayListExtra("imageIds").toString());
		// Article, outside-page and mail links are handed on with the URL as the Intent's data;
		// the outside page goes out as ACTION_VIEW.
		assertEquals("http://reader.example/a/1001", started[3].getDataString());
		assertEquals("http://www.other.example/page", started[4].getDataString());
		assertEquals(Intent.ACTION_VIEW, started[4].getAction());
		assertEquals("mailto:fans@other.example", started[5].getDataString());
	}
	@Test
	public void likeResetAndDislikeReachTheServerAndTheStoredCopy() throws Exception {
		// Each tap on the like tab toggles: it likes, then resets, then likes again, this time
		// shared.
		ArticleReading article = read("1020");
		idleUntil(() -> text(article, R.id.article_reading_tab_comment_count).length() > 0);
		article.findViewById(R.id.article_reading_tab_like).performClick();
		idleUntil(() -> toast().equals(string(R.string.article_liked)));
		assertTrue(device().liked.contains("1020"));
		assertEquals("1", text(article, R.id.article_like_count));
		// The stored JSON is rewritten with the like state, "like":1 and then "like":0, so a later
		// offline read shows it too.
		assertTrue(new String(Files.readAllBytes(stored("1020").toPath()), "UTF-8").contains("\"like\":1"));

		article.findViewById(R.id.article_reading_tab_like).performClick();
		idleUntil(() -> toast().equals(string(R.string.article_reset)));
		assertFalse(device().liked.contains("1020"));
		assertTrue(new String(Files.readAllBytes(stored("1020").toPath()), "UTF-8").contains("\"like\":0"));

		// With LikeSync set to "1", the next like is sent with share "1"; it is the second entry
		// in the server's likes log.
		new GlobalSettings(article).setLikeSync("1");
		article.findViewById(R.id.article_reading_tab_like).performClick();
		idleUntil(() -> toast().equals(string(R.string.article_liked_shared)));
		assertEquals("1", server.log("likes").get(1).optString("share"));

		// A dislike also removes the id from the liked set that the third tap had just filled.
		article.findViewById(R.id.article_reading_tab_dislike).performClick();
		idleUntil(() -> device().disliked.contains("1020"));
		assertFalse(device().liked.contains("1020"));
	}

	@Test
	public void shareTextGoesToOtherApps() {
		ArticleReading article = read("1001");
		// The tab with the id article_reading_tab_font opens the system chooser around a send
		// Intent, whose text is the article title followed by the tag expected below.
		article.findViewById(R.id.article_reading_tab_font).performClick();
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("中超第十轮：国安主场两球力克申花 #体育新闻#", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void commentsAreListedPagedAddedAndCounted() {
		ZhiYueAPI api = new ZhiYueAPI(RuntimeEnvironment.getApplication());
		// The 21 comments posted here, together with one the article already had, make 22. The
		// list first shows 20 rows, newest first, and the more button then loads the last two.
		for (int i = 1; i <= 21; i++) api.commentArticle("1021", "第" + i + "条评论", false);
		ArticleReading article = read("1021");
		idleUntil(() -> text(article, R.id.article_reading_tab_comment_count).equals("20"));
		article.findViewById(R.id.article_reading_tab_comment).performClick();
		IntentForResult request = shadowOf(article).getNextStartedActivityForResult();
		// ArticleReading asks for the comment list with request code 3, and the list's result is
		// handed back to it below.
		assertEquals(3, request.requestCode);
		ArticleCommentList list = start(ArticleCommentList.class, request.intent);
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.article_comment_list_container);
		idleUntil(() -> rows.getChildCount() == 20);
		assertEquals("第21条评论", text(rows.getChildAt(0), R.id.article_comment_list_item_comment_text));
		assertTrue(text(rows.getChildAt(0), R.id.article_comment_list_item_user_name).startsWith("网友"));
		assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.article_comment_list_item_comment_time)).getText().length() > 0);
		list.findViewById(R.id.article_comment_list_more).performClick();
		idleUntil(() -> rows.getChildCount() == 22);
		assertEquals("足球控", text(rows.getChildAt(21), R.id.article_comment_list_item_user_name));

		list.findViewById(R.id.button_comment).performClick();
		assertEquals("1021", shadowOf(list).getNextStartedActivity().getStringExtra("articleId"));
		// Hands the list's result code and Intent back to the article, as the system would when
		// the list closes.
		shadowOf(article).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// An article with no comments shows the no_comments view.
		ArticleCommentList none = start(ArticleCommentList.class, new Intent(list, ArticleCommentList.class).putExtra("articleId", "1019"));
		idleUntil(() -> none.findViewById(R.id.no_comments).getVisibility() == View.VISIBLE);
	}

	@Test
	public void shareToWeiboWithImageAndCommentAndBinding() throws Exception {
		// The share screen opens with the same text that shareTextGoesToOtherApps sends and
		// refuses to send while no account is selected. An account is then bound through
		// InternalBrowser, and the text is sent with an image and a comment.
		ArticleReading article = read("1001");
		article.findViewById(R.id.article_reading_tab_share).performClick();
		IntentForResult request = shadowOf(article).getNextStartedActivityForResult();
		assertEquals(4, request.requestCode);
		ArticleShare share = start(ArticleShare.class, request.intent);
		MainTest.layout(share);
		EditText text = (EditText) share.findViewById(R.id.share_edit_text);
		assertEquals("中超第十轮：国安主场两球力克申花 #体育新闻#", text.getText().toString());
		share.findViewById(R.id.button_send).performClick();
		assertEquals(string(R.string.pleaseSelectVendors), toast());

		// Tapping the unbound account first shows the bind hint and then opens InternalBrowser on
		// the bind page.
		tapWhileServerWaits(share.findViewById(R.id.setting_tqq));
		assertEquals(string(R.string.bind_qq_hint), toast());
		idleUntil(() -> shadowOf(share).peekNextStartedActivityForResult() != null);
		IntentForResult bind = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(InternalBrowser.class.getName(), bind.intent.getComponent().getClassName());
		// Opening the bind URL by hand without following redirects plays the browser's part:
		// afterwards device() holds account "12" as bound, and the answer redirects to the auth
		// page.
		HttpURLConnection page = (HttpURLConnection) new URL(bind.intent.getStringExtra("url")).openConnection();
		page.setInstanceFollowRedirects(false);
		assertTrue(page.getHeaderField("Location").startsWith("http://app.example/auth/0"));
		assertTrue(device().bound.contains("12"));
		// RESULT_OK from the browser marks the account as selected on the share screen.
		shadowOf(share).receiveResult(bind.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, share.findViewById(R.id.setting_tqq_select).getVisibility());
		// Two more taps turn the selection off and then on again, and the final state is saved as
		// "1".
		share.findViewById(R.id.setting_tqq).performClick();
		idleUntil(() -> share.findViewById(R.id.setting_tqq_select).getVisibility() == View.INVISIBLE);
		share.findViewById(R.id.setting_tqq).performClick();
		idleUntil(() -> share.findViewById(R.id.setting_tqq_select).getVisibility() == View.VISIBLE);
		assertEquals("1", new GlobalSettings(share).getQQTSelected());

		((LinearLayout) share.findViewById(R.id.images_container)).getChildAt(1).findViewById(R.id.article_share_image).performClick();
		// Together with the second image chosen above, ticking this box sends the appended text as
		// a comment as well. The server logs then show target 12, that image's id and the appended
		// text.
		share.findViewById(R.id.add_comments_meanwhile_check).performClick();
		text.append("国安加油");
		share.findViewById(R.id.button_send).performClick();
		idleUntil(share::isFinishing);
		assertEquals(string(R.string.share_ok) + string(R.string.thanks_for_comment), toast());
		assertEquals("12", server.log("shares").get(0).optString("target"));
		assertEquals("art-img-010011", server.log("shares").get(0).optString("imageId"));
		assertEquals("国安加油", server.log("comments").get(0).optString("text"));
		assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("commented", false));

		// The binding is dropped on the device while the saved selection remains, so sending must
		// open the auth page for account 12 instead of sharing.
		device().bound.remove("12");
		ArticleShare again = start(ArticleShare.class, request.intent);
		MainTest.layout(again);
		assertEquals(View.VISIBLE, again.findViewById(R.id.setting_tqq_select).getVisibility());
		while (shadowOf(again).getNextStartedActivity() != null) continue;
		// The loop just above drained earlier Intents, so the next started activity checked is the
		// one this send opens.
		again.findViewById(R.id.button_send).performClick();
		idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(shadowOf(again).getNextStartedActivity().getDataString().startsWith(server.getBase() + "auth/12"));
	}

	@Test
	public void imagesAreBrowsedByButtonsAndGesturesSavedAndShared() {
		ImageDownloaderMetrics.set();
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("art-img-010011");
		ids.add("art-img-010012");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleImageBrowse.class).putStringArrayListExtra("imageIds", ids)
				.putExtra("articleId", "1001").putExtra("curImagePosition", 0).putExtra("shareString", "分享");
		ArticleImageBrowse browse = start(ArticleImageBrowse.class, intent);
		// Next is pressed twice from 1/2, but the title stops at 2/2, so the browser does not wrap
		// past the last image. Pre then steps back one image.
		assertEquals("1/2", text(browse, R.id.article_image_browse_title));
		browse.findViewById(R.id.article_image_browse_button_next).performClick();
		browse.findViewById(R.id.article_image_browse_button_next).performClick();
		assertEquals("2/2", text(browse, R.id.article_image_browse_title));
		browse.findViewById(R.id.article_image_browse_button_pre).performClick();
		assertEquals("1/2", text(browse, R.id.article_image_browse_title));

		GestureOverlayView gestures = (GestureOverlayView) browse.findViewById(R.id.gestures);
		// A right-to-left stroke goes to the next image and a left-to-right stroke goes back.
		swipe(gestures, 280, 20);
		assertEquals("2/2", text(browse, R.id.article_image_browse_title));
		swipe(gestures, 20, 280);
		assertEquals("1/2", text(browse, R.id.article_image_browse_title));

		ImageView image = (ImageView) browse.findViewById(R.id.article_image_browse_main_img);
		// Save is pressed only after the image has loaded as a BitmapDrawable.
		idleUntil(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		browse.findViewById(R.id.article_image_browse_button_save).performClick();
		assertEquals(string(R.string.save_img_ok), toast());

		browse.findViewById(R.id.article_image_browse_button_share).performClick();
		Intent share = shadowOf(browse).getNextStartedActivity();
		assertEquals(ArticleShare.class.getName(), share.getComponent().getClassName());
		// Sharing from the first image passes its index, 0, as selectedImage.
		assertEquals(0, share.getIntExtra("selectedImage", -1));
		assertEquals("1001", share.getStringExtra("articleId"));
	}

	/** Draws one straight stroke across the overlay, as a finger would. */
	private static void swipe(GestureOverlayView view, float fromX, float toX) {
		// Both the event times and the x positions are built from now.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 20 ms apart, step x evenly from fromX to toX, for example 26 pixels per
			// step from 280 to 20, while y alternates between 200 and 201.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200 + (i % 2), 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, toX, 200, 0));
		// Idling the main looper for a second lets posted work run before the caller checks the
		// title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
