/*
 * Checks that a FrameTimer timeout armed at 10000 with 1500 ms still holds at 11000, with 1000
 * elapsed, and has run out at 11500, with exactly 1500 elapsed.
 */
package app.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameTimerTest {

    @Test
    public void timeoutEndsAtTheFirstCheckPastIt() {
        FrameTimer.currentTime = 10000;                 // armed as GameView's new-game wait does
        FrameTimer.timingEnabled = true;
        FrameTimer.elapsedTime = FrameTimer.startTime = FrameTimer.currentTime;
        FrameTimer.timeout = 1500;
        FrameTimer.currentTime = 11000;
        assertTrue(FrameTimer.isWithinTimeout());
        FrameTimer.currentTime = 11500;
        assertFalse(FrameTimer.isWithinTimeout());
    }
}
