/*
 * Controls a banner AdView, a footer AdView and one interstitial ad for the game's activity, and
 * keeps all of their state in public fields that the listener and thread classes read and write
 * directly. Work that touches views is posted to the UI thread through activity.runOnUiThread,
 * often from a short-lived Thread. Ad loads wait until initState reaches 2, which happens when
 * Mobile Ads initialization completes, or until 10 seconds pass. A static flag stops
 * loadInterstitial from starting a second request while one is pending, and that flag is shared by
 * every instance.
 */
package app.game2;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.wagame.SengokuLite.Sengoku;

public final class AdManager {
    public GameView screen;
    public Sengoku activity;
    public AdView bannerView;
    public AdView footerBannerView;
    public boolean bannerEnabled = true;
    public boolean bannerListenerSet = false;
    public ConsentForm consentForm;
    public ConsentInformation consentInfo;
    public boolean ready = false;
    /**
     * Master switch: while this is false, showBanner, hideBanner, onInterstitialShown and
     * loadInterstitial return without effect, and so do the async wrappers.
     */
    public boolean active = false;
    public boolean initFailed = false;
    public InterstitialAd interstitialAd;
    public static boolean bannerLoading;
    public static boolean interstitialLoading;
    /**
     * Starts at 0; AdsInitThread sets it to 2 when Mobile Ads completes or to 3 if initialize
     * throws. The waits in loadInterstitial and BannerLoadThread end once it is 2 or more, so a
     * failure also releases them.
     */
    public int initState = 0;
    /**
     * Records whether the banner should be visible, even when bannerView is still null, so
     * BannerAdListener can reveal a banner that loads later.
     */
    public boolean bannerVisible = false;
    public boolean bannerShown = false;
    public int bannerHeight = 50;
    /**
     * BannerLoadThread sets it to 1 when it requests a banner; it becomes 2 on load and 3 on
     * failure. BannerFadeThread re-shows the banner only while it is below 3.
     */
    public int bannerState = 0;
    /**
     * At 2 or more, onInterstitialShown and BannerFadeThread track how long the footer is shown;
     * while it equals 1, BannerLoadThread keeps waiting.
     */
    public int showCount = 0;
    public int shownCount = 0;
    /**
     * Milliseconds the footer banner has stayed visible since the last reload; BannerFadeThread
     * starts a reload once this passes 3000.
     */
    public long accumulatedMs = 0;
    public long lastShownMs = 0;
    /**
     * Static; BannerFadeThread sets it before starting an AdLoaderThread, so a later hide does not
     * start another one.
     */
    public static boolean reloadScheduled;
    public int interstitialState = 0;
    public RelativeLayout bannerContainer = null;
    public float screenWidth = 0.0f;

    /**
     * Changes view visibility, so it runs on the UI thread. It re-measures bannerHeight on every
     * show because the adaptive size depends on the current width and orientation.
     */
    public static void showBanner(AdManager manager) {
        if (manager.active && manager.bannerEnabled) {
            manager.bannerVisible = true;
            if (manager.bannerView != null) {
                manager.bannerView.setVisibility(View.VISIBLE);
                manager.bannerHeight = manager.getAdSize().getHeightInPixels(manager.activity);
            }
        }
    }

    public static void hideBanner(AdManager manager) {
        if (manager.active && manager.bannerEnabled) {
            manager.bannerVisible = false;
            if (manager.bannerView != null) {
                manager.bannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reveals footerBannerView and sets bannerShown. When showCount is 2 or more, it counts the
     * show and stamps lastShownMs, which BannerFadeThread later subtracts to add up visible time.
     */
    public static void onInterstitialShown(AdManager manager) {
        if (manager.active) {
            manager.bannerShown = true;
            if (manager.footerBannerView != null) {
                manager.footerBannerView.setVisibility(View.VISIBLE);
                if (manager.showCount >= 2) {
                    manager.shownCount++;
                    manager.lastShownMs = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Checks active and bannerEnabled on the caller's thread, then uses a throwaway thread only to
     * post hideBanner to the UI thread, so any thread can call it; showBannerAsync follows the
     * same pattern.
     */
    public void hideBannerAsync() {
        if (active) {
            if (!this.bannerEnabled) {
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    AdManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AdManager.hideBanner(AdManager.this);
                        }
                    });
                }
            }.start();
        }
    }

    public void showBannerAsync() {
        if (active) {
            if (!this.bannerEnabled) {
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    AdManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AdManager.showBanner(AdManager.this);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Converts the screen width from pixels to dp for the anchored adaptive size. For example,
     * 1080 px at density 3.0 gives 360 dp; the cast truncates, so 1080 px at 2.625 gives 411
     * rather than 411.4.
     */
    public AdSize getAdSize() {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        this.screenWidth = outMetrics.widthPixels;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    public void loadInterstitial() {
        if (this.active) {
            if (interstitialLoading) {
                return;
            }
            interstitialLoading = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    long startTime = System.currentTimeMillis();
                    // wait up to 10 s for MobileAds initialization
                    while (AdManager.this.initState < 2 && System.currentTimeMillis() - startTime < 10000) {
                    }
                    // Reached once initState is 2 or more, or once 10000 ms have passed, so after
                    // that time the request is made even if initialization never finished.
                    AdManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdManager.this.interstitialState = 1;
                                AdRequest adRequest = new AdRequest.Builder().build();
                                InterstitialAd.load(AdManager.this.activity, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(InterstitialAd ad) {
                                        AdManager.this.interstitialAd = ad;
                                        Log.d("GameAds", "admob Interstitial loaded");
                                        AdManager.this.interstitialState = 2;
                                        AdManager.interstitialLoading = false;
                                        if (AdManager.this.interstitialAd != null) {
                                            // The callback goes on the newly loaded ad.
                                            // InterstitialCallback drops the reference after
                                            // showing and starts the next load on dismissal.
                                            AdManager.this.interstitialAd.setFullScreenContentCallback(new InterstitialCallback(AdManager.this));
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadError) {
                                        Log.i("GameAds", loadError.toString());
                                        // A null ad makes InterstitialShowThread start a fresh
                                        // load on its next run instead of showing.
                                        AdManager.this.interstitialState = 3;
                                        AdManager.this.interstitialAd = null;
                                        AdManager.interstitialLoading = false;
                                    }
                                });
                            } catch (Exception e) {
                                // Clearing the flag lets a later loadInterstitial call try again.
                                AdManager.interstitialLoading = false;
                            }
                        }
                    });
                }
            }.start();
        }
    }
}
