/*
 * Offers several ways to recommend the app to friends: an email chooser, the system SMS screen,
 * and two microblog buttons that open SettingTellFriendT. The microblog buttons depend on binding
 * flags that the caller passes as string extras. A flag other than "1" shows a reminder toast and
 * closes this screen instead.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class SettingTellFriends extends Activity {
	ZhiYueAPI api;
	String targetSina = "";
	String targetQQ = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notice_friends);
		api = new ZhiYueAPI(this);
		// getExtras() returns null when the starting intent carries no extras, so the caller must
		// put at least one extra. A missing key only leaves the flag null, which the click
		// handlers treat as not bound.
		targetSina = getIntent().getExtras().getString("targetSina");
		targetQQ = getIntent().getExtras().getString("targetQQ");
		this.findViewById(R.id.tell_friend_email).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 创建一个Intent
				Intent mIntent = new Intent(Intent.ACTION_SEND);
				// 设置邮件格式
				mIntent.setType("plain/text");
				// 设置邮件默认地址
				mIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
				// 设置邮件默认标题
				mIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.tellSubject));
				// 设置要默认发送的内容
				mIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.tellText));
				// 调用系统的邮件系统
				startActivity(Intent.createChooser(mIntent, getResources().getText(R.string.tellFriend)));
			}
		});
		this.findViewById(R.id.tell_friend_sms).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 创建一个Intent
				Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
				// 设置短信内容
				mIntent.putExtra("sms_body",
						getText(R.string.tellText));
				// 设置显示数据类型
				mIntent.setType("vnd.android-dir/mms-sms");
				// 打开系统短信界面
				startActivity(mIntent);
			}
			
		});
		this.findViewById(R.id.tell_friend_t_qq).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the exact string "1" counts as bound; null, "0" or "true" all take the else
				// branch. The "which" extra tells this button ("12") apart from the Sina button
				// ("11") for SettingTellFriendT.
				if (targetQQ != null && targetQQ.equals("1")) {
					Intent mIntent = new Intent(SettingTellFriends.this, SettingTellFriendT.class);
					mIntent.putExtra("which", "12");
					startActivity(mIntent);					
				}else{
					Toast.makeText(SettingTellFriends.this, R.string.bind_tqq_first, Toast.LENGTH_LONG).show();
					// Finishing here returns to the calling screen rather than leaving the user on
					// this list.
					finish();
				}
			}
		});
		this.findViewById(R.id.tell_friend_t_sina).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (targetSina != null && targetSina.equals("1")) {
					Intent mIntent = new Intent(SettingTellFriends.this, SettingTellFriendT.class);
					mIntent.putExtra("which", "11");
					startActivity(mIntent);
				}else{
					Toast.makeText(SettingTellFriends.this, R.string.bind_tsina_first, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		this.findViewById(R.id.back_button).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
