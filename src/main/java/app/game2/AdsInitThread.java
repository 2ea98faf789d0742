/*
 * Starts Mobile Ads initialization on a background thread and, on the UI thread, asks the User
 * Messaging Platform for updated consent information. When initialization completes, initState
 * becomes 2, which releases the waits in AdManager.loadInterstitial and BannerLoadThread; if
 * initialize throws, initState becomes 3, which also ends those waits. The consent result goes on
 * to ConsentUpdateSuccessListener or ConsentUpdateFailureListener.
 */
package app.game2;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class AdsInitThread extends Thread {
    public final AdManager manager;
    public AdsInitThread(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void run() {
        super.run();
        try {
            MobileAds.initialize(this.manager.activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("GameAds", "MobileAds Init.");
                    // Runs when the SDK reports completion, which can be after initialize has
                    // returned.
                    manager.initState = 2;
                }
            });
            this.manager.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manager.activity = manager.activity;
                    try {
                        // The request is tagged as not under the age of consent, and exceptions
                        // from it are dropped.
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
                        manager.consentInfo = UserMessagingPlatform.getConsentInformation(manager.activity);
                        manager.consentInfo.requestConsentInfoUpdate(manager.activity, params, new ConsentUpdateSuccessListener(manager), new ConsentUpdateFailureListener(manager));
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            Log.d("GameAds", "MobileAds Init Error: 3");
            this.manager.initState = 3;
            this.manager.initFailed = false;
        }
    }
}
