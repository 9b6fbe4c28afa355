/*
 * Runs a shake-to-discover screen: an accelerometer listener spots a sharp shake, showShake
 * fetches a topic from api.getShakedTopic on a worker thread, and main-thread Handlers apply the
 * outcome to the views. Each fetched topic is appended to shakedTopics, saved as one
 * colon-separated string through the API, restored in onCreate and drawn as up to 15 thumbnails in
 * three rows. The favorite, like and dislike buttons each run one network call on a new thread and
 * post a result code to their own Handler. The addFaving and liking flags block overlapping
 * requests, and canShake blocks new shakes until 500 ms after a fetch result. onStart decodes the
 * large bitmaps and registers the sensor listener; onStop recycles those bitmaps and unregisters
 * it.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

/**
 * Most state is read and written on the main thread. The worker thread in showShake also writes
 * shakedTopic and canShake.
 */
public class Shake extends Activity {

	private ImageDownloader imageDownloader;
	private ZhiYueAPI api;
	private LayoutInflater mInflater;
	private LinearLayout preShakeLayout;
	private LinearLayout shakeTopicLayout;
	private LinearLayout shakeTopicLikeLayout;
	private RelativeLayout shakeTitleBar;
	private TextView shakedCountText;
	private TextView shakedTopicName;
	private ImageView shakedTopicImage;
	private ImageView shakeAddfavButton;
	private ImageView shakeLikeButton;
	private ImageView shakeNotlikeButton;
	private ImageView shakeGotoTopicsButton;
	private LinearLayout shakedTopicsLayout1;
	private LinearLayout shakedTopicsLayout2;
	private LinearLayout shakedTopicsLayout3;
	/**
	 * These four flags are assigned in onCreate. As boxed Booleans they stay null before then, so
	 * reading one earlier throws on unboxing.
	 */
	private Boolean isShowTopic;
	private Boolean addFaving;
	private Boolean liking;
	private Boolean canShake;
	/**
	 * Holds 1 when the current topic is liked, -1 when disliked and 0 otherwise. showShake resets
	 * it to 0 for each new topic.
	 */
	private int liked = 0;
	/**
	 * Starts at the number of restored topics and rises by one for each successful fetch. It never
	 * goes down.
	 */
	private int shakedCount;
	private int topicImageWidth;
	/**
	 * A single Toast is reused, so each new message replaces the text of the one on screen.
	 */
	private Toast singleToast;
	/**
	 * Holds topics in shake order. A thumbnail's plain tag is its index in this list.
	 */
	ArrayList<VoTopic> shakedTopics;
	/**
	 * The worker thread in showShake assigns this. It is null while a fetch is pending, and the
	 * button listeners ignore clicks in that case.
	 */
	VoTopic shakedTopic;

	/**
	 * Gets 0 when the fetch returned no topic and 1 when shakedTopic is filled in. The Handler is
	 * created with the activity, so its messages run on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Shaking is re-enabled 500 ms after either outcome, because the fetch thread set
			// canShake to false.
			canShakeHandler.sendEmptyMessageDelayed(0, 500);
			if (msg.what == 0) {
				singleToast.setText(R.string.ErrorNoContent);
				singleToast.show();
				showPreShake();
			} else {
				shakedCount++;
				// The main image is sized to 90/320 of the screen width. For example, a 480 px
				// wide screen gives 480 * 90 / 320 = 135 px. The size is passed to the downloader
				// as a string tag.
				shakedTopicImage.setTag(R.id.tag_image_width, "" + ImageDownloader.metrics.widthPixels * 90 / 320);
				shakedTopicImage.setTag(R.id.tag_image_height, "" + ImageDownloader.metrics.widthPixels * 90 / 320);
				imageDownloader.download(ZhiYueAPI.generateImageUrl(shakedTopic.getImageId(), "2"), shakedTopicImage);

				shakedTopicName.setText(shakedTopic.getName());
				shakedTopicName.setVisibility(View.VISIBLE);
				if (shakedTopic.isStar()) {
					shakeAddfavButton.setImageResource(R.drawable.shake_topic_favorited_button);
				} else {
					shakeAddfavButton.setImageResource(R.drawable.shake_add_favorite);
				}

				// The topic is appended before addTopicImg, which reads the list size as this
				// topic's position. The whole list is then saved again.
				shakedTopics.add(shakedTopic);
				addTopicImg(shakedTopic);
				storeShakes();
				super.handleMessage(msg);
			}
		}
	};

	private Handler canShakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			canShake = true;
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles codes 0 to 3 for favorite or unfavorite, failed or succeeded. addFaving is cleared
	 * first, so any reply lets the button send again.
	 */
	private Handler addFavHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addFaving = false;
			switch (msg.what) {
			case 0:// fav failed
				singleToast.setText(R.string.fav_failed);
				singleToast.show();
				break;
			case 1:// favorite success
				// The reply carries the topic it was sent for, the same object as its entry in
				// shakedTopics. The button shows it only while that topic is still on screen.
				((VoTopic) msg.obj).setStar(true);
				if (msg.obj == shakedTopic)
					shakeAddfavButton.setImageResource(R.drawable.shake_topic_favorited_button);
				singleToast.setText(R.string.favorited);
				singleToast.show();
				break;
			case 2:// unfavorite failed
				singleToast.setText(R.string.unfav_failed);
				singleToast.show();
				break;
			case 3:// unfavorite success
				((VoTopic) msg.obj).setStar(false);
				if (msg.obj == shakedTopic)
					shakeAddfavButton.setImageResource(R.drawable.shake_add_favorite);
				singleToast.setText(R.string.unfavorited);
				singleToast.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles codes 0 to 7 as failed and succeeded pairs for like, unlike, dislike and undislike.
	 * A failed like or dislike resets liked to 0. A failed unlike or undislike leaves liked
	 * unchanged.
	 */
	private Handler likeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			liking = false;

			switch (msg.what) {
			case 0:// like failed
				liked = 0;
				singleToast.setText(R.string.like_failed);
				singleToast.show();
				break;
			case 1:// like success
				liked = 1;
				shakeLikeButton.setImageResource(R.drawable.shake_like1);
				break;
			case 2:// unlike failed
				singleToast.setText(R.string.unlike_failed);
				singleToast.show();
				break;
			case 3:// unlike success
				liked = 0;
				shakeLikeButton.setImageResource(R.drawable.shake_like0);
				break;
			case 4:// dislike failed
				liked = 0;
				singleToast.setText(R.string.dislike_failed);
				singleToast.show();
				break;
			case 5:// dislike success
				liked = -1;
				shakeNotlikeButton.setImageResource(R.drawable.shake_not_like1);
				break;
			case 6:// undislike failed
				singleToast.setText(R.string.undislike_failed);
				singleToast.show();
				break;
			case 7:// undislike success
				liked = 0;
				shakeNotlikeButton.setImageResource(R.drawable.shake_not_like0);
				break;

			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getFormerShaked runs last because it needs the api, the list, the row layouts and
		// topicImageWidth, all assigned above it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake);

		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		shakedTopics = new ArrayList<VoTopic>();
		isShowTopic = false;
		addFaving = false;
		liking = false;
		canShake = true;
		shakedCount = 0;
		// Only the manager is fetched here; the listener is registered in onStart.
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		shakeTitleBar = (RelativeLayout) findViewById(R.id.shake_title_bar_layout);
		preShakeLayout = (LinearLayout) findViewById(R.id.shake_preparation_layout);
		shakeTopicLayout = (LinearLayout) findViewById(R.id.shake_topic_layout);
		shakeTopicLikeLayout = (LinearLayout) findViewById(R.id.shake_addfav_like_layout);
		shakedCountText = (TextView) findViewById(R.id.shaked_count);
		shakedTopicName = (TextView) findViewById(R.id.shaked_topic_name);
		shakedTopicImage = (ImageView) findViewById(R.id.shake_topic_img);
		shakeAddfavButton = (ImageView) findViewById(R.id.shake_add_favorite_button);
		shakeLikeButton = (ImageView) findViewById(R.id.shake_like_button);
		shakeNotlikeButton = (ImageView) findViewById(R.id.shake_not_like_button);
		shakeGotoTopicsButton = (ImageView) findViewById(R.id.shake_goto_topics);

		findViewById(R.id.shake_main_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showShake hides the title bar, and a tap on the background brings it back only
				// while a topic is shown.
				if (isShowTopic && shakeTitleBar.getVisibility() != View.VISIBLE) {
					shakeTitleBar.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a topic is shown, back returns to the pre-shake view. Otherwise it leaves
				// the activity.
				if (isShowTopic) {
					showPreShake();
				} else {
					finish();
				}
			}
		});

		findViewById(R.id.shake_info).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help panel slides in from 0.95 of the parent width to the right and 0.95 of
				// its height above its place. It reaches its place over 500 ms, speeding up.
				Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.95f, Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, -0.95f,
						Animation.RELATIVE_TO_PARENT, 0.00f);
				translate.setDuration(500);
				translate.setInterpolator(new AccelerateInterpolator());
				// The help bitmap is decoded again each time the panel opens, and the tap handler
				// below recycles it.
				BitmapDrawable helpDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.shake_help));
				findViewById(R.id.shake_help_layout).setBackgroundDrawable(helpDrawable);
				findViewById(R.id.shake_help_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.shake_help_layout).setAnimation(translate);
			}
		});

		findViewById(R.id.shake_help_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view's background is changed to a color before the recycle, so the view no
				// longer draws the recycled bitmap.
				Bitmap mBitmap = ((BitmapDrawable) findViewById(R.id.shake_help_layout).getBackground()).getBitmap();
				findViewById(R.id.shake_help_layout).setBackgroundColor(getResources().getColor(R.color.transparent));
				mBitmap.recycle();
				v.setVisibility(View.GONE);
			}
		});

		shakeAddfavButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// addFaving blocks a second request while one is in flight; the current star state
				// picks favorite or unfavorite.
				// The topic is kept for the reply, since a new shake clears shakedTopic.
				if (shakedTopic != null && !addFaving) {
					final VoTopic topic = shakedTopic;
					addFaving = true;
					Thread t = new Thread(new Runnable() {
						public void run() {
							if (topic.isStar()) {
								boolean result = api.unfavoriteTopic(topic.getId());
								if (!result) {
									addFavHandler.sendEmptyMessage(2);
								} else {
									addFavHandler.obtainMessage(3, topic).sendToTarget();
								}
							} else {
								boolean result = api.favoriteTopic(topic.getId());
								if (!result) {
									addFavHandler.sendEmptyMessage(0);
								} else {
									addFavHandler.obtainMessage(1, topic).sendToTarget();
								}
							}
						}
					});
					t.start();
				}
			}
		});

		shakeLikeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click is ignored while a topic is still loading or a like request is in
				// flight. The topic is kept for the request, since a new shake clears shakedTopic.
				if (liking || shakedTopic == null) {
					return;
				}
				liking = true;
				final VoTopic topic = shakedTopic;
				// From neutral or disliked this sends a like. A dislike is cleared on screen
				// first. Since liked is then 0, the check below fails and each click sends only
				// one request. Example: liked = -1 becomes 0, the request sends "1", and code 1
				// sets liked to 1.
				if (liked == -1 || liked == 0) {
					if (liked == -1) {
						liked = 0;
						shakeNotlikeButton.setImageResource(R.drawable.shake_not_like0);
					}
					Thread t = new Thread(new Runnable() {
						public void run() {
							Boolean result = api.likeShakedTopic("0", "1", topic.getId());
							if (result) {
								likeHandler.sendEmptyMessage(1);
							} else {
								likeHandler.sendEmptyMessage(0);
							}
						}
					});
					t.start();
				}
				// From liked this sends "0" to withdraw the like. Code 3 then sets liked back to
				// 0.
				if (liked == 1) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							Boolean result = api.likeShakedTopic("0", "0", topic.getId());
							if (result) {
								likeHandler.sendEmptyMessage(3);
							} else {
								likeHandler.sendEmptyMessage(2);
							}
						}
					});
					t.start();
				}
			}
		});

		shakeNotlikeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (liking || shakedTopic == null) {
					return;
				}
				liking = true;
				final VoTopic topic = shakedTopic;
				// This mirrors the like button. A like is cleared on screen first, then "-1" is
				// sent, and code 5 sets liked to -1.
				if (liked == 1 || liked == 0) {
					if (liked == 1) {
						liked = 0;
						shakeLikeButton.setImageResource(R.drawable.shake_like0);
					}
					Thread t = new Thread(new Runnable() {
						public void run() {
							Boolean result = api.likeShakedTopic("0", "-1", topic.getId());
							if (result) {
								likeHandler.sendEmptyMessage(5);
							} else {
								likeHandler.sendEmptyMessage(4);
							}
						}
					});
					t.start();
				}
				// From disliked this sends "0". Code 7 sets liked back to 0.
				if (liked == -1) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							Boolean result = api.likeShakedTopic("0", "0", topic.getId());
							if (result) {
								likeHandler.sendEmptyMessage(7);
							} else {
								likeHandler.sendEmptyMessage(6);
							}
						}
					});
					t.start();
				}
			}
		});

		shakedTopicsLayout1 = (LinearLayout) findViewById(R.id.shaked_topics_layout1);
		shakedTopicsLayout2 = (LinearLayout) findViewById(R.id.shaked_topics_layout2);
		shakedTopicsLayout3 = (LinearLayout) findViewById(R.id.shaked_topics_layout3);
		// Five thumbnails share the width left after 40/320 of the screen is taken for margins.
		// For 480 px this gives (480 - 60) / 5 = 84 px.
		topicImageWidth = (ImageDownloader.metrics.widthPixels - ImageDownloader.metrics.widthPixels * 40 / 320) / 5;
		// Each 1 px wide spacer fixes its row's height to one thumbnail plus 10/320 of the width,
		// for example 84 + 15 = 99 px on a 480 px screen.
		findViewById(R.id.shaked_layout1_view).setLayoutParams(new LinearLayout.LayoutParams(1, topicImageWidth + ImageDownloader.metrics.widthPixels * 10 / 320));
		findViewById(R.id.shaked_layout2_view).setLayoutParams(new LinearLayout.LayoutParams(1, topicImageWidth + ImageDownloader.metrics.widthPixels * 10 / 320));
		findViewById(R.id.shaked_layout3_view).setLayoutParams(new LinearLayout.LayoutParams(1, topicImageWidth + ImageDownloader.metrics.widthPixels * 10 / 320));

		shakeGotoTopicsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shakedTopics.size() > 0) {
					// This uses the same id,name,imageId,flag: encoding as storeShakes and passes
					// the result as an extra to ShakedTopicsGroup. Nothing happens while the list
					// is empty.
					String topicsStr = "";
					for (VoTopic topic : shakedTopics) {
						topicsStr += topic.getId() + ",";
						topicsStr += Uri.encode(topic.getName()) + ",";
						topicsStr += topic.getImageId() + ",";
						if (topic.isStar()) {
							topicsStr += "1";
						} else {
							topicsStr += "0";
						}
						topicsStr += ":";
					}
					Intent intent = new Intent();
					intent.setClass(Shake.this, ShakedTopicsGroup.class);
					intent.putExtra("shakedTopics", topicsStr);
					startActivity(intent);
					return;
				}
			}
		});

		getFormerShaked();
		showPreShake();
	}

	/**
	 * This puts the screen into its loading state. Clearing shakedTopic here makes the three
	 * buttons ignore clicks until the fetch thread sets it again.
	 */
	private void showShake() {
		isShowTopic = true;
		shakedTopic = null;
		findViewById(R.id.shaked_topics_layout).setVisibility(View.INVISIBLE);
		shakeTitleBar.setVisibility(View.INVISIBLE);
		preShakeLayout.setVisibility(View.INVISIBLE);
		shakeTopicLayout.setVisibility(View.VISIBLE);
		shakeTopicLikeLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.shake_to_next).setVisibility(View.VISIBLE);
		shakedCountText.setVisibility(View.INVISIBLE);
		shakedTopicName.setVisibility(View.INVISIBLE);
		shakedTopicImage.setVisibility(View.VISIBLE);
		shakedTopicImage.setImageResource(R.drawable.default_shake_image_90);
		shakeAddfavButton.setVisibility(View.VISIBLE);
		shakeAddfavButton.setImageResource(R.drawable.shake_add_favorite);
		liked = 0;
		shakeLikeButton.setVisibility(View.VISIBLE);
		shakeLikeButton.setImageResource(R.drawable.shake_like0);
		shakeNotlikeButton.setVisibility(View.VISIBLE);
		shakeNotlikeButton.setImageResource(R.drawable.shake_not_like0);
		shakeGotoTopicsButton.setVisibility(View.INVISIBLE);
		Thread t = new Thread(new Runnable() {
			public void run() {
				// canShake stays false until handler posts the delayed message to canShakeHandler,
				// 500 ms after the fetch result.
				canShake = false;
				shakedTopic = api.getShakedTopic();
				if (shakedTopic == null) {
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		});
		t.start();
	}

	/**
	 * The count and the go-to-topics button appear only once shakedCount > 0. This method never
	 * hides them, because the count never goes down.
	 */
	private void showPreShake() {
		isShowTopic = false;
		findViewById(R.id.shake_to_next).setVisibility(View.INVISIBLE);
		findViewById(R.id.shaked_topics_layout).setVisibility(View.VISIBLE);
		shakeTitleBar.setVisibility(View.VISIBLE);
		preShakeLayout.setVisibility(View.VISIBLE);
		shakeTopicLayout.setVisibility(View.INVISIBLE);
		shakeTopicLikeLayout.setVisibility(View.INVISIBLE);

		if (shakedCount > 0) {
			shakedCountText.setVisibility(View.VISIBLE);
		}
		shakedCountText.setText("" + shakedCount);
		shakedTopicName.setVisibility(View.INVISIBLE);
		shakedTopicImage.setVisibility(View.INVISIBLE);
		shakeAddfavButton.setVisibility(View.INVISIBLE);
		shakeLikeButton.setVisibility(View.INVISIBLE);
		shakeNotlikeButton.setVisibility(View.INVISIBLE);
		if (shakedCount > 0) {
			shakeGotoTopicsButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These fields keep the previous accelerometer sample and its time between callbacks, and
	 * initShake zeros them.
	 */
	private SensorManager sm = null;
	long lastTime;
	long duration;
	long curTime;
	long initTime;
	float last_x;
	float last_y;
	float last_z;
	float shake;
	float totalShake;

	public final SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				curTime = System.currentTimeMillis();

				// Samples less than 100 ms after the last one kept are dropped, so each comparison
				// spans at least 100 ms.
				if ((curTime - lastTime) > 100) {
					duration = curTime - lastTime;
					// An all-zero previous sample is treated as the first sample after a reset. No
					// delta is computed then, and shake keeps its last value, which is 0 at start
					// and after initShake.
					if (last_x == 0 && last_y == 0 && last_z == 0) {
						initTime = System.currentTimeMillis();
					} else {
						// This is the sum of the absolute per-axis changes since the last kept
						// sample. For example, changes of 20, 25 and 10 give 55, which passes the
						// threshold of 50.
						shake = Math.abs(x - last_x) + Math.abs(y - last_y) + Math.abs(z - last_z);
					}
					totalShake += shake;

					// initShake zeros everything, but the lines after it store this sample as the
					// new baseline. So in effect it resets only shake, totalShake, duration and
					// initTime.
					if (shake > 50) {
						action();
						initShake();
					}
					last_x = x;
					last_y = y;
					last_z = z;
					lastTime = curTime;
				}
			}
		}
	};

	/**
	 * A detected shake is ignored while a fetch is pending or within 500 ms of its result.
	 */
	private void action() {
		if (canShake) {
			showShake();
		}
		return;
	}

	public void initShake() {
		lastTime = 0;
		duration = 0;
		curTime = 0;
		initTime = 0;
		last_x = 0;
		last_y = 0;
		last_z = 0;
		shake = 0;
		totalShake = 0;
	}

	/**
	 * The current list size is taken as the topic's 1-based position, so the caller must add the
	 * topic to shakedTopics first. Positions 1-5 go to row 1, 6-10 to row 2 and 11-15 to row 3,
	 * and later topics get no thumbnail. Example: the 7th topic goes to row 2 with tag "6".
	 */
	private void addTopicImg(VoTopic topic) {
		if (shakedTopics.size() <= 15) {
			ImageView topicImg = new ImageView(Shake.this);
			LinearLayout.LayoutParams topicImgLayout = new LinearLayout.LayoutParams(topicImageWidth, topicImageWidth);
			// The left, top and bottom margins are each 5/320 of the screen width, for example 7
			// px on a 480 px screen.
			topicImgLayout.setMargins(ImageDownloader.metrics.widthPixels * 5 / 320, ImageDownloader.metrics.widthPixels * 5 / 320, 0, ImageDownloader.metrics.widthPixels * 5 / 320);
			topicImg.setLayoutParams(topicImgLayout);
			if (shakedTopics.size() <= 5) {
				shakedTopicsLayout1.addView(topicImg);
			}
			if (shakedTopics.size() > 5 && shakedTopics.size() <= 10) {
				shakedTopicsLayout2.addView(topicImg);
			}
			if (shakedTopics.size() > 10 && shakedTopics.size() <= 15) {
				shakedTopicsLayout3.addView(topicImg);
			}
			if (shakedTopics.size() <= 15) {
				topicImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
				topicImg.setTag(R.id.tag_image_width, "" + topicImageWidth);
				topicImg.setTag(R.id.tag_image_height, "" + topicImageWidth);
				imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), topicImg);
			}
			// The untagged setTag slot holds the list index. The keyed tags above are separate
			// slots, so they do not overwrite it.
			topicImg.setTag((shakedTopics.size() - 1) + "");
			topicImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index tag links the thumbnail back to its entry in shakedTopics, and the
					// topic screen opens with that entry's id, name and image id.
					int cur = Integer.parseInt(v.getTag().toString());
					final Intent intent = new Intent(Shake.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", shakedTopics.get(cur).getId());
					bundle.putString("topicName", shakedTopics.get(cur).getName());
					bundle.putString("topicImageId", shakedTopics.get(cur).getImageId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Entries are joined as id,name,imageId,flag and each ends with a colon; the name is
	 * URI-encoded so a comma or colon in it stays inside its field. An empty list writes nothing.
	 */
	private void storeShakes() {
		if (shakedTopics.size() > 0) {
			String topicsStr = "";
			for (VoTopic topic : shakedTopics) {
				topicsStr += topic.getId() + ",";
				topicsStr += Uri.encode(topic.getName()) + ",";
				topicsStr += topic.getImageId() + ",";
				if (topic.isStar()) {
					topicsStr += "1";
				} else {
					topicsStr += "0";
				}
				topicsStr += ":";
			}
			// The whole list is written every time, replacing what was stored before.
			api.storeShakedTopics(topicsStr);
			return;
		}
	}

	private void getFormerShaked() {
		String preStr = api.getStoredShakedTopics();
		if (preStr != null && preStr.length() > 0) {
			String[] topicsArray = preStr.split(":");
			for (String topicStr : topicsArray) {
				// Fragments of 5 characters or fewer are skipped. A longer fragment must hold at
				// least four comma-separated fields, or the item indexes below throw.
				if (topicStr.length() > 5) {
					String[] item = topicStr.split(",");
					VoTopic topic = new VoTopic();
					topic.setId(item[0]);
					// This reverses the Uri.encode used when saving, giving back any comma or
					// colon in the name.
					topic.setName(Uri.decode(item[1]));
					topic.setImageId(item[2]);
					if (item[3].equals("1")) {
						topic.setStar(true);
					} else {
						topic.setStar(false);
					}
					shakedTopics.add(topic);
					// Restored topics take the same thumbnail path as new shakes, so only the
					// first 15 get images.
					addTopicImg(topic);
				}
			}
			shakedCount = shakedTopics.size();
			return;
		}
	}

	/**
	 * This decodes three bitmaps on each onStart, and recycleShaked frees the same three in
	 * onStop, so the two must stay paired.
	 */
	private void initShaked() {
		BitmapDrawable fDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.shake_motion));
		((ImageView) findViewById(R.id.image_shake_motion)).setImageDrawable(fDrawable);
		BitmapDrawable tDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.shake_topic_frame));
		findViewById(R.id.layout_topic_frame).setBackgroundDrawable(tDrawable);
		BitmapDrawable gDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.shake_gotopics_arraw));
		((ImageView) findViewById(R.id.shake_goto_topics)).setImageDrawable(gDrawable);
	}

	private void recycleShaked() {
		// Each view is detached from its bitmap before the recycle, so it never draws a recycled
		// bitmap.
		Bitmap mBitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.image_shake_motion)).getDrawable()).getBitmap();
		((ImageView) findViewById(R.id.image_shake_motion)).setImageBitmap(null);
		mBitmap.recycle();
		Bitmap gBitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.shake_goto_topics)).getDrawable()).getBitmap();
		((ImageView) findViewById(R.id.shake_goto_topics)).setImageBitmap(null);
		gBitmap.recycle();
		Bitmap lBitmap = ((BitmapDrawable) findViewById(R.id.layout_topic_frame).getBackground()).getBitmap();
		findViewById(R.id.layout_topic_frame).setBackgroundColor(getResources().getColor(R.color.transparent));
		lBitmap.recycle();
	}

	@Override
	protected void onStart() {
		// The full-screen background is decoded on each start and recycled in onStop.
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.shake_background));
		findViewById(R.id.shake_main_layout).setBackgroundDrawable(background);
		initShaked();
		// The accelerometer is listened to only while the activity is visible.
		sm.registerListener(mySensorEventListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The background is swapped for a color before its bitmap is recycled.
		Bitmap mBitmap = ((BitmapDrawable) findViewById(R.id.shake_main_layout).getBackground()).getBitmap();
		findViewById(R.id.shake_main_layout).setBackgroundColor(getResources().getColor(R.color.transparent));
		mBitmap.recycle();
		recycleShaked();
		sm.unregisterListener(mySensorEventListener);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The accelerometer listener was removed in onStop already; removing it again is harmless.
		sm.unregisterListener(mySensorEventListener);
		sm = null;
		// System.gc only asks the runtime to collect; it does not force a collection.
		System.gc();
		Log.d("debug:", "debug: ondestroy");
		super.onDestroy();
	}

}
