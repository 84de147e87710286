/*
 * Covers the splash flow: labels are fetched from /api/labels, then the app goes to the tutorial
 * or, if it was already read, through PosSplashActivity to NewsActivity. Each test gets a fresh
 * TestBackend, and idle(ms) lets that much delay pass so the splash's timed start fires. posSplash
 * diverts AsyncTask execution into a list, so update tasks are counted rather than run. The cases
 * are a first run, a logged-in start from a push, retries on a failing service, and offline starts
 * decided by the stored TipoAcesso.
 */
package com.maven.mavenflip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.maven.noticias.NewsActivity;
import com.maven.noticias.model.Labels;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static com.maven.mavenflip.TestBackend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void labelsFromTheServiceLeadToTheTutorialOnFirstRun() throws Exception {
        // Two labels; with TipoAcesso L and no tutorial read yet, the splash is expected to go to
        // the tutorial.
        backend.on("/api/labels", "[{\"name\":\"TipoAcesso\",\"value\":\"L\"},{\"name\":\"tipobloqueio\",\"value\":\"E\"}]");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final MavenFlipApp app = (MavenFlipApp) splash.getApplication();

        // Waits until the second label is stored, then lets the splash delay run out.
        TestBackend.waitFor(() -> app.getDatasourcereadonly().doesLabelExists("tipobloqueio"));
        idle(3000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // getTipoAcesso must pick the TipoAcesso value out of the stored labels.
        assertEquals("L", splash.getTipoAcesso(app.getDatasourcereadonly().getAllLabels()));
    }

    private static String next(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Consumes the next started intent; null when nothing was started.
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Receives the AsyncTask runnables diverted by posSplash; they never run, so the size counts
     * how many were started.
     */
    private final List<Runnable> updates = new ArrayList<>();

    /** Opens PosSplash as the given screen started it; it opens the news screen. */
    private void posSplash(android.app.Activity from) {
        // From here on AsyncTasks of this test are queued in updates instead of executing.
        ShadowPausedAsyncTask.overrideExecutor(updates::add);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PosSplashActivity.class.getName(), started.getComponent().getClassName());
        // PosSplashActivity built with the started intent must go straight on to NewsActivity.
        assertEquals(NewsActivity.class.getName(), next(Robolectric.buildActivity(PosSplashActivity.class, started).setup().get()));
    }

    @Test
    public void leavingTheTutorialRecordsItAndPosSplashOpensTheNewsStartingTheUpdateOnce() throws Exception {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // next then skip; skipping must store TUTORIAL_READ as the string "true".
        tutorial.findViewById(R.id.tutorial_next).performClick();
        tutorial.findViewById(R.id.tutorial_skip).performClick();
        assertEquals("true", tutorial.App.getDatasourcereadonly().getConfig("TUTORIAL_READ"));
        posSplash(tutorial);
        // A second PosSplash without that intent still opens the news but starts no further
        // update, so updates stays at 1.
        assertEquals(NewsActivity.class.getName(), next(Robolectric.buildActivity(PosSplashActivity.class).setup().get()));
        assertEquals(1, updates.size());
    }

    @Test
    public void aLoggedInSessionSkipsTheRequestRecordsThePushAndOpensPosSplashAfterTheDelay() throws Exception {
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // A stored logged-in flag and a read tutorial make the splash skip the labels request, as
        // the zero request count at the end shows.
        app.getSharedPreferences("loginprefs", 0).edit().putBoolean("IsLoggedIn", true).commit();
        app.getDatasourceWrite().setConfig("TUTORIAL_READ", "true");
        // A stale push URL; the new push carries message, cd and ed but no url, and the URL is
        // expected to become empty.
        app.openUrlFromPush = "http://127.0.0.1:8089/old";
        Intent push = new Intent(app, SplashActivity.class).putExtra("message", "Nova edição").putExtra("cd", "REV").putExtra("ed", "102");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        assertTrue(MavenFlipApp.OPENAPPFROMPUSH);
        assertEquals("REV|102|", app.openCdFromPush + "|" + app.openEdFromPush + "|" + app.openUrlFromPush);
        // At 1900 ms nothing has started yet.
        idle(1900);
        assertNull(next(splash));
        // After 100 ms more, 2000 ms in all, PosSplash must have been started.
        idle(100);
        posSplash(splash);
        assertEquals(1, updates.size()); // each app start updates the catalogue
        assertEquals(0, backend.server.getRequestCount());
    }

    @Test
    public void aFailingServiceIsTriedFourTimesThenTheNoticeRetriesANewRound() throws Exception {
        // Every labels request is cut off after being read, so each attempt fails.
        backend.on("/api/labels", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Four attempts in all before the notice appears.
        assertEquals(4, backend.server.getRequestCount());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("Serviço indisponível"));

        backend.on("/api/labels", "[{\"name\":\"GoogleAnalyticsApp\",\"value\":\"UA-1\"},{\"name\":\"TipoAcesso\",\"value\":\"R\"}]");
        // The positive button starts one more round, the fifth request, which now succeeds.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> splash.App.getDatasourcereadonly().doesLabelExists("TipoAcesso"));
        idle(2000);
        // With labels stored, the first run goes to the tutorial even with TipoAcesso R.
        assertEquals(TutorialActivity.class.getName(), next(splash));
        assertEquals(5, backend.server.getRequestCount());

        // an error status, or labels without TipoAcesso, show the notice instead of leaving the splash up
        for (MockResponse answer : new MockResponse[]{new MockResponse().setResponseCode(500),
                new MockResponse().setBody("[{\"name\":\"tipobloqueio\",\"value\":\"E\"}]")}) {
            backend.on("/api/labels", answer);
            // Reset so the wait below sees only a dialog from the new splash.
            ShadowDialog.reset();
            Robolectric.buildActivity(SplashActivity.class).setup();
            TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        }
    }

    @Test
    public void offlineTheStoredTipoAcessoDecides() throws Exception {
        // With the backend down, the labels request fails and the stored label decides.
        backend.shutdown();
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        app.getDatasourceWrite().saveLabel(new Labels("TipoAcesso", "L"));
        SplashActivity started = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waiting on the field ensures the stored TipoAcesso was loaded before the delay runs.
        TestBackend.waitFor(() -> "L".equals(started.tipoacesso));
        idle(2000);
        assertEquals(TutorialActivity.class.getName(), next(started));
        // L lets the app continue offline without any notice.
        assertNull(ShadowDialog.getLatestDialog());

        app.getDatasourceWrite().saveLabel(new Labels("TipoAcesso", "R"));
        // No active network plus a stored R makes the splash show the connection-needed notice.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("É necessário estar conectado"));
        idle(2000);
        // The refused splash starts nothing even after the delay has passed.
        assertNull(next(refused));
    }
}
