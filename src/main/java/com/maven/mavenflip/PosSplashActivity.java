/*
 * Starts the catalogue download at most once per process, setting both loading flags before it
 * runs, then opens NewsActivity and finishes so back does not return here.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;

import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.noticias.NewsActivity;

/** After the splash: starts the catalogue update (once per application start) and opens the news screen. */
public class PosSplashActivity extends MavenFlipBaseActivity {

	private static Object updateStartedFor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (PosSplashActivity.class) {
			// Compared by identity under the class lock: the first instance in a process finds the
			// field unset and starts the download, and later ones find the same Application and
			// skip it.
			if (updateStartedFor != getApplication()) {
				updateStartedFor = getApplication();
				App.loadingPublishs = true;
				App.loadingIssues = true;
				new UpdateDataDownloader(getApplication()).execute();
			}
		}
		Intent news = new Intent(this, NewsActivity.class);
		if (getIntent().hasExtra("Usuario"))
			news.putExtra("Usuario", getIntent().getSerializableExtra("Usuario"));
		startActivity(news);
		finish();
	}
}
