/*
 * Runs RegistrationService under Robolectric against TestBackend and checks the /flip/push request
 * and what is stored in default SharedPreferences and the Repository config. setUp takes the
 * service intent the app started at launch and counts "registration_completed" local broadcasts.
 * run starts the service with that intent and waits until the count grows. The cases are a first
 * registration, a repeat that sends nothing, a resend when DEVICE_ID is empty, and a run with the
 * backend shut down.
 */
package co.mobiwise.fastgcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.TestBackend;
import com.maven.mavenflip.db.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceTest {
    private final MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
    private final Repository db = app.getDatasourcereadonly();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private TestBackend backend;
    private Intent started;
    private int completed;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
        // The application already started the service when it was created; this intent is reused
        // for every run.
        started = shadowOf(app).getNextStartedService();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed++;
            }
        }, new IntentFilter("registration_completed"));
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    private void run() throws Exception {
        // Taking the count first makes the wait end only on a broadcast from this run.
        int before = completed;
        Robolectric.buildIntentService(RegistrationService.class, started).create().startCommand(0, 1);
        TestBackend.waitFor(() -> completed > before);
    }

    @Test
    public void theAppsRegistrationSendsANewTokenOnceAndStoresIt() throws Exception {
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        // The push endpoint answers "7" plus a newline, which is expected to end up stored as
        // DEVICE_ID.
        backend.on("/flip/push", "7\n");
        run();
        String token = prefs.getString("token", "");
        assertTrue(prefs.getBoolean("has_token", false));
        // Example: a stored token T and device answer 7 must give "T|7" from REG_ID and DEVICE_ID.
        assertEquals(token + "|7", db.getConfig("REG_ID") + "|" + db.getConfig("DEVICE_ID"));
        assertTrue(backend.server.takeRequest().getPath().startsWith("/flip/push?regId=" + token + "&device="));

        // Same token with a device id already stored: no new request, so the server count stays 1.
        run();
        assertEquals(1, backend.server.getRequestCount());

        // the same token without a device id is sent again; an empty answer is a failure
        db.setConfig("DEVICE_ID", "");
        backend.on("/flip/push", "");
        run();
        assertEquals(2, backend.server.getRequestCount());
        assertFalse(prefs.getBoolean("has_token", true));
    }

    @Test
    public void offlineANewTokenIsNotRecordedAsSent() throws Exception {
        // Shutting down first makes the push request fail.
        backend.shutdown();
        db.setConfig("REG_ID", "old-token");
        db.setConfig("DEVICE_ID", "7");
        run();
        assertFalse(prefs.getBoolean("has_token", true));
        assertEquals("old-token", db.getConfig("REG_ID"));
        // A fresh token is still generated and kept in prefs although REG_ID keeps the old one and
        // has_token is false.
        assertEquals(36, prefs.getString("token", "").length());
    }
}
