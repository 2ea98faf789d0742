/*
 * Builds the launcher screen. It records the display size and the audio service, then creates an
 * AdManager tied to this activity, two banner AdViews and the GameView. The game view fills a
 * RelativeLayout, with one banner across the top and the other centred at the bottom. Ad set-up
 * then starts on its own thread.
 */
package com.wagame.SengokuLite;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import app.game2.AdManager;
import app.game2.AdsInitThread;
import app.game2.GameView;

/**
 * The launcher activity: lays the game view out full screen with the banner views over it, and
 * starts the ad and consent set-up.
 */
public class Sengoku extends Activity {
    public static Sengoku instance;
    public static AudioManager audioManager;
    public int displayWidth;
    public int displayHeight;
    public AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are published in static fields; each onCreate overwrites them with the newest
        // activity.
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;

        adManager = new AdManager();
        adManager.activity = this;
        adManager.active = true;
        adManager.bannerView = new AdView(this);
        adManager.footerBannerView = new AdView(this);
        GameView screen = new GameView(this);
        adManager.screen = screen;

        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(screen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(adManager.bannerView, top);
        RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(adManager.footerBannerView, bottom);
        // Both banners start hidden, so only the game view shows until other code makes one
        // visible.
        adManager.bannerView.setVisibility(View.GONE);
        adManager.footerBannerView.setVisibility(View.GONE);
        // The layout is the parent of both banners and the game view, and it is kept on the
        // AdManager.
        adManager.bannerContainer = layout;
        setContentView(layout);

        // This is started last, after every AdManager field set above is in place.
        new AdsInitThread(adManager).start();
    }
}
