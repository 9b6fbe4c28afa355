/*
 * Runs the app's main screen, where four tabs (top news, favorites, discovery and settings) share
 * one layout and setTabVisible shows one at a time. When a tab is shown, its views are looked up
 * and wired on first use and its data is loaded. Network calls on ZhiYueAPI run on short-lived
 * worker threads. Each thread stores its result in a field, several of them static so they outlive
 * this instance within the process, then posts an empty message to a Handler that updates the
 * views on the UI thread. The central handler renders top news: it builds the channel nav bar,
 * fills the article gallery and list, and keeps the page indicator in step through displayArticle.
 * Dialogs are managed by id through showDialog, onCreateDialog and onPrepareDialog, and results
 * from child activities come back through onActivityResult to refresh bindings, settings and topic
 * stars.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.DragListener;
import com.dormevio.android.util.DragNDropAdapter;
import com.dormevio.android.util.DragNDropListView;
import com.dormevio.android.util.DropListener;
import com.dormevio.android.util.GalleryFlingOne;
import com.dormevio.android.util.GalleryFlingOne.GallerySlidetoLeftListener;
import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.util.LinearLayoutDetectsSoftKeyboard;
import com.dormevio.android.util.PageIndicatorControl2;
import com.dormevio.android.util.PullToRefreshListView;
import com.dormevio.android.util.RemoveListener;
import com.dormevio.android.zhiyue.sport.CustomChannelOrder.SerializableChannels;
import com.dormevio.android.zhiyue.sport.CustomChannelOrder.VoSerializableChannel;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.VoChannel;
import com.dormevio.android.zhiyue.sport.data.VoDiscoverGroup;
import com.dormevio.android.zhiyue.sport.data.VoDiscoverResult;
import com.dormevio.android.zhiyue.sport.data.VoFavorite;
import com.dormevio.android.zhiyue.sport.data.VoRecentArticle;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.VoVendor;
import com.dormevio.android.zhiyue.sport.data.VoVersionInfo;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;
import com.dormevio.android.zhiyue.sport.data.ZhiYueOfflineService;
import com.dormevio.android.zhiyue.sport.data.ZhiYueOfflineService.LocalBinder;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Main extends Activity {
	/**
	 * Loaded from R.raw.zhiyue_gestures in onCreate; being static, one library is kept per process
	 * and each new instance replaces it.
	 */
	public static GestureLibrary gesturelib = null;
	private GestureOverlayView gestureview;
	private ImageDownloader imageDownloader;
	private Toast mainToast;
	public Gallery mainGallery;
	LinearLayout tabTopNews;
	LinearLayout tabFavorite;
	LinearLayout tabDiscovery;
	LinearLayout tabSetting;
	private ScrollView discoveryParts1;
	private LinearLayout discoveryParts2;
	private LinearLayout discoveryParts3;	
	/**
	 * Id of the channel whose articles are in currentArticles. The empty string means no channel
	 * has been chosen yet, and each loader then takes the first entry of channels.
	 */
	public static String curChannelId = "";
	private ListView topnewsList;
	private TopnewsChannelArticlesListAdapter topnewsListAdapter;
	private DiscoveryTopicsAdapter discoveryHotAdapter;
	private DiscoveryTopicsAdapter discoveryRecentAdapter;
	private DiscoveryTopicsAdapter discoverySubgroupAdapter;
	private ToggleButton discoveryTabRecommendations;
	private ToggleButton discoveryTabHot;
	private ToggleButton discoveryTabRecent;
	public Gallery discoverMainGallery;
	private LinearLayout discoveryHotTopicListContainer;
	private LinearLayout discoveryRecentTopicListContainer;
	private EditText discoverSearchQueryText;
	
	private GlobalSettings globalSetting;
	FrameLayout tabTopNewsButton;
	FrameLayout tabFavoriteButton;
	FrameLayout tabDiscoveryButton;
	FrameLayout tabSettingButton;
	private RelativeLayout listSwitchLayout;
	private View galleryLastView;
	int screenHeight;
	
	/**
	 * Articles of the selected channel, shared by the gallery, the list adapter, the page
	 * indicator and readingArticle. Worker threads replace the reference and then post to handler,
	 * which rebuilds both adapters around the new list.
	 */
	public static ArrayList<VoArticleDetail> currentArticles;
	/**
	 * Request codes passed to startActivityForResult; each value is distinct so onActivityResult
	 * can tell which child activity answered.
	 */
	private static final int ACTIVITY_REQUESTCODE_BINDSINA = 1;
	private static final int ACTIVITY_REQUESTCODE_BINDQQ = 2;
	private static final int ACTIVITY_REQUESTCODE_SETTINGLISTMODE = 3;
	private static final int ACTIVITY_REQUESTCODE_SETTING_OFFLINE_COUNT = 4;
	public static final int ACTIVITY_REQUESTCODE_TOPICS = 5;
	public static final int ACTIVITY_REQUESTCODE_SUBGROUP = 6;
	private static final int ACTIVITY_REQUESTCODE_CHANNEL_ORDER = 7;
	/**
	 * Index of the gallery item last reported by onItemSelected; the gallery click opens this
	 * index, and every render by handler resets it to 0.
	 */
	private int curArticlePosition = 0;
	PageIndicatorControl2 tabDiscoveryPageIndicator;

	/**
	 * Set by the worker in saveChannelOrder before it posts to handler, so the next render
	 * rebuilds the nav bar in the new order; handler clears it once it has rebuilt.
	 */
	private boolean needReOrderChannelsNavbar = false;
	private LayoutInflater mInflater;
	private ArrayList<VoTopic> topnewsRectopics;
	
	/**
	 * Channel list kept across instances; a load fetches it only when it is null or empty, except
	 * in setTabVisible and saveChannelOrder, which always refetch it.
	 */
	public static ArrayList<VoChannel> channels;
	/**
	 * Share vendors, written by worker threads and read on the UI thread by displayVendors, the
	 * bind buttons and the tell-friend row.
	 */
	public static ArrayList<VoVendor> vendors;

	/**
	 * Backing lists of the hot and recent discovery adapters; the refresh handlers clear and
	 * refill them in place so the adapters keep pointing at the same objects.
	 */
	public static ArrayList<VoTopic> hotTopics,discoverMoreTopics;
	public static ArrayList<VoTopic> recentTopics;

	private LinearLayout tabFavouriteNewestContent;
	private LinearLayout tabFavouriteLikeContent;
	private LinearLayout tabFavouriteFavContent;
	private Button favouriteTabNewest;
	private Button favouriteTabLike;
	private Button favouriteTabFav;
	
	PullToRefreshListView.OnDownloadMoreListener downloadMoreRecentsListener;

	PullToRefreshListView.OnRefreshListener refreshLikesListener;

	PullToRefreshListView.OnDownloadMoreListener downloadMoreLikesListener;

	private PullToRefreshListView discoveryHotTopicsList;

	private PullToRefreshListView discoveryRecentTopicsList;

	private PullToRefreshListView.OnRefreshListener discoveryHotRefreshListener;

	private PullToRefreshListView.OnRefreshListener discoveryRecentRefreshListener;

	/**
	 * Result of the last pull-to-refresh on the hot list; showGalleryLast reuses it as the
	 * recommended topics when it is set.
	 */
	public static ArrayList<VoTopic> refreshHotTopics;

	public static ArrayList<VoTopic> refreshRecentTopics;

	private ArrayList<VoFavorite> favorites;

	private FavoritesAdapter favoritesAdapter;

	private ArrayList<VoRecentArticle> favRecentArticles;

	private FavoriteRecentListAdapter favoriteRecentAdapter;

	private PullToRefreshListView favoriteRecentList;

	/**
	 * Result of a refresh of the recent list, merged into favRecentArticles by
	 * favFreshRecentHandler and then dropped; the other field holds the last "more" page.
	 */
	private ArrayList<VoRecentArticle> favFreshRecentArticles,favMoreRecentArticles;

	private ArrayList<VoArticleDetail> favLikedArticles,favMoreLikedArticles,favRefreshLikedArticles;

	private ListView favoritesLikeList;

	private BaseAdapter favoriteLikeAdapter;

	private ListView favoritesFavContainer;

	private DragNDropAdapter dragAdapter;

	private ListView channelList;
	
	public DiscoverGalleryAdapter discoverGalleryAdapter;

	public TopnewsGalleryAdapter galleryAdapter;

	private LinearLayoutDetectsSoftKeyboard discoveryDetector;

	private VoDiscoverResult discoverInfo;

	private ArrayList<VoChannel> allChannels;

	/**
	 * Inflated nav bar items in display order, one per channel followed by the custom item; when
	 * empty, the next render builds the bar.
	 */
	ArrayList<RelativeLayout> nav_item_buttons = new ArrayList<RelativeLayout>();
	
	private TextView settingListmodeLabelText;

	private TextView settingOfflineCountText;

	private ImageView tsinaBind;

	private ImageView tqqBind;

	
	/**
	 * True while the top news tab shows content; tapping the top news tab again then jumps back to
	 * the first article. Opening any other tab clears it.
	 */
	boolean inTopnews = false;

	private ZhiYueAPI api;
	
	ArrayList<String> myImageId = new ArrayList<String>();
	ArrayList<String> myArticleId = new ArrayList<String>();
		
	/**
	 * Dialog id for the update prompt; it shares the showDialog id space with the dialog constants
	 * declared near getUpdateDialog.
	 */
	private static final int APP_UPDATE = 0;
	/**
	 * Marks that a version result should be reported even when there is no update; versionHandler
	 * clears it after showing the toast.
	 */
	private boolean isCheckingVersion = false;
	/**
	 * getUpdateDialog reads it directly, so APP_UPDATE is only requested after versionHandler has
	 * found it non-null and newer.
	 */
	public static VoVersionInfo latestVersion;

	/**
	 * On any message, compares latestVersion with the installed versionName and either prompts for
	 * the update or, only while isCheckingVersion is set, says the app is current.
	 */
	private Handler versionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				PackageInfo manager = getPackageManager().getPackageInfo(
						getPackageName(), 0);

				// The versions are compared part by part as numbers, so "1.10" is newer than
				// "1.9"; a version with a part that is not a number is compared as text.
				if (latestVersion != null && compareVersions(latestVersion.getVersion().trim(), manager.versionName) > 0) {
					// showDialog builds the dialog through onCreateDialog only the first time and
					// reuses it afterwards.
					showDialog(APP_UPDATE);
				} else {
					if (isCheckingVersion) {
						isCheckingVersion = false;
						Toast.makeText(Main.this, R.string.is_newest_version,
								Toast.LENGTH_SHORT).show();
					}
				}
			}catch(PackageManager.NameNotFoundException e) {
				
			}
			
		}
	};
	
	/**
	 * Returns a positive, zero or negative value, and only the sign matters to callers. Missing
	 * parts count as 0, so "1.2" against "1.2.0" gives 0, while "1.5" against "1.2" gives 3 and
	 * "2.0" against "1.9" gives 1.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		try {
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				int d = (i < x.length ? Integer.parseInt(x[i].trim()) : 0) - (i < y.length ? Integer.parseInt(y[i].trim()) : 0);
				if (d != 0)
					return d;
			}
		} catch (NumberFormatException e) {
			// Any part that fails to parse, such as "0b" in "1.0b", drops the whole comparison to
			// a case-insensitive text compare of the full strings.
			return a.compareToIgnoreCase(b);
		}
		return 0;
	}

	PullToRefreshListView.OnRefreshListener refreshRecentsListener;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Shared static metrics that displayArticle, displayDiscoveryRecmmd and the size tags
		// read, so they must be set before any of those run.
		ImageDownloader.metrics = metrics;
		screenHeight = metrics.heightPixels;
		
		globalSetting = new GlobalSettings(this);
		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		gesturelib = GestureLibraries.fromRawResource(this, R.raw.zhiyue_gestures);
		gesturelib.load();
		gestureview = (GestureOverlayView)findViewById(R.id.gestures);
		// One Toast reused by the star toggles; each result only swaps its text and shows it
		// again.
		mainToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		
		findViewById(R.id.tab_topnews_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the top news title returns the gallery to its first article.
				mainGallery.setSelection(0);
			}
		});

		mainGallery = (Gallery) findViewById(R.id.topnews_main_gallery);

		// On a 540 by 960 screen the gallery gets a fixed height of 780 pixels instead of its
		// layout height.
		if (ImageDownloader.metrics.heightPixels == 960
				&& ImageDownloader.metrics.widthPixels == 540) {
			android.widget.LinearLayout.LayoutParams lmLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 780);
			lmLayout.gravity = 1;
			mainGallery.setLayoutParams(lmLayout);
		}
		
		mainGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens curArticlePosition, as last set by the selection listener, rather than the
				// clicked position; the bound check covers a list that has since shrunk.
				if (curArticlePosition < currentArticles.size()) {
					readingArticle(curArticlePosition);
				}
			}
		});

		mainGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// Every selection goes through displayArticle, which moves the highlighted
				// indicator dot and updates the title, date and source.
				curArticlePosition = position;
				Log.d("debug:","debug: selection " + position);

				displayArticle(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

		((GalleryFlingOne) mainGallery).setSlidetoLeftListener(new GallerySlidetoLeftListener()
		{
			private boolean inFirst;

			@Override
			public void slidetoLeft() {
				// When GalleryFlingOne reports slidetoLeft, the channel is reloaded exactly as the
				// refresh button does it.
				showDialog(LOADING_DIALOG);
				
				new Thread(new Runnable(){

					@Override
					public void run() {
							// Channels are fetched only when none are cached, and the first
							// channel is taken when none is chosen. Articles are always refetched,
							// and handler is posted even when both fetches fail so it can offer a
							// retry.
							if(channels==null||channels.size()<1){
								channels = api.getChannels();
							}
							
							if(channels!=null&&channels.size()>0){
								if(curChannelId.equals("")){
									curChannelId = channels.get(0).getId();
								}
								currentArticles = api.getArticlesOfChannel(
										curChannelId);
								
							}
							handler.sendEmptyMessage(0);
							
					}
					
				}).start();
			}

			@Override
			public void setFirst(boolean b) {
				// Holds the flag GalleryFlingOne stores and reads through setFirst and getFirst;
				// this activity itself never reads it.
				inFirst = b;
			}

			@Override
			public boolean getFirst() {
				return inFirst;
			}
		});
		

		topnewsList = (ListView) findViewById(R.id.top_news_list);

		tabTopNews = (LinearLayout) findViewById(R.id.tab_topnews);
		tabFavorite = (LinearLayout) findViewById(R.id.tab_favorite);
		tabDiscovery = (LinearLayout) findViewById(R.id.tab_discovery);
		tabSetting = (LinearLayout) findViewById(R.id.tab_setting);

		tabTopNewsButton = ((FrameLayout) findViewById(R.id.tab_topnews_button_parent));
		tabTopNewsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab button shows its tab content first and then moves the highlight to
				// itself.
				setTabVisible(tabTopNews);
				setTabButtonSelected(v);
			}
		});

		tabFavoriteButton = ((FrameLayout) findViewById(R.id.tab_favorite_button_parent));
		tabFavoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabVisible(tabFavorite);
				setTabButtonSelected(v);
			}
		});

		tabDiscoveryButton = ((FrameLayout) findViewById(R.id.tab_discovery_button_parent));
		tabDiscoveryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabVisible(tabDiscovery);
				setTabButtonSelected(v);
			}
		});

		tabSettingButton = ((FrameLayout) findViewById(R.id.tab_setting_button_parent));
		tabSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings button does not switch tabs; it opens the options menu, and the
				// settings tab is reached through menu_setting.
				openOptionsMenu();
			}
		});

		listSwitchLayout = ((RelativeLayout) findViewById(R.id.list_switch_button_layout));
		listSwitchLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The gesture overlay and the button background change together: an invisible
				// overlay goes with mode_images and a visible one with mode_list, the same pairing
				// handler uses for the list mode.
				if (gestureview.getVisibility() == View.INVISIBLE)
				{
					gestureview.setVisibility(View.VISIBLE);
					listSwitchLayout.setBackgroundResource(R.drawable.mode_list);
				} else
				{
					gestureview.setVisibility(View.INVISIBLE);
					listSwitchLayout.setBackgroundResource(R.drawable.mode_images);
				}
			}
		});

		findViewById(R.id.refresh_topnews_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same load as the initial one: fetch channels if none are cached, default to the
				// first channel, refetch articles, then let handler render or offer a retry.
				showDialog(LOADING_DIALOG);
				
				new Thread(new Runnable(){

					@Override
					public void run() {
							if(channels==null||channels.size()<1){
								channels = api.getChannels();
							}
							
							if(channels!=null&&channels.size()>0){
								if(curChannelId.equals("")){
									curChannelId = channels.get(0).getId();
								}
								currentArticles = api.getArticlesOfChannel(
										curChannelId);
								
							}
							
							handler.sendEmptyMessage(0);
					}
					
				}).start();
			}
		});
		
		// Reports the cache-clearing result on the UI thread: message 0 means success and any
		// other value means failure.
		clearCacheHandler = (new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0)
					Toast.makeText(Main.this, R.string.cache_cleared,
						Toast.LENGTH_SHORT).show();
				else{
					Toast.makeText(Main.this, R.string.cache_cleared_failed,
							Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}
		});
	
		RelativeLayout settingClearCache = (RelativeLayout) findViewById(R.id.setting_clear_cache);
		settingClearCache.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(Main.this, R.string.cache_clearing,
						Toast.LENGTH_SHORT).show();
				
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							
						
							// The article cache folder is derived from the image folder name by
							// swapping "zhiyue_images" for "zhiyue_articles", so both live side by
							// side under external storage.
							File root = new File(Environment.getExternalStorageDirectory(),
									getString(R.string.imageFolder));
							File article_root = new File(Environment.getExternalStorageDirectory(),
									getString(R.string.imageFolder).replace("zhiyue_images", "zhiyue_articles"));
							// Only the direct entries of each folder are removed, and listFiles
							// may return null, which the check skips.
							if (root.exists() ) {
								File[] files = root.listFiles();
								
								if(files!=null)
								for(File file:files)
								{
									file.delete();
								}
							}
							if (article_root.exists() ) {
								File[] files = article_root.listFiles();
								
								if(files!=null)
								for(File file:files)
								{
									file.delete();
								}
							}
	
							clearCacheHandler.sendEmptyMessage(0);
	
						} catch (Exception e) {
							// Any exception while deleting is reported as a failure instead of
							// ending the thread.
							clearCacheHandler.sendEmptyMessage(1);
						}
						
					}
					
				}).start();
				
			}
		});

		RelativeLayout settingFeedback = (RelativeLayout) findViewById(R.id.setting_feedback);
		settingFeedback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, Feedback.class);
				startActivity(intent);
			}
		});
		RelativeLayout settingTellfriend = (RelativeLayout) findViewById(R.id.setting_tell_friend);
		settingTellfriend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent totf = new Intent(Main.this,SettingTellFriends.class);
				// Each extra is "1" when the matching vendor is bound and "0" otherwise; with no
				// vendors loaded yet, both stay "0".
				String targetSina = "0";
				String targetQQ = "0";
				if(vendors!=null)
				for(VoVendor vd:vendors)
				{
					if(vd.isBound())
					{
						if(vd.getId().equals("11"))
							targetSina = "1";
						if(vd.getId().equals("12"))
							targetQQ = "1";
					}
				}
				
				totf.putExtra("targetSina",targetSina);
				totf.putExtra("targetQQ",targetQQ);
				
				Main.this.startActivity(totf);
			}
		});
		RelativeLayout settingAboutUs = (RelativeLayout) findViewById(R.id.setting_about_us);
		settingAboutUs.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent mIntent = new Intent(Main.this, About.class);
				Main.this.startActivity(mIntent);
			}
		});

		Button likeSync = (Button) findViewById(R.id.setting_likesync_check);
		likeSync.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The setting is stored as "0" or "1". Any value other than "0" counts as on, so a
				// click turns it to "0", and the initial background below follows the same rule.
				if (globalSetting.getLikeSync().equals("0"))
				{
					globalSetting.setLikeSync("1");

					v.setBackgroundResource(R.drawable.setting_toggle_on);
				} else
				{
					globalSetting.setLikeSync("0");

					v.setBackgroundResource(R.drawable.setting_toggle_off);
				}
			}
		});

		if (globalSetting.getLikeSync().equals("0"))
		{
			likeSync.setBackgroundResource(R.drawable.setting_toggle_off);
		} else
		{
			likeSync.setBackgroundResource(R.drawable.setting_toggle_on);
		}

		settingListmodeLabelText = (TextView) findViewById(R.id.setting_listmode_detail_label_text);

		// Maps the stored list mode to its label; a value outside "0" to "2" leaves the label as
		// the layout set it.
		if (globalSetting.getListMode().equals("0"))
		{
			settingListmodeLabelText.setText(R.string.listmode_never);
		} else if (globalSetting.getListMode().equals("1"))
		{
			settingListmodeLabelText.setText(R.string.listmode_alltime);
		} else if (globalSetting.getListMode().equals("2"))
		{
			settingListmodeLabelText.setText(R.string.listmode_3g);
		}

		RelativeLayout listMode = (RelativeLayout) findViewById(R.id.setting_listmode);
		listMode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, SettingListMode.class);
				// The label is refreshed in onActivityResult once SettingListMode returns.
				startActivityForResult(intent, ACTIVITY_REQUESTCODE_SETTINGLISTMODE);
			}
		});

		findViewById(R.id.setting_offline_articles_count).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, SettingOfflineArticlesCount.class);
				startActivityForResult(intent, ACTIVITY_REQUESTCODE_SETTING_OFFLINE_COUNT);
			}
		});

		settingOfflineCountText = (TextView) findViewById(R.id.setting_offline_article_count_detail);
		// Shows the stored offline article count; onActivityResult rewrites it after
		// SettingOfflineArticlesCount returns.
		settingOfflineCountText.setText(globalSetting.getOfflineArticlesCount());

		Button offlineContainPic = (Button) findViewById(R.id.setting_offline_pic);
		offlineContainPic.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stored as "0" or "1", with the same rule as the like sync toggle.
				if (globalSetting.getOfflineContainPic().equals("0"))
				{
					globalSetting.setOfflineContainPic("1");

					v.setBackgroundResource(R.drawable.setting_toggle_on);
				} else
				{
					globalSetting.setOfflineContainPic("0");

					v.setBackgroundResource(R.drawable.setting_toggle_off);
				}
			}
		});

		if (globalSetting.getOfflineContainPic().equals("0"))
		{
			offlineContainPic.setBackgroundResource(R.drawable.setting_toggle_off);
		} else
		{
			offlineContainPic.setBackgroundResource(R.drawable.setting_toggle_on);
		}

		RelativeLayout helpTip = (RelativeLayout) findViewById(R.id.setting_help_tip);
		helpTip.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, SettingHelp.class);
				startActivity(intent);
			}
		});

		RelativeLayout offlineMode = (RelativeLayout) findViewById(R.id.setting_offlinemode);
		offlineMode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, SettingOfflineMode.class);
				startActivity(intent);
			}
		});

		RelativeLayout moreApps = (RelativeLayout) findViewById(R.id.setting_moreapps);
		moreApps.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, SettingMoreApps.class);
				startActivity(intent);
			}
		});

		tsinaBind = (ImageView) findViewById(R.id.setting_tsina);
		tsinaBind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		tqqBind = (ImageView) findViewById(R.id.setting_tqq);
		tqqBind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		Button sinaBind = (Button) findViewById(R.id.setting_tsina_bind);
		sinaBind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Whether a click binds or unbinds is read from the need-bind text, which
				// displayVendors keeps in step with the vendor's bound state.
				if (findViewById(R.id.setting_tsina_text_need_bind).getVisibility() == View.VISIBLE)
				{
					if (vendors != null && vendors.size() > 0)
					{
						for (VoVendor vendor : vendors)
						{
							// Vendor "11" feeds the tsina views. The bind button is hidden while
							// its auth URL is open in InternalBrowser, and the vendor refresh in
							// onActivityResult makes displayVendors show it again.
							if (vendor.getId().equals("11"))
							{
								findViewById(R.id.setting_tsina_bind).setVisibility(View.INVISIBLE);

								Intent intent = new Intent(Main.this, InternalBrowser.class);
								intent.putExtra("url", vendor.getAuthUrl());
								startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDSINA);
								break;
							}
						}
					}
				} else
				{
					// The unbind call runs on the UI thread between disabling and re-enabling the
					// button; the views are then reset to the unbound state without refetching
					// vendors.
					findViewById(R.id.setting_tsina_bind).setVisibility(View.INVISIBLE);

					v.setClickable(false);
					api.unbind("11");
					v.setClickable(true);

					Toast.makeText(Main.this, R.string.binding_deleted, Toast.LENGTH_LONG).show();

					tsinaBind.setImageResource(R.drawable.setting_t_sina0);

					findViewById(R.id.setting_tsina_bind).setBackgroundResource(R.drawable.bind);
					findViewById(R.id.setting_tsina_bind).setVisibility(View.VISIBLE);

					findViewById(R.id.setting_tsina_text_name).setVisibility(View.GONE);
					findViewById(R.id.setting_tsina_text_url).setVisibility(View.GONE);

					findViewById(R.id.setting_tsina_text_need_bind).setVisibility(View.VISIBLE);
					// Also clears the stored share selection for this vendor.
					globalSetting.setSinaTSelected("0");
				}
			}
		});

		Button qqBind = (Button) findViewById(R.id.setting_tqq_bind);
		qqBind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same flow as the tsina button, for vendor "12" and the tqq views.
				if (findViewById(R.id.setting_tqq_text_need_bind).getVisibility() == View.VISIBLE)
				{
					if (vendors != null && vendors.size() > 0)
					{
						for (VoVendor vendor : vendors)
						{
							if (vendor.getId().equals("12"))
							{
								findViewById(R.id.setting_tqq_bind).setVisibility(View.INVISIBLE);

								Intent intent = new Intent(Main.this, InternalBrowser.class);
								intent.putExtra("url", vendor.getAuthUrl());
								startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDQQ);
								break;
							}
						}
					}
				} else
				{
					findViewById(R.id.setting_tqq_bind).setVisibility(View.INVISIBLE);

					v.setClickable(false);
					api.unbind("12");
					v.setClickable(true);

					Toast.makeText(Main.this, R.string.binding_deleted, Toast.LENGTH_LONG).show();

					tqqBind.setImageResource(R.drawable.setting_t_qq0);

					findViewById(R.id.setting_tqq_bind).setBackgroundResource(R.drawable.bind);
					findViewById(R.id.setting_tqq_bind).setVisibility(View.VISIBLE);

					findViewById(R.id.setting_tqq_text_name).setVisibility(View.GONE);
					findViewById(R.id.setting_tqq_text_url).setVisibility(View.GONE);

					findViewById(R.id.setting_tqq_text_need_bind).setVisibility(View.VISIBLE);
					globalSetting.setQQTSelected("0");
				}
			}
		});
		
		// If channels and articles survive from an earlier instance in the process, they are
		// rendered straight away; the message is handled after onCreate returns.
		if(this.channels!=null&&this.channels.size()>=1&&this.currentArticles!=null&&this.currentArticles.size()>=1){
			handler.sendEmptyMessage(0);
		}else{
			
			showDialog(LOADING_DIALOG);
			
			new Thread(new Runnable(){

				@Override
				public void run() {
						if(channels==null||channels.size()<1){
							channels = api.getChannels();
						}
						
						if(channels!=null&&channels.size()>0){
							if(curChannelId.equals("")){
								curChannelId = channels.get(0).getId();
							}
							currentArticles = api.getArticlesOfChannel(
									curChannelId);
							
						}
						
						handler.sendEmptyMessage(0);
				}
				
			}).start();
			
		}
	}

	private void displayDiscovery()
	{
		// Leaving top news, so a later tap on its tab reloads the selection instead of jumping to
		// the first article.
		inTopnews = false;
		// Views and listeners are looked up only on the first call; the keyboard, gallery and
		// search listeners further down are set again on every call.
		if(discoveryParts1==null)
			discoveryParts1 = (ScrollView)findViewById(R.id.discovery_parts_1);
		if(discoveryParts2 == null)
			discoveryParts2 = (LinearLayout)findViewById(R.id.discovery_parts_2);
		if(discoveryParts3 == null)
			discoveryParts3 = (LinearLayout)findViewById(R.id.discovery_parts_3);
		
		if(discoveryTabRecommendations == null){
			discoveryTabRecommendations = (ToggleButton) findViewById(R.id.discover_tabbutton_recmmd);
			discoveryTabRecommendations.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setDiscoveryTabSelected((ToggleButton)v);
				}
			});			
		}
		if(discoveryTabHot == null){
			discoveryTabHot = (ToggleButton) findViewById(R.id.discover_tabbutton_most);
			discoveryTabHot.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setDiscoveryTabSelected((ToggleButton)v);
				}
			});		
		}
		if(discoveryTabRecent == null){
			discoveryTabRecent = (ToggleButton)findViewById(R.id.discover_tabbutton_recent);
			discoveryTabRecent.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setDiscoveryTabSelected((ToggleButton)v);
				}
			});		
		}
		if(discoverMainGallery == null)
			discoverMainGallery = (Gallery) findViewById(R.id.discovery_recmmd_gallery);
		if(discoveryHotTopicListContainer == null)
			discoveryHotTopicListContainer = (LinearLayout) findViewById(R.id.concern_more_container);
		
		// Both refresh listeners fetch the first page, with offset "", on a worker thread and post
		// to their own handler, which ends the refresh animation.
		if(discoveryHotRefreshListener == null){
			discoveryHotRefreshListener = new PullToRefreshListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							refreshHotTopics = api.getDiscoverHot(
									"");
							
							refreshHotHandler.sendEmptyMessage(0);
						}
					}).start();
				}
			};
		}
		
		if(discoveryRecentRefreshListener == null){
			discoveryRecentRefreshListener = new PullToRefreshListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							refreshRecentTopics = api.getDiscoverRecent(
									"");
							refreshRecentHandler.sendEmptyMessage(0);
						}
					}).start();
				}
			};
		}
		
		if(discoveryHotTopicsList == null){
			discoveryHotTopicsList = (PullToRefreshListView) findViewById(R.id.discovery_hot_topics_list);
			discoveryHotTopicsList.setOnRefreshListener(discoveryHotRefreshListener);
		}
		if(discoveryRecentTopicsList == null){
			discoveryRecentTopicsList = (PullToRefreshListView)findViewById(R.id.discovery_recent_topics_list);
			discoveryRecentTopicsList.setOnRefreshListener(discoveryRecentRefreshListener);
		}
		
		discoveryDetector = (LinearLayoutDetectsSoftKeyboard) findViewById(R.id.input_detector);
		// While the soft keyboard is shown over the discovery tab, a frame covers the tab; when
		// the keyboard hides, the frame goes away.
		discoveryDetector.setListener(new LinearLayoutDetectsSoftKeyboard.Listener()
		{
			@Override
			public void onSoftKeyboardShown(boolean isShowing,int height,int inputBarHeight,int statusBarHeight)
			{
				Log.d("debug:","debug: isshowing " + isShowing );
				if(isShowing)
				{
					if(tabDiscovery.getVisibility() == View.VISIBLE)
					{
						Log.d("debug:","debug: show discovery ");
						
						findViewById(R.id.tab_show_input_frame).setVisibility(View.VISIBLE);
					}
				}
				else
				{
					findViewById(R.id.tab_show_input_frame).setVisibility(View.GONE);
				}
			}
		});
		
		findViewById(R.id.tab_show_input_frame).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the covering frame hides it and toggles the soft input, so the keyboard
				// closes.
				findViewById(R.id.tab_show_input_frame).setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromInputMethod(discoverSearchQueryText.getWindowToken(), 0);
				imm.toggleSoftInput(0, 0);
			}
		});
		
		discoverMainGallery.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Keeps the banner page indicator on the selected banner; it is null when there is
				// one banner or none.
				if (tabDiscoveryPageIndicator != null)
					tabDiscoveryPageIndicator.setCurrentPage(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		discoverMainGallery.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
					// position indexes discoverInfo.getBanners, the same list the gallery adapter
					// was built from in displayDiscoveryRecmmd.
					Intent intent = new Intent(Main.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId",discoverInfo.getBanners().get(position).getId());
					bundle.putString("topicName",discoverInfo.getBanners().get(position).getName());
					intent.putExtras(bundle);
					Main.this.startActivity(intent);
			}
		});

		discoverSearchQueryText = (EditText) findViewById(R.id.discover_search_query);
		discoverSearchQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				// IME_NULL is the action reported for the Enter key. The trimmed query goes to
				// Search and the field is cleared; returning false leaves default handling in
				// place.
				if(actionId == EditorInfo.IME_NULL)
				{
					Intent intent = new Intent(Main.this, Search.class);
					intent.putExtra("query", discoverSearchQueryText.getText().toString().trim());
					v.setText(null);
					Main.this.startActivity(intent);
				}
				return false;
			}

		});

		discoverSearchQueryText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The hint is hidden while the field has focus and restored when it loses it.
				if (hasFocus)
				{
					discoverSearchQueryText.setHint("");
				} else
				{
					discoverSearchQueryText.setHint(R.string.search);
				}
			}
		});

		// Restores the subtab stored by setDiscoveryTabSelected: "0" recommendations, "1" hot, "2"
		// recent. Any other value leaves the subtabs as they are.
		String lastSelected = globalSetting.getDiscoveryTabLastSelected();

		if (lastSelected.equals("1"))
			setDiscoveryTabSelected(discoveryTabHot);
		else if (lastSelected.equals("2"))
			setDiscoveryTabSelected(discoveryTabRecent);
		else if (lastSelected.equals("0"))
			setDiscoveryTabSelected(discoveryTabRecommendations);

	}


	ImageView mainHelp;

	/**
	 * Renders the top news tab after any channel or article load; every loader in this class posts
	 * here, so it must tolerate empty results.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				// dismissDialog throws when the loading dialog was never shown, as on the fast
				// path in onCreate, so the exception is ignored.
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			
			// With no channels or no articles, a modal dialog offers a retry, which reruns the
			// load and posts back here, or quits the activity.
			if(channels==null||(channels.size()<1)||
					currentArticles==null||currentArticles.size()<1
					)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setMessage(R.string.ErrorNoContent)
						.setCancelable(false)
						.setPositiveButton(R.string.retry,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
										showDialog(LOADING_DIALOG);
										new Thread(new Runnable(){

											@Override
											public void run() {
												if(channels==null||channels.size()<1){
													channels = api.getChannels();
												}
												
												if(channels!=null&&channels.size()>0){
													if(curChannelId.equals("")){
														curChannelId = channels.get(0).getId();
													}
													currentArticles = api.getArticlesOfChannel(
															curChannelId);
												}
												
												handler.sendEmptyMessage(0);
												
											}
											
										}).start();
										
									}
								})
								
						.setNegativeButton(R.string.quit,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										finish();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
				return;
			}
				
			// The flag is set only after active() succeeds, so a failed call is tried again on the
			// next render.
			if (globalSetting.getFirstTimeActive().equals("0")){
				// call active once in the app
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(api.active())
							globalSetting.setFirstTimeActive();
					}
				}).start();
				
			}
			
			// The bar is built on the first render and after a reorder; a plain channel switch
			// keeps the existing bar and its selection.
			if (nav_item_buttons==null||nav_item_buttons.size()<1||needReOrderChannelsNavbar){
				tabTopNewsButton.setBackgroundResource(R.drawable.tab_bar_selected_button_back_black);

				nav_item_buttons.clear();
				needReOrderChannelsNavbar = false;
				LayoutInflater mInflater = LayoutInflater.from(Main.this);
				
				for (VoChannel channel : channels)
				{
				RelativeLayout nav_item = (RelativeLayout) mInflater.inflate(R.layout.topnews_nav_item,null);				
				ToggleButton nav_item_button = (ToggleButton) nav_item.findViewById(R.id.navbar_item_button);
				nav_item_button.setTextOn(channel.getName());
				nav_item_button.setTextOff(channel.getName());
				// The channel id travels in the item's tag; setSelectedNavButton reads it back to
				// decide what to load.
				nav_item.setTag(channel.getId());
				nav_item_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						RelativeLayout parentLayout = (RelativeLayout) ((ToggleButton)v).getParent();
						setSelectedNavButton(parentLayout);
					}

				});

				nav_item_buttons.add(nav_item);
			}
				
				RelativeLayout navCustom = (RelativeLayout) mInflater
						.inflate(R.layout.topnews_nav_item, null);

				ToggleButton navCustomButton = (ToggleButton) navCustom
						.findViewById(R.id.navbar_item_button);

				navCustomButton.setTextOn(getResources().getText(
						R.string.custom));
				navCustomButton.setTextOff(getResources().getText(
						R.string.custom));
				// The custom item carries no channel id on its layout. Its button opens
				// CustomChannelOrder with serializable copies of the channels, and the result
				// returns through onActivityResult.
				navCustomButton.setTag("custom_none");
				navCustomButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Main.this,
								CustomChannelOrder.class);
						Bundle bundle = new Bundle();
						SerializableChannels sChannels = new SerializableChannels();
						ArrayList<VoSerializableChannel> sVoChannels = new ArrayList<VoSerializableChannel>();
						for (VoChannel channel : channels) {
							VoSerializableChannel sVoChannel = new VoSerializableChannel(
									channel);
							sVoChannels.add(sVoChannel);
						}
						
						sChannels.setChannels(sVoChannels);
						bundle.putSerializable("channels", sChannels);
						intent.putExtras(bundle);

						startActivityForResult(intent, ACTIVITY_REQUESTCODE_CHANNEL_ORDER);
					}
				});

				nav_item_buttons.add(navCustom);
				LinearLayout navBar = (LinearLayout) findViewById(R.id.tab_topnews_nav_bar_content);
				navBar.removeAllViews();
				for (RelativeLayout navItem : nav_item_buttons) navBar.addView(navItem);

				// More than one item means at least one channel besides the custom item. Selecting
				// the first channel loads it when curChannelId differs, which posts here again;
				// the bar is then not empty, so that pass skips the rebuild.
				if (nav_item_buttons.size() > 1) {
					// select the first channel
					setSelectedNavButton(nav_item_buttons.get(0));
				}
				
				//load vendors
				new Thread(new Runnable(){

					@Override
					public void run() {
						// Vendors are refreshed in the background each time the bar is built, for
						// the settings tab and the tell-friend row.
						vendors = api.getVendors();
						
						
					}
					
				}).start();
			}
			
			inTopnews = true;
			
			RelativeLayout page_indicator_container = (RelativeLayout) findViewById(R.id.tab_topnews_page_indicator_container);

			// The container must hold at least ten indicator images. All are reset, then slots
			// past the article count are hidden; for example, 6 articles leave slots 6 to 9 gone.
			for (int i = 0; i < 10; i++) {
				ImageView eachPage = (ImageView) page_indicator_container
						.getChildAt(i);
				eachPage.setImageResource(R.drawable.page_control_point1);
				eachPage.setVisibility(View.VISIBLE);
			}

			if (currentArticles.size() < 10) {
				for (int i = currentArticles.size(); i < 10; i++) {
					((ImageView) page_indicator_container.getChildAt(i))
							.setVisibility(View.GONE);
				}
			}

			page_indicator_container.setVisibility(View.VISIBLE);
			

			// New adapters are built on every render, so they always wrap the current
			// currentArticles object.
			galleryAdapter = new TopnewsGalleryAdapter(Main.this,currentArticles);
			
			
			mainGallery.setAdapter(galleryAdapter);
			
			curArticlePosition = 0;
			
			displayArticle(curArticlePosition);
			
			
			//news list
			
			topnewsListAdapter = new TopnewsChannelArticlesListAdapter(Main.this,
					curChannelId,
					currentArticles);
				
			topnewsList.setAdapter(topnewsListAdapter);
				
			//set list mode
				
			if(!globalSetting.getListMode().equals("0"))
			{
				if(globalSetting.getListMode().equals("1"))
				{
					gestureview.setVisibility(View.INVISIBLE);

					listSwitchLayout.setBackgroundResource(R.drawable.mode_images);
				}
				else
				{
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					if (tm.getDataState() == TelephonyManager.DATA_CONNECTED
							|| tm.getDataState() == TelephonyManager.DATA_CONNECTING)
					{
						gestureview.setVisibility(View.INVISIBLE);

						listSwitchLayout.setBackgroundResource(R.drawable.mode_images);
					}
				}
			}
			
			mainHelp = (ImageView)findViewById(R.id.first_show_main_help) ;
			
			// A value of "1" means this is the first render ever, which opens the discovery tab
			// once and then clears the flag.
			if (globalSetting.getTopnewsFirstTimeActive().equals("1")){
				//first time active
				setTabVisible(tabDiscovery);
				setTabButtonSelected(tabDiscoveryButton);
				
				globalSetting.setTopnewsFirstTimeActive();
				
			}
			
			// Offline clicks collected while offline are sent once the network is available and
			// erased only when the upload succeeds.
			if(api.isNetworkable()&&!(globalSetting.getOfflineClicks()).equals("")){
				
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(api.saveOfflineClicks(globalSetting.getOfflineClicks())){
							
							globalSetting.setOfflineClicks("");
							
						}
					}
				}).start();
				
			}
			
		}
		
	};
	
	/**
	 * Renders recommendations after getDiscoverInfo returns, successful or not.
	 */
	private Handler tabDiscoveryRecmHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			displayDiscoveryRecmmd();
		}
	};

	private Handler discoveryHotHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			displayDiscoveryHot();
		}
	};
	
	/**
	 * Ends the refresh animation first so it stops even on failure. A null or empty result keeps
	 * the old rows; otherwise the list is refilled in place and moved to row 1.
	 */
	private Handler refreshHotHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			discoveryHotTopicsList.onRefreshComplete();
			if(refreshHotTopics!=null&&refreshHotTopics.size()!=0&&hotTopics!=null&&discoveryHotAdapter!=null){
				hotTopics.clear();
				hotTopics.addAll(refreshHotTopics);
				discoveryHotAdapter.notifyDataSetChanged();
				discoveryHotTopicsList.setSelection(1);
			}
		}
	};
	
	/**
	 * Appends a "more" page: rows go into the hot container and topics into hotTopics, which is
	 * created if it was never loaded.
	 */
	private Handler discoveryMoreHotHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
				try{
					dismissDialog(LOADING_DIALOG);
				}catch(Exception e){
					
				}
				if(discoverMoreTopics == null){
					Toast.makeText(Main.this,
		    				R.string.ErrorNoContent,
		    				Toast.LENGTH_LONG).show();
				}else{
					displayDiscoveryTopics(discoveryHotTopicListContainer,discoverMoreTopics);
					if(hotTopics ==null)
						hotTopics = new ArrayList<VoTopic>();
					hotTopics.addAll(discoverMoreTopics);
				}
		}
	};

	private Handler discoveryRecentHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			
			displayDiscoveryRecent();
		}
	};
	
	private Handler refreshRecentHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			discoveryRecentTopicsList.onRefreshComplete();
			// Unlike the hot refresh, only a null result is ignored here, so an empty refresh
			// empties the recent list.
			if(refreshRecentTopics!=null&&recentTopics!=null&&discoveryRecentAdapter!=null)
			{
				recentTopics.clear();
				recentTopics.addAll(refreshRecentTopics);
				discoveryRecentAdapter.notifyDataSetChanged();
				discoveryRecentTopicsList.setSelection(1);
			}
		}
	};
	
	/**
	 * Same as the hot "more" handler, for the recent container and recentTopics.
	 */
	private Handler discoveryMoreRecentHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
				try{
					dismissDialog(LOADING_DIALOG);
				}catch(Exception e){
					
				}
				if(discoverMoreTopics == null){
					Toast.makeText(Main.this,
		    				R.string.ErrorNoContent,
		    				Toast.LENGTH_LONG).show();
				}else{
					displayDiscoveryTopics(discoveryRecentTopicListContainer,discoverMoreTopics);
					if(recentTopics == null)
						recentTopics = new ArrayList<VoTopic>();
					recentTopics.addAll(discoverMoreTopics);
				}
		}
	};

	
	/**
	 * A null list means the load failed; otherwise a new adapter is built over it, and the hot
	 * refresh handler later refills that same list.
	 */
	private void displayDiscoveryHot()
	{
		if(hotTopics == null) 
		{
			Toast.makeText(Main.this,
    				R.string.ErrorNoContent,
    				Toast.LENGTH_LONG).show();
		}else{
			discoveryHotAdapter = new DiscoveryTopicsAdapter(this,hotTopics);
			discoveryHotTopicsList.setAdapter(discoveryHotAdapter);
		}
	
	}
	
	private void displayDiscoveryRecent()
	{
		if(recentTopics == null) 
		{
			Toast.makeText(Main.this,
    				R.string.ErrorNoContent,
    				Toast.LENGTH_LONG).show();
		}else{
			discoveryRecentAdapter = new DiscoveryTopicsAdapter(this,recentTopics);
			discoveryRecentTopicsList.setAdapter(discoveryRecentAdapter);
		}
	
	}
	
	/**
	 * Builds the recommendation view: the banner gallery with its page indicator, then the shake
	 * banner and one row per group.
	 */
	private void displayDiscoveryRecmmd() {
		// Missing banners or groups only raise a toast; the build continues unless discoverInfo
		// itself is null.
		if (discoverInfo == null
				|| discoverInfo.getBanners().size() == 0
				|| discoverInfo.getGroups().size() == 0)
		{
			Toast.makeText(Main.this,
					R.string.ErrorNoContent,
					Toast.LENGTH_LONG).show();
		}

		if (discoverInfo == null)
			return;

		int bannerCount = discoverInfo.getBanners().size();

		// The indicator is built only for two or more banners. Since the count is fixed when it is
		// constructed, an existing one is removed and replaced.
		if (bannerCount > 1) {
			RelativeLayout galleryContainer = (RelativeLayout) findViewById(R.id.tab_discovery_images_container);

			if (tabDiscoveryPageIndicator == null) {
				tabDiscoveryPageIndicator = new PageIndicatorControl2(this,
						bannerCount, bannerCount,
						R.drawable.page_control_point1,
						R.drawable.page_control_point0);
				galleryContainer.addView(tabDiscoveryPageIndicator);
			} else {
				galleryContainer.removeView(tabDiscoveryPageIndicator);
				tabDiscoveryPageIndicator = new PageIndicatorControl2(this,
						bannerCount, bannerCount,
						R.drawable.page_control_point1,
						R.drawable.page_control_point0);
				galleryContainer.addView(tabDiscoveryPageIndicator);
			}
		}

		discoverGalleryAdapter = new DiscoverGalleryAdapter(this,
				discoverInfo.getBanners());

		discoverMainGallery.setAdapter(discoverGalleryAdapter);

		LinearLayout discoveryGroupContainer = (LinearLayout) findViewById(R.id.tab_discovery_group_container);
		// The container is rebuilt on every call. Child 0 is the shake banner and group i sits at
		// child i + 1, which onActivityResult relies on.
		discoveryGroupContainer.removeAllViews();

		ImageView toShake = new ImageView(this);
		toShake.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, ImageDownloader.metrics.widthPixels*102/640));
		toShake.setImageResource(R.drawable.discover_shake_banner);

		// With no banners the shake banner stays in the container but is hidden, so the group
		// offset of one child still holds.
		if (discoverInfo == null || discoverInfo.getBanners().size() == 0)
		{
			toShake.setVisibility(View.GONE);
		}

		toShake.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Main.this, Shake.class);
				Main.this.startActivity(intent);
			}
		});
		discoveryGroupContainer.addView(toShake);

		if (discoverInfo.getGroups().size() > 0) {
			for (int i = 0; i < discoverInfo.getGroups().size(); i++) {
				final VoDiscoverGroup group = discoverInfo.getGroups().get(i);

				View groupView = mInflater.inflate(
						R.layout.discovery_group_list_item, null);

				TextView groupTitle = (TextView) groupView
						.findViewById(R.id.discover_group_title);
				TextView groupSubTitle = (TextView) groupView
						.findViewById(R.id.discover_group_subtitle);
				final ImageView groupImg = (ImageView) groupView
						.findViewById(R.id.discover_group_img);
				// The tags carry the rounded-corner flag and the target size in pixels as strings:
				// 55 dp each way, so density 1.5 gives "82".
				groupImg.setTag(R.id.tag_need_corner_bitmap,
						getString(R.string.cornered));
				groupImg.setTag(R.id.tag_image_width, (int) (55 * ImageDownloader.metrics.density)+"");
				groupImg.setTag(R.id.tag_image_height, (int) (55 * ImageDownloader.metrics.density)+"");
				ToggleButton groupIsStar = (ToggleButton) groupView
						.findViewById(R.id.discover_group_star);

				groupIsStar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// The toggle has already flipped when this runs. The server call runs on a
						// worker thread; if it fails, the check state is restored to its previous
						// value.
						final boolean favorite = ((ToggleButton) v).isChecked();
						new Thread(new Runnable() {
							public void run() {
								final boolean done = favorite ? api.favoriteTopic(group.getId()) : api.unfavoriteTopic(group.getId());
								runOnUiThread(new Runnable() {
									public void run() {
										if (favorite)
										{
											if (done)
											{
												mainToast.setText(R.string.favorited);
												mainToast.show();
											} else
											{
												((ToggleButton) v).setChecked(false);

												mainToast.setText(R.string.fav_failed);
												mainToast.show();
											}
										} else
										{
											if (done)
											{
												mainToast.setText(R.string.unfavorited);
												mainToast.show();
											} else
											{
												((ToggleButton) v).setChecked(true);

												mainToast.setText(R.string.unfav_failed);
												mainToast.show();
											}
										}
									}
								});
							}
						}).start();
					}
				});
				// Tapping a group opens SubGroup for a result; the favorite changes made there
				// come back in onActivityResult.
				groupView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Main.this, SubGroup.class);
						Bundle bundle = new Bundle();
						bundle.putString("topicId", group.getId());
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTIVITY_REQUESTCODE_SUBGROUP);
					}
				});

				groupTitle.setText(group.getName());

				if (group.getTopics() != null && group.getTopics().size() > 0) {
					groupSubTitle.setVisibility(View.VISIBLE);

					// The subtitle joins up to two topic names with two spaces and adds the "more"
					// string when there are more; topics A, B and C give "A  B  " followed by that
					// string.
					String subTitleString = group.getTopics().get(0).getName();

					if (group.getTopics().size() > 1)
						subTitleString += "  "
								+ group.getTopics().get(1).getName();
					if (group.getTopics().size() > 2)
						subTitleString += "  " + getString(R.string.more);
					groupSubTitle.setText(subTitleString);
				}

				// The default image shows until the download replaces it.
				groupImg.setImageResource(R.drawable.default_image_110);
				if (imageDownloader == null)
					imageDownloader = new ImageDownloader(this);
				imageDownloader.download(
						ZhiYueAPI.generateImageUrl(
								group.getImageId(), "2"),
						groupImg);

				// The star is set after its click listener is attached; setChecked does not fire
				// an OnClickListener, so no server call results.
				if (group.isStar()) {
					groupIsStar.setChecked(true);
				} else {
					groupIsStar.setChecked(false);
				}

				discoveryGroupContainer.addView(groupView);
			}
		}
	}

	/**
	 * Appends one row per topic to the container without clearing it, so successive "more" pages
	 * accumulate.
	 */
	private void displayDiscoveryTopics(LinearLayout container, ArrayList<VoTopic> theTopics)
	{
		for (final VoTopic ahotTopic : theTopics)
		{
			LinearLayout topicLayout = (LinearLayout) mInflater.inflate(
					R.layout.discovery_more_list_item, null);

			ImageView hotTopicImg = (ImageView) topicLayout.findViewById(R.id.discover_more_img);
			hotTopicImg.setTag(R.id.tag_need_corner_bitmap,
					getString(R.string.cornered));
			// Same size tags as the group rows, at 45 dp.
			hotTopicImg.setTag(R.id.tag_image_width, (int) (45 * ImageDownloader.metrics.density)+"");
			hotTopicImg.setTag(R.id.tag_image_height, (int) (45 * ImageDownloader.metrics.density)+"");
			TextView hotTopicName = (TextView) topicLayout.findViewById(R.id.discover_more_title);
			ToggleButton topicIsStar = (ToggleButton) topicLayout.findViewById(R.id.discover_more_star);
			
			imageDownloader.download(
					ZhiYueAPI.generateImageUrl(ahotTopic.getImageId(), "2"),
					hotTopicImg);
			
			hotTopicName.setText(ahotTopic.getName());
			
			if (ahotTopic.isStar())
				topicIsStar.setChecked(true);
			else
				topicIsStar.setChecked(false);
			topicIsStar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// Same optimistic flow as the group stars: the toggle has already flipped, and
					// a failed call flips it back on the UI thread.
					final boolean favorite = ((ToggleButton) v).isChecked();
					new Thread(new Runnable() {
						public void run() {
							final boolean done = favorite ? api.favoriteTopic(ahotTopic.getId()) : api.unfavoriteTopic(ahotTopic.getId());
							runOnUiThread(new Runnable() {
								public void run() {
									if (favorite)
									{
										if (done)
										{
											mainToast.setText(R.string.favorited);
											mainToast.show();
										} else
										{
											((ToggleButton) v).setChecked(false);
	
											mainToast.setText(R.string.fav_failed);
											mainToast.show();
										}
									} else
									{
										if (done)
										{
											mainToast.setText(R.string.unfavorited);
											mainToast.show();
										} else
										{
											((ToggleButton) v).setChecked(true);
	
											mainToast.setText(R.string.unfav_failed);
											mainToast.show();
										}
									}
								}
							});
						}
					}).start();
				}
			});
			topicLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the topic with its id, name and image id.
					Intent intent = new Intent(Main.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", ahotTopic.getId());
					bundle.putString("topicName", ahotTopic.getName());
					bundle.putString("topicImageId", ahotTopic.getImageId());
					intent.putExtras(bundle);
					Main.this.startActivity(intent);
				}
			});
		
			container.addView(topicLayout);
		}

	
	}

	/**
	 * Unchecks every subtab and hides every part, then shows the chosen one and loads its data
	 * unless it is already cached. A null argument shows recommendations without loading.
	 */
	private void setDiscoveryTabSelected(ToggleButton discoveryTab)
	{
		discoveryTabRecommendations.setChecked(false);
		discoveryTabRecent.setChecked(false);
		discoveryTabHot.setChecked(false);
		discoveryParts1.setVisibility(View.GONE);
		discoveryParts2.setVisibility(View.GONE);
		discoveryParts3.setVisibility(View.GONE);
		
		if(discoveryTab == null){
			discoveryTabRecommendations.setChecked(true);
			discoveryParts1.setVisibility(View.VISIBLE);			
			
		}
		else{			
			discoveryTab.setChecked(true);
	
			if (discoveryTab.getId() == R.id.discover_tabbutton_recmmd)
			{
				discoveryParts1.setVisibility(View.VISIBLE);
				if (tabDiscoveryPageIndicator != null)
					tabDiscoveryPageIndicator.setVisibility(View.GONE);
	
				globalSetting.setDiscoveryTabLastSelected("0");
				
				// Cached recommendations are reused only when both banners and groups are
				// non-empty; otherwise they are fetched again.
				if(!(discoverInfo == null
					|| discoverInfo.getBanners().size() == 0
					|| discoverInfo.getGroups().size() == 0)){
					
					if (tabDiscoveryPageIndicator != null)
						tabDiscoveryPageIndicator.setVisibility(View.VISIBLE);				
					return;
				}
				
				
				showDialog(LOADING_DIALOG);
			
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						discoverInfo = api.getDiscoverInfo();
						tabDiscoveryRecmHandler.sendEmptyMessage(0);
					}
				}).start();
			}
			if (discoveryTab.getId() == R.id.discover_tabbutton_most)
			{
				discoveryParts2.setVisibility(View.VISIBLE);
				globalSetting.setDiscoveryTabLastSelected("1");
				// Hot topics count as cached once both the list and its adapter exist; the recent
				// subtab below uses the same rule.
				if(hotTopics!=null&&discoveryHotAdapter!=null)return;
				showDialog(LOADING_DIALOG);
			
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						hotTopics = api.getDiscoverHot("");
						discoveryHotHandler.sendEmptyMessage(0);
					}
				}).start();
			}
			if (discoveryTab.getId() == R.id.discover_tabbutton_recent)
			{
				discoveryParts3.setVisibility(View.VISIBLE);
				globalSetting.setDiscoveryTabLastSelected("2");
				if(recentTopics!=null&&discoveryRecentAdapter!=null)return;
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						recentTopics = api.getDiscoverRecent(
								"");
						
						discoveryRecentHandler.sendEmptyMessage(0);
					}
				}).start();
			}
			// Only a hint to the runtime after swapping the visible part.
			System.gc();
		}
		
	
		
	}

	/**
	 * Clears the highlight from all four tab buttons, then puts it on the given view.
	 */
	private void setTabButtonSelected(View v)
	{
		tabTopNewsButton.setBackgroundResource(0);
		tabFavoriteButton.setBackgroundResource(0);
		tabDiscoveryButton.setBackgroundResource(0);
		tabSettingButton.setBackgroundResource(0);

		v.setBackgroundResource(R.drawable.tab_bar_selected_button_back_black);
	}

	/**
	 * Hides all four tabs and resets their icons, then shows the given tab and runs its own
	 * display or load step.
	 */
	private void setTabVisible(LinearLayout tab)
	{
		tabTopNews.setVisibility(View.GONE);
		tabFavorite.setVisibility(View.GONE);
		tabSetting.setVisibility(View.GONE);
		tabDiscovery.setVisibility(View.GONE);
		ImageView tabTopNewsImg = (ImageView) findViewById(R.id.tab_bar_button_home_img);
		ImageView tabSettingImg = (ImageView) findViewById(R.id.tab_bar_button_setting_img);
		ImageView tabFavoriteImg = (ImageView) findViewById(R.id.tab_bar_button_favorite_img);
		ImageView tabDiscoveryImg = (ImageView) findViewById(R.id.tab_bar_button_discovery_img);
		
		tabTopNewsImg.setImageResource(R.drawable.tab_bar_button_home);
		tabSettingImg.setImageResource(R.drawable.more);
		tabFavoriteImg.setImageResource(R.drawable.tab_bar_button_favorite);
		tabDiscoveryImg.setImageResource(R.drawable.tab_bar_button_discovery);

		tab.setVisibility(View.VISIBLE);
		System.gc();
		
		if (tab.getId() == R.id.tab_discovery)
		{	
			tabDiscoveryImg.setImageResource(R.drawable.tab_bar_button_discovery_light);
			displayDiscovery();
			
		}
		else if (tab.getId() == R.id.tab_favorite)
		{
			tabFavoriteImg.setImageResource(R.drawable.tab_bar_button_favorite_light);
			
			displayFavorites();
		}
		else if (tab.getId() == R.id.tab_topnews)
		{
			tabTopNewsImg.setImageResource(R.drawable.tab_bar_button_home_light);
			// This reload always refetches channels and resets curChannelId to the first channel,
			// unlike the loader in onCreate.
			if(currentArticles==null||currentArticles.size()<1){
				
				showDialog(LOADING_DIALOG);
				
				new Thread(new Runnable(){

					@Override
					public void run() {
						channels = api.getChannels();
						if(channels != null && (channels).size() > 0){
							curChannelId = channels.get(0).getId();
							currentArticles = api.getArticlesOfChannel(
									curChannelId);
						}							
						
						handler.sendEmptyMessage(0);
						
					}
					
				}).start();
			}
			else{
				// With articles loaded, a tap while already on top news returns to the first
				// article; coming from another tab keeps the current position.
				if (inTopnews)
					mainGallery.setSelection(0);					
			}
			inTopnews = true;
		}
		else if (tab.getId() == R.id.tab_setting)
		{
			tabSettingImg.setImageResource(R.drawable.more);
			// Cached vendors are shown at once, and the list refetched in the background is shown
			// again through settingBindorUnbindHandler.
			displayVendors();
			new Thread(new Runnable(){
				@Override
				public void run() {
					vendors = api.getVendors();
					settingBindorUnbindHandler.sendEmptyMessage(0);
				}
			
		}).start();
			
		}

	}
	
	/**
	 * Redraws the bind rows on the UI thread after a background vendor fetch.
	 */
	private Handler settingBindorUnbindHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			displayVendors();
		}
	};
	
	/**
	 * Sets each bind row from the vendor list: vendor "11" drives the tsina views and "12" the tqq
	 * views. Other vendor ids change nothing.
	 */
	private void displayVendors(){
		
		if (vendors == null||vendors.size()<0) return;

			for (VoVendor v : vendors){
				// A bound vendor shows its name and bound URL with the unbind background; an
				// unbound one hides them and shows the need-bind text.
				if(v.isBound())
				{
					if(v.getId().equals("11")){

						tsinaBind.setImageResource(R.drawable.setting_t_sina1);

						findViewById(R.id.setting_tsina_bind).setBackgroundResource(R.drawable.unbind);
						TextView tSinaName = (TextView) findViewById(R.id.setting_tsina_text_name);
						TextView tSinaUrl = (TextView) findViewById(R.id.setting_tsina_text_url);
						tSinaName.setText(v.getBindName());
						tSinaUrl.setText(v.getAuthBindedUrl());
						
						findViewById(R.id.setting_tsina_bind).setVisibility(View.VISIBLE);
						tSinaUrl.setVisibility(View.VISIBLE);
						tSinaName.setVisibility(View.VISIBLE);
						findViewById(R.id.setting_tsina_text_need_bind).setVisibility(View.GONE);

					}
					if(v.getId().equals("12")){
						
						tqqBind.setImageResource(R.drawable.setting_t_qq1);
						
						findViewById(R.id.setting_tqq_bind).setBackgroundResource(R.drawable.unbind);
						TextView tQQName = (TextView) findViewById(R.id.setting_tqq_text_name);
						TextView tQQUrl = (TextView) findViewById(R.id.setting_tqq_text_url);
						tQQName.setText(v.getBindName());
						tQQUrl.setText(v.getAuthBindedUrl());
						findViewById(R.id.setting_tqq_bind).setVisibility(View.VISIBLE);
						tQQName.setVisibility(View.VISIBLE);
						tQQUrl.setVisibility(View.VISIBLE);
						findViewById(R.id.setting_tqq_text_need_bind).setVisibility(View.GONE);
						
					}
				}
				else{
										
						if(v.getId().equals("11")){

							tsinaBind.setImageResource(R.drawable.setting_t_sina0);
							
							findViewById(R.id.setting_tsina_bind).setBackgroundResource(R.drawable.bind);
							findViewById(R.id.setting_tsina_text_name).setVisibility(View.GONE);
							findViewById(R.id.setting_tsina_text_url).setVisibility(View.GONE);
							findViewById(R.id.setting_tsina_bind).setVisibility(View.VISIBLE);
							findViewById(R.id.setting_tsina_text_need_bind).setVisibility(View.VISIBLE);
						}
						if(v.getId().equals("12")){
							
							tqqBind.setImageResource(R.drawable.setting_t_qq0);
							findViewById(R.id.setting_tqq_bind).setBackgroundResource(R.drawable.bind);
							findViewById(R.id.setting_tqq_text_name).setVisibility(View.GONE);
							findViewById(R.id.setting_tqq_text_url).setVisibility(View.GONE);
							findViewById(R.id.setting_tqq_bind).setVisibility(View.VISIBLE);
							findViewById(R.id.setting_tqq_text_need_bind).setVisibility(View.VISIBLE);
							
						}
					

				}

			}
	}
		
	/**
	 * Opens the full article at position in currentArticles, passing its id and a home_button flag
	 * of "1".
	 */
	public void readingArticle(int position)
	{
		Intent intent = new Intent(this, ArticleReading.class);
		Bundle bundle = new Bundle();
		bundle.putString("articleId", currentArticles.get(position).getId());
		bundle.putString("home_button", "1");
		
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Updates the caption and indicator for one article; with position past the end, the caption
	 * and indicator are hidden instead.
	 */
	public void displayArticle(int position)
	{
		if (position < currentArticles.size()) {
			TextView content_title = (TextView) findViewById(R.id.tab_topnews_content_title);
			findViewById(R.id.topnews_content_title_layout).setVisibility(View.VISIBLE);
			
			TextView content_date = (TextView) findViewById(R.id.tab_topnews_content_date);
			TextView content_source = (TextView) findViewById(R.id.tab_topnews_content_source);
			
			findViewById(R.id.tab_topnews_page_indicator_layout).setVisibility(
					View.VISIBLE);
			RelativeLayout page_indicator_container = (RelativeLayout) findViewById(R.id.tab_topnews_page_indicator_container);
			page_indicator_container.setVisibility(View.VISIBLE);

			Log.d("debug:", "debug: frame height" + findViewById(R.id.topnews_frame).getHeight());
			
			// Resets all ten dots, then highlights the dot computed for this article.
			for (int i = 0; i < 10; i++)
			{
				((ImageView) page_indicator_container.getChildAt(i))
						.setImageResource(R.drawable.page_control_point1);
			}

			int page_index = get_current_page_indicator_number(position,
					currentArticles.size());
			((ImageView) page_indicator_container.getChildAt(page_index))
					.setImageResource(R.drawable.page_control_point0);

			if (position >= 0 && position < currentArticles.size()) {
				
				VoArticleDetail curArticle = currentArticles.get(position);
				
				content_title.setText(curArticle.getTitle());
				
				// getArticleTime is in seconds, as a long, so the millisecond value cannot overflow.
				Date articleDate = new Date(
						curArticle.getArticleTime() * 1000);
				
				content_date.setText(
						new SimpleDateFormat("yyyy年MM月dd日")
								.format(articleDate));
				content_source.setText(curArticle.getSource().getName());

			}

			// On these four screen sizes the caption block is hidden and the indicator bar gets a
			// filled background instead.
			if
					(
					
					(ImageDownloader.metrics.widthPixels == 480 &&
					ImageDownloader.metrics.heightPixels == 800)
					||
					(ImageDownloader.metrics.widthPixels == 320 &&
					ImageDownloader.metrics.heightPixels == 480)
					||
					(ImageDownloader.metrics.widthPixels == 480 &&
					ImageDownloader.metrics.heightPixels == 854)
					||
					(ImageDownloader.metrics.widthPixels == 540 &&
					ImageDownloader.metrics.heightPixels == 960)
					

					) {
				findViewById(R.id.topnews_content_title_layout).setVisibility(View.GONE);
				findViewById(R.id.tab_topnews_page_indicator_layout)
						.setBackgroundResource(
								R.color.topnews_fill_indicator_backgroud);
			}

		} else {
			findViewById(R.id.topnews_content_title_layout).setVisibility(View.GONE);
			findViewById(R.id.tab_topnews_page_indicator_layout)
					.setVisibility(View.GONE);
			
		}		
		
	}

	/**
	 * Fetches on the calling thread. The old list is cleared first, which also empties any adapter
	 * still holding that object.
	 */
	public void displayArticlesOfChannel(String channelId) {
		if (currentArticles != null)
			currentArticles.clear();
		
		currentArticles = api.getArticlesOfChannel(channelId);
		
		curArticlePosition = 0;
		displayArticle(curArticlePosition);
	}

	/**
	 * Maps an article position to one of ten dots. Up to ten articles map one to one; with more,
	 * the first five keep their index, the last five map to dots 5 to 9, and everything between
	 * stays on dot 5.
	 */
	public static final int get_current_page_indicator_number(int position,
			int total) {
		int ret = position;

		final int TOTAL = 10;
		final int HALF_TOTAL = 5;

		if (total > TOTAL) {
			if (total > TOTAL) {
				if (position < HALF_TOTAL) {
					ret = position;
				} else if ((total - position) < (HALF_TOTAL + 1)) {
					ret = TOTAL - (total - position);
				} else {
					ret = HALF_TOTAL;
				}
			} else {
				ret = HALF_TOTAL;
			}
		}

		return ret;
	}

	/**
	 * Highlights one nav item. Selecting the current channel only returns to its first article;
	 * another channel is loaded in the background and rendered by handler.
	 */
	public void setSelectedNavButton(RelativeLayout sel_item) {
		ToggleButton sel_button = (ToggleButton) sel_item
				.findViewById(R.id.navbar_item_button);
		ImageView sel_img = (ImageView) sel_item
				.findViewById(R.id.navbar_item_selected_img);
		final String selectedChannelId = sel_item.getTag().toString();

		for (RelativeLayout nav_item : nav_item_buttons) {
			ToggleButton nav_button = (ToggleButton) nav_item
					.findViewById(R.id.navbar_item_button);
			ImageView nav_img = (ImageView) nav_item
					.findViewById(R.id.navbar_item_selected_img);

			nav_button.setChecked(false);
			nav_button.setTextColor(getResources().getColor(
					R.color.nav_button_nonselected));
			nav_img.setVisibility(View.INVISIBLE);
		}

		sel_button.setTextColor(getResources().getColor(
				R.color.nav_button_selected));
		sel_button.setChecked(true);
		sel_img.setVisibility(View.VISIBLE);

		if (curChannelId.equals(selectedChannelId)) {
			if (curArticlePosition != 0) {
				curArticlePosition = 0;
				mainGallery.setSelection(curArticlePosition);
				displayArticle(curArticlePosition);
			}
		} else {
			curChannelId = selectedChannelId;

			showDialog(LOADING_DIALOG);
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{

					// Holding the activity's lock means one fetch-and-post runs at a time, so
					// whichever of several quick selections runs last sets currentArticles.
					synchronized (Main.this)
					{

						currentArticles = api.getArticlesOfChannel(
								selectedChannelId);

						handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}

	/**
	 * Fills the recommended topic slots in the view saved by showGalleryLast once topnewsRectopics
	 * is set.
	 */
	private Handler topnewsRectopicsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			galleryLastView.findViewById(R.id.rec_topics).setVisibility(
					View.VISIBLE);
			int[] topicImgs = { R.id.topnews_rectopic_image0,
					R.id.topnews_rectopic_image1, R.id.topnews_rectopic_image2,
					R.id.topnews_rectopic_image3, R.id.topnews_rectopic_image4,
					R.id.topnews_rectopic_image5, R.id.topnews_rectopic_image6,
					R.id.topnews_rectopic_image7, R.id.topnews_rectopic_image8 };

			int[] topicNames = { R.id.topnews_rectopic_text0,
					R.id.topnews_rectopic_text1, R.id.topnews_rectopic_text2,
					R.id.topnews_rectopic_text3, R.id.topnews_rectopic_text4,
					R.id.topnews_rectopic_text5, R.id.topnews_rectopic_text6,
					R.id.topnews_rectopic_text7, R.id.topnews_rectopic_text8 };

			// The layout has nine slots, so at most the first nine topics are shown.
			for (int i = 0; i < topnewsRectopics.size() && i < 9; i++) {
				final VoTopic recTopic = topnewsRectopics.get(i);
				ImageView topicImg = (ImageView) galleryLastView
						.findViewById(topicImgs[i]);
				topicImg.setTag(R.id.tag_need_corner_bitmap,
						getString(R.string.cornered));
				imageDownloader.download(ZhiYueAPI.generateImageUrl(
						recTopic.getImageId(), "1"), topicImg);

				TextView topicName = (TextView) galleryLastView
						.findViewById(topicNames[i]);
				topicName.setText(recTopic.getName());

				topicImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Main.this, Topic.class);
						Bundle bundle = new Bundle();
						bundle.putString("topicId", recTopic.getId());
						bundle.putString("topicName", recTopic.getName());
						intent.putExtras(bundle);
						Main.this.startActivity(intent);
					}
				});
				// The "more topics" link is wired inside the loop, so it only responds when at
				// least one topic was shown; it opens the discovery tab.
				galleryLastView.findViewById(R.id.topnews_check_more_topics)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								setTabVisible(tabDiscovery);
								setTabButtonSelected(tabDiscoveryButton);
							}
						});

			}
		}
	};

	/**
	 * Keeps the given view for the handler and hides its topic block until the topics arrive. It
	 * reuses refreshHotTopics when present, otherwise it fetches.
	 */
	public void showGalleryLast(View convertView) {

		galleryLastView = convertView;

		convertView.findViewById(R.id.rec_topics).setVisibility(View.INVISIBLE);

		if (topnewsRectopics == null) {
			if (refreshHotTopics != null) {
				topnewsRectopics = refreshHotTopics;
				topnewsRectopicsHandler.sendEmptyMessage(0);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The fetch is retried every 300 ms until the API returns a non-null list,
						// then the handler fills the view.
						while (topnewsRectopics == null) {
							topnewsRectopics = api.getDiscoverHot(
									"");
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						topnewsRectopicsHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		} else {
			topnewsRectopicsHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Wires the three favorite subtabs and their lists on first use, then reopens the subtab
	 * stored by SetFavTabSelected: "0" newest, "1" liked, "2" favorites.
	 */
	public void displayFavorites()
	{
		inTopnews = false;
		if(favouriteTabNewest == null){
			favouriteTabNewest = (Button) findViewById(R.id.tab_favourite_newest);
			favouriteTabNewest.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetFavTabSelected(favouriteTabNewest);
				}
			});
		}
		
		if(favouriteTabLike == null){
			favouriteTabLike = (Button) findViewById(R.id.tab_favourite_like);
			favouriteTabLike.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetFavTabSelected(favouriteTabLike);
				}
			});
		}
		
		if(favouriteTabFav == null){
			favouriteTabFav = (Button) findViewById(R.id.tab_favourite_favourite);
			favouriteTabFav.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetFavTabSelected(favouriteTabFav);
				}
			});
		}
		
		if(tabFavouriteNewestContent  == null){
			tabFavouriteNewestContent = (LinearLayout) findViewById(R.id.tab_favourite_newest_content);
		}
		
		if(tabFavouriteLikeContent  == null){
			tabFavouriteLikeContent = (LinearLayout) findViewById(R.id.tab_favourite_like_content);
		}
			
		if(tabFavouriteFavContent  == null){
			tabFavouriteFavContent = (LinearLayout) findViewById(R.id.tab_favourite_favourite_content);
		}
		
		if(refreshRecentsListener == null){
			refreshRecentsListener = new PullToRefreshListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					new Thread(new Runnable()
					{
						// The counts are fetched before posting.
						@Override
						public void run()
						{
							// A refresh always starts from the first page, offset "", and loads
							// counts for the rows before handing them over.
							favFreshRecentArticles = api.getMyArticles("");
							
							//get all articles counts						
							
							api.getArticlesCountsArray(favFreshRecentArticles);
							favFreshRecentHandler.sendEmptyMessage(0);
						}
					}).start();
				}
			};
		}
		
		
		if(refreshLikesListener == null){
			refreshLikesListener = new PullToRefreshListView.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							favRefreshLikedArticles = api.getArticlesILiked(
									"");	
							
							api.getArticlesCountsArray(favFreshRecentArticles);
							
							favRefreshLikeHandler.sendEmptyMessage(1);
						}
					}).start();
				}
			};
		}
		
		
		
		if(downloadMoreRecentsListener == null){
			downloadMoreRecentsListener = new PullToRefreshListView.OnDownloadMoreListener()
			{
				@Override
				public void onDownload()
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							String offset;
							
							if (favRecentArticles != null
									&& favRecentArticles.size() >= 1)
							{
								// Paging continues from the id of the last loaded article.
								VoRecentArticle myLastArticle = favRecentArticles.get(favRecentArticles.size() - 1);
								offset = myLastArticle.getId();
							} else
								offset = "";
							
							favMoreRecentArticles = api.getMyArticles(offset);
							

							//get all articles counts						
							
							if(favMoreRecentArticles!=null){
								
								api.getArticlesCountsArray(favMoreRecentArticles);
								favRecentMoreHandler.sendEmptyMessage(0);
							}
							else
							{
								// Message 101 only stops the loading footer, without the error
								// toast that errorNoContent shows for other messages.
								errorNoContent.sendEmptyMessageDelayed(101, 200);
							}
						}
					}).start();
				}
			};
		}
		
		
		if(downloadMoreLikesListener == null){
			downloadMoreLikesListener = new PullToRefreshListView.OnDownloadMoreListener()
			{
				@Override
				public void onDownload()
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							String offset;
							
							if (favLikedArticles != null
									&& favLikedArticles.size() >= 1)
							{
								
								// Liked articles page by count: with 20 loaded, the next request
								// uses offset "20".
								offset = favLikedArticles.size()+"";
							} else
								offset = "";
							favMoreLikedArticles = api.getArticlesILiked(offset);
							
							if(favMoreLikedArticles!=null&&favMoreLikedArticles.size()!=0){
								favMoreLikeHandler.sendEmptyMessage(0);
							}
							else{
								// An empty or failed page is posted after a 200 ms delay;
								// favMoreLikeHandler then only stops the footer.
								favMoreLikeHandler.sendEmptyMessageDelayed(0,200);	
							}
								
						}
					}).start();
				}
			};
		}
		
		// The recent list gets both pull-to-refresh and load-more when first found.
		if(favoriteRecentList == null){
			favoriteRecentList = (PullToRefreshListView) findViewById(R.id.tab_favorite_newest_list_container);
			
			favoriteRecentList.setOnRefreshListener(refreshRecentsListener);
			favoriteRecentList.setOnDownloadMore(downloadMoreRecentsListener);
		}
		
		if(favoritesLikeList == null)
			favoritesLikeList = (ListView) findViewById(R.id.tab_favorite_like_list_container);
		
		if(favoritesFavContainer == null)
			favoritesFavContainer = (ListView) findViewById(R.id.tab_favorite_favourite_list_container);
		
		if(imageDownloader==null)
			imageDownloader = new ImageDownloader(this);
		
		
		String lastSelected = globalSetting.getFavoriteTabLastSelected();
		if (lastSelected.equals("0"))
			SetFavTabSelected(favouriteTabNewest);
		else if (lastSelected.equals("1"))
			SetFavTabSelected(favouriteTabLike);
		else if (lastSelected.equals("2"))
			SetFavTabSelected(favouriteTabFav);
	}

	/**
	 * Shows one favorite subtab and loads its data unless it is cached. A null argument selects
	 * the newest subtab without showing the loading dialog.
	 */
	protected void SetFavTabSelected(Button favouriteButton)
	{		
		if(favouriteButton == null|| favouriteButton.getId() == R.id.tab_favourite_newest){
			favouriteTabNewest.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.favorites_recent1));
			favouriteTabLike.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.favorites_liked0));
			favouriteTabFav.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.favorites_items0));

			// The list stays hidden until data is known to exist; displayFavRecent shows it only
			// when there are rows.
			favoriteRecentList.setVisibility(View.INVISIBLE);
			tabFavouriteNewestContent.setVisibility(View.VISIBLE);
			tabFavouriteLikeContent.setVisibility(View.GONE);
			tabFavouriteFavContent.setVisibility(View.GONE);

			findViewById(R.id.refresh_favorite_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.favorite_offline_layout).setVisibility(View.VISIBLE);
			

			findViewById(R.id.refresh_favorite_layout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					showDialog(LOADING_DIALOG);
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							favFreshRecentArticles = api.getMyArticles("");
							
							api.getArticlesCountsArray(favFreshRecentArticles);
							favFreshRecentHandler.sendEmptyMessage(0);
						}
					}).start();
				}
				
			});
			
			findViewById(R.id.favorite_offline_layout).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// Once the service is bound, startOffline is called directly. Otherwise the
					// service class named in a string resource is bound, and onServiceConnected
					// starts the download.
					if(mBound&&mService!=null){
						mService.startOffline();
					}else{
					Intent intent;
					try {
						intent = new Intent(Main.this, Class.forName(getString(R.string.offline_service_class_name)));
						bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					}
					
					Toast.makeText(Main.this,R.string.offline_start, Toast.LENGTH_SHORT).show();
				}
				
			});
			
			
			globalSetting.setFavoriteTabLastSelected("0");
			
			if(favRecentArticles!=null&&favoriteRecentAdapter!=null)
			{
				favoriteRecentList.setVisibility(View.VISIBLE);				
			}
				
			else
			{
				if(favouriteButton!=null)
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The first page comes from the no-argument overload. A null result is
						// reported through errorNoContent and leaves the list hidden.
						ArrayList<VoRecentArticle> tmp =  api.getMyArticles();
						if (tmp == null)
						{
							errorNoContent.sendEmptyMessage(0);
						}
						else
						{
							// A new page is appended when a list already exists, otherwise it
							// becomes the list.
							if(favRecentArticles!=null)
								favRecentArticles.addAll(tmp);
							else
								favRecentArticles = tmp;
							
							// Counts are loaded for the whole list before the UI thread shows it.
							api.getArticlesCountsArray(favRecentArticles);
							
							
							favRecentHandler.sendEmptyMessage(0);
						}
					}
				}).start();
				
			}
		 }
		 else{
				if (favouriteButton.getId() == R.id.tab_favourite_like) {
					favouriteTabNewest.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.favorites_recent0));
					favouriteTabLike.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.favorites_liked1));
					favouriteTabFav.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.favorites_items0));

					favoritesLikeList.setVisibility(View.INVISIBLE);
					tabFavouriteNewestContent.setVisibility(View.GONE);
					tabFavouriteLikeContent.setVisibility(View.VISIBLE);
					tabFavouriteFavContent.setVisibility(View.GONE);

					findViewById(R.id.refresh_favorite_layout).setVisibility(
							View.GONE);
					findViewById(R.id.favorite_offline_layout).setVisibility(
							View.GONE);
					
					globalSetting.setFavoriteTabLastSelected("1");
					
					if(favLikedArticles!=null&&favoriteLikeAdapter!=null)
					{
						favoritesLikeList.setVisibility(View.VISIBLE);				
					}
					else
					{
						if(favouriteButton!=null)
						showDialog(LOADING_DIALOG);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								ArrayList<VoArticleDetail>  tmp =api.getArticlesILiked("");
								if (tmp == null)
								{
									errorNoContent.sendEmptyMessage(0);
								}
								else
								{
									// A new page becomes the liked list when none exists,
									// otherwise it is appended.
									if(favLikedArticles==null)
										favLikedArticles = tmp;
									else
										favLikedArticles.addAll(tmp);
									favLikeHandler.sendEmptyMessage(0);									
								}
							}
						}).start();
					}
				}
				if (favouriteButton.getId() == R.id.tab_favourite_favourite) 
				{
					favouriteTabNewest.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.favorites_recent0));
					favouriteTabLike.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.favorites_liked0));
					favouriteTabFav.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.favorites_items1));

					tabFavouriteNewestContent.setVisibility(View.GONE);
					tabFavouriteLikeContent.setVisibility(View.GONE);
					tabFavouriteFavContent.setVisibility(View.VISIBLE);

					findViewById(R.id.refresh_favorite_layout).setVisibility(
							View.GONE);
					findViewById(R.id.favorite_offline_layout).setVisibility(
							View.GONE);
					
					globalSetting.setFavoriteTabLastSelected("2");
					// Favorites are reloaded unless both the list and its adapter exist and the
					// stored newest flag is "1". The old rows are cleared first, so the list shows
					// empty while the load runs.
					if (favorites == null || favoritesAdapter == null|| !(globalSetting.getFavoriteTopicIsNewest().equals("1")))
					{	
						if(favorites!=null&&favoritesAdapter!=null){
							favorites.clear();
							favoritesAdapter.notifyDataSetChanged();
						}
						
						showDialog(LOADING_DIALOG);
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								ArrayList<VoFavorite>  tmp =api.getFavorites();
								if (tmp == null)
								{
									errorNoContent.sendEmptyMessage(0);
								}
								else
								{
									if(favorites==null)
										favorites = tmp;
									else
										favorites.addAll(tmp);
									
									favFavHandler.sendEmptyMessage(0);

								}
							}
						}).start();
					}
				}
		}
	}
	/**
	 * Shows the recent list only when it has rows. It re-arms load-more and creates the adapter
	 * once, later only notifying it.
	 */
	public void displayFavRecent(){
		
		
		if(favRecentArticles!=null&&favRecentArticles.size()>0)
			favoriteRecentList.setVisibility(View.VISIBLE);
		else
			favoriteRecentList.setVisibility(View.GONE);
		
		favoriteRecentList.setOnDownloadMore(downloadMoreRecentsListener);
		
		if (favoriteRecentAdapter == null) {
			favoriteRecentAdapter = new FavoriteRecentListAdapter(
					Main.this, favRecentArticles);
			favoriteRecentList.setAdapter(favoriteRecentAdapter);
			
		}
		else
			favoriteRecentAdapter.notifyDataSetChanged();
		
		// Moves to row 1 after each display, as the other pull-to-refresh lists here do.
		favoriteRecentList.setSelection(1);
	}
	
	public void displayFavRecentMore(){
		
		// favMoreRecentArticles is not null here, because the download listener posts only when it
		// is not null.
		favRecentArticles.addAll(favMoreRecentArticles);
		favoriteRecentAdapter.notifyDataSetChanged();
		// A page of fewer than five rows ends paging; for example, three new rows remove the
		// load-more listener.
		if (favMoreRecentArticles == null
				|| favMoreRecentArticles.size() < 5)
		{
			favoriteRecentList.removeOnDownloadMore();
		}
	}
	
	/**
	 * An empty favorites list shows the no-favorites image; otherwise the adapter is created once
	 * and later only notified.
	 */
	public void displayFavFav(){
		
		if(favorites.size()==0){						
			findViewById(R.id.image_has_no_favorites).setVisibility(View.VISIBLE);		
		}
		else{
			findViewById(R.id.image_has_no_favorites).setVisibility(View.GONE);
			
			if(favorites!=null&&favorites.size()>0){
				if (favoritesAdapter == null){
					favoritesAdapter = new FavoritesAdapter(Main.this, favorites);
					favoritesFavContainer.setAdapter(favoritesAdapter);
				}
				else
					favoritesAdapter.notifyDataSetChanged();				
			}
			
		}
	}

	private Handler favRecentHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}

			displayFavRecent();
		}
	};

	/**
	 * Stops the load-more footer before appending the page.
	 */
	private Handler favRecentMoreHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			favoriteRecentList.onDownloadComplete();
			displayFavRecentMore();
		}
	};
	
	private Handler favFreshRecentHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			// A null or empty refresh keeps the current rows; only the refresh animation ends.
			if(favFreshRecentArticles!=null&&favFreshRecentArticles.size()>0)
			{
				if (favRecentArticles == null)
				{
					// The first load failed, so the refreshed rows become the list and get their
					// adapter.
					favRecentArticles = favFreshRecentArticles;
					displayFavRecent();
				}
				else
				{
					favRecentArticles.clear();
				
					favRecentArticles.addAll(favFreshRecentArticles);

					favoriteRecentAdapter.notifyDataSetChanged();
				}
			}
			
			favoriteRecentList.onRefreshComplete();
			
			// Load-more is re-armed after each refresh, since a refresh can follow a page that
			// ended paging.
			favoriteRecentList.setOnDownloadMore(downloadMoreRecentsListener);
			
			favFreshRecentArticles = null;
		}
	};
	
	private Handler favLikeHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			
			favoritesLikeList.setVisibility(View.VISIBLE);
			// Pull-to-refresh is enabled only when some liked articles exist; load-more is always
			// armed.
			if(favLikedArticles.size()>0)
				((PullToRefreshListView)favoritesLikeList).setOnRefreshListener(refreshLikesListener);
			((PullToRefreshListView)favoritesLikeList).setOnDownloadMore(downloadMoreLikesListener);
			
			// The adapter is created once and flagged with setFromLike; later loads only notify
			// it.
			if(favoriteLikeAdapter==null){
				favoriteLikeAdapter = new ArticlesListAdapter(Main.this,
						favLikedArticles);
				((ArticlesListAdapter)favoriteLikeAdapter).setFromLike();
				favoritesLikeList.setAdapter(favoriteLikeAdapter);
			}				
			else
				favoriteLikeAdapter.notifyDataSetChanged();
			favoritesLikeList.setSelection(1);
		}
	};
	
	private Handler favRefreshLikeHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			((PullToRefreshListView)favoritesLikeList).onRefreshComplete();
			// A non-empty refresh replaces the liked rows in place and re-arms load-more.
			if(favRefreshLikedArticles!=null&&favRefreshLikedArticles.size()>0)
			{
				favLikedArticles.clear();
				
				favLikedArticles.addAll(favRefreshLikedArticles);

				favoriteLikeAdapter.notifyDataSetChanged();
				
				favoritesLikeList.setSelection(1);
				((PullToRefreshListView)favoritesLikeList).setOnDownloadMore(downloadMoreLikesListener);

			}
		}
	};
	

	private Handler favMoreLikeHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			if(favMoreLikedArticles!=null&&favMoreLikedArticles.size()>0)
			{
				favLikedArticles.addAll(favMoreLikedArticles);
				
				// A page of fewer than 20 rows ends paging; for example, 13 new rows remove the
				// listener.
				if(favMoreLikedArticles.size()<20)
					((PullToRefreshListView)favoritesLikeList).removeOnDownloadMore();
				
				favoriteLikeAdapter.notifyDataSetChanged();
			}
			
			((PullToRefreshListView)favoritesLikeList).onDownloadComplete();
			
		}
	};

	
	private Handler favFavHandler = new Handler()
	 {
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
		
			displayFavFav();
		}
	};
	
	/**
	 * Builds the update prompt around latestVersion: its change notes are loaded as HTML, "yes"
	 * opens its APK URL and "no" only closes the prompt.
	 */
	public Dialog getUpdateDialog() {
		Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialog_appupdate);

		dialog.setTitle(R.string.new_version_found);
		
		WebView changesDesc = (WebView) dialog.findViewById(R.id.appupdate_changes);
		// The change notes are HTML text, loaded with an empty base URL.
		changesDesc.loadDataWithBaseURL("", latestVersion.getChanges(), "text/html", "utf-8", null);

		Button yesButton = (Button) dialog.findViewById(R.id.appupdate_yes);
		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The APK URL goes to whichever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(latestVersion.getAPKUrl()));
				startActivity(intent);

				dismissDialog(APP_UPDATE);
			}
		});
		Button noButton = (Button) dialog.findViewById(R.id.appupdate_no);
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog(APP_UPDATE);
			}
		});
		return dialog;
	}
	
	/**
	 * Ids for showDialog, all distinct from each other and from APP_UPDATE.
	 */
	private final int SETTING_SHARE_SINA = 41;
	private final int SETTING_SHARE_QQ = 42;
	private final int LOADING_DIALOG = 1;
	private final int CUSTOM_CHANNEL_ORDER = 2;

	
	/**
	 * Dialog for the tqq binding: unbind resets the row to unbound, bind-new opens the vendor's
	 * auth URL, and close only dismisses it.
	 */
	public Dialog getSettingQQDialog()
	{
		Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_qq_dialog);

		TextView unbind = (TextView) dialog.findViewById(R.id.setting_qq_unbound);
		unbind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The unbind call runs on the UI thread while the text is unclickable.
				v.setClickable(false);
				api.unbind("12");
				v.setClickable(true);

				Toast.makeText(Main.this, R.string.binding_deleted, Toast.LENGTH_LONG).show();

				tqqBind.setImageResource(R.drawable.setting_t_qq0);

				findViewById(R.id.setting_tqq_bind).setBackgroundResource(R.drawable.bind);
				findViewById(R.id.setting_tqq_text_name).setVisibility(View.GONE);
				findViewById(R.id.setting_tqq_text_url).setVisibility(View.GONE);
				findViewById(R.id.setting_tqq_text_need_bind).setVisibility(View.VISIBLE);

				globalSetting.setQQTSelected("0");

				dismissDialog(SETTING_SHARE_QQ);
			}
		});

		TextView bindnew = (TextView) dialog.findViewById(R.id.setting_qq_bindnew);
		bindnew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The vendor list is fetched again on the UI thread, and nothing happens if vendor
				// "12" is not in it.
				ArrayList<VoVendor> vendors = api.getVendors();
				
				if (vendors != null && vendors.size() > 0)
				{
					VoVendor qqVendor = null;
					for (VoVendor vendor : vendors)
					{
						if (vendor.getId().equals("12"))
						{
							qqVendor = vendor;
							break;
						}
					}
					if (qqVendor == null)
						return;
					dismissDialog(SETTING_SHARE_QQ);

					Intent intent = new Intent(Main.this, InternalBrowser.class);
					intent.putExtra("url", qqVendor.getAuthUrl());
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDQQ);
				}
			}
		});

		TextView closeqq = (TextView) dialog.findViewById(R.id.setting_qq_close);
		closeqq.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissDialog(SETTING_SHARE_QQ);
			}
		});

		return dialog;
	}

	/**
	 * Same dialog as the tqq one, for vendor "11" and the tsina row.
	 */
	public Dialog getSettingSinaDialog()
	{
		Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.setting_sina_dialog);

		TextView unbind = (TextView) dialog.findViewById(R.id.setting_sina_unbound);
		unbind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setClickable(false);
				api.unbind("11");
				v.setClickable(true);

				Toast.makeText(Main.this, R.string.binding_deleted, Toast.LENGTH_LONG).show();

				tsinaBind.setImageResource(R.drawable.setting_t_sina0);

				findViewById(R.id.setting_tsina_bind).setBackgroundResource(R.drawable.bind);
				findViewById(R.id.setting_tsina_text_name).setVisibility(View.GONE);
				findViewById(R.id.setting_tsina_text_url).setVisibility(View.GONE);
				findViewById(R.id.setting_tsina_text_need_bind).setVisibility(View.VISIBLE);

				globalSetting.setSinaTSelected("0");

				dismissDialog(SETTING_SHARE_SINA);
			}
		});

		TextView bindnew = (TextView) dialog.findViewById(R.id.setting_sina_bindnew);
		bindnew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<VoVendor> vendors = api.getVendors();

				if (vendors != null && vendors.size() > 0)
				{
					VoVendor sinaVendor = null;
					for (VoVendor vendor : vendors)
					{
						if (vendor.getId().equals("11"))
						{
							sinaVendor = vendor;
							break;
						}
					}
					if (sinaVendor == null)
						return;

					dismissDialog(SETTING_SHARE_SINA);

					Intent intent = new Intent(Main.this, InternalBrowser.class);
					intent.putExtra("url", sinaVendor.getAuthUrl());
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDSINA);
				}
			}
		});

		TextView closesina = (TextView) dialog.findViewById(R.id.setting_sina_close);
		closesina.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissDialog(SETTING_SHARE_SINA);

			}
		});

		return dialog;
	}
	
	

	/**
	 * Dialog for reordering channels: save stores the order shown by dragAdapter, cancel only
	 * closes it. The list itself is filled in onPrepareDialog.
	 */
	public Dialog getChannelOrderDialog() {

		Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.channel_order);
		
		Button saveOrderButton = (Button)dialog.findViewById(R.id.channel_order_save);
		saveOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChannelOrder();
				dismissDialog(CUSTOM_CHANNEL_ORDER);
			}
		});
		
		Button cancelButton = (Button)dialog.findViewById(R.id.channel_order_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(CUSTOM_CHANNEL_ORDER);
			}
		});

		return dialog;

	}
	
	/**
	 * Moves a dragged channel in the adapter, then redraws the visible rows so they show the new
	 * order.
	 */
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			dragAdapter.onDrop(from, to);
			channelList.invalidateViews();
		}
	};

	/**
	 * Drops a row from the adapter, then redraws the visible rows.
	 */
	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			dragAdapter.onRemove(which);
			channelList.invalidateViews();
		}
	};
	
	private DragListener mDragListener = new DragListener() {

		// Color shown behind a row while it is dragged.
		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;

		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// The row's own color is saved on start and restored on stop, and any row icon is
			// hidden for the duration.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView) itemView
					.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView) itemView
					.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Stores the adapter's order through the API on the UI thread, then reloads channels and the
	 * first channel's articles in the background and lets handler rebuild the nav bar.
	 */
	private void saveChannelOrder() {
		ArrayList<VoChannel> orderedChannels = dragAdapter.getOrderedChannels();
		
		showDialog(LOADING_DIALOG);
		
		api.storeCustomChannels(orderedChannels);
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				channels = api.getChannels();
				// The first channel of the stored order becomes the selection, even when another
				// channel was showing before.
				if(channels != null && channels.size() > 0) { // show the first channel
					if(!curChannelId.equals(channels.get(0).getId())) {
						curChannelId = channels.get(0).getId();	
					}
					
					currentArticles = api.getArticlesOfChannel(curChannelId);
					// The flag is set before the post, so handler sees it when the message
					// arrives.
					needReOrderChannelsNavbar = true;
				}
				handler.sendEmptyMessage(0);
			}
			
		}).start();
	}
	
	/**
	 * Builds each managed dialog once by id; Android keeps it and calls onPrepareDialog before
	 * each later show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case APP_UPDATE:
			dialog = getUpdateDialog();
			break;
		case SETTING_SHARE_QQ:
			dialog = getSettingQQDialog();
			break;
		case SETTING_SHARE_SINA:
			dialog = getSettingSinaDialog();
			break;
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getResources().getText(R.string.Loading));
			break;
		case CUSTOM_CHANNEL_ORDER:
			dialog = getChannelOrderDialog();
			break;

		}

		return dialog;
	}
	
	/**
	 * Only the channel order dialog needs per-show setup; the other ids are left as built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case LOADING_DIALOG:
			
			break;
		case SETTING_SHARE_QQ:
			
			break;
		case SETTING_SHARE_SINA:
			
			break;
		case CUSTOM_CHANNEL_ORDER:
			channelList = (ListView) dialog.findViewById(R.id.channelList);
			
			ArrayList<VoChannel> customallChannels = new ArrayList<VoChannel>();
			// The list starts with the current channel order and then appends any channel of
			// allChannels that contains does not find in it.
			customallChannels.addAll(channels);
			
			if (allChannels != null && allChannels.size() > 0) {
				for (VoChannel tempChannel : allChannels) {
					if (!customallChannels.contains(tempChannel))
						customallChannels.add(tempChannel);
				}
			}
			
			// A new adapter each time the dialog opens, so edits made before a cancel are
			// discarded.
			dragAdapter = new DragNDropAdapter(this,
					new int[] { R.layout.channel_order_list_item },
					new int[] { R.id.channel_order_list_item_text,
							R.id.channel_order_list_item_visible_check },
					customallChannels);

			channelList.setAdapter(dragAdapter);

			((DragNDropListView) channelList).setDropListener(mDropListener);
			((DragNDropListView) channelList).setRemoveListener(mRemoveListener);
			((DragNDropListView) channelList).setDragListener(mDragListener);
			break;

		case APP_UPDATE:
			break;
		}
	}

	/**
	 * Opens the system search with no initial query and reports it as handled.
	 */
	@Override
	public boolean onSearchRequested() {
		startSearch(null, false, null, false);
		
		return true;
	}
	
	/**
	 * Back always asks before finishing and reports the key as handled; other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ret = true;
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.quit)
					.setMessage(R.string.really_quit)
					.setPositiveButton(R.string.quit_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							 finish();
						}
					}).setNegativeButton(R.string.quit_no, null).show();
		} else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// CustomChannelOrder hands the reordered channels back in the static list; they are saved
		// and shown through the same path as the channel order dialog.
		if (requestCode == ACTIVITY_REQUESTCODE_CHANNEL_ORDER && resultCode == RESULT_OK)
		{
			dragAdapter = new DragNDropAdapter(this, null, null, channels);
			saveChannelOrder();
		}
		else if (requestCode == ACTIVITY_REQUESTCODE_BINDQQ)
		{
			// The icon switches to bound as soon as the browser reports success, and the vendors
			// are refetched either way to redraw the row.
			if (resultCode == RESULT_OK)
			{
				tqqBind.setImageResource(R.drawable.setting_t_qq1);
				findViewById(R.id.setting_tqq_bind).setBackgroundResource(R.drawable.unbind);
			}
				new Thread(new Runnable(){
					@Override
					public void run() {
						vendors = api.getVendors();
						settingBindorUnbindHandler.sendEmptyMessage(0);
					}
				}).start();
		}

		else if (requestCode == ACTIVITY_REQUESTCODE_BINDSINA)
		{
			if (resultCode == RESULT_OK)
			{
				tsinaBind.setImageResource(R.drawable.setting_t_sina1);
				findViewById(R.id.setting_tsina_bind).setBackgroundResource(R.drawable.unbind);
			}
			new Thread(new Runnable(){
				@Override
				public void run() {
					vendors = api.getVendors();
					settingBindorUnbindHandler.sendEmptyMessage(0);
				}
			}).start();
		} else if (requestCode == ACTIVITY_REQUESTCODE_SETTINGLISTMODE)
		{
			// Refreshes the list mode label from the stored value, using the same mapping as in
			// onCreate.
			if (globalSetting.getListMode().equals("0"))
			{
				settingListmodeLabelText.setText(R.string.listmode_never);
			} else if (globalSetting.getListMode().equals("1"))
			{
				settingListmodeLabelText.setText(R.string.listmode_alltime);
			} else if (globalSetting.getListMode().equals("2"))
			{
				settingListmodeLabelText.setText(R.string.listmode_3g);
			}
		} else if (requestCode == ACTIVITY_REQUESTCODE_SETTING_OFFLINE_COUNT)
		{
			settingOfflineCountText.setText(globalSetting.getOfflineArticlesCount());
		} else if(requestCode == ACTIVITY_REQUESTCODE_TOPICS){
			// Missing data or lists not yet loaded end up in the catch below, which leaves the
			// state as it is.
			try{
				Log.d("debug:", "debug: topicId " + data.getStringExtra("topicId") + " favorited " + data.getBooleanExtra("favorited", false));
			
				String topicId = data.getStringExtra("topicId");
				boolean favorited = data.getBooleanExtra("favorited", false);
				
				// An unfavorited topic is removed from the favorites list, a favorited one stays;
				// only the first match is handled.
				if(favorites!=null&&favoritesAdapter!=null)
					for(int i=0; i < favorites.size(); i++){
						if(favorites.get(i).getId().equals(topicId)){
							if(!favorited)
								favorites.remove(i);
							favoritesAdapter.notifyDataSetChanged();
							break;
						}
					}
				if(hotTopics!=null&&discoveryHotAdapter!=null)
					for(int i=0; i < hotTopics.size(); i++){
						if(hotTopics.get(i).getId().equals(topicId)){
							hotTopics.get(i).setStar(favorited);
							discoveryHotAdapter.notifyDataSetChanged();
							break;
						}
					}
				if(recentTopics!=null&&discoveryRecentAdapter!=null)
					for(int i=0; i < recentTopics.size(); i++){
						if(recentTopics.get(i).getId().equals(topicId)){
							recentTopics.get(i).setStar(favorited);
							discoveryRecentAdapter.notifyDataSetChanged();
							break;
						}
					}
				// Group i is at child i + 1, because child 0 is the shake banner.
				if(discoverInfo!=null)
					for(int i=0; i <discoverInfo.getGroups().size(); i++){
						if(discoverInfo.getGroups().get(i).getId().equals(topicId))
						{
							
							LinearLayout discoveryGroupContainer = (LinearLayout) findViewById(R.id.tab_discovery_group_container);	
							if(discoveryGroupContainer.getChildCount()>i){
								View groupView = discoveryGroupContainer.getChildAt(i+1);
								ToggleButton groupIsStar = (ToggleButton) groupView.findViewById(R.id.discover_group_star);
								groupIsStar.setChecked(favorited);
							}								
							break;
						}
					}
				
			}catch(Exception e){
				/**if user not load topic tabs yet we get an exception*/
			}
							
		}else if(requestCode == ACTIVITY_REQUESTCODE_SUBGROUP){
			if(resultCode == Activity.RESULT_OK){
				// The extra holds entries separated by ";", each "id,flag", where only "true"
				// counts as favorited. "42,true;7,false" gives topic 42 starred and topic 7
				// unstarred, and entries of three characters or fewer are skipped.
				final String[] tmpf = data.getStringExtra("favoritedTopics").split(";");
				for(int j = 0; j <tmpf.length;j++)
					if(tmpf[j].length()>3)
					{
						String[] fp = tmpf[j].split(",");
						
						final String topicId = fp[0];
						boolean favorited;
						
						if(fp[1].equals("true"))
							favorited = true;
						else
							favorited = false;
						
						if(favorites!=null&&favoritesAdapter!=null)
							for(int i=0; i < favorites.size(); i++){
								if(favorites.get(i).getId().equals(topicId)){
									if(!favorited)
										favorites.remove(i);
									favoritesAdapter.notifyDataSetChanged();
									break;
								}
							}
						if(hotTopics!=null&&discoveryHotAdapter!=null)
							for(int i=0; i < hotTopics.size(); i++){
								if(hotTopics.get(i).getId().equals(topicId)){
									hotTopics.get(i).setStar(favorited);
									discoveryHotAdapter.notifyDataSetChanged();
									break;
								}
							}
						if(recentTopics!=null&&discoveryRecentAdapter!=null)
							for(int i=0; i < recentTopics.size(); i++){
								if(recentTopics.get(i).getId().equals(topicId)){
									recentTopics.get(i).setStar(favorited);
									discoveryRecentAdapter.notifyDataSetChanged();
									break;
								}
							}
						if(discoverInfo!=null)
							for(int i=0; i <discoverInfo.getGroups().size(); i++){
								if(discoverInfo.getGroups().get(i).getId().equals(topicId))
								{
									
									LinearLayout discoveryGroupContainer = (LinearLayout) findViewById(R.id.tab_discovery_group_container);	
									if(discoveryGroupContainer.getChildCount()>i){
										View groupView = discoveryGroupContainer.getChildAt(i+1);
										ToggleButton groupIsStar = (ToggleButton) groupView.findViewById(R.id.discover_group_star);
										groupIsStar.setChecked(favorited);
									}								
									break;
								}
							}
						
						
										
					}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that the settings tab button opens through openOptionsMenu.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch(item.getItemId()) {
		case R.id.menu_about:
			Intent intent = new Intent(Main.this, About.class);
			startActivity(intent);
			break;
		// Clears the same two cache folders as the settings row and reports through
		// clearCacheHandler.
		case R.id.menu_delete_cache:
			Toast.makeText(Main.this, R.string.cache_clearing,
					Toast.LENGTH_SHORT).show();
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						
					
						File root = new File(Environment.getExternalStorageDirectory(),
								getString(R.string.imageFolder));
						File article_root = new File(Environment.getExternalStorageDirectory(),
								getString(R.string.imageFolder).replace("zhiyue_images", "zhiyue_articles"));
						if (root.exists() ) {
							File[] files = root.listFiles();
							
							if(files!=null)
							for(File file:files)
							{
								file.delete();
							}
						}
						if (article_root.exists() ) {
							File[] files = article_root.listFiles();
							
							if(files!=null)
							for(File file:files)
							{
								file.delete();
							}
						}
		
						clearCacheHandler.sendEmptyMessage(0);
		
					} catch (Exception e) {
						clearCacheHandler.sendEmptyMessage(1);
					}
					
				}
				
			}).start();
			break;
			
		case R.id.menu_setting:
			// The settings tab is shown through the menu; leaving top news clears inTopnews.
			inTopnews = false;
			setTabVisible(tabSetting);
			setTabButtonSelected(tabSettingButton);
			break;
		case R.id.menu_offline:
			// Same start logic as the offline button in the favorites tab.
			if(mBound&&mService!=null){
				mService.startOffline();
			}else{
			try {
				intent = new Intent(Main.this, Class.forName(getString(R.string.offline_service_class_name)));
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			}
			Toast.makeText(Main.this,R.string.offline_start, Toast.LENGTH_SHORT).show();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Holds a favorite row's count, image, text and list position.
	 */
	static class ViewHolder {
		TextView favoriteCount;
		ImageView favoriteImg;
		TextView favoriteText;
		int position;
	}

	/**
	 * Holds a row's topic views and article views: content, image, liked count, release time,
	 * title, liked icon and source name.
	 */
	static class ViewHolder2 {
		TextView topicName;
		ImageView topicImg;

		TextView articleContent;
		ImageView articleImg;
		TextView articleLikedCount;
		TextView articleReleaseTime;
		TextView articleTitle;
		ImageView likedImg;
		TextView sourceName;
	}

	/**
	 * Ends a failed load: it always dismisses the loading dialog, then stops the recent footer for
	 * message 101 or shows the no-content toast for any other message.
	 */
	private Handler errorNoContent = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				
			}
			
			if(msg.what==101){
				favoriteRecentList.onDownloadComplete();
			}else{
				Toast.makeText(Main.this,getString(R.string.ErrorNoContent), Toast.LENGTH_LONG).show();		
			}

		}
	};
	
	
	
	/**
	 * Created in onCreate before any cache clearing can start.
	 */
	Handler clearCacheHandler;
	/**
	 * Set once the offline service connects, and called directly by later offline starts while
	 * mBound is true.
	 */
	ZhiYueOfflineService mService;
    boolean mBound = false;
    
	/**
	 * On connect, keeps the service and starts the offline download at once, since binding only
	 * happens when a start was requested.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, 
	            IBinder service) {
	        // bound to the offline service; start the offline download right away
	        LocalBinder binder = (LocalBinder) service;
	        mService = binder.getService();
	        mService.startOffline();
	        mBound = true;
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        // A lost connection clears mBound, so the next offline request binds again.
	        mBound = false;
	    }
	};
	
	@Override
	protected void onDestroy() {
		// unbindService throws when the connection was never bound, which the catch absorbs.
		try{
			if(mConnection!=null)
				unbindService(mConnection);
		}catch(Exception e){
		}

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to MobclickAgent; onResume forwards the resume, so the two calls
		// bracket each visible period.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
