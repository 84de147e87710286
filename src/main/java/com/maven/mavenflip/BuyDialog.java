/*
 * A dialog fragment that lets the user log in, buy a single issue, or open subscription and
 * account-recovery web pages. onCreateDialog inflates the layout, hides links whose URLs are
 * empty, picks a background by orientation and labels the buy button with the price. onClick
 * dispatches on the tapped view. Login runs in loginASync: on failure it shows a fresh dialog, and
 * on success it passes the credentials to the hosting activity.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TextViewMaven;

/**
 * Classe dialog para login ou compra de uma issue
 */
public class BuyDialog extends DialogFragment implements View.OnClickListener {

	private MavenFlipApp App;
	private Context context;
	private Button mLogin;
	/**
	 * These are static, so each call to the three-argument constructor overwrites them for every
	 * instance. A dialog recreated through the no-argument constructor therefore uses the values
	 * set most recently.
	 */
	private static Publish publish;
	private static Issue issue;
	private EditTextMaven mEditLogin, mEditPassword;
	private View mLineView, mLLForgets;
	private ImageView mFundo;
	private TextViewMaven mTxtForget, mTxtForgetUserName, mTxtForgetPassword;
	private String forgetUrl, urlForgetUsername, assineUrl;
	private Button mBtnBuy, mBtnAssine;

	private void findViews(View view) {
		mFundo = (ImageView) view.findViewById(R.id.fundo);
		mEditLogin = (EditTextMaven) view.findViewById(R.id.editLogin);
		mEditPassword = (EditTextMaven) view.findViewById(R.id.editPassword);
		mLogin = (Button) view.findViewById(R.id.login);
		mLineView = view.findViewById(R.id.lineView);
		mTxtForget = (TextViewMaven) view.findViewById(R.id.txtForget);
		mLLForgets = view.findViewById(R.id.LLForgets);
		mTxtForgetPassword = (TextViewMaven) view.findViewById(R.id.txtForgetPassword);
		mTxtForgetUserName = (TextViewMaven) view.findViewById(R.id.txtForgetUserName);
		mBtnBuy = (Button) view.findViewById(R.id.btn_buy);
		mBtnAssine = (Button) view.findViewById(R.id.btn_assineby);

		mTxtForgetPassword.setOnClickListener(this);
		mTxtForgetUserName.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mBtnBuy.setOnClickListener(this);
		mBtnAssine.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == mLogin) {
			// The dialog is dismissed right after the task starts. The task keeps its own context,
			// so it can still show progress and reopen a dialog afterwards.
			new loginASync(context, mEditLogin.getText().toString(), mEditPassword.getText().toString()).execute();
			dismiss();
	    } else if(view == mBtnBuy){
		    // A non-empty store product URL sends the user to WebStoreActivity. Otherwise the
		    // purchase opens by issue id, but only when the host is a MavenFlipBaseActivity. In
		    // every case the dialog is then dismissed.
		    if(publish.getLojaProdutoUrl() != null && !publish.getLojaProdutoUrl().isEmpty()){
			    Intent It = new Intent(getActivity(), WebStoreActivity.class);
			    startActivity(It);
		    }else {
			    if(context instanceof MavenFlipBaseActivity)
			    ((MavenFlipBaseActivity) context).openIssueBuy(issue.getDbId());
		    }
		    dismiss();
	    }else if(view == mTxtForgetUserName){
		    Intent in = new Intent(context, GenericWebActivity.class);
		    in.putExtra("url", urlForgetUsername);
		    context.startActivity(in);
	    } else if(view == mTxtForgetPassword){
		    Intent in = new Intent(context, GenericWebActivity.class);
		    in.putExtra("url", forgetUrl);
		    context.startActivity(in);
	    }else if(view == mBtnAssine){
		    Intent in = new Intent(context, GenericWebActivity.class);
		    in.putExtra("url", assineUrl);
		    context.startActivity(in);
	    }
	}

	public BuyDialog(){
		// getActivity() returns null before the fragment is attached, so context normally stays
		// null here and onCreateDialog fills it in.
		context = getActivity();
	}

	@SuppressLint("ValidFragment")
	public BuyDialog(Context context,Issue issue, Publish publish){
		this.context = context;
		App = (MavenFlipApp) context.getApplicationContext();
		this.issue = issue;
		this.publish = publish;
		App.actualPublish = publish;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This covers a dialog built without the three-argument constructor: context and App are
		// taken from the host activity.
		if(context == null) {
			context = getActivity();
			App = (MavenFlipApp) context.getApplicationContext();
		}
		if(context != null) {
			View view = LayoutInflater.from(context).inflate(R.layout.fragment_buy, null);
			findViews(view);
			urlForgetUsername = App.getDatasourcereadonly().getConfig("urlForgetUsername");
			forgetUrl = App.getDatasourcereadonly().getConfig("forgetUrl");
			// If both URLs are empty, the whole row is removed. If only one is empty, just that
			// link becomes INVISIBLE, so its layout space is kept.
			if(urlForgetUsername.isEmpty() && forgetUrl.isEmpty())
				mLLForgets.setVisibility(View.GONE);
			else if(urlForgetUsername.isEmpty())
				mTxtForgetUserName.setVisibility(View.INVISIBLE);
			else if(forgetUrl.isEmpty())
				mTxtForgetPassword.setVisibility(View.INVISIBLE);

			// The subscribe button is shown only when the subscribe URL resource is non-empty.
			assineUrl = getResources().getString(R.string.urlWebserviceAssine);
			if(assineUrl == null || assineUrl.isEmpty())
				mBtnAssine.setVisibility(View.GONE);

			int orientation = getResources().getConfiguration().orientation;
			boolean usePortait = true;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				usePortait = false;
			}

			// Background images are applied only above API level 15. The portrait or landscape
			// drawable is chosen by the current orientation.
			if (Build.VERSION.SDK_INT > 15) {
				if (usePortait) {
					if (App.background != null)
						mFundo.setImageDrawable(App.background);
				} else {
					if (App.backgroundLand != null)
						mFundo.setImageDrawable(App.backgroundLand);
				}
			}
			if (App != null && App.mavenTheme != null && App.mavenTheme.hasColorLineColor())
				mLineView.setBackgroundColor(App.mavenTheme.getColorLineColor());

			// For example, a price of "R$ 9,90" becomes the button label; a null or empty price
			// falls back to the generic buy text.
			if(issue.getPrice() != null && !issue.getPrice().isEmpty()){
				mBtnBuy.setText(issue.getPrice());
			}else{
				mBtnBuy.setText(getString(R.string.buy));
			}



			return new AlertDialog.Builder(getActivity()).setView(view).create();
		}
		// This is reached only when no context could be found at all.
		return null;
	}

	private class loginASync extends AsyncTask<String, Void, Boolean> {

		Context context;
		ProgressDialog progressDialog;
		LoginUtil util;

		/**
		 * The credentials are captured in LoginUtil here; execute() is called with no arguments,
		 * so doInBackground receives an empty array.
		 */
		public loginASync(Context context, String login, String password) {
			this.context = context;
			util = new LoginUtil(context, App);
			util.setPassword(password);
			util.setUser(login);
		}

		@Override
		protected void onPreExecute() {
			//  Inicializa o ProgressDialog antes da execucao
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.processing);
			progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
			// The progress dialog is made non-cancelable so the user cannot dismiss it while the
			// login request is still running.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			//  Efetua o logon e retorna
			return util.login(false,arg0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//  Fecha o ProgressDialog; em caso de falha reabre o dialog de compra
			if (progressDialog != null)
				progressDialog.dismiss();

			// On failure, a new dialog with the same context, issue and publish is shown under the
			// tag "loginbuy"; context is cast to Activity to reach its fragment manager.
			if(!result){
				new BuyDialog(context, issue,publish).show(((Activity) context).getFragmentManager(), "loginbuy");
			}else{
				// An IssueDetailActivity host gets the Login call plus update() to refresh its
				// screen. Any other MavenFlipBaseActivity host gets only Login, and any other host
				// gets nothing.
				if(context instanceof IssueDetailActivity) {
					((MavenFlipBaseActivity) context).Login(result, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false);
					((IssueDetailActivity) context).update();
				}else if (context instanceof MavenFlipBaseActivity) {
					((MavenFlipBaseActivity) context).Login(result, util.getUser(), util.getPassword(), util.getEmail(), util.getUserLogin(), false);
				}
			}
		}
	}

}
