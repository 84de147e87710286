// Local stand-in for the SmartAdServer SDK (SASAdView): no ad is fetched or drawn. An ad request shows the
// loader view, then completes on the main looper with an empty SASAdElement so the app's banner code runs.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

/**
 * No timeout is applied and adLoadingFailed is never called: every request completes on the main
 * looper with an empty SASAdElement, and the master flag is ignored, whereas the SmartAdServer SDK
 * fetches a real ad, enforces the loading timeout and reports failures.
 */
public class SASAdView extends FrameLayout {
    private static boolean logging;
    private static int defaultTimeout = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View loaderView;
    private boolean destroyed;

    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement element);

        void adLoadingFailed(Exception e);
    }

    public SASAdView(Context context) {
        super(context);
    }

    public SASAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void enableLogging() {
        logging = true;
    }

    public static void setDefaultAdLoadingTimeout(int millis) {
        defaultTimeout = millis;
    }

    public void setLoaderView(View view) {
        if (loaderView != null && loaderView.getParent() == this) removeView(loaderView);
        loaderView = view;
    }

    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target) {
        loadAd(siteId, pageId, formatId, master, target, null);
    }

    public void loadAd(final int siteId, final String pageId, final int formatId, boolean master,
                       final String target, final AdResponseHandler handler) {
        if (logging) {
            Log.d("SASAdView", "loadAd site=" + siteId + " page=" + pageId + " format=" + formatId
                    + " target=" + target + " timeout=" + defaultTimeout);
        }
        executeOnUIThread(new Runnable() {
            public void run() {
                if (loaderView != null && loaderView.getParent() == null) addView(loaderView);
            }
        });
        mainHandler.post(new Runnable() {
            public void run() {
                if (destroyed) return;
                if (loaderView != null) removeView(loaderView);
                if (handler != null) handler.adLoadingCompleted(new SASAdElement(siteId, pageId, formatId, target));
            }
        });
    }

    public void executeOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mainHandler.post(runnable);
    }

    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    /** The empty ad has nothing to close, so no key is consumed. */
    public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }
}
