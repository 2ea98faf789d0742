// Stand-in for the User Messaging Platform SDK (not rebuilt): a form that is dismissed as soon as
// it is shown, which records consent as obtained.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    /**
     * Dismisses at once with consent obtained; the SDK waits for the user's choice.
     */
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        information.obtained = true;
        listener.onConsentFormDismissed(null);
    }
}
