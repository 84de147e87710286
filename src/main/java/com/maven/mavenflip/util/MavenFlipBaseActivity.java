package com.maven.mavenflip.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.maven.mavenflip.GenericWebActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;

import org.json.JSONObject;

/** Base of the app's screens: the application object, Play purchase of an issue, kiosk login, push opening. */
public class MavenFlipBaseActivity extends AppCompatActivity {

	public static final int REQUEST_BUY = 1001;
	public MavenFlipApp App;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App = (MavenFlipApp) getApplication();
		super.onCreate(savedInstanceState);
	}

	/** Starts the Play purchase of the issue's sku. */
	public void openIssueBuy(long issueDbId) {
		Issue issue = App.getDatasourcereadonly().getIssue(issueDbId);
		try {
			if (issue != null && App.mService != null) {
				Bundle b = App.mService.getBuyIntent(3, getPackageName(), issue.getSku(), "inapp", issue.getCd() + "|" + issue.getEd());
				if (b != null && b.getInt("RESPONSE_CODE", -1) == 0) {
					PendingIntent pi = b.getParcelable("BUY_INTENT");
					startIntentSenderForResult(pi.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
					return;
				}
			}
		} catch (Exception e) {
			Log.e("maven", "Erro na compra", e);
		}
		Toast.makeText(this, R.string.compra_indisponivel, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BUY || resultCode != RESULT_OK || data == null
				|| data.getIntExtra("RESPONSE_CODE", 0) != 0)
			return;
		try {
			String sku = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
			Issue issue = App.getDatasourceWrite().getIssueBySku(sku);
			if (issue != null) {
				issue.setBuy(1);
				App.getDatasourceWrite().updateIssuePricePlayBySku(issue);
			}
		} catch (Exception e) {
			Log.e("maven", "Compra sem dados validos", e);
		}
	}

	/** Stores the result of a kiosk login. */
	public void Login(boolean ok, String user, String password, String email, String userLogin, boolean silent) {
		if (!ok) {
			if (!silent)
				Toast.makeText(this, R.string.login_erro, Toast.LENGTH_LONG).show();
			return;
		}
		App.getDatasourceWrite().setConfig("LOGIN", "TRUE");
		App.getDatasourceWrite().setConfig("USER", user);
		App.getDatasourceWrite().setConfig("PASSWORD", password);
		App.getDatasourceWrite().setConfig("EMAIL", email);
		App.isLogin = true;
		App.saveLoginUser(new LoginUser(true, user, "", email, userLogin, ""));
		if (!silent)
			Toast.makeText(this, R.string.login_ok, Toast.LENGTH_SHORT).show();
	}

	/** Opens the issue or url a push asked for, once the catalogue is loaded; callable from any thread. */
	public void tratarOpenPush() {
		runOnUiThread(new Runnable() {
			int tries;

			@Override
			public void run() {
				if (App.loadingPublishs || App.loadingIssues) {
					// the downloader calls this just before it clears loadingIssues
					if (++tries < 50)
						new Handler(Looper.getMainLooper()).postDelayed(this, 200);
					return;
				}
				String cd = App.openCdFromPush, ed = App.openEdFromPush, url = App.openUrlFromPush;
				if (cd != null && !cd.isEmpty() && ed != null && !ed.isEmpty()) {
					Issue issue = App.getDatasourcereadonly().getIssueByCdEd(cd, ed);
					if (issue != null) {
						App.openCdFromPush = "";
						App.openEdFromPush = "";
						startActivity(new Intent(MavenFlipBaseActivity.this, IssueDetailActivity.class)
								.putExtra("issueId", issue.getDbId()));
						return;
					}
				}
				if (url != null && !url.isEmpty()) {
					App.openUrlFromPush = "";
					startActivity(new Intent(MavenFlipBaseActivity.this, GenericWebActivity.class).putExtra("url", url));
				}
			}
		});
	}
}
