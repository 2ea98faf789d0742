/*
 * Waits off the UI thread until no interstitial request is running, showCount is not 1, and
 * initialization has finished or 10 seconds have passed. It then requests a banner ad on the UI
 * thread. The listener is attached only once, and a request is skipped while another is still
 * pending, which is bannerState 1.
 */
package app.game2;

import com.google.android.gms.ads.AdRequest;

public final class BannerLoadThread extends Thread {
    public final AdManager manager;
    public BannerLoadThread(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void run() {
        super.run();
        long startTime = System.currentTimeMillis();
        // wait while an interstitial is loading, or up to 10 s for MobileAds initialization
        while (this.manager.interstitialState == 1 || this.manager.showCount == 1 || (this.manager.initState < 2 && System.currentTimeMillis() - startTime < 10000)) {
        }
        // bannerListenerSet keeps setAdListener from running twice for the same manager.
        if (this.manager.bannerEnabled && !this.manager.bannerListenerSet && this.manager.bannerView != null) {
            this.manager.bannerListenerSet = true;
            this.manager.bannerView.setAdListener(new BannerAdListener(this.manager));
        }
        this.manager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (manager.bannerView != null && manager.bannerState != 1) {
                        manager.bannerState = 1;
                        AdRequest adRequest = new AdRequest.Builder().build();
                        manager.bannerView.loadAd(adRequest);
                        // Keeps a banner requested while hidden out of view; BannerAdListener
                        // reveals it only if bannerVisible is true when it loads.
                        if (!manager.bannerVisible) {
                            AdManager.hideBanner(manager);
                        }
                    }
                } catch (Exception e) {
                }
                // Cleared whether or not a request was made, and also after an exception.
                manager.bannerLoading = false;
            }
        });
    }
}
