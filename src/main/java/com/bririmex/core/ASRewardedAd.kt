/*
 * Loads, shows and reports one rewarded ad unit, with a single fallback unit. load() posts a
 * delayed start that runs loadInternal on the UI thread, and the result lands in m_callback. That
 * callback stores the RewardedAd, or, on a first failure with a fallback ID set, retries once with
 * the fallback ID after another second. show(text) asks the user in a dialog before showing, while
 * open() shows at once; both go through showAd, whose full-screen callback clears the ad after
 * dismissal or a show failure so a new one can be loaded. Each stage is reported to ASCore under
 * m_callbackID, as a loaded state or a reward event code.
 */
package com.bririmex.core

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * name, id and fallbackId only seed the fields in init; an empty fallbackId turns the fallback
 * retry off.
 */
class ASRewardedAd(name: String, id: String, callbackID: Int, fallbackId: String) {
    /**
     * Holds the loaded ad from onAdLoaded until dismissal; isLoaded() and every load and show
     * guard test it for null.
     */
    private var rewardedAd: RewardedAd?

    var m_adId: String
    var m_fallbackId: String
    /**
     * Key passed with every ASCore state update and reward event, so the receiver can tell which
     * ad they belong to.
     */
    val m_callbackID: Int
    /**
     * True from the moment loadInternal issues a request until either load callback runs, which
     * blocks a second concurrent request.
     */
    var m_loading: Boolean
    /**
     * True while the fallback ID is in use. It keeps a failed fallback load from scheduling
     * another retry, so each round tries at most the primary ID and then the fallback.
     */
    var m_loadingFallback: Boolean
    /**
     * Set while a delayed start from load() is pending, so calls within that second do not post
     * another one; it is cleared just before loadInternal runs.
     */
    internal var m_loadingStarted: Boolean
    var m_name: String

    var m_callback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // The loaded state is cleared first, so listeners never see a stale ad after a
            // failure.
            ASCore.setRewardedAdLoadedState(m_callbackID, false)

            rewardedAd = null
            // Cleared here so the retry below is not stopped by the m_loading guard in
            // loadInternal.
            m_loading = false

            // Handle the error.
            try {
                var name = "UNKNOWN"
                var description: String
                // Codes other than the four below keep the name UNKNOWN with description NA. The
                // whole report sits in a try, so a failure while logging still falls through to
                // the retry.
                when (loadAdError.code)
                {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                        name = "INTERNAL_ERROR"
                        description = "Something happened internally; for instance, an invalid response was received from the ad server."
                    }
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                        name = "INVALID_REQUEST"
                        description = "The ad request was invalid; for instance, the ad unit ID was incorrect."
                    }
                    AdRequest.ERROR_CODE_NO_FILL -> {
                        name = "NO_FILL"
                        description = "The ad request was successful, but no ad was returned due to lack of ad inventory."
                    }
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                        name = "NETWORK_ERROR"
                        description = "The ad request was unsuccessful due to network connectivity."
                    }
                    else -> { description = "NA" }
                }
                // trimIndent drops the blank first line and the spaces-only last line and strips
                // the shared indent, so each field prints flush left on its own line.
                ASCore.log(TAG, ("\n" +
                        "                     rewarded ad failed to load \n" +
                        "                     Name: $name\n" +
                        "                     Domain: ${loadAdError.domain}\n" +
                        "                     Message: ${loadAdError.message}\n" +
                        "                     Code: ${loadAdError.code}\n" +
                        "                     Description: $description\n" +
                        "                     ").trimIndent())
            } catch (_: Exception) {
                ASCore.logE(TAG, "error while getting LoadAdError")
            }
            
            // Example: the primary ID fails with m_loadingFallback false and a fallback ID set, so
            // the flag becomes true and one second later loadInternal(true) requests the fallback.
            // If that fails too, the flag is still true and no further retry is posted.
            if (!m_loadingFallback && m_fallbackId.isNotEmpty()) {
                m_loadingFallback = true

                // As in load(), the wait runs off the main thread and the request itself is moved
                // back with runUI.
                ASTask.postToBackgroundDelayed({
                    try {
                        ASCore.log(TAG, "forward rewarded ad to ui thread [${m_adId}]")
                        ASTask.runUI {
                            try {
                                m_loadingStarted = false
                                loadInternal(true)
                            } catch (_: Exception) {
                            }
                        }
                    } catch (ex: Exception) {
                        ASCore.sendBug(ex)
                    }
                }, 1000)
            }
        }

        override fun onAdLoaded(ad: RewardedAd) {
            // Storing the ad makes isLoaded() true and stops further load() calls until the ad is
            // dismissed.
            rewardedAd = ad
            ASCore.setRewardedAdLoadedState(m_callbackID, true)
            m_loading = false
            // Reset so that a failure of the next load can again fall back.
            m_loadingFallback = false
            ASCore.log(TAG, "rewarded ad loaded successfully [${m_adId}]")
        }
    }

    companion object {
        const val TAG = "RewardedAd"

        @JvmStatic
        fun onRewardEarned(ad: ASRewardedAd, reward: RewardItem) {
            try {
                // Handle the reward.
                ASCore.log(TAG, "onRewarded [${ad.m_adId}] Type: ${reward.type} Amount: ${reward.amount}")
                // REWARD_EARN carries the reward type and amount. It fires from the show()
                // listener, separately from dismissal.
                ASCore.rewardedAdCallback(ad.m_callbackID, ASCore.REWARD_EARN, reward.type, reward.amount)
            } catch (ex: Exception) {
                ASCore.sendBug(ex)
            }
        }
    }

    /**
     * rewardedAd starts null, so isLoaded() is false until the first successful load.
     */
    init {
        rewardedAd = null
        m_adId      = id
        m_fallbackId      = fallbackId
        m_callbackID = callbackID
        m_loading    = false
        m_loadingFallback    = false
        m_loadingStarted    = false
        m_name    = name
    }

    /**
     * useFallback selects the fallback ID when one is set. The guards are checked again here
     * because the state may have changed during the one-second delay, and when isPayed() is true
     * no request is made at all.
     */
    internal fun loadInternal(useFallback: Boolean) {
        if (m_loading || rewardedAd != null) {
            return
        }

        if (!ASAdManager.isInit) {
            return
        }

        ASCore.log(TAG, "init loading rewarded ad [${m_adId}]")

        if (ASCore.core == null || ASCore.core.m_adManager == null || !ASAdManager.isInit || ASCore.isPayed()) {
            return
        }

        ASCore.log(TAG, "start loading rewarded ad [${m_adId}]")
        m_loading = true

        var realId = m_adId
        // Cleared for a primary load so that its failure can schedule the fallback retry.
        m_loadingFallback = false
        // useFallback = true means the fallback ID is loaded instead of the primary one, provided
        // a fallback ID is set.
        if (m_fallbackId.isNotEmpty() && useFallback) {
            realId = m_fallbackId
            m_loadingFallback = true
        }

        // The result arrives later in m_callback, and m_loading stays true until then.
        RewardedAd.load(ASCore.core.context(), realId, ASCore.core.m_adManager.request, m_callback);
    }

    fun isLoaded(): Boolean {
        return rewardedAd != null
    }

    /**
     * Returns quietly if an ad is loading, loaded, or cannot be requested. Example: two calls
     * within one second post only one start, since the second call meets m_loadingStarted at the
     * check below.
     */
    fun load() {
        if (m_loading || rewardedAd != null) {
            return
        }

        if (ASCore.core == null || ASCore.core.m_adManager == null || !ASAdManager.isInit || ASCore.isPayed()) {
            return
        }

        if (m_loadingStarted) {
            return
        }

        m_loadingStarted = true

        try {
            ASCore.log(TAG, "post rewarded ad loading [${m_adId}]")
            ASTask.postToBackgroundDelayed({
                try {
                    ASCore.log(TAG, "forward rewarded ad to ui thread [${m_adId}]")
                    ASTask.runUI {
                        try {
                            m_loadingStarted = false
                            loadInternal(false)
                        } catch (_: Exception) {
                        }
                    }
                } catch (ex: Exception) {
                    ASCore.sendBug(ex)
                }
            }, 1000)

        } catch (ex: Exception) {
            ASCore.sendBug(ex)
        }
    }

    /**
     * Shows the stored ad without asking. The full-screen callback is set before show() so that
     * dismissal and show errors are caught.
     */
    private fun showAd() {
        if (!isLoaded() || rewardedAd == null) {
            return
        }

        if (ASCore.core == null || ASCore.core.m_context == null) {
            return
        }

        rewardedAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Clearing the ad lets load() request a new one, since a RewardedAd is shown only
                // once.
                rewardedAd = null
                ASCore.log(TAG, "onAdShowedFullScreenContent [${m_adId}]")

                // REWARD_FINISHED is sent 500 ms after dismissal, and the ad is then reported as
                // not loaded.
                ASTask.postToBackgroundDelayed({
                    try {
                        ASCore.rewardedAdCallback(m_callbackID, ASCore.REWARD_FINISHED, "", 0)

                        // disable all already shown rewarded ads
                        ASCore.setRewardedAdLoadedState(m_callbackID, false)
                    } catch (ex: Exception) {
                        ASCore.sendBug(ex)
                    }
                }, 500)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                var name = "UNKNOWN"
                var description: String
                when (adError.code)
                {
                    // The show error codes are mapped to the names below. Any other code is logged as
                    // UNKNOWN with description NA.
                    FullScreenContentCallback.ERROR_CODE_AD_REUSED -> {
                        name = "AD_REUSED"
                        description = "The rewarded ad has already been shown. RewardedAd objects are one-time use objects and can only be shown once. Instantiate and load a new RewardedAd to display a new ad."
                    }
                    FullScreenContentCallback.ERROR_CODE_APP_NOT_FOREGROUND -> {
                        name = "APP_NOT_FOREGROUND"
                        description = "The ad can not be shown when the app is not in foreground."
                    }
                    FullScreenContentCallback.ERROR_CODE_INTERNAL_ERROR -> {
                        name = "INTERNAL_ERROR"
                        description = "Something happened internally."
                    }
                    FullScreenContentCallback.ERROR_CODE_NOT_READY -> {
                        name = "NOT_READY"
                        description = "The ad has not been successfully loaded."
                    }
                    else -> { description = "NA" }
                }
                ASCore.log(TAG, ("\n" +
                        "     rewarded ad failed to show \n" +
                        "     Name: $name\n" +
                        "     Code: ${adError.code}\n" +
                        "     Description: $description\n" +
                        "     ").trimIndent())
                // The ad is spent either way: it ends for the game as a dismissal does, so a new
                // one can load.
                onAdDismissedFullScreenContent()
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                ASCore.log(TAG, "onAdShowedFullScreenContent [${m_adId}]")
            }
        })

        // show rewarded ad
        rewardedAd!!.show(ASCore.core.m_context, AdEventListener(this))


    }

    /**
     * Shows the ad at once on the UI thread, skipping both the dialog and the REWARD_STARTED event
     * that show(text) sends.
     */
    fun open() {
        try {
            ASTask.runUI {
                try {
                    if (rewardedAd != null)
                        showAd()
                } catch (ex: Exception) {
                    ASCore.sendBug(ex)
                }
            }
        } catch (ex: Exception) {
            ASCore.sendBug(ex)
        }
    }

    /**
     * Asks the user before showing; it runs on the UI thread through show(text).
     */
    private fun showDlg(message: String) {
        if (!isLoaded() || rewardedAd == null) {
            return
        }

        if (ASCore.core == null || ASCore.core.m_context == null) {
            return
        }

        try {
            // REWARD_STARTED is sent before the dialog. It is sent even when the activity is
            // finishing and no dialog appears.
            ASCore.rewardedAdCallback(m_callbackID, ASCore.REWARD_STARTED, "", 0)
        } catch (ex: Exception) {
            ASCore.sendBug(ex)
        }

        ASCore.log(TAG, "ask to show rewarded ad [${m_adId}]")

        // No dialog is built for a finishing activity, so in that case neither a cancel nor a show
        // follows the REWARD_STARTED event.
        if (!ASCore.core.context().isFinishing()) {
            AlertDialog.Builder(ASCore.core.context()).setIcon(R.drawable.bonus_icon).setTitle("Rewarded Ad")
                .setMessage(message)
                .setNegativeButton(
                    android.R.string.cancel,
                    DialogInterface.OnClickListener { _, _ ->
                        try {
                            ASCore.log(TAG, "do not show rewarded ad [${m_adId}]")
                            // REWARD_CANCELED means the user declined the ad.
                            ASCore.rewardedAdCallback(m_callbackID, ASCore.REWARD_CANCELED, "", 0)
                        } catch (_: Exception) {
                        }
                    }
                )
                .setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { _, _ ->
                        ASCore.log(TAG, "show rewarded ad [${m_adId}]")
                        // showAd repeats the loaded and context checks before it shows anything.
                        showAd()
                    }
                ).setOnCancelListener {
                    // Back or a tap outside declines the ad, as the cancel button does.
                    ASCore.rewardedAdCallback(m_callbackID, ASCore.REWARD_CANCELED, "", 0)
                }.create().show()
        }
    }

    /**
     * Posts to the UI thread because the dialog and the ad are shown there; nothing happens if no
     * ad is loaded when the posted block runs.
     */
    fun show(text: String) {
        try {
            ASTask.runUI {
                try {
                    if (rewardedAd != null)
                        showDlg(text)
                } catch (ex: Exception) {
                    ASCore.sendBug(ex)
                }
            }
        } catch (ex: Exception) {
            ASCore.sendBug(ex)
        }
    }
}
