/*
 * After consent information is refreshed, loads a consent form only when one is available and the
 * activity is set. The result goes to ConsentFormLoadSuccessListener or
 * ConsentFormLoadFailureListener, and exceptions thrown while starting the load are ignored.
 */
package app.game2;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

public final class ConsentUpdateSuccessListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final AdManager manager;
    public ConsentUpdateSuccessListener(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        if (manager.consentInfo.isConsentFormAvailable()) {
            if (manager.activity != null) {
                try {
                    UserMessagingPlatform.loadConsentForm(manager.activity, new ConsentFormLoadSuccessListener(this.manager), new ConsentFormLoadFailureListener(this.manager));
                } catch (Exception e) {
                }
            }
        }
    }
}
