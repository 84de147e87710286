/*
 * Keeps the signed-in user's profile in a private SharedPreferences file and runs two sign-in
 * paths: a username and password call, and a Google sign-in result passed on to a social-login
 * call. Both paths use asynchronous Retrofit callbacks. On success each stores the user in the
 * repository and in the app's login holder, writes the preference session through
 * createLoginSession, sends an analytics "Login" event with a tracker chosen by getGA, and starts
 * PosSplashActivity. The constructor prepares the preference editor, the repository handle and a
 * Google API client that it connects at once. logoutUser clears the preferences and ends the
 * Facebook, Twitter and Google sessions, and isLoggedIn reads only the IS_LOGIN flag.
 */
package com.maven.mavenflip.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.PosSplashActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.User;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.model.Labels;
import com.maven.noticias.util.AnalyticsApplication;
import com.twitter.sdk.android.Twitter;

import java.util.Date;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/*
 * Classe criada
 * para tratamento de sessões
 * utiliza shared preferences
 * Para otimização de login
 */

public class SessionManager {

    /**
     * Flag key read by isLoggedIn; createLoginSession sets it true and the editor.clear in
     * logoutUser removes it, so a missing key means logged out.
     */
    private static final String IS_LOGIN = "IsLoggedIn";

    /**
     * Private pacakges que podem ser acessadas deentro do pacote e suas subclasses
     */
    SharedPreferences pref;

    /**
     * Editor para as pferencias compartilhadsa
     */
    SharedPreferences.Editor editor;
    /**
     * Requests id, email and profile; the same options object is handed to the client below.
     */
    public GoogleSignInOptions mGoogleSignInOptions;
    /**
     * Used by loginGoogle, which reconnects it, and by logoutUser, which signs out only while it
     * is connected.
     */
    public GoogleApiClient mGoogleApiClient;

    /**
     * Contexto
     */
    Context context;
    public  GoogleSignInResult googleResult;
    /**
     * Mode do arquivo de preferencias
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * Sharedpref nome do arquivo
     */
    private static final String PREF_NAME = "loginprefs";
    /**
     * Public keys shared by createLoginSession (write) and getUserDetails (read), so code outside
     * this class can address the same entries.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LAST_LOGIN = "lastLogin";
    public static final String KEY_TYPE = "type";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_STATUS = "status";
    public static final String KEY_GOOGLE_RESULT = "google_result";
    /**
     * Reassigned on each login path just before its "Login" event is sent.
     */
    public Tracker tracker;
    public AnalyticsApplication analyticsApplication;
    /**
     * Write repository taken from MavenFlipApp; login paths store the user with createUser and
     * getGA scans its labels.
     */
    public Repository datasource;

    /**
     * Construtor
     *
     * @param context
     */
    public SessionManager(Context context) {
        // The application context must be a MavenFlipApp, otherwise the cast two lines down throws
        // ClassCastException.
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's lifetime; createLoginSession and logoutUser both
        // commit through it.
        editor = pref.edit();
        datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceWrite();
        analyticsApplication = new AnalyticsApplication();
        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
                .build();
        // connect() is asynchronous, so right after construction isConnected may still be false
        // and logoutUser would then skip the Google sign-out.
        mGoogleApiClient.connect();

    }

    /**
     * Cria a session de login
     */
    public void createLoginSession(User user) {

        // Every field is written and then committed synchronously, so isLoggedIn and
        // getUserDetails see the new session as soon as this method returns.
        editor.putBoolean(IS_LOGIN, true);
        editor.putInt(KEY_ID, user.getId());
        editor.putString(KEY_NAME, user.getName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_TOKEN, user.getToken());
        editor.putString(KEY_LAST_LOGIN, user.getLastLogin());
        editor.putString(KEY_TYPE, user.getType());
        editor.putString(KEY_AVATAR, user.getAvatar());
        editor.putString(KEY_STATUS, user.getStatus());
        // commit changes
        editor.commit();
    }

    /**
     * Keeps the result only in memory on the public field; nothing is written to preferences.
     */
    public void saveGoogleResult(GoogleSignInResult googleResult) {
        this.googleResult = googleResult;
    }

    /**
     * Checa se temlogin
     * */
    public void checkLogin() {

        // When not logged in nothing happens and the caller stays on its screen. NEW_TASK is
        // needed because startActivity from a non-Activity context requires it.
        Log.d("SESSIONMANAGER", "checkLogin: isOn? " +isLoggedIn());
        // checa login
        if (isLoggedIn()) {

            // User is logged in, redirect him to the news screen
            Intent i = new Intent(context, NewsActivity.class);

            // Define que a tela irá limpar
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // seta para nao voltar na ultima activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // start Activity
            context.startActivity(i);
        }

    }

    /**
     * Gives the same answer as isLoggedIn.
     */
    public boolean checkLoginBoolean() {
        if (!isLoggedIn()) {
            return false;
        }
        return true;
    }

    /***
     * Pega os dados de usuario
     *
     * @return retorna o usuario
     */

    public User getUserDetails() {

        // With no session the defaults apply, so the result is a User with id 0 and null strings,
        // never null itself.
        User user = new User();
        user.setId(pref.getInt(KEY_ID, 0));
        user.setName(pref.getString(KEY_NAME, null));
        user.setEmail(pref.getString(KEY_EMAIL, null));
        user.setToken(pref.getString(KEY_TOKEN, null));
        user.setLastLogin(pref.getString(KEY_LAST_LOGIN, null));
        user.setType(pref.getString(KEY_TYPE, null));
        user.setAvatar(pref.getString(KEY_AVATAR, null));
        user.setStatus(pref.getString(KEY_STATUS, null));

        // return user
        return user;
    }

    /***
     * Autentica login
     *
     * @param user user informado no dailog
     * @param pass senha informado no dialog
     */
    public void autenticateUser(String user, String pass, final ProgressDialog pd,
                                final LoginDialogSplash loginDia) {

        // Runs the password login asynchronously; the result arrives in the callback, which
        // dismisses pd or hands control to PosSplashActivity.
        Log.d("LOGIN_DIALOG", "LOGIN (autenticate user) " + user);
        final User usr = new User();

        // Service index 0 is called with the API key and a form-encoded content type; enqueue
        // returns at once.
        MavenFlipApp.getService(0, context).auth(MavenFlipApp.API_KEY,
                "application/x-www-form-urlencoded", user, pass).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response, Retrofit retrofit) {
                int statusCode = response.code();

                Log.d("LOGIN_DIALOG", "response: " + response.body()
                        + " statusCode: " + "" + statusCode);

                MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();

                // an error status has no body: the login failed
                if (response.body() == null) {
                    // Routes the empty-body case into this callback's own onFailure, so an error
                    // status gets the same dialog dismissal, toast and re-enabled button as a
                    // network error.
                    onFailure(new Exception("status " + statusCode));
                } else if (response.body().getId() == 0) {

                    // A body with id 0 means no such user: the dialog is dismissed, a toast shown,
                    // the login button gets its click listener back so the user can retry, and the
                    // app's login state is reset.
                    if (pd != null) {
                        pd.dismiss();
                    }

                    Toast.makeText(context, "Usuário não encontrado", Toast.LENGTH_SHORT).show();

                    loginDia.getmLogin().setOnClickListener(loginDia);

                    app.isLogin = false;
                    app.clearLoginUser();

                } else {


                    // getGA returns "fail" when neither a label nor the string resource supplies
                    // an id, and then the default tracker is used.
                    if (!getGA().equalsIgnoreCase("fail")) {
                        tracker = analyticsApplication.getAppTracker(getGA());
                    } else {
                        tracker = analyticsApplication.getDefaultTracker();
                    }


                    // usr is declared final outside the callback so it can be filled here.
                    usr.setId(response.body().getId());
                    usr.setName(response.body().getName());
                    usr.setEmail(response.body().getEmail());
                    usr.setToken(response.body().getToken());
                    usr.setLastLogin(response.body().getLastLogin());
                    usr.setType(response.body().getType());
                    usr.setAvatar(response.body().getAvatar());
                    usr.setStatus(response.body().getStatus());

                    // Order matters: repository, app login holder and config are written before
                    // the preference session and before the next screen starts.
                    datasource.createUser(usr);
                    LoginUser lUser = new LoginUser(true, "", usr.getToken(),
                            usr.getEmail(), usr.getName(), "");

                    app.saveLoginUser(lUser);

                    // USER stores the login name as typed in the dialog, not a value from the
                    // response.
                    app.isLogin = true;
                    app.getDatasourcereadonly().setConfig("LOGIN", "TRUE");
                    app.getDatasourcereadonly().setConfig("USER", user);

                    // EMAIL is written only when non-empty, so an earlier stored value survives
                    // otherwise.
                    if (usr.getEmail() != null && !usr.getEmail().isEmpty()){
                        app.getDatasourcereadonly().setConfig("EMAIL", usr.getEmail());
                    }else if(lUser != null && lUser.getEmail() != null && !lUser.getEmail().isEmpty()){
                        app.getDatasourcereadonly().setConfig("EMAIL", lUser.getEmail());
                    }

                    // TIPO is written only when the LoginUser carries a non-empty type.
                    if(lUser != null && lUser.getTipo() != null && !lUser.getTipo().isEmpty()){
                        app.getDatasourcereadonly().setConfig("TIPO", lUser.getTipo());
                    }

                    // PASSWORD is stored as typed, and LAST_LOGIN as the current time in
                    // milliseconds since the epoch written as a decimal string.
                    app.getDatasourcereadonly().setConfig("PASSWORD", pass);
                    app.getDatasourcereadonly().setConfig("LAST_LOGIN",
                            String.valueOf(new Date().getTime()));

                    // After this call isLoggedIn returns true for any SessionManager reading the
                    // same preference file.
                    createLoginSession(usr);

                    ((MavenFlipApp) context).getNewsActivity().setUserBar();

                    // The event is labelled "User: " followed by the returned name.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Normal")
                            .setLabel("User: " + usr.getName())
                            .build());

                    // The started screen receives the user under the "Usuario" extra; NEW_TASK is
                    // needed when starting from a non-Activity context.
                    Intent i = new Intent(context, PosSplashActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Usuario", usr);
                    context.startActivity(i);
                    ((MavenFlipApp) context).getCurrentActivity().finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Handles both transport failures and the empty-body case forwarded from
                // onResponse.
                Log.d("LOGIN_DIALOG", "onFailure  T: " + t.toString());
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(context, "não foi possível autenticar sua conta, verifique " +
                        "sua conexão com a internet", Toast.LENGTH_SHORT).show();
                // Gives the login button its click listener back so another attempt is possible.
                loginDia.getmLogin().setOnClickListener(loginDia);
            }
        });
    }


    /**
     * The tracker is chosen before the result is checked; a failed Google result is only logged,
     * with no toast and no server call.
     */
    public void loginGoogle(GoogleSignInResult result) {

        if (!getGA().equalsIgnoreCase("fail")) {
            tracker = analyticsApplication.getAppTracker(getGA());
        } else {
            tracker = analyticsApplication.getDefaultTracker();
        }

        if (result.isSuccess()) {

            // Reconnects the client so a later logoutUser can find it connected and sign out.
            mGoogleApiClient.connect();

            Log.d("GOGLEPLUSLOGIN", "isSuccess:" + result.isSuccess());

            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            String name = acct.getDisplayName();
            Uri photo = acct.getPhotoUrl();
            String email = acct.getEmail();
            Log.d("GOGLEPLUSLOGIN", "acct name: " + acct.getDisplayName());
            Log.d("GOGLEPLUSLOGIN", "acct email: " + acct.getEmail());
            Log.d("GOGLEPLUSLOGIN", "acct photo: " + acct.getPhotoUrl());


            // accounts without a profile photo have no photo URL
            MavenFlipApp.getService(0, context).authSocialLogin(MavenFlipApp.API_KEY
                    , name, email, "Google", photo != null ? photo.toString() : null).enqueue(new Callback<LoginDialogSplash.MavenSocialResponse>() {

                // Unlike the password path there is no progress dialog to dismiss and no config
                // entries are written here.
                @Override
                public void onResponse(Response<LoginDialogSplash.MavenSocialResponse> response, Retrofit retrofit) {
                    // an error status has no body: the login failed
                    if (response.body() == null) {
                        // The return is needed, otherwise the body reads below would run on null.
                        onFailure(new Exception("status " + response.code()));
                        return;
                    }
                    Log.d("GOGLEPLUSLOGIN", "response ts:" + response.body().toString());
                    Log.d("GOGLEPLUSLOGIN", "response ts:" + response.body().getStatus());
                    Log.d("GOGLEPLUSLOGIN", "response ts:" + response.body().getEmail());
                    Log.d("GOGLEPLUSLOGIN", "response ts:" + response.body().getName());
                    Log.d("GOGLEPLUSLOGIN", "response ts:" + response.body().getType());
                    // No id is copied from the social response, so the session stores the User's
                    // default id.
                    final User user = new User();
                    user.setName(response.body().getName());
                    user.setEmail(response.body().getEmail());
                    user.setToken(response.body().getToken());
                    user.setType(response.body().getType());
                    user.setAvatar(response.body().getAvatar());
                    user.setStatus(response.body().getStatus());
                    datasource.createUser(user);

                    LoginUser lUser = new LoginUser(true, "", user.getToken(),
                            user.getEmail(), user.getName(), "");

                    ((MavenFlipApp) context.getApplicationContext())
                            .saveLoginUser(lUser);
                    // Create login session
                    createLoginSession(user);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Google")
                            .setLabel("User: " + user.getName())
                            .build());

                    // Started through the application context with NEW_TASK; no current activity
                    // is finished on this path.
                    Intent i = new Intent(context, PosSplashActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Usuario", user);
                    context.getApplicationContext()
                            .startActivity(i);


                }

                // Only a toast; the signed-in Google account is left as is.
                @Override
                public void onFailure(Throwable t) {
                    Log.d("GOGLEPLUSLOGIN", "onMavenFailure: " + t.toString());
                    Toast.makeText(context, "não foi possível autenticar sua conta, verifique " +
                            "sua conexão com a internet", Toast.LENGTH_SHORT).show();
                }
            });


        } else {
            // The sign-in result reported failure, so no session is created.
            Log.d("GOGLEPLUSLOGIN", "isFail:" + result.isSuccess());
        }
    }

    /**
     * Returns the id of the last label named "GoogleAnalyticsApp" (any case), because the loop
     * does not break. If no label supplies one it returns the R.string.GA value, and if that is
     * empty too it returns "fail". For example, with no matching label and an empty resource the
     * result is "fail" and callers use the default tracker.
     */
    public String getGA() {
        String analystic = "";
        String mavenGa = context.getString(R.string.GA);

        for (Labels label : datasource.getAllLabels()) {
            if (label.getName().equalsIgnoreCase("GoogleAnalyticsApp")) {
                analystic = label.getValue();
            }
        }
        if (!analystic.equalsIgnoreCase("")) {
            return analystic;
        } else if (analystic.equalsIgnoreCase("") && !mavenGa.equalsIgnoreCase("")) {
            return mavenGa;
        } else {
            return "fail";
        }
    }

    /***
     * Limpa a session de login
     * */

    public void logoutUser(AppCompatActivity context) {
        // clearing all data from Shared Preferences
        editor.clear();
        // clear then commit removes every key in the file, IS_LOGIN included, so isLoggedIn
        // returns false and getUserDetails returns an empty user.
        editor.commit();
        ((MavenFlipApp) context.getApplicationContext()).clearLoginUser();
        // Facebook's LoginManager session is closed alongside the app's own.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
        // The Twitter session is cleared only when one is active.
        if (Twitter.getSessionManager().getActiveSession() != null) {
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();
        }
        // signOut returns a pending result that is not awaited; any exception is printed and
        // logout carries on.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                try {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


    }

    /***
     * Verifica o status de login
     *
     * @return boolean com o login
     */

    public boolean isLoggedIn() {
        // An absent key yields false, so a fresh install or a cleared file counts as logged out.
        return pref.getBoolean(IS_LOGIN, false);
    }

}
