/*
 * Radio-button screen for the offline maximum item count. The three buttons store "0", "1" and "2"
 * through GlobalSettings, and the screen stays open after a choice. onCreate parses the stored
 * value to check the matching button when the screen opens.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class SettingOfflineModeMaxItem extends Activity{
	private GlobalSettings globalSetting;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_offlinemode_maxitem);
		globalSetting = new GlobalSettings(this);
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RadioButton button100 = (RadioButton)findViewById(R.id.offlinemode_maxitem_100);
		button100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				globalSetting.setOfflineModeMaxItem("0");
			}
		});
		RadioButton button200 = (RadioButton)findViewById(R.id.offlinemode_maxitem_200);
		button200.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				globalSetting.setOfflineModeMaxItem("1");
			}
		});
		RadioButton button300 = (RadioButton)findViewById(R.id.offlinemode_maxitem_300);
		button300.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				globalSetting.setOfflineModeMaxItem("2");
			}
		});
		// The stored index maps to the buttons in order, e.g. "1" checks button200; any other
		// number checks none.
		switch(Integer.parseInt(globalSetting.getOfflineModeMaxItem())){
		case 0:
			button100.setChecked(true);
			break;
		case 1:
			button200.setChecked(true);
			break;
		case 2:
			button300.setChecked(true);
			break;
		}
	}
}
