// Local stand-in for Google Play services sign-in (GoogleSignInOptions): the builder the app calls; the
// stand-in sign-in reads whatever the returned Intent holds, so the requested fields are not kept.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions base) {
        }

        public Builder requestId() { return this; }
        public Builder requestEmail() { return this; }
        public Builder requestProfile() { return this; }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
