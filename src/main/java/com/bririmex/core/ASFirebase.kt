/*
 * Wraps one FirebaseAnalytics instance. init fetches the instance and stores the app type as a
 * user property, and after that events pass straight through to Firebase. Until init runs the
 * instance is null, so every earlier call is dropped without error. The static helpers build a
 * Bundle and route it through ASCore.core's analytics object, so they also log nothing while that
 * object is absent.
 */
package com.bririmex.core

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Analytics events over Firebase Analytics. The app type (Play, Amazon, ..., Premium, PlayPass) is
 * kept as a user property.
 */
class ASFirebase {
    private var m_analytics: FirebaseAnalytics? = null

    fun init(context: Context, appType: String) {
        m_analytics = FirebaseAnalytics.getInstance(context)
        setAppType(appType)
    }

    fun setAppType(appType: String) {
        m_analytics?.setUserProperty("app_type", appType)
    }

    fun logEvent(name: String, bundle: Bundle) {
        m_analytics?.logEvent(name, bundle)
    }

    fun logEventWithValue(name: String, bundle: Bundle, value: Double) {
        // The value is written into the caller's own bundle, so if that bundle is reused later it
        // still carries the value key.
        bundle.putDouble("value", value)
        logEvent(name, bundle)
    }

    companion object {
        private fun log(name: String, bundle: Bundle) {
            ASCore.core?.firebaseAnalytics()?.logEvent(name, bundle)
        }

        @JvmStatic
        fun logRateEvent(stars: Int) {
            val bundle = Bundle()
            bundle.putInt("stars", stars)
            log("rate_dialog", bundle)
        }

        @JvmStatic
        fun logRateAppClicked(source: String) {
            val bundle = Bundle()
            bundle.putString("source", source)
            log("rate_app_clicked", bundle)
        }
    }
}
