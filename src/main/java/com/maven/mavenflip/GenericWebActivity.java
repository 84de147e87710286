/*
 * Builds its screen from one JavaScript-enabled WebView made in code, loads the address that
 * getUrl returns, and lets back walk the page history before the screen closes. Subclasses choose
 * the start page by overriding getUrl.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

/** A WebView screen for the "url" extra; links stay inside it. */
public class GenericWebActivity extends MavenFlipBaseActivity {

	protected WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Loading the link into this same view and returning true means the system never hands the
		// navigation to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		setContentView(webView);
		String url = getUrl();
		// A missing or empty address leaves the view blank.
		if (url != null && !url.isEmpty())
			webView.loadUrl(url);
	}

	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
