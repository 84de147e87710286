/*
 * Drives the app from SplashActivity for at most 60 seconds, stepping the main looper 100 ms at a
 * time. Each pass runs any RegistrationService the app started, builds and prints the next started
 * activity, clicks skip on the tutorial, and stops once the news screen's RecyclerView has items,
 * printing each item's category and title. show prints a screen's class name and the texts that
 * collect gathers depth-first from its decor view.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.maven.noticias.NewsActivity;
import com.maven.noticias.adapter.NewsAdapter;
import com.maven.noticias.model.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import co.mobiwise.fastgcm.RegistrationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the manifest's launcher activity against the backend stand-in
 * (java stubs/backend/Backend.java), lets the app's own flow run and prints each screen it reaches with its texts.
 * Left out of the normal test run (pom.xml); run with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Wall-clock deadline; if the news grid never fills, the loop ends and reports the last
        // screen reached.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Advances the paused main looper by 100 ms so delayed posts such as the splash timer
            // get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each started service is taken off the queue; only RegistrationService is actually
            // run, others are dropped.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && RegistrationService.class.getName().equals(service.getComponent().getClassName()))
                Robolectric.buildIntentService(RegistrationService.class, service).create().startCommand(0, 1);
            // Intents without a component are consumed and not followed.
            Intent next = shadowOf(app).getNextStartedActivity();
            // The activity is built with the started intent, so its extras reach the new screen.
            if (next != null && next.getComponent() != null)
                screen = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
            else if (screen instanceof TutorialActivity) {
                // Repeated on each pass with no new activity, until the tutorial starts the next
                // screen.
                System.out.println("-- (skips the tutorial)");
                screen.findViewById(R.id.tutorial_skip).performClick();
            } else if (screen instanceof NewsActivity) {
                // The adapter may be missing or empty while articles are loading; the loop keeps
                // polling then.
                RecyclerView grid = screen.findViewById(br.com.lancamentos.R.id.recycler_news);
                if (grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0) {
                    System.out.println("-- the news grid lists:");
                    // Assumes the grid's adapter is a NewsAdapter.
                    for (News news : ((NewsAdapter) grid.getAdapter()).getArrNews())
                        System.out.println("   [" + news.getCategory() + "] " + news.getTitle());
                    return;
                }
            }
            // Sleeps so background work such as network calls can progress between looper steps.
            Thread.sleep(50);
        }
        System.out.println("== stopped after 60 s on " + screen.getClass().getSimpleName());
    }

    private static Activity show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getName());
        for (String text : texts)
            System.out.println("   " + text);
        return screen;
    }

    private static void collect(View view, List<String> texts) {
        // A non-visible view's whole subtree is skipped, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only non-empty texts are kept, with newlines flattened so each prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        // Depth-first, so texts appear in child order within each group.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
