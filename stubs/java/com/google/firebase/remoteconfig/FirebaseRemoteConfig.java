/* Stand-in for Firebase Remote Config (not served to this build): see stubs/README.md. */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

/**
 * With no console to fetch from, the values are the ones given to setDefaultsAsync, as a run or
 * test gives them; fetchAndActivate completes at once.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static boolean failNextFetch;
    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Test hook: the next fetchAndActivate fails, as it does offline. */
    public static void failNextFetch() {
        failNextFetch = true;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        values.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /**
     * Always resolves true here and changes no values; the real call resolves false when no newly
     * fetched values were activated.
     */
    public Task<Boolean> fetchAndActivate() {
        if (failNextFetch) {
            failNextFetch = false;
            return Tasks.forException(new Exception("stand-in fetch failure"));
        }
        return Tasks.forResult(true);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            all.put(entry.getKey(), value(entry.getValue()));
        }
        return all;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        // An unknown key gives an empty string here, so asLong throws; in Firebase it gives the
        // static default, whose asLong is 0.
        return value(values.containsKey(key) ? values.get(key) : "");
    }

    private static FirebaseRemoteConfigValue value(String text) {
        return new FirebaseRemoteConfigValue() {
            @Override public String asString() { return text; }

            // As Firebase's: a value that is no long throws IllegalArgumentException.
            @Override public long asLong() {
                return Long.parseLong(text.trim());
            }
        };
    }
}
