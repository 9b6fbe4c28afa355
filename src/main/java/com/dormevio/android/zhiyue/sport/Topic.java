/*
 * Shows one topic, given by the "topicId" extra, either as a list of its articles or as a
 * three-column flow of its images. onCreate wires up the views and starts a worker thread that
 * fetches the topic and its first images. Each fetch thread stores its result in a field and then
 * messages a Handler, which reads that field on the UI thread, dismisses the loading dialog and
 * updates the views. In image mode, addImages places sized frames into the shortest column and
 * downloads their bitmaps one after another. Scrolling later calls refreshImages, which frees the
 * bitmaps of frames off screen and queues on-screen ones through downloadingImage, while each
 * frame's tag_image_is_bitmap tag records whether it currently holds a bitmap.
 */
package com.dormevio.android.zhiyue.sport;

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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.CoordinateAvalibleScrollView;
import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 说明：这是专题显示界面，其中有两种显示模式，可以在列表和图片之间进行切换显示。
 * 图片模式为三列瀑布流显示，为了防止内存溢出，滚动时只显示屏幕内的图片，
 * 屏幕外已下载完成的图片会被回收处理。
 * @see ArticleReading
 */

public class Topic extends Activity {
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds a progress dialog for it.
	 */
	private final int LOADING_DIALOG = 1;
	private ZhiYueAPI api;
	Button moreArticle;
	RelativeLayout moreImage;
	LinearLayout modeSwitchButtonLayout;
	ScrollView modeList;
	ScrollView modeImages;
	String topicId;
	private VoTopic topic;
	private Toast singleToast;
	private ToggleButton favoriteButton;
	private ArrayList<VoArticleDetail> topicArticles;
	private ArrayList<VoArticleDetail> moreArticles;
	private ArrayList<VoArticleDetail> topicImages;
	private ArrayList<VoArticleDetail> moreImages;
	/**
	 * Runs after the first load thread has set topic and topicImages. A null topic or article list
	 * closes the activity with a message; otherwise it fills the header, the favourite toggle, the
	 * article rows and the four-image bar.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ScrollView topicPart = (ScrollView) findViewById(R.id.topic_part);
			topicPart.setVisibility(View.VISIBLE);
			try {
				// dismissDialog throws IllegalArgumentException when no dialog with this id has
				// been shown, so that failure is ignored here and in the other handlers.
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			if (topic == null || topic.getArticles() == null) {
				singleToast.setText(R.string.ErrorTopicNoContent);
				singleToast.show();
				Topic.this.finish();
			} else {
				topicArticles = topic.getArticles();
				// A first page of fewer than 10 articles is treated as the whole topic, so the
				// "more" button is hidden.
				if (topicArticles.size() < 10) {
					moreArticle.setVisibility(View.GONE);
				}
				ImageView topicImg = (ImageView) findViewById(R.id.topic_img);
				TextView topicName = (TextView) findViewById(R.id.topic_name);
				topicName.setText(topic.getName());
				// When a "topicImageId" extra was given, onCreate has already started the header
				// image with rounded corners, so the topic's own image id is used only when that
				// extra is absent or empty.
				if (getIntent().getStringExtra("topicImageId") == null || getIntent().getStringExtra("topicImageId").equals(""))
					imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), topicImg);
				// The server's star flag replaces whatever state the "haveFavorited" extra set in
				// onCreate.
				haveFavorited = topic.isStar();
				if (haveFavorited)
					favoriteButton.setChecked(true);
				else
					favoriteButton.setChecked(false);
				// A null image list leaves the bar showing; only a loaded, empty list hides it.
				if (topicImages != null && topicImages.size() == 0) {
					findViewById(R.id.topic_images_bar).setVisibility(View.GONE);
				}
				// Copies at most the first four images into the bar slots; slots without an image
				// stay null, which both the download loop below and the bar click handlers check.
				for (int i = 0; topicImages != null && i < 4 && i < topicImages.size(); i++) {
					listImagesHost[i] = topicImages.get(i);
				}
				displayMoreArticles();
				for (int i = 0; i < 4; i++) {
					if (listImagesHost[i] != null)
						imageDownloader.download(ZhiYueAPI.generateImageUrl(listImagesHost[i].getImageId(), "2"), listBarImages[i]);
				}
			}
		}
	};

	/**
	 * Runs after a "more articles" fetch. A null result adds nothing and leaves the button
	 * visible, so the fetch can be tried again.
	 */
	private Handler moreArticleHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			LinearLayout relateContainer = (LinearLayout) findViewById(R.id.article_reading_more_article_container);
			if (moreArticles != null) {
				// A page of fewer than 20 articles means no further page exists; for example, 7
				// new articles are shown and the button is then hidden.
				if (moreArticles.size() < 20)
					moreArticle.setVisibility(View.GONE);
				// Appending keeps the last article's id available as maxId for the next fetch.
				topicArticles.addAll(moreArticles);
				// Builds rows only for the new articles, the same way displayMoreArticles does,
				// below the rows already shown.
				for (final VoArticleDetail relateArticle : moreArticles) {
					View convertView = mInflater.inflate(
							R.layout.topic_article_list_item2, null);
					final ViewHolder holder = new ViewHolder();
					holder.articleTitle = (TextView) convertView
							.findViewById(R.id.topic_article_list_article_title);
					holder.articleDate = (TextView) convertView
							.findViewById(R.id.topic_article_list_article_date);
					holder.sourceName = (TextView) convertView
							.findViewById(R.id.topic_article_list_source_name);
					holder.toDetail = (ImageView) convertView
							.findViewById(R.id.to_articlelist_detail);
					holder.hasImage = (ImageView) convertView
							.findViewById(R.id.article_image_exist_tip);
					holder.point = (ImageView) convertView
							.findViewById(R.id.article_point);

					holder.articleTitle.setText(relateArticle.getTitle());
					holder.articleDate.setText(relateArticle.getReleaseTime());
					holder.sourceName.setText(relateArticle.getSource()
							.getName());
					String imageId = relateArticle.getImageId();
					if (imageId == null || imageId.equals("")
							|| imageId.equals("null"))
						holder.hasImage.setVisibility(View.GONE);
					final String relateArticleId = relateArticle.getId();
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							holder.articleTitle
									.setTextColor(R.color.article_list_item_pressed_color);
							holder.toDetail
									.setImageResource(R.drawable.articlelist_detail_accessory0);
							holder.point
									.setImageResource(R.drawable.point0);
							Intent intent = new Intent(Topic.this,
									ArticleReading.class);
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
	/**
	 * Runs after a "more images" fetch. An empty result hides and disables the more-images row,
	 * while a null result changes nothing.
	 */
	private Handler moreImagesHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			if (moreImages != null) {
				if (moreImages.size() < 1) {
					moreImage.setVisibility(View.INVISIBLE);
					moreImage.setClickable(false);
				} else {
					// addImages runs before the new items join topicImages; its listener works
					// from the list it is given, not from topicImages.
					addImages(moreImages);
					topicImages.addAll(moreImages);
				}
			}
		}
	};

	/**
	 * Lays out the whole topicImages list; addImages returns at once when that list is null or
	 * empty.
	 */
	private Handler showImagesHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			addImages(topicImages);
		}
	};

	/**
	 * The scroll listener sets needReloadImage and posts one delayed message, and this handler
	 * clears the flag after refreshing, so scroll events during the 300 ms wait add no extra
	 * messages.
	 */
	private Handler refreshImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (needReloadImage) {
				refreshImages();
				needReloadImage = false;
			}
		}
	};

	// image list mode
	private LinearLayout[] modeImagesList;
	/**
	 * Running pixel height of each of the three image columns, used to pick the shortest one for
	 * the next frame.
	 */
	private int[] listHeight;
	/**
	 * Width of one image column, screen width * 100 / 320; for example, 480 pixels gives 150.
	 */
	private float imageWidth;
	private ArrayList<ImageView> imageListViews;
	/**
	 * 1-based position of the image being downloaded in the current addImages batch, shared by
	 * that batch's listener and the click handlers it creates.
	 */
	private int imageDownloadcur;
	ImageDownloader.OnImageDownloadCompleteListener listener;
	private static final float IMAGE_WIDTH = 200;
	/**
	 * Bounds of the height/width ratio used for frame heights; with a 150-pixel column, frames
	 * range from 112.5 to 225 pixels high.
	 */
	private static final float IMAGE_MIN_HW_RATIO = 0.75f;
	private static final float IMAGE_MAX_HW_RATIO = 1.5f;
	// image list bar
	private ImageView[] listBarImages;
	/**
	 * Articles whose images fill listBarImages at the same index; a null slot means that bar image
	 * is empty.
	 */
	private VoArticleDetail[] listImagesHost;
	public static final int TOPIC_IMAGE_WIDTH = 130;
	public static final int TOPIC_IMAGE_HEIGHT = 100;
	public static final int TOPIC_IMAGE_MARGIN_RIGHT = 20;
	private LayoutInflater mInflater;

	private ImageDownloader imageDownloader;
	/**
	 * True while a refresh is already scheduled, so only one delayed message is pending at a time.
	 */
	private boolean needReloadImage;
	/**
	 * Views waiting for or undergoing a reload, in request order, each paired with its url.
	 */
	LinkedList<UrlAndImageView> downloadingImageUrls;

	// favorite
	private boolean haveFavorited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic);
		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		needReloadImage = false;
		downloadingImageUrls = new LinkedList<Topic.UrlAndImageView>();

		// topicName and topicImageId are optional extras that let the header show before the topic
		// is loaded.
		topicId = getIntent().getStringExtra("topicId");
		String topicName = getIntent().getStringExtra("topicName");
		String topicImageId = getIntent().getStringExtra("topicImageId");

		if (topicName != null) {
			TextView topicNametv = (TextView) findViewById(R.id.topic_name);
			topicNametv.setText(topicName);
		}

		// The cornered tag marks this header image for rounded corners when the downloader fills
		// it.
		if (topicImageId != null && !topicImageId.equals("")) {
			ImageView topicImg = (ImageView) findViewById(R.id.topic_img);
			topicImg.setTag(R.id.tag_need_corner_bitmap,
					getString(R.string.cornered));
			imageDownloader.download(
					ZhiYueAPI.generateImageUrl(topicImageId, "2"), topicImg);
		}

		if (topicId == null || topicId.equals(""))
			finish();

		System.gc();

		// One toast is reused so that a new message replaces the one shown instead of queuing
		// behind it.
		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		modeList = (ScrollView) findViewById(R.id.topic_part);

		modeImages = (ScrollView) findViewById(R.id.topic_part_images);
		//监听图片模式下的滚动位置数据的变化，然后适当的进行图片显示更新
		((CoordinateAvalibleScrollView)modeImages).setOnScrollCoordinateChangedListener(new CoordinateAvalibleScrollView.OnScrollCoordinateChangedListener() {
			
			@Override
			public void onScrollCoordinateChanged(int l, int t, int oldl, int oldt) {
				// Every scroll change ends here; the flag lets only the first change in each 300
				// ms window schedule a refresh.
				if (!needReloadImage) {
					needReloadImage = true;
					refreshImageHandler.sendEmptyMessageDelayed(0, 300);
				}
			}
		});
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Topic.this.finish();
			}
		});

		modeSwitchButtonLayout = (LinearLayout) findViewById(R.id.display_mode_swicth_layout);
		modeSwitchButtonLayout.setOnClickListener(new OnClickListener() {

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
		listHeight[0] = listHeight[1] = listHeight[2] = 0;
		imageWidth = ImageDownloader.metrics.widthPixels * 100 / 320;
		moreImages = new ArrayList<VoArticleDetail>();
		imageListViews = new ArrayList<ImageView>();
		favoriteButton = (ToggleButton) findViewById(R.id.button_favorite);
		// Any non-null "haveFavorited" extra, whatever its value, marks the topic as favourited
		// until the server's answer arrives in handler.
		if (getIntent().getStringExtra("haveFavorited") != null) {
			haveFavorited = true;
			favoriteButton.setChecked(true);
		}
		favoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The favourite calls run on a worker thread. On failure the toggle is set back
				// to match haveFavorited.
				final boolean unfavorite = haveFavorited;
				// A ToggleButton flips its checked state before its click listener runs, so the
				// toggle already shows the requested state while the call is pending.
				new Thread(new Runnable() {
					public void run() {
						// unfavorite holds the state from before the click, so the request sent
						// and the message shown match what was asked even if haveFavorited changes
						// meanwhile.
						final boolean done = unfavorite ? api.unfavoriteTopic(topicId) : api.favoriteTopic(topicId);
						runOnUiThread(new Runnable() {
							public void run() {
								if (unfavorite) {
									if (done) {
										haveFavorited = !haveFavorited;
										singleToast.setText(R.string.unfavorited);
										singleToast.show();
										Intent intent = getIntent();
										intent.putExtra("topicId", topicId);
										intent.putExtra("topicName", topic.getName());
										intent.putExtra("favorited", haveFavorited);
										// On success the intent returned to the caller carries the
										// topic id, its name and the new favourite flag.
										setResult(RESULT_OK, intent);
									} else {
										((ToggleButton) v).setChecked(true);
										singleToast.setText(R.string.unfav_failed);
										singleToast.show();
									}
								} else {
									if (done) {
										haveFavorited = !haveFavorited;
										singleToast.setText(R.string.favorited);
										singleToast.show();
										Intent intent = getIntent();
										intent.putExtra("topicId", topicId);
										intent.putExtra("topicName", topic.getName());
										intent.putExtra("favorited", haveFavorited);
										setResult(RESULT_OK, intent);
									} else {
										((ToggleButton) v).setChecked(false);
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

		listBarImages = new ImageView[4];
		listImagesHost = new VoArticleDetail[4];
		listBarImages[0] = (ImageView) findViewById(R.id.topic_articlelist_image0);
		listBarImages[1] = (ImageView) findViewById(R.id.topic_articlelist_image1);
		listBarImages[2] = (ImageView) findViewById(R.id.topic_articlelist_image2);
		listBarImages[3] = (ImageView) findViewById(R.id.topic_articlelist_image3);
		for (int i = 0; i < 4; i++) {
			// Each listener needs its own final copy of the loop index.
			final int temp = i;
			listBarImages[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listImagesHost[temp] != null)
						modeSwitch();
				}
			});
		}

		moreArticle = (Button) findViewById(R.id.topic_more_article_button);
		moreImage = (RelativeLayout) findViewById(R.id.topic_more_image);

		TextView moreImageText = (TextView) moreImage.findViewById(R.id.topic_more_image_text);
		moreImageText.setText(R.string.more);
		moreImage.findViewById(R.id.topic_more_image_progress).setVisibility(
				View.GONE);
		// The more-images row stays hidden until addImages shows a batch.
		moreImage.setVisibility(View.INVISIBLE);
		moreImage.setClickable(true);
		// Without a network, neither "more" control is offered.
		if (!api.isNetworkable()) {
			moreArticle.setVisibility(View.GONE);
			moreImage.setVisibility(View.GONE);
		}

		moreArticle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable() {
					public void run() {
						String maxId = "";
						// maxId is the id of the last loaded article; with no articles, get throws
						// and the empty string is sent instead.
						try {
							maxId = topicArticles.get(
									topicArticles.size() - 1).getId();
						} catch (Exception e) {
						}
						moreArticles = api
								.getArticlesOfTopic(topicId, maxId, "0");
						moreArticleHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		moreImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable() {
					public void run() {
						String maxId = "";
						// Same rule for images: the last loaded image's id, or the empty string
						// when none are loaded.
						try {
							maxId = topicImages.get(
									topicImages.size() - 1).getId();
						} catch (Exception e) {
						}
						moreImages = api
								.getTopicImages(topicId, maxId);
						moreImagesHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		// Initial load: both fetches run on one worker thread, and handler reads their results
		// only after sendEmptyMessage.
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			public void run() {
				topic = api.getTopic(topicId);
				topicImages = api.getTopicImages(topicId, "");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Needs topic to be loaded, since the count comes from topic.getCount(). Adds one row per
	 * article in topicArticles to the container and does not clear rows already there.
	 */
	public void displayMoreArticles() {
		if (topicArticles != null) {
			TextView relateCount = (TextView) findViewById(R.id.article_reading_more_article_count);
			relateCount.setText(String.valueOf(topic.getCount()));

			LinearLayout relateContainer = (LinearLayout) findViewById(R.id.article_reading_more_article_container);
			relateContainer.setVisibility(View.VISIBLE);

			for (final VoArticleDetail relateArticle : topicArticles) {
				View convertView = mInflater.inflate(
						R.layout.topic_article_list_item2, null);
				final ViewHolder holder = new ViewHolder();
				holder.articleTitle = (TextView) convertView
						.findViewById(R.id.topic_article_list_article_title);
				holder.articleDate = (TextView) convertView
						.findViewById(R.id.topic_article_list_article_date);
				holder.sourceName = (TextView) convertView
						.findViewById(R.id.topic_article_list_source_name);
				holder.toDetail = (ImageView) convertView
						.findViewById(R.id.to_articlelist_detail);
				holder.hasImage = (ImageView) convertView
						.findViewById(R.id.article_image_exist_tip);
				holder.point = (ImageView) convertView
						.findViewById(R.id.article_point);
				holder.articleTitle.setText(relateArticle.getTitle());
				holder.articleDate.setText(relateArticle.getReleaseTime());
				holder.sourceName.setText(relateArticle.getSource().getName());
				// The image indicator is hidden for a null, empty or literal "null" image id.
				String imageId = relateArticle.getImageId();
				if (imageId == null || imageId.equals("")
						|| imageId.equals("null"))
					holder.hasImage.setVisibility(View.GONE);
				final String relateArticleId = relateArticle.getId();
				// Clicking a row switches it to its visited look and opens ArticleReading for that
				// article id.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.articleTitle
								.setTextColor(R.color.article_list_item_pressed_color);
						holder.toDetail
								.setImageResource(R.drawable.articlelist_detail_accessory0);
						holder.point
								.setImageResource(R.drawable.point0);
						Intent intent = new Intent(Topic.this,
								ArticleReading.class);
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

	public void displayMoreImages(ArrayList<VoArticleDetail> moreTopicImages) {
		if (moreTopicImages == null || moreTopicImages.size() == 0) {

		}
	}

	/**
	 * Builds a frame for every item at once, then downloads their bitmaps one by one: each
	 * completed download starts the next, and after the last one the more-images row is enabled
	 * again. The row stays disabled in between, so only one batch at a time uses imageDownloadcur
	 * and listener.
	 */
	private void addImages(final ArrayList<VoArticleDetail> images) {
		if (images == null || images.size() == 0)
			return;
		TextView moreImageText = (TextView) moreImage.findViewById(R.id.topic_more_image_text);
		moreImageText.setText(R.string.downloading);
		moreImage.findViewById(R.id.topic_more_image_progress).setVisibility(View.VISIBLE);
		moreImage.setClickable(false);
		moreImage.setVisibility(View.VISIBLE);

		// The first download starts at the end of this method; the listener starts the later ones.
		final VoArticleDetail image = images.get(0);
		imageDownloadcur = 0;
		for (int i = 0; i < images.size(); i++) {

			// The reciprocal of getImgRatio is used as height over width, and a value that is not
			// a number throws NumberFormatException out of this method. With a 150-pixel column,
			// "2" gives 0.5, below the minimum, so the height is 112.5; "0.5" gives 2, clamped to
			// 225; "1" gives 150.
			float hwRatio = 1 / Float.parseFloat(images.get(i).getImgRatio());
			float imageHeight;
			if (hwRatio < IMAGE_MIN_HW_RATIO) {
				imageHeight = imageWidth * IMAGE_MIN_HW_RATIO;
				
			} else if (hwRatio > IMAGE_MAX_HW_RATIO) {
				imageHeight = imageWidth * IMAGE_MAX_HW_RATIO;
			} else {
				imageHeight = imageWidth * hwRatio;
			}

			// 构造图片
			ImageView imageView = new ImageView(this);
			// The image is 4 pixels narrower than its frame to leave room for the frame's 2-pixel
			// padding on each side.
			LayoutParams imageLayouts = new LayoutParams((int) imageWidth - 4,
					(int) imageHeight);
			// Gap above each frame, one twentieth of the column width; for example, 7 pixels for a
			// 150-pixel column.
			int marginTop = (int) (imageWidth / 20.0f);
			imageView.setLayoutParams(imageLayouts);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setTag(R.id.tag_image_is_bitmap, "bitmapunInitial");
			// Views are appended in batch order, so a batch's views are the last images.size()
			// entries when its listener runs.
			imageListViews.add(imageView);
			// 加入流，选取三个中最小的
			int shortestList = 0;
			// Picks the shortest column, with the lower index winning ties; for example, heights
			// {300, 250, 250} give column 1.
			if (listHeight[0] > listHeight[1]) {
				shortestList = 1;
			}
			if (listHeight[shortestList] > listHeight[2]) {
				shortestList = 2;
			}
			// The column grows by the frame height, its top gap and the 4 pixels of padding.
			listHeight[shortestList] += (int) (imageHeight + marginTop + 4);
			LinearLayout imageLayout = new LinearLayout(this);
			LayoutParams imageLayoutParams = new LayoutParams((int) imageWidth,
					(int) imageHeight + 4);
			imageLayoutParams.setMargins(0, marginTop, 0, 0);
			imageLayout.setLayoutParams(imageLayoutParams);
			imageLayout
					.setBackgroundResource(R.drawable.topic_images_mode_imagebg);
			imageLayout.setPadding(2, 2, 2, 2);
			imageLayout.addView(imageView);
			modeImagesList[shortestList].addView(imageLayout);
		}

		listener = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(final String url,
					Bitmap result) {
			}
		};
		// Handles each completed download of this batch: it scales the bitmap, places it in its
		// view and starts the next download.
		listener = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(final String url, Bitmap result) {
				try {
					float bitmapWidth = result.getWidth();
					float bitmapHeight = result.getHeight();
					float hwRatio = bitmapHeight / bitmapWidth;
					float scale;
					// A bitmap wider than the minimum ratio is scaled to fill the clamped frame
					// height, and CENTER_CROP trims its sides; any other bitmap is scaled to the
					// column width. For example, a 300x100 bitmap in a 150-pixel column gets scale
					// 112.5 / 100 = 1.125.
					if (hwRatio < IMAGE_MIN_HW_RATIO) {
						scale = imageWidth * IMAGE_MIN_HW_RATIO
								/ bitmapHeight;
					} else if (hwRatio > IMAGE_MAX_HW_RATIO) {
						scale = imageWidth / bitmapWidth;
					} else {
						scale = imageWidth / bitmapWidth;
					}
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					Bitmap resizeBmp = Bitmap.createBitmap(result, 0, 0,
							(int) bitmapWidth, (int) bitmapHeight, matrix, true);
					result.recycle();
					System.gc();
					// Picks the view of the image just downloaded. For example, 5 earlier views
					// plus a batch of 3 makes 8, and the first callback, with imageDownloadcur at
					// 1, picks index 8 - 3 + 1 - 1 = 5.
					final ImageView image = imageListViews.get(imageListViews
							.size()
							- images.size() + imageDownloadcur - 1);
					// The scale and url tags let downloadingImage reload this view later at the
					// same size.
					image.setTag(R.id.tag_image_scale, scale + "");
					image.setImageBitmap(resizeBmp);
					image.setTag(R.id.tag_image_is_bitmap, "bitmapFilled");
					image.setTag(R.id.tag_favrecent_imageurl, url);
					// A frame already scrolled away gives up its bitmap at once and is marked
					// unfilled, so refreshImages reloads it when it comes back into view.
					if (!isViewInScreen(image)) {
						image.setImageBitmap(null);
						resizeBmp.recycle();
						image.setTag(R.id.tag_image_is_bitmap,
								"bitmapUnFilled");
					}
					image.setOnClickListener(new OnClickListener() {
						// Copies the current position when the listener is made, so the click
						// opens this image's article even after imageDownloadcur moves on.
						int imageCur = imageDownloadcur;

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Topic.this,
									ArticleReading.class);
							Bundle bundle = new Bundle();
							bundle.putString("articleId",
									images.get(imageCur - 1)
											.getId());
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				} catch (Exception e) {
				}
				// This test runs before the increment below, so it is true when the last download
				// of the batch, the only one included, has just completed.
				if (imageDownloadcur == images.size()) {
					moreImage.setVisibility(View.VISIBLE);
					TextView moreImageText = (TextView) moreImage
							.findViewById(R.id.topic_more_image_text);
					moreImageText.setText(R.string.topic_more_image);
					moreImage.findViewById(R.id.topic_more_image_progress)
							.setVisibility(View.GONE);
					moreImage.setClickable(true);
				}
				// Starts the next image of the batch and advances the counter, so image k
				// (0-based) completes with imageDownloadcur at k + 1. A failure inside the try
				// above still reaches this step, so one bad image does not stop the chain.
				if (imageDownloadcur > 0 && imageDownloadcur < images.size()) {
					String imageUrl = ZhiYueAPI.generateImageUrl(images
							.get(imageDownloadcur++).getImageId(), "2");
					imageDownloader.download(imageUrl, listener);
				}
			}
		};
		imageDownloadcur++;
		imageDownloader.download(
				ZhiYueAPI.generateImageUrl(image.getImageId(), "2"), listener);
	}

	/**
	 * Checks only vertical overlap with the screen: the view's top must be at or above the bottom
	 * edge and its bottom at or below the top edge. For example, a top of -200 with a height of
	 * 150 ends at -50, so the view counts as off screen.
	 */
	private boolean isViewInScreen(View view) {
		int[] coordinate = new int[2];
		view.getLocationOnScreen(coordinate);
		int startY = coordinate[1];
		int height = view.getHeight();
		int screenHeight = ImageDownloader.metrics.heightPixels;
		if (startY <= screenHeight && startY + height >= 0)
			return true;
		else
			return false;
	}

	/**
	 * The Activity keeps the dialog made here for its id, so later showDialog calls reuse it; any
	 * other id gets no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getText(
					R.string.Loading));
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Toggles between list mode and image mode, judged by whether the list view is GONE.
	 */
	private void modeSwitch() {
		System.gc();
		// Back in list mode the bar images are downloaded again, since leaving list mode recycled
		// their bitmaps.
		if (modeList.getVisibility() == View.GONE) {
			modeList.setVisibility(View.VISIBLE);
			modeImages.setVisibility(View.GONE);
			modeSwitchButtonLayout.setBackgroundResource(R.drawable.mode_images);
			for (int i = 0; i < 4; i++) {
				if (listImagesHost[i] != null)
					imageDownloader.download(
							ZhiYueAPI.generateImageUrl(
									listImagesHost[i].getImageId(), "2"),
							listBarImages[i]);
			}
		} else {
			modeList.setVisibility(View.GONE);
			modeImages.setVisibility(View.VISIBLE);
			modeSwitchButtonLayout.setBackgroundResource(R.drawable.mode_list);
			// Recycles the bar bitmaps to save memory; a missing or non-bitmap drawable throws and
			// is skipped.
			for (int i = 0; i < 4; i++) {
				try {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) listBarImages[i]
							.getDrawable());
					Bitmap mBitmap = bitmapDrawable.getBitmap();
					mBitmap.recycle();
				} catch (Exception e) {
				}
			}
			// Images are fetched only if none are loaded, and the columns are built only if none
			// exist yet; otherwise the existing columns are shown as they were.
			if (topicImages == null || topicImages.size() == 0) {
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable() {
					public void run() {
						topicImages = api.getTopicImages(topicId,	"");
						showImagesHandler.sendEmptyMessage(0);
					}

				}).start();
			} else if (imageListViews.size() == 0)
				showImagesHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The subviews of one article row, kept so its click listener can change the row's look.
	 */
	static class ViewHolder {
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
		ImageView hasImage;
		ImageView toDetail;
		ImageView point;
	}

	/**
	 * Called from refreshImageHandler after scrolling. Views marked "bitmapunInitial" or
	 * "bitmapDownloading" are passed over, which leaves them to the addImages chain or to the
	 * reload in progress; only views with a stored url can be reloaded.
	 */
	private void refreshImages() {
		for (int i = 0; i < imageListViews.size(); i++) {
			ImageView view = imageListViews.get(i);
			String fill = (String) view.getTag(R.id.tag_image_is_bitmap);
			if (isViewInScreen(view)) {
				if (fill == null || fill.equals("bitmapUnFilled")) {
					String url = (String) view
							.getTag(R.id.tag_favrecent_imageurl);
					if (url != null && !url.equals("")) {
						view.setTag(R.id.tag_image_is_bitmap,
								"bitmapDownloading");
						downloadingImage(url, view);
					}
				}
			} else {
				// An off-screen filled view has its bitmap cleared from the view before the bitmap
				// is recycled, so the view never draws a recycled bitmap.
				if (fill != null && fill.equals("bitmapFilled")) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) view
							.getDrawable());
					Bitmap mBitmap = bitmapDrawable.getBitmap();
					view.setImageBitmap(null);
					view.setTag(R.id.tag_image_is_bitmap, "bitmapUnFilled");
					mBitmap.recycle();
					System.gc();
				}
			}
		}
	}

	/**
	 * While fewer than three entries are queued, a new request starts downloading at once;
	 * otherwise it is only appended and waits for a completion to start it.
	 */
	private void downloadingImage(String url, ImageView view) {
		if (downloadingImageUrls.size() < 3) {
			downloadingImageUrls.add(new UrlAndImageView(url, view));
			// The listener uses only its own arguments and the shared queue, so replacing the
			// field each time leaves the callbacks of earlier downloads working the same.
			imageCompleteListener = new ImageDownloader.OnImageDownloadCompleteListener() {
				@Override
				public void onImageDownloadCompleted(String url, Bitmap result) {
					// The entry is found by url, with the first match winning if a url is queued
					// twice; a callback whose url is no longer queued changes nothing here.
					for (int i = 0; i < downloadingImageUrls.size(); i++) {
						if (downloadingImageUrls.get(i).getUrl().equals(url)) {
							String sc = "";
							if (result != null) {
								try {
									sc = downloadingImageUrls.get(i).getView()
											.getTag(R.id.tag_image_scale)
											.toString();
								} catch (Exception e) {
								}
								// With no scale tag the bitmap is shown as downloaded; otherwise
								// it is scaled like the first load, so a tag of "1.125" enlarges
								// it by that factor.
								if (sc == null || sc.equals(""))
								downloadingImageUrls
										.get(i).getView()
										.setImageBitmap(result);
								else {
									Matrix matrix = new Matrix();
									float scale = Float.parseFloat(sc);
									matrix.setScale(scale, scale);
									Bitmap resizeBmp = Bitmap.createBitmap(
											result, 0, 0, result.getWidth(),
											result.getHeight(), matrix, true);
									result.recycle();
									System.gc();
									downloadingImageUrls
											.get(i).getView()
											.setImageBitmap(resizeBmp);
								}
								downloadingImageUrls.get(i)
										.getView().setTag(
										R.id.tag_image_is_bitmap,
										"bitmapFilled");
							} else
								downloadingImageUrls.get(i).getView().setTag(
										R.id.tag_image_is_bitmap, "bitmapUnFilled");
							// A failed download, with a null bitmap, was marked unfilled above so
							// a later refresh can try again; either way the entry leaves the
							// queue.
							downloadingImageUrls.remove(i);
							break;
						}
					}
					// Entries whose views have scrolled away are dropped from the head of the
					// queue and marked unfilled, so they are requeued when they become visible
					// again.
					while (downloadingImageUrls.size() > 0
							&& !isViewInScreen(downloadingImageUrls.get(0)
									.getView())) {
						downloadingImageUrls.get(0).getView()
								.setTag(R.id.tag_image_is_bitmap, "bitmapUnFilled");
						downloadingImageUrls.remove(0);
					}
					// The first two entries are still downloading, so the first queued one is
					// started.
					if (downloadingImageUrls.size() > 2) {
						imageDownloader.downloadWithoutCheck(
								downloadingImageUrls.get(2).getUrl(), downloadingImageUrls.get(2).getView(),
								imageCompleteListener);
					}
				}
			};
			imageDownloader.downloadWithoutCheck(url, view,	imageCompleteListener);
		} else {
			downloadingImageUrls.add(new UrlAndImageView(url, view));
		}
	}

	/**
	 * Does nothing; downloadingImage assigns a working listener before any download uses this
	 * field.
	 */
	ImageDownloader.OnImageDownloadCompleteListener imageCompleteListener = new ImageDownloader.OnImageDownloadCompleteListener() {
		@Override
		public void onImageDownloadCompleted(final String url, Bitmap result) {
		}
	};

	/**
	 * Pairs a url with its target view, so a completed download can be matched back to its view by
	 * url.
	 */
	private class UrlAndImageView {
		String url;
		ImageView view;

		public UrlAndImageView(String url, ImageView view) {
			this.url = url;
			this.view = view;
		}

		public String getUrl() {
			return url;
		}

		public ImageView getView() {
			return view;
		}
	}
}
