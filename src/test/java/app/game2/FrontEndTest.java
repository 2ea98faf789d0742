/*
 * Drives the running game through ScreenHost, starting from the title menu. Taps and key presses
 * go in, and each test waits on GameView fields, the rendered frame, the cfg file, Robolectric's
 * dialog and media shadows, or AdManager state. It covers the title cursor sound, the sound and
 * volume settings with OK and BACK, loading with no save, the exit dialog, the MORE screen,
 * consent and interstitial ads. The Config qualifier fixes an 800x480 landscape mdpi screen for
 * every test.
 */
package app.game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.game.SoundPlayer;
import app.game.TouchInput;

/** The title's front-end jobs that need no stage: sound, settings, load without a save, exit, MORE, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FrontEndTest {
    private ScreenHost host;
    private GameView game;

    @Before
    public void startAtTitle() throws Exception {
        // as in a new process: no "a file existed" bit, and the consent stand-in not yet answered
        TouchInput.fileStatusFlags = 0;
        // Reflection resets the private obtained flag on the consent object, so the start-up
        // consent flow runs again in each test.
        Field obtained = ConsentInformation.class.getDeclaredField("obtained");
        obtained.setAccessible(true);
        obtained.setBoolean(UserMessagingPlatform.getConsentInformation(null), false);
        host = new ScreenHost();
        game = host.game;
        // Every test begins only once the title menu is reached.
        assertTrue("title menu reached", host.until(host::onTitle));
    }

    @After
    public void stopLoop() throws InterruptedException {
        // Stops the game loop so it does not keep running into the next test.
        host.stop();
    }

    // Taps or presses again until the condition holds, waiting up to 2 s after each press.
    private boolean pressUntil(Runnable press, BooleanSupplier condition) {
        // The outer call allows up to 5 presses; the inner one runs the host 100 ms at a time, at
        // most 20 times.
        return host.until(condition, 5, () -> {
            press.run();
            host.until(condition, 20, () -> host.run(100));
        });
    }

    private byte[] cfg() throws Exception {
        // The cfg file is read straight from the app's files directory, where the settings screen
        // saves it.
        return Files.readAllBytes(new File(host.activity.getFilesDir(), "cfg").toPath());
    }

    @Test
    public void theTitleCursorsSoundIsPlayed() {
        SoundPlayer sound = GameView.soundPlayer;
        // nextPlayer is the slot the next effect will use, so a change shows that an effect was
        // started in slot.
        int slot = sound.nextPlayer;
        // This taps row 3 of the title menu, counting from 0, at 58 px per row below y 47.
        host.tap(378, 47 + 58 * 3);
        assertTrue("an effect played", host.until(() -> sound.nextPlayer != slot));
        ShadowMediaPlayer.State state = shadowOf(sound.players[slot]).getState();
        // A short effect may already have finished, so a completed state also counts.
        assertTrue(state.toString(), state == ShadowMediaPlayer.State.STARTED
                || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    @Test
    public void settingsSaveWritesSoundOffToCfg() throws Exception {
        host.chooseOnTitle(2);
        // menuState 75 together with volumeMenuState 10 marks the open settings screen.
        assertTrue("settings open", host.until(() -> game.menuState == 75 && game.volumeMenuState == 10));
        // OFF takes effect on the sound player at once, before anything is saved.
        assertTrue("OFF", pressUntil(() -> host.tap(336, 117), () -> !GameView.soundPlayer.enabled));
        assertTrue("OK: back on the title", pressUntil(() -> host.tap(86, 270), host::onTitle));
        byte[] cfg = cfg();
        // cfg holds 3 bytes: byte 0 is the sound flag, with 0 meaning off, and byte 1 is the music
        // volume.
        assertEquals(3, cfg.length);
        assertEquals(0, cfg[0]);
        assertEquals(game.musicVolume, cfg[1]);
        assertFalse(game.soundEnabled);
    }

    @Test
    public void settingsCancelRestoresSoundAndKeepsCfg() throws Exception {
        // This is read before settings open, so BACK must leave the file unchanged, byte for byte.
        byte[] before = cfg();
        host.chooseOnTitle(2);
        assertTrue("settings open", host.until(() -> game.menuState == 75 && game.volumeMenuState == 10));
        assertTrue("OFF", pressUntil(() -> host.tap(336, 117), () -> !GameView.soundPlayer.enabled));
        assertTrue("BACK: back on the title", pressUntil(() -> host.tap(399, 270), host::onTitle));
        // BACK undoes the OFF choice in both the game and the sound player.
        assertTrue(game.soundEnabled);
        assertTrue(GameView.soundPlayer.enabled);
        assertArrayEquals(before, cfg());
    }

    @Test
    public void loadWithoutSaveShowsNoDataAndBackReturnsToTitle() {
        host.chooseOnTitle(1);
        // busy being false, gameMode 300 and saveMenuPhase 20 together mark the slot screen as
        // ready for taps.
        assertTrue("slot screen", host.until(() -> !game.busy && game.gameMode == 300 && game.saveMenuPhase == 20));
        assertEquals("leaving the title shows the banner", View.VISIBLE, game.adManager.bannerView.getVisibility());
        host.tap(160, 51);
        host.tap(160, 51); // confirming an empty slot does nothing
        host.run(300);
        // The phase still being 20 and combo2 still being 0 show that nothing was loaded.
        assertEquals(20, game.saveMenuPhase);
        assertEquals(0, game.combo2);
        Bitmap frame = host.frame;
        int light = 0;
        // Counts near-white pixels in a 140 by 35 area; more than 20 is taken to mean the NO DATA
        // text was drawn.
        for (int x = 150; x < 290; x++) {
            for (int y = 150; y < 185; y++) {
                int c = frame.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) light++;
            }
        }
        assertTrue("NO DATA drawn", light > 20);
        assertTrue("back button: the title",
                pressUntil(() -> host.tap(440, 23), () -> host.onTitle() && game.gameMode == 10));
        // Back on the title, the top banner is hidden again.
        assertEquals(View.GONE, game.adManager.bannerView.getVisibility());
    }

    @Test
    public void backKeyAsksToExitAndNoOrCancelResumes() {
        // Key code 4 is Android's BACK key.
        assertTrue(pressUntil(() -> host.key(4), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("離開遊戲", shadowOf(dialog).getTitle().toString());
        // getMode is 0 while the dialog is up. NO and cancel set it to 2, and YES sets it to 3.
        assertEquals(0, game.getMode());
        assertEquals("the exit ad is shown", View.VISIBLE, game.adManager.footerBannerView.getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(200);
        assertFalse(dialog.isShowing());
        assertEquals(2, game.getMode());
        assertTrue("and taken away", host.until(() -> game.adManager.footerBannerView.getVisibility() == View.GONE));

        // A second BACK must open a new dialog, which is checked by identity against the first.
        assertTrue(pressUntil(() -> host.key(4), () -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, game.getMode());
        // Cancelling follows the same path as NO: the mode returns to 2 and the activity keeps
        // running.
        again.cancel();
        host.run(200);
        assertEquals(2, game.getMode());
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void exitYesFinishesTheActivity() {
        assertTrue(pressUntil(() -> host.key(4), () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertEquals(3, game.getMode());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void moreScreenAndItsBackButton() {
        // This pixel is sampled on the title first, so a change shows that the MORE picture
        // replaced it.
        int title = host.frame.getPixel(100, 250);
        host.chooseOnTitle(3);
        // menuState 90 with animFrame2 10 marks the MORE screen as reached.
        assertTrue("screen 90", host.until(() -> game.menuState == 90 && game.animFrame2 == 10));
        host.run(200);
        assertNotEquals("its picture is drawn", title, host.frame.getPixel(100, 250));
        assertTrue("back on the title", pressUntil(() -> host.tap(430, 274), host::onTitle));
    }

    @Test
    public void startUpInitialisesAdsAndObtainsConsent() {
        AdManager ads = game.adManager;
        // initState 2 with a consent form present means ad set-up has run. Consent status 3 is
        // ConsentStatus.OBTAINED.
        assertTrue(host.until(() -> ads.initState == 2 && ads.consentForm != null));
        assertEquals("form shown and answered", 3, ads.consentInfo.getConsentStatus());
    }

    @Test
    public void interstitialPausesTheGameWhileShownAndIsReloaded() {
        AdManager ads = game.adManager;
        // Sending message 10 to the game's handler leads to an interstitial being loaded.
        game.messageHandler.sendEmptyMessage(10);
        assertTrue(host.until(() -> ads.interstitialAd != null));
        InterstitialAd ad = ads.interstitialAd;
        InterstitialCallback callback = new InterstitialCallback(ads);
        int[] modeWhileShown = {-1};
        // This callback wraps the game's InterstitialCallback: it records getMode at the moment
        // the ad shows and still passes each event on.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                modeWhileShown[0] = game.getMode();
                callback.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                callback.onAdDismissedFullScreenContent();
            }
        });
        // cancelled is set beforehand, so the test can show that closing the ad clears it.
        game.cancelled = true;
        new InterstitialShowThread(ads).start();
        assertTrue("next one loaded", host.until(() -> ads.interstitialAd != null && ads.interstitialAd != ad));
        // While the ad is shown the game sits in mode 0; after dismissal it is back in mode 2.
        assertEquals(0, modeWhileShown[0]);
        assertEquals(2, game.getMode());
        assertFalse(game.cancelled);
        assertNotNull(ads.interstitialAd);

        // one that fails to show gives the game back as well, and the next one is loaded
        InterstitialAd failing = ads.interstitialAd;
        // Here the show event reports a failure instead, to check that the failure path also
        // resumes the game and reloads an ad.
        failing.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                callback.onAdFailedToShowFullScreenContent(new AdError("not shown"));
            }
        });
        new InterstitialShowThread(ads).start();
        assertTrue("loaded after the failure", host.until(() -> ads.interstitialAd != null && ads.interstitialAd != failing));
        assertEquals(2, game.getMode());
    }

    @Test
    public void volumeSliderSetsTheMusicStreamAndOkSavesIt() throws Exception {
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // step is the number of pixels per volume level over a 231 px track, so a tap 75 px in
        // expects level 75 / step, rounded down.
        int step = 231 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        host.chooseOnTitle(2);
        assertTrue("settings open", host.until(() -> game.menuState == 75 && game.volumeMenuState == 10));
        // on the slider track, 75 px from its left end
        assertTrue(pressUntil(() -> host.tap(186, 227),
                () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 75 / step));
        assertTrue("OK: back on the title", pressUntil(() -> host.tap(86, 270), host::onTitle));
        // OK writes that level to cfg byte 1.
        assertEquals(75 / step, cfg()[1]);
    }

    @Test
    public void settingsOpenAgainAfterClosing() {
        host.chooseOnTitle(2);
        assertTrue("settings open", host.until(() -> game.menuState == 75 && game.volumeMenuState == 10));
        assertTrue("BACK: back on the title", pressUntil(() -> host.tap(399, 270), host::onTitle));
        // Opening settings again checks that closing them left the menu able to reopen.
        host.chooseOnTitle(2);
        assertTrue("settings open a second time", host.until(() -> game.menuState == 75 && game.volumeMenuState == 10));
    }

    @Test
    public void soundStaysOnAfterARelaunchWithoutSaving() throws InterruptedException {
        assertTrue(game.soundEnabled);
        // This simulates a relaunch: the old loop stops, the file bit is cleared and a new host is
        // built. Sound stays on because nothing was saved.
        stopLoop();
        TouchInput.fileStatusFlags = 0; // as in a new process
        host = new ScreenHost();
        game = host.game;
        assertTrue(game.soundEnabled);
        assertTrue(GameView.soundPlayer.enabled);
    }
}
