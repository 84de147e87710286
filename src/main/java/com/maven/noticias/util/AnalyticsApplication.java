/*
 * Caches analytics trackers by id in one static map shared by every instance, creating each
 * tracker on its first request; the default tracker is simply the one with id "default".
 */
package com.maven.noticias.util;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/** Hands out analytics trackers: one shared default tracker and one tracker per tracking id. */
public class AnalyticsApplication {

    public static final String DEFAULT_ID = "default";
    private static final Map<String, Tracker> trackers = new HashMap<>();

    public Tracker getDefaultTracker() {
        return getAppTracker(DEFAULT_ID);
    }

    public Tracker getAppTracker(String id) {
        // Locking the map makes lookup and insert one step, so two threads asking for the same new
        // id receive the same tracker.
        synchronized (trackers) {
            Tracker tracker = trackers.get(id);
            if (tracker == null) {
                tracker = new Tracker(id);
                trackers.put(id, tracker);
            }
            return tracker;
        }
    }
}
