/*
 * Called when the consent information update fails. It does nothing, so no consent form is loaded
 * on that path.
 */
package app.game2;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

public final class ConsentUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final AdManager manager;
    public ConsentUpdateFailureListener(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
    }
}
