/*
 * One class that serves as three listeners: a boolean activity result, a consent info update
 * failure and an earned reward. The owner is kept as a plain Object and cast only when a callback
 * fires, to ASActivity for the first two and to ASRewardedAd for the reward. An owner of the wrong
 * type is accepted at construction and fails with ClassCastException only when the matching
 * callback runs.
 */
package com.bririmex.core;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

public final class AdEventListener implements ActivityResultCallback<Boolean>, ConsentInformation.OnConsentInfoUpdateFailureListener, OnUserEarnedRewardListener {
    public final Object owner;

    public AdEventListener(Object owner) {
        // The owner is not checked here; its type is only tested by the cast in each callback.
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Boolean isGranted) {
        // The result is passed on unchanged, without a null check.
        ASActivity.onNotificationPermissionResult((ASActivity) this.owner, isGranted);
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        // The error object is passed on as received.
        ASActivity.onConsentRequestFailed((ASActivity) this.owner, formError);
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // The reward item goes to ASRewardedAd together with the owner that requested it.
        ASRewardedAd.onRewardEarned((ASRewardedAd) this.owner, rewardItem);
    }
}
