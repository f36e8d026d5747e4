/* Stand-in for Unity Ads' MetaData (not served to this build): see stubs/README.md. */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;

/** Values set here are stored in the app's preferences on commit(); get() reads what was committed. */
public class MetaData {
    private final SharedPreferences prefs;
    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
        prefs = context.getSharedPreferences("unity_ads_metadata", 0);
    }

    public boolean set(String key, Object value) {
        pending.put(key, value);
        return true;
    }

    public void commit() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }
}
