/*
 * Posts one UI-thread task that hides the footer banner and adds the time it stayed visible to
 * accumulatedMs. Once that total exceeds 3000 ms, the task resets the counters and starts an
 * AdLoaderThread, guarded by the static reloadScheduled flag. The main banner is then shown again
 * unless its last load failed.
 */
package app.game2;

import android.view.View;

public final class BannerFadeThread extends Thread {
    public final AdManager manager;
    public BannerFadeThread(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void run() {
        super.run();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (manager.active) {
                    manager.bannerShown = false;
                    if (manager.footerBannerView != null) {
                        manager.footerBannerView.setVisibility(View.GONE);
                        // Example: the footer is shown at 0 and hidden at 2000, which adds 2000.
                        // It is shown again at 5000 and hidden at 6500, which adds 1500 for a
                        // total of 3500, so a reload starts.
                        if (manager.shownCount > 0 && manager.showCount >= 2) {
                            manager.accumulatedMs += System.currentTimeMillis() - manager.lastShownMs;
                            if (manager.accumulatedMs > 3000) {
                                manager.lastShownMs = System.currentTimeMillis();
                                manager.shownCount = 0;
                                manager.accumulatedMs = 0L;
                                if (manager.active && !AdManager.reloadScheduled) {
                                    AdManager.reloadScheduled = true;
                                    new AdLoaderThread(manager).start();
                                }
                            }
                        }
                    }
                }
                // Runs even when active is false; showBanner itself then does nothing.
                if (manager.bannerState < 3) {
                    AdManager.showBanner(manager);
                }
            }
        };
        manager.activity.runOnUiThread(task);
    }
}
