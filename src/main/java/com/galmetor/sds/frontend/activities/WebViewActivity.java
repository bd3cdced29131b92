/*
 * Shows one web page whose address comes from the launching intent's URL extra, with JavaScript
 * enabled and a FaxWebViewClient that is given the page's progress bar. The up button and the back
 * key both finish the activity instead of stepping back through the WebView's history.
 */
package com.galmetor.sds.frontend.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.galmetor.sds.R;
import com.galmetor.sds.utils.AppUtils;

public class WebViewActivity extends Activity {

	private WebView webView;
	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		AppUtils.prepareActivity(this);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.webview_activity);

		Bundle intentData = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so callers must always supply a
		// URL extra.
		url = intentData.getString("URL");

		webView = (WebView) findViewById(R.id.webView);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webView.getSettings().setJavaScriptEnabled(true);
		// The progress bar is handed to the client, which owns its updates while pages load.
		webView.setWebViewClient(new FaxWebViewClient(this, progressBar));
		webView.loadUrl(url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back always closes the screen; pages opened inside the WebView are not revisited.
		case KeyEvent.KEYCODE_BACK:		
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
