/* Stand-in for Firebase Analytics (not served to this build): see stubs/README.md. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

/** Keeps every event and user property it is given, and logs it. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps and logs any name and parameters without checks, whereas the real SDK enforces limits
     * on event names and parameters.
     */
    public synchronized void logEvent(String name, Bundle params) {
        String event = name + " " + params;
        events.add(event);
        Log.i("FirebaseAnalytics", event);
    }

    public synchronized void setUserProperty(String name, String value) {
        String property = "user_property " + name + "=" + value;
        events.add(property);
        Log.i("FirebaseAnalytics", property);
    }

    /** What was logged so far, in order. */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
