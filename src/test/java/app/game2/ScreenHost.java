package app.game2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.wagame.SengokuLite.Sengoku;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.game.Renderer;

/**
 * Plays Android's part for the game under Robolectric: starts the activity, gives the view a
 * surface to draw on, calls the surface callbacks, plays the sounds, and feeds taps and keys on the
 * main thread.
 */
public final class ScreenHost implements SurfaceHolder {
    public final Sengoku activity;
    public final GameView game;
    public final Bitmap screen;
    // The last whole 480x320 frame; the loop draws the next one into Renderer.drawBuffer meanwhile.
    public volatile Bitmap frame;

    /**
     * The media provider is set before the activity is built, so players made during setup already
     * use it.
     */
    public ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // the game's sounds (res/raw) are tones of 0.1 s, ready at once; at its end a sound
            // completes, or a looping one plays on (Robolectric's own restart posts its next end twice)
            ShadowMediaPlayer.MediaInfo tone = new ShadowMediaPlayer.MediaInfo(100, 0);
            // Drops events the MediaInfo already holds, so only the end below fires.
            tone.events.clear();
            tone.scheduleEventAtOffset(100, (player, shadow) -> {
                shadow.doStop();
                if (!player.isLooping()) {
                    shadow.invokeCompletionListener();
                }
            });
            return tone;
        });
        activity = Robolectric.buildActivity(Sengoku.class).setup().get();
        game = activity.adManager.screen;
        // Sized to the display, not 480x320; tap() maps logical points onto it.
        screen = Bitmap.createBitmap(activity.displayWidth, activity.displayHeight, Bitmap.Config.ARGB_8888);
        game.holder = this;
        game.surfaceCreated(this);
        game.surfaceChanged(this, 0, screen.getWidth(), screen.getHeight());
    }

    // Lets the game run for ms milliseconds, running what it posts to the main thread.
    public void run(long ms) {
        // Wall-clock time; the do-while makes at least one pass, even for ms of 0.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    // Taps the logical point (x, y) of the 480x320 screen for a few frames.
    public void tap(int x, int y) {
        // Logical to display pixels: divide by the scale and shift down by Renderer.splitY.
        float sx = x / Renderer.scaleX;
        float sy = y / Renderer.scaleY + Renderer.splitY;
        long t = SystemClock.uptimeMillis();
        // Same down time t for both; holding 200 ms lets a loop pass see the press.
        game.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        run(200);
        game.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, sx, sy, 0));
        run(200);
    }

    public void key(int code) {
        game.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(200);
        game.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        run(200);
    }

    // Writes the last whole 480x320 frame as a PNG file.
    public void shot(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Null until the first frame is posted; an earlier shot throws.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // The title menu is up and takes taps.
    public boolean onTitle() {
        return game.busy && game.atTitle && game.menuState == 20;
    }

    // Takes the step until the condition holds, at most steps times.
    public boolean until(BooleanSupplier condition, int steps, Runnable step) {
        // Tested before each step; a condition that already holds takes no step.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            step.run();
        }
        return condition.getAsBoolean();
    }

    // Lets the game run until the condition holds, at most 30 s (the start shows the logo first).
    public boolean until(BooleanSupplier condition) {
        return until(condition, 300, () -> run(100));
    }

    // Title rows: the first tap highlights, the second confirms; a tap can be lost when a loop pass
    // takes longer than it is held, so the row is tapped until the title is left.
    public boolean chooseOnTitle(int row) {
        // Rows lie 58 apart from y 47: row 0 at 47, row 2 at 163.
        return until(() -> !onTitle(), 6, () -> tap(378, 47 + 58 * row));
    }

    // Stops the game loop and waits for its thread to end.
    public void stop() throws InterruptedException {
        Thread loop = GameView.gameThread;
        GameView.drawSuspended = true;
        game.setMode(3);
        // Waits at most 2 s; join does not say whether the thread ended.
        loop.join(2000);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas() {
        return lockCanvas(null);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // An immutable copy, so the loop may redraw drawBuffer while shot() writes this one.
        frame = Renderer.drawBuffer.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Nothing is kept: the constructor calls the view's surface callbacks itself.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
