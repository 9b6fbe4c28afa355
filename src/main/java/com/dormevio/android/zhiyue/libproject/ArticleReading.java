/*
 * Shows one article, whose id and title arrive as intent extras. onCreate wires the bottom-bar
 * buttons and then loads the article detail on a worker thread. The loader stores the result in
 * the shared article field and signals handler on the main thread. handler then renders the HTML
 * into a WebView, swapping in locally cached images, and builds up to three related-topic rows.
 * Like, reset and dislike calls run on worker threads and report to their own Handlers. Sharing
 * chains the target dialog, a share-text fetch, the edit dialog, shareArticle and finally
 * shareHandler. onActivityResult syncs comment counts, share bindings and topic stars returned by
 * child activities.
 */
package com.dormevio.android.zhiyue.libproject;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoActionResult;
import com.dormevio.android.zhiyue.libproject.data.VoArticleDetail;
import com.dormevio.android.zhiyue.libproject.data.VoTopic;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ArticleReading extends Activity {	
	/**
	 * Request codes let onActivityResult tell which child activity is returning, so each value
	 * must stay distinct from the others.
	 */
	private static final int ACTIVITY_REQUESTCODE_BINDQQ = 1;
	private static final int ACTIVITY_REQUESTCODE_BINDSINA = 2;
	private static final int ACTIVITY_REQUESTCODE_COMMENT = 3;
	private static final int ACTIVITY_REQUESTCODE_SHARE = 4;
	private static final int ACTIVITY_REQUESTCODE_TOPIC = 5;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. They are a separate id space from the request
	 * codes, so LOADING_DIALOG sharing the value 1 with a request code does not clash.
	 */
	private final int DIALOG_SHARE_EDIT_ID = 12;
	private final int DIALOG_SHARE_ID = 11;
	private final int LOADING_DIALOG = 1;
	
	private FrameLayout shareButton;
	private FrameLayout commentButton;
	private FrameLayout likeButton;
	private FrameLayout dislikeButton;
	private FrameLayout fontButton;
	private TextView likeCount;
	private TextView articleTitle;
	private Toast rarticleToast;
	private ZhiYueAPI api;
	private ImageView topicImage;
	
	/**
	 * Share text from the server, stored only when shareText returns result 0. onPrepareDialog and
	 * getShareEditDialog copy it into the edit box.
	 */
	private String shareText = "";
	
	/**
	 * Set to "11", "12" or "101" by the share dialog buttons. The send button passes it to
	 * shareArticle, and onPrepareDialog uses it to pick the edit dialog title.
	 */
	private String curShareTarget = "";
	
	/**
	 * Mirrors article.isLike() after loading and is updated by the like handlers. The like tap
	 * reads it on a worker thread to decide between likeArticle and resetArticle.
	 */
	private boolean haveLiked = false;
	private boolean haveDisliked = false;
	private String articleId;
	private String articleMainTitle;
	
	WebView content_web;
	private LayoutInflater mInflater;
	private TextView article_reading_tab_comment_count;
	/**
	 * Null until the loader thread returns, and it stays null if the load fails. Click listeners
	 * test it for null because a tap can arrive before loading finishes.
	 */
	private VoArticleDetail article;
	private VoActionResult shareResult;
	ImageDownloader imageDownloader;
	private ImageView firstShowedHelp;
	GlobalSettings globalSettings;
	/**
	 * The image prefetch thread checks this before each download. Once it is false, no further
	 * images are fetched after the current one.
	 */
	boolean downloadFlag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_reading);
		
		// This local instance serves only the offline-click bookkeeping below; handlers use the
		// globalSettings field instead.
		GlobalSettings globalSetting = new GlobalSettings(this);
		
		//detecting the article id and title and save it local.
		articleId = getIntent().getStringExtra("articleId");
		// The title is shown right away and later replaced by article.getTitle() once the detail
		// has loaded. Either extra may be null if the caller omitted it.
		articleMainTitle = getIntent().getStringExtra("title");
		
		mInflater = LayoutInflater.from(this);
		
		imageDownloader = new ImageDownloader(this);
		globalSettings = new GlobalSettings(this);
		
		rarticleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		articleTitle  = (TextView)findViewById(R.id.article_title);
		articleTitle.setText(articleMainTitle);
		
		topicImage = (ImageView)findViewById(R.id.topic_image);
		topicImage.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
		
		// The topic screen is opened for a result, so that onActivityResult can sync star state
		// when it comes back.
		topicImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (article != null) {
					Intent intent = new Intent(ArticleReading.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", article.getTopic().getId());
					bundle.putString("topicName", article.getTopic().getName());
					bundle.putString("topicImageId", article.getTopic().getImageId());
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_TOPIC);
				}
			}
		});
		
		findViewById(R.id.back_button_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.to_main_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts Main and then finishes, so this reader is not left on the back stack
				// beneath it.
				Intent intent = new Intent(ArticleReading.this, Main.class);
				startActivity(intent);
				finish();
			}
		});
		
		findViewById(R.id.center_area_to_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("debug:", "debug: sv clicked");
				// Tapping the center area jumps the article scroll view back to the top.
				ScrollView sv = (ScrollView) findViewById(R.id.article_scroll);
				sv.scrollTo(0, 0);
			}
		});
		
		shareButton = (FrameLayout) findViewById(R.id.article_reading_tab_share);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (article!=null) {
				
					Intent intent = new Intent(ArticleReading.this, ArticleShare.class);
					Bundle bundle = new Bundle();
					bundle.putString("articleId", article.getId());
					bundle.putString("ShareText", article.getShareText());
					bundle.putStringArrayList("imageIds", article.getImageIds());
					
					intent.putExtras(bundle);
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_SHARE);
				}
			}
			
		});
		
		commentButton = (FrameLayout) findViewById(R.id.article_reading_tab_comment);
		commentButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (article != null) {
					Intent intent = new Intent(ArticleReading.this, ArticleCommentList.class);
					intent.putExtra("articleId", article.getId());
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_COMMENT);
				}
			}
			
		});
		
		likeButton = (FrameLayout) findViewById(R.id.article_reading_tab_like);
		article_reading_tab_comment_count = (TextView) findViewById(R.id.article_reading_tab_comment_count);
		likeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (article!=null) {
					// The network call cannot run on the main thread, so a new thread is started
					// for each tap. The result goes back through a Handler as what 0 for success
					// and what 1 for failure. Those Handlers were created on the main thread, so
					// their UI updates run there.
					new Thread(new Runnable(){

						@Override
						public void run() {
							if (haveLiked == false) {
								if (api.likeArticle(articleId)) {
									likeArticleHandler.sendEmptyMessage(0);
								} else {
									likeArticleHandler.sendEmptyMessage(1);
								}
							} else {
								if (api.resetArticle(articleId)) {
									resetArticleHandler.sendEmptyMessage(0);
								} else {
									resetArticleHandler.sendEmptyMessage(1);
								}
							}
						}
						
					}).start();
				}
			}
		});
		
		dislikeButton = (FrameLayout) findViewById(R.id.article_reading_tab_dislike);
		dislikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (article!=null) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The return value of dislikeArticle is not checked. Message 0 is sent
							// after every call, so the dislike UI state is applied each time.
							api.dislikeArticle(articleId);
							dislikeArticleHandler.sendEmptyMessage(0);
						}
						
					}).start();
				}
			}
		});
		
		// share the article via other softwares, such as Messages, Emails and so on	
		fontButton = (FrameLayout) findViewById(R.id.article_reading_tab_font);
		fontButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (article == null) {
					return;
				}
				// Opens the system chooser with the article's share text as plain text, so any
				// installed app that accepts text can be used.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, article.getShareText());
				ArticleReading.this.startActivity(Intent.createChooser(shareIntent, 	getResources().getText(R.string.shareArticletoFriend)));
			}	
		});

		likeCount = (TextView) findViewById(R.id.article_like_count);

		api = new ZhiYueAPI(this);
		
		if (!api.isNetworkable()) {
			// While offline, the article id is appended to a comma-terminated list. For example,
			// "a1," followed by a visit to article b2 becomes "a1,b2,".
			globalSetting.setOfflineClicks(globalSetting.getOfflineClicks() + articleId + ",");
		}
		
		// The loading dialog is shown before the thread starts, and every result handler dismisses
		// it.
		showDialog(LOADING_DIALOG);
		
		new Thread(new Runnable(){//loading the article

			@Override
			public void run() {
				// article is assigned before the message is sent, so when handler runs on the main
				// thread it reads the loaded value, or null on failure.
				article = api.getArticleDetail(articleId);
				handler.sendEmptyMessage(0);
			}
			
		}).start();
	}

	public String getTemplate() {
		// Only {{content}} is substituted, in handler; the article HTML is wrapped in the body of
		// this skeleton.
		String template = "<html><header><style>{{css_style}}</style></header><body>{{content}}</body></html>";
		return template;
	}
	
	/**
	 * The page indicator must have at least ten ImageView children, and article must be loaded
	 * before this is called. With four images, for example, children 4 through 9 are hidden and 0
	 * through 3 are set blank. Main.get_current_page_indicator_number then maps the position to
	 * the child that gets the selected drawable. With ten or more images, all ten children are
	 * shown blank before one is selected.
	 */
	public void displayImage(int position) {
		RelativeLayout page_indicator_container = (RelativeLayout) findViewById(R.id.tab_topnews_page_indicator_container);
		//if there are fewer than two images, there is no need to show the scroll pager.
		if (article.getImageIds().size() < 2) {
			page_indicator_container.setVisibility(View.INVISIBLE);
		} else {
			/* display the page indicator */
			page_indicator_container.setVisibility(View.VISIBLE);
			if (article.getImageIds().size() < 10) {
				for (int i = article.getImageIds().size(); i < 10; i++) {
					ImageView eachPage = (ImageView) page_indicator_container.getChildAt(i);
					eachPage.setVisibility(View.GONE);
				}
				for (int i = 0; i < article.getImageIds().size(); i++) {
					ImageView eachPage = (ImageView) page_indicator_container.getChildAt(i);
					eachPage.setImageResource(R.drawable.img_indicator_blank);					
				}
				
			} else {
				for (int i = 0; i < 10; i++) {
					ImageView eachPage = (ImageView) page_indicator_container.getChildAt(i);
					eachPage.setImageResource(R.drawable.img_indicator_blank);
				}
			}
			int page_index = Main.get_current_page_indicator_number(position, article.getImageIds().size());
			ImageView current_page = (ImageView) page_indicator_container.getChildAt(page_index);
			current_page.setImageResource(R.drawable.img_indicator_selected);
		}
	}
	
	/**
	 * Runs on the main thread once the loader thread finishes. It either closes the screen when
	 * there is no content, or fills in the whole reading view.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// dismissDialog throws if no dialog with that id was shown through showDialog, so the
			// exception is swallowed. The same pattern appears in each result handler.
			try{dismissDialog(LOADING_DIALOG);}catch(Exception e){};
			// A null article or content that is only whitespace shows an error toast and closes
			// the activity. Returning here keeps the code below from dereferencing a null article.
			if (article == null || article.getContent().trim().equals("")) {
				rarticleToast.setText(R.string.ErrorArticleReadingNoContent);
				rarticleToast.show();
				finish();
				return;
			}
			firstShowedHelp = (ImageView) findViewById(R.id.first_show_help);
			// A setting value of "1" marks the first visit. The help overlay is then shown until
			// it is tapped, and the tap calls setArticleFirstTimeActive.
			if (globalSettings.getArticleFirstTimeActive().equals("1")) {
				firstShowedHelp.setVisibility(View.VISIBLE);
				firstShowedHelp.setBackgroundResource(R.drawable.help_article);
				firstShowedHelp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						firstShowedHelp.setVisibility(View.GONE);
						BitmapDrawable bmpDraw = (BitmapDrawable) firstShowedHelp.getBackground();
					    Bitmap bmp = bmpDraw.getBitmap();
					    // The background is replaced with a transparent color before recycle, so
					    // the view never draws the recycled bitmap.
					    firstShowedHelp.setBackgroundColor(getResources().getColor(R.color.transparent));
					    bmp.recycle();
					    globalSettings.setArticleFirstTimeActive();
					}
				});
			}
			articleTitle.setText(article.getTitle());
			imageDownloader.download(ZhiYueAPI.generateImageUrl(article.getTopic().getImageId(),"2"), topicImage);
			if (article.isLike() == 1){
				haveLiked = true;
			}else{
				haveLiked = false;
			}
			
			// The like background is chosen here, but a count below 1 further down overrides it
			// with article_like0.
			if (haveLiked){
				likeButton.setBackgroundResource(R.drawable.article_like1);
			}else{
				likeButton.setBackgroundResource(R.drawable.article_like2);
			}
			
			int likesCount = article.getLikeCounts();  
			// For example, 150 likes display "99+", 42 display "42", and 0 hides the count
			// entirely.
			if (likesCount > 99) {
				likeCount.setText("99+");
			} else {
				likeCount.setText(""+likesCount);
			}
			if (likesCount <1) {
				likeCount.setVisibility(View.INVISIBLE);
				likeButton.setBackgroundResource(R.drawable.article_like0);
			} else {
				likeCount.setVisibility(View.VISIBLE);

			}
			Log.d("debug:", "debug: article comments " + article.getComments());
			// The badge is only made visible here, never hidden. Counts from 100 upward display
			// "99+", which matches the like counter's threshold of more than 99.
			if (article.getComments() > 0) {
				article_reading_tab_comment_count.setVisibility(View.VISIBLE);
				commentButton.setBackgroundResource(R.drawable.article_comment1);
			} else {
				commentButton.setBackgroundResource(R.drawable.article_comment);
			}
			
			if (article.getComments() >= 100) {
				article_reading_tab_comment_count.setText("99+");
			} else {
				article_reading_tab_comment_count.setText(String.valueOf(article.getComments()));
			}
			
			content_web = (WebView) findViewById(R.id.article_reading_web_content);
			
			// A second ACTION_DOWN within 300 ms of the previous one finishes the activity. For
			// example, downs at 1000 ms and 1250 ms are 250 ms apart, which closes the screen.
			// Returning false lets the WebView still handle the touch for scrolling and links.
			content_web.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d("debug: ", "touch event " + event.getAction());
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						long now = new Date().getTime();
						if (now - web_just_clicked < 300) {
							finish();
						} else {
							web_just_clicked = now;
						}
					}
					return false;
				}
			});
			
			String data = article.getContent();
			
			ArrayList<String> imageUrls = new ArrayList<String>();
			final ArrayList<String> imageDownloadUrls = new ArrayList<String>();
			// i is an absolute offset into data, and each pass searches the remainder from i for
			// the next "<img src=" tag and its closing ">".
			for (int i = 0; i < data.length(); ) {
				String tmp = data.substring(i);
				int imageUrlBegin = tmp.indexOf("<img src=");
				if (imageUrlBegin == -1) {
					break;
				}
				int imageUrlEnd = tmp.indexOf(">", imageUrlBegin);
				String tmpImage = tmp.substring(imageUrlBegin, imageUrlEnd + 1);
				try {
					// The URL runs from "http:" up to two characters before the end of the tag. If
					// a tag has no "http:", indexOf returns -1 and substring throws. The catch
					// then skips past that tag and continues.
					imageUrls.add(tmpImage.substring(tmpImage.indexOf("http:"), tmpImage.length() - 2));
				} catch (Exception ex) {
					i = i + imageUrlEnd + 1;
					continue;
				}
				
				// The image id is the URL text from index 25 up to two characters before its end.
				// This id names the cached file.
				String imageId = imageUrls.get(imageUrls.size()-1).substring(25, imageUrls.get(imageUrls.size()-1).length()-2);
				File root = new File(Environment.getExternalStorageDirectory(),
						getString(R.string.imageFolder));
				if(!root.exists()){
					root.mkdirs();
				}
				File path = new File(root,imageId+"_2");
				if(path.exists()){
					data = data.replace(imageUrls.get(imageUrls.size() - 1), "file://" + path.getAbsolutePath());
				} else {
					String imageurl = imageUrls.get(imageUrls.size() - 1);
					imageDownloadUrls.add(imageurl);
				}
				
				// imageUrlEnd is relative to tmp, so i is added to turn it into an absolute offset
				// just past the tag's ">".
				i = i + imageUrlEnd + 1;
			}
			// Missing images are fetched one after another on a single worker thread. The page
			// below is loaded without waiting for them, and it is not reloaded afterwards.
			new Thread(new Runnable(){

				@Override
				public void run() {
					for (int cur = 0; downloadFlag && cur < imageDownloadUrls.size(); cur++) {
						imageDownloader.justDownloadBitmap(imageDownloadUrls.get(cur));
					}
					
				}
				
			}).start();
			if(data != null) {
				String template = getTemplate();
				data = template.replace("{{content}}", data);
				// Loading with this base URL means relative links in the article resolve against
				// the reader host, which MyWebViewClient then intercepts.
				content_web.loadDataWithBaseURL("http://reader.example", data ,"text/html", "utf-8", null);
				content_web.setWebViewClient(new MyWebViewClient());
			} else {
				content_web.loadDataWithBaseURL("http://reader.example", "Error", "text/html", "utf-8", null);
			}
			
			LinearLayout moreTopicsContainer = (LinearLayout) findViewById(R.id.article_more_topic_container);
			// At most three related topics are shown; with five topics, for example, only the
			// first three get rows.
			for (int i = 0; i < 3 && i < article.getTopics().size(); i++) {
				final VoTopic topic = article.getTopics().get(i);

				View convertView;
				convertView = mInflater.inflate(R.layout.discovery_more_list_item, null);

				ImageView hotTopicImg = (ImageView) convertView.findViewById(R.id.discover_more_img);
				hotTopicImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
				TextView hotTopicName = (TextView) convertView.findViewById(R.id.discover_more_title);
				ToggleButton topicIsStar = (ToggleButton) convertView.findViewById(R.id.discover_more_star);
				imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"), hotTopicImg);
				hotTopicName.setText(topic.getName());
				if (topic.isStar()) {
					topicIsStar.setChecked(true);
				} else {
					topicIsStar.setChecked(false);
				}
				topicIsStar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The toggle has already flipped by the time onClick runs. The server call
						// runs on a worker thread; if it fails, the toggle is set back on the UI
						// thread so the checkbox matches the server state. After any successful
						// change, the locally stored copy of this article is deleted.
						final boolean favorite = ((ToggleButton)v).isChecked();
						new Thread(new Runnable() {
							public void run() {
								// done is final so the UI-thread runnable below can read it.
								final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
								if (done) {
									api.deleteStoredArticle(articleId);
								}
								runOnUiThread(new Runnable() {
									public void run() {
										if (favorite) {
											if (done) {
												rarticleToast.setText(R.string.favorited);
												rarticleToast.show();
											} else {
												((ToggleButton)v).setChecked(false);
												rarticleToast.setText(R.string.fav_failed);
												rarticleToast.show();
											}
										} else {
											if (done) {
												rarticleToast.setText(R.string.unfavorited);
												rarticleToast.show();
											} else {
												((ToggleButton)v).setChecked(true);
												rarticleToast.setText(R.string.unfav_failed);
												rarticleToast.show();
											}
										}
									}
								});
							}
						}).start();
					}

				});
				// Tapping the row, rather than the star, opens that topic for a result, so a star
				// change made there is synced back by onActivityResult.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ArticleReading.this, Topic.class);
						Bundle bundle = new Bundle();
						bundle.putString("topicId", topic.getId());
						bundle.putString("topicName", topic.getName());
						bundle.putString("topicImageId", topic.getImageId());
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTIVITY_REQUESTCODE_TOPIC);
					}

				});
				moreTopicsContainer.addView(convertView);
			}
		}
		
	};
	
	/**
	 * Handles the result of shareArticle, which the send button's thread stores in shareResult
	 * before signalling. Result 0 closes both share dialogs. Result 1 shows the server message.
	 * Result 2 treats the message as a URL and opens it in an external viewer.
	 */
	private Handler shareHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{dismissDialog(LOADING_DIALOG);}catch(Exception e){};
			switch (shareResult.getResult()) {
			case 0:
				// Successfully shared
				rarticleToast.setText(R.string.share_ok);
				rarticleToast.show();
				dismissDialog(DIALOG_SHARE_EDIT_ID);
				dismissDialog(DIALOG_SHARE_ID);
				break;
			case 1:
				// Failed to share
				rarticleToast.setText(shareResult.getMessage());
				rarticleToast.show();
				break;
			case 2:
				// Open the returned URL
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareResult.getMessage()));
				startActivity(intent);
				break;
			default:
				break;
			}
			
		}
	};
	/**
	 * Time of the last ACTION_DOWN on the WebView, in milliseconds. Starting at 0 means the first
	 * tap is never treated as a double tap.
	 */
	long web_just_clicked = 0L;
	
	/**
	 * Any message other than what 1 is applied as a successful like. The in-memory count goes up
	 * by one and is also stored through setStoredArticleLikeCounts with true. The toast text
	 * depends on whether the like-sync setting is "1". A previous dislike is cleared, and a
	 * float-and-fade animation plays over the button.
	 */
	private Handler likeArticleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{dismissDialog(LOADING_DIALOG);}catch(Exception e){};
			if (msg.what !=1){
				
				likeButton.setBackgroundResource(R.drawable.article_like1);
				likeCount.setVisibility(View.VISIBLE);
				article.setLikeCounts(article.getLikeCounts() + 1);
				api.setStoredArticleLikeCounts(article.getId(), article.getLikeCounts(), true);
				if (article.getLikeCounts() > 99) {
					likeCount.setText("99+");
				} else {
					likeCount.setText(""+article.getLikeCounts());
				}
				if (article.getLikeCounts() < 1) {
					likeCount.setVisibility(View.INVISIBLE);
					likeButton.setBackgroundResource(R.drawable.article_like0);
				} else {
					likeCount.setVisibility(View.VISIBLE);

				}
				article.setLike(1);
				
				String likeResultText = getString(R.string.article_liked);
				String likeResultSharedText = getString(R.string.article_liked_shared);
				GlobalSettings globalSetting = new GlobalSettings(ArticleReading.this);

				if (globalSetting.getLikeSync().equals("1")) {
					rarticleToast.setText(likeResultSharedText);
					rarticleToast.show();
				} else {
					rarticleToast.setText(likeResultText);
					rarticleToast.show();
				}
				
				haveLiked = true;
				
				if (haveDisliked) {
					dislikeButton.setBackgroundResource(R.drawable.article_not_like0);
					haveDisliked = false;
				}
				
				AnimationSet as = new AnimationSet(true);

				AlphaAnimation myAnimation_Alpha = new AlphaAnimation(1.0f,0.0f);  

				// The offsets scale with the button size. For a 60×80 button, marginX is 30 and
				// marginY is 20, so the view moves from (30, 20) to (30, -10) while fading from
				// opaque to clear over 1.5 s.
				float marginY = 1.0f * likeButton.getHeight() / 4;
				float marginX = 1.0f * likeButton.getWidth() / 2;
				TranslateAnimation myTranslateAnimation = new TranslateAnimation(marginX, marginX, marginY, -marginY / 2);
				myAnimation_Alpha.setDuration(1500); 
				myTranslateAnimation.setDuration(1500);
				as.addAnimation(myAnimation_Alpha);
				as.addAnimation(myTranslateAnimation);
				findViewById(R.id.article_like_annimation).setVisibility(View.VISIBLE);
				findViewById(R.id.article_like_annimation).setAnimation(as);
				
				
				// hide the animation view once the animation is nearly over
				new Thread(new Runnable() { 
					   @Override
					public void run() {   	
							try {
								// The wait happens on a worker thread to keep the main thread
								// free. Hiding the view is routed through
								// likeAnimationCompleteHandler because views may only be touched
								// on the main thread.
								Thread.sleep(1400);
								likeAnimationCompleteHandler.sendEmptyMessage(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				   }   
				  }).start(); 
				
			}
			
		}
		
	};
	
	private Handler likeAnimationCompleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			findViewById(R.id.article_like_annimation).setVisibility(View.GONE);
		}
	};
	
	/**
	 * What 0 comes from a successful reset tap and shows a toast. What 2 comes from
	 * dislikeArticleHandler and updates silently. The count drops by one and is stored with false.
	 * For example, a count of 1 becomes 0, which hides the number and switches to article_like0.
	 */
	private Handler resetArticleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{dismissDialog(LOADING_DIALOG);}catch(Exception e){};
			if (msg.what !=1){
				likeButton.setBackgroundResource(R.drawable.article_like2);
				article.setLikeCounts(article.getLikeCounts() - 1);
				if (article.getLikeCounts() > 99) {
					likeCount.setText("99+");
				} else {
					likeCount.setText(""+article.getLikeCounts());
				}
				if (article.getLikeCounts() <= 0) {
					likeCount.setVisibility(View.INVISIBLE);
					likeButton.setBackgroundResource(R.drawable.article_like0);
				}
				article.setLike(0);
				api.setStoredArticleLikeCounts(article.getId(), article.getLikeCounts(), false);
				String likeResultText = getString(R.string.article_reset);
				
				if (msg.what == 0) {
					rarticleToast.setText(likeResultText);
					rarticleToast.show();
				}
				haveLiked = false;
			}
		}

	};
	
	/**
	 * When a dislike lands while the article is liked, the like is undone on screen only. It sends
	 * what 2 to resetArticleHandler, which decrements and stores the count without a toast and
	 * without calling resetArticle.
	 */
	private Handler dislikeArticleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{dismissDialog(LOADING_DIALOG);}catch(Exception e){};
			if (msg.what !=1){
				dislikeButton.setBackgroundResource(R.drawable.article_not_like1);
				if (haveLiked){
					likeButton.setBackgroundResource(R.drawable.article_like2);
					likeCount.setTextColor(R.color.font_white);
					article.setLike(0);
					haveLiked = false;
					resetArticleHandler.sendEmptyMessage(2);
				}
				
				haveDisliked = true;
			}
			
		}
	};
	
	
	static class ViewHolder {
		TextView articleHolderTitle;
		TextView sourceName;
		TextView articleDate;
	}
	
	/**
	 * The framework calls this only the first time each id is shown. Later showDialog calls reuse
	 * the same instance and only pass through onPrepareDialog, which is why per-show text is set
	 * there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case LOADING_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.Loading));
			dialog = progressDialog;
			break;
		case DIALOG_SHARE_ID:
			dialog = getShareDialog();
			break;
		case DIALOG_SHARE_EDIT_ID:
			dialog = getShareEditDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Requires article to be loaded, since its id is captured when the dialog is built. Each
	 * target button records curShareTarget and then fetches share text on a worker thread. Result
	 * 2 means an account must first be bound, so its URL opens in InternalBrowser. For "11" and
	 * "12", a RESULT_OK return refetches the text in onActivityResult and opens the edit dialog.
	 * The "101" browser is not started for a result, so nothing follows when it returns.
	 */
	public Dialog getShareDialog()
	{
		final String articleId = article.getId();
		final Dialog dialog =  new Dialog(this);
		dialog.setContentView(R.layout.dialog_share_article);
		dialog.setTitle(R.string.like_to_share);
		Button shareSina = (Button) dialog.findViewById(R.id.share_article_tsina);
		shareSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curShareTarget = "11";
				new Thread(new Runnable() {
					public void run() {
						final VoActionResult shareTextResult = api.shareText(articleId, "11");
						runOnUiThread(new Runnable() {
							public void run() {
								if (shareTextResult.getResult() == 0){
									shareText = shareTextResult.getMessage();
								}
								if (shareTextResult.getResult() == 2) {
									Intent intent = new Intent(ArticleReading.this, InternalBrowser.class);
									intent.putExtra("url", shareTextResult.getMessage());
									startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDSINA);
								} else {
									showDialog(DIALOG_SHARE_EDIT_ID);
								}
							}
						});
					}
				}).start();
			}
		});
		Button shareQQ = (Button) dialog.findViewById(R.id.share_article_tqq);
		shareQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curShareTarget = "12";
				new Thread(new Runnable() {
					public void run() {
						final VoActionResult shareTextResult = api.shareText(articleId, "12");
						runOnUiThread(new Runnable() {
							public void run() {
								if (shareTextResult.getResult() == 0) {
									shareText = shareTextResult.getMessage();
								}
								if (shareTextResult.getResult() == 2) {
									Intent intent = new Intent(ArticleReading.this, InternalBrowser.class);
									intent.putExtra("url", shareTextResult.getMessage());
									startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDQQ);
								} else {
									showDialog(DIALOG_SHARE_EDIT_ID);
								}
							}
						});
					}
				}).start();
			}
		});
		Button shareFeedback = (Button) dialog.findViewById(R.id.share_article_feedback);
		shareFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curShareTarget = "101";
				new Thread(new Runnable() {
					public void run() {
						final VoActionResult shareTextResult = api.shareText(articleId, "101");
						runOnUiThread(new Runnable() {
							public void run() {
								if (shareTextResult.getResult() == 0) {
									shareText = shareTextResult.getMessage();
								}
								if (shareTextResult.getResult() == 2) {
									Intent intent = new Intent(ArticleReading.this, InternalBrowser.class);
									intent.putExtra("url", shareTextResult.getMessage());
									startActivity(intent);
								} else {
									showDialog(DIALOG_SHARE_EDIT_ID);
								}
							}
						});
					}
				}).start();
			}
		});
		Button shareCancel = (Button) dialog.findViewById(R.id.share_article_cancel);
		shareCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_SHARE_ID);
			}
		});
		return dialog;
	}
	
	/**
	 * Builds the editor for the outgoing share text. Send hands the text to shareArticle on a
	 * worker thread, and shareHandler reports the result.
	 */
	public Dialog getShareEditDialog()
	{
		final String articleId = article.getId();
		final Dialog dialog =  new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share_edit);
		
		final EditText shareEditText = (EditText) dialog.findViewById(R.id.share_edit_text);
		final TextView shareTextLengthTip = (TextView) dialog.findViewById(R.id.share_edit_text_length_tip);
		
		shareEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The counter shows the current length against 140, for example "37/140". This
				// code only displays it and does not enforce the limit.
				shareTextLengthTip.setText(s.length() + "/" + "140");
			}
			
		});
		// The watcher is attached before this setText, so the counter already reflects the
		// prefilled text when the dialog first opens.
		shareEditText.setText(shareText);
		shareEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the soft keyboard open whenever the edit box gains focus inside the
					// dialog window.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		Button shareSend = (Button) dialog.findViewById(R.id.share_edit_send);
		shareSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(LOADING_DIALOG);
				// The text is read on the main thread before the worker starts, because the worker
				// must not touch views.
				final String sharingText = shareEditText.getText().toString();
				new Thread(new Runnable(){

					@Override
					public void run() {
						shareResult = api.shareArticle(articleId,curShareTarget,sharingText, "");
						shareHandler.sendEmptyMessage(0);
					}
					
				}).start();

			}
		});
		Button shareEditCancel = (Button) dialog.findViewById(R.id.share_edit_cancel);
		shareEditCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_SHARE_EDIT_ID);
			}
		});
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show of the edit dialog. The title follows the latest target: "11" and
		// "12" have their own titles, and anything else uses the feedback title. The box is
		// refilled with the latest shareText.
		if (id == DIALOG_SHARE_EDIT_ID) {
			TextView shareEditTitleText = (TextView) dialog.findViewById(R.id.share_edit_title_label);
			
			if (curShareTarget.equals("11")) {
				shareEditTitleText.setText(R.string.share_to_tsina);
			} else if (curShareTarget.equals("12")) {
				shareEditTitleText.setText(R.string.share_to_tqq);
			} else {
				shareEditTitleText.setText(R.string.share_feedback);
			}
			EditText shareEditText = (EditText) dialog.findViewById(R.id.share_edit_text);
			shareEditText.setText(shareText);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful binding, share text is fetched again for the same target. The edit
		// dialog opens even if that fetch fails, and in that case it shows the previous shareText.
		if (requestCode == ACTIVITY_REQUESTCODE_BINDQQ && resultCode == RESULT_OK) {
			new Thread(new Runnable() {
				public void run() {
					final VoActionResult shareTextResult = api.shareText(article.getId(), "12");
					runOnUiThread(new Runnable() {
						public void run() {
							if (shareTextResult.getResult() == 0) {
								shareText = shareTextResult.getMessage();
							}
							showDialog(DIALOG_SHARE_EDIT_ID);
						}
					});
				}
			}).start();
		}
		if (requestCode == ACTIVITY_REQUESTCODE_BINDSINA && resultCode == RESULT_OK) {
			new Thread(new Runnable() {
				public void run() {
					final VoActionResult shareTextResult = api.shareText(article.getId(), "11");
					runOnUiThread(new Runnable() {
						public void run() {
							if (shareTextResult.getResult() == 0) {
								shareText = shareTextResult.getMessage();
							}
							showDialog(DIALOG_SHARE_EDIT_ID);
						}
					});
				}
			}).start();
		}
		
		if (requestCode == ACTIVITY_REQUESTCODE_COMMENT && resultCode == RESULT_OK) {
			// The comment list returns its latest count, and a missing extra reads as 0. The count
			// is then stored through setStoredArticleCommentCounts.
			article.setComments(data.getIntExtra("commentCount", 0));
            
            if (article.getComments() > 0) {
				article_reading_tab_comment_count.setVisibility(View.VISIBLE);
				commentButton.setBackgroundResource(R.drawable.article_comment1);
			} else {
				commentButton.setBackgroundResource(R.drawable.article_comment);
			}
			
			if (article.getComments() >= 100) {
				article_reading_tab_comment_count.setText("99+");
			} else {
				article_reading_tab_comment_count.setText(String.valueOf(article.getComments()));
			}
			api.setStoredArticleCommentCounts(article.getId(), article.getComments());
		}
		
		if (requestCode == ACTIVITY_REQUESTCODE_SHARE && resultCode == RESULT_OK) {
			// The share screen may also have posted a comment. This branch adds one to the count
			// in memory and on screen only, without calling setStoredArticleCommentCounts.
			boolean commented =data.getBooleanExtra("commented", false);
			if (commented == true) {
				article.setComments(article.getComments() + 1);
				 
		         if (article.getComments() > 0) {
					article_reading_tab_comment_count.setVisibility(View.VISIBLE);
					commentButton.setBackgroundResource(R.drawable.article_comment1);
				} else {
					commentButton.setBackgroundResource(R.drawable.article_comment);
				}
				
				if (article.getComments() >= 100) {
					article_reading_tab_comment_count.setText("99+");
				} else {
					article_reading_tab_comment_count.setText(String.valueOf(article.getComments()));
				}
			}
		}
		
		// Rows are matched by their displayed topic name, and only the first match has its star
		// set from "favorited". That match also deletes the stored article copy. If no row
		// matches, nothing changes.
		if (requestCode == ACTIVITY_REQUESTCODE_TOPIC && resultCode == RESULT_OK) {
			String name = data.getStringExtra("topicName");
			LinearLayout moreTopicsContainer = (LinearLayout) findViewById(R.id.article_more_topic_container);
			for (int i = 0; i < moreTopicsContainer.getChildCount(); i++) {
				TextView topicNameText = (TextView) moreTopicsContainer.getChildAt(i).findViewById(R.id.discover_more_title);
				if (topicNameText.getText().toString().equals(name)) {
					boolean star = data.getBooleanExtra("favorited", false);
					ToggleButton topicIsStar = (ToggleButton) moreTopicsContainer.getChildAt(i).findViewById(R.id.discover_more_star);
					topicIsStar.setChecked(star);
					api.deleteStoredArticle(articleId);
					return;
				}
			}
			return;
		}
	}
	
	@Override
	protected void onDestroy() {
		// content_web is still null when loading failed before it was looked up, so the resulting
		// exception is caught here and super.onDestroy still runs.
		try {
			content_web.clearCache(false);
			content_web.destroyDrawingCache();
			content_web.destroy();
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	/**
	 * Routes links tapped inside the article. Paths under topic/, source/ and viewImg/ on the
	 * reader hosts open in-app screens, and a/ opens an external viewer. Other reader-host URLs
	 * return true, so nothing is loaded. A URL on any other host opens an external viewer and
	 * returns false, so the WebView also loads it itself.
	 */
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if ("reader.example".equals(Uri.parse(url).getHost()) || "img1.reader.example".equals(Uri.parse(url).getHost())) {
	        	Log.d("debug:", "debug: url loaded " + url);
	        	if (url.startsWith("http://reader.example/topic/")) {
	        		Intent intent = new Intent(ArticleReading.this, Topic.class);
	        		Bundle bundle = new Bundle();
	        		bundle.putString("topicId", url.replace("http://reader.example/topic/", ""));
	        		intent.putExtras(bundle);
	        		startActivity(intent);
	        		return true;
	        	}
	        	if (url.startsWith("http://reader.example/source/")) {
	        		Intent intent = new Intent(ArticleReading.this, Source.class);
	        		Bundle bundle = new Bundle();
	        		bundle.putString("sourceId", url.replace("http://reader.example/source/", ""));
	        		intent.putExtras(bundle);
	        		startActivity(intent);
	        		return true;
	        	}
	        	
	        	if (url.startsWith("http://reader.example/viewImg/")) {
	            	Intent intent = new Intent(ArticleReading.this, ArticleImageBrowse.class);
	            	
	            	Bundle bundle = new Bundle();
					bundle.putStringArrayList("imageIds", article.getImageIds());
					bundle.putString("articleId", article.getId());
					bundle.putString("shareString", article.getShareText());
					// The id after viewImg/ is looked up among the article's image ids. With ids
					// [a, b, c], "b" gives position 1. An id not in the list leaves i at the list
					// size, 3 in this example.
					String curImageId = url.replace("http://reader.example/viewImg/", "");
					int i;
					for (i = 0; i < article.getImageIds().size(); i++) {
						if (article.getImageIds().get(i).equals(curImageId)) {
							break;
						}
					}
					bundle.putInt("curImagePosition", i);
					intent.putExtras(bundle);
	    			startActivity(intent);
	    			return true;
	            }
	        	
	        	if (url.startsWith("http://reader.example/a/")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
	        		return true;
	        	}
        	} else {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
        		return false;
        	}
        	return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	Log.d("debug:", "debug: webview page load finished!");
        	// The related-topics section stays hidden until the article page finishes loading, so
        	// it only appears once there is content above it.
        	LinearLayout moreTopicsContainer = (LinearLayout) findViewById(R.id.article_more_topic_container);
        	moreTopicsContainer.setVisibility(View.VISIBLE);
        	findViewById(R.id.more_topic_bar).setVisibility(View.VISIBLE);
        }
    }

}
