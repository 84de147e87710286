/*
 * Plays one video for the app. An online YouTube link goes to the YouTube standalone player, and
 * this activity then finishes. Anything else plays in a MediaPlayer drawn on a SurfaceView. Its
 * source is the href URL when online, or the downloaded file under filesDir/cd/ed/v/id_video. The
 * calls run in a fixed order: onCreate sets the data source, surfaceCreated attaches the display
 * and starts async preparation, and onPrepared starts playback, sizes the surface and takes a wake
 * lock. onCompletion finishes the activity, and onDestroy releases the player and the lock. The
 * class also backs VideoControllerView's MediaPlayerControl by delegating to the same player.
 */
package com.maven.mavenflip;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.VideoControllerView;

import java.util.Timer;

public class VideoActivity extends MavenFlipBaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, VideoControllerView.MediaPlayerControl {
    private static final String TAG = "VideoPlayer";
    private String path;
    private String href;
    private String video_id;
    private int id_video;
    private String cd;
    private String ed;
    /**
     * Replaced in onCreate for local or non-YouTube playback; every later call goes to that
     * replacement.
     */
    private MediaPlayer player = new MediaPlayer();
    private VideoControllerView controller;
    private Timer updateTimer;

    /**
     * Static, so one lock is shared by all instances of this activity; wakeLock always releases
     * the previous one before taking a new one.
     */
    private static PowerManager.WakeLock wakeLock;

    private SurfaceView surfaceViewFrame;
    private SurfaceHolder holder;
    private boolean hasActiveHolder;
    private boolean online;
    /**
     * Guards prepareAsync so it runs at most once per player.
     */
    private boolean prepareStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible; the wake lock taken later only keeps
        // the CPU awake.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Bundle extras = getIntent().getExtras();

        id_video = extras.getInt("id_video");
        cd = extras.getString("cd");
        ed = extras.getString("ed");
        // Extras carry online as an int, where 1 means stream from href.
        online = extras.getInt("online")==1;
        href = extras.getString("href");
        video_id = extras.getString("video_id");
        if (online && href.contains(".youtu")) {

            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
            if (result.equals(YouTubeInitializationResult.SUCCESS)) {
                Log.d("maven", "Video player = "+video_id);
                // The last argument is lightbox mode. A display wider than tall gets false, a
                // full-screen player; a portrait display gets true. Both start at 0 ms with
                // autoplay.
                if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight()) {
                    startActivity(YouTubeStandalonePlayer.createVideoIntent(this,getResources().getString(R.string.google_play_API_key),video_id,0, true,false));
                } else {
                    startActivity(YouTubeStandalonePlayer.createVideoIntent(this,getResources().getString(R.string.google_play_API_key),video_id,0, true,true));

                }
            } else {
                Toast.makeText(this, "É necessária a última versão do YouTube para continuar", Toast.LENGTH_LONG).show();

                try {
                    // Tries the Play Store app first; with no handler for the market scheme it
                    // falls back to the store web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                }
            }

            finish();
        } else {


            setContentView(R.layout.activity_video);

            // Example: with cd "12", ed "34" and id_video 5 the file is <filesDir>/12/34/v/5.
            path = getApplicationContext().getFilesDir() + "/" + cd + "/" + ed + "/v/" + id_video;


            surfaceViewFrame = (SurfaceView)findViewById(R.id.surfaceViewFrame);
            holder = surfaceViewFrame.getHolder();
            holder.addCallback(this);


            // The player made at field initialization is released and replaced by a fresh instance
            // before any source is set.
            player.release();
            player = new MediaPlayer();
            controller = new VideoControllerView(this);


            surfaceViewFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() ==  surfaceViewFrame.getId()) {
                        if (controller.isShowing()) {
                            controller.hide();
                        } else {
                            controller.show();
                        }
                    }
                }
            });

            // A source that can't be set shows a toast and finishes. Listeners are still attached,
            // but surfaceCreated skips preparation while the activity is finishing.
            try {
                if (online) {
                    player.setDataSource(href);
                } else {
                    player.setDataSource(path);
                }
            } catch (Exception e) {
                Log.e("erro ", e.getMessage());
                Toast.makeText(this, "Não foi possível abrir o vídeo", Toast.LENGTH_LONG).show();
                finish();
            }
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		// The display must be attached before preparing so the frames render to this surface.
		// Playback starts in onPrepared. A surface created again, when the app comes back, only gets
		// the display: the player is prepared once, and not when its video could not be opened.
		player.setDisplay(holder);
		// The player is prepared only once; later surface callbacks only re-attach the display.
		if (!prepareStarted && !isFinishing()) {
			prepareStarted = true;
			player.prepareAsync();
		}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasActiveHolder = false;
    }

    /**
     * Runs after prepareAsync completes. Only then are the video dimensions known for resizing,
     * and the controller is bound and anchored.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout)findViewById(R.id.videoSurfaceContainer));
        player.start();
        resizeVideoViewport();
        wakeLock();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        resizeVideoViewport();
    }

    /**
     * Fits the video inside the display at its aspect ratio. Example: 1920x1080 video (1.78) on a
     * 1080x1920 portrait screen (0.56) is wider, so it becomes 1080 wide by 607 high. A 4:3 video
     * (1.33) on a 1920x1200 screen (1.6) becomes 1600x1200. Called again on rotation, it also
     * restarts playback if the player is not playing.
     */
    private void resizeVideoViewport() {
        float videoProportion = (float)player.getVideoWidth() / (float)player.getVideoHeight();
        int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();

        float screenProportion = (float)screenWidth / (float)screenHeight;

        ViewGroup.LayoutParams lp = surfaceViewFrame.getLayoutParams();

        // Fit the video inside the screen keeping its aspect ratio
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int)((float)screenWidth / videoProportion);
        } else {
            lp.width = (int)(videoProportion * (float)screenHeight);
            lp.height = screenHeight;
        }
        surfaceViewFrame.setLayoutParams(lp);

        if (!player.isPlaying())
            player.start();


        surfaceViewFrame.setClickable(true);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        controller.show();
        // Returning false leaves the touch unconsumed after showing the controls.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        if(updateTimer != null) {
            updateTimer.cancel();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops only if playing, then releases the player and the shared wake lock whenever the
        // activity is destroyed.
        super.onDestroy();

                if(player.isPlaying()) {
                    player.stop();
                }
                player.release();

        releaseLock();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Any exception from the player, such as a query in a state where it isn't allowed, is
        // reported as not playing.
        try {
            return player.isPlaying();
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        player.start();
    }

    /**
     * Buffering progress is not reported; the controller always receives 0.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * No full-screen switch happens here; the call only renews the wake lock.
     */
    @Override
    public void toggleFullScreen() {
        wakeLock();

    }

    /**
     * Takes a partial wake lock so the CPU keeps running during playback; any failure to create or
     * acquire it is ignored and playback continues.
     */
    private void wakeLock() {

        try{
            releaseLock();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "no sleep");
            wakeLock.acquire();
        }catch(Exception ex){

        }
    }

    /**
     * Exceptions from releasing are ignored, so a lock that is already released does not crash
     * onDestroy or wakeLock.
     */
    private void releaseLock() {
        try{
            if(wakeLock != null){
                wakeLock.release();
            }
        }catch(Exception ex){

        }
    }

}
