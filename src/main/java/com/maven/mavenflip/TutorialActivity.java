/*
 * Steps through the tutorial_slides string array one slide at a time, keeps the index across
 * recreation, and ends by storing config TUTORIAL_READ and opening PosSplashActivity.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

/** First-run slides; leaving them (skip, last slide or back) marks the tutorial as read. */
public class TutorialActivity extends MavenFlipBaseActivity implements View.OnClickListener {

	private String[] slides;
	private int position;
	private TextView text;
	private Button next, skip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		slides = getResources().getStringArray(R.array.tutorial_slides);
		text = (TextView) findViewById(R.id.tutorial_text);
		next = (Button) findViewById(R.id.tutorial_next);
		skip = (Button) findViewById(R.id.tutorial_skip);
		next.setOnClickListener(this);
		skip.setOnClickListener(this);
		// Restores the slide index after recreation; a fresh start begins at 0.
		if (savedInstanceState != null)
			position = savedInstanceState.getInt("position");
		show();
	}

	private void show() {
		// The array must hold at least one slide, since slide 0 is always read.
		text.setText(slides[position]);
		next.setText(position == slides.length - 1 ? R.string.tutorial_start : R.string.tutorial_next);
	}

	@Override
	public void onClick(View v) {
		// next only advances below the last index; next on the last slide and skip both leave,
		// e.g. with 3 slides, next at index 2 leaves.
		if (v == next && position < slides.length - 1) {
			position++;
			show();
		} else {
			leave();
		}
	}

	@Override
	public void onBackPressed() {
		leave();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}

	private void leave() {
		App.getDatasourceWrite().setConfig("TUTORIAL_READ", "true");
		startActivity(new Intent(this, PosSplashActivity.class));
		finish();
	}
}
