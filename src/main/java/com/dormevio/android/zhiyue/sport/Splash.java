/*
 * Shows a splash screen that fades in nine images over a background while a background task loads
 * the channel list and the first channel's articles into static fields of Main. Delayed messages
 * to a Handler drive the animation: each message number names the frame to show, and message 9
 * marks the end. The handler and the task's completion both run on the main thread and use the two
 * done flags, so Main opens once, when the second of them finishes. onDestroy recycles the decoded
 * bitmaps.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;
import com.dormevio.sns.http.HttpUtils;

public class Splash extends Activity {
	int[] pictureRes = new int[] {
			R.drawable.app_splash00, R.drawable.app_splash01,
			R.drawable.app_splash02, R.drawable.app_splash03,
			R.drawable.app_splash04, R.drawable.app_splash05,
			R.drawable.app_splash06, R.drawable.app_splash07,
			R.drawable.app_splash08 };
	/**
	 * Fade-in length of each frame in ms, which is also the delay before the next frame; with the
	 * initial 200 ms delay, message 9 arrives about 3020 ms after onCreate (200 + 2820).
	 */
	int[] intervals = new int[] { 250, 260, 280, 300, 310, 330, 350, 360, 380 };
	ImageView[] pics;
	private ZhiYueAPI api;
	/**
	 * Whichever side finishes second starts Main, so Main is started only once.
	 */
	boolean loadingDone, animationDone;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int cur = msg.what;
			if (cur >= 0 && cur < 9) {
				BitmapDrawable drawable = new BitmapDrawable(BitmapFactory
						.decodeResource(getResources(), pictureRes[cur]));
				pics[cur].setImageDrawable(drawable);
				pics[cur].setVisibility(View.VISIBLE);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
				alphaAnimation.setDuration(intervals[cur]);
				pics[cur].setAnimation(alphaAnimation);

				// Scheduling cur + 1 after this frame's fade length chains the frames; after frame
				// 8 this sends 9, which takes the else branch.
				handler.sendEmptyMessageDelayed(cur + 1, intervals[cur]);
			} else {
				if (loadingDone) {
					Intent intent = new Intent(Splash.this, Main.class);
					startActivity(intent);
					finish();
				} else {
					animationDone = true;
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageDownloader.logHeap();
		setContentView(R.layout.splash);

		loadingDone = false;
		animationDone = false;
		pics = new ImageView[9];
		int[] pictureRid = new int[] { R.id.app_splash0, R.id.app_splash1,
				R.id.app_splash2, R.id.app_splash3, R.id.app_splash4,
				R.id.app_splash5, R.id.app_splash6, R.id.app_splash7,
				R.id.app_splash8 };
		BitmapDrawable drawable = new BitmapDrawable(BitmapFactory
				.decodeResource(getResources(), R.drawable.app_splash_sackground));
		findViewById(R.id.splash_layout).setBackgroundDrawable(drawable);
		
		WebView onetimeTempView = new WebView(this);
		// A throwaway WebView supplies the platform's browser user agent for HttpUtils; the app
		// version is appended only when the package lookup succeeds.
		HttpUtils.userAgentString = onetimeTempView.getSettings().getUserAgentString();
		try {
			HttpUtils.userAgentString += " Zhiyue/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		api = new ZhiYueAPI(this);
		// The task touches no views, and the first frame message is posted only after pics has
		// been filled below.
		new LoadingTask().execute();
		// 开始播放动画
		for (int i = 0; i < 9; ++i) {
			pics[i] = (ImageView) findViewById(pictureRid[i]);
		}
		handler.sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * 异步载入任务
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Intent> {
		@Override
		protected Intent doInBackground(Void... arg0) {
			Main.channels = api.getChannels();
			// With no channels, curChannelId and currentArticles keep whatever values they had.
			if (Main.channels.size() > 0) {
				Main.curChannelId = Main.channels.get(0).getId();
				Main.currentArticles = api.getArticlesOfChannel(Main.curChannelId);
			}

			// 跳转到主界面
			Intent intent = new Intent(Splash.this, Main.class);
			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			if (animationDone) {
				startActivity(intent);
				finish();
			} else {
				loadingDone = true;
			}
		}
	}

	protected void onDestroy() {
		Bitmap mBitmap = ((BitmapDrawable) findViewById(R.id.splash_layout)
				.getBackground()).getBitmap();
		findViewById(R.id.splash_layout).setBackgroundDrawable(null);
		mBitmap.recycle();
		// Any exception while recycling frames, for example from a frame that never received a
		// bitmap drawable, ends the loop and is ignored.
		try {
			for (int i = 0; i < pics.length; ++i) {
				Bitmap pBitmap = ((BitmapDrawable) pics[i].getDrawable()).getBitmap();
				pics[i].setImageBitmap(null);
				pBitmap.recycle();
			}
		} catch (Exception e) {
		}
		ImageDownloader.logHeap();
		super.onDestroy();
	}
}
