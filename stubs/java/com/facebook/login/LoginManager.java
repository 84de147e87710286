// Local stand-in for the Facebook SDK (LoginManager): the app has no Facebook login here, so logging out only
// writes to the log.
package com.facebook.login;

import android.util.Log;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        Log.d("LoginManager", "logOut");
    }
}
