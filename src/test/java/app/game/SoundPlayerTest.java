/*
 * Checks through Robolectric's MediaPlayer shadow that a music track whose prepare fails does not
 * block later music. After the error listener fires, the next playMusic call must load a new
 * player, and that player must reach the started state once the main looper runs.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    @Test
    public void musicPlaysAgainAfterAFailedPrepare() throws InterruptedException {
        // Every source reports a 100 ms duration and no preparation delay, so a prepare finishes
        // when the main looper next runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SoundPlayer sound = new SoundPlayer();
        sound.init(RuntimeEnvironment.getApplication(), new int[40]);
        SoundPlayer.musicBusy = 0;                      // static, as other runs left it
        sound.playMusic(0, true);
        // The first player has to be caught while preparing before its error can be raised.
        MediaPlayer failed = preparing(sound, null);
        assertNotNull(failed);
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        sound.playMusic(1, true);
        MediaPlayer next = preparing(sound, failed);
        assertNotNull("the next music is loaded", next);
        // Running the main looper completes the pending prepare of the new player.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(next).getState());
    }

    // Waits up to 2 s for the music loader to leave a new player preparing.
    private static MediaPlayer preparing(SoundPlayer sound, MediaPlayer old) throws InterruptedException {
        // The music player is held in players[0]; 200 polls of 10 ms make up the wait.
        for (int i = 0; i < 200; i++) {
            MediaPlayer p = sound.players[0];
            if (p != null && p != old && shadowOf(p).getState() == ShadowMediaPlayer.State.PREPARING) return p;
            Thread.sleep(10);
        }
        return null;
    }
}
