/*
 * Shares an article to vendor "11", vendor "12" or both, with editable text, at most one chosen
 * picture and an optional comment on the article. onCreate reads the intent extras, builds the
 * picture strip and the toggles, and starts a background fetch of the user's vendor bindings.
 * Network calls run on plain threads, which post an empty message to one of the Handler fields.
 * Those Handlers update views and flags on the UI thread. The target_* and bind_* flags,
 * curImageId and the result fields are shared this way, and each worker writes its results before
 * it sends its message.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.util.LinearLayoutDetectsSoftKeyboard;
import com.dormevio.android.zhiyue.sport.data.VoActionResult;
import com.dormevio.android.zhiyue.sport.data.VoVendor;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

public class ArticlePictureShare extends Activity {
	private ZhiYueAPI api;
	private EditText shareEditText;
	private String articleId;
	/**
	 * Id of the chosen picture, sent with every share. It is empty when no picture is chosen, and
	 * set to the first id when the intent supplies any.
	 */
	private String curImageId = "";
	private ArrayList<String> imageIds;
	private LayoutInflater mInflater;
	private ImageDownloader imageDownloader;
	private String originalShareText;
	private TextView shareTextLengthTip;
	private VoActionResult shareSinaResult;
	private VoActionResult shareQQResult;
	/**
	 * Comment reply, read by shareHandler. Element 0 is "0" on success, and element 1 holds a
	 * failure text.
	 */
	private String[] commentResult;
	private LinearLayout imageContainer;
	/**
	 * While true, tapping a vendor tile fetches the vendor list again before toggling. It is
	 * cleared after a fetch, and set again when a sign-in page is opened so the new binding is
	 * picked up on the next tap.
	 */
	private boolean bind_vendors_update = true;
	/**
	 * The two bind flags are only ever set to true here, from a fetched vendor list that reports
	 * the vendor as bound.
	 */
	private boolean bind_qq = false;
	private boolean bind_sina = false;
	/**
	 * Target flags select which vendors the send button posts to. They start from saved settings
	 * and the bindings fetch, and are then toggled by the tiles.
	 */
	private boolean target_qq = false;
	private boolean target_sina = false;
	/**
	 * Holds "on" or "off", mirrored in the saved ShareWithComment setting as "1" or "0".
	 */
	private String addCommentButtonOn;
	/**
	 * Makes the layout sizing in the keyboard listener happen once, on the first report with
	 * usable heights.
	 */
	private boolean calculateSize;
	private LinearLayout inputLayout;
	private GlobalSettings globalSetting;
	/**
	 * Starts true because onCreate opens the keyboard. After that it follows the keyboard
	 * listener.
	 */
	private boolean isInputBarShowing;
	InputMethodManager imm;
	private Button showTargetButton;
	private RelativeLayout target_selection_area;

	// Vendor id "11" is Sina Weibo, "12" is Tencent QQ Weibo
	private static final int ACTIVITY_REQUESTCODE_BINDSINA = 1;
	/**
	 * Request codes tell onActivityResult which vendor's sign-in page returned.
	 */
	private static final int ACTIVITY_REQUESTCODE_BINDQQ = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_share);
		// Adjust-resize lets the keyboard shrink the window, so the container's height change can
		// be measured.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		isInputBarShowing = true;
		calculateSize = false;
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		imageDownloader = new ImageDownloader(this);
		globalSetting = new GlobalSettings(this);

		// Without an article id there is nothing to share, so the screen is closed.
		articleId = getIntent().getStringExtra("articleId");
		if (articleId == null || articleId.equals("")) {
			finish();
		}
		originalShareText = getIntent().getStringExtra("ShareText");
		imageIds = getIntent().getStringArrayListExtra("imageIds");
		imageContainer = (LinearLayout) findViewById(R.id.images_container);
		// showTargetButton, inputLayout and target_selection_area are looked up further down in
		// onCreate, so this listener depends on being called after onCreate has assigned them.
		LinearLayoutDetectsSoftKeyboard checkSoftKeyboardContainer = (LinearLayoutDetectsSoftKeyboard) findViewById(R.id.layout_container);
		checkSoftKeyboardContainer
				.setListener(new LinearLayoutDetectsSoftKeyboard.Listener() {
					public void onSoftKeyboardShown(boolean isShowing,
							int keyboardHeight, int inputBarHeight,
							int statusBarHeight) {
						isInputBarShowing = isShowing;
						// The button background shows whether the keyboard or the target area is
						// in view.
						if(isShowing){
							showTargetButton.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.article_share_setting0));
						}else{
							showTargetButton.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.article_share_setting1));
						}
						// The input area takes the keyboard's height and the target area takes the
						// input bar's height. When the keyboard hides, the target panel then fills
						// the same space. The first report with a positive status bar height and a
						// positive input bar height fixes both sizes.
						if (!calculateSize && statusBarHeight > 0
								&& inputBarHeight > 0) {
							inputLayout
									.setLayoutParams(new LinearLayout.LayoutParams(
											LayoutParams.FILL_PARENT,
											keyboardHeight));
							target_selection_area
									.setLayoutParams(new LinearLayout.LayoutParams(
											LayoutParams.FILL_PARENT,
											inputBarHeight));
							calculateSize = true;
						}
					}
				});
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		inputLayout = (LinearLayout) findViewById(R.id.layout_input_area);
		target_selection_area = (RelativeLayout) findViewById(R.id.target_selection_area);
		shareEditText = (EditText) findViewById(R.id.share_edit_text);
		shareEditText.setText(originalShareText);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both calls try to open the keyboard as the screen appears.
		imm.showSoftInput(shareEditText, 0);
		imm.toggleSoftInput(0, 0);

		shareTextLengthTip = (TextView) findViewById(R.id.share_edit_text_length_tip);
		// Counter of characters left out of 140. For example, 30 characters show "110", and 150
		// characters show "-10". The counter does not block sending.
		shareTextLengthTip
				.setText(""
						+ (140 - shareEditText.getText().toString().length()));
		shareEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				shareTextLengthTip.setText("" + (140 - s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		shareEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}
				});
		final FrameLayout setting_tsina = (FrameLayout) findViewById(R.id.setting_tsina);

		setting_tsina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap after the bindings are known skips the network and goes straight
				// to the handler. A flag that is still set triggers a refetch first.
				if (bind_vendors_update) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<VoVendor> vendors = api.getVendors();
							Log.v("",String.valueOf(vendors == null ? 0 : vendors.size()));
							if (vendors != null && vendors.size() > 0) {
								for (VoVendor vendor : vendors) {
									if (vendor.getId().equals("12")
											&& vendor.isBound()) {
										bind_qq = true;
									}
									if (vendor.getId().equals("11")
											&& vendor.isBound()) {
										bind_sina = true;
									}
								}
								// The flag is cleared only when the list is non-empty, so an empty
								// or failed fetch is retried on the next tap.
								bind_vendors_update = false;
							}
							settingSinaHandler.sendEmptyMessage(0);
						}
					}).start();
				} else {
					settingSinaHandler.sendEmptyMessage(0);
				}
			}
		});

		final FrameLayout setting_tqq = (FrameLayout) findViewById(R.id.setting_tqq);
		setting_tqq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bind_vendors_update) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Same refresh as the vendor "11" tile. Only bound vendors are looked
							// at.
							ArrayList<VoVendor> vendors = api
									.getVendors();
							if (vendors != null && vendors.size() > 0) {
								for (VoVendor vendor : vendors) {
									if(vendor.isBound()){
										if (vendor.getId().equals("12")
												&& vendor.isBound()) {
											bind_qq = true;
										}
										if (vendor.getId().equals("11")
												&& vendor.isBound()) {
											bind_sina = true;
										}
									}
								}
								bind_vendors_update = false;
							}
							settingQQHandler.sendEmptyMessage(0);
						}
					}).start();
				} else {
					settingQQHandler.sendEmptyMessage(0);
				}
			}
		});
		
		showTargetButton = (Button)findViewById(R.id.button_show_target);
		findViewById(R.id.input_bar_controler).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Does nothing unless the keyboard is reported showing. It then asks the input
				// method to hide, so the target area becomes visible.
				if(isInputBarShowing){
					imm.hideSoftInputFromInputMethod(shareEditText.getWindowToken(), 0);
					imm.toggleSoftInput(0, 0);
				}
			}
			
		});
		
		final Button addCommentButton = (Button) findViewById(R.id.add_comments_meanwhile_check);
		addCommentButtonOn = "off";
		addCommentButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.setting_toggle_off));
		// Restores the saved comment toggle. Any saved value other than "1" leaves it off.
		if (globalSetting.getShareWithComment().equals("1")) {
			addCommentButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.setting_toggle_on));
			addCommentButtonOn = "on";
		}
		addCommentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the toggle and saves the new value at once, so the choice carries
				// over to the next share.
				if (addCommentButtonOn == "off") {
					addCommentButton.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.setting_toggle_on));
					addCommentButtonOn = "on";
					globalSetting.setShareWithComment("1");
				} else {
					addCommentButton.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.setting_toggle_off));
					addCommentButtonOn = "off";
					globalSetting.setShareWithComment("0");
				}
			}
		});
		Button sendButton = (Button) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sending needs at least one target. Otherwise only a hint toast is shown.
				if (target_sina || target_qq) {
					showDialog(LOADING_DIALOG);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Each chosen vendor gets its own request, sent one after the other on
							// this thread. Both requests carry the same trimmed text and picture
							// id.
							if (target_sina) {
								shareSinaResult = api.shareArticle(articleId,
										"11", shareEditText.getText()
												.toString().trim(),
										curImageId);
							}
							if (target_qq) {
								shareQQResult = api.shareArticle(articleId,
										"12", shareEditText.getText()
												.toString().trim(),
										curImageId);
							}
							// The comment is cleared first, so a stale reply from an earlier send
							// is not shown when no comment is made this time.
							commentResult = null;
							// The comment is only the text typed after the original share text:
							// substring(originalShareText.length()) drops that prefix. Example:
							// original of 20 chars, edited to 35, sends chars 20..34. The length
							// check keeps substring from going out of range when the text was
							// shortened; it does not check that the prefix itself was left
							// unchanged.
							if (addCommentButtonOn.equals("on")
									&& shareEditText.getText().toString()
											.length() > originalShareText
										.length()) {
								commentResult = api.commentArticle(
										articleId,
										shareEditText.getText()
												.toString()
												.substring(
														originalShareText
																.length()),
										false);
							}
							// All results are written before this message is sent, so shareHandler
							// reads complete values.
							shareHandler.sendEmptyMessage(0);

						}
					}).start();
				} else {
					Toast.makeText(ArticlePictureShare.this,
							R.string.pleaseSelectVendors, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Adds one tile per picture id. The selection markers are collected so that a tap can hide
		// all of them before marking one.
		if (imageIds != null && imageIds.size() > 0) {
			final ArrayList<ImageView> selectedButtons = new ArrayList<ImageView>();
			for (int i = 0; i < imageIds.size(); i++) {
				final View shareImageLayout = mInflater.inflate(
						R.layout.article_share_image_item, null);
				final ImageView shareImage = (ImageView) shareImageLayout
						.findViewById(R.id.article_share_image);
				final ImageView selectButton = (ImageView) shareImageLayout
						.findViewById(R.id.share_image_selected);
				selectedButtons.add(selectButton);
				// The loop index is copied into a final local so the click listener can capture
				// it.
				final int cur = i;
				shareImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears every marker, so at most one picture is marked at a time, and
						// curImageId follows the marked picture.
						for (int j = 0; j < selectedButtons.size(); j++) {
							selectedButtons.get(j).setVisibility(View.INVISIBLE);
						}
						if (selectButton.getVisibility() == View.VISIBLE) {
							selectButton.setVisibility(View.INVISIBLE);
							curImageId = "";
						} else {
							selectButton.setVisibility(View.VISIBLE);
							curImageId = imageIds.get(cur);
						}
					}
				});
				// Thumbnails are requested through the API's URL builder with size argument "2".
				imageDownloader.download(
						ZhiYueAPI.generateImageUrl(imageIds.get(i), "2"),
						shareImage);
				imageContainer.addView(shareImageLayout);
			}
			// The first picture starts out selected, so a share carries a picture unless the user
			// changes it.
			selectedButtons.get(0).setVisibility(View.VISIBLE);
			curImageId = imageIds.get(0);
		}
		// Saved selections mark the targets before the bindings are known. The handler can then
		// add a target for any vendor it finds bound.
		String TsinaSelected = globalSetting.getSinaSelected();
		if (TsinaSelected.equals("1")) {
			target_sina = true;
			final ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
			setting_tsina_selected.setVisibility(View.VISIBLE);
		}
		String TqqSelected = globalSetting.getQQTSelected();
		if (TqqSelected.equals("1")) {
			target_qq = true;
			final ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
			setting_tqq_selected.setVisibility(View.VISIBLE);
		}
		// The loading dialog stays up until the handler below dismisses it.
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0) {
					for (VoVendor vendor : vendors) {
						if(vendor.isBound()){
							if (vendor.getId().equals("12") && vendor.isBound()) {
								bind_qq = true;
							}
							if (vendor.getId().equals("11") && vendor.isBound()) {
								bind_sina = true;
							}
						}
					}
				}
				// Cleared even when the fetch returns nothing, so the tiles do not refetch until a
				// sign-in page has been opened.
				bind_vendors_update = false;
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Runs after the initial bindings fetch. A bound vendor becomes a target, and its selection
	 * marker and active icon are shown. An unbound vendor only gets the inactive icon, so a target
	 * flag and marker restored from saved settings stay as they were.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismissing can throw when the dialog is no longer shown, and any such exception is
			// ignored.
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			if (bind_qq) {
				target_qq = true;
				final ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
				setting_tqq_selected.setVisibility(View.VISIBLE);
				final ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
				setting_tqq_icon.setImageDrawable(getResources().getDrawable(
						R.drawable.setting_t_qq1));
			} else {
				final ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
				setting_tqq_icon.setImageDrawable(getResources().getDrawable(
						R.drawable.setting_t_qq0));
			}
			if (bind_sina) {
				target_sina = true;
				final ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
				setting_tsina_selected.setVisibility(View.VISIBLE);
				final ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
				setting_tsina_icon.setImageDrawable(getResources().getDrawable(
						R.drawable.setting_t_sina1));
			} else {
				final ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
				setting_tsina_icon.setImageDrawable(getResources().getDrawable(
						R.drawable.setting_t_sina0));
			}
		}
	};

	/**
	 * Toggles vendor "11" as a target on a tile tap. A selected target is turned off and "0" is
	 * saved. An unselected, bound vendor is turned on and "1" is saved. An unselected, unbound
	 * vendor gets a hint and its sign-in page is opened.
	 */
	private Handler settingSinaHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (target_sina) {
				final ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
				setting_tsina_selected.setVisibility(View.INVISIBLE);
				target_sina = false;
				globalSetting.setSinaTSelected("0");
			} else {
				if (!bind_sina) {
					Toast.makeText(ArticlePictureShare.this,
							R.string.bind_sina_hint, Toast.LENGTH_SHORT).show();
					// getVendors runs on a worker thread; the sign-in page opens back on the UI thread.
					new Thread(new Runnable() {
						public void run() {
							final ArrayList<VoVendor> vendors = api.getVendors();
							runOnUiThread(new Runnable() {
								public void run() {
									if (vendors != null && vendors.size() > 0) {
										for (VoVendor vendor : vendors) {
											// Opens the first vendor in the list with id "11". If
											// the list has none, nothing opens after the hint.
											if (vendor.getId().equals("11")) {
												Intent intent = new Intent(
														ArticlePictureShare.this,
														InternalBrowser.class);
												intent.putExtra("url", vendor.getAuthUrl());
												ArticlePictureShare.this
														.startActivityForResult(
																intent,
																ACTIVITY_REQUESTCODE_BINDSINA);
												bind_vendors_update = true;
												break;
											}
										}
									}
								}
							});
						}
					}).start();

				} else {
					final ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
					setting_tsina_icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.setting_t_sina1));
					final ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
					setting_tsina_selected.setVisibility(View.VISIBLE);
					target_sina = true;
					globalSetting.setSinaTSelected("1");
				}
			}
		}

	};

	/**
	 * Same toggle as settingSinaHandler for vendor "12", saved with setQQTSelected and using the
	 * QQ request code.
	 */
	private Handler settingQQHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (target_qq) {
				final ImageView setting_tqq_select = (ImageView) findViewById(R.id.setting_tqq_select);
				setting_tqq_select.setVisibility(View.INVISIBLE);
				target_qq = false;
				globalSetting.setQQTSelected("0");
			} else {
				if (!bind_qq) {
					Toast.makeText(ArticlePictureShare.this,
							R.string.bind_qq_hint, Toast.LENGTH_SHORT).show();
					new Thread(new Runnable() {
						public void run() {
							final ArrayList<VoVendor> vendors = api.getVendors();
							runOnUiThread(new Runnable() {
								public void run() {
									if (vendors != null && vendors.size() > 0) {
										for (VoVendor vendor : vendors) {
											if (vendor.getId().equals("12")) {
												Intent intent = new Intent(
														ArticlePictureShare.this,
														InternalBrowser.class);
												intent.putExtra("url", vendor.getAuthUrl());
												ArticlePictureShare.this
														.startActivityForResult(
																intent,
																ACTIVITY_REQUESTCODE_BINDQQ);
												bind_vendors_update = true;
												break;
											}
										}
									}
								}
							});
						}
					}).start();

				} else {
					final ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
					setting_tqq_icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.setting_t_qq1));
					final ImageView setting_tqq_select = (ImageView) findViewById(R.id.setting_tqq_select);
					setting_tqq_select.setVisibility(View.VISIBLE);
					target_qq = true;
					globalSetting.setQQTSelected("1");
				}
			}
		}

	};

	/**
	 * Reads the results of the share requests that were made. Only vendors still marked as targets
	 * are checked, and they are the ones the worker posted to.
	 */
	private Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			boolean shareSuc = false;
			if (target_sina) {
				// Result 0 counts as success. Result 2 opens the returned message as a URI in a
				// viewing activity, and the share is not counted as a success. Other codes fall
				// through to the failure toast.
				switch (shareSinaResult.getResult()) {
				case 0:
					shareSuc = true;
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(shareSinaResult.getMessage()));
					startActivity(intent);
					break;
				}
			}
			if (target_qq) {
				switch (shareQQResult.getResult()) {
				case 0:
					shareSuc = true;
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(shareQQResult.getMessage()));
					startActivity(intent);
					break;
				}
			}
			String commentRslt = "";
			if (commentResult != null && commentResult.length > 0) {
				// An empty or non-"0" status is a failure, shown with the text from element 1. The
				// comment outcome is appended to whichever share message follows.
				if (commentResult[0].equals("")
						|| !commentResult[0].equalsIgnoreCase("0")) {
					commentRslt = getString(R.string.comment_failed)
							+ commentResult[1];
				} else {
					commentRslt = getString(R.string.thanks_for_comment);
				}
			}
			// One successful vendor is enough to close the screen. On total failure, the vendor
			// "11" message is shown when that vendor was a target, and otherwise the vendor "12"
			// message.
			if (shareSuc) {
				Toast.makeText(ArticlePictureShare.this,
						getString(R.string.share_ok) + commentRslt,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				if (target_sina) {
					Toast.makeText(ArticlePictureShare.this,
							shareSinaResult.getMessage() + commentRslt,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ArticlePictureShare.this,
							shareQQResult.getMessage() + commentRslt,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * A successful sign-in marks the vendor as a target and shows it as active. The selection is
	 * not saved here, and the bind flag is updated only when a later tile tap refetches, which
	 * bind_vendors_update makes happen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUESTCODE_BINDQQ
				&& resultCode == Activity.RESULT_OK) {
			final ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
			setting_tqq_icon.setImageDrawable(getResources().getDrawable(
					R.drawable.setting_t_qq1));
			final ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
			setting_tqq_selected.setVisibility(View.VISIBLE);
			target_qq = true;
		}
		if (requestCode == ACTIVITY_REQUESTCODE_BINDSINA
				&& resultCode == Activity.RESULT_OK) {
			target_sina = true;
			final ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
			setting_tsina_icon.setImageDrawable(getResources().getDrawable(
					R.drawable.setting_t_sina1));
			final ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
			setting_tsina_selected.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * These ids are final fields with constant initialisers, which lets them serve as switch case
	 * labels in onCreateDialog.
	 */
	private final int LOADING_DIALOG = 1;
	private final int SETTING_SHARE_SINA = 41;
	private final int SETTING_SHARE_QQ = 42;

	/**
	 * Builds the dialog for showDialog. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getText(
					R.string.Loading));
			break;
		case SETTING_SHARE_SINA:
			dialog = getSettingSinaDialog();
			break;
		case SETTING_SHARE_QQ:
			dialog = getSettingQQDialog();
		}

		return dialog;
	}

	/**
	 * Settings dialog for vendor "12". Unbind calls the API on the UI thread, and clickability is
	 * turned off during the call. Bind-new fetches the vendor list and opens that vendor's sign-in
	 * page. Close only dismisses the dialog.
	 */
	public Dialog getSettingQQDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_qq_dialog);
		TextView unbind = (TextView) dialog.findViewById(R.id.setting_qq_unbound);
		unbind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setClickable(false);
				api.unbind("12");
				v.setClickable(true);
				Toast.makeText(ArticlePictureShare.this, R.string.binding_deleted,
						Toast.LENGTH_LONG).show();
				dismissDialog(SETTING_SHARE_QQ);
			}
		});
		TextView bindnew = (TextView) dialog.findViewById(R.id.setting_qq_bindnew);
		bindnew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays open when no vendor "12" is in the list.
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0) {
					for (VoVendor vendor : vendors) {
						if (vendor.getId().equals("12")) {
							dismissDialog(SETTING_SHARE_QQ);
							Intent intent = new Intent(ArticlePictureShare.this,
									InternalBrowser.class);
							intent.putExtra("url", vendor.getAuthUrl());
							ArticlePictureShare.this.startActivityForResult(intent,
									ACTIVITY_REQUESTCODE_BINDQQ);
							bind_vendors_update = true;
							break;
						}
					}
				}
			}
		});
		TextView closeqq = (TextView) dialog.findViewById(R.id.setting_qq_close);
		closeqq.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog(SETTING_SHARE_QQ);
			}
		});
		return dialog;
	}

	/**
	 * Same dialog as getSettingQQDialog for vendor "11", with its own layout, view ids and request
	 * code.
	 */
	public Dialog getSettingSinaDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_sina_dialog);
		TextView unbind = (TextView) dialog.findViewById(R.id.setting_sina_unbound);
		unbind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setClickable(false);
				api.unbind("11");
				v.setClickable(true);
				Toast.makeText(ArticlePictureShare.this, R.string.binding_deleted,
						Toast.LENGTH_LONG).show();
				dismissDialog(SETTING_SHARE_SINA);
			}
		});
		TextView bindnew = (TextView) dialog.findViewById(R.id.setting_sina_bindnew);
		bindnew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0) {
					for (VoVendor vendor : vendors) {
						if (vendor.getId().equals("11")) {
							dismissDialog(SETTING_SHARE_SINA);
							Intent intent = new Intent(ArticlePictureShare.this,
									InternalBrowser.class);
							intent.putExtra("url", vendor.getAuthUrl());
							ArticlePictureShare.this.startActivityForResult(intent,
									ACTIVITY_REQUESTCODE_BINDSINA);
							// Forces a vendor refresh on the next tile tap, so the new binding is
							// seen.
							bind_vendors_update = true;
							break;
						}
					}
				}
			}
		});
		TextView closesina = (TextView) dialog
				.findViewById(R.id.setting_sina_close);
		closesina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog(SETTING_SHARE_SINA);
			}
		});
		return dialog;
	}

}
