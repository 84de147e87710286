/*
 * Drives VideoActivity under Robolectric through local-file playback, streamed playback and
 * hand-off to the video app. The play helper registers a ShadowMediaPlayer create listener that
 * stores the new player's shadow in media and forces its reported video size. It then launches the
 * activity with the extras it reads, fires surfaceCreated by hand and runs the main looper so
 * preparation can finish. Each test sets screen qualifiers before calling play, because the
 * surface size asserted afterwards is computed from the screen and the forced video size.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private ShadowMediaPlayer media;

    /**
     * The listener must be registered before the activity builds its player; media only holds the
     * latest player, so each later play call replaces it.
     */
    private ActivityController<VideoActivity> play(int online, String href, final int w, final int h) {
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            media = s;
            ReflectionHelpers.setField(s, "videoWidth", w);
            ReflectionHelpers.setField(s, "videoHeight", h);
        });
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("id_video", 7)
                .putExtra("cd", "REV").putExtra("ed", "102").putExtra("online", online)
                .putExtra("href", href).putExtra("video_id", "abc");
        // Robolectric never creates a real surface, so without the callbacks below the activity
        // would never get surfaceCreated; the 100 ms idle lets the 50 ms preparation delay used by
        // the offline test pass.
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, i).setup();
        SurfaceView sv = c.get().findViewById(R.id.surfaceViewFrame);
        if (sv != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return c;
    }

    private static ViewGroup.LayoutParams surface(VideoActivity a) {
        return a.findViewById(R.id.surfaceViewFrame).getLayoutParams();
    }

    @Test
    public void offlineFilePlaysWithControllerWakeLockAndClosesAtTheEnd() {
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
        // The expected path joins the files directory with the cd, ed and id_video extras that
        // play passes, and online 0 selects this local file.
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/REV/102/v/7";
        // The MediaInfo gives this data source a 10000 ms duration and a 50 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(10000, 50));
        ActivityController<VideoActivity> c = play(0, "", 1920, 1080);
        VideoActivity a = c.get();
        assertTrue(media.isReallyPlaying());
        assertEquals(DataSource.toDataSource(path), media.getDataSource());
        // The width fills the 1080 dp screen, and the height keeps the 1920 by 1080 ratio: 1080 *
        // 1080 / 1920 = 607.5, expected as 607.
        assertEquals(1080, surface(a).width);
        assertEquals(607, surface(a).height);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // back from the background: a new surface only gets the display, playback goes on
        SurfaceView sv = a.findViewById(R.id.surfaceViewFrame);
        SurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        // ASSERT makes any call made in a wrong player state fail the test, so recreating the
        // surface must not reset or re-prepare the player.
        media.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        a.surfaceDestroyed(holder);
        a.surfaceCreated(holder);
        assertTrue(media.isReallyPlaying());

        // The first tap shows the media controller as the container's second child, and the second
        // tap hides it again.
        sv.performClick();
        ViewGroup container = a.findViewById(R.id.videoSurfaceContainer);
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(1).isShown());
        sv.performClick();
        assertFalse(container.getChildAt(1).isShown());

        a.pause();
        assertFalse(a.isPlaying());
        a.seekTo(4000);
        a.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A seek to 4000 followed by 1000 ms of playback gives about 5000, within 100 ms.
        assertEquals(5000, a.getCurrentPosition(), 100);

        // Six more seconds pass the 10000 ms duration, so completion closes the activity;
        // destroying it must then release the wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(a.isFinishing());
        c.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void onlineHrefPlaysLetterboxed() {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        String href = "http://127.0.0.1:8089/files/v.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(href), new MediaInfo(10000, 0));
        VideoActivity a = play(1, href, 640, 480).get();
        assertTrue(media.isReallyPlaying());
        // A 640 by 480 video on a 1920 by 1080 screen is limited by the height: it gets 1080 * 640
        // / 480 = 1440 wide and 1080 tall.
        assertEquals(1440, surface(a).width);
        assertEquals(1080, surface(a).height);

        // a video that can't be opened says so and closes
        a = play(1, "http://127.0.0.1:8089/files/missing.mp4", 640, 480).get();
        assertEquals("Não foi possível abrir o vídeo", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void youtubeHrefGoesToTheStoreOrToThePlayerAndCloses() {
        String yt = "https://www.youtube.com/watch?v=abc";
        // With no video app installed and checkActivities off, the market URI for the app is
        // expected as the started activity.
        VideoActivity a = play(1, yt, 0, 0).get();
        assertTrue(a.isFinishing());
        assertEquals("market://details?id=com.google.android.youtube",
                shadowOf(a).getNextStartedActivity().getDataString());
        String web = "https://play.google.com/store/apps/details?id=com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // checkActivities(true) makes starting an intent that no activity resolves fail, so only
        // the web store page registered above can be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a = play(1, yt, 0, 0).get();
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        PackageInfo yApp = new PackageInfo();
        yApp.packageName = "com.google.android.youtube";
        // Once the video app's package is installed, the activity is expected to hand over the
        // video_id extra in lightbox mode and finish.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(yApp);
        a = play(1, yt, 0, 0).get();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals("abc", player.getStringExtra("video_id"));
        assertTrue(player.getBooleanExtra("lightbox_mode", false));
        assertTrue(a.isFinishing());

        // In landscape, lightbox_mode is expected to be false; the getter's default of true makes
        // a missing extra fail the check.
        RuntimeEnvironment.setQualifiers("+land");
        a = play(1, yt, 0, 0).get();
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("lightbox_mode", true));
    }
}
