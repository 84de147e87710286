/*
 * Collects a user name and password, or runs the Google sign-in flow, and hands each to
 * SessionManager. The fromApp argument, read through isFromApp, decides whether back or an outside
 * tap can close the dialog and whether the cancel button shows. While a password login runs, the
 * login button has no listener and a progress dialog is shown; SessionManager receives both that
 * dialog and this fragment. The nested MavenSocialResponse holds the fields of a social-login
 * answer.
 */
package com.maven.mavenflip;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.maven.mavenflip.util.EditTextMaven;
import com.maven.mavenflip.util.SessionManager;

/**
 * Login dialog (user and password, or Google sign-in) shown by the splash or, cancelable, from
 * inside the app.
 */
public class LoginDialogSplash extends DialogFragment implements View.OnClickListener {

    /**
     * Request code of the Google sign-in activity; onActivityResult ignores results that carry any
     * other code.
     */
    public static final int RC_SIGN_IN = 9001;
    private static final String ARG_FROM_APP = "fromApp";

    private EditTextMaven mEditLogin, mEditPassword;
    private Button mLogin, mGoogle, mCancel;
    private ProgressDialog progressDialog;
    private SessionManager session;

    /** @param fromApp true when shown from inside the app: cancelable, with a cancel button. */
    public static LoginDialogSplash newInstance(boolean fromApp) {
        // The flag travels in the arguments bundle, which the framework restores when it recreates
        // the fragment, so it survives rotation.
        LoginDialogSplash dialog = new LoginDialogSplash();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_APP, fromApp);
        dialog.setArguments(args);
        return dialog;
    }

    private boolean isFromApp() {
        // With no arguments, e.g. when built with the plain constructor, the dialog behaves as the
        // splash one.
        return getArguments() != null && getArguments().getBoolean(ARG_FROM_APP);
    }

    /**
     * Gives other code the login button, whose listener onClick removes while a login is running.
     */
    public Button getmLogin() {
        return mLogin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Only the in-app dialog can be closed by back or an outside tap; the splash one cannot be
        // cancelled.
        setCancelable(isFromApp());
        // SessionManager casts its context to MavenFlipApp
        session = new SessionManager(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_splash, container, false);
        mEditLogin = (EditTextMaven) view.findViewById(R.id.editLogin);
        mEditPassword = (EditTextMaven) view.findViewById(R.id.editPassword);
        mLogin = (Button) view.findViewById(R.id.login);
        mGoogle = (Button) view.findViewById(R.id.btnGoogle);
        mCancel = (Button) view.findViewById(R.id.btnCancel);
        mLogin.setOnClickListener(this);
        mGoogle.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mCancel.setVisibility(isFromApp() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == mLogin) {
            // The user name is trimmed but the password is taken exactly as typed, so spaces in it
            // count.
            String user = mEditLogin.getText().toString().trim();
            String pass = mEditPassword.getText().toString();
            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(getActivity(), R.string.login_fill_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            // SessionManager sets the listener back when the login fails
            mLogin.setOnClickListener(null);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.setIndeterminate(true);
            // back cancels the wait (e.g. no answer) and lets the user try again
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLogin.setOnClickListener(LoginDialogSplash.this);
                }
            });
            progressDialog.show();
            session.autenticateUser(user, pass, progressDialog, this);
        } else if (v == mGoogle) {
            try {
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult; a device without the sign-in activity gets a message instead.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(session.mGoogleApiClient), RC_SIGN_IN);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.login_google_unavailable, Toast.LENGTH_LONG).show();
            }
        } else if (v == mCancel) {
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) return;
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // SessionManager receives the result whether or not the sign-in succeeded.
        session.loginGoogle(result);
        if (result.isSuccess()) {
            // The result can arrive while the activity's state is saved, when a plain dismiss
            // would throw IllegalStateException.
            dismissAllowingStateLoss();
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.login_google_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Closing a still-showing progress dialog here keeps it from outliving the screen it
        // belongs to.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    /** Answer of the service's authSocialLogin. */
    public static class MavenSocialResponse {
        private String status;
        private String email;
        private String name;
        private String type;
        private String token;
        private String avatar;

        public String getStatus() {
            return status;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getToken() {
            return token;
        }

        public String getAvatar() {
            return avatar;
        }

        @Override
        public String toString() {
            return "MavenSocialResponse{status=" + status + ", email=" + email + ", name=" + name
                    + ", type=" + type + ", token=" + token + ", avatar=" + avatar + "}";
        }
    }
}
