/*
 * Shows the help page packaged in the app's assets in a WebView titled Help, with horizontal
 * scrolling turned off.
 */
package com.garvitro.aapi.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.garvitro.aapi.R;

public class HelpActivity extends AbstractActivity {

	@Override
	public void doCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.webview_1);
		
		getSupportActionBar().setTitle("Help");
		WebView wv = (WebView)findViewById(R.id.wv1);
		wv.setHorizontalScrollBarEnabled(false);
		wv.loadUrl("file:///android_asset/help_new.htm");

	}

	@Override
	protected boolean enableHome() {
		return true;
	}

}
