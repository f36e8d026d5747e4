/* Stand-in for Google UMP consent (not served to this build): see stubs/README.md. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
