/*
 * Composes a short post prefilled with the tellTtext string and sends it through
 * ZhiYueAPI.shareArticle on a worker thread, with the "which" intent extra as the target. A
 * TextWatcher keeps a counter showing 140 minus the current length. The handler reacts to the
 * result once the thread posts its message.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.zhiyue.sport.data.VoActionResult;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class SettingTellFriendT extends Activity{
	
	private EditText noticeText ;
	private TextView textCount;
	private ZhiYueAPI api;
	/**
	 * Written by the send thread before it posts to the handler, which then reads it on the UI
	 * thread.
	 */
	VoActionResult shareResult;
	String which="";
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){}
			// Result 0 shows a success toast and closes the screen. Result 2 treats the message as
			// a URI and opens it with ACTION_VIEW. Any other result only dismisses the dialog,
			// leaving the text in place to edit and resend.
			switch(shareResult.getResult()){
			case 0:
				Toast.makeText(SettingTellFriendT.this, R.string.send_ok, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(shareResult.getMessage()));
				startActivity(intent);
			}
		}
	};
	private final int LOADING_DIALOG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_tell_friend_t);
		api=new ZhiYueAPI(this);
		which=getIntent().getStringExtra("which");
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		noticeText = ((EditText) findViewById(R.id.feedback_text));
		textCount = (TextView) findViewById(R.id.feedback_text_count_no);
		// The preset text is set before the watcher is attached, so the counter is initialized
		// here; e.g. a 20-character preset shows 120.
		textCount.setText(140 - getString(R.string.tellTtext).length() + "");
		noticeText.setText(getString(R.string.tellTtext));
		noticeText.addTextChangedListener(watcher);
		// The extra "11" picks the tell_friend_t_sina label, and any other value picks
		// tell_friend_t_qq.
		if(which.equals("11")){
			((TextView)findViewById(R.id.tell_friend_to_t)).setText(getString(R.string.tell_friend_t_sina));
		}else{
			((TextView)findViewById(R.id.tell_friend_to_t)).setText(getString(R.string.tell_friend_t_qq));
		}
		Button sendButton = (Button) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is empty after trimming blocks sending, but the untrimmed text is what
				// gets sent.
				if(noticeText.getText().toString().trim().equals("")){
					Toast.makeText(SettingTellFriendT.this, R.string.input_please, Toast.LENGTH_SHORT).show();
				}else{
					showDialog(LOADING_DIALOG);
					new Thread(new Runnable(){
						@Override
						public void run() {
							shareResult=api.shareArticle("", which, noticeText.getText().toString(), "");
							handler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});
		
	}
	
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (textCount == null)
				textCount = (TextView) findViewById(R.id.feedback_text_count_no);
			// Counts every character, whitespace included; the shown value drops below zero once
			// the text passes 140.
			String TextCount = (140 - noticeText.getText().length()) + "";
			textCount.setText(TextCount);
		}
	};
}
