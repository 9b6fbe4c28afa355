/*
 * Drives the Discovery screens under Robolectric and checks what each one shows and which intents
 * it starts: recommendations, hot and recent topic lists, search, shaking, sub-groups, and topic
 * and source pages. Private helpers open Main on the Discovery tab, switch to the hot list, find a
 * row by its title and submit a search box the way a soft keyboard would. Tests chain screens by
 * taking the intent an action started and launching it with start. Favourite state is checked in
 * the views, in device().favTopics and favSources, and in server.log's request records. Most
 * checks wait with idleUntil, because loading finishes after the click returns.
 */
package com.dormevio.android.zhiyue.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

/**
 * Main.hotTopics and Main.recentTopics are static lists, so the tests read them directly to see
 * what Main last loaded.
 */
public class DiscoveryTest extends StubTestCase {
	/** Main on its first run, which opens Discovery on the recommendations. */
	private static Main discovery() {
		Main main = MainTest.startApp();
		LinearLayout groups = (LinearLayout) main.findViewById(R.id.tab_discovery_group_container);
		// Four group tiles mean the recommendations have loaded, so callers never see a
		// half-filled tab.
		idleUntil(() -> groups.getChildCount() == 4);
		return main;
	}

	private static ListView hotList(Main main) {
		// The "most" tab button loads the hot topics. The wait asks for more than one adapter item
		// because the adapter holds one extra item besides the topics: the hot test expects 11
		// topics plus 1.
		main.findViewById(R.id.discover_tabbutton_most).performClick();
		ListView hot = (ListView) main.findViewById(R.id.discovery_hot_topics_list);
		idleUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() > 1);
		// Laying out makes the ListView create its child rows. Without this, row() would find no
		// children to scan.
		MainTest.layout(main);
		return hot;
	}

	/** The row of a topic list that shows this topic. */
	private static View row(ViewGroup list, String name) {
		// Scans only the children that are laid out, not the adapter, so the wanted row must be on
		// screen. Children without a title view are skipped by the null check.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.discover_more_title);
			if (title != null && title.getText().toString().equals(name)) return list.getChildAt(i);
		}
		// Failing with the topic name gives a clear message instead of a null row that would crash
		// later.
		throw new AssertionError("no row " + name);
	}

	/** Types into a search box and presses the soft keyboard's enter: a key event where the box has no IME action, else that action. */
	private static void search(Activity activity, int box, String keyword) {
		EditText query = (EditText) activity.findViewById(box);
		query.setText(keyword);
		EditorInfo info = new EditorInfo();
		// Filling an EditorInfo reads the box's IME options, which decide how the submit is sent
		// below.
		query.onCreateInputConnection(info);
		// With IME_FLAG_NO_ENTER_ACTION set, the keyboard sends a plain Enter key-down. Otherwise
		// the masked action value, such as a search action, is passed to onEditorAction, as a
		// keyboard would do.
		if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		else query.onEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
	}

	@Test
	public void recommendationsShowBannersAndGroupsThatOpen() {
		Main main = discovery();
		Gallery banners = (Gallery) main.findViewById(R.id.discovery_recmmd_gallery);
		// The recommendation data gives three banners and two image tiles.
		assertEquals(3, banners.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.tab_discovery_images_container)).getChildCount());
		// The view argument is null, so the banner listener must work from the position alone.
		// Position 1 is the banner for topic t1.
		banners.performItemClick(null, 1, 1);
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals("t1", topic.getStringExtra("topicId"));
		assertEquals("中超联赛", topic.getStringExtra("topicName"));

		View group = ((LinearLayout) main.findViewById(R.id.tab_discovery_group_container)).getChildAt(1);
		assertEquals("足球", text(group, R.id.discover_group_title));
		// The subtitle joins the child topic names with two spaces and ends with the localised
		// "more" text.
		assertEquals("中超联赛  欧洲冠军联赛  " + string(R.string.more), text(group, R.id.discover_group_subtitle));
		group.performClick();
		// Groups open SubGroup for a result with request code 6, while topics use code 5. Main
		// uses these results to refresh its stars.
		IntentForResult subGroup = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SubGroup.class.getName(), subGroup.intent.getComponent().getClassName());
		assertEquals("g1", subGroup.intent.getStringExtra("topicId"));
		assertEquals(6, subGroup.requestCode);
	}

	@Test
	public void hotAndRecentTopicsAreListedRefreshedAndOpened() {
		Main main = discovery();
		ListView hot = hotList(main);
		// 11 hot topics plus one extra adapter item.
		assertEquals(11 + 1, hot.getAdapter().getCount());
		assertFalse(((ToggleButton) row(hot, "NBA季后赛").findViewById(R.id.discover_more_star)).isChecked());

		// t2 is favourited only in the device record, so only a refresh from the server can make
		// its row starred.
		device().favTopics.add("t2");
		pull(hot);
		// The first hot topic is t2, so its star flag shows that the pull-to-refresh has finished.
		idleUntil(() -> Main.hotTopics.get(0).isStar());
		// Relayout so the rows are rebound with the new star state before the toggle is read.
		MainTest.layout(main);
		assertTrue(((ToggleButton) row(hot, "NBA季后赛").findViewById(R.id.discover_more_star)).isChecked());

		row(hot, "NBA季后赛").performClick();
		IntentForResult topic = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("t2", topic.intent.getStringExtra("topicId"));
		assertEquals(5, topic.requestCode);

		main.findViewById(R.id.discover_tabbutton_recent).performClick();
		ListView recent = (ListView) main.findViewById(R.id.discovery_recent_topics_list);
		// The recent tab loads 6 adapter items, and its first topic is t11.
		idleUntil(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 6);
		assertEquals("t11", Main.recentTopics.get(0).getId());
		// Opening the recent tab saves "2" as the last selected Discovery tab.
		assertEquals("2", new GlobalSettings(main).getDiscoveryTabLastSelected());
	}

	@Test
	public void searchShowsMatchingTopicsPagesAndReportsNoResults() {
		// Favourited before Main starts, so the first search result shows as starred.
		device().favTopics.add("t1");
		Main main = discovery();
		// The keyword has spaces around it, and the started intent carries it trimmed.
		search(main, R.id.discover_search_query, " 赛 ");
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals("赛", request.getStringExtra("query"));
		Search search = start(Search.class, request);
		LinearLayout rows = (LinearLayout) search.findViewById(R.id.search_topic_container);
		// The first page has five rows. The "more" view then loads five more, for ten.
		idleUntil(() -> rows.getChildCount() == 5);
		assertEquals("中超联赛", text(rows.getChildAt(0), R.id.favorite_list_item_name));
		assertEquals("3", text(rows.getChildAt(0), R.id.favorite_list_item_count));
		assertTrue(((ToggleButton) rows.getChildAt(0).findViewById(R.id.favorite_list_item_star)).isChecked());
		assertFalse(((ToggleButton) rows.getChildAt(1).findViewById(R.id.favorite_list_item_star)).isChecked());
		View more = search.findViewById(R.id.search_more_topic);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		idleUntil(() -> rows.getChildCount() == 10);
		// The sixth row, from the second page, can also be favourited.
		tapWhileServerWaits(rows.getChildAt(5).findViewById(R.id.favorite_list_item_star));
		idleUntil(() -> toast().equals(string(R.string.favorited)));
		// Tapping a row opens that topic: row 0 is t1.
		rows.getChildAt(0).performClick();
		assertEquals("t1", shadowOf(search).getNextStartedActivity().getStringExtra("topicId"));

		// 冰壶 matches no topic, so the no-results view has to appear.
		Search none = start(Search.class, new Intent(search, Search.class).putExtra("query", "冰壶"));
		idleUntil(() -> none.findViewById(R.id.search_no_results).getVisibility() == View.VISIBLE);

		// A blank keyword still starts Search, with an empty query. That search lists a first page
		// of five topics.
		search(main, R.id.discover_search_query, "  ");
		Intent empty = shadowOf(main).getNextStartedActivity();
		assertEquals("", empty.getStringExtra("query"));
		Search all = start(Search.class, empty);
		LinearLayout allRows = (LinearLayout) all.findViewById(R.id.search_topic_container);
		idleUntil(() -> allRows.getChildCount() == 5);

		// SubGroup and ShakedTopicsGroup share the sub_group_search_query box. Each must start
		// Search with the typed keyword.
		SubGroup subGroup = start(SubGroup.class, new Intent(main, SubGroup.class).putExtra("topicId", "g1"));
		search(subGroup, R.id.sub_group_search_query, "篮球");
		assertEquals("篮球", shadowOf(subGroup).getNextStartedActivity().getStringExtra("query"));
		// The shakedTopics extra is a colon-ended record that starts with the topic id and its
		// name.
		ShakedTopicsGroup shaked = start(ShakedTopicsGroup.class, new Intent(main, ShakedTopicsGroup.class).putExtra("shakedTopics", "t3,温布尔登网球赛,topic-img-000003,0:"));
		search(shaked, R.id.sub_group_search_query, "网球");
		assertEquals("网球", shadowOf(shaked).getNextStartedActivity().getStringExtra("query"));
	}

	@Test
	public void shakingFindsTopicsThatAreLikedFavouritedListedAndKept() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager starts with no sensors, so an accelerometer is added before
		// Shake starts and looks for one.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Main main = discovery();
		((LinearLayout) main.findViewById(R.id.tab_discovery_group_container)).getChildAt(0).performClick();
		// The first group tile starts Shake with a plain startActivity, not for a result.
		Intent request = shadowOf(main).getNextStartedActivity();
		Shake shake = start(Shake.class, request);
		// Nothing has been shaken yet, so the counter and the link to the shaken topics are
		// hidden.
		assertEquals(View.INVISIBLE, shake.findViewById(R.id.shaked_count).getVisibility());
		assertEquals(View.INVISIBLE, shake.findViewById(R.id.shake_goto_topics).getVisibility());

		shakeDevice(sensors, 1);
		idleUntil(() -> "温布尔登网球赛".equals(text(shake, R.id.shaked_topic_name)));
		// While this thread holds server's monitor, the first opinion request stays pending. The
		// checks below show that only the like was sent and the not-like tap during that wait
		// changed nothing.
		synchronized (server) {
			shake.findViewById(R.id.shake_like_button).performClick();
			shake.findViewById(R.id.shake_not_like_button).performClick();
		}
		idleUntil(() -> shadowOf(((android.widget.ImageView) shake.findViewById(R.id.shake_like_button)).getDrawable()).getCreatedFromResId() == R.drawable.shake_like1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Exactly one topicOpinions request, so the not-like tap made during the pending like sent
		// nothing.
		assertEquals(1, server.log("topicOpinions").size());
		assertEquals(R.drawable.shake_not_like0, shadowOf(((android.widget.ImageView) shake.findViewById(R.id.shake_not_like_button)).getDrawable()).getCreatedFromResId());
		// A second like tap clears the like. A not-like tap then sends a third request, so the
		// logged opinions are "1", "0" and "-1" in order.
		shake.findViewById(R.id.shake_like_button).performClick();
		idleUntil(() -> shadowOf(((android.widget.ImageView) shake.findViewById(R.id.shake_like_button)).getDrawable()).getCreatedFromResId() == R.drawable.shake_like0);
		assertEquals(2, server.log("topicOpinions").size());
		shake.findViewById(R.id.shake_not_like_button).performClick();
		idleUntil(() -> server.log("topicOpinions").size() == 3);
		assertEquals("1", server.log("topicOpinions").get(0).optString("opinion"));
		assertEquals("0", server.log("topicOpinions").get(1).optString("opinion"));
		assertEquals("-1", server.log("topicOpinions").get(2).optString("opinion"));
		// Opinions are sent for the shaken topic, t3.
		assertEquals("t3", server.log("topicOpinions").get(2).optString("targetId"));

		shake.findViewById(R.id.shake_add_favorite_button).performClick();
		idleUntil(() -> toast().equals(string(R.string.favorited)));
		assertTrue(device().favTopics.contains("t3"));

		// Lets the looper clock run before the second shake, which starts from 2 and must bring up
		// a different topic, CBA联赛.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		shakeDevice(sensors, 2);
		idleUntil(() -> "CBA联赛".equals(text(shake, R.id.shaked_topic_name)));
		// After back, the counter shows the two topics found by the two shakes.
		shake.findViewById(R.id.back_button).performClick();
		assertEquals("2", text(shake, R.id.shaked_count));
		shake.findViewById(R.id.shake_goto_topics).performClick();
		Intent list = shadowOf(shake).getNextStartedActivity();
		ShakedTopicsGroup group = start(ShakedTopicsGroup.class, list);
		LinearLayout rows = (LinearLayout) group.findViewById(R.id.sub_group_topics_container);
		// The shaken list holds both topics. The first is starred because t3 was just favourited.
		assertEquals(2, rows.getChildCount());
		assertTrue(((ToggleButton) rows.getChildAt(0).findViewById(R.id.discover_more_star)).isChecked());
		rows.getChildAt(1).performClick();
		// The second shaken topic is t5.
		assertEquals("t5", shadowOf(group).getNextStartedActivity().getStringExtra("topicId"));

		// A new Shake started from the same request still counts 2, so shaken topics outlive one
		// activity instance.
		Shake again = start(Shake.class, request);
		assertEquals("2", text(again, R.id.shaked_count));
	}

	/** Moves the phone hard enough for Shake's threshold: a sum of axis changes over 50, 150 ms apart. */
	private static void shakeDevice(SensorManager sensors, float start) {
		// Two samples, start and then start + 30. Each of the three axes changes by 30, so the
		// summed change is 90, above the threshold of 50.
		for (float value : new float[] { start, start + 30 }) {
			SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { value, value, value }).build();
			shadowOf(sensors).sendSensorEventToListeners(event);
			// Both the looper clock and wall time move on 150 ms, so the listener sees the gap
			// whichever clock it measures with.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				// Rethrown unchecked so callers need no throws clause.
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void favouritesFromDiscoveryFollowInMainAndRevertWhenRefused() {
		Main main = discovery();
		View group = ((LinearLayout) main.findViewById(R.id.tab_discovery_group_container)).getChildAt(1);
		ToggleButton groupStar = (ToggleButton) group.findViewById(R.id.discover_group_star);
		// Favouriting group g1 from its recommendation tile.
		tapWhileServerWaits(groupStar);
		idleUntil(() -> toast().equals(string(R.string.favorited)));
		assertTrue(device().favTopics.contains("g1"));
		// With the network off, unfavouriting fails: an error toast appears and the star goes back
		// to checked.
		setNetwork(false);
		groupStar.performClick();
		idleUntil(() -> toast().equals(string(R.string.unfav_failed)));
		assertTrue(groupStar.isChecked());
		// Restores the network for the steps that follow.
		setNetwork(true);

		ListView hot = hotList(main);
		// The star in the hot list favourites t2.
		tapWhileServerWaits(row(hot, "NBA季后赛").findViewById(R.id.discover_more_star));
		idleUntil(() -> device().favTopics.contains("t2"));

		row(hot, "NBA季后赛").performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Topic topic = start(Topic.class, request.intent);
		// The Topic page must show t2 as favourited, matching the hot list.
		idleUntil(() -> text(topic, R.id.topic_name).equals("NBA季后赛") && ((ToggleButton) topic.findViewById(R.id.button_favorite)).isChecked());
		tapWhileServerWaits(topic.findViewById(R.id.button_favorite));
		idleUntil(() -> toast().equals(string(R.string.unfavorited)));
		assertFalse(device().favTopics.contains("t2"));
		// Handing Topic's result back to Main clears the star on hot topic t2.
		shadowOf(main).receiveResult(request.intent, shadowOf(topic).getResultCode(), shadowOf(topic).getResultIntent());
		assertFalse(Main.hotTopics.get(0).isStar());

		main.findViewById(R.id.discover_tabbutton_recmmd).performClick();
		((LinearLayout) main.findViewById(R.id.tab_discovery_group_container)).getChildAt(2).performClick();
		IntentForResult groupRequest = shadowOf(main).getNextStartedActivityForResult();
		SubGroup subGroup = start(SubGroup.class, groupRequest.intent);
		LinearLayout rows = (LinearLayout) subGroup.findViewById(R.id.sub_group_topics_container);
		idleUntil(() -> rows.getChildCount() == 2);
		tapWhileServerWaits(rows.getChildAt(0).findViewById(R.id.discover_more_star));
		idleUntil(() -> toast().equals(string(R.string.favorited)));
		assertTrue(device().favTopics.contains("t2"));
		// A RESULT_OK from SubGroup with its result intent makes Main star t2 again.
		shadowOf(main).receiveResult(groupRequest.intent, Activity.RESULT_OK, shadowOf(subGroup).getResultIntent());
		assertTrue(Main.hotTopics.get(0).isStar());
	}

	@Test
	public void favouritesFromSearchShakenTopicsArticleAndSource() {
		ImageDownloaderMetrics.set();
		// 超联赛 matches two topics, and the first is t1.
		Search search = start(Search.class, new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("query", "超联赛"));
		LinearLayout found = (LinearLayout) search.findViewById(R.id.search_topic_container);
		idleUntil(() -> found.getChildCount() == 2);
		tapWhileServerWaits(found.getChildAt(0).findViewById(R.id.favorite_list_item_star));
		idleUntil(() -> device().favTopics.contains("t1"));

		ShakedTopicsGroup shaked = start(ShakedTopicsGroup.class, new Intent(search, ShakedTopicsGroup.class).putExtra("shakedTopics", "t3,温布尔登网球赛,topic-img-000003,0:"));
		tapWhileServerWaits(((LinearLayout) shaked.findViewById(R.id.sub_group_topics_container)).getChildAt(0).findViewById(R.id.discover_more_star));
		idleUntil(() -> device().favTopics.contains("t3"));

		// Article 1001's related topic is t1, still starred from the search above. Tapping it
		// there unfavourites it.
		ArticleReading article = start(ArticleReading.class, new Intent(search, ArticleReading.class).putExtra("articleId", "1001"));
		LinearLayout related = (LinearLayout) article.findViewById(R.id.article_more_topic_container);
		idleUntil(() -> related.getChildCount() == 1);
		ToggleButton relatedStar = (ToggleButton) related.getChildAt(0).findViewById(R.id.discover_more_star);
		assertTrue(relatedStar.isChecked());
		tapWhileServerWaits(relatedStar);
		idleUntil(() -> toast().equals(string(R.string.unfavorited)));
		assertFalse(device().favTopics.contains("t1"));

		Source source = start(Source.class, new Intent(search, Source.class).putExtra("sourceId", "s3"));
		idleUntil(() -> text(source, R.id.topic_name).equals("篮球先锋"));
		// A source's favourite button adds s3, and a second tap removes it again.
		tapWhileServerWaits(source.findViewById(R.id.button_favorite));
		idleUntil(() -> toast().equals(string(R.string.favorited)));
		assertTrue(device().favSources.contains("s3"));
		source.findViewById(R.id.button_favorite).performClick();
		idleUntil(() -> !device().favSources.contains("s3"));
	}

	@Test
	public void subGroupListsItsTopicsAndPagesOn() {
		ImageDownloaderMetrics.set();
		SubGroup subGroup = start(SubGroup.class, new Intent(RuntimeEnvironment.getApplication(), SubGroup.class).putExtra("topicId", "g3"));
		LinearLayout rows = (LinearLayout) subGroup.findViewById(R.id.sub_group_topics_container);
		// The first page of g3 has 20 topics, and "more" adds the last 3, for 23.
		idleUntil(() -> rows.getChildCount() == 20);
		assertEquals("温布尔登网球赛", text(rows.getChildAt(0), R.id.discover_more_title));
		subGroup.findViewById(R.id.sub_group_check_moretopics).performClick();
		idleUntil(() -> rows.getChildCount() == 23);
		setNetwork(false);
		subGroup.findViewById(R.id.sub_group_check_moretopics).performClick();
		// Offline, "more" fails. The progress dialog closes and the row count stays at 23.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(23, rows.getChildCount());
		setNetwork(true);
		rows.getChildAt(22).performClick();
		// The last row, index 22, is topic t29.
		assertEquals("t29", shadowOf(subGroup).getNextStartedActivity().getStringExtra("topicId"));
	}

	@Test
	public void topicShowsArticlesImagesAndMoreAndWorksOffline() {
		ImageDownloaderMetrics.set();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Topic.class).putExtra("topicId", "t4").putExtra("topicName", "欧洲冠军联赛");
		Topic topic = start(Topic.class, intent);
		LinearLayout articles = (LinearLayout) topic.findViewById(R.id.article_reading_more_article_container);
		// Topic t4 shows 10 of its 13 articles at first, and the count label reads 13.
		idleUntil(() -> articles.getChildCount() == 10);
		assertEquals("13", text(topic, R.id.article_reading_more_article_count));
		assertTrue(((android.widget.ImageView) topic.findViewById(R.id.topic_articlelist_image0)).getDrawable() != null);
		topic.findViewById(R.id.topic_more_article_button).performClick();
		idleUntil(() -> articles.getChildCount() == 13);
		// Once all 13 have loaded, the "more" button is hidden.
		assertEquals(View.GONE, topic.findViewById(R.id.topic_more_article_button).getVisibility());
		articles.getChildAt(12).performClick();
		assertEquals("1030", shadowOf(topic).getNextStartedActivity().getStringExtra("articleId"));

		// Switches to image mode. Its pictures are spread over three columns: 12, then 13 after
		// "more".
		topic.findViewById(R.id.display_mode_swicth_layout).performClick();
		assertEquals(View.VISIBLE, topic.findViewById(R.id.topic_part_images).getVisibility());
		LinearLayout[] columns = { (LinearLayout) topic.findViewById(R.id.topic_modeimages_list1), (LinearLayout) topic.findViewById(R.id.topic_modeimages_list2),
				(LinearLayout) topic.findViewById(R.id.topic_modeimages_list3) };
		idleUntil(() -> columns[0].getChildCount() + columns[1].getChildCount() + columns[2].getChildCount() == 12);
		idleUntil(() -> topic.findViewById(R.id.topic_more_image).isClickable());
		topic.findViewById(R.id.topic_more_image).performClick();
		idleUntil(() -> columns[0].getChildCount() + columns[1].getChildCount() + columns[2].getChildCount() == 13);
		idleUntil(() -> topic.findViewById(R.id.topic_more_image).isClickable());
		// When loading ends, the "more" label goes back to its default text.
		assertEquals(string(R.string.topic_more_image), text(topic, R.id.topic_more_image_text));
		View picture = ((ViewGroup) columns[0].getChildAt(0)).getChildAt(0);
		// Click listeners are attached only after the picture has loaded, so the test waits for
		// one.
		idleUntil(picture::hasOnClickListeners);
		picture.performClick();
		assertEquals("1021", shadowOf(topic).getNextStartedActivity().getStringExtra("articleId"));
		// Switching away and back must keep the 13 pictures rather than load them again.
		topic.findViewById(R.id.display_mode_swicth_layout).performClick();
		topic.findViewById(R.id.display_mode_swicth_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13, columns[0].getChildCount() + columns[1].getChildCount() + columns[2].getChildCount());

		// Favouriting t4 and fetching the article bodies for its offline ids stores them, so Topic
		// can be rebuilt with the network off.
		ZhiYueAPI api = new ZhiYueAPI(topic);
		api.favoriteTopic("t4");
		String ids = "";
		// Builds a comma-terminated list of the offline article ids.
		for (String id : api.getOfflineInfo().getArticleIds()) ids += id + ",";
		api.getOfflineArticlesBody(ids);
		setNetwork(false);
		Topic offline = start(Topic.class, intent);
		LinearLayout stored = (LinearLayout) offline.findViewById(R.id.article_reading_more_article_container);
		idleUntil(() -> stored.getChildCount() == 13);
		// Offline, Topic stays open, shows all 13 stored articles and hides "more".
		assertFalse(offline.isFinishing());
		assertEquals(View.GONE, offline.findViewById(R.id.topic_more_article_button).getVisibility());
	}

	@Test
	public void sourceShowsItsArticlesAndMore() {
		ImageDownloaderMetrics.set();
		// s2 is favourited in advance, so the favourite button removes it.
		device().favSources.add("s2");
		Source source = start(Source.class, new Intent(RuntimeEnvironment.getApplication(), Source.class).putExtra("sourceId", "s2"));
		LinearLayout articles = (LinearLayout) source.findViewById(R.id.article_reading_more_article_container);
		idleUntil(() -> articles.getChildCount() == 10);
		// Source s2 has 16 articles: 10 on the first page, and "more" brings all 16.
		assertEquals("16", text(source, R.id.article_reading_more_article_count));
		assertEquals("体坛周报", text(source, R.id.topic_name));
		source.findViewById(R.id.topic_more_article_button).performClick();
		idleUntil(() -> articles.getChildCount() == 16);
		source.findViewById(R.id.button_favorite).performClick();
		idleUntil(() -> !device().favSources.contains("s2"));
		articles.getChildAt(0).performClick();
		// The first row opens the first s2 article that the API returns.
		VoArticleDetail first = new ZhiYueAPI(source).getArticlesOfSource("s2", "", "").get(0);
		assertEquals(first.getId(), shadowOf(source).getNextStartedActivity().getStringExtra("articleId"));
	}
}
