/*
 * Shows a star-rating dialog whose two buttons change meaning with the chosen rating. Each rating
 * change from the bar runs updateByValue, which sets the three mode flags and relabels both
 * buttons; the click handlers then act on those flags. A high enough rating leads to the rating
 * page, a lower nonzero one opens a feedback web page carrying the app's label, package, version
 * and platform, and zero stars offers to stop asking. showRateDialog builds and shows the dialog
 * on the UI thread.
 */
package com.bririmex.core

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RatingBar
import java.net.URLEncoder

/**
 * The buttons and bar are bound in onCreate, so updateByValue must not run before the dialog is
 * created.
 */
class ASRateDialog(context: Context) : Dialog(context, ASCore.getDefaultTheme()) {
    private lateinit var m_ok: Button
    private lateinit var m_cancel: Button
    /**
     * Last rating as whole stars; it is logged when OK acts on it.
     */
    var m_value = 0
    private lateinit var m_bar: RatingBar
    /**
     * After updateByValue exactly one of the three flags is true: m_dontShowAgain for zero stars,
     * otherwise m_rate or m_sendFeedback.
     */
    var m_dontShowAgain = true
    var m_rate  = false
    var m_sendFeedback  = false

    /**
     * All flags are reset first, so no earlier choice survives a lower rating.
     */
    fun updateByValue(value: Int) {
        m_value = value
        m_dontShowAgain = true
        m_rate  = false
        m_sendFeedback  = false
        if (value>0) {
            m_dontShowAgain = false
            // The threshold alternates by day: 4 stars on even day IDs, 3 on odd ones. For
            // example, 3 stars opens the rating page on an odd day but the feedback page on an
            // even one.
            if (value>=(if (ASCore.core.dayID()%2 == 0) 4 else 3))
              m_rate = true
            else
              m_sendFeedback = true
        }

        // Cancel reads as a refusal only with zero stars, because only then does it also stop
        // future prompts.
        if (m_dontShowAgain)
          m_cancel.setText(R.string.rta_dialog_no)
        else
         m_cancel.setText(android.R.string.cancel)

        if (m_rate)
            m_ok.setText(R.string.rta_dialog_ok)
        else if (m_sendFeedback)
            m_ok.setText(R.string.rta_dialog_send_feedback)
        else
            m_ok.setText(R.string.rta_dialog_cancel)
    }

    private fun onCancelClick(v : View) {
        if (m_dontShowAgain)
            ASSocialMedia.dontShowRateAgain()
        dismiss()
    }
    private fun onOkClick(v : View) {

        // A logging error is caught, so the rating or feedback step still runs.
        if (m_rate || m_sendFeedback) {
            try {
                ASFirebase.logRateEvent(m_value)
            } catch ( e:Exception) {

            }
        }
        if (m_rate) {
            // Both paths mark the prompt as done before leaving the app.
            ASSocialMedia.dontShowRateAgain()
            ASSocialMedia.openRate()
        }
        else
        if (m_sendFeedback) {
            ASSocialMedia.dontShowRateAgain()

            val pm : PackageManager = ASCore.core.context().getPackageManager()
            // Defaults used when the label lookup gives nothing usable.
            var appLabel = "App"
            var urlPackage = appLabel
            try {
                val ai : ApplicationInfo = pm.getApplicationInfo(ASCore.core.context().getApplicationInfo().packageName, 0)
                appLabel = pm.getApplicationLabel(ai).toString()
                // An empty label keeps the name "App".
                if (appLabel.length>0)
                    urlPackage = appLabel
                urlPackage += " (Package:" + ASCore.core.context().getApplicationInfo().packageName

                val pi : PackageInfo =pm.getPackageInfo(ASCore.core.context().getApplicationInfo().packageName, 0)
                urlPackage += " Version: " + pi.versionName
                urlPackage += " Code: " + pi.longVersionCode

                urlPackage += " Tag: 9d5e252e"


                urlPackage += ")"

                // Encoding lets the spaces, colons and parentheses travel inside the query string.
                urlPackage = URLEncoder.encode(urlPackage, "UTF-8")
            } catch (e: Exception) {

            }
            
            var platform = "Other"

            // A system code not listed leaves the name "Other".
            when (ASCore.core.system()) {
                ASCore.AMAZON -> platform = "Amazon"
                ASCore.ANDROID -> platform = "Android"
                ASCore.HUAWEI -> platform = "Huawei"
                ASCore.SAMSUNG -> platform = "Samsung"
            }
            try {
                val myIntent = Intent()
                myIntent.setData(Uri.parse("https://feedback.example/index.php?page=feedback&app="+urlPackage+"&platform="+platform))
                myIntent.flags =  Intent.FLAG_ACTIVITY_FORWARD_RESULT or Intent.FLAG_ACTIVITY_SINGLE_TOP

                // A launch failure is reported and logged instead of ending the click handler.
                ASCore.core.context().startActivity(myIntent)
            } catch (e: Exception) {
                ASCore.sendBug(e)
                ASCore.logE(TAG, "share default android error")
            }
        }
        // The dialog closes in every case, including zero stars.
        dismiss()
    }

    init {
        // Clears the window background so only the layout's own drawing shows.
        getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.as_rate)
        m_cancel = findViewById(R.id.cancel)
        m_ok = findViewById(R.id.ok)
        m_bar =  findViewById(R.id.ratingBar)
        m_bar.setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener {
                ratingBar, rating, fromUser ->  updateByValue(rating.toInt())
        })

        try{
        // Layers are tinted by index: 0, the empty background, translucent black; 1 cleared; 2,
        // the filled stars, yellow. A drawable that is not a LayerDrawable keeps its look.
        var layerDrawable = m_bar.progressDrawable as LayerDrawable
        layerDrawable.getDrawable(0).setTint(0x33000000)
        layerDrawable.getDrawable(1).setTint(0)

            layerDrawable.getDrawable(2).setTint(0xFFFED80A.toInt())
        }catch (e:Exception) {

        }
        m_ok.setOnClickListener {onOkClick(it)}
        m_cancel.setOnClickListener {onCancelClick(it)}
        // Starts in the zero-star mode so the buttons have labels before any touch.
        updateByValue(0)
    }

    companion object {
        const val TAG = "ASRateDialog"

        fun showRateDialog() {
            // Runs on the UI thread and skips showing when the activity is finishing, since the
            // dialog would attach to a closing window.
            ASTask.runUI({
                if (!ASCore.core.context().isFinishing()) {
                    val dialog: Dialog = ASRateDialog(ASCore.core.context())
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.show()
                }
            })
        }
    }


}
