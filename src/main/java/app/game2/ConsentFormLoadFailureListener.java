/*
 * Receives a failed consent form load and takes no action, so nothing is stored in the manager and
 * no new load is started.
 */
package app.game2;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public final class ConsentFormLoadFailureListener implements UserMessagingPlatform.OnConsentFormLoadFailureListener {
    public final AdManager manager;
    public ConsentFormLoadFailureListener(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void onConsentFormLoadFailure(FormError formError) {
    }
}
