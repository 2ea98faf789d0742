/*
 * Posts to the UI thread. If an interstitial is loaded, it switches the game view to mode 0 and
 * shows the ad; otherwise it starts loading one, so a later call is needed to show it.
 */
package app.game2;

public final class InterstitialShowThread extends Thread {
    public final AdManager manager;
    public InterstitialShowThread(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void run() {
        super.run();
        this.manager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (manager.interstitialAd != null) {
                    if (manager.screen != null) {
                        manager.screen.setMode(0);
                    }

                    manager.interstitialAd.show(manager.activity);
                } else {
                    manager.loadInterstitial();
                }
            }
        });
    }
}
