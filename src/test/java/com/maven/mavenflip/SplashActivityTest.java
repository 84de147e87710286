package com.maven.mavenflip;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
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
        backend.on("/api/labels", "[{\"name\":\"TipoAcesso\",\"value\":\"L\"},{\"name\":\"tipobloqueio\",\"value\":\"E\"}]");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final MavenFlipApp app = (MavenFlipApp) splash.getApplication();

        TestBackend.waitFor(() -> app.getDatasourcereadonly().doesLabelExists("tipobloqueio"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("L", splash.getTipoAcesso(app.getDatasourcereadonly().getAllLabels()));
    }
}
