// Stand-in for the User Messaging Platform SDK (not rebuilt): consent is REQUIRED (2) with a form
// available until a form has been shown and dismissed; then it is OBTAINED (3).
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    boolean obtained;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        // Always succeeds at once; the SDK's update is asynchronous and can fail.
        success.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return obtained ? 3 : 2;
    }

    public boolean isConsentFormAvailable() {
        return !obtained;
    }
}
