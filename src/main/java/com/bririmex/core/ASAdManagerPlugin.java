/*
 * Pushes privacy consent and sound settings into several ad network SDKs. applyConsent reads the
 * stored TCF consent string from default shared preferences, then sets consent on Unity, Fyber,
 * AppLovin and Facebook. Each network has its own try block, so one failing network does not stop
 * the rest. updateSoundSettings turns ASAdManager's sound flag into a mute flag for AppLovin and
 * Fyber. applyAge does nothing.
 */
package com.bririmex.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.applovin.AppLovinMediationAdapter;
import com.unity3d.ads.metadata.MetaData;

public class ASAdManagerPlugin {

    static final String TAG = "AdManagerPlugin";

    public static void applyAge() {

    }

    public static void applyConsent() {

        ASCore.log(TAG, "set consent mediation - start");

        // Stays empty if the key is absent or the read throws, and then Fyber gets only the
        // boolean consent.
        String consent_string = "";

        try {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ASCore.core.context());
            if (mPrefs.contains("IABTCF_TCString")) {
                consent_string = mPrefs.getString("IABTCF_TCString", "");
            }
        } catch (Exception e) {
            ASCore.log(TAG, "can not get consent string");
        }

        try {
            ASCore.log(TAG, "set Unity3d Consent");
            MetaData metaData = new MetaData(ASCore.core.context());
            // Unity's consent is set to true whatever the stored string holds.
            metaData.set("gdpr.consent", true);
            metaData.commit();
        } catch (Exception e) {
            ASCore.log(TAG, "can not set consent for Unity3d");
        }

        try {
            ASCore.log(TAG, "set Fyber Consent");
            InneractiveAdManager.setGdprConsent(true);
            if (consent_string.length() > 0) {
                InneractiveAdManager.setGdprConsentString(consent_string);
            }
        } catch (Exception e) {
            ASCore.log(TAG, "can not set consent for Fyber");
        }

        try {
            ASCore.log(TAG, "set AppLovin Consent");
            AppLovinPrivacySettings.setHasUserConsent(true, ASCore.core.context());
        } catch (Exception e) {
            ASCore.log(TAG, "can not set consent for AppLovin");
        }

        try {
            ASCore.log(TAG, "set Facebook Consent");
            // Passes the LDU option with 0 for both the country and the state arguments.
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0,0);
        }  catch (Exception e) {
            ASCore.log(TAG, "can not set consent for Facebook");
        }

        ASCore.log(TAG, "set consent mediation - end");
    }

    public static void updateSoundSettings() {

        // Before ASAdManager reports init, this call changes nothing.
        if (!ASAdManager.isInit())
            return;

        // Both SDKs take a mute flag, so sound on means muted false.
        boolean use_mute = !ASAdManager.isUseSound();

        try {
            // Errors are ignored here, and Fyber is still updated afterwards.
            AppLovinMediationAdapter.appLovinSdkSettings.setMuted(use_mute);
        } catch (Exception e) {

        }

        try {
            InneractiveAdManager.setMuteVideo(use_mute);
        } catch (Exception e) {

        }
    }
}
