/*
 * Screen that shows the app's description as HTML-formatted text and closes when its back button
 * is pressed.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		
		TextView note = (TextView) findViewById(R.id.settting_about_text);

		// Html.fromHtml turns the paragraph, line break and link tags into styled text for the
		// TextView.
		note.setText(Html.fromHtml("<p>指阅·体育，专为体育爱好者们打造的体坛资讯必备应用。欧冠、五大联赛、NBA、CBA、赛车F1、高尔夫网球、极限运动...各种精彩内容，轻松「加关注」，自动推送到你手中。而且用的越多越懂你的口味哦！</p><p /><p>指阅，懂你口味的兴趣发现应用。更多内容请访问：<br><a href = 'http://www.site.example/'>http://www.site.example/</p>"));
		
	    Button backButton = (Button) findViewById(R.id.back_button);
	    backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing the activity returns the user to the screen that opened it.
				finish();
			}
		});
	}
}
