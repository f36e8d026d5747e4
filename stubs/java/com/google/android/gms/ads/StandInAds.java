/* Stand-in for Google Mobile Ads (not served to this build): see stubs/README.md. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

/** The stand-in's shared load path, and its test hooks. */
public final class StandInAds {
    private static Integer nextLoadError;
    private static Integer nextShowError;

    private StandInAds() {}

    /** Test hook: the next ad load of any format fails with this error code. */
    public static void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    /** Test hook: the next show of a full-screen ad fails with this error code. */
    public static void failNextShow(int errorCode) {
        nextShowError = errorCode;
    }

    /** Reports the show failure a test asked for, once, on the main looper; false when none was asked for. */
    public static boolean showFails(FullScreenContentCallback callback) {
        Integer error = nextShowError;
        nextShowError = null;
        if (error == null) return false;
        post(() -> {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(error, "stand-in show failure", "com.google.android.gms.ads"));
        });
        return true;
    }

    /** Reports a load on the main looper: the failure a test asked for, else a loaded ad. */
    public static void load(Runnable loaded, Consumer<LoadAdError> failed) {
        Integer error = nextLoadError;
        // Cleared before posting, so the failure applies to exactly one load, even if another load
        // starts before the posted callback runs.
        nextLoadError = null;
        post(() -> {
            if (error != null) {
                failed.accept(new LoadAdError(error, "stand-in load failure", "com.google.android.gms.ads"));
            } else {
                loaded.run();
            }
        });
    }

    public static void post(Runnable runnable) {
        // Callbacks are queued even when the caller is already on the main thread, so a result
        // always arrives after the calling method has returned.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static ResponseInfo responseInfo(String adapterClassName) {
        return new ResponseInfo(adapterClassName);
    }
}
