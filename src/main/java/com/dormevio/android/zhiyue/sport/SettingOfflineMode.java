/*
 * Settings screen for offline reading. Two checkboxes store "1" or "0" through GlobalSettings for
 * the wifi-only and image-download options. One row opens SettingOfflineModeMaxItem, and another
 * deletes cached files. Each checkbox gets its listener before its initial state is restored, and
 * because setChecked does not fire an OnClickListener, restoring writes nothing back.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

public class SettingOfflineMode extends Activity{
	private GlobalSettings globalSetting;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_offlinemode);
		globalSetting = new GlobalSettings(this);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		CheckBox wifionly = (CheckBox)findViewById(R.id.setting_offlinemode_wifi_check);
		wifionly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener reads the state after the click has already toggled it, so checked
				// here is the new value to save.
				boolean checked = ((CheckBox) view).isChecked();
				if (checked)
					globalSetting.setOfflineWifiOnly("1");
				else
					globalSetting.setOfflineWifiOnly("0");
			}
		});
		// Only the exact string "0" shows as unchecked; any other stored value shows as checked.
		if(globalSetting.getOfflineWifiOnly().equals("0"))
			wifionly.setChecked(false);
		else
			wifionly.setChecked(true);
		
		CheckBox imageDown = (CheckBox)findViewById(R.id.setting_offlinemode_image_check);
		imageDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked)
					globalSetting.setOfflineImage("1");
				else
					globalSetting.setOfflineImage("0");
			}
		});
		if(globalSetting.getOfflineImage().equals("0"))
			imageDown.setChecked(false);
		else
			imageDown.setChecked(true);
		
		RelativeLayout offmaxItem = (RelativeLayout)findViewById(R.id.setting_offlinemode_count);
		offmaxItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingOfflineMode.this,SettingOfflineModeMaxItem.class);
				startActivity(intent);
			}
		});
		
		RelativeLayout clearcacheView = (RelativeLayout)findViewById(R.id.setting_offlinemode_clearcache);
		clearcacheView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Runs on the UI thread. Any exception skips the second toast, so "cleared"
				// appears only when both loops finished.
				try{
					Toast.makeText(SettingOfflineMode.this, R.string.cache_clearing, Toast.LENGTH_SHORT).show();
					File root = new File(Environment.getExternalStorageDirectory(), getString(R.string.imageFolder));
					// The article folder is the image folder resource with "zhiyue_images"
					// replaced by "zhiyue_articles", and both sit under external storage.
					File article_root= new File(Environment.getExternalStorageDirectory(),getString(R.string.imageFolder).replace("zhiyue_images", "zhiyue_articles"));
					if (root.exists()) {
						File files[] = root.listFiles();
						if (files != null) {
							// Deletes only direct children: File.delete fails on a directory that
							// still has contents, and its return value is ignored.
							for (File f : files) {
								f.delete();
							}
						}
					}
					if (article_root.exists()) {
						File files[] = article_root.listFiles();
						if (files != null) {
							for (File f : files) {
								f.delete();
							}
						}
					}
					Toast.makeText(SettingOfflineMode.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
				}catch(Exception e){}
			}
		});
	}
}
