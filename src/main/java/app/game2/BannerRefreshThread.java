/*
 * Posts one UI-thread task that reveals the footer banner through onInterstitialShown and then
 * hides the main banner, so the two swap places; exceptions from either call are ignored.
 */
package app.game2;

public final class BannerRefreshThread extends Thread {
    public final AdManager manager;
    public BannerRefreshThread(AdManager mgr) {
        manager = mgr;
    }

    @Override
    public void run() {
        super.run();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    AdManager.onInterstitialShown(manager);
                    AdManager.hideBanner(manager);
                } catch (Exception e) {
                }
            }
        };
        this.manager.activity.runOnUiThread(task);
    }
}
