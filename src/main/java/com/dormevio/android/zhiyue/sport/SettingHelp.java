/*
 * Shows the help pages in a GalleryFlingOne fed by SettingHelpAdapter, and closes the activity
 * when the gallery calls the listener's slidetoRight.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.os.Bundle;

import com.dormevio.android.util.GalleryFlingOne;

public class SettingHelp extends Activity {
	private GalleryFlingOne helpGallery;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help);
		
		helpGallery = (GalleryFlingOne) findViewById(R.id.help_tip_gallery);
		SettingHelpAdapter adapter = new SettingHelpAdapter(SettingHelp.this);
		helpGallery.setAdapter(adapter);
		GalleryFlingOne.GallerySlidetoRightListener toRight = new GalleryFlingOne.GallerySlidetoRightListener(){
			// The gallery sets this flag with setLast and reads it back with getLast; the listener
			// only stores it and does not act on it.
			private boolean right;
			
			@Override
			public void slidetoRight() {
				SettingHelp.this.finish();
			}

			@Override
			public void setLast(boolean inFirst) {
				right = inFirst;
			}

			@Override
			public boolean getLast() {
				return right;
			}
			
		};
		helpGallery.setSlidetoRightListener(toRight);
	}
	
	public void closeHelp(){
		this.finish();
	}
}
