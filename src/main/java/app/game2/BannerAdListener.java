/*
 * Receives load results for the main banner and records them in bannerState: 2 when loaded, 3 when
 * failed.
 */
package app.game2;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class BannerAdListener extends AdListener {
    public final AdManager manager;
    public BannerAdListener(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.d("GameAds", "admob banner:" + error.toString());
        this.manager.bannerState = 3;
    }

    @Override
    public void onAdLoaded() {
        this.manager.bannerState = 2;
        Log.d("GameAds", "admob banner loaded");
        // A banner that loads while hidden stays hidden; showBanner reveals it later and measures
        // its height at that point.
        if (this.manager.bannerVisible) {
            this.manager.bannerView.setVisibility(View.VISIBLE);
            this.manager.bannerHeight = this.manager.getAdSize().getHeightInPixels(this.manager.activity);
        }
    }
}
