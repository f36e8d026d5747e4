/* Stand-in for Google Mobile Ads (not served to this build): see stubs/README.md. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAds;

/** A loaded rewarded ad: show() runs showed, one earned reward, then dismissed, on the main looper (or the failure a test asked for). */
public class RewardedAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        // The context and request are ignored here; the real SDK loads the ad with them.
        StandInAds.load(() -> loadCallback.onAdLoaded(new RewardedAd(adUnitId)), loadCallback::onAdFailedToLoad);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (StandInAds.showFails(callback)) return;
        StandInAds.post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
            // Always grants one item of type "reward" with amount 1, and the listener is called
            // without a null check; the real reward comes from the ad unit's settings, once the
            // user has watched enough.
            listener.onUserEarnedReward(new RewardItem() {
                @Override public String getType() { return "reward"; }

                @Override public int getAmount() { return 1; }
            });
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
