/*
 * Opens the URL from the launching intent's "url" extra in a WebView with JavaScript enabled, and
 * hides a progress bar once loading reaches 100. Each link the page follows is checked. A link
 * that starts with the fixed auth prefix sets RESULT_OK for the caller, shows a success toast and
 * closes the activity. Any other link is loaded in the same view.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

public class InternalBrowser extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.internal_browser);
		
		Button backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String url = this.getIntent().getStringExtra("url");
		WebView web = (WebView) findViewById(R.id.inter_web);
		web.getSettings().setJavaScriptEnabled(true);
		final ProgressBar progressbar = (ProgressBar) findViewById(R.id.load_progress);
		web.setWebChromeClient(new WebChromeClient() {
		    public void onProgressChanged(WebView view, int progress) {
		    	// The bar is only hidden here; nothing in this class makes it visible again, so
		    	// later navigations show no progress.
		    	if(progress >= 100)
					progressbar.setVisibility(View.GONE);
		    }
		});
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is a prefix match, so any URL that begins with this string counts as a
				// successful binding, whatever follows it.
				if(url.startsWith("http://app.example/auth/0")){
					setResult(Activity.RESULT_OK);
					Toast.makeText(InternalBrowser.this, R.string.binding_succeed, Toast.LENGTH_LONG).show();
					finish();
				}else
					view.loadUrl(url);
				return false;
		    }
		});
		web.loadUrl(url);
	}
}
