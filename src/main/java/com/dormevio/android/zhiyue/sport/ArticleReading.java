/*
 * Shows one article: it takes an article id and title from the launching intent, loads the article
 * detail and a style sheet on a worker thread, then renders the content in a WebView inside an
 * HTML template. Worker threads call the network API and post to Handler fields, which update the
 * views on the UI thread. The fields article, counts, comments, haveLiked and haveDisliked are
 * shared between those threads and handlers. Like, reset and dislike clicks flow through
 * likeArticleHandler, resetArticleHandler and dislikeArticleHandler. Sharing runs through two
 * managed dialogs, a target picker and an edit box, together with the child-activity results
 * handled in onActivityResult.
 */
package com.dormevio.android.zhiyue.sport;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.dormevio.android.zhiyue.sport.data.VoActionResult;
import com.dormevio.android.zhiyue.sport.data.VoArticleCount;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.VoComment;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 文章阅读
 *
 */
public class ArticleReading extends Activity   {
	
	/**
	 * Id from the launching intent's "articleId" extra; every API call here uses it, and it is
	 * appended to the offline click list when there is no network.
	 */
	private String articleId;
	private String articleMainTitle;	
	/**
	 * Null until the loading thread fills it; click listeners check it before acting, and handler
	 * treats null or blank content as a failed load and finishes the activity.
	 */
	private VoArticleDetail article;
	/**
	 * Filled by the worker thread that handler starts; updateHandler only reads its size for the
	 * comment badge.
	 */
	private ArrayList<VoComment> comments;
	/**
	 * Loaded from getArticlesCount; only the first entry is read, and the like handlers change its
	 * like count in place so the badge moves without a new request.
	 */
	private ArrayList<VoArticleCount> counts;
	private ZhiYueAPI api;	
	WebView content_web;
	private LayoutInflater mInflater;
	ImageDownloader imageDownloader; 
	private FrameLayout shareButton;
	private FrameLayout commentButton;
	private FrameLayout likeButton;
	private FrameLayout dislikeButton;
	private FrameLayout fontButton;
	private TextView likeCount;
	GlobalSettings globalSettings;
	private ImageView topicImage;
	private VoActionResult shareResult;
	
	private TextView articleTitle; 
	private ImageView firstShowedHelp;
	
	/**
	 * Request codes that onActivityResult tells apart: the two BIND codes reopen the edit dialog,
	 * COMMENT and SHARE update the comment badge, and TOPIC syncs the star toggles of the related
	 * topic rows.
	 */
	private static final int ACTIVITY_REQUESTCODE_BINDQQ = 1;
	private static final int ACTIVITY_REQUESTCODE_BINDSINA = 2;
	private static final int ACTIVITY_REQUESTCODE_COMMENT = 3;
	private static final int ACTIVITY_REQUESTCODE_SHARE = 4;
	private static final int ACTIVITY_REQUESTCODE_TOPIC = 5;

	 

	/**
	 * Set on a touch-down in the WebView and cleared 200 ms later by a sleeping thread; a second
	 * touch-down while it is set closes the activity.
	 */
	boolean web_just_clicked = false;
	Toast rarticleToast;
	private TextView article_reading_tab_comment_count;
	/**
	 * Text preloaded into the share edit dialog; it is set only when api.shareText returns result
	 * 0, otherwise it keeps its previous value.
	 */
	private String shareText ="";
	/**
	 * Target code of the last share button pressed ("11", "12" or "101"); onPrepareDialog picks
	 * the edit dialog title from it and the send button passes it to shareArticle.
	 */
	private String curShareTarget = "";
	/**
	 * Style sheets from api.getCss; only the first one is put into the template.
	 */
	private ArrayList<String> css = null;
	/**
	 * Whether the user currently likes the article; decides whether a like click calls likeArticle
	 * or resetArticle and which like icon updateHandler shows.
	 */
	private boolean haveLiked = false;
	private boolean haveDisliked = false;
	
	

    /**
     * Ids for showDialog and onCreateDialog; several handlers dismiss LOADING_DIALOG inside try
     * blocks because dismissDialog throws when that dialog was never shown.
     */
    final private int DIALOG_SHARE_EDIT_ID = 12;
    final private int DIALOG_SHARE_ID = 11;
    final private int LOADING_DIALOG = 1;
    
    /**
     * Number on the comment badge; set from comments, from the comment list's result, and raised
     * by one after a share that also posted a comment.
     */
    int commentsCount =0;
   
	
	/**
	 * Wires the title, top bar and bottom bar, records an offline click when there is no network,
	 * shows the loading dialog and starts the thread that loads article and css; handler finishes
	 * the setup once that thread posts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_reading);
		// This local GlobalSettings is used only for the offline click list below; the field
		// globalSettings is a separate instance.
		final GlobalSettings globalSetting = new GlobalSettings(this);
		
		articleId = getIntent().getStringExtra("articleId");
		articleMainTitle = getIntent().getStringExtra("title");
		
		 
		mInflater = LayoutInflater.from(this);
		imageDownloader  = new ImageDownloader(this);		 
		globalSettings = new GlobalSettings(this);
		rarticleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		articleTitle = (TextView)findViewById(R.id.article_title);
		articleTitle.setText(articleMainTitle);
		
		
		
		//top topic bar
		topicImage = (ImageView)findViewById(R.id.topic_image);
		topicImage.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
		topicImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opened for a result so onActivityResult can sync that topic's star toggle in the
				// related topic list.
				if(article!=null){
					Intent intent = new Intent(ArticleReading.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", article.getTopic().getId());
					bundle.putString("topicName", article.getTopic().getName());
					bundle.putString("topicImageId", article.getTopic().getImageId());
					intent.putExtras(bundle);
					startActivityForResult(intent,ACTIVITY_REQUESTCODE_TOPIC);
				}
			}});
		findViewById(R.id.back_button_layout).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				System.gc();
			}});
		
		findViewById(R.id.to_main_layout).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Starts Main and finishes this screen, so going back from Main does not return
				// here.
				Intent intent = new Intent(ArticleReading.this, Main.class);
				ArticleReading.this.startActivity(intent);
				ArticleReading.this.finish();
				System.gc();
			}});
		
		findViewById(R.id.center_area_to_top).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d("debug:","debug: sv clicked");
				// Scrolls the outer ScrollView, not the WebView, back to the top.
				ScrollView sv = (ScrollView)findViewById(R.id.article_scroll);
				sv.scrollTo(0, 0);
				
			}});
		
		//bottom bar
		shareButton = (FrameLayout)findViewById(R.id.article_reading_tab_share);
		shareButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//open the share screen
				if(article!=null){
					// The share screen receives the article's id, share text and image ids; its
					// result can report that a comment was posted, which is handled under
					// ACTIVITY_REQUESTCODE_SHARE.
					Intent intent = new Intent(ArticleReading.this, ArticleShare.class);
					Bundle bundle = new Bundle();
					bundle.putString("articleId", article.getId());
					bundle.putString("ShareText", article.getShareText());
					bundle.putStringArrayList("imageIds",article.getImageIds() );
					intent.putExtras(bundle);
					startActivityForResult(intent,ACTIVITY_REQUESTCODE_SHARE);
				}								
			}});
		
		commentButton = (FrameLayout)findViewById(R.id.article_reading_tab_comment);
		commentButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(article!=null){
					// Opened for a result so the new comment count can be copied back to the
					// badge.
					Intent intent = new Intent(ArticleReading.this, ArticleCommentList.class);
					intent.putExtra("articleId", article.getId());
					startActivityForResult(intent,ACTIVITY_REQUESTCODE_COMMENT);
				}
			}});
		likeButton = (FrameLayout)findViewById(R.id.article_reading_tab_like);
		article_reading_tab_comment_count = (TextView)findViewById(R.id.article_reading_tab_comment_count);
		likeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(article!=null){
					// Before counts arrive, a click only starts another counts fetch and refreshes
					// the bar; no like or reset request is sent in that case.
					if(counts==null){
						//reload the counts in a new thread
						new Thread(new Runnable(){
							public void run() {
								 counts = api.getArticlesCount(articleId);
								 updateHandler.sendEmptyMessage(0);
							}}).start();					
					}	
					else{
						new Thread(new Runnable(){
							public void run() {
								//check if liked
								if (haveLiked==false){
									if(api.likeArticle(articleId))
										likeArticleHandler.sendEmptyMessage(0);
									else
										likeArticleHandler.sendEmptyMessage(1);
								}
								else{
									//already liked, reset the like
										if(api.resetArticle(articleId))
											resetArticleHandler.sendEmptyMessage(0);
										else
											resetArticleHandler.sendEmptyMessage(1);									
								}
								
							}}).start();
					}										 										
				}							
			}});
		dislikeButton = (FrameLayout)findViewById(R.id.article_reading_tab_dislike);
		dislikeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(article!=null){				 
					// The worker posts 0 whatever dislikeArticle returns, so the handler always
					// marks the dislike.
					new Thread(new Runnable(){
						public void run() {
								api.dislikeArticle(articleId);
								dislikeArticleHandler.sendEmptyMessage(0);
						}}).start();					
				}															
			}});
		fontButton = (FrameLayout)findViewById(R.id.article_reading_tab_font);
		fontButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				//share the article text through the system chooser
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,article.getShareText());
				startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.shareArticletoFriend)));		
			}});					
		
		//count
		likeCount  = (TextView)findViewById(R.id.article_like_count);

		api = new ZhiYueAPI(this);
		
		//save offline click
		if(!api.isNetworkable()){
			globalSetting.setOfflineClicks(globalSetting.getOfflineClicks()+ articleId+",");
		}
		
		//load article
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable(){
			public void run() {
				 article = api.getArticleDetail(articleId);
				 css = api.getCss();
				 handler.sendEmptyMessage(0);
			}}).start();
		
		
		
	}
	
	/**
	 * Returns the HTML shell with two placeholders; handler puts the article body into {{content}}
	 * and the first style sheet into {{css_style}}.
	 */
	public String getTemplate(){
		StringBuffer template = new StringBuffer();
		template.append("<html><header><style>{{css_style}}</style></header><body>{{content}}</body></html>");
		return template.toString();
	}
	/**
	 * Runs after the article load. With no article or blank content it shows an error toast and
	 * finishes. Otherwise it shows the first-time help, loads the topic image, starts fetching
	 * comments and counts, swaps cached image URLs for local files, renders the page and builds up
	 * to three related topic rows.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//close dialog
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){
				//ignore exception
			}
			if(article==null ||  article.getContent().trim().equals("")){
				rarticleToast.setText(R.string.ErrorArticleReadingNoContent);
				rarticleToast.show();
				ArticleReading.this.finish();					
			}
			else{   
				firstShowedHelp = (ImageView)findViewById(R.id.first_show_help);
				// The help overlay appears while the settings flag reads "1"; tapping it hides the
				// overlay, recycles its bitmap and calls setArticleFirstTimeActive.
				if(globalSettings.getArticleFirstTimeActive().equals("1")){
					firstShowedHelp.setVisibility(View.VISIBLE);
					firstShowedHelp.setBackgroundResource(R.drawable.help_article);
					firstShowedHelp.setOnClickListener(new OnClickListener(){//close the first time help image
						@Override
						public void onClick(View v) { 
							firstShowedHelp.setVisibility(View.GONE);
							BitmapDrawable bd = (BitmapDrawable)firstShowedHelp.getBackground();
							Bitmap bm = bd.getBitmap();
							// The background is replaced with a transparent colour before recycle,
							// so the view no longer holds the recycled bitmap.
							firstShowedHelp.setBackgroundColor(getResources().getColor(R.color.transparent));
							bm.recycle();
							globalSettings.setArticleFirstTimeActive();
						}});
				}
				
				
				//set all elements
				articleTitle.setText(article.getTitle());
				
				imageDownloader.download(ZhiYueAPI.generateImageUrl(article.getTopic().getImageId(), "2"),
						topicImage);
				 
				
				// haveLiked is set from the article's like flag before counts arrive, so
				// updateHandler picks the right icon.
				new Thread(new Runnable(){
					public void run() { 
						if(article.isLike()==1)
							haveLiked=true;
						else 
							haveLiked=false;					
						 // Comments are fetched with an empty second argument; both lists are set
						 // before updateHandler is posted, so it sees them together.
						 comments = api.getArticleComments(articleId,"");
						 counts = api.getArticlesCount(articleId);					
						 updateHandler.sendEmptyMessage(0);
					}}).start();
				
				content_web = (WebView)findViewById(R.id.article_reading_web_content);
				
				
				
				content_web.setOnTouchListener(new OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							//a second touch within 200 ms closes the article
							if(web_just_clicked==true){
								finish();
								System.gc();
								web_just_clicked =false;
							}
							else{
								web_just_clicked=true;
								new Thread(new Runnable(){
									public void run() {
									    try {
											Thread.sleep(200);
											web_just_clicked=false;
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}}).start();
							}
							Log.d("debug:","debug: down");							
							break;
						}
						// Returning false leaves the touch to the WebView as well, so scrolling
						// and link taps still work.
						return false;
						}});
				
				//point images already cached on external storage at their local files,
				//queue the others for download
				String data = article.getContent();
				ArrayList<String> imageUrls = new ArrayList<String>();
				final ArrayList<String> imageDownloadUrls = new ArrayList<String>();
				int i = 0;
				// Walks data from offset i to find each "<img src=" tag; image_end is counted from
				// the substring start, so i+image_end+1 moves the absolute offset just past that
				// tag's ">". The loop ends when no tag remains or i passes the end.
				while(true){
					if(i>=data.length())
						break;
					String tmp = data.substring(i);
					int image_start = tmp.indexOf("<img src=");
					if(image_start==-1)
						break;
					int image_end = tmp.indexOf(">", image_start);
					String tmpImage = tmp.substring(image_start, image_end+1);
					try{
					imageUrls.add(tmpImage.substring(tmpImage.indexOf("http:"),tmpImage.length()-2));
					}catch(Exception e){
						//ignore, no http...
						i = i+image_end+1;
						continue;
					}
					//check local
					String imageId = imageUrls.get(imageUrls.size()-1).substring(25,imageUrls.get(imageUrls.size()-1).length()-2);
					File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.imageFolder));
					if (!root.exists()) {
						root.mkdirs();
					}
					File path =new File(root,imageId+"_2");
					if(path.exists()){
						data = data.replace(imageUrls.get(imageUrls.size()-1), "file://"+path.getAbsolutePath());
					}
					else{
						String imageurl = imageUrls.get(imageUrls.size()-1);
						Log.d("debug:","webcache :"+"\t");
						imageDownloadUrls.add(imageurl);					
					}		
					i=i+image_end+1;
				}
				// Downloads the uncached images one at a time on a worker thread and checks
				// downloadFlag before each one; the page still points at the remote URLs for these
				// images.
				new Thread(new Runnable(){
					public void run() {
						int cur=0;
						while(downloadFlag){
							if(cur<imageDownloadUrls.size()){
								imageDownloader.justDownloadBitmap(imageDownloadUrls.get(cur));
								cur++;
							}
							else
								break;
						}
						
					}
				}).start();				
				
				if(data != null){
					String template=  getTemplate();
					//add template
					data = template.replace("{{content}}", data);
					String highlightCss = "";
					// Without any style sheet the placeholder is replaced by an empty string.
					if(css!=null)
					if(css.size()>0){
						highlightCss = css.get(0);
					}					
					data = data.replace("{{css_style}}", highlightCss);	
					
					
					// Relative links in the content resolve against this base URL, so their host
					// is the one that MyWebViewClient keeps in the app.
					content_web.loadDataWithBaseURL("http://reader.example",data,"text/html","utf-8",null);
					content_web.setWebViewClient(new MyWebViewClient());
					
				}
				else{
					content_web.loadDataWithBaseURL("http://reader.example", "Error", "text/html", "utf-8", null);
				}
				
				 
				//show more topics
				findViewById(R.id.more_topic_bar).setVisibility(View.VISIBLE);
				LinearLayout moreTopicsContainer = (LinearLayout)findViewById(R.id.article_more_topic_container);
				moreTopicsContainer.setVisibility(View.VISIBLE);
	        	
				// Reuses i, reset to 0, to build at most three related topic rows, or fewer if the
				// article lists fewer topics.
				for(i=0;i<3 && i< article.getTopics().size();i++){
	        		final VoTopic topic = article.getTopics().get(i);
	        		View convertView = mInflater.inflate(R.layout.discovery_more_list_item, null);
	        		ImageView hotTopicImg = ((ImageView) convertView.findViewById(R.id.discover_more_img));
	        		hotTopicImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
	        		TextView hotTopicName = ((TextView) convertView.findViewById(R.id.discover_more_title));
	        		ToggleButton topicIsStar = ((ToggleButton) convertView.findViewById(R.id.discover_more_star));
	        		
	        		imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), hotTopicImg);
	        		hotTopicName.setText(topic.getName());
	        		if (topic.isStar())
	        			topicIsStar.setChecked(true);
	        		else
	        			topicIsStar.setChecked(false);
	        		topicIsStar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {
							// By the time onClick runs, the toggle has already flipped. The request
							// runs on a worker thread; on failure the toggle is set back on the UI
							// thread, so it matches the server again.
							final boolean favorite = ((ToggleButton) v).isChecked();
							new Thread(new Runnable() {
								public void run() {
									final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
									if (done) {
										// On success the stored copy of this article is deleted
										// through the API, as in the TOPIC branch of
										// onActivityResult.
										api.deleteStoredArticle(articleId);
									}
									runOnUiThread(new Runnable() {
										public void run() {
											if (favorite) {
												if (done) {
													rarticleToast.setText(R.string.favorited);
													rarticleToast.show();
												} else {
													((ToggleButton) v).setChecked(false);
													rarticleToast.setText(R.string.fav_failed);
													rarticleToast.show();
												}
											} else {
												if (done) {
													rarticleToast.setText(R.string.unfavorited);
													rarticleToast.show();
												} else {
													((ToggleButton) v).setChecked(true);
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
	        		
	        		convertView.setOnClickListener(new OnClickListener() {							
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ArticleReading.this, Topic.class);
							Bundle bundle = new Bundle();
							bundle.putString("topicId", topic.getId());
							bundle.putString("topicName", topic.getName());
							bundle.putString("topicImageId", topic.getImageId());
							intent.putExtras(bundle);
							startActivityForResult(intent,ACTIVITY_REQUESTCODE_TOPIC);
						}
					});
	        		moreTopicsContainer.addView(convertView);
			}
			}
			
		}};
		
		/**
		 * Refreshes the like and comment badges from counts and comments; either may be null if
		 * its request failed, and that part is then skipped.
		 */
		private Handler updateHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(counts!=null){
					if(counts.size()>0){
						if (haveLiked){
							likeButton.setBackgroundResource(R.drawable.article_like1);
						}
						else{
							likeButton.setBackgroundResource(R.drawable.article_like2);
						}
						// Counts above 99 show "99+"; a count below 1 hides the number and shows
						// the zero icon, overriding the liked or not-liked icon set just before.
						// E.g. 150 shows "99+" and 0 shows nothing.
						int likescount = counts.get(0).getLikesCount();
						//update like count
						if(likescount>99)
							likeCount.setText("99+");
						else
							likeCount.setText(likescount+"");
						if(likescount<1){
							likeCount.setVisibility(TextView.INVISIBLE);
							likeButton.setBackgroundResource(R.drawable.article_like0);
						}
						else
							likeCount.setVisibility(TextView.VISIBLE);
						
						
					}
				}
				// With 0 comments the plain icon is set and the count's visibility is left as it
				// was; 100 or more shows "99+".
				if (comments != null) {
					
					commentsCount = comments.size();
					if (commentsCount > 0){
						article_reading_tab_comment_count.setVisibility(TextView.VISIBLE);
						commentButton.setBackgroundResource(R.drawable.article_comment1);
						}
					else
						commentButton.setBackgroundResource(R.drawable.article_comment);
					if (commentsCount >= 100) {
						article_reading_tab_comment_count.setText(("99+"));
					} else {
						article_reading_tab_comment_count.setText(String
								.valueOf(commentsCount));
					}
				}
				
			}};
			
			/**
			 * Handles the shareArticle result posted by the send button's thread: 0 shows the ok
			 * toast and closes both share dialogs, 1 shows the server message, 2 opens the message
			 * as a URL through ACTION_VIEW. Any other code only closes the loading dialog.
			 */
			private Handler shareHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					//close dialog
					try{
					dismissDialog(LOADING_DIALOG);
					}
					catch(Exception e){
						//ignore
					}
					switch(shareResult.getResult()){
					case 0:
						rarticleToast.setText(R.string.share_ok);
						rarticleToast.show();
						dismissDialog(DIALOG_SHARE_EDIT_ID);
						dismissDialog(DIALOG_SHARE_ID);
						break;
					case 1: 
						rarticleToast.setText(shareResult.getMessage());
						rarticleToast.show();
						break;
					case 2:
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(shareResult.getMessage()));
						startActivity(intent);
						break;
					}
				}};
				
			
			/*
			 * Handle like animation
			 */
	private Handler likeArticleHandler = new Handler(){
					// what 0 means likeArticle succeeded, and what 1 changes nothing. On success
					// the icon, the local count, the stored like flag and haveLiked are all
					// updated, an earlier dislike is cleared, and the floating like animation
					// plays.
					@Override
					public void handleMessage(Message msg) {
						//set like and dislike status.
						try{
						dismissDialog(LOADING_DIALOG);
						}
						catch(Exception e){
							//ignore
						}
						if(msg.what != 1){
							likeButton.setBackgroundResource(R.drawable.article_like1);
							likeCount.setVisibility(TextView.VISIBLE);
							// The count is raised locally instead of fetched again, when counts
							// have loaded and hold an entry.
							if(counts!=null && counts.size()>0){
								// E.g. 99 becomes 100 and the label shows "99+".
								counts.get(0).setLikesCount( counts.get(0).getLikesCount()+1);
								//update like count
								if(counts.get(0).getLikesCount()>99)
									likeCount.setText("99+");
								else
									likeCount.setText(counts.get(0).getLikesCount()+"");
								if(counts.get(0).getLikesCount()<1){
									likeCount.setVisibility(TextView.INVISIBLE);
									likeButton.setBackgroundResource(R.drawable.article_like0);
								}
								else
									likeCount.setVisibility(TextView.VISIBLE);
							}
							
							
							//persist the like
							article.setLike(1);
							// Keeps the article object and the API's stored copy in step with the
							// new like state.
							api.setStoredArticleLike(article.getId(), true);
							//set like sync message
							String likeResultText = getString(R.string.article_liked);
							
							String likeResultSharedText = getString(R.string.article_liked_shared);
							GlobalSettings globalSetting = new GlobalSettings(ArticleReading.this);
							// The toast wording depends on the like sync setting: "1" selects the
							// shared variant.
							if(globalSetting.getLikeSync().equals("1")){							
								rarticleToast.setText(likeResultSharedText);
								rarticleToast.show();
							}
							else{
								rarticleToast.setText(likeResultText);
								rarticleToast.show();
							}
								
							haveLiked = true;
							// Liking clears an earlier dislike's icon and flag locally; no server
							// call is made for that here.
							if (haveDisliked) {
								dislikeButton
										.setBackgroundResource(R.drawable.article_not_like0);
								haveDisliked = false;
							}
							
							//set animation here
							AnimationSet as = new AnimationSet(true);
					        AlphaAnimation myAnimation_Alpha=new AlphaAnimation(1, 0);
					        // The animated view fades out over 1.5 s while it moves from a quarter
					        // of the button height to minus an eighth of it, at a fixed x of half
					        // the button width; e.g. for a button 40 high and 80 wide, y goes from
					        // 10 to -5 at x 40.
					        float marginY = likeButton.getHeight()/4.0f;
					        float marginX = likeButton.getWidth()/2.0f;
					        TranslateAnimation myTranslateAnimation = new TranslateAnimation(marginX,marginX ,  marginY, -marginY/2 );
					        myAnimation_Alpha.setDuration(1500);
					        myTranslateAnimation.setDuration(1500);					        
					        as.addAnimation(myAnimation_Alpha);
					        as.addAnimation(myTranslateAnimation);	
					        
					        findViewById(R.id.article_like_annimation).setVisibility(View.VISIBLE);
					        findViewById(R.id.article_like_annimation).setAnimation(as);
					        
					        //hide the animation view once it has played
					        new Thread(new Runnable(){
					        	public void run(){
					        		try {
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
				
			
			//like animation complete
			private Handler likeAnimationCompleteHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					findViewById(R.id.article_like_annimation).setVisibility(View.GONE);
				}
			};
			
			/**
			 * what 0 is a successful reset from a like click and 1 a failure that changes nothing.
			 * dislikeArticleHandler posts 2 after it has already cleared the like; 2 updates the
			 * icon and count like 0 but shows no toast.
			 */
			private Handler resetArticleHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {										
					//set like and dislike status.
					try{
					dismissDialog(LOADING_DIALOG);
					}
					catch(Exception e){
						//ignore
					}
					if(msg.what != 1){
						likeButton.setBackgroundResource(R.drawable.article_like2);
						// The count is lowered only when counts have loaded and hold an entry.
						if(counts!=null && counts.size()>0){
							// E.g. 1 becomes 0, which hides the number and shows the zero icon.
							counts.get(0).setLikesCount( counts.get(0).getLikesCount()-1);
							//update like count
							if(counts.get(0).getLikesCount()>99)
								likeCount.setText("99+");
							else
								likeCount.setText(counts.get(0).getLikesCount()+"");
							if(counts.get(0).getLikesCount()<=0){
								likeCount.setVisibility(TextView.INVISIBLE);
								likeButton.setBackgroundResource(R.drawable.article_like0);
							}
						}
						
						//persist r_article only like are persisted
						article.setLike(0);
						api.setStoredArticleLike(article.getId(), false);
						//set like sync message
						String likeResultText = getString(R.string.article_reset);
						if(msg.what == 0){
							rarticleToast.setText(likeResultText);
							rarticleToast.show();
						}
						haveLiked = false;
					}									
				}
			};
			
			/**
			 * Marks the dislike icon. If the article was liked, it clears the like locally and
			 * posts 2 to resetArticleHandler, so the like count drops without a reset toast.
			 */
			private Handler dislikeArticleHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					//set like and dislike status.
					try{
					dismissDialog(LOADING_DIALOG);
					}
					catch(Exception e){
						//ignore
					}
					if(msg.what != 1){
						dislikeButton.setBackgroundResource(R.drawable.article_not_like1);
						
						if (haveLiked) {
							likeButton.setBackgroundResource(R.drawable.article_like2);
							likeCount.setTextColor(getResources().getColor(R.color.font_white));
							article.setLike(0);
							api.setStoredArticleLike(article.getId(), false);
							haveLiked = false;
							resetArticleHandler.sendEmptyMessage(2);
						}
						haveDisliked = true;
					}
									
				}
			};
			
			
					
	/**
	 * Updates the page indicator dots for an image position and expects the container to hold at
	 * least ten ImageView children. Fewer than two images hides the container; otherwise dots past
	 * the image count are hidden, the rest are reset to blank, and the index from
	 * Main.get_current_page_indicator_number is marked selected. With 4 images, children 4 to 9
	 * are hidden and 0 to 3 blanked.
	 */
	public void displayImage(int position){
		//select the page indicator for the image at position
		RelativeLayout page_indicator_container = (RelativeLayout) findViewById(R.id.tab_topnews_page_indicator_container);
		if(article.getImageIds().size()<2){
			page_indicator_container.setVisibility(View.INVISIBLE);
		}
			else{
				page_indicator_container.setVisibility(View.VISIBLE);
				if(article.getImageIds().size()<10){
					for(int i=article.getImageIds().size();i<10;i++){
						ImageView eachPage = (ImageView) page_indicator_container.getChildAt(i);
						eachPage.setVisibility(View.GONE);
					}
					for(int i=0;i<article.getImageIds().size();i++){
						ImageView eachPage = (ImageView) page_indicator_container.getChildAt(i);
						eachPage.setImageResource(R.drawable.img_indicator_blank);
					}
							
				}
				else{
					for(int i=0;i<10;i++){
						ImageView eachPage = (ImageView) page_indicator_container.getChildAt(i);
						eachPage.setImageResource(R.drawable.img_indicator_blank);
					}
				}
				int page_index = Main.get_current_page_indicator_number(position,article.getImageIds().size() );
			    ImageView eachPage = (ImageView) page_indicator_container.getChildAt(page_index);
			    eachPage.setImageResource(R.drawable.img_indicator_selected);
				
							    
			}
		
	}
	/**
	 * Checked by the image download thread before each download; while it is true the thread runs
	 * until its list is done.
	 */
	boolean downloadFlag= true;
	
	@Override
	protected void onDestroy() {		
		// Wrapped because content_web stays null when the activity ends before the article loaded.
		try{
			content_web.clearCache(false);
			content_web.destroyDrawingCache();			
			content_web.destroy();
		}
		catch(Exception e){
			//ignore
		}
		
		super.onDestroy();
	}
	
	/**
	 * Routes link taps. URLs on the two in-app hosts stay in the app: topic and source paths open
	 * those screens with the id taken from the rest of the path, viewImg opens the image browser,
	 * /a/ paths go to ACTION_VIEW, and any other path on those hosts is consumed. URLs on other
	 * hosts also go to ACTION_VIEW, and returning false lets the WebView load them as well.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {					
			if("reader.example".equals(Uri.parse(url).getHost()) || "img1.example".equals(Uri.parse(url).getHost())){	
				Log.d("debug:", "debug: url loaded " + url);
					if(url.startsWith("http://reader.example/topic/")){
						Intent intent = new Intent(ArticleReading.this, Topic.class);
						Bundle bundle = new Bundle();
						bundle.putString("topicId", url.replace("http://reader.example/topic/", ""));
						intent.putExtras(bundle);						
						ArticleReading.this.startActivity(intent);
					}
					else if(url.startsWith("http://reader.example/source/")){
 								Intent intent = new Intent(ArticleReading.this, Source.class);
 								Bundle bundle = new Bundle();
 								bundle.putString("sourceId", url.replace("http://reader.example/source/", ""));
 								intent.putExtras(bundle);						
 								ArticleReading.this.startActivity(intent);
 								
					}
					else if(url.startsWith("http://reader.example/viewImg/")){
						Intent intent = new Intent(ArticleReading.this, ArticleImageBrowse.class);
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("imageIds", article.getImageIds());
						bundle.putString("articleId", article.getId());
						bundle.putString("shareString", article.getShareText());
						
						String curImageId = url.replace("http://reader.example/viewImg/","");
						int i = 0;
						// Finds the tapped image's index; if the id is not in the list, i ends
						// equal to the list size, e.g. 3 for three images.
						for(i=0;i<article.getImageIds().size();i++){
							if(article.getImageIds().get(i).equals(curImageId))
									break;
						}
						bundle.putInt("curImagePosition", i);
						intent.putExtras(bundle);						
						ArticleReading.this.startActivity(intent);
						return true;
					}
					else if (url.startsWith("http://reader.example/a/")) {
						final Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						ArticleReading.this.startActivity(intent);
					}
					return true;
			}
			else{
				final Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				ArticleReading.this.startActivity(intent);
				return false;
			}
		}
		
 
	}
	


	
	/**
	 * Builds the share target picker. Each button calls api.shareText for its target on the UI
	 * thread. Result 2 opens the returned message as a URL in InternalBrowser; any other result
	 * opens the edit dialog, prefilled with shareText by onPrepareDialog.
	 */
	public Dialog getShareDialog(){
		
		final String articleId = article.getId();
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_share_article);
		dialog.setTitle(R.string.like_to_share);
		
		Button shareSina = (Button) dialog.findViewById(R.id.share_article_tsina);
		shareSina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				curShareTarget = "11";
				
				VoActionResult result = api.shareText(articleId, "11");
				if(result.getResult() == 0) 
					shareText = result.getMessage();
				if(result.getResult() == 2)
				{
					Intent intent = new Intent(ArticleReading.this, InternalBrowser.class);
					intent.putExtra("url", result.getMessage());
					// After RESULT_OK, onActivityResult fetches the share text again and opens the
					// edit dialog.
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDSINA);
				} else {
					showDialog(DIALOG_SHARE_EDIT_ID);	
				}
			}
			
		});
		
		Button shareQQ = (Button) dialog.findViewById(R.id.share_article_tqq);
		shareQQ.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				curShareTarget = "12";
				
				VoActionResult result = api.shareText(articleId, "12");
				if(result.getResult() == 0)
					shareText = result.getMessage();
				if(result.getResult() == 2)
				{
					Intent intent = new Intent(ArticleReading.this, InternalBrowser.class);
					intent.putExtra("url", result.getMessage());
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDQQ);
				} else {
					showDialog(DIALOG_SHARE_EDIT_ID);
				}
				
			}
		});
		
		Button shareFeedback = (Button) dialog.findViewById(R.id.share_article_feedback);
		shareFeedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				curShareTarget = "101";
				
				VoActionResult result = api.shareText(articleId, "101");
				if(result.getResult() == 0)
					shareText = result.getMessage();
				if(result.getResult() == 2)
				{
					Intent intent = new Intent(ArticleReading.this, InternalBrowser.class);
					intent.putExtra("url", result.getMessage());
					// Started without a request code, so no result comes back and the edit dialog
					// is not opened after the browser closes.
					startActivity(intent);
				} else {
					showDialog(DIALOG_SHARE_EDIT_ID);
				}
				
			}
		});
		
		Button shareCancel = (Button)dialog.findViewById(R.id.share_article_cancel);
		shareCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_SHARE_ID);				
			}
			
		});
		
		return dialog;
	}
	
	
	/**
	 * Created once through onCreateDialog and then reused; onPrepareDialog resets its title and
	 * text before each showing.
	 */
	public Dialog getShareEditDialog(){
		final String articleId = article.getId();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share_edit);
		final EditText shareEditText = (EditText) dialog.findViewById(R.id.share_edit_text);
		final TextView shareTextLengthTip = (TextView)dialog.findViewById(R.id.share_edit_text_length_tip);
		shareEditText.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the current length against 140, e.g. "37/140"; the length itself is not
				// limited here.
				shareTextLengthTip.setText(s.length()+"/140");				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		shareEditText.setText(shareText);
		shareEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Keeps the soft keyboard shown while the field has focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		Button shareSend = (Button) dialog.findViewById(R.id.share_edit_send);
		shareSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				showDialog(LOADING_DIALOG);
				// The text is read on the UI thread before the worker starts; the worker stores
				// its answer in shareResult, which shareHandler reads.
				final String sharingText = shareEditText.getText().toString();
				new Thread(new Runnable(){
					public void run() {					
						shareResult = api.shareArticle(articleId, curShareTarget, sharingText, "");
						shareHandler.sendEmptyMessage(0);
					}}).start();
			}
		});
		
		Button shareEditCancel = (Button)dialog.findViewById(R.id.share_edit_cancel);
		shareEditCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_SHARE_EDIT_ID);				
			}
			
		});
		
		return dialog;
		
	}
	
	/**
	 * Activity creates each managed dialog once per id and caches it; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case LOADING_DIALOG:			 
		    dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getResources().getText(R.string.Loading));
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
	 * Runs before every showing of a managed dialog. For the edit dialog it chooses the title from
	 * curShareTarget ("11", "12", anything else gives the feedback title) and reloads shareText,
	 * since the cached dialog would otherwise keep the previous text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		if(id == DIALOG_SHARE_EDIT_ID) {
			TextView shareEditTitleText = (TextView) dialog.findViewById(R.id.share_edit_title_label);
			if(curShareTarget.equals("11"))
				shareEditTitleText.setText(R.string.share_to_tsina);
			else
				if(curShareTarget.equals("12"))
					shareEditTitleText.setText(R.string.share_to_tqq);
				else
					shareEditTitleText.setText(R.string.share_feedback);
			
			EditText shareEditText = (EditText) dialog.findViewById(R.id.share_edit_text);
			shareEditText.setText(shareText);
			
		}
	}
	
	/**
	 * Holder for three TextViews of an article row.
	 */
	static class ViewHolder {
		TextView articleDate;
		TextView articleHolderTitle;
		TextView sourceName;
	}
	/**
	 * Handles the child screens' results by request code; only RESULT_OK results change anything.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == ACTIVITY_REQUESTCODE_BINDQQ) {
			if(resultCode == RESULT_OK) {
				// After a bind succeeds, the share text is fetched again for that target and the
				// edit dialog is shown, as in the picker's path.
				VoActionResult result = api.shareText(article.getId(), "12");
				if(result.getResult() == 0) 
					shareText = result.getMessage();
				
				showDialog(DIALOG_SHARE_EDIT_ID);
				
			}
		}
		if(requestCode == ACTIVITY_REQUESTCODE_BINDSINA) {
			if(resultCode == RESULT_OK) {
				VoActionResult result = api.shareText(article.getId(), "11");
				if(result.getResult() == 0) 
					shareText = result.getMessage();
				
				showDialog(DIALOG_SHARE_EDIT_ID);
				
			}
		}
		if(requestCode == ACTIVITY_REQUESTCODE_COMMENT) {
			if(resultCode == RESULT_OK) {
				// The comment list returns its current count, 0 if the extra is missing; the badge
				// is rebuilt by the same rules as in updateHandler.
				commentsCount = data.getIntExtra("commentCount", 0);
				if (commentsCount > 0) {
					article_reading_tab_comment_count.setVisibility(TextView.VISIBLE);
					commentButton.setBackgroundResource(R.drawable.article_comment1);
				} else
					commentButton.setBackgroundResource(R.drawable.article_comment);
				if (commentsCount >= 100) {
					article_reading_tab_comment_count.setText(("99+"));
				} else {
					article_reading_tab_comment_count.setText(String
							.valueOf(commentsCount));
				}

			}
		}
		if (requestCode == ACTIVITY_REQUESTCODE_SHARE) {
			if(resultCode == RESULT_OK) {
				// A share that also posted a comment raises the badge by one, e.g. 99 becomes 100
				// and shows "99+".
				boolean commented = data.getBooleanExtra("commented",false);
				if (commented){
					commentsCount = commentsCount+1;
					if (commentsCount > 0) {
						article_reading_tab_comment_count.setVisibility(TextView.VISIBLE);
						commentButton.setBackgroundResource(R.drawable.article_comment1);
					} else
						commentButton.setBackgroundResource(R.drawable.article_comment);
					if (commentsCount >= 100) {
						article_reading_tab_comment_count.setText(("99+"));
					} else {
						article_reading_tab_comment_count.setText(String
								.valueOf(commentsCount));
					}					
				}
			}
		}
		if (requestCode == ACTIVITY_REQUESTCODE_TOPIC) {
			if (resultCode == RESULT_OK) {
				// Finds the returned topic by matching its name against each related topic row,
				// sets that row's star from "favorited" (false if missing), deletes the stored
				// article and stops at the first match.
				String name = data.getStringExtra("topicName");
	        	LinearLayout moreTopicsContainer = (LinearLayout)findViewById(R.id.article_more_topic_container);
	        	for (int i = 0; i < moreTopicsContainer.getChildCount(); i++) {
					View topicView = moreTopicsContainer.getChildAt(i);
					TextView topicNameText = (TextView) topicView.findViewById(R.id.discover_more_title);
	        		if (topicNameText.getText().toString().equals(name)) {
	        			boolean star = data.getBooleanExtra("favorited", false);
	        			((ToggleButton) topicView.findViewById(R.id.discover_more_star)).setChecked(star);
	        			api.deleteStoredArticle(articleId);
	        			break;
	        		}
				}
			}
		}
	}

}
