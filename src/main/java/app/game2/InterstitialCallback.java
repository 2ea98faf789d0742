/*
 * Reacts to full-screen interstitial events. The ad reference is dropped once the ad is shown or
 * fails. On dismissal, the game view returns to mode 2 with its cancelled, confirmed and exitCode
 * values reset, and then the next interstitial load starts.
 */
package app.game2;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialCallback extends FullScreenContentCallback {
    public final AdManager manager;
    public InterstitialCallback(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Clearing the reference here means InterstitialShowThread loads a new ad rather than
        // reusing this one.
        manager.interstitialAd = null;
        Log.d("GameAds", "The ad was shown.");
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GameAds", "The ad failed to show.");
        this.manager.interstitialAd = null;
        this.manager.interstitialState = 3;
        // The game view is given back and the next ad loaded, as after a dismissal.
        onAdDismissedFullScreenContent();
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("GameAds", "The ad was dismissed.");
        if (this.manager.screen != null) {
            this.manager.screen.setMode(2);
            this.manager.screen.cancelled = false;
            this.manager.screen.confirmed = false;
            this.manager.screen.exitCode = 0;
        }
        this.manager.loadInterstitial();
    }
}
