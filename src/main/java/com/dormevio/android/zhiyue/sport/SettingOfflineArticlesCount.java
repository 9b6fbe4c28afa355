/*
 * Lets the user choose how many articles to keep offline (100, 200 or 500), stored through
 * GlobalSettings as the matching decimal string. Each row's handler colors its label blue and the
 * other two black, moves the selected drawable to its own image, saves the count and closes the
 * screen. After wiring the rows, onCreate parses the stored count to highlight the current choice
 * on open.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingOfflineArticlesCount extends Activity{
	private GlobalSettings globalSetting;
	/**
	 * Selection marks for the three rows; only the chosen one holds the selected drawable, and the
	 * others are cleared to null.
	 */
	ImageView button100;
	ImageView button200;
	ImageView button500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_offline_articles_count);
		globalSetting = new GlobalSettings(this);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports RESULT_OK to the caller, while choosing a row finishes without
				// setting any result.
				setResult(RESULT_OK);
				finish();
			}
		});
		button100 = (ImageView) findViewById(R.id.offline_articles_image_100);
		// button200 and button500 are assigned after this listener is attached, but a click can
		// only arrive once onCreate has returned.
		findViewById(R.id.offline_articles_100_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.offline_articles_text_100))
						.setTextColor(Color.BLUE);
				((TextView) findViewById(R.id.offline_articles_text_200))
						.setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.offline_articles_text_500))
						.setTextColor(Color.BLACK);
				button100
						.setImageResource(R.drawable.selected);
				button200.setImageBitmap(null);
				button500.setImageBitmap(null);
				// The count is stored as text, which is why the restore step below goes through
				// Integer.parseInt.
				globalSetting.setOfflineArticlesCount("100");
				finish();

			}
		});
		button200 = (ImageView) findViewById(R.id.offline_articles_image_200);
		findViewById(R.id.offline_articles_200_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.offline_articles_text_100))
						.setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.offline_articles_text_200))
						.setTextColor(Color.BLUE);
				((TextView) findViewById(R.id.offline_articles_text_500))
						.setTextColor(Color.BLACK);
				button100.setImageBitmap(null);
				button200
						.setImageResource(R.drawable.selected);
				button500.setImageBitmap(null);
				globalSetting.setOfflineArticlesCount("200");
				finish();
			}
		});
		button500 = (ImageView) findViewById(R.id.offline_articles_image_500);
		findViewById(R.id.offline_articles_500_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.offline_articles_text_100))
						.setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.offline_articles_text_200))
						.setTextColor(Color.BLACK);
				((TextView) findViewById(R.id.offline_articles_text_500))
						.setTextColor(Color.BLUE);
				button100.setImageBitmap(null);
				button200.setImageBitmap(null);
				button500
						.setImageResource(R.drawable.selected);
				globalSetting.setOfflineArticlesCount("500");
				finish();
			}
		});
		// The stored count itself is the case label, e.g. "200" parses to 200 and marks the middle
		// row. Any other number matches no case and marks nothing.
		switch (Integer.parseInt(globalSetting.getOfflineArticlesCount())) {
		case 100:
			((TextView) findViewById(R.id.offline_articles_text_100))
					.setTextColor(Color.BLUE);
			button100
					.setImageResource(R.drawable.selected);
			break;
		case 200:
			((TextView) findViewById(R.id.offline_articles_text_200))
					.setTextColor(Color.BLUE);
			button200.setImageResource(R.drawable.selected);
			break;
		case 500:
			((TextView) findViewById(R.id.offline_articles_text_500))
					.setTextColor(Color.BLUE);
			button500
					.setImageResource(R.drawable.selected);
			break;
		}
	}
}
