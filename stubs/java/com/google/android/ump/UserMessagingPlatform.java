/* Stand-in for Google UMP consent (not served to this build): see stubs/README.md. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.ump.ConsentInformation.ConsentStatus;

/**
 * Consent is required (status 2) once the info is updated; the form is always available, and
 * loading and showing it obtains consent (status 3). The status is kept in the app's preferences.
 */
public class UserMessagingPlatform {
    private static FormError nextUpdateError;

    /** Test hook: the next consent info update fails with this error. */
    public static void failNextUpdate(int errorCode, String message) {
        nextUpdateError = new FormError(errorCode, message);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        // Each call gives a new view over the same preferences file, so a status written by any
        // instance or by the form methods is seen by all of them.
        SharedPreferences prefs = context.getSharedPreferences("ump_stand_in", 0);
        return new ConsentInformation() {
            @Override public int getConsentStatus() { return prefs.getInt("consent_status", ConsentStatus.UNKNOWN); }

            @Override public boolean canRequestAds() {
                return getConsentStatus() == ConsentStatus.OBTAINED || getConsentStatus() == ConsentStatus.NOT_REQUIRED;
            }

            @Override public boolean isConsentFormAvailable() { return true; }

            @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                FormError error = nextUpdateError;
                nextUpdateError = null;
                // A successful update moves UNKNOWN or NOT_REQUIRED to REQUIRED, so canRequestAds
                // stays false until a form runs; the real update takes the status from the server.
                if (error == null && getConsentStatus() != ConsentStatus.OBTAINED) {
                    prefs.edit().putInt("consent_status", ConsentStatus.REQUIRED).apply();
                }
                post(() -> {
                    if (error != null) onFailure.onConsentInfoUpdateFailure(error);
                    else onSuccess.onConsentInfoUpdateSuccess();
                });
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("ump_stand_in", 0);
        // Only REQUIRED becomes OBTAINED; before any successful update the status stays UNKNOWN,
        // yet the listener still reports a dismissal with no error.
        if (prefs.getInt("consent_status", ConsentStatus.UNKNOWN) == ConsentStatus.REQUIRED) {
            prefs.edit().putInt("consent_status", ConsentStatus.OBTAINED).apply();
        }
        post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // Sets OBTAINED from any status, even UNKNOWN, without showing any form.
        activity.getSharedPreferences("ump_stand_in", 0).edit().putInt("consent_status", ConsentStatus.OBTAINED).apply();
        post(() -> listener.onConsentFormDismissed(null));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
