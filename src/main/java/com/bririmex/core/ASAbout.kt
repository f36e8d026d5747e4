package com.bririmex.core

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.util.Linkify
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale

class ASAbout(context: Context) : Dialog(context, ASCore.getDefaultTheme()) {
    init {
        // Clearing the window background leaves only the layout's own drawing visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun fromHtml(html: String): Spanned {
        // This overload with a mode flag exists only from API 24 on.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }

    private fun getString(resId: Int): String {
        return context.getString(resId)
    }

    private fun getString(resId: Int, vararg formatArgs: Any): String {
        return context.getString(resId, *formatArgs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageManager = context.packageManager

        // Passing true makes aboutText use <br> separators, which matches the fromHtml call at the
        // end of this method.
        val text = aboutText(context, true)

        setContentView(R.layout.as_about)

        findViewById<View>(R.id.ok).setOnClickListener(ContextClickListener(this, 0))
        findViewById<View>(R.id.policy).setOnClickListener(ContextClickListener(context, 1))

        val vMore = findViewById<View>(R.id.more_games)
        vMore.setOnClickListener(AboutClickListener(2))
        // The button is hidden for Play Pass users even though its listener was already set.
        if (ASCore.isPlayPassUser()) {
            vMore.setVisibility(View.GONE)
        }

        val vUnlock = findViewById<View>(R.id.unlock)
        val vUnlockText = findViewById<TextView>(R.id.unlock_text)
        // Consent is checked first, so an unpaid user who has a consent dialog gets the consent
        // action even when payment is also possible; paid users never see this button.
        if (!ASCore.isPayed() && ASCore.core.context().hasConsentDialog()) {
            vUnlock.setVisibility(View.VISIBLE)
            vUnlockText.setText(getString(R.string.as_about_update_ad_consent))
            vUnlock.setOnClickListener(AboutClickListener(3))
        } else if (!ASCore.isPayed() && ASCore.isPayable()) {
            vUnlock.setVisibility(View.VISIBLE)
            vUnlockText.setText(getString(R.string.as_about_unlock))
            vUnlock.setOnClickListener(AboutClickListener(4))
        } else {
            vUnlock.setVisibility(View.GONE)
        }

        var appName = getString(R.string.as_about_default_app_name)

        // The default name from resources stays if the lookup throws or the label is empty. The
        // flags-object overload is used on API 33 and later, the int-flag one before.
        try {
            val info =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.ApplicationInfoFlags.of(0)
                    )
                else
                    packageManager.getApplicationInfo(context.packageName, 0)
            val name = packageManager.getApplicationLabel(info).toString()
            if (name.isNotEmpty()) {
                appName = name
            }
        } catch (e: PackageManager.NameNotFoundException) {
            ASCore.log("ASAbout", "App name not found: " + e.message)
        }

        findViewById<TextView>(R.id.about_title).setText(appName)

        // A missing package only logs and leaves the layout's own icon in place.
        try {
            val appIcon = packageManager.getApplicationIcon(context.packageName)
            findViewById<ImageView>(R.id.about_icon).setImageDrawable(appIcon)
        } catch (e: PackageManager.NameNotFoundException) {
            ASCore.log("ASAbout", "App icon not found: " + e.message)
        }

        // These views are looked up as nullable, so a layout without one of them simply skips its
        // listener.
        val bTwitter = findViewById<ImageView?>(R.id.twitter)
        bTwitter?.setOnClickListener(AboutClickListener(5))

        val bYouTube = findViewById<ImageView?>(R.id.youtube)
        bYouTube?.setOnClickListener(AboutClickListener(6))

        val bFacebook = findViewById<ImageView?>(R.id.facebook)
        bFacebook?.setOnClickListener(AboutClickListener(0))

        val bInstagram = findViewById<ImageView?>(R.id.instagram)
        bInstagram?.setOnClickListener(AboutClickListener(1))

        val tv = findViewById<TextView>(R.id.about_text)
        tv.setText(fromHtml(text))
        // Runs after setText so that plain URLs in the rendered text, such as the website line,
        // become tappable.
        Linkify.addLinks(tv, Linkify.WEB_URLS)
    }

    object DateUtils {
        /**
         * Reads the build time in two hops: one string resource holds the name of another string
         * resource, and that resource's text is parsed as epoch milliseconds. Returns null after
         * logging when the named resource does not exist, when its trimmed text is not a whole
         * number, or when any other lookup fails.
         */
        @SuppressLint("DiscouragedApi")
        @JvmStatic
        fun getBuildDate(context: Context): Long? {
            try {
                val timestampResourceName =
                    context.getString(R.string.as_build_timestamp_resource_name)
                // getIdentifier returns 0 for an unknown name instead of throwing, so a 0 result
                // has to be handled here.
                val timestampResId = context.resources.getIdentifier(
                    timestampResourceName,
                    "string",
                    context.packageName
                )

                // Check if the resource exists
                if (timestampResId == 0) {
                    ASCore.log(
                        "ASAbout",
                        "Build time resource '$timestampResourceName' not found"
                    )
                    return null
                }

                val timestampStr = context.resources.getString(timestampResId)
                return timestampStr.trim().toLong()
            } catch (e: NumberFormatException) {
                ASCore.log("ASAbout", "Error parsing build time: " + e.message)
            } catch (e: Exception) {
                ASCore.log(
                    "ASAbout",
                    context.getString(R.string.as_error_getting_build_time) + ": " + e.message
                )
            }
            return null
        }

        /**
         * The Long is boxed and formatted as epoch milliseconds using the default locale and time
         * zone; a null mask makes the SimpleDateFormat constructor throw.
         */
        @JvmStatic
        fun getDate(mask: String?, timeInMillis: Long): String {
            return SimpleDateFormat(mask, Locale.getDefault()).format(timeInMillis)
        }
    }

    companion object {
        /**
         * Lines are joined with <br> when html is true and with newlines otherwise, and the
         * website URL is wrapped in bold tags only in the HTML form.
         */
        @JvmStatic
        fun aboutText(context: Context, html: Boolean): String {
            val packageManager: PackageManager = context.packageManager
            val sb = StringBuilder()
            var year = "2016"
            val ln = (if (html) "<br>" else "\n")

            try {
                val packageInfo: PackageInfo =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        packageManager.getPackageInfo(
                            context.packageName,
                            PackageManager.PackageInfoFlags.of(0)
                        )
                    else
                        packageManager.getPackageInfo(context.packageName, 0)

                sb.append(context.getString(R.string.as_about_version_prefix)).append(packageInfo.versionName)

                // Adds a suffix string for each known store system value; any other value adds
                // nothing.
                when (ASCore.core.system()) {
                    ASCore.ANDROID -> sb.append(" ").append(context.getString(R.string.as_about_ply_suffix))
                    ASCore.AMAZON -> sb.append(" ").append(context.getString(R.string.as_about_amz_suffix))
                    ASCore.HUAWEI -> sb.append(" ").append(context.getString(R.string.as_about_hua_suffix))
                    ASCore.SAMSUNG -> sb.append(" ").append(context.getString(R.string.as_about_sam_suffix))
                    else -> {}
                }

                // API 28 and later supply the long version code, and older versions use the int
                // field. The code is followed by an underscore and a fixed literal.
                sb.append(ln).append(context.getString(R.string.as_about_id_prefix))
                    .append(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            packageInfo.longVersionCode
                        else
                            packageInfo.versionCode
                    )
                    .append("_")
                    .append("9d5e252e")
                    .append(ln)

                val buildTime: Long? = DateUtils.getBuildDate(context)
                if (buildTime != null) {
                    val buildDate = DateUtils.getDate("yyyy_MM_dd_HH_mm_ss", buildTime)
                    sb.append(context.getString(R.string.as_about_build_prefix)).append(buildDate).append(ln)
                    year = DateUtils.getDate("yyyy", buildTime)
                }

                sb.append(ln)
            } catch (e: PackageManager.NameNotFoundException) {
                ASCore.log("ASAbout", "Package info not found: " + e.message)
            } catch (e: Exception) {
                ASCore.log("ASAbout", "Error getting version info: " + e.message)
            }

            sb.append(context.getString(R.string.as_about_copyright_format, year)).append(ln).append(ln)

            val url = context.getString(R.string.as_about_website_url)
            if (html) {
                sb.append("<b>").append(url).append("</b>")
            } else {
                sb.append(url)
            }

            return sb.toString()
        }

        @JvmStatic
        fun openPrivacyPolicy(context: Context) {
            // Any failure to start the view intent, such as no app handling the URL, is reported
            // through sendBug and then shown to the user with the URL in the message.
            try {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.as_about_privacy_policy_url))
                )
                context.startActivity(i)
            } catch (ex: Exception) {
                ASCore.sendBug(ex)
                ASCore.showDialog(
                    context.getString(R.string.as_about_cant_open_url_error_title),
                    context.getString(
                        R.string.as_about_cant_open_url_error_message,
                        context.getString(R.string.as_about_privacy_policy_url)
                    )
                )
            }
        }

        /**
         * None of these handlers reads its view argument; each forwards to the dialog, ASCore or
         * ASSocialMedia.
         */
        @JvmStatic
        fun onCloseClick(about: ASAbout, view: View) = about.dismiss()

        @JvmStatic
        fun onPrivacyPolicyClick(context: Context, view: View) = openPrivacyPolicy(context)

        @JvmStatic
        fun onStoreClick(view: View) = ASCore.core.showStore()

        @JvmStatic
        fun onConsentClick(view: View) = ASCore.core.context().showConsentDialog()

        @JvmStatic
        fun onPayClick(view: View) = ASCore.pay()

        @JvmStatic
        fun onFacebookClick(view: View) = ASSocialMedia.openFacebook()

        @JvmStatic
        fun onInstagramClick(view: View) = ASSocialMedia.openInstagram()

        @JvmStatic
        fun onTwitterClick(view: View) = ASSocialMedia.openTwitter()

        @JvmStatic
        fun onYouTubeClick(view: View) = ASSocialMedia.openYouTube()

        @JvmStatic
        fun showAbout(activityContext: Context) {
            // requestWindowFeature has to come before show, because show runs onCreate and its
            // setContentView, after which window features can no longer be requested.
            ASTask.runUI {
                val dialog = ASAbout(activityContext)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.show()
            }
        }
    }
}
