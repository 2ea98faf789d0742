/*
 * Loads the footer banner from a background thread. It spins until no interstitial or banner
 * request is in progress and initState reaches 2, though it waits for initState for at most ten
 * seconds. It then attaches an AdLoadListener once and posts the actual request to the UI thread.
 * That posted task clears the static AdManager.reloadScheduled whether or not a load starts.
 */
package app.game2;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

public final class AdLoaderThread extends Thread {
    public final AdManager controller;

    public AdLoaderThread(AdManager manager) {
        controller = manager;
    }

    @Override
    public final void run() {
        super.run();
        long startTime = System.currentTimeMillis();
        // wait for other ad requests and for initialization, the latter at most 10 seconds
        while (controller.interstitialState == 1 || controller.bannerState == 1 || (controller.initState < 2 && System.currentTimeMillis() - startTime < (10 * 1000))) {
        }
        // The ready flag keeps the listener from being attached again on later runs.
        if (!controller.ready && controller.footerBannerView != null) {
            controller.ready = true;
            controller.footerBannerView.setAdListener(new AdLoadListener(controller));
        }
        controller.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (controller.footerBannerView != null) {
                        // A showCount of 1 marks a request in flight, so a run that happens during
                        // loading issues no second request.
                        if (controller.showCount != 1) {
                            controller.showCount = 1;
                            AdRequest adRequest = new AdRequest.Builder().build();
                            controller.footerBannerView.loadAd(adRequest);
                            controller.shownCount = 0;
                            controller.accumulatedMs = 0L;
                            if (!controller.bannerShown) {
                                controller.footerBannerView.setVisibility(View.GONE);
                            }
                        }
                    }
                    AdManager.reloadScheduled = false;
                } catch (Exception e) {
                    AdManager.reloadScheduled = false;
                }
            }
        });
    }
}
