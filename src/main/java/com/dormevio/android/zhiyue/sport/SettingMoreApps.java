/*
 * Shows a list of other apps fetched through ZhiYueAPI, each row with a rounded icon and a name,
 * and tapping a row opens that app's URL. onCreate shows a loading dialog and starts a thread that
 * fills the apps field and then posts an empty message. The handler runs on the thread that
 * created it, so it can dismiss the dialog and inflate one row per app. Icons arrive later from
 * ImageDownloader and are reshaped by getRoundedCornerBitmap before display.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoAppInfo;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

public class SettingMoreApps extends Activity{
	private ImageDownloader imageDownloader;
	private ZhiYueAPI api;
	private LayoutInflater mInflater;
	
	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and may
	 * touch views. It relies on the worker having set apps before sending the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				// dismissDialog throws if the dialog was never shown or is already gone, so that
				// exception is swallowed.
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){}
			LinearLayout installedApps = (LinearLayout)findViewById(R.id.setting_installed_apps_container);
			if(apps.size()>0){
				for(int i=0;i<apps.size();i++){
					final VoAppInfo app=apps.get(i);
					View convertView = mInflater.inflate(R.layout.setting_moreapps_app_item, null);
					final ImageView appIcon = (ImageView)convertView.findViewById(R.id.setting_more_app_icon);
					appIcon.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
					// The callback captures this row's own appIcon, so each download lands on its
					// own row even when downloads finish out of order.
					imageDownloader.download(ZhiYueAPI.generateImageUrl(app.getIcon(), "1"), new ImageDownloader.OnImageDownloadCompleteListener() {
						public void onImageDownloadCompleted(String imageUrl, Bitmap bitmap) {
							bitmap=getRoundedCornerBitmap(bitmap);
							appIcon.setImageBitmap(bitmap);
						}
					});
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The app's URL is parsed into a Uri and handed to whatever activity
							// handles ACTION_VIEW for it.
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(app.getUrl()));
							startActivity(intent);
						}
					});
					TextView appName = (TextView)convertView.findViewById(R.id.setting_more_app_name);
					appName.setText(app.getName());
					// The last row hides its separator so no divider trails the list; with a
					// single app, that one row has none.
					if(i==apps.size()-1){
						ImageView lineSeparator = (ImageView)convertView.findViewById(R.id.setting_more_app_line_seperator);
						lineSeparator.setVisibility(View.GONE);
					}
					installedApps.addView(convertView);
				}
			}
		}
	};
	
	private final int LOADING_DIALOG = 1;
	private ArrayList<VoAppInfo> apps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_moreapps);
		imageDownloader=new ImageDownloader(this);
		api=new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The dialog is built on demand by onCreateDialog under the LOADING_DIALOG id.
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable(){
			@Override
			public void run() {
				apps=api.getApps();
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getText(R.string.Loading));
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	/**
	 * Draws an opaque rounded rectangle on a transparent ARGB_4444 bitmap of the same size, then
	 * draws the source with SRC_IN so only pixels inside the rectangle keep the image. The corner
	 * radius is width / 6.5, e.g. a 65-pixel icon gets a 10-pixel radius. The input bitmap is
	 * recycled here, so callers must use only the returned one.
	 */
	private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
				.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = bitmap.getWidth() / (float) 6.5;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();
		return output;
	}
}
