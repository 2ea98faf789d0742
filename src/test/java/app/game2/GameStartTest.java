/*
 * Runs the game in a Robolectric host from fresh static state, then waits in order for the logo
 * fading in (mode 5, alpha under 255), the title menu, and both ads loading. Finally it samples
 * two pixels of the drawn title frame.
 */
package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameStartTest {
    @Test
    public void startsTheLoopShowsTheLogoAndDrawsTheTitleMenu() throws InterruptedException {
        GameView.introStep = 0; // as in a new process
        // Static flags outlive a test within one JVM, so both ad flags are cleared like the intro
        // step above.
        AdManager.bannerLoading = false;
        AdManager.reloadScheduled = false;
        ScreenHost host = new ScreenHost();
        try {
            assertEquals(2, host.game.getMode());
            assertTrue("the logo first", host.until(() -> host.game.gameMode == 5 && IntroState.alpha < 255));
            assertTrue("title menu reached", host.until(host::onTitle));
            AdManager ads = host.game.adManager;
            assertTrue("the logo started both ads' loading", host.until(() -> ads.bannerState == 2 && ads.showCount == 2));
            // Gives the loop 300 ms more, so the sampled frame is a drawn title.
            host.run(300);
            // the title picture fills the frame and the first button stands on it
            Bitmap frame = host.frame;
            int background = frame.getPixel(100, 250);
            int button = frame.getPixel(310, 30);
            assertNotEquals(Color.BLACK, background);
            assertNotEquals(background, button);
        } finally {
            // Stopping in finally ends the host loop even when an assertion fails.
            host.stop();
        }
    }
}
