/*
 * Shows and hides a dimmed spinner overlay that is found or created inside the activity's
 * android.R.id.content view. Both public methods post their work to the UI thread, so callers on
 * any thread are served in posting order. The nesting count lives in the overlay's tag as an
 * Integer, read through count.
 */
package com.maven.noticias.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import br.com.lancamentos.R;

/**
 * Indeterminate progress overlay over an activity's content that swallows touches. Nested calls
 * are counted: the overlay goes away when every blockScreen has had its unblockScreen. The overlay
 * (and its count) belongs to the activity, so every loader of one activity shares it.
 */
public class ProgressLoader {

    private final Activity activity;

    public ProgressLoader(Activity activity) {
        this.activity = activity;
    }

    public void blockScreen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // blockScreen may create the overlay, while unblockScreen never does, since there
                // is nothing to hide when it does not exist.
                FrameLayout overlay = overlay(true);
                // Null when the activity has no content view yet; the call is then dropped and not
                // counted.
                if (overlay == null)
                    return;
                // Example: two blockScreen calls take the tag from 0 to 1 to 2.
                overlay.setTag(count(overlay) + 1);
                overlay.setVisibility(View.VISIBLE);
                // Raises it above content views added after it was created.
                overlay.bringToFront();
            }
        });
    }

    public void unblockScreen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout overlay = overlay(false);
                if (overlay == null)
                    return;
                // Clamped at zero so an unmatched unblock cannot go negative. Example: after two
                // blocks the count is 2; the first unblock leaves 1 and the overlay stays visible,
                // the second reaches 0 and hides it.
                int count = Math.max(0, count(overlay) - 1);
                overlay.setTag(count);
                if (count == 0)
                    overlay.setVisibility(View.GONE);
            }
        });
    }

    private static int count(View overlay) {
        // A missing tag, or a tag of any other type, counts as 0.
        return overlay.getTag() instanceof Integer ? (Integer) overlay.getTag() : 0;
    }

    private FrameLayout overlay(boolean create) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null)
            return null;
        // Looked up by id, so every loader of the same activity reuses one overlay.
        FrameLayout overlay = (FrameLayout) content.findViewById(R.id.progress_loader);
        if (overlay == null && create) {
            overlay = new FrameLayout(activity);
            overlay.setId(R.id.progress_loader);
            // Semi-transparent black, so the content stays visible underneath.
            overlay.setBackgroundColor(Color.parseColor("#55000000"));
            overlay.setClickable(true); // swallows touches
            // Starts GONE; blockScreen shows it only after counting.
            overlay.setVisibility(View.GONE);
            ProgressBar bar = new ProgressBar(activity);
            bar.setIndeterminate(true);
            overlay.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return overlay;
    }
}
