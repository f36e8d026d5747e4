/* Stand-in for Google Mobile Ads (not served to this build): see stubs/README.md. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

/** A loaded interstitial: show() runs the showed and dismissed callbacks on the main looper (or the failure a test asked for). */
public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // The context and request are ignored here; the real SDK loads the ad with them.
        StandInAds.load(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)), loadCallback::onAdFailedToLoad);
    }

    public String getAdUnitId() { return adUnitId; }

    /**
     * Builds a new object on every call with a fixed adapter name, rather than describing the
     * response that loaded this ad.
     */
    public ResponseInfo getResponseInfo() { return StandInAds.responseInfo("StandInInterstitialAdapter"); }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        if (StandInAds.showFails(callback)) return;
        StandInAds.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                // Dismissed runs right after showed in the same posted task, with nothing
                // displayed; the real ad stays on screen until the user closes it.
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
