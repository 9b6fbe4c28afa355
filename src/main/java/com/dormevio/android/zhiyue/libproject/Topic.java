/*
 * Shows one topic: a header, a favorite toggle, a pageable article list, a bar of up to four
 * images, and a second mode that lays the topic's images out in three columns. Network calls run
 * on plain threads that store results in fields such as topic, topicImages, moreArticles and
 * moreImages, then post an empty message to a Handler that updates the views on the UI thread.
 * Loading dialog 1 is shown before each load and dismissed in that load's handler. In images mode,
 * addImages downloads one picture after another through a chained callback. Scroll events, batched
 * over 300 ms, make refreshImages free off-screen bitmaps and reload on-screen ones, at most three
 * at a time.
 */
package com.dormevio.android.zhiyue.libproject;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.CoordinateAvalibleScrollView;
import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.util.ImageDownloader.OnImageDownloadCompleteListener;
import com.dormevio.android.zhiyue.libproject.data.VoArticleDetail;
import com.dormevio.android.zhiyue.libproject.data.VoTopic;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class Topic extends Activity {

	private ToggleButton favoriteButton;
	/**
	 * Starts from the intent extra, then is replaced by the server's star flag once the topic
	 * loads; the toggle's click handler flips it only after the server call succeeds.
	 */
	private boolean haveFavorited = false;

	private ZhiYueAPI api;

	private ImageDownloader imageDownloader;
	private Toast singleToast;

	ScrollView modeList;
	ScrollView modeImages;

	private LinearLayout[] modeImagesList;			// topic images 内的分列竖排容器
	/**
	 * Running pixel height of each column, used to put every new image cell into the shortest
	 * column.
	 */
	private int[] listHeight;			// topic images 内每竖排高度计数器

	/**
	 * Width of one column cell in pixels, set in onCreate to about a third of the screen width.
	 */
	private float imageWidth;

	/**
	 * Holds every image cell in the order it was laid out, across all batches; the sequential
	 * download callback finds its view by position in this list.
	 */
	private ArrayList<ImageView> imageListViews; // 所有image的视图，用来算坐标和换图

	private LayoutInflater mInflater;

	private VoTopic topic;
	private ArrayList<VoArticleDetail> moreArticles;
	private ArrayList<VoArticleDetail> moreImages;
	private ArrayList<VoArticleDetail> topicArticles;	// topic 里的所有文章 列表view
	private ArrayList<VoArticleDetail> topicImages;		// topic 里的所有文章 images view 
	private ImageView[] listBarImages;			// topic list 横排4个images
	private VoArticleDetail[] listImagesHost;	// topic list 横排4个images 的回查用对象

	String topicId;

	LinearLayout modeSwitchButtonLayout;

	Button moreArticle;
	RelativeLayout moreImage;

	private static final float IMAGE_WIDTH = 200;
	/**
	 * Bounds on the height/width ratio of a cell: taller or wider images are clamped to these
	 * ratios and cropped to fit.
	 */
	private static final float IMAGE_MIN_HW_RATIO = 0.75f;
	private static final float IMAGE_MAX_HW_RATIO = 1.5f;


	/**
	 * One-based count of downloads started in the current addImages batch; the callback uses it to
	 * pick the matching view and article.
	 */
	private int imageDownloadcur;

	/**
	 * Set by the first scroll event and cleared after refreshImages runs, so a burst of scroll
	 * events causes only one refresh.
	 */
	private boolean needReloadImage;


	LinkedList<UrlAndImageView> downloadingImageUrls;	// 正在下载中的图，并发3

	/**
	 * Pairs a URL with its view so a download callback, which receives only the URL, can find the
	 * view to fill.
	 */
	private class UrlAndImageView{
		String url;
		ImageView view;
		public UrlAndImageView(String u, ImageView v){
			this.url = u;
			this.view = v;
		}
		public String getUrl(){
			return url;
		}
		public ImageView getView(){
			return view;
		}
	}

	public static final int TOPIC_IMAGE_WIDTH = 130;
	public static final int TOPIC_IMAGE_HEIGHT = 100;
	/**
	 * Used only as a divisor: the top margin of each image cell is imageWidth divided by this
	 * value.
	 */
	public static final int TOPIC_IMAGE_MARGIN_RIGHT = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic);
		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		needReloadImage = false;
		downloadingImageUrls = new LinkedList<UrlAndImageView>();

		// All three extras come from the starting intent; the name and image are shown at once,
		// before the topic data arrives.
		topicId = this.getIntent().getStringExtra("topicId");
		String topicName = this.getIntent().getStringExtra("topicName");
		String topicImageId = this.getIntent().getStringExtra("topicImageId");

		if(topicName != null){
			TextView topicNametv = (TextView) findViewById(R.id.topic_name);
			topicNametv.setText(topicName);
		}
		if(topicImageId != null && ! topicImageId.equals("")){
			ImageView topicImg = (ImageView) findViewById(R.id.topic_img);		
			// The tag value asks the downloader for a rounded-corner bitmap for this view.
			topicImg.setTag(R.id.tag_need_corner_bitmap, this.getString(R.string.cornered));
			imageDownloader.download(ZhiYueAPI.generateImageUrl(topicImageId,"2"),  topicImg);
		}

		if(topicId == null || topicId.equals("")){
			finish();
		}

		// 取topic的具体内容
		singleToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);	
		modeList = (ScrollView) findViewById(R.id.topic_part);
		modeImages = (ScrollView) findViewById(R.id.topic_part_images);

		((CoordinateAvalibleScrollView)modeImages).setOnScrollCoordinateChangedListener(new CoordinateAvalibleScrollView.OnScrollCoordinateChangedListener() {
			@Override
			public void onScrollCoordinateChanged(int l, int t, int oldl,
					int oldt) {
				// Only the first scroll event in a 300 ms window posts a refresh; later ones
				// return here until refreshImageHandler clears the flag.
				if(needReloadImage == true){
					return;
				}
				needReloadImage = true;
				refreshImageHandler.sendEmptyMessageDelayed(0, 300);			
			}
		});


		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		modeSwitchButtonLayout = (LinearLayout) findViewById(R.id.display_mode_swicth_layout);
		modeSwitchButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeSwitch();
			}
		});

		modeImagesList = new LinearLayout[3];
		modeImagesList[0] = (LinearLayout) findViewById(R.id.topic_modeimages_list1);
		modeImagesList[1] = (LinearLayout) findViewById(R.id.topic_modeimages_list2);
		modeImagesList[2] = (LinearLayout) findViewById(R.id.topic_modeimages_list3);
		listHeight = new int[3];
		listHeight[1] = 0;
		listHeight[2] = 0;
		listHeight[0] = 0;


		// Integer arithmetic runs before the value is stored as a float, e.g. a 480-pixel-wide
		// screen gives 100 * 480 / 320 = 150 pixels per column.
		imageWidth = 100 * imageDownloader.metrics.widthPixels / 320	;
		moreImages = new ArrayList<VoArticleDetail>();
		imageListViews = new ArrayList<ImageView>();

		favoriteButton = (ToggleButton) findViewById(R.id.button_favorite);

		// Any non-null value of this extra counts as favorited.
		if(getIntent().getStringExtra("haveFavorited") != null){
			haveFavorited = true;
			favoriteButton.setChecked(true);
		}

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {			
				// The favorite calls run on a worker thread; the result is shown back on the UI
				// thread, where a failure sets the toggle back to match haveFavorited.
				final boolean unfavorite = haveFavorited;
				new Thread(new Runnable() {
					public void run() {
						final boolean done = unfavorite ? api.unfavoriteTopic(topicId) : api.favoriteTopic(topicId);
						runOnUiThread(new Runnable() {
							public void run() {
								if(unfavorite == true){				
									// 去帖子
									if(done){
										haveFavorited = !haveFavorited;
										singleToast.setText(R.string.unfavorited);
										singleToast.show();

										Intent intent = getIntent();
										intent.putExtra("topicId", topicId);
										intent.putExtra("topicName", topic.getName());
										intent.putExtra("favorited", haveFavorited);
										// Hands the new favorite state, with the topic's id and
										// name, back to the activity that started this one.
										setResult(RESULT_OK, intent);
									}else{
										((ToggleButton)v).setChecked(true);
										singleToast.setText(R.string.unfav_failed);
										singleToast.show();
									}

								}else{
									// 收藏贴
									if(done){
										haveFavorited = !haveFavorited;
										singleToast.setText(R.string.favorited);
										singleToast.show();

										Intent intent = getIntent();
										intent.putExtra("topicId", topicId);
										intent.putExtra("topicName", topic.getName());
										intent.putExtra("favorited", haveFavorited);
										setResult(RESULT_OK, intent);
									}else{	
										((ToggleButton)v).setChecked(false);
										singleToast.setText(R.string.fav_failed);
										singleToast.show();
									}
								}
							}
						});
					}
				}).start();
			}
		});

		listBarImages = new ImageView[4]; // topic list 横排4个images
		listImagesHost = new VoArticleDetail[4]; // topic list 横排4个images 的回查用对象
		listBarImages[0] = (ImageView) findViewById(R.id.topic_articlelist_image0);
		listBarImages[1] = (ImageView) findViewById(R.id.topic_articlelist_image1);
		listBarImages[2] = (ImageView) findViewById(R.id.topic_articlelist_image2);
		listBarImages[3] = (ImageView) findViewById(R.id.topic_articlelist_image3);
		for(int i=0; i< 4; i++){
			final int finalTemp = i;
			listBarImages[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty slot does nothing; a filled one switches to images mode.
					if(listImagesHost[finalTemp] != null){
						modeSwitch();
					}
				}
			});
		}

		moreArticle = (Button) findViewById(R.id.topic_more_article_button);

		moreImage = (RelativeLayout) findViewById(R.id.topic_more_image);
		TextView moreImageText = (TextView) moreImage.findViewById(R.id.topic_more_image_text);
		moreImageText.setText(R.string.more);
		moreImage.findViewById(R.id.topic_more_image_progress).setVisibility(View.GONE);
		moreImage.setVisibility(View.INVISIBLE);
		moreImage.setClickable(true);

		// Without a network connection, neither paging control is shown.
		if(api.isNetworkable() == false){
			moreArticle.setVisibility(View.GONE);
			moreImage.setVisibility(View.GONE);
		}

		moreArticle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {	
				showDialog(1);
				new Thread(new Runnable() {		
					@Override
					public void run() {
						// The id of the last loaded article is the paging cursor; if the list is
						// empty or not yet loaded, the catch leaves the empty string.
						String maxId = "";
						try{
							maxId = topicArticles.get(topicArticles.size() - 1).getId();
						}catch(Exception e){

						}
						moreArticles = api.getArticlesOfTopic(topicId, maxId, "0");
						moreArticleHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		moreImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {		
				showDialog(1);
				new Thread(new Runnable() {		
					@Override
					public void run() {
						String maxId = "";
						try{
							maxId = topicImages.get(topicImages.size() - 1).getId();
						}catch(Exception e){

						}
						moreImages = api.getTopicImages(topicId, maxId);
						moreImagesHandler.sendEmptyMessage(0);
					}
				}).start();			
			}
		});	

		// First load: the topic and the first page of its images are fetched off the UI thread,
		// then the handler builds the page.
		showDialog(1);
		new Thread(new Runnable() {		
			@Override
			public void run() {
				topic = api.getTopic(topicId);
				topicImages = api.getTopicImages(topicId,"");
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Runs on the UI thread after the first load; if there is no topic or it has no article list,
	 * it shows an error toast and closes the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ScrollView topicPart = (ScrollView) findViewById(R.id.topic_part);	
			topicPart.setVisibility(View.VISIBLE);

			try{
				// dismissDialog throws when no dialog with this id is showing, so the exception is
				// caught and ignored.
				dismissDialog(1);
			}catch(Exception e){

			}

			if(topic != null && topic.getArticles() != null){
				topicArticles = topic.getArticles();
				// A first page with fewer than 10 articles means there is nothing more to load, so
				// the "more" button is hidden.
				if(topicArticles.size() < 10){
					moreArticle.setVisibility(View.GONE);
				}

				ImageView topicImg = (ImageView) findViewById(R.id.topic_img);
				TextView topicName = (TextView) findViewById(R.id.topic_name);
				topicName.setText(topic.getName());

				// The header image is fetched here only when the intent did not supply one,
				// because onCreate has already started that download.
				if(Topic.this.getIntent().getStringExtra("topicImageId") == null ||
						Topic.this.getIntent().getStringExtra("topicImageId").equals("") ){
					imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"), topicImg);
				}

				haveFavorited = topic.isStar();
				if(haveFavorited){
					favoriteButton.setChecked(true);
				}else{
					favoriteButton.setChecked(false);
				}

				if(topicImages != null && topicImages.size() == 0){
					findViewById(R.id.topic_images_bar).setVisibility(View.GONE);
				}
				// The first four topic images (or fewer) fill the bar slots; the remaining slots
				// stay null and ignore clicks.
				for(int i=0; topicImages !=null && i<4 && i<topicImages.size(); i++){
					listImagesHost[i] = topicImages.get(i);
				}

				displayMoreArticles();

				for(int i=0; i<4; i++){
					if(listImagesHost[i] != null){
						imageDownloader.download(ZhiYueAPI.generateImageUrl(listImagesHost[i].getImageId(),"2"), listBarImages[i]);
					}
				}
			}else{
				singleToast.setText(R.string.ErrorTopicNoContent);
				singleToast.show();
				finish();
			}
		}
	};

	/** 
	 * 加入 更多 文章数据
	 */
	private Handler moreArticleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				dismissDialog(1);
			}catch(Exception e){

			}
			LinearLayout relateContainer = (LinearLayout) findViewById(R.id.article_reading_more_article_container);
			if(moreArticles != null){
				// A later page with fewer than 20 articles is treated as the last one.
				if(moreArticles.size() < 20){
					moreArticle.setVisibility(View.GONE);
				}				
				// Rows are appended to topicArticles so the next page request uses the new last id
				// as its cursor.
				topicArticles.addAll(moreArticles);

				for(final VoArticleDetail

						relateArticle : moreArticles
						) {
					View convertView = mInflater.inflate(R.layout.topic_article_list_item2, null);
					final ViewHolder holder = new ViewHolder();
					holder.articleTitle = (TextView)convertView.findViewById(R.id.topic_article_list_article_title);
					holder.articleDate = (TextView)convertView.findViewById(R.id.topic_article_list_article_date);
					holder.sourceName = (TextView)convertView.findViewById(R.id.topic_article_list_source_name);
					holder.toDetail = (ImageView)convertView.findViewById(R.id.to_articlelist_detail);
					holder.hasImage = (ImageView) convertView.findViewById(R.id.article_image_exist_tip);
					holder.point = (ImageView) convertView.findViewById(R.id.article_point);

					holder.articleTitle.setText(relateArticle.getTitle());				
					// The server's relative time words are replaced with localized strings, e.g.
					// "5 minute" becomes 5 followed by the localized word for minute.
					holder.articleDate.setText(relateArticle.getReleaseTime().
							replaceAll("second", Topic.this.getString(R.string.second)).
							replaceAll("minute", Topic.this.getString(R.string.minute)).
							replaceAll("hour", Topic.this.getString(R.string.hour)).
							replaceAll("days", Topic.this.getString(R.string.days)).
							replaceAll("before_a_date", Topic.this.getString(R.string.before_a_date)));				
					if(relateArticle.getSource() != null)
						holder.sourceName.setText(relateArticle.getSource().getName());

					String imageId = relateArticle.getImageId();
					// The literal string "null" is treated the same as a missing image id.
					if(imageId == null || imageId.equals("") || imageId.equals("null") )
					{
						holder.hasImage.setVisibility(View.GONE);
					}

					final String relateArticleId = relateArticle.getId();
					// Opening an article also restyles this row's title, arrow and dot, so rows
					// that have been read look different.
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							holder.articleTitle.setTextColor(Topic.this.getResources().getColor(R.color.article_list_item_pressed_color));
							holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
							holder.point.setImageResource(R.drawable.point0);
							Intent intent = new Intent(Topic.this, ArticleReading.class);
							Bundle bundle = new Bundle();
							bundle.putString("articleId", relateArticleId);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});

					relateContainer.addView(convertView);
				}	
			}



		}
	};	

	private Handler moreImagesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				dismissDialog(1);
			}catch(Exception e){

			}
			if(moreImages != null){
				// An empty page means no more images, so the "more" control is hidden and made
				// unclickable.
				if(moreImages.size() < 1){
					moreImage.setVisibility(View.INVISIBLE);
					moreImage.setClickable(false);
				}else{
					// The new page is laid out before it is appended to topicImages; addImages
					// keeps its own reference to this list for indexing.
					addImages(moreImages);
					topicImages.addAll(moreImages);
				}				
			}
		}
	};

	/**
	 * Lays out the whole topicImages list as the first batch in images mode.
	 */
	private Handler showImagesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				dismissDialog(1);
			}catch(Exception e){

			}
			addImages(topicImages);			
		}
	};
	public void displayMoreArticles(){
		// Renders every article now in topicArticles, so it is called once, right after the first
		// load; later pages go through moreArticleHandler.
		if(topicArticles != null){
			TextView relateCount = (TextView) findViewById(R.id.article_reading_more_article_count);
			relateCount.setText(String.valueOf(topic.getCount()));
			LinearLayout relateContainer = (LinearLayout) findViewById(R.id.article_reading_more_article_container);
			relateContainer.setVisibility(View.VISIBLE);

			for(final VoArticleDetail

					relateArticle : topicArticles
					) {
				View convertView = mInflater.inflate(R.layout.topic_article_list_item2, null);
				final ViewHolder holder = new ViewHolder();
				holder.articleTitle = (TextView)convertView.findViewById(R.id.topic_article_list_article_title);
				holder.articleDate = (TextView)convertView.findViewById(R.id.topic_article_list_article_date);
				holder.sourceName = (TextView)convertView.findViewById(R.id.topic_article_list_source_name);
				holder.toDetail = (ImageView)convertView.findViewById(R.id.to_articlelist_detail);
				holder.hasImage = (ImageView) convertView.findViewById(R.id.article_image_exist_tip);
				holder.point = (ImageView) convertView.findViewById(R.id.article_point);

				holder.articleTitle.setText(relateArticle.getTitle());
				Date articleUpdateTime = new Date(relateArticle.getArticleTime() * 1000L);
				holder.articleDate.setText(relateArticle.getReleaseTime().
						replaceAll("second", this.getString(R.string.second)).
						replaceAll("minute", this.getString(R.string.minute)).
						replaceAll("hour", this.getString(R.string.hour)).
						replaceAll("days", this.getString(R.string.days)).
						replaceAll("before_a_date", this.getString(R.string.before_a_date)));
				if(relateArticle.getSource() != null)
					holder.sourceName.setText(relateArticle.getSource().getName());

				String imageId = relateArticle.getImageId();
				if(imageId == null || imageId.equals("") || imageId.equals("null") )
				{
					holder.hasImage.setVisibility(View.GONE);
				}

				final String relateArticleId = relateArticle.getId();
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						holder.articleTitle.setTextColor(Topic.this.getResources().getColor(R.color.article_list_item_pressed_color));
						holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
						holder.point.setImageResource(R.drawable.point0);

						Intent intent = new Intent(Topic.this, ArticleReading.class);
						Bundle bundle = new Bundle();
						bundle.putString("articleId", relateArticleId);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				relateContainer.addView(convertView);
			}
		}
	}

	public void displayMoreImages(ArrayList<VoArticleDetail> moreTopicImages){
		if(moreTopicImages != null && moreTopicImages.size() == 0){

		}
	}

	OnImageDownloadCompleteListener listener;
	/**
	 * Lays out one image cell per entry, then downloads the images one at a time. Each completion
	 * scales the bitmap and fills its cell. While a batch runs, the "more" control shows progress
	 * and cannot be clicked.
	 */
	private void addImages(final ArrayList<VoArticleDetail> images){
		if(images == null || images.size() == 0){
			return;
		}

		TextView moreImageText = (TextView) moreImage.findViewById(R.id.topic_more_image_text);
		moreImageText.setText(R.string.downloading);
		moreImage.findViewById(R.id.topic_more_image_progress).setVisibility(View.VISIBLE);
		moreImage.setClickable(false);
		moreImage.setVisibility(View.VISIBLE);

		final VoArticleDetail image = images.get(0);

		imageDownloadcur = 0;	

		for(int i=0; i< images.size(); i++){
			// The stored ratio is width over height, so it is inverted; e.g. "2" gives 0.5, below
			// 0.75, so the height becomes 150 * 0.75 = 112.5 for a 150-pixel column, and "0.5"
			// gives 2.0, clamped to 150 * 1.5 = 225.
			float hwRatio = 1f / Float.parseFloat(images.get(i).getImgRatio());
			float imageHeight;
			if(hwRatio < IMAGE_MIN_HW_RATIO){
				imageHeight = imageWidth * IMAGE_MIN_HW_RATIO;	// 若比实际要高，就用最小W/H的高度
			}else if(hwRatio > IMAGE_MAX_HW_RATIO){
				imageHeight = imageWidth * IMAGE_MAX_HW_RATIO;	// 若比实际要宽，就用最大W/H的高度
			}else{
				imageHeight = imageWidth * hwRatio;	// 按照实际高宽比来设定高
			}

			ImageView imageView = new ImageView(this);		
			LinearLayout.LayoutParams imageLayouts = new LinearLayout.LayoutParams((int)imageWidth - 4,
					(int)imageHeight);

			// For a 150-pixel column this gives (int) 7.5 = 7 pixels.
			int marginTop = (int) (imageWidth / TOPIC_IMAGE_MARGIN_RIGHT);

			imageView.setLayoutParams(imageLayouts);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// State tag values used in this class are "bitmapunInitial", "bitmapFilled",
			// "bitmapUnFilled" and "bitmapDownloading"; refreshImages reloads a view only when the
			// tag is null or "bitmapUnFilled".
			imageView.setTag(R.id.tag_image_is_bitmap, "bitmapunInitial");

			imageListViews.add(imageView);

			// 放入当前最短的一列
			int shortestList = 0;
			// Ties go to the lower index: column 1 is chosen only if column 0 is strictly taller,
			// and column 2 only if it is strictly shorter than that choice.
			if(listHeight[0] > listHeight[1]){
				shortestList = 1;
			}
			if(listHeight[shortestList] > listHeight[2]){
				shortestList = 2;
			}
			// Adds the cell's margin, height and the 4 pixels of padding; with the numbers above,
			// 7 + 112.5 + 4 makes the column 123 pixels taller.
			listHeight[shortestList] = (int) (listHeight[shortestList] + 	+ marginTop + imageHeight + 4);

			LinearLayout imageLayout = new LinearLayout(this);
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int)imageWidth,
					(int)imageHeight + 4);		
			imageLayoutParams.setMargins(0, marginTop, 0, 0);

			imageLayout.setLayoutParams(imageLayoutParams);
			imageLayout.setBackgroundResource(R.drawable.topic_images_mode_imagebg);
			imageLayout.setPadding(2, 2, 2, 2);
			imageLayout.addView(imageView);

			modeImagesList[shortestList].addView(imageLayout);			
		}


		// 下载第一个的时候做好设置，一个完成之后设置下一个完成回调和下载动作
		listener = new OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(String url, Bitmap result) {
				try {
					float bitmapWidth = result.getWidth();
					float bitmapHeight = result.getHeight();

					float hwRatio = bitmapHeight / bitmapWidth;
					float scale;
					// For wide images the bitmap is scaled so its height matches the clamped cell
					// height, and CENTER_CROP trims the sides; e.g. 300x100 in a 150-pixel column
					// gives scale 112.5 / 100 = 1.125.
					if (hwRatio < IMAGE_MIN_HW_RATIO) { // 要求比较窄，要缩放的比较多，太长的多余部分就裁剪掉
						scale = imageWidth * IMAGE_MIN_HW_RATIO
								/ bitmapHeight;
					} else if (hwRatio > IMAGE_MAX_HW_RATIO) { // 要求比较宽，要缩放的比较多，太宽的多余部分就裁剪掉
						scale = imageWidth / bitmapWidth;
					} else { // 其他可以不裁剪
						scale = imageWidth / bitmapWidth;
					}

					// 缩小原图
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					Bitmap resizeBmp = Bitmap.createBitmap(result, 0, 0,
							(int) bitmapWidth, (int) bitmapHeight, matrix, true);
					// Only the scaled copy is kept, so the downloaded bitmap is released at once.
					result.recycle();

					// The batch's cells are the last images.size() entries of imageListViews; with
					// imageDownloadcur at 1 this picks the batch's first cell, at 2 the second,
					// and so on.
					ImageView image = imageListViews.get(imageListViews
							.size() - images.size() + imageDownloadcur - 1);
					// The scale and URL are kept on the view so refreshImages can download the
					// image again and scale it the same way after it has been freed.
					image.setTag(R.id.tag_image_scale, scale + "");
					image.setImageBitmap(resizeBmp);
					image.setTag(R.id.tag_image_is_bitmap, "bitmapFilled");
					image.setTag(R.id.tag_favrecent_imageurl,
							url);

					// A cell already scrolled off screen gives up its bitmap at once and is marked
					// "bitmapUnFilled", so a later refresh will reload it.
					if (!isViewInScreen(image)) {
						image.setImageBitmap(null);
						resizeBmp.recycle();
						image.setTag(R.id.tag_image_is_bitmap,
								"bitmapUnFilled");
					}

					image.setOnClickListener(new View.OnClickListener() {
						// Taken when the image finishes, when the counter equals this image's
						// one-based position, so imageCur - 1 picks its article.
						int imageCur = imageDownloadcur;

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Topic.this,
									ArticleReading.class);
							Bundle bundle = new Bundle();
							bundle.putString(
									"articleId", images.get(imageCur - 1)
											.getId());
							intent.putExtras(bundle);
							Topic.this.startActivity(intent);
						}
					});

				} catch (Exception e) {

				}

				// 所有完成的要做的动作
				if (imageDownloadcur == images.size()
					) {
					moreImage.setVisibility(View.VISIBLE);
					TextView moreImageText = (TextView) moreImage
							.findViewById(R.id.topic_more_image_text);
					moreImageText.setText(R.string.topic_more_image);
					moreImage.findViewById(R.id.topic_more_image_progress)
							.setVisibility(View.GONE);
					moreImage.setClickable(true);
				}

				// Starts the next image in the batch and moves the counter on; because the catch
				// above swallows errors, the chain keeps going even if one image fails to process.
				if(imageDownloadcur > 0 && imageDownloadcur < images.size()){
					String imageUrl = ZhiYueAPI.generateImageUrl(
							images.get(imageDownloadcur++).getImageId(), "2");
					imageDownloader.download(imageUrl,
							listener);	
				}

			}
		};

		// Raised to 1 before the first download so the callback's index and click-handler
		// arithmetic see a one-based position.
		imageDownloadcur ++;					
		imageDownloader.download(ZhiYueAPI.generateImageUrl(image.getImageId(), "2"), listener);
	}


	/** 判断该view是否在屏幕内 */
	private boolean isViewInScreen(View view){
		// A view counts as on screen if any part lies between 0 and the screen height, e.g. with
		// an 800-pixel screen a view whose top is at 900 is off screen, and so is one at -200 that
		// is 150 pixels tall.
		int []coordinate = new int[2];
		view.getLocationOnScreen(coordinate);
		int startY = coordinate[1];
		int height = view.getHeight();

		int screenHeight = imageDownloader.metrics.heightPixels;
		if(startY > screenHeight
				|| startY + height < 0){
			return false;
		}
		return true;
	}

	/**
	 * The only dialog id handled; every showDialog(1) and dismissDialog(1) call refers to this
	 * loading dialog.
	 */
	private final int LOADING_DIALOG	= 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getResources().getText(
					R.string.Loading));
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Holds one article row's views so that row's click listener can restyle its own title, arrow
	 * and dot.
	 */
	static class ViewHolder {	
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
		ImageView toDetail;
		ImageView hasImage;
		ImageView point;
	}

	private void modeSwitch(){
		// A hidden list means images mode is showing, so this branch goes back to list mode and
		// reloads the four bar images freed below.
		if(modeList.getVisibility() == View.GONE){
			// image list mode
			modeList.setVisibility(View.VISIBLE);
			modeImages.setVisibility(View.GONE);

			modeSwitchButtonLayout.setBackgroundResource(R.drawable.mode_images);
			// 显示4图

			for(int i=0; i<4; i++){
				if(listImagesHost[i] != null){
					imageDownloader.download(ZhiYueAPI.generateImageUrl(listImagesHost[i].getImageId(),"2"), listBarImages[i]);
				}
			}
		}else{
			// images mode
			modeList.setVisibility(View.GONE);
			modeImages.setVisibility(View.VISIBLE);
			modeSwitchButtonLayout.setBackgroundResource(R.drawable.mode_list);
			// 清除4图	
			for(int i=0; i<4; i++){
				try{
					// The bar images' bitmaps are released while images mode is shown; empty slots
					// or non-bitmap drawables throw and are skipped.
					BitmapDrawable bmpDraw= (BitmapDrawable) listBarImages[i].getDrawable();
					Bitmap mBitmap = bmpDraw.getBitmap();
					mBitmap.recycle();
				}catch(Exception e){

				}
			}

			// Images are fetched only if none are loaded yet; otherwise the loaded list is laid
			// out through addImages while no image views exist yet.
			if(topicImages == null || topicImages.size() == 0){

				showDialog(1);
				new Thread(new Runnable() {		
					@Override
					public void run() {
						topicImages = api.getTopicImages(topicId,"");
						showImagesHandler.sendEmptyMessage(0);
					}
				}).start();

			}else if(imageListViews.size() == 0){
				showImagesHandler.sendEmptyMessage(0);
			}


		}

	}

	// 此时如果在屏内有，但是没加载要加载；在屏内没有，要清除
	private Handler refreshImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The flag is cleared only after the refresh, so scroll events during the 300 ms wait
			// do not queue a second refresh.
			if(needReloadImage == true){
				refreshImages();
				needReloadImage = false;
			}
		}
	};

	/**
	 * Walks every image cell in layout order, freeing the bitmaps of off-screen "bitmapFilled"
	 * cells and queuing downloads for on-screen "bitmapUnFilled" cells that have a URL.
	 */
	private void refreshImages(){

		// 从第一个到最后一个，查 每一个view是否在屏幕内
		for(int i=0; i<this.imageListViews.size(); i++){
			ImageView view = imageListViews.get(i);
			String fill = (String)view.getTag(R.id.tag_image_is_bitmap);
			//	判断在不在，如果在，酌情下载 ；如果不在，酌情注销
			if(!isViewInScreen(view)){
				// 如果不在，并且已经填充了图片了，就要清掉
				if(fill != null && fill.equals("bitmapFilled")){
					// The view is cleared before the bitmap is recycled, so it never draws a
					// recycled bitmap.
					Bitmap mBitmap= ((BitmapDrawable)view.getDrawable()).getBitmap();									
					view.setImageBitmap(null);
					view.setTag(R.id.tag_image_is_bitmap, "bitmapUnFilled");
					mBitmap.recycle();
				}
			}else{
				//如果是可见的并且是空的才需要填充
				if(fill == null || fill.equals("bitmapUnFilled")){
					// 填充图
					// 加入下载的
					String url = (String) view.getTag(R.id.tag_favrecent_imageurl);
					// A URL is stored only after the cell's first download completes, so cells the
					// sequential chain has not reached yet are skipped.
					if(url == null || url.equals("")){
						continue;
					}		
					// Marked as downloading so later refreshes skip this view while its request is
					// pending.
					view.setTag(R.id.tag_image_is_bitmap, "bitmapDownloading");
					downloadingImage(url, view);		
				}
			}
		}
	}


	/**
	 * Every request joins downloadingImageUrls; entries 0 to 2 are the ones in flight. Each start
	 * assigns a new completion callback to the field l, and each callback starts the next entry
	 * using whichever l is current.
	 */
	private void downloadingImage(String url, ImageView view){
		// At most three downloads run at once. Further requests are only queued, and the
		// completion callback starts the first queued one once a slot frees up.
		if(downloadingImageUrls.size() < 3){		// 如果正在下载的不高于指定的限制个数
			downloadingImageUrls.add(new UrlAndImageView(url,view));	// 放入格里执行，回调的时候，做判断是否在屏内

			l = new OnImageDownloadCompleteListener() {
				@Override
				public void onImageDownloadCompleted(String url, Bitmap result) {

					// The finished entry is found by URL; only the first match is handled and
					// removed.
					for(int i=0; i<downloadingImageUrls.size(); i++){
						if(downloadingImageUrls.get(i).getUrl().equals(url)){
							if(result != null){
								String sc = "";
								try{
									sc = downloadingImageUrls.get(i).getView().getTag(R.id.tag_image_scale).toString();
								}catch(Exception e){

								}

								// Without a stored scale the bitmap is shown as delivered; with
								// one, it is scaled the same way as on the first load.
								if(sc == null || sc.equals("")){
									downloadingImageUrls.get(i).getView().setImageBitmap(result);
								}else{
									Matrix matrix = new Matrix(); 
									float scale = Float.parseFloat(sc);
									matrix.setScale(scale, scale);	
									Bitmap resizeBmp = Bitmap.createBitmap(result, 0,
											0, (int) result.getWidth(), (int) result.getHeight(), matrix, true);
									result.recycle();
									downloadingImageUrls.get(i).getView().setImageBitmap(resizeBmp);
								}
								downloadingImageUrls.get(i).getView().setTag(R.id.tag_image_is_bitmap, "bitmapFilled");
							}else{
								downloadingImageUrls.get(i).getView().setTag(R.id.tag_image_is_bitmap, "bitmapUnFilled");
							}								

							downloadingImageUrls.remove(i);
							break;
						}
					}	
					// 丢掉队首已不在屏内的，再下载下一个
					while(downloadingImageUrls.size() > 0 && ! isViewInScreen(downloadingImageUrls.get(0).getView())){
						downloadingImageUrls.get(0).getView().setTag(R.id.tag_image_is_bitmap, "bitmapUnFilled");
						downloadingImageUrls.remove(0);
					}
					// The first two entries are still downloading, so the first queued one is
					// started.
					if(downloadingImageUrls.size() > 2){
						imageDownloader.downloadWithoutCheck(downloadingImageUrls.get(2).getUrl(),
								downloadingImageUrls.get(2).getView(), l);
					}
				}

			};
			imageDownloader.downloadWithoutCheck(url, view, l);	
		}else{			// 不需要再执行了，网上还有返回图数据呢等着...
			downloadingImageUrls.add(new UrlAndImageView(url,view));			
		}

	}

	/**
	 * Placeholder until the first call to downloadingImage replaces it with a working callback.
	 */
	OnImageDownloadCompleteListener l = new OnImageDownloadCompleteListener() {
		@Override
		public void onImageDownloadCompleted(String url, Bitmap result) {
		}
	};
}
