/*
 * Shows one image at a time from a list of image ids passed in the launching intent. It offers a
 * position label, previous and next buttons, and left and right gestures that step the shared
 * curImagePosition within bounds. Every move goes through displayImage, which builds the image URL
 * through ZhiYueAPI and hands it to ImageDownloader to fill the main ImageView. The save button
 * writes whichever bitmap that view holds into the media store as a PNG, and the share button
 * forwards the article id, share text, position and id list to ArticleShare. A two-step dialog
 * flow, target choice then editable text, records the target in curShareTarget and posts the share
 * through ZhiYueAPI.shareArticle, branching on its result code.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoActionResult;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.io.OutputStream;
import java.util.ArrayList;

public class ArticleImageBrowse extends Activity {

	/**
	 * Static, so the loaded library is held at class level and replaced on each onCreate.
	 */
	public static GestureLibrary gesturelib = null;

	/**
	 * Filled from the "imageIds" extra; displayImage and the navigation handlers call size() on
	 * it, so they assume the launcher supplied the extra.
	 */
	public ArrayList<String> imageIds = null;

	/**
	 * Zero-based index into imageIds; buttons and gestures clamp it to 0..size-1, and the share
	 * flow reads it to pick the image id.
	 */
	private int curImagePosition = 0;

	/**
	 * Target code set by the target dialog, "11" or "12", and read when the edit dialog is
	 * prepared and when the share is sent.
	 */
	private String curShareTarget = "";

	private ImageDownloader imageDownloader;

	private ZhiYueAPI api;

	private String articleId = "";

	private String shareString = "";

	private final int DIALOG_SHARE_ID = 1;

	private final int DIALOG_SHARE_EDIT_ID = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_image_browse);
		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);

		imageIds = getIntent().getStringArrayListExtra("imageIds");
		articleId = getIntent().getStringExtra("articleId");
		// Defaults to the first image when the extra is absent.
		curImagePosition = getIntent().getIntExtra("curImagePosition", 0);
		shareString = getIntent().getStringExtra("shareString");
		Button backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleImageBrowse.this.finish();
			}
		});
		
		Button preButton = (Button) this.findViewById(R.id.article_image_browse_button_pre);
		preButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamps at the first image: pressing previous at index 0 computes -1, resets it
				// to 0 and redisplays image 0.
				curImagePosition--;
				if (curImagePosition < 0) {
					curImagePosition = 0;
				}
				displayImage(curImagePosition);
			}
		});
		
		Button nextButton = (Button) this.findViewById(R.id.article_image_browse_button_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamps at the last image: with 5 ids, next at index 4 gives 5, which equals
				// size() and is set back to 4.
				curImagePosition++;
				if (curImagePosition == imageIds.size()) {
					curImagePosition = imageIds.size() - 1;
				}
				displayImage(curImagePosition);
			}
		});
		
		// 保存图片到相册
		Button saveButton = (Button) this.findViewById(R.id.article_image_browse_button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Inserts a media-store row carrying only a PNG MIME type, then streams the
				// displayed bitmap into the URI that the insert returns.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				ContentResolver cr = ArticleImageBrowse.this.getContentResolver();
				Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				try {
					OutputStream outStream = cr.openOutputStream(url);
					ImageView mainImage = (ImageView) ArticleImageBrowse.this.findViewById(R.id.article_image_browse_main_img);
					// The cast assumes the downloader has set a BitmapDrawable; any exception here
					// or in the stream, including from a null drawable, lands in the catch and
					// shows the failure toast.
					BitmapDrawable d = (BitmapDrawable) mainImage.getDrawable();
					Bitmap m = d.getBitmap();
					// The quality value of 100 has no effect for PNG, which is lossless.
					m.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.close();
					Toast.makeText(ArticleImageBrowse.this, R.string.save_img_ok, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(ArticleImageBrowse.this, R.string.save_img_failed, Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 分享图片
		Button shareButton = (Button) this.findViewById(R.id.article_image_browse_button_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current position as "selectedImage", so the share screen receives the
				// index of the image in view along with the full id list.
				Intent intent = new Intent(ArticleImageBrowse.this, ArticleShare.class);
				Bundle bundle = new Bundle();
				bundle.putString("articleId", articleId);
				bundle.putString("ShareText", shareString);
				bundle.putInt("selectedImage", curImagePosition);
				bundle.putStringArrayList("imageIds", imageIds);
				intent.putExtras(bundle);
				ArticleImageBrowse.this.startActivity(intent);
			}
		});

		// 初始化手势动作库
		gesturelib = GestureLibraries.fromRawResource(this, R.raw.zhiyue_gestures);

		// 从原始资源文件中装载手势库
		gesturelib.load();

		// 获得手势层及其监听器
		GestureOverlayView gestureview = (GestureOverlayView) findViewById(R.id.gestures);

		// 添加图片触摸手势
		gestureview.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {

			// The loop takes the first prediction named move_left or move_right. A leftward swipe
			// advances to the next image and a rightward swipe goes back, with the same clamping
			// as the buttons.
			@Override
			public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {

				// 利用手势库的recongnize方法来识别手势
				ArrayList<Prediction> predictions = gesturelib.recognize(gesture);
				if (predictions.size() > 1) {// 识别出多个手势时才处理
					// 获得与存储手势中手势名字相符合的手势
					for (Prediction prediction : predictions) {
						if (prediction.name.equals("move_left")) {
							curImagePosition++;
							if (curImagePosition == imageIds.size()) {
								curImagePosition = imageIds.size() - 1;
							}
							displayImage(curImagePosition);
							break;
						} else if (prediction.name.equals("move_right")) {
							curImagePosition--;
							if (curImagePosition < 0) {
								curImagePosition = 0;
							}
							displayImage(curImagePosition);
							break;
						}
					}
				}
			}
		});

		// Shows the starting image once all the listeners are wired.
		displayImage(curImagePosition);
	}

	/**
	 * Sets a one-based counter, so position 2 of 7 ids reads "3/7". It downloads only when the
	 * position is in range, so an out-of-range index changes the label but leaves the previous
	 * image in place.
	 */
	public void displayImage(int position) {
		TextView label = (TextView) this.findViewById(R.id.article_image_browse_title);
		label.setText((position + 1) + "/" + imageIds.size());

		ImageView mainImage = (ImageView) this.findViewById(R.id.article_image_browse_main_img);
		if (position >= 0 && position < imageIds.size()) {
			String imageUrl = ZhiYueAPI.generateImageUrl(imageIds.get(position), "0");
			imageDownloader.download(imageUrl, mainImage);
		}
	}

	/**
	 * Each target button stores its code in curShareTarget before showing the edit dialog, so
	 * onPrepareDialog sees the code of the button pressed.
	 */
	public Dialog getShareDialog() {
		final Dialog shareDialog = new Dialog(ArticleImageBrowse.this);
		shareDialog.setContentView(R.layout.dialog_share_article);
		shareDialog.setTitle(R.string.like_to_share);

		Button shareTSina = (Button) shareDialog.findViewById(R.id.share_article_tsina);
		shareTSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curShareTarget = "11";
				ArticleImageBrowse.this.showDialog(DIALOG_SHARE_EDIT_ID);
			}
		});

		Button shareTQQ = (Button) shareDialog.findViewById(R.id.share_article_tqq);
		shareTQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curShareTarget = "12";
				ArticleImageBrowse.this.showDialog(DIALOG_SHARE_EDIT_ID);
			}
		});

		Button shareCancel = (Button) shareDialog.findViewById(R.id.share_article_cancel);
		shareCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleImageBrowse.this.dismissDialog(DIALOG_SHARE_ID);
			}
		});
		return shareDialog;
	}

	/**
	 * Activity-managed dialog factory, called the first time each id is shown; onPrepareDialog
	 * runs before every showing, and unknown ids yield null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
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
	 * Only inflates the layout; the title, text and listeners are filled in by onPrepareDialog
	 * each time, because the managed dialog instance is reused.
	 */
	public Dialog getShareEditDialog() {
		final Dialog shareEditDialog = new Dialog(this);
		shareEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shareEditDialog.setContentView(R.layout.dialog_share_edit);
		return shareEditDialog;
	}


	@Override
	protected void onPrepareDialog(int id, final Dialog dialog){
		
		// Read before the dialog id is checked, so this runs for both dialogs and needs
		// curImagePosition to index a valid entry.
		final String imageId = imageIds.get(curImagePosition);
		
		// 图片分享文字对话框
		if(id==DIALOG_SHARE_EDIT_ID){
			TextView shareEditTitleText = (TextView) dialog.findViewById(R.id.share_edit_title_label);
			// Any code other than "11" gets the second title.
			if (curShareTarget.equals("11")){
				shareEditTitleText.setText(R.string.share_to_tsina);
			}else{
				shareEditTitleText.setText(R.string.share_to_tqq);
			}
			
			// 文本输入框
			final EditText shareEditText = (EditText) dialog.findViewById(R.id.share_edit_text);
			// Resets the text to the default share string on every showing, discarding earlier
			// edits.
			shareEditText.setText(R.string.share_img);

			// 分享按钮
			final Button shareSend = (Button) dialog.findViewById(R.id.share_edit_send);
			shareSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The API call runs synchronously inside the click handler, and the button is
					// re-enabled as soon as it returns.
					shareSend.setClickable(false);
					String sharingText = shareEditText.getText().toString();
					VoActionResult result = api.shareArticle(articleId, curShareTarget, sharingText, imageId);
					shareSend.setClickable(true);

					// Code 1 shows the returned message, and 2 treats the message as an
					// authorization address and opens it in a viewer. Code 0 reports success and
					// closes both dialogs, and any other code does nothing.
					switch (result.getResult()) {
					case 1:
						Toast.makeText(ArticleImageBrowse.this, result.getMessage(), Toast.LENGTH_LONG).show();
						break;
					case 2:
						// 需要授权时打开返回的授权地址
						Uri uri = Uri.parse(result.getMessage());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						break;
					case 0:
						Toast.makeText(ArticleImageBrowse.this, R.string.share_ok, Toast.LENGTH_LONG).show();
						// dismissDialog throws for an id that was never shown, and an exception
						// from the first call also skips the second.
						try {
							// 分享成功后，关闭对话框
							ArticleImageBrowse.this.dismissDialog(DIALOG_SHARE_EDIT_ID);
							ArticleImageBrowse.this.dismissDialog(DIALOG_SHARE_ID);
						} catch (Exception e) {
						}
						break;
					}

				}
			});

			// 取消分享按钮
			Button shareEditCancel = (Button) dialog.findViewById(R.id.share_edit_cancel);
			shareEditCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArticleImageBrowse.this.dismissDialog(DIALOG_SHARE_EDIT_ID);
				}
			});

		}
	}

}
