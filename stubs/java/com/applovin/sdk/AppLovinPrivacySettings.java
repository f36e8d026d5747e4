/* Stand-in for AppLovin's privacy settings (not served to this build): see stubs/README.md. */
package com.applovin.sdk;

import android.content.Context;

/** Keeps the privacy flags in the app's preferences, as the SDK does. */
public class AppLovinPrivacySettings {
    private static final String PREFS = "applovin_privacy";

    public static void setHasUserConsent(boolean consent, Context context) {
        context.getSharedPreferences(PREFS, 0).edit().putBoolean("has_user_consent", consent).apply();
    }

    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences(PREFS, 0).getBoolean("has_user_consent", false);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        context.getSharedPreferences(PREFS, 0).edit().putBoolean("do_not_sell", doNotSell).apply();
    }

    public static boolean isDoNotSell(Context context) {
        return context.getSharedPreferences(PREFS, 0).getBoolean("do_not_sell", false);
    }
}
