/*
 * Runs a screen for sharing an article to vendor "11", vendor "12", or both, with editable text,
 * an optional picked image and an optional follow-up comment. onCreate reads the intent extras,
 * wires the views, restores the saved target choices from GlobalSettings, then fetches vendor
 * bindings on a worker thread and hands off to handler. Tapping a target runs a click listener
 * that refreshes the bindings when bind_vendors_update is set, then posts to settingSinaHandler or
 * settingQQHandler. Each of those deselects the target, selects it, or opens InternalBrowser on
 * the vendor's auth URL, and onActivityResult selects the target after a successful auth. Send
 * runs shareArticle and commentArticle on a worker thread, and shareHandler reports the outcome on
 * the UI thread. The bind_*, target_* and result fields are shared between those worker threads
 * and the handlers.
 */
package com.dormevio.android.zhiyue.libproject;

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
import com.dormevio.android.zhiyue.libproject.data.VoActionResult;
import com.dormevio.android.zhiyue.libproject.data.VoVendor;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;

public class ArticlePictureShare extends Activity {
	private ZhiYueAPI api;
	private GlobalSettings globalSetting;	

	private TextView shareTextLengthTip;
	private EditText shareEditText;
	private Button showTargetButton;
	private Toast shareToast;
	/**
	 * Holds "on" or "off" and is mirrored into the share-with-comment setting as "1" or "0". The
	 * send worker reads it to decide whether to post a comment.
	 */
	private String addCommentButtonOn;
	private LinearLayout imageContainer;
	private RelativeLayout target_selection_area;
	private LinearLayout inputLayout;

	private LayoutInflater mInflater;
	private ImageDownloader imageDownloader;

	private String articleId;	
	private ArrayList<String> imageIds; 
	/**
	 * The prefilled share text. Its length marks where the user's own words begin: original "abc"
	 * (3 chars) and edited "abc nice" give the comment " nice".
	 */
	private String originalShareText;
	InputMethodManager imm;
	/**
	 * Set by the soft-keyboard listener. The input bar control hides the keyboard only while this
	 * is true.
	 */
	private boolean isInputBarShowing;
	/**
	 * Becomes true once the keyboard listener has fixed the input and target area heights, so that
	 * resize happens only on the first qualifying callback.
	 */
	private boolean calculateSize;
	/**
	 * Both results are written by the send worker and read by shareHandler, which runs after the
	 * worker posts to it.
	 */
	private VoActionResult shareSinaResult;
	private VoActionResult shareQQResult;
	
	/**
	 * Dialog ids for showDialog/onCreateDialog. The two request codes below let onActivityResult
	 * tell which vendor's auth browser returned.
	 */
	private final int SETTING_SHARE_SINA = 41;
	private final int SETTING_SHARE_QQ = 42;
	private final int LOADING_DIALOG = 1;
	private static final int ACTIVITY_REQUESTCODE_BINDSINA = 1;
	private static final int ACTIVITY_REQUESTCODE_BINDQQ = 2;
	/**
	 * The image id passed to shareArticle. An empty value means no image is chosen, which is the
	 * case when the intent carries no images.
	 */
	private String curImageId = "";
	
	/**
	 * True when bind_qq/bind_sina may be stale. The target click listeners refetch vendors while
	 * it is set. It is set again whenever an auth browser is launched and cleared after a fetch.
	 */
	private boolean bind_vendors_update = true;
	/**
	 * Only assignments to true appear in this class, so once a binding is seen it stays recorded
	 * for the life of the activity.
	 */
	private boolean bind_qq = false;
	private boolean bind_sina = false;
	
	/**
	 * Which vendors the next send goes to. They are restored from settings, flipped by the setting
	 * handlers and set by onActivityResult.
	 */
	private boolean target_qq = false;
	private boolean target_sina = false;
	
	/**
	 * Filled by commentArticle: index 0 is a status ("0" means success) and index 1 is a message.
	 * It is null when no comment was sent.
	 */
	private String[] commentResult;
	
	/**
	 * Runs once after the initial vendor fetch. It closes the loading dialog; dismissDialog throws
	 * if that dialog isn't showing, hence the swallowed exception. A bound vendor is
	 * force-selected with its active icon. An unbound one only gets the inactive icon, and its
	 * target flag keeps the value restored from settings.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch(Exception e) {

			}
			if (bind_qq) {
				target_qq = true;
				ImageView setting_tqq_selected = (ImageView)findViewById(R.id.setting_tqq_select);
				setting_tqq_selected.setVisibility(View.VISIBLE);
				ImageView setting_tqq_icon = (ImageView)findViewById(R.id.setting_tqq_icon);		
				setting_tqq_icon.setImageDrawable(ArticlePictureShare.this.getResources()
						.getDrawable(R.drawable.setting_t_qq1));
			} else {
				ImageView setting_tqq_icon = (ImageView)findViewById(R.id.setting_tqq_icon);		
				setting_tqq_icon.setImageDrawable(ArticlePictureShare.this.getResources()
						.getDrawable(R.drawable.setting_t_qq0));
			}
			
			if (bind_sina) {
				target_sina = true;
				ImageView setting_tsina_selected = (ImageView)findViewById(R.id.setting_tsina_select);
				setting_tsina_selected.setVisibility(View.VISIBLE);
				ImageView setting_tsina_icon = (ImageView)findViewById(R.id.setting_tsina_icon);		
				setting_tsina_icon.setImageDrawable(ArticlePictureShare.this.getResources()
						.getDrawable(R.drawable.setting_t_sina1));
			} else {
				ImageView setting_tsina_icon = (ImageView)findViewById(R.id.setting_tsina_icon);		
				setting_tsina_icon.setImageDrawable(ArticlePictureShare.this.getResources()
						.getDrawable(R.drawable.setting_t_sina0));
			}
		}
	};
	
	/**
	 * Three cases for vendor "11": if it is selected, deselect it and save "0". If it is unbound,
	 * show a hint and start auth. If it is bound, select it and save "1". Starting auth does not
	 * select the target here; onActivityResult does that on RESULT_OK.
	 */
	private Handler settingSinaHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {				
			if (target_sina){
				ImageView setting_tsina_selected = (ImageView)findViewById(R.id.setting_tsina_select);
				setting_tsina_selected.setVisibility(View.INVISIBLE);
				target_sina = false;
				globalSetting.setSinaTSelected("0");
			} else {
				if (!bind_sina){
					shareToast.setText(R.string.bind_sina_hint);
					shareToast.show();
					// getVendors runs off the UI thread, and startActivityForResult is posted back
					// with runOnUiThread. If the list is null, empty or lacks id "11", nothing
					// follows the hint toast.
					new Thread(new Runnable() {
						public void run() {
							final ArrayList<VoVendor> vendors = api.getVendors();
							runOnUiThread(new Runnable() {
								public void run() {
									if (vendors != null){
										if (vendors.size() > 0){
											for (VoVendor vendor : vendors){
												if (vendor.getId().equals("11")) {
													Intent intent = new Intent(ArticlePictureShare.this,InternalBrowser.class);
													intent.putExtra("url", vendor.getAuthUrl());
													startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDSINA);
													// Forces the next tap to refetch bindings, since the
													// browser flow may have bound the account.
													bind_vendors_update = true;
													return;
												}
											}
										}
									}
								}
							});
						}
					}).start();
				} else {
					ImageView setting_tsina_icon = (ImageView)findViewById(R.id.setting_tsina_icon);		
					setting_tsina_icon.setImageDrawable(ArticlePictureShare.this.getResources()
							.getDrawable(R.drawable.setting_t_sina1));
					ImageView setting_tsina_selected = (ImageView)findViewById(R.id.setting_tsina_select);
					setting_tsina_selected.setVisibility(View.VISIBLE);
					target_sina = true;
					globalSetting.setSinaTSelected("1");
				}
			}		
		}
	};
	
	/**
	 * Same three cases as settingSinaHandler, but for vendor "12", ACTIVITY_REQUESTCODE_BINDQQ and
	 * the QQ selection setting.
	 */
	private Handler settingQQHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			if (target_qq == true) {
				ImageView setting_tqq_selected = (ImageView)findViewById(R.id.setting_tqq_select);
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
									if (vendors != null){
										if (vendors.size() > 0){
											for (VoVendor vendor : vendors){
												if (vendor.getId().equals("12")) {
													Intent intent = new Intent(ArticlePictureShare.this,InternalBrowser.class);
													intent.putExtra("url", vendor.getAuthUrl());
													startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDQQ);
													bind_vendors_update = true;
													return;
												}
											}
										}
									}
								}
							});
						}
					}).start();
				} else {
					ImageView setting_tqq_icon = (ImageView)findViewById(R.id.setting_tqq_icon);		
					setting_tqq_icon.setImageDrawable(ArticlePictureShare.this.getResources()
							.getDrawable(R.drawable.setting_t_qq1));
					ImageView setting_tqq_selected = (ImageView)findViewById(R.id.setting_tqq_select);
					setting_tqq_selected.setVisibility(View.VISIBLE);
					target_qq = true;
					globalSetting.setQQTSelected("1");
				}

			}						
		}
	};
	
	/**
	 * Runs after the send worker finishes. The share counts as a success if any selected target
	 * returns result 0. A result of 2 opens the returned message as a URI with ACTION_VIEW. For
	 * example, sina 1 and qq 0 gives success, so the screen closes.
	 */
	private Handler shareHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch(Exception e) {}
			
			boolean shareSuc = false;
			if (target_sina){
				switch(shareSinaResult.getResult()){
				case 0:
					shareSuc = true;
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareSinaResult.getMessage()));
					startActivity(intent);
					break;
				}
			}
			
			if (target_qq){
				switch(shareQQResult.getResult()){
				case 0:
					shareSuc = true;
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareQQResult.getMessage()));
					startActivity(intent);
					break;
				}
			}	
			
			// Any status other than "0" counts as a failed comment and appends index 1's message.
			// {"0", ...} appends the thanks text instead. If no comment was sent, nothing is
			// appended.
			String commentRslt = "";
			if(commentResult!=null&&commentResult.length>0){
				if(commentResult[0].equals("")||!commentResult[0].equalsIgnoreCase("0")){
					commentRslt = getString(R.string.comment_failed)+commentResult[1];
				}else{
					commentRslt = getString(R.string.thanks_for_comment);
				}
			}
			if (shareSuc == true){				
				shareToast.setText(getString(R.string.share_ok)+commentRslt);
				shareToast.show();
				finish();				
			} else {
				// On failure only one message is shown: vendor "11"'s when it was selected, even
				// if "12" was also selected.
				if (target_sina){
					shareToast.setText(shareSinaResult.getMessage()+commentRslt);
					shareToast.show();
				} else {
					shareToast.setText(shareQQResult.getMessage()+commentRslt);
					shareToast.show();
				}
			}
			
		}
	};
	
	/**
	 * The layout and ADJUST_RESIZE are set before any view lookup so that the keyboard listener
	 * gets resize callbacks. The extras, listeners and image strip are set up next. Saved
	 * selections come after them, and the vendor fetch starts last.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_share);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		isInputBarShowing = true;
		calculateSize = false;
		this.api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		imageDownloader = new ImageDownloader(this);
		this.globalSetting = new GlobalSettings(this);

		articleId = getIntent().getStringExtra("articleId");
		// finish() only schedules the close, so the rest of onCreate still runs for a missing
		// articleId.
		if (articleId == null || articleId.equals("")) {
			finish();
		}

		originalShareText = getIntent().getStringExtra("ShareText");
		imageIds = getIntent().getStringArrayListExtra("imageIds");

		imageContainer = (LinearLayout) findViewById(R.id.images_container);
		shareToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// The listener updates isInputBarShowing and the target button background on each
		// callback. The first callback with x > 0 and y > 0 sets the input area to layoutHeight
		// and the target area height to x. It uses showTargetButton, inputLayout and
		// target_selection_area, which are assigned further down, before any callback arrives.
		LinearLayoutDetectsSoftKeyboard container = (LinearLayoutDetectsSoftKeyboard)findViewById(R.id.layout_container);
		container.setListener(new LinearLayoutDetectsSoftKeyboard.Listener() {
			@Override
			public void onSoftKeyboardShown(boolean isShowing, int layoutHeight, int x, int y) {				
				isInputBarShowing = isShowing;
				if (isShowing == true) {
					showTargetButton.setBackgroundDrawable(ArticlePictureShare.this.getResources()
									.getDrawable(R.drawable.article_share_setting0));
				} else {
					showTargetButton.setBackgroundDrawable(ArticlePictureShare.this.getResources()
							.getDrawable(R.drawable.article_share_setting1));
				}
				
				if (calculateSize == false && y > 0) {
					if (x > 0){						
						inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, layoutHeight));	
						target_selection_area.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, x));
						calculateSize = true;
					}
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

		inputLayout = (LinearLayout)findViewById(R.id.layout_input_area);
		target_selection_area = (RelativeLayout)findViewById(R.id.target_selection_area);
		shareEditText = (EditText) findViewById(R.id.share_edit_text);
		shareEditText.setText(originalShareText);
		// showSoftInput followed by toggleSoftInput opens the keyboard as the screen appears.
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(shareEditText, 0);
		imm.toggleSoftInput(0, 0);
		shareTextLengthTip = (TextView) findViewById(R.id.share_edit_text_length_tip);
		// Shows the characters left out of 140, recomputed on every change. 150 chars shows "-10".
		// Send does not check this count.
		shareTextLengthTip.setText(""
				+ (140 - shareEditText.getText().toString().length()));
		shareEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				shareTextLengthTip.setText(""
						+ (140 - s.length()));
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
		
		// While bindings may be stale, vendors are fetched on a worker thread first. bind_* and
		// bind_vendors_update change only when a non-empty list comes back, so a failed fetch is
		// retried on the next tap. Either way the decision is posted to settingSinaHandler.
		FrameLayout setting_tsina = (FrameLayout)findViewById(R.id.setting_tsina);
		setting_tsina.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (bind_vendors_update) {
					new Thread(new Runnable(){
						@Override
						public void run() {
							ArrayList<VoVendor> vendors = api.getVendors();	
							if (vendors != null) {
								Log.v("",String.valueOf(vendors.size()));
							}
							if (vendors != null && vendors.size() > 0){
								for (VoVendor vendor : vendors) {
									if (vendor.getId().equals("12") && vendor.isBound()) {
										bind_qq = true;
									}	
									if (vendor.getId().equals("11") && vendor.isBound()) {
										bind_sina = true;
									}
								}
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
		
		// Same refresh-then-post flow as the vendor "11" tile, ending in settingQQHandler.
		FrameLayout setting_tqq = (FrameLayout)findViewById(R.id.setting_tqq);
		setting_tqq.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (bind_vendors_update) {
					new Thread(new Runnable(){
						@Override
						public void run() {
							ArrayList<VoVendor> vendors = api.getVendors();
							if (vendors != null && vendors.size() > 0){
								for (VoVendor vendor : vendors) {
									if (vendor.isBound()) {
										if (vendor.getId().equals("12") && vendor.isBound()) {
											bind_qq = true;										
										}	
										if (vendor.getId().equals("11") && vendor.isBound()) {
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
		// Hides the keyboard only while the listener reports it showing. The toggle call closes it
		// if the hide request alone does not.
		findViewById(R.id.input_bar_controler).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (isInputBarShowing == true) {
					imm.hideSoftInputFromInputMethod(shareEditText.getWindowToken(), 0);	
					imm.toggleSoftInput(0, 0);
				}				
			}
		});

		// The toggle starts "off" and switches to "on" only when the saved share-with-comment
		// setting is "1".
		final Button addCommentButton = (Button) findViewById(R.id.add_comments_meanwhile_check);
		addCommentButtonOn = "off";
		addCommentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_toggle_off));
		String shareWithComment = globalSetting.getShareWithComment();
		if (shareWithComment.equals("1")) {
			addCommentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_toggle_on));
			addCommentButtonOn = "on";
		}
		addCommentButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (addCommentButtonOn == "off") {
					addCommentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_toggle_on));
					addCommentButtonOn = "on";
					globalSetting.setShareWithComment("1");
				} else {
					addCommentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_toggle_off));
					addCommentButtonOn = "off";
					globalSetting.setShareWithComment("0");
				}				
			}
		});
		
		// With no target selected, a toast asks the user to pick one. Otherwise the loading dialog
		// shows while a worker shares the trimmed text and curImageId to each selected vendor.
		// That worker then posts to shareHandler.
		Button sendButton = (Button)findViewById(R.id.button_send);
		sendButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (target_sina || target_qq){
					showDialog(LOADING_DIALOG);				
					new Thread(new Runnable(){
						@Override
						public void run() {
							if (target_sina){
								shareSinaResult = api.shareArticle(articleId, "11", shareEditText
										.getText().toString().trim(), curImageId);
							}
							if (target_qq) {
								shareQQResult = api.shareArticle(articleId, "12", shareEditText
										.getText().toString().trim(), curImageId);
							}
							// Cleared before each send so that shareHandler never reports a
							// comment result left from an earlier send.
							commentResult = null;
							// only the text typed after the original share text is posted as a comment
							if (addCommentButtonOn.equals("on")&&
								shareEditText.getText().toString().length()>originalShareText.length()){
								commentResult = api
										.commentArticle(
												articleId,
												shareEditText
														.getText()
														.toString()
														.substring(
																originalShareText
																		.length()),
												false);
							}
							shareHandler.sendEmptyMessage(0);
						}				
					}).start();
				} else {
					shareToast.setText(R.string.pleaseSelectVendors);
					shareToast.show();
				}
			}
		});
		
		// Adds one tile per image id. selectedButtons holds every tile's marker, so a click can
		// hide them all and keep at most one image marked.
		if(this.imageIds != null){
			if(this.imageIds.size() > 0){
				final ArrayList<ImageView> selectedButtons = new ArrayList<ImageView>();
				for(int i = 0; i<imageIds.size(); i++){
					View shareImageLayout = mInflater.inflate(R.layout.article_share_image_item, null);
					ImageView shareImage = (ImageView)shareImageLayout.findViewById(R.id.article_share_image);
					final ImageView selectButton = (ImageView)shareImageLayout.findViewById(R.id.share_image_selected);
					selectedButtons.add(selectButton);
					// Copies the loop index into a final local for the click listener.
					final int cur = i;
					shareImage.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							for (int j = 0; j<selectedButtons.size(); j++){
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
					// imageDownloader fills the tile from the URL that ZhiYueAPI.generateImageUrl
					// builds from the id and "2".
					imageDownloader.download(ZhiYueAPI.generateImageUrl(imageIds.get(i), "2"),
							shareImage);					
					imageContainer.addView(shareImageLayout);
				}
				// Marks the first image and makes it the default share image.
				selectedButtons.get(0).setVisibility(View.VISIBLE);
				curImageId = imageIds.get(0);		
			}
		}

		// Restores the saved target choices before the fetch. handler may then force-select bound
		// vendors.
		String TsinaSelected = globalSetting.getSinaSelected();
		if (TsinaSelected.equals("1")) {
			target_sina = true;
			ImageView setting_tsina_selected = (ImageView)findViewById(R.id.setting_tsina_select);
			setting_tsina_selected.setVisibility(View.VISIBLE);
		} 
		String TqqSelected = globalSetting.getQQTSelected();
		if (TqqSelected.equals("1")) {
			target_qq = true;
			ImageView setting_tqq_selected = (ImageView)findViewById(R.id.setting_tqq_select);
			setting_tqq_selected.setVisibility(View.VISIBLE);
		} 
		// The loading dialog stays up until handler dismisses it. Unlike the click paths, this
		// fetch clears bind_vendors_update even when the list is null or empty.
		showDialog(LOADING_DIALOG);		
		// vendor id "11" is Sina, "12" is QQ
		new Thread(new Runnable(){
			@Override
			public void run() {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null && vendors.size() > 0){
					for (VoVendor vendor : vendors) {
						if (vendor.isBound()) {
							if ((vendor.getId().equals("12") && vendor.isBound())) {
								bind_qq = true;
							}								
							if ((vendor.getId().equals("11") && vendor.isBound())) {
								bind_sina = true;
							}
						}
					}
				}	
				bind_vendors_update = false;
				handler.sendEmptyMessage(0);
			}
		}).start();		
	}

	/**
	 * Acts only on RESULT_OK. It selects the target and shows the active icon but writes no
	 * setting and leaves the bind_* flags alone. bind_vendors_update is still true, so the next
	 * tap refetches the bindings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUESTCODE_BINDQQ && resultCode == RESULT_OK){					
			ImageView setting_tqq_icon = (ImageView)findViewById(R.id.setting_tqq_icon);		
			setting_tqq_icon.setImageDrawable(ArticlePictureShare.this.getResources()
					.getDrawable(R.drawable.setting_t_qq1));
			ImageView setting_tqq_selected = (ImageView)findViewById(R.id.setting_tqq_select);
			setting_tqq_selected.setVisibility(View.VISIBLE);
			target_qq = true;
		}
		if (requestCode == ACTIVITY_REQUESTCODE_BINDSINA && resultCode == RESULT_OK){
			target_sina = true;
			ImageView setting_tsina_icon = (ImageView)findViewById(R.id.setting_tsina_icon);		
			setting_tsina_icon.setImageDrawable(ArticlePictureShare.this.getResources()
					.getDrawable(R.drawable.setting_t_sina1));
			ImageView setting_tsina_selected = (ImageView)findViewById(R.id.setting_tsina_select);
			setting_tsina_selected.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the progress dialog for LOADING_DIALOG and delegates the two setting ids to the
	 * builders below. Any other id returns null.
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
			break;
		}
		return dialog;
	}
	
	/**
	 * Builds the settings dialog for vendor "12". Unbind calls api.unbind("12") on the click
	 * thread with the view made unclickable for the call, then toasts and dismisses; it changes no
	 * bind or target flag. Bind-new looks up vendor "12" and opens its auth URL for
	 * ACTIVITY_REQUESTCODE_BINDQQ, doing nothing if the vendor is not found. Close just dismisses.
	 */
	public Dialog getSettingQQDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_qq_dialog);

		TextView unbind = (TextView) dialog.findViewById(R.id.setting_qq_unbound);
		unbind.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				v.setClickable(false);
				api.unbind("12");
				v.setClickable(true);				
				shareToast.setText(R.string.binding_deleted);
				shareToast.show();
				
				dismissDialog(SETTING_SHARE_QQ);
			}
		});		
		
		TextView binddifferent = (TextView) dialog.findViewById(R.id.setting_qq_bindnew);
		binddifferent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null){
					if (vendors.size() > 0){
						for (VoVendor vendor : vendors){
							if (vendor.getId().equals("12")) {
								dismissDialog(SETTING_SHARE_QQ);
								Intent intent = new Intent(ArticlePictureShare.this,InternalBrowser.class);
								intent.putExtra("url", vendor.getAuthUrl());
								startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDQQ);
								bind_vendors_update = true;
								return;
							}
						}
					}
				}				
			}
		});		
		
		TextView closeqq = (TextView) dialog.findViewById(R.id.setting_qq_close);
		closeqq.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissDialog(SETTING_SHARE_QQ);
			}
		});		
		return dialog;
	}
	
	/**
	 * Builds the vendor "11" counterpart of getSettingQQDialog, using setting_sina_dialog,
	 * api.unbind("11") and ACTIVITY_REQUESTCODE_BINDSINA.
	 */
	public Dialog getSettingSinaDialog(){
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.setting_sina_dialog);	
		TextView unbind = (TextView) dialog.findViewById(R.id.setting_sina_unbound);
		unbind.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				v.setClickable(false);
				api.unbind("11");
				v.setClickable(true);				
				shareToast.setText(R.string.binding_deleted);
				shareToast.show();
				
				dismissDialog(SETTING_SHARE_SINA);
			}
		});		
		
		TextView binddifferent = (TextView) dialog.findViewById(R.id.setting_sina_bindnew);
		binddifferent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<VoVendor> vendors = api.getVendors();
				if (vendors != null){
					if (vendors.size() > 0){
						for (VoVendor vendor : vendors){
							if (vendor.getId().equals("11")) {
								dismissDialog(SETTING_SHARE_SINA);
								Intent intent = new Intent(ArticlePictureShare.this,InternalBrowser.class);
								intent.putExtra("url", vendor.getAuthUrl());
								startActivityForResult(intent, ACTIVITY_REQUESTCODE_BINDSINA);
								bind_vendors_update = true;
								return;
							}
						}
					}
				}				
			}
		});		
		
		TextView closesina = (TextView) dialog.findViewById(R.id.setting_sina_close);
		closesina.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissDialog(SETTING_SHARE_SINA);
			}
		});		
		return dialog;
		
	}
}
