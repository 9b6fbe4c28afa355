/*
 * Lets the user edit an article's share text, optionally pick one of the article's images, choose
 * which of two vendor accounts ("11" for the sina target, "12" for the qq target) to post to, and
 * send. onCreate reads the intent extras, builds the views, restores the saved target and comment
 * toggles from GlobalSettings, and fetches vendor bindings on a worker thread whose result reaches
 * the UI through handler. Taps on a target go through settingSinaHandler or settingQQHandler,
 * re-fetching bindings first when bind_vendors_update is set. Sending runs shareArticle and an
 * optional commentArticle on a worker thread, and shareHandler reports the outcome on the UI
 * thread. The boolean flags and result fields are shared between those worker threads and the UI
 * thread.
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

public class ArticleShare extends Activity {
	private ZhiYueAPI api;
	private Toast shareToast;

	/**
	 * Written by the send worker only for a selected target and read in shareHandler, so each
	 * stays null until its target has been sent to once.
	 */
	private VoActionResult shareSinaResult;
	private VoActionResult shareQQResult;
	private String articleId;
	/**
	 * Text from the "ShareText" extra; its length marks where the user's own added text begins
	 * when a comment is posted alongside the share.
	 */
	private String originalShareText;

	private EditText shareEditText;

	private TextView shareTextLengthTip;

	/**
	 * Ids from the "imageIds" extra, which may be null; curImageId holds the one picked, and ""
	 * means no image goes with the share.
	 */
	private ArrayList<String> imageIds;
	private String curImageId = "";

	private ImageDownloader imageDownloader;

	private LayoutInflater mInflater;
	private LinearLayout inputLayout;
	private LinearLayout imageContainer;
	private RelativeLayout target_selection_area;
	
	
	/**
	 * True while the bind_qq and bind_sina flags may be stale; a tap on a target re-fetches
	 * vendors while it is true, and opening a sign-in page sets it back to true.
	 */
	private boolean bind_vendors_update = true;
	
	/**
	 * Set only to true, by the vendor fetches below, when a vendor with id "12" (bind_qq) or "11"
	 * (bind_sina) reports isBound().
	 */
	private boolean bind_qq = false;
	private boolean bind_sina = false;

	/**
	 * Which vendors the send button posts to; they are toggled by the target handlers and restored
	 * from GlobalSettings in onCreate.
	 */
	private boolean target_qq = false;
	private boolean target_sina = false;
	
	/**
	 * Created on the main thread, so it runs there and gets the startup vendor fetch result: what
	 * == 1 means the list was null or empty, and the screen closes with an error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// dismissDialog throws if that dialog was never shown, so any failure here is
				// swallowed.
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}

			if (msg.what == 1) {
				shareToast.setText(R.string.ErrorNoContent);
				shareToast.show();
				finish();
			} else {
				// A bound vendor is auto-selected here even if its saved selection was "0", but
				// the new selection is not written back to GlobalSettings.
				if (bind_qq) {
					target_qq = true;
					ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
					setting_tqq_selected.setVisibility(View.VISIBLE);
					ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
					setting_tqq_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_qq1));
				} else {
					ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
					setting_tqq_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_qq0));
				}
				
				if (bind_sina) {
					target_sina = true;
					ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
					setting_tsina_selected.setVisibility(View.VISIBLE);
					ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
					setting_tsina_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_sina1));
				} else {
					ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
					setting_tsina_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_sina0));
				}
			}
		}
	};

	private boolean calculateSize;
	InputMethodManager imm;
	private boolean isInputBarShowing;
	private Button showTargetButton;

	private final int SETTING_SHARE_SINA = 41;
	private final int SETTING_SHARE_QQ = 42;
	private GlobalSettings globalSetting;
	private String addCommentButtonOn;
	private String[] commentResult;

	/**
	 * Request codes that let onActivityResult tell the two sign-in pages apart.
	 */
	private static final int ACTIVITY_REQUESTCODE_BINDSINA = 1;
	private static final int ACTIVITY_REQUESTCODE_BINDQQ = 2;

	/**
	 * Toggles the sina target; the message content is ignored. A selected target is cleared and
	 * "0" is saved; an unbound one opens the vendor's auth URL for sign-in instead of being
	 * selected; a bound one is selected and "1" is saved.
	 */
	private Handler settingSinaHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (target_sina) {
				ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
				setting_tsina_selected.setVisibility(View.INVISIBLE);
				target_sina = false;
				globalSetting.setSinaTSelected("0");
			} else {
				if (!bind_sina) {
					shareToast.setText(R.string.bind_sina_hint);
					shareToast.show();
					// api.getVendors() runs on a worker thread like the other fetches; the sign-in
					// page is opened back on the UI thread.
					new Thread(new Runnable() {
						public void run() {
							final ArrayList<VoVendor> vendors = api.getVendors();
							runOnUiThread(new Runnable() {
								public void run() {
									if (vendors != null && vendors.size() > 0) {
										for (VoVendor vendor : vendors) {
											// Only the vendor with id "11" gives the auth URL; if
											// none matches, no page opens and only the hint toast
											// is seen.
											if (vendor.getId().equals("11")) {
												Intent intent = new Intent(
														ArticleShare.this,
														InternalBrowser.class);
												intent.putExtra("url", vendor.getAuthUrl());
												startActivityForResult(intent,
														ACTIVITY_REQUESTCODE_BINDSINA);

												// Marks bindings stale so the next tap re-fetches
												// them and picks up the sign-in.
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
					ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
					setting_tsina_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_sina1));
					ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
					setting_tsina_selected.setVisibility(View.VISIBLE);
					target_sina = true;
					globalSetting.setSinaTSelected("1");
				}
			}
		}
	};

	/**
	 * Mirror of settingSinaHandler for the qq target, using vendor id "12",
	 * ACTIVITY_REQUESTCODE_BINDQQ and the qq selection setting.
	 */
	private Handler settingQQHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (target_qq) {
				ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
				setting_tqq_selected.setVisibility(View.INVISIBLE);
				target_qq = false;
				globalSetting.setQQTSelected("0");
			} else {
				if (!bind_qq) {
					shareToast.setText(R.string.bind_qq_hint);
					shareToast.show();
					new Thread(new Runnable() {
						public void run() {
							final ArrayList<VoVendor> vendors = api.getVendors();
							runOnUiThread(new Runnable() {
								public void run() {
									if (vendors != null && vendors.size() > 0) {
										for (VoVendor vendor : vendors) {
											if (vendor.getId().equals("12")) {
												Intent intent = new Intent(
														ArticleShare.this,
														InternalBrowser.class);
												intent.putExtra("url", vendor.getAuthUrl());
												startActivityForResult(intent,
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
					ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
					setting_tqq_icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.setting_t_qq1));
					ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
					setting_tqq_selected.setVisibility(View.VISIBLE);
					target_qq = true;
					globalSetting.setQQTSelected("1");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_share);
		// Resizing the window when the keyboard opens lets the LinearLayoutDetectsSoftKeyboard
		// listener below measure the heights it is given.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		isInputBarShowing = true;
		calculateSize = false;

		api = new ZhiYueAPI(this);

		mInflater = LayoutInflater.from(this);

		imageDownloader = new ImageDownloader(this);

		globalSetting = new GlobalSettings(this);

		articleId = getIntent().getStringExtra("articleId");
		// finish() does not return from onCreate, so the rest of the setup still runs with a null
		// or empty articleId.
		if (articleId == null || articleId.equals(""))
			finish();
		originalShareText = getIntent().getStringExtra("ShareText");

		imageIds = getIntent().getStringArrayListExtra("imageIds");

		imageContainer = (LinearLayout) findViewById(R.id.images_container);

		// One Toast is reused for every message, so a new text replaces the current one instead of
		// queueing behind it.
		shareToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		LinearLayoutDetectsSoftKeyboard container = (LinearLayoutDetectsSoftKeyboard) findViewById(R.id.layout_container);
		container.setListener(new LinearLayoutDetectsSoftKeyboard.Listener() {

			// Runs after layout, once onCreate has returned, which is why it can use
			// showTargetButton, inputLayout and target_selection_area even though they are
			// assigned further down.
			public void onSoftKeyboardShown(boolean isShowing,
					int frameLayoutHeight, int inputLayoutHeight,
					int statusBarHeight) {
				isInputBarShowing = isShowing;
				if (isInputBarShowing)
					showTargetButton.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.article_share_setting0));
				else
					showTargetButton.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.article_share_setting1));

				// All size are in pixels.
				if (statusBarHeight > 0 && inputLayoutHeight > 0) {
					inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							frameLayoutHeight));
					target_selection_area
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									inputLayoutHeight));
					calculateSize = true;
				}
			}
		});

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		inputLayout = (LinearLayout) findViewById(R.id.layout_input_area);
		target_selection_area = (RelativeLayout) findViewById(R.id.target_selection_area);

		shareEditText = (EditText) findViewById(R.id.share_edit_text);
		shareEditText.setText(originalShareText);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(shareEditText, 0);
		imm.toggleSoftInput(0, 0);

		shareTextLengthTip = (TextView) findViewById(R.id.share_edit_text_length_tip);
		// Remaining characters out of 140; the count can go negative (150 characters shows -10),
		// and sending does not check it.
		shareTextLengthTip.setText(""
				+ (140 - shareEditText.getText().toString().length()));

		shareEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// s is the whole current text, so the counter is recomputed from scratch on every
				// edit.
				shareTextLengthTip.setText("" + (140 - s.length()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		shareEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// 新浪微博－选中状态
		FrameLayout setting_tsina = (FrameLayout) findViewById(R.id.setting_tsina);
		// When bindings are stale, vendors are fetched off the UI thread and both bind flags are
		// refreshed. The toggle itself is then posted to settingSinaHandler so that view changes
		// happen on the main thread; it is posted even when the fetch returns nothing.
		setting_tsina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (bind_vendors_update) {
					new Thread(new Runnable() {
						public void run() {

							ArrayList<VoVendor> vendors = api.getVendors();
							if (vendors != null)
								Log.v("",String.valueOf(vendors.size()));
							if (vendors != null && vendors.size() > 0) {
								for (VoVendor vendor : vendors) {
									if (vendor.getId()
											.equals("12") && vendor.isBound()) {
										bind_qq = true;
									}
									if (vendor.getId()
											.equals("11") && vendor.isBound()) {
										bind_sina = true;
									}
								}
								// Cleared only for a non-empty list, so a failed fetch is retried
								// on the next tap.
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

		// 腾讯微博，如果已绑定，则选中后切圈显示；如果未绑定，点击弹出提示框提示先去绑定；
		FrameLayout setting_tqq = (FrameLayout) findViewById(R.id.setting_tqq);
		// Same refresh-then-toggle path as the sina target, ending in settingQQHandler.
		setting_tqq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bind_vendors_update) {
					new Thread(new Runnable() {
						public void run() {

							ArrayList<VoVendor> vendors = api.getVendors();
							if (vendors != null && vendors.size() > 0) {
								for (VoVendor vendor : vendors) {
									if (vendor.isBound()) {
										if (vendor.getId()
												.equals("12")&& vendor.isBound()) {
											bind_qq = true;
										}
										if (vendor.getId()
												.equals("11")&& vendor.isBound()) {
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

		showTargetButton = (Button) findViewById(R.id.button_show_target);
		findViewById(R.id.input_bar_controler).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// isInputBarShowing is kept current by the keyboard listener, so this
						// hides the keyboard when it is open and asks for it otherwise.
						if (isInputBarShowing) {
							imm.hideSoftInputFromInputMethod(shareEditText
									.getWindowToken(), 0);
							imm.toggleSoftInput(0, 0);
						} else
							imm.showSoftInput(shareEditText,
									InputMethodManager.SHOW_IMPLICIT);
					}
				});

		final Button addCommentButton = (Button) findViewById(R.id.add_comments_meanwhile_check);
		// Holds "on" or "off" and starts from the saved "ShareWithComment" setting, where "1"
		// means on.
		addCommentButtonOn = "off";
		addCommentButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.setting_toggle_off));
		if (globalSetting.getShareWithComment().equals("1")) {
			addCommentButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.setting_toggle_on));
			addCommentButtonOn = "on";
		}
		// Each tap flips the toggle and saves "1" or "0" at once, so the choice carries over to
		// later share screens.
		addCommentButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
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
			public void onClick(View v) {
				// At least one target must be selected; otherwise only a toast is shown and
				// nothing is sent.
				if (!target_sina && !target_qq) {
					shareToast.setText(R.string.pleaseSelectVendors);
					shareToast.show();
					return;
				} else {
					// The loading dialog stays up until shareHandler dismisses it after every
					// request has returned.
					showDialog(LOADING_DIALOG);
					new Thread(new Runnable() {
						public void run() {
							// Each selected target gets its own shareArticle call with the trimmed
							// text and the current image id, which may be "".
							if (target_sina)
								shareSinaResult = api.shareArticle(articleId, "11", shareEditText.getText().toString().trim(), curImageId);
							if (target_qq)
								shareQQResult = api.shareArticle(articleId, "12", shareEditText.getText().toString().trim(), curImageId);
							
							// Reset so that a comment result from an earlier send is not reported
							// again.
							commentResult = null;
							// Only text the user typed after the original share text is posted as
							// a comment. For example, with an original of 10 chars and a final
							// text of 16, the comment is the last 6 chars. This assumes the
							// original prefix was left unedited, and originalShareText must not be
							// null here.
							if (addCommentButtonOn.equals("on") && shareEditText.getText().toString().length() > originalShareText.length()) {
								commentResult = api.commentArticle(articleId, 
										shareEditText.getText().toString().substring(originalShareText.length()), 
										false);
							}

							// The results are handed to the UI thread, since shareHandler touches
							// views and starts activities.
							shareHandler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});

		// Builds one thumbnail item per image id; selectedButtons keeps each item's check mark so
		// that a tap can clear all of them before marking one.
		if ((imageIds != null) && (imageIds.size() > 0)) {
			final ArrayList<ImageView> selectedButtons = new ArrayList<ImageView>();
			for (int i = 0; i < imageIds.size(); i++) {

				View shareImageLayout = mInflater.inflate(R.layout.article_share_image_item, null);
				final ImageView shareImage = (ImageView) shareImageLayout.findViewById(R.id.article_share_image);

				final ImageView selectButton = (ImageView) shareImageLayout.findViewById(R.id.share_image_selected);
				selectedButtons.add(selectButton);

				final int cur = i;
				shareImage.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						for (int j = 0; j < selectedButtons.size(); j++)
							selectedButtons.get(j).setVisibility(View.INVISIBLE);
						// Tapping the picked image again unselects it. With ids [a, b] and a
						// picked, tapping b marks b and sets curImageId to b; tapping b again
						// clears every mark and sets curImageId back to "".
						if (curImageId.equals(imageIds.get(cur))) {
							selectButton.setVisibility(View.INVISIBLE);
							curImageId = "";
						} else {
							selectButton.setVisibility(View.VISIBLE);
							curImageId = imageIds.get(cur);
						}
					}
				});

				// The thumbnail is loaded asynchronously into shareImage through the image URL
				// that ZhiYueAPI builds for the id.
				imageDownloader.download(ZhiYueAPI.generateImageUrl(imageIds
						.get(i), "2"), shareImage);
				imageContainer.addView(shareImageLayout);
			}
			// Preselects the index from the "selectedImage" extra, defaulting to the first image;
			// the index must be inside imageIds, or get() throws.
			int cur = getIntent().getIntExtra("selectedImage", 0);
			selectedButtons.get(cur).setVisibility(View.VISIBLE);
			curImageId = imageIds.get(cur);
		}
		
		// 设置默认选中新浪微博
		String TsinaSelected = globalSetting.getSinaSelected();
		if (TsinaSelected.equals("1")) {
			target_sina = true;
			ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
			setting_tsina_selected.setVisibility(View.VISIBLE);
		}

		// 设置默认选中腾讯微博
		String TqqSelected = globalSetting.getQQTSelected();
		if (TqqSelected.equals("1")) {
			target_qq = true;
			ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
			setting_tqq_selected.setVisibility(View.VISIBLE);
		}
		
		// Shown here and dismissed by handler once the startup vendor fetch has finished.
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			public void run() {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0) {
					for (VoVendor vendor : vendors) {
						if (vendor.isBound()) {
							if (vendor.getId().equals(
									"12")&& vendor.isBound()) {
								bind_qq = true;
							}
							if (vendor.getId().equals(
									"11")&& vendor.isBound()) {
								bind_sina = true;
							}
						}
					}
				}
				
				// Cleared even after a failed fetch, since that case sends what == 1 and the
				// screen closes.
				bind_vendors_update = false;
				
				if (vendors == null || vendors.size() == 0)
					handler.sendEmptyMessage(1);
				else
					handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUESTCODE_BINDQQ
				&& resultCode == RESULT_OK) {
			ImageView setting_tqq_icon = (ImageView) findViewById(R.id.setting_tqq_icon);
			setting_tqq_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_qq1));

			ImageView setting_tqq_selected = (ImageView) findViewById(R.id.setting_tqq_select);
			setting_tqq_selected.setVisibility(View.VISIBLE);

			target_qq = true;
		}
		//如果新浪微博绑定成功
		if(requestCode==ACTIVITY_REQUESTCODE_BINDSINA&&resultCode==RESULT_OK){
			target_sina=true;
			
			ImageView setting_tsina_icon = (ImageView) findViewById(R.id.setting_tsina_icon);
			setting_tsina_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_t_sina1));
			
			ImageView setting_tsina_selected = (ImageView) findViewById(R.id.setting_tsina_select);
			setting_tsina_selected.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources()
					.getText(R.string.Loading));
			break;
		case SETTING_SHARE_SINA:
			dialog = getSettingSinaDialog();
			break;
		case SETTING_SHARE_QQ:
			dialog = getSettingQQDialog();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * 设置TQQ的窗口
	 */
	public Dialog getSettingQQDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_qq_dialog);

		// 解除绑定
		TextView unbind = (TextView) dialog.findViewById(R.id.setting_qq_unbound);
		unbind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row is made unclickable for the duration of the synchronous unbind call,
				// which runs on the UI thread.
				v.setClickable(false);
				api.unbind("12");
				v.setClickable(true);
				shareToast.setText(R.string.binding_deleted);
				shareToast.show();
				dismissDialog(SETTING_SHARE_QQ);
			}
		});

		// 重新绑定
		TextView bindnew = (TextView) dialog.findViewById(R.id.setting_qq_bindnew);
		bindnew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Vendors are fetched synchronously inside the click, on the UI thread, to find
				// the auth URL for id "12".
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0) {
					for (VoVendor vendor : vendors) {
						if (vendor.getId().equals("12")) {
							dismissDialog(SETTING_SHARE_QQ);
							Intent intent = new Intent(ArticleShare.this,
									InternalBrowser.class);
							intent.putExtra("url", vendor.getAuthUrl());
							startActivityForResult(intent,
									ACTIVITY_REQUESTCODE_BINDQQ);
							// Marks bindings stale so the sign-in result is picked up by the next
							// fetch.
							bind_vendors_update = true;
							break;
						}
					}
				}
			}
		});

		// 关闭窗口
		TextView closeqq = (TextView) dialog.findViewById(R.id.setting_qq_close);
		closeqq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(SETTING_SHARE_QQ);
			}
		});
		return dialog;
	}

	/**
	 * 设置新浪微博的窗口
	 */
	public Dialog getSettingSinaDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_sina_dialog);

		// 解除绑定
		TextView unbind = (TextView) dialog.findViewById(R.id.setting_sina_unbound);
		unbind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setClickable(false);
				api.unbind("11");
				v.setClickable(true);
				shareToast.setText(R.string.binding_deleted);
				shareToast.show();
				dismissDialog(SETTING_SHARE_SINA);
			}
		});

		// 重新绑定
		TextView bindnew = (TextView) dialog.findViewById(R.id.setting_sina_bindnew);
		bindnew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0) {
					for (VoVendor vendor : vendors) {
						if (vendor.getId().equals("11")) {
							dismissDialog(SETTING_SHARE_SINA);
							Intent intent = new Intent(ArticleShare.this,
									InternalBrowser.class);
							intent.putExtra("url", vendor.getAuthUrl());
							startActivityForResult(intent,
									ACTIVITY_REQUESTCODE_BINDSINA);
							bind_vendors_update = true;
							break;
						}
					}
				}
			}
		});

		// 关闭窗口
		TextView closesina = (TextView) dialog.findViewById(R.id.setting_sina_close);
		closesina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog(SETTING_SHARE_SINA);
			}
		});
		return dialog;
	}

	/**
	 * Dialog id used by showDialog, dismissDialog and onCreateDialog for the progress spinner.
	 */
	private final int LOADING_DIALOG = 1;
	/**
	 * Turns the share and comment results into UI. A target result of 0 counts as success, and 2
	 * opens the result message as a URI in a viewer; other codes do neither. The share counts as
	 * done if any target succeeded: sina 1 with qq 0 still closes the screen with the success
	 * toast.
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
				switch (shareSinaResult.getResult()) {
				case 0:
					shareSuc = true;
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareSinaResult.getMessage()));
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
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareQQResult.getMessage()));
					startActivity(intent);
					break;
				}
			}
				
			String commentRslt = "";
			if (commentResult != null && commentResult.length > 0) {
				// A first element of "0" means the comment was posted; the RESULT_OK intent with
				// "commented" lets the caller know about it.
				if (!commentResult[0].equals("") && commentResult[0].equalsIgnoreCase("0")) {
					commentRslt = getString(R.string.thanks_for_comment);
					Intent intent = new Intent(ArticleShare.this, ArticleReading.class);
					intent.putExtra("commented", true);
					setResult(RESULT_OK, intent);
				} else {
					// A failed comment result must carry at least two elements, since element 1
					// holds the reason appended to the toast.
					commentRslt = getString(R.string.comment_failed) + commentResult[1];
				}
			}

			if (shareSuc) {
				shareToast.setText(getString(R.string.share_ok) + commentRslt);
				shareToast.show();
				finish();
			} else{
				// With both targets failed, only the sina message is shown; the qq message appears
				// only when sina was not targeted.
				if (target_sina){
					shareToast.setText(shareSinaResult.getMessage() + commentRslt);
					shareToast.show();
				} else{
					shareToast.setText(shareQQResult.getMessage() + commentRslt);
					shareToast.show();
				}
			}
		}
	};
}
