/*
 * An Activity that shows a topic fetched from ZhiYueAPI each time the accelerometer reports a
 * strong enough shake, with favorite, like and dislike controls, and that keeps a history of
 * shaken topics saved as one delimited string. A shake goes from the sensor listener to action and
 * then showShake, which blanks the topic view and starts a worker thread; the result comes back
 * through handler on the main thread, which fills in the view, appends to shakedTopics, adds a
 * thumbnail and saves the list. Favorite and like requests also run on threads and report through
 * their own Handlers with numeric codes. The flags canShake, addFaving and liking each block a
 * repeat action until the reply arrives. onStart decodes background bitmaps and onStop recycles
 * them, so the two must stay paired.
 */
package com.dormevio.android.zhiyue.libproject;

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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoTopic;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;

public class Shake extends Activity {

	private ImageDownloader imageDownloader;
	private ZhiYueAPI api;
	private LayoutInflater mInflater;
	private SensorManager sm;

	private RelativeLayout shakeTitleBar;
	private LinearLayout preShakeLayout; // the layout initialized at first
	private LinearLayout shakeTopicLayout; // the layout visible when topic
											// shown
	private LinearLayout shakeTopicLikeLayout; // the favorite, like and dislike
												// layout (bottom of the
												// screen)
	
	private ImageView shakedTopicImage;
	private TextView shakedCountText;
	private TextView shakedTopicName;
	private ImageView shakeAddfavButton;
	private ImageView shakeLikeButton;
	private ImageView shakeNotlikeButton;
	private ImageView shakeGotoTopicsButton;

	/**
	 * Three rows of up to five thumbnails each, filled by addTopicImg in shake order.
	 */
	private LinearLayout shakedTopicsLayout1;
	private LinearLayout shakedTopicsLayout2;
	private LinearLayout shakedTopicsLayout3;
	
	// determine if the topic is shown
	private Boolean isShowTopic;

	/**
	 * One Toast is reused for every message, so a new message replaces the text of the current one
	 * instead of queuing another toast.
	 */
	private Toast singleToast;
	
	private int shakedCount; //shaked topic count
	
	/**
	 * true while a favorite/unfavorite request
	 * is in progress.
	 */
	private Boolean addFaving;

	/**
	 * the shaked topic
	 */
	VoTopic shakedTopic;
	/**
	 * shaked topics list
	 */
	ArrayList<VoTopic> shakedTopics; // 调用shakeApi过程中所产生的的所有Topics
	private Boolean liking; //determine if the user is liking/disliking the shaked topic
	private int liked=0; //the user's opinion of the shaked topic
						//0 - undetermined
						//1 - like
						//-1 - dislike

	private Boolean canShake;
	
	/**
	 * Side length in pixels of each history thumbnail, set in onCreate.
	 */
	private int topicImageWidth;
	
	/**
	 * Receives the result of the fetch started in showShake: what 0 means no topic came back, what
	 * 1 means shakedTopic now holds it. Both cases ask canShakeHandler to re-enable shaking 500 ms
	 * later, so shakes during the fetch and for half a second after its reply are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			canShakeHandler.sendEmptyMessageDelayed(0, 500);

			if (msg.what == 0) {
				singleToast.setText(R.string.ErrorNoContent);
				singleToast.show();
				showPreShake();
			} else {
				shakedCount++;
				// The topic image is square with a side of 90/320 of the screen width; on a 720 px
				// wide screen that is 720*90/320 = 202 px after integer division.
				shakedTopicImage.setTag(R.id.tag_image_width, ""
						+ ImageDownloader.metrics.widthPixels * 90 / 320);
				shakedTopicImage.setTag(R.id.tag_image_height, ""
						+ ImageDownloader.metrics.widthPixels * 90 / 320);
				imageDownloader.download(ZhiYueAPI.generateImageUrl(
						shakedTopic.getImageId(), "2"), shakedTopicImage);
				shakedTopicName.setText(shakedTopic.getName());
				shakedTopicName.setVisibility(View.VISIBLE);
				if (shakedTopic.isStar()) {
					shakeAddfavButton
							.setImageResource(R.drawable.shake_topic_favorited_button);
				} else {
					shakeAddfavButton
							.setImageResource(R.drawable.shake_add_favorite);
				}
				// The topic is appended before addTopicImg, which uses the list size to pick the
				// row and the index tag, and before storeShakes, so the saved string includes it.
				shakedTopics.add(shakedTopic);
				addTopicImg(shakedTopic);
				storeShakes();
				super.handleMessage(msg);
			}

		}
	};

	/**
	 * Sets canShake back to true; handler is the only code that sends to it.
	 */
	private Handler canShakeHandler = new Handler() {
		public void handleMessage(Message msg) {
			canShake = true;
			super.handleMessage(msg);
		}
	};

	/**
	 * Codes: 0 favorite failed, 1 favorited, 2 unfavorite failed, 3 unfavorited. addFaving is
	 * cleared first in every case, so the button accepts a new tap once any reply arrives.
	 */
	private Handler addFavHandler = new Handler() {
		public void handleMessage(Message msg) {
			addFaving = false;
			switch (msg.what) {
			case 0:
				singleToast.setText(R.string.fav_failed);
				singleToast.show();
				break;
			case 1:
				// The reply carries the topic it was sent for, the same object as its entry in
				// shakedTopics, so the stored and passed-on lists show the new state. The button
				// shows it only while that topic is still on screen.
				((VoTopic) msg.obj).setStar(true);
				if (msg.obj == shakedTopic)
					shakeAddfavButton
						.setImageResource(R.drawable.shake_topic_favorited_button);
				singleToast.setText(R.string.favorited);
				singleToast.show();
				break;
			case 2:
				singleToast.setText(R.string.unfav_failed);
				singleToast.show();
				break;
			case 3:
				((VoTopic) msg.obj).setStar(false);
				if (msg.obj == shakedTopic)
					shakeAddfavButton.setImageResource(R.drawable.shake_add_favorite);
				singleToast.setText(R.string.unfavorited);
				singleToast.show();
				break;
			}
		}
	};

	/**
	 * Codes come in failure and success pairs: 0/1 like, 2/3 cancel like, 4/5 dislike, 6/7 cancel
	 * dislike. A failed like or dislike resets liked to 0, while a failed cancel leaves liked and
	 * its button image as they were.
	 */
	private Handler likeHandler = new Handler() {
		public void handleMessage(Message msg) {
			liking= false;
			switch(msg.what) {
			case 0:
				// When the click switched away from a dislike, it already reset liked and the
				// dislike image, so 0 matches the screen after this failure.
				liked = 0;
				singleToast.setText(R.string.like_failed);
				singleToast.show();
				break;
			case 1:
				liked=1;
				shakeLikeButton.setImageResource(R.drawable.shake_like1);
				break;
			case 2:
				singleToast.setText(R.string.unlike_failed);
				singleToast.show();
				break;
			case 3: 
				liked=0;
				shakeLikeButton.setImageResource(R.drawable.shake_like0);
				break;
			case 4: 
				liked=0;
				singleToast.setText(R.string.dislike_failed);
				singleToast.show();
				break;
			case 5:
				liked=-1;
				shakeNotlikeButton.setImageResource(R.drawable.shake_not_like1);
				break;
			case 6:
				singleToast.setText(R.string.undislike_failed);
				singleToast.show();
				break;
			case 7:
				liked=0;
				shakeNotlikeButton.setImageResource(R.drawable.shake_not_like0);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shake);

		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);

		mInflater = LayoutInflater.from(this);
		
		// These flags are set before the sensor listener is registered, because action and
		// showShake read canShake.
		shakedTopics = new ArrayList<VoTopic>();
		isShowTopic = false;
		addFaving = false;
		liking = false;
		canShake = true;
		shakedCount = 0;

		// for shake
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The fastest rate is asked for, but the listener only evaluates a sample after more than
		// 100 ms have passed. The listener stays registered until onDestroy, including while the
		// activity is stopped.
		sm.registerListener(mySensorEventListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);

		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// init Ui resources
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
		
		// Tapping anywhere while a topic is shown brings back the title bar that showShake hides.
		findViewById(R.id.shake_main_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isShowTopic && shakeTitleBar.getVisibility()!= View.VISIBLE) {
					shakeTitleBar.setVisibility(View.VISIBLE);
				}
			}
		});

		// Back first leaves the topic view for the pre-shake screen, and only closes the activity
		// from the pre-shake screen.
		findViewById(R.id.back_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (isShowTopic) {
							showPreShake();
						} else {
							Shake.this.finish();
						}
					}
				});
		
		findViewById(R.id.shake_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// show shake_help pages
						Animation operatingAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.95f, 
				        		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.95f, 
				        		Animation.RELATIVE_TO_PARENT, 0.0f);
				        operatingAnim.setDuration(500);
				        operatingAnim.setInterpolator(new AccelerateInterpolator());
				        // The help bitmap is decoded on every tap of the info button; the help
				        // layout's own click handler recycles it.
				        BitmapDrawable drawable1 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				        		R.drawable.shake_help));
				        findViewById(R.id.shake_help_layout).setBackgroundDrawable(drawable1);
				        findViewById(R.id.shake_help_layout).setVisibility(View.VISIBLE);
				        findViewById(R.id.shake_help_layout).setAnimation(operatingAnim);
					}
				});
		
		findViewById(R.id.shake_help_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The help layout only gets clicks while visible, which happens after the info
				// click set a BitmapDrawable background, so this cast holds. The background is
				// replaced with a transparent color before the bitmap is recycled, so the view no
				// longer draws it.
				Bitmap mBitmap = ((BitmapDrawable) findViewById(
		        		R.id.shake_help_layout).getBackground()).getBitmap();
				findViewById(
		        		R.id.shake_help_layout).setBackgroundColor(Shake.this.getResources().getColor(R.color.transparent));
				mBitmap.recycle();
				v.setVisibility(View.GONE);
			}
		});

		shakeAddfavButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				// shakedTopic is null while a fetch is running, so taps before a topic has loaded
				// are ignored. The topic is kept for the reply, since a new shake clears shakedTopic.
				if (shakedTopic != null && !addFaving) { // a topic is shown and no request is pending
					final VoTopic topic = shakedTopic;
					addFaving = true;
					new Thread(new Runnable() {
						public void run() {
							// Whether to unfavorite or favorite is decided from the star state
							// when the request starts. Success replies carry the topic as msg.obj,
							// so addFavHandler updates that object.
							if (topic.isStar()) { // topic is to unfavorite
								boolean result = api
										.unfavoriteTopic(topic.getId());
								if (!result) {
									addFavHandler.sendEmptyMessage(2);
								} else {
									addFavHandler.obtainMessage(3, topic).sendToTarget();
								}
							} else { // topic is to favorite
								boolean result = api
										.favoriteTopic(topic.getId());
								if (!result) {
									addFavHandler.sendEmptyMessage(0);
								} else {
									addFavHandler.obtainMessage(1, topic).sendToTarget();
								}
							}
						}
					}).start();

				}
			}
		});
		shakeLikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!liking && shakedTopic!=null) {
					// liking blocks another tap until the reply; the topic is kept for the request,
					// since a new shake clears shakedTopic.
					liking = true;
					final VoTopic topic = shakedTopic;
					// Trace from a dislike: liked goes from -1 to 0 here and the dislike image is
					// reset at once. The check below for liked == 1 is then false, because the
					// reply can only change liked after this click returns, so exactly one request
					// is sent. The second argument is the same 1, 0 or -1 value that liked takes
					// on success.
					if(liked==-1 ||liked ==0) { //wants to like the topic(sending like directive)
						if(liked==-1) {
							liked = 0;
							shakeNotlikeButton.setImageResource(R.drawable.shake_not_like0);
						}
						new Thread( new Runnable() {
							public void run() {
								Boolean result = api.likeShakedTopic("0","1", topic.getId());
								if(result)
									likeHandler.sendEmptyMessage(1);
								else 
									likeHandler.sendEmptyMessage(0);
							}
						}).start();
					}
					// Reached only when the topic is already liked; the request sends 0 and a
					// success returns the like button to its unset image.
					if(liked==1) { // cancel like (sending unlike directive)
						new Thread( new Runnable() {
							public void run() {
								Boolean result = api.likeShakedTopic("0", "0", topic.getId());
								if(result)
									likeHandler.sendEmptyMessage(3);
								else 
									likeHandler.sendEmptyMessage(2);
							}
						}).start();
					}
				}
			}
		});
		
		shakeNotlikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { //wants to dislike the topic(sending dislike directive)
				if(!liking && shakedTopic!=null) {
					liking = true;
					final VoTopic topic = shakedTopic;
					// Mirror of the like button: a current like is cleared on screen first and one
					// dislike request is sent; otherwise a current dislike is cancelled.
					if(liked ==1 || liked==0) {
						if(liked==1) {
							liked=0;
							shakeLikeButton.setImageResource(R.drawable.shake_like0);
						}
						new Thread( new Runnable() {
							public void run() {
								Boolean result = api.likeShakedTopic("0", "-1", topic.getId());
								if(result)
									likeHandler.sendEmptyMessage(5);
								else 
									likeHandler.sendEmptyMessage(4);
							}
						}).start();
					}
					if(liked==-1) { // cancel dislike (sending undislike directive)
						new Thread( new Runnable() {
							public void run() {
								Boolean result = api.likeShakedTopic("0", "0", topic.getId());
								if(result)
									likeHandler.sendEmptyMessage(7);
								else 
									likeHandler.sendEmptyMessage(6);
							}
						}).start();
					}
				}
			}
		});

		shakedTopicsLayout1 = (LinearLayout) findViewById(R.id.shaked_topics_layout1);
		shakedTopicsLayout2 = (LinearLayout) findViewById(R.id.shaked_topics_layout2);
		shakedTopicsLayout3 = (LinearLayout) findViewById(R.id.shaked_topics_layout3);
		
		// Five thumbnails share the screen width less 40/320 of it. For a 720 px screen: 720 - 90
		// = 630, and 630/5 = 126 px per thumbnail. Each row spacer is 1 px wide and as tall as a
		// thumbnail plus 10/320 of the width, here 126 + 22 = 148 px.
		topicImageWidth = (ImageDownloader.metrics.widthPixels
				- ImageDownloader.metrics.widthPixels * 40 / 320) / 5;
		findViewById(R.id.shaked_layout1_view).setLayoutParams(
				new LinearLayout.LayoutParams(1,
						topicImageWidth + ImageDownloader.metrics.widthPixels
								* 10 / 320));
		findViewById(R.id.shaked_layout2_view).setLayoutParams(
				new LinearLayout.LayoutParams(1,
						topicImageWidth + ImageDownloader.metrics.widthPixels
								* 10 / 320));
		findViewById(R.id.shaked_layout3_view).setLayoutParams(
				new LinearLayout.LayoutParams(1,
						topicImageWidth + ImageDownloader.metrics.widthPixels
								* 10 / 320));
		
		// Builds the same id,name,imageId,star string that storeShakes saves and passes it to
		// ShakedTopicsGroup; with no shaken topics the tap does nothing.
		shakeGotoTopicsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shakedTopics.size()>0) {
					String topicsStr = "";
					for( VoTopic topic : shakedTopics) {
						topicsStr += topic.getId() + ",";
						topicsStr += Uri.encode(topic.getName()) + ",";
						topicsStr += topic.getImageId() + ",";
						if(topic.isStar())
							topicsStr += "1";
						else
							topicsStr += "0";
						topicsStr += ":";
					}
					Intent intent = new Intent();
					intent.setClass(Shake.this, ShakedTopicsGroup.class);
					intent.putExtra("shakedTopics", topicsStr);
					startActivity(intent);
				}
			}
		});
		
		getFormerShaked();
		// jump to preshake page
		showPreShake();
	}

	/**
	 * Puts the screen into its waiting state before the fetch: placeholder image, unstarred
	 * favorite button, cleared like and dislike state, and hidden title bar and history. Clearing
	 * shakedTopic makes the favorite, like and dislike taps do nothing until handler receives a
	 * topic. canShake is cleared on the worker thread before the network call.
	 */
	private void showShake() {
		isShowTopic = true;
		shakedTopic = null;

		findViewById(R.id.shaked_topics_layout).setVisibility(View.INVISIBLE); // the bottom group of background of shaked topics
		shakeTitleBar.setVisibility(View.INVISIBLE);

		preShakeLayout.setVisibility(View.INVISIBLE);
		shakeTopicLayout.setVisibility(View.VISIBLE);
		shakeTopicLikeLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.shake_to_next).setVisibility(View.VISIBLE);
		shakedCountText.setVisibility(View.INVISIBLE);

		shakedTopicName.setVisibility(View.INVISIBLE);

		shakedTopicImage.setVisibility(View.VISIBLE);
		shakedTopicImage
				.setImageResource(R.drawable.default_shake_image_90);
		shakeAddfavButton.setVisibility(View.VISIBLE);
		shakeAddfavButton
				.setImageResource(R.drawable.shake_add_favorite);
		
		liked = 0;
		shakeLikeButton.setVisibility(View.VISIBLE);
		shakeLikeButton.setImageResource(R.drawable.shake_like0);
		shakeNotlikeButton.setVisibility(View.VISIBLE);
		shakeNotlikeButton.setImageResource(R.drawable.shake_not_like0);
		
		shakeGotoTopicsButton.setVisibility(View.INVISIBLE);

		new Thread(new Runnable() {
			public void run() {
				canShake = false;
				shakedTopic = api.getShakedTopic();
				if (shakedTopic == null) {
					handler.sendEmptyMessage(0);
				} else
					handler.sendEmptyMessage(1);
			}
		}).start();

	}

	/**
	 * Returns to the pre-shake screen. The count and the button that opens the shaken-topic list
	 * appear only after at least one topic exists, which includes topics restored by
	 * getFormerShaked.
	 */
	private void showPreShake() {
		isShowTopic = false;
		findViewById(R.id.shake_to_next).setVisibility(View.INVISIBLE);
		findViewById(R.id.shaked_topics_layout).setVisibility(View.VISIBLE);
		shakeTitleBar.setVisibility(View.VISIBLE);
		preShakeLayout.setVisibility(View.VISIBLE);
		shakeTopicLayout.setVisibility(View.INVISIBLE);
		shakeTopicLikeLayout.setVisibility(View.INVISIBLE);

		if (shakedCount > 0)
			shakedCountText.setVisibility(View.VISIBLE);
		shakedCountText.setText("" + shakedCount);

		shakedTopicName.setVisibility(View.INVISIBLE);

		shakedTopicImage.setVisibility(View.INVISIBLE);
		shakeAddfavButton.setVisibility(View.INVISIBLE);
		shakeLikeButton.setVisibility(View.INVISIBLE);
		shakeNotlikeButton.setVisibility(View.INVISIBLE);
		
		if(shakedCount > 0)
			shakeGotoTopicsButton.setVisibility(View.VISIBLE);
	}

	// 检测到摇动后，若允许则显示一个新的摇到的话题
	private void action() {
		// canShake is false from the start of a fetch until 500 ms after its reply.
		if (canShake) {
			showShake();
		}
	}

	// 初始化（重置）摇一摇状态
	public void initShake() {
		// Zeroing the last readings makes the next sample act as a new baseline: it records
		// initTime and adds no amplitude, since shake is also zero. lastTime at 0 lets that next
		// sample pass the 100 ms check at once.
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

	// 初始化摇一摇所需要临时变量
	long lastTime;
	long duration;
	long curTime;
	long initTime;

	float last_x;
	float last_y;
	float last_z;

	float shake;
	float totalShake;

	// 摇一摇感应监听器（核心）
	public final SensorEventListener mySensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent e) {
			// 获取传感器类型
			int sensorType = e.sensor.getType();
			float values[] = e.values;

			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				float x = values[0]; // x轴方向的重力加速度，向右为正
				float y = values[1]; // y轴方向的重力加速度，向前为正
				float z = values[2]; // z轴方向的重力加速度，向上为正

				// A sample is evaluated only when more than 100 ms have passed since the last one
				// that was. Example: the previous reading is (0, 9.8, 0) and the current one is
				// (20, -10, 15); the amplitude is 20 + 19.8 + 15 = 54.8, which is above 50, so a
				// shake is triggered.
				curTime = System.currentTimeMillis();
				// 每100毫秒检测一次
				if ((curTime - lastTime) > 100) {
					duration = curTime - lastTime;
					if (last_x == 0 && last_y == 0 && last_z == 0) {
						// 用于记录开始摇动的时间
						initTime = System.currentTimeMillis();
					} else {
						// 三轴变化量之和，作为本次的震动幅度
						shake = Math.abs(x - last_x) + Math.abs(y - last_y)
								+ Math.abs(z - last_z);
					}

					totalShake += shake;
					// A detected shake resets the tracking state whether or not action actually
					// starts a fetch.
					if (shake > 50) {
						action();
						initShake();
					}

					// 保存上一次
					last_x = x;
					last_y = y;
					last_z = z;
					lastTime = curTime;
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Called after the topic is already in shakedTopics, so the size is the topic's 1-based
	 * position. Positions 1 to 5 go in the first row, 6 to 10 in the second, 11 to 15 in the
	 * third, and nothing is added after 15. Example: the seventh topic goes in row two with tag
	 * "6".
	 */
	@SuppressWarnings("deprecation")
	private void addTopicImg(VoTopic topic) {
		if(shakedTopics.size()<=15) {
			ImageView topicImg = new ImageView(this);
			LinearLayout.LayoutParams topicImgLayout = new LinearLayout.LayoutParams(
					topicImageWidth, topicImageWidth);
			// Left, top and bottom margins are 5/320 of the screen width: on a 720 px screen that
			// is 11 px. Five thumbnails and their left margins then take 5*(126+11) = 685 px.
			int margin = ImageDownloader.metrics.widthPixels * 5 / 320;
			topicImgLayout.setMargins(margin, margin, 0, margin);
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
				topicImg.setTag(R.id.tag_need_corner_bitmap,
						getString(R.string.cornered));
				topicImg.setTag(R.id.tag_image_width, ""
						+ topicImageWidth);
				topicImg.setTag(R.id.tag_image_height, ""
						+ topicImageWidth);
				imageDownloader.download(ZhiYueAPI.generateImageUrl(
						topic.getImageId(), "2"), topicImg);
			}
			
			// The untagged slot holds the list index; the click handler parses it back to look up
			// the topic and open Topic with its id, name and image id.
			topicImg.setTag("" + (shakedTopics.size() - 1));
			
			topicImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					int cur = Integer.parseInt(v.getTag().toString());
					Intent intent = new Intent(Shake.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId",  shakedTopics.get(cur).getId());
					bundle.putString("topicName",  shakedTopics.get(cur).getName());
					bundle.putString("topicImageId",  shakedTopics.get(cur).getImageId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Saves every shaked topic as id,name,imageId,star entries, each ended by ':', with star "1"
	 * or "0"; the name is URI-encoded so a comma or colon stays inside its field.
	 * getFormerShaked reads the same format.
	 */
	private void storeShakes() {
		if(shakedTopics.size()>0) {
			String topicsStr = "";
			for( VoTopic topic : shakedTopics) {
				topicsStr += topic.getId() + ",";
				topicsStr += Uri.encode(topic.getName()) + ",";
				topicsStr += topic.getImageId() + ",";
				if(topic.isStar())
					topicsStr += "1";
				else
					topicsStr += "0";
				topicsStr += ":";
			}
			// With an empty list nothing is written, so a string saved earlier stays in place.
			api.storeShakedTopics(topicsStr);
		}
	}
	
	/**
	 * Parses the string written by storeShakes: entries split on ':' and fields on ','. For
	 * example, "12,abc,34,1" becomes id 12, name "abc" after URI decoding, image id 34, starred.
	 * Entries of five characters or fewer are skipped. onCreate calls this before showPreShake, so
	 * the restored count and history button appear on the first screen.
	 */
	private void getFormerShaked() {
		String preStr = api.getStoredShakedTopics();
		if(preStr != null && preStr.length()> 0) {
			String topicsArray[] = preStr.split(":");
			for(String topicStr: topicsArray) {
				if(topicStr.length()>5) {
					String item[] = topicStr.split(",");
					VoTopic topic = new VoTopic();
					topic.setId(item[0]);
					topic.setName(Uri.decode(item[1]));
					topic.setImageId(item[2]);
					if(item[3].equals("1"))
						topic.setStar(true);
					else 
						topic.setStar(false);
					shakedTopics.add(topic);
					addTopicImg(topic);
				}
			}
			shakedCount = shakedTopics.size();
		}
	}
	
	/**
	 * Decodes the three images that recycleShaked later releases; onStart calls this and onStop
	 * recycles them, so each stop follows a start that set them.
	 */
	private void initShaked() {
		BitmapDrawable drawable1 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
        		R.drawable.shake_motion));
        ((ImageView)findViewById(R.id.image_shake_motion)).setImageDrawable(drawable1);
        BitmapDrawable tDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
        		R.drawable.shake_topic_frame));
        findViewById(
        		R.id.layout_topic_frame).setBackgroundDrawable(tDrawable);
        BitmapDrawable gDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
        		R.drawable.shake_gotopics_arraw));
        ((ImageView)findViewById(R.id.shake_goto_topics)).setImageDrawable(gDrawable);
	}
	
	private void recycleShaked() {
		// Each view is cleared of its bitmap before recycling, so nothing draws a recycled bitmap.
		// The casts hold because initShaked set BitmapDrawables on all three views.
		Bitmap mBitmap = ((BitmapDrawable) 
				((ImageView)findViewById(R.id.image_shake_motion)).getDrawable()).getBitmap();
		((ImageView)findViewById(R.id.image_shake_motion)).setImageBitmap(null);
		mBitmap.recycle();
		
		Bitmap gBitmap = ((BitmapDrawable) 
				((ImageView)findViewById(R.id.shake_goto_topics)).getDrawable()).getBitmap();
		((ImageView)findViewById(R.id.shake_goto_topics)).setImageBitmap(null);
		gBitmap.recycle();
		
		Bitmap lBitmap = ((BitmapDrawable) findViewById(
        		R.id.layout_topic_frame).getBackground()).getBitmap();
		findViewById(
        		R.id.layout_topic_frame).setBackgroundColor(this.getResources().getColor(R.color.transparent));
		lBitmap.recycle();
	}
	
	@Override
	protected void onStart() {
		// The main background is decoded on each start and recycled in onStop, so the screen holds
		// these bitmaps only while visible.
		BitmapDrawable drawable1 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
        		R.drawable.shake_background));
		findViewById(R.id.shake_main_layout).setBackgroundDrawable(drawable1);
		
		initShaked();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Bitmap mBitmap = ((BitmapDrawable) findViewById(
        		R.id.shake_main_layout).getBackground()).getBitmap();
		findViewById(R.id.shake_main_layout).setBackgroundColor(this.getResources().getColor(R.color.transparent));
		mBitmap.recycle();
		
		recycleShaked();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the accelerometer updates registered in onCreate.
		sm.unregisterListener(mySensorEventListener);
		sm = null;
		Log.d("debug:", "debug: ondestroy");
		super.onDestroy();
	}

}
