// Stand-in for the Google Mobile Ads SDK (not rebuilt): the banner listener the game extends.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
