/*
 * Lets the user pick one of three list-mode options, stored through GlobalSettings as the strings
 * "0", "1" and "2". onCreate gives each row a click handler that colors its own label blue, shows
 * the selected drawable on its image and clears the other two. The handler then saves the value
 * and closes the screen. After the handlers are set, the saved value is read back so the current
 * choice is marked when the screen opens.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingListMode extends Activity{
	private GlobalSettings globalSetting;
	/**
	 * Selection marks for the three rows: the chosen row shows the selected drawable, and the
	 * others have their image cleared to null.
	 */
	ImageView neverButton;
	ImageView alltimeButton;
	ImageView g3Button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_listmode);
		globalSetting = new GlobalSettings(this);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports RESULT_OK to the caller, while a row selection finishes without
				// setting a result.
				setResult(RESULT_OK);
				finish();
			}
		});
		neverButton = (ImageView) findViewById(R.id.listmode_never);
		// This handler uses alltimeButton and g3Button, which are assigned further down; clicks
		// are only delivered after onCreate returns, so both are set by then.
		findViewById(R.id.listmode_never_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.never_text)).setTextColor(Color.BLUE);
				((TextView)findViewById(R.id.alltime_text)).setTextColor(Color.BLACK);
				((TextView)findViewById(R.id.g3_text)).setTextColor(Color.BLACK);
				neverButton.setImageResource(R.drawable.selected);
				alltimeButton.setImageBitmap(null);
				g3Button.setImageBitmap(null);
				// The value is saved before finish() so the choice persists after the screen
				// closes.
				globalSetting.setListMode("0");
				finish();
			}
		});
		alltimeButton = (ImageView) findViewById(R.id.listmode_alltime);
		findViewById(R.id.listmode_alltime_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.never_text)).setTextColor(Color.BLACK);
				((TextView)findViewById(R.id.alltime_text)).setTextColor(Color.BLUE);
				((TextView)findViewById(R.id.g3_text)).setTextColor(Color.BLACK);
				neverButton.setImageBitmap(null);
				alltimeButton.setImageResource(R.drawable.selected);
				g3Button.setImageBitmap(null);
				globalSetting.setListMode("1");
				finish();
			}
		});
		g3Button = (ImageView) findViewById(R.id.listmode_3gonly);
		findViewById(R.id.listmode_3g_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.never_text)).setTextColor(Color.BLACK);
				((TextView)findViewById(R.id.alltime_text)).setTextColor(Color.BLACK);
				((TextView)findViewById(R.id.g3_text)).setTextColor(Color.BLUE);
				neverButton.setImageBitmap(null);
				alltimeButton.setImageBitmap(null);
				g3Button.setImageResource(R.drawable.selected);
				globalSetting.setListMode("2");
				finish();
			}
		});
		// Restores the highlight from the stored value, e.g. "1" marks the middle row. A number
		// outside 0 to 2 matches no case and leaves every row unmarked.
		switch(Integer.parseInt(globalSetting.getListMode())){
		case 0:
			((TextView)findViewById(R.id.never_text)).setTextColor(Color.BLUE);
			neverButton.setImageResource(R.drawable.selected);
			break;
		case 1:
			((TextView)findViewById(R.id.alltime_text)).setTextColor(Color.BLUE);
			alltimeButton.setImageResource(R.drawable.selected);
			break;
		case 2:
			((TextView)findViewById(R.id.g3_text)).setTextColor(Color.BLUE);
			g3Button.setImageResource(R.drawable.selected);
			break;
		}
	}
}
