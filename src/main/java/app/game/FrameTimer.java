/*
 * Holds frame-timing values in static fields shared by all callers, plus per-instance frame
 * counters that the constructor zeroes. isWithinTimeout reports whether an armed timeout is still
 * running; a zero timeout or a cleared timingEnabled flag disarms it.
 */
package app.game;

import java.util.Date;

public final class FrameTimer {
    public static int frameCount = 0;
    public static long startTime = 0;
    public static long currentTime = 0;
    public static long elapsedTime = 0;
    public static long timeout = 0;
    public static boolean timingEnabled = false;
    public long timestamp;
    public int currentFrame;
    public int totalFrames;
    public static long savedTime = 0;
    public static long tickRate = 1;

    public FrameTimer() {
        new Date();
        timestamp = 0;
        currentFrame = 0;
        totalFrames = 0;
    }

    public static boolean isWithinTimeout() {
        if (timeout == 0) {
            timingEnabled = false;
            return false;
        }
        if (!timingEnabled) {
            timeout = 0;
            return false;
        }
        // Example: startTime 1000, timeout 500 and currentTime 1500 give 500 >= 500, so the timer
        // expires, its fields are reset and false is returned.
        if (currentTime - startTime >= timeout) {
            timingEnabled = false;
            timeout = 0;
            startTime = 0;
            elapsedTime = 0;
            return false;
        }
        elapsedTime = currentTime;
        return true;
    }
}
