/*
 * Stores each loaded consent form and shows it while the consent status is still required. After
 * the user dismisses it, a new form is loaded with a fresh listener of the same class, so the form
 * can appear again until the status changes.
 */
package app.game2;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public final class ConsentFormLoadSuccessListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    public final AdManager manager;
    public ConsentFormLoadSuccessListener(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        this.manager.consentForm = consentForm;
        // 2 is ConsentStatus.REQUIRED in the User Messaging Platform; for any other status, the
        // form is kept but not shown.
        if (this.manager.consentInfo.getConsentStatus() == 2) {
            consentForm.show(this.manager.activity, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    if (ConsentFormLoadSuccessListener.this.manager.activity != null) {
                        try {
                            UserMessagingPlatform.loadConsentForm(ConsentFormLoadSuccessListener.this.manager.activity, new ConsentFormLoadSuccessListener(ConsentFormLoadSuccessListener.this.manager), new ConsentFormLoadFailureListener(ConsentFormLoadSuccessListener.this.manager));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
