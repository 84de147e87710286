/*
 * Covers password login, social sign-in, token checks and the analytics id around NewsActivity and
 * SessionManager, against a local MockWebServer. The backend answers the menu and article list
 * requests with empty content so the news screen can load, and it counts each /api/authToken
 * request in tokenChecks. Login goes through the news fragment's must-login dialog, whose positive
 * button opens LoginDialogSplash. Results are read from stored config, the session, toasts,
 * dialogs and started activities, and the form bodies that were sent are read back with
 * takeRequest.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.PosSplashActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.TestBackend;
import com.maven.mavenflip.model.User;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.fragment.NewsFragment;
import com.maven.noticias.model.Labels;
import com.maven.noticias.util.AnalyticsApplication;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;
import com.twitter.sdk.android.Twitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * An empty page that is both first and last, so the article lists load with nothing in them.
     */
    private static final String PAGE = "{\"content\":[],\"totalElements\":0,\"totalPages\":0,\"first\":true,\"last\":true}";
    private final AtomicInteger tokenChecks = new AtomicInteger();
    private TestBackend backend;
    private MavenFlipApp app;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Each token request is counted here and then passed on to the path-based answers,
                // so tests can count the retries.
                if (r.getPath().startsWith("/api/authToken")) tokenChecks.incrementAndGet();
                return super.dispatch(r);
            }
        }.on("/api/menu", "[]").on("/api/articles/tag", PAGE).on("/api/articles/new", PAGE);
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    private static NewsActivity news() {
        return Robolectric.buildActivity(NewsActivity.class).setup().get();
    }

    /** The news grid's must_login dialog, its login button, and the login dialog it adds. */
    private static LoginDialogSplash openLogin(NewsActivity activity) {
        ((NewsFragment) activity.getSupportFragmentManager().findFragmentByTag("news")).buildDialog(R.string.must_login);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login dialog is found by the string form of its layout id, the tag it is added
        // under.
        return (LoginDialogSplash) activity.getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash));
    }

    private static void login(LoginDialogSplash dialog, String user, String pass) {
        ((EditText) dialog.getView().findViewById(R.id.editLogin)).setText(user);
        ((EditText) dialog.getView().findViewById(R.id.editPassword)).setText(pass);
        // getmLogin returns the login button; clicking it submits the fields entered above.
        dialog.getmLogin().performClick();
    }

    /** The body of the first request received whose path starts with the prefix. */
    private String body(String prefix) throws InterruptedException {
        RecordedRequest r;
        // takeRequest blocks until a request arrives, so earlier requests to other paths, such as
        // the menu and articles, are taken and skipped.
        do r = backend.server.takeRequest(); while (!r.getPath().startsWith(prefix));
        return r.getBody().readUtf8();
    }

    @Test
    public void loginFromTheMustLoginDialogStoresTheSessionAndGoesOn() throws Exception {
        backend.on("/api/auth", "{\"id\":102,\"name\":\"Maria Souza\",\"email\":\"maria@exemplo.com.br\",\"token\":\"tok-102-a\","
                + "\"lastLogin\":\"2026-12-01 10:00:00\",\"type\":\"LEITOR\",\"avatar\":\"\",\"status\":\"success\"}");
        // An analytics label makes the tracker use this id, so its hits can be read back below.
        app.getDatasourceWrite().saveLabel(new Labels("GoogleAnalyticsApp", "UA-13"));
        NewsActivity activity = news();
        LoginDialogSplash dialog = openLogin(activity);
        // An empty password is expected to be rejected on the device with the fill-fields toast.
        login(dialog, "maria", "");
        assertEquals(app.getString(R.string.login_fill_fields), ShadowToast.getTextOfLatestToast());
        login(dialog, "maria", "maria2026");
        TestBackend.waitFor(activity::isFinishing);
        // The credentials go form-encoded in the body of a request whose path begins /api/auth?,
        // so body stops there and not at /api/authSocialLogin.
        assertEquals("user=maria&pass=maria2026", body("/api/auth?"));

        // A successful login is expected to store the login flag, the user, the password and the
        // email from the answer, plus a last-login value.
        assertEquals("TRUE", app.getDatasourcereadonly().getConfig("LOGIN"));
        assertEquals("maria", app.getDatasourcereadonly().getConfig("USER"));
        assertEquals("maria2026", app.getDatasourcereadonly().getConfig("PASSWORD"));
        assertEquals("maria@exemplo.com.br", app.getDatasourcereadonly().getConfig("EMAIL"));
        assertFalse(app.getDatasourcereadonly().getConfig("LAST_LOGIN").isEmpty());
        assertEquals("tok-102-a", activity.session.getUserDetails().getToken());
        assertEquals("Maria Souza", ((TextView) activity.findViewById(br.com.lancamentos.R.id.user_bar)).getText().toString());
        // The last hit of the tracker for that id is expected to carry the user's name in its
        // event label.
        List<Map<String, String>> hits = new AnalyticsApplication().getAppTracker("UA-13").getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("User: Maria Souza", hit.get("&el"));
        // PosSplashActivity is expected next, with the answered user, id 102, serialized under
        // Usuario.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PosSplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, ((User) next.getSerializableExtra("Usuario")).getId());
    }

    private static void signInWithGoogle(NewsActivity activity, LoginDialogSplash dialog) {
        dialog.getView().findViewById(R.id.btnGoogle).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("email", "ana@gmail.com")
                .putExtra("displayName", "Ana Lima").putExtra("photoUrl", "http://x/a.png"));
    }

    @Test
    public void unknownUserFreesTheButtonAndGoogleSignInLogsIn() throws Exception {
        NewsActivity activity = news();
        LoginDialogSplash dialog = openLogin(activity);
        // an error status, then no answer: the wait ends with a message and the button works again
        for (MockResponse failed : new MockResponse[]{new MockResponse().setResponseCode(500),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)}) {
            backend.on("/api/auth", failed);
            ShadowToast.reset();
            login(dialog, "leitor", "certa");
            TestBackend.waitFor(() -> dialog.getmLogin().hasOnClickListeners());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("não foi possível autenticar"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        // An answer with id 0 means the user was not found; the social endpoint is set to fail for
        // the sign-in that follows.
        backend.on("/api/auth", "{\"id\":0}").on("/api/authSocialLogin", new MockResponse().setResponseCode(500));
        login(dialog, "leitor", "errada");
        // The listener is removed while the request runs, so further taps send nothing, and it is
        // restored once the answer arrives.
        assertFalse(dialog.getmLogin().hasOnClickListeners());
        TestBackend.waitFor(() -> "Usuário não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.getmLogin().hasOnClickListeners());
        assertFalse(activity.session.isLoggedIn());

        // signInWithGoogle fakes the sign-in activity's result with an email, a display name and a
        // photo URL.
        signInWithGoogle(activity, dialog); // the service fails: a message, nobody logged in
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("não foi possível autenticar"));
        assertFalse(activity.session.isLoggedIn());
        backend.on("/api/authSocialLogin", "{\"status\":\"success\",\"email\":\"ana@gmail.com\","
                + "\"name\":\"Ana Lima\",\"type\":\"LEITOR\",\"token\":\"social-7-b\",\"avatar\":\"http://x/a.png\"}");
        signInWithGoogle(activity, openLogin(activity));
        TestBackend.waitFor(activity.session::isLoggedIn);
        assertEquals("social-7-b", activity.session.getUserDetails().getToken());
        // The social fields are sent form-encoded with percent escapes, for example space as %20,
        // @ as %40, and colon and slash as %3A and %2F, along with type Google.
        assertEquals("name=Ana%20Lima&email=ana%40gmail.com&type=Google&photoUrl=http%3A%2F%2Fx%2Fa.png", body("/api/authSocialLogin"));
        assertEquals(PosSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenLogsOutAndFailedChecksRetry() throws Exception {
        SessionManager session = new SessionManager(app);
        User user = new User();
        user.setId(101);
        user.setName("Leitor Teste");
        user.setToken("tok-101-old");
        // A stored session, the LOGIN flag and an active Twitter session make the news screen
        // check the token, and give the logout below something to clear.
        session.createLoginSession(user);
        app.getDatasourceWrite().setConfig("LOGIN", "TRUE");
        Twitter.getSessionManager().setActiveSession(new Twitter.Session("leitor"));

        // An HTML answer can't be read as a token result; the checks are expected to stop at four
        // and the session to stay.
        backend.on("/api/authToken", "<html>erro</html>");
        news();
        TestBackend.waitFor(() -> tokenChecks.get() >= 4);
        // The 300 ms pause and the idle give any further retry a chance to arrive before the count
        // is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tokenChecks.get());
        assertTrue(session.isLoggedIn());

        // An expired status is expected to bring up an alert with the expiry message, while the
        // user bar still shows the stored name.
        backend.on("/api/authToken", "{\"id\":0,\"token\":\"tok-101-old\",\"status\":\"expired\"}");
        TextView userBar = news().findViewById(br.com.lancamentos.R.id.user_bar);
        assertEquals("Leitor Teste", userBar.getText().toString());
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals("Sua sessão expirou.", ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) expired).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLoggedIn());
        assertEquals("", app.getDatasourcereadonly().getConfig("LOGIN"));
        assertNull(Twitter.getSessionManager().getActiveSession());
        assertEquals(app.getString(br.com.lancamentos.R.string.visitante), userBar.getText().toString());
    }

    @Test
    public void analyticsIdComesFromTheLabelElseTheResource() {
        // With no label stored, the id is expected to come from the GA string resource.
        assertEquals("UA-00000000-1", new SessionManager(app).getGA());
        app.getDatasourceWrite().saveLabel(new Labels("GoogleAnalyticsApp", "UA-2"));
        assertEquals("UA-2", new SessionManager(app).getGA());
        // An empty label is treated as missing, so the resource is used instead.
        app.getDatasourceWrite().saveLabel(new Labels("GoogleAnalyticsApp", ""));
        final Resources res = app.getResources();
        // The wrapped context returns an empty GA resource, so with both sources empty getGA is
        // expected to answer "fail".
        SessionManager noGa = new SessionManager(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.GA ? "" : super.getString(id);
                    }
                };
            }
        });
        assertEquals("fail", noGa.getGA());
    }
}
