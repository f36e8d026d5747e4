/*
 * Opens sharing, rating, "more games" and social profile screens by firing intents through
 * ASCore's context. Each action tries a target for a specific store or app first and falls back to
 * a web page, reporting failures through sendBug or logE. init must run to fill APP_PNAME and
 * APP_TITLE, which the share text and store URLs use; until then they keep their defaults. The
 * store variant comes from ASCore.core.system(). Whether the rate prompt appears depends on the
 * saved "social_media_start_counts" setting, which dontShowRateAgain sets to a disabling value.
 */
package com.bririmex.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class ASSocialMedia {
    /**
     * Built in the init block; showRateDialog tries its review flow before the custom dialog.
     */
    var m_googleRate: ASSocialMediaRate

    // region social media internal functions
    fun init() {
        // Overwrites the companion defaults for the whole process; if the label lookup throws
        // NameNotFoundException, APP_TITLE keeps its previous value.
        APP_PNAME = ASCore.core.context().applicationContext.packageName

        val pm = ASCore.core.context().packageManager
        try {
            val ai = pm.getApplicationInfo(APP_PNAME, 0)

            APP_TITLE = pm.getApplicationLabel(ai) as String
        } catch (_e: PackageManager.NameNotFoundException) {
        }
    }

    // endregion
    // region social media functions
    fun shareGame() {
        if (ASCore.core == null)
            return

        try {
            // Success returns at once; any exception from building or starting the chooser falls
            // through to the web share page below.
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"

            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            ASCore.core.context()
                .startActivity(Intent.createChooser(sharingIntent, "Share"))
            return
        } catch (e: Exception) {
            ASCore.logE(TAG, "share error")
        }

        try {
            // Fallback opens a web share page keyed by the package name.
            val i = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://studio.example/share.php?id=" + APP_PNAME
                )
            )
            ASCore.core.context().startActivity(i)
            return
        } catch (e: Exception) {
            ASCore.sendBug(e)
            ASCore.logE(TAG, "share default android error")
        }
    }

    fun showMoreGames(fromStore: Boolean, fromBanner: Boolean) {
        if (ASCore.core == null) return

        // Samsung, Huawei and Amazon builds open the web page instead of Google Play
        if (ASCore.core.system() == ASCore.SAMSUNG || ASCore.core.system() == ASCore.HUAWEI || ASCore.core.system() == ASCore.AMAZON) {
            try {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://studio.example/?page=games")
                )
                // This branch returns on success and on failure alike, so these builds never try
                // the Play links below.
                ASCore.core.context().startActivity(i)
                return
            } catch (e: Exception) {
                ASCore.sendBug(e)
                return
            }
        }

        // With APP_PNAME "com.bririmex.core" and fromBanner, referrer is
        // "&referrer=utm_source%3Dcom_bririmex_core%26utm_medium%3DBanner". The referrer value
        // is itself percent-encoded, so the space in More Games is encoded twice as %2520.
        // fromBanner wins over fromStore.
        var referrer = "&referrer=utm_source%3D" + APP_PNAME.replace('.', '_')
        if (fromBanner) referrer += "%26utm_medium%3DBanner"
        else if (fromStore) referrer += "%26utm_medium%3DStore"
        else referrer += "%26utm_medium%3DMore%2520Games"

        // The developer page on Play is tried first; a failure is silent and the same referrer
        // goes to the web page instead.
        try {
            val i =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID$referrer")
                )
            ASCore.core.context().startActivity(i)
            return
        } catch (e: Exception) {
        }

        try {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://studio.example/GetPage.php?page=android$referrer")
            )
            ASCore.core.context().startActivity(i)
            return
        } catch (e: Exception) {
            ASCore.sendBug(e)
            ASCore.logE(TAG, "show more games an android error")
        }
    }

    /**
     * Shows nothing once the setting equals RATING_DISABLED. Otherwise, when the remote flag
     * (default 1) is 1 and the review flow reports it was shown, it returns; in all other cases
     * the custom dialog opens.
     */
    fun showRateDialog() {
        if (ASCore.core == null) {
            return
        }

        try {
            if (ASCore.loadSetting(
                    "social_media_start_counts",
                    0
                ) != RATING_DISABLED
            ) {
                if (ASCore.getRemoteConfigValue(
                        "SHOW_GOOGLE_RATE_DLG",
                        1
                    ) == 1
                ) {
                    if (m_googleRate.showGoogleReview()) {
                        return
                    }
                }
                ASRateDialog.showRateDialog()
            }
        } catch (e: Exception) {
            ASCore.logE(TAG, "error while showing the rate dialog")
            ASCore.sendBug(e)
        }
    }

    // endregion
    // region social media lifecycle
    init {
        m_googleRate = ASSocialMediaRate()
    } // endregion

    companion object {
        const val TAG: String = "AS SocialMedia"

        /**
         * Disabling value stored in the start-count setting in place of a real count.
         */
        private const val RATING_DISABLED = -10000
        /**
         * Defaults used until init replaces them with the real package name and label.
         */
        var APP_PNAME: String = "com.bririmex.core"
        var APP_TITLE: String = "this app"


        /**
         * NEW_TASK lets a non-Activity context launch. Throws, without launching, when no activity
         * resolves the intent, so the caller moves on to its fallback.
         */
        private fun safeStart(context: Context, intent: Intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) == null) throw ActivityNotFoundException()
            context.startActivity(intent)
        }

        @JvmStatic
        fun dontShowRateAgain() {
            // After this, showRateDialog stops showing anything for as long as the setting is
            // kept.
            ASCore.saveSetting("social_media_start_counts", RATING_DISABLED)
        }

        @JvmStatic
        val shareText: String
            get() {
                // For a build that matches none of the three checks, with the defaults, the text
                // ends in "?id=com.bririmex.core&sys=ply".
                val sys: String
                if (ASCore.core.system() == ASCore.HUAWEI)
                    sys = "&sys=hu"
                else if (ASCore.core.system() == ASCore.AMAZON)
                    sys = "&sys=amz"
                else if (ASCore.core.system() == ASCore.SAMSUNG)
                    sys = "&sys=sa"
                else sys = "&sys=ply"
                return "Try $APP_TITLE from #GameStudio : https://studio.example/?id=$APP_PNAME$sys"
            }

        @JvmStatic
        fun openFacebook() {
            val ctx = ASCore.core.context()
            val facebookIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/GameStudio")
            )
            val webFallback = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/GameStudio")
            )
            try {
                safeStart(ctx!!, facebookIntent)
            } catch (e: Exception) {
                try { safeStart(ctx!!, webFallback) } catch (ex: Exception) { ASCore.sendBug(ex) }
            }
        }

        @JvmStatic
        fun openTwitter() {
            val ctx = ASCore.core.context()
            val twitterIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("twitter://user?screen_name=GameStudio")
            )
            // Pinning the package means the intent resolves only when that app is installed;
            // otherwise the web fallback runs.
            twitterIntent.setPackage("com.twitter.android")
            val webFallback = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://x.com/GameStudio")
            )
            try {
                safeStart(ctx!!, twitterIntent)
            } catch (e: Exception) {
                try { safeStart(ctx!!, webFallback) } catch (ex: Exception) { ASCore.sendBug(ex) }
            }
        }

        @JvmStatic
        fun openTiktok() {
            val ctx = ASCore.core.context()
            val pm = ctx.packageManager
            // Returns true only when an activity resolves the intent and startActivity does not
            // throw; false lets the caller try the next candidate.
            fun tryIntent(uri: String, pkg: String? = null): Boolean {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                if (pkg != null) i.setPackage(pkg)
                i.addCategory(Intent.CATEGORY_BROWSABLE)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (i.resolveActivity(pm) != null) {
                    try { ctx.startActivity(i); return true } catch (_: Exception) {}
                }
                return false
            }
            // Order of attempts: the https link pinned to the app package, then the two custom
            // schemes in list order, then the web page, which is started without a resolve check.
            if (tryIntent("https://www.tiktok.com/@gamestudio", "com.zhiliaoapp.musically")) return
            for (uri in listOf("tiktok://user/@gamestudio", "snssdk1233://user/profile/username=gamestudio")) {
                if (tryIntent(uri)) return
            }
            val webFallback = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.tiktok.com/@gamestudio")
            )
            webFallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { ctx.startActivity(webFallback) } catch (e: Exception) { ASCore.sendBug(e) }
        }

        @JvmStatic
        fun openInstagram() {
            val ctx = ASCore.core.context()
            val instaIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://instagram.com/_u/gamestudio")
            )
            // With the package pinned, the _u path goes to the app when it is installed; otherwise
            // safeStart throws and the web page opens.
            instaIntent.setPackage("com.instagram.android")
            val webFallback = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://instagram.com/gamestudio")
            )
            try {
                safeStart(ctx!!, instaIntent)
            } catch (e: Exception) {
                try { safeStart(ctx!!, webFallback) } catch (ex: Exception) { ASCore.sendBug(ex) }
            }
        }

        @JvmStatic
        fun openYouTube() {
            val ctx = ASCore.core.context()
            val ytIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/c/GameStudio")
            )
            // App and web intents use the same URL; only the pinned package separates them, so the
            // fallback can open in any handler.
            ytIntent.setPackage("com.google.android.youtube")
            val webFallback = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/c/GameStudio")
            )
            try {
                safeStart(ctx!!, ytIntent)
            } catch (e: Exception) {
                try { safeStart(ctx!!, webFallback) } catch (ex: Exception) { ASCore.sendBug(ex) }
            }
        }

        @JvmStatic
        fun openRate() {
            if (ASCore.core == null) return

            try {
                try {
                    // The click is logged before any store is chosen, and a logging failure does
                    // not stop the rating flow.
                    ASFirebase.logRateAppClicked("dialog")
                } catch (_: Exception) {}

                var sys = "android"
                if (ASCore.core.system() == ASCore.SAMSUNG) {
                    sys = "samsung"
                    try {
                        val i =
                            Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + APP_PNAME))
                        ASCore.core.context().startActivity(i)
                    } catch (e1: Exception) {
                        try {
                            val i = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + APP_PNAME)
                            )
                            ASCore.core.context().startActivity(i)
                        } catch (exe1: Exception) {
                            ASCore.logE(TAG, "rate games on samsung error")
                        }
                    }
                } else if (ASCore.core.system() == ASCore.HUAWEI) {
                    sys = "huawei"
                } else if (ASCore.core.system() == ASCore.AMAZON) {
                    sys = "amazon"
                    try {
                        ASCore.core.context().startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("amzn://apps/android?p=" + APP_PNAME)
                            )
                        )
                        return
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        ASCore.core.context().startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + APP_PNAME)
                            )
                        )
                        return
                    } catch (e: Exception) {
                        ASCore.sendBug(e)
                    }
                }

                // Reached for HUAWEI, for SAMSUNG after its store attempts, and for AMAZON or
                // other builds when their store intent throws; sys names the store to the page,
                // for example "&sys=amazon".
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://studio.example/rate.php?id=" + APP_PNAME + "&sys=" + sys)
                )
                ASCore.core.context().startActivity(i)
            } catch (e: Exception) {
                ASCore.sendBug(e)
                ASCore.logE(TAG, "error while rating")
            }
        }
    }
}
