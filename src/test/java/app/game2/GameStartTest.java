package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Renderer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameStartTest {
    @Test
    public void startsTheLoopAndDrawsTheTitleMenu() throws InterruptedException {
        ScreenHost host = new ScreenHost();
        try {
            assertEquals(2, host.game.getMode());
            assertTrue("title menu reached", host.until(host::onTitle));
            host.run(300);
            // the title picture fills the frame and the first button stands on it
            int background = Renderer.drawBuffer.getPixel(100, 250);
            int button = Renderer.drawBuffer.getPixel(310, 30);
            assertNotEquals(Color.BLACK, background);
            assertNotEquals(background, button);
        } finally {
            host.stop();
        }
    }
}
