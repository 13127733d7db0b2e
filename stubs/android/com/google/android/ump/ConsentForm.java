// Stand-in for Google UMP consent (not served here): a form that is dismissed as soon as it shows.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // This stub calls the listener at once. Real UMP calls it back only after the user closes
        // the form it shows.
        listener.onConsentFormDismissed(null);
    }
}
