/*
 * Shows one stored issue, found by the issueId extra, and chooses between reading and buying it.
 * update fills the views from the data source and runs again on every activity result, so a
 * changed buy value shows up. isOwned decides both the button label and what a click does.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

/** One issue: cover, title, date, price; read it when it is the reader's, else log in or buy it (BuyDialog). */
public class IssueDetailActivity extends MavenFlipBaseActivity implements View.OnClickListener {

	private long issueId;
	private Issue issue;
	private Publish publish;
	private ImageView cover;
	private TextView title, date, price;
	private Button action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_detail);
		cover = (ImageView) findViewById(R.id.issue_cover);
		title = (TextView) findViewById(R.id.issue_title);
		date = (TextView) findViewById(R.id.issue_date);
		price = (TextView) findViewById(R.id.issue_price);
		action = (Button) findViewById(R.id.issue_action);
		action.setOnClickListener(this);
		// -1 when the extra is missing; no issue matches it, so the screen shows a message and
		// closes.
		issueId = getIntent().getLongExtra("issueId", -1);
		update();
		if (issue == null) {
			Toast.makeText(this, R.string.edicao_nao_encontrada, Toast.LENGTH_LONG).show();
			finish();
		} else if (savedInstanceState == null && !isOwned()) {
			// The dialog opens by itself only when there is no saved state, so a screen recreated
			// after rotation does not add a second dialog over the one the fragment manager
			// restores.
			openBuyDialog();
		}
	}

	/** Reloads the issue from the repository and refreshes the views. */
	public void update() {
		issue = App.getDatasourcereadonly().getIssue(issueId);
		if (issue == null)
			return;
		publish = App.getDatasourcereadonly().getPublish(issue.getPublishDbId());
		title.setText(issue.getTitle());
		date.setText(issue.getDate());
		price.setText(issue.isFree() ? getString(R.string.gratis) : issue.getPrice());
		action.setText(isOwned() ? R.string.ler : R.string.buy);
		// A cover starting with http, in any case, is used as it is; any other, e.g.
		// "capas/1.jpg", is appended to ROOT_URL_CONTENT.
		if (!issue.getCover().isEmpty()) {
			String url = issue.getCover().toLowerCase().startsWith("http") ? issue.getCover()
					: MavenFlipApp.ROOT_URL_CONTENT + issue.getCover();
			Glide.with(this).load(url).placeholder(R.drawable.img_placeholder).into(cover);
		}
	}

	private boolean isOwned() {
		// Any non-zero buy value counts as owned, and so does a free issue.
		return issue.getBuy() != 0 || issue.isFree();
	}

	private void openBuyDialog() {
		new BuyDialog(this, issue, publish).show(getFragmentManager(), "buy");
	}

	@Override
	public void onClick(View v) {
		if (issue == null)
			return;
		if (isOwned())
			Toast.makeText(this, R.string.edicao_disponivel, Toast.LENGTH_SHORT).show();
		else
			openBuyDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		update();
	}
}
