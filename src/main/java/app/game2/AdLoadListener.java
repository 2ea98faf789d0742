/*
 * Records the footer banner's load outcome in the shared AdManager: showCount becomes 2 on success
 * and 3 on failure, replacing the 1 that AdLoaderThread sets while a request is pending.
 */
package app.game2;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class AdLoadListener extends AdListener {
    public final AdManager controller;

    public AdLoadListener(AdManager manager) {
        controller = manager;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        controller.getClass();
        Log.d("GameAds", "admob medium:" + error.toString());
        controller.showCount = 3;
    }

    @Override
    public final void onAdLoaded() {
        controller.showCount = 2;
        controller.getClass();
        Log.d("GameAds", "admob medium loaded");
        // After a successful load, onInterstitialShown is called only while bannerShown is set.
        if (controller.bannerShown) {
            AdManager.onInterstitialShown(controller);
        }
    }
}
