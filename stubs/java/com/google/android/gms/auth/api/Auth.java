// Local stand-in for Google Play services sign-in (Auth): the sign-in intent has the action
// "com.google.android.gms.auth.SIGN_IN", and the result is read only from the Intent that comes back to
// onActivityResult (extras "email", "displayName", optional "photoUrl"); there is no fixed account.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data != null ? data.getStringExtra("email") : null;
            if (email == null || email.isEmpty()) return new GoogleSignInResult(null);
            String photo = data.getStringExtra("photoUrl");
            return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra("displayName"),
                    photo != null ? Uri.parse(photo) : null));
        }

        public void signOut(GoogleApiClient client) {
            Log.d("Auth", "signOut, client connected: " + client.isConnected());
        }
    }
}
