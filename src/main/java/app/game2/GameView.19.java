package app.game2;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;
import java.util.Random;
import config.GameConstants;
import app.game.TouchInput;
import app.game.SoundPlayer;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static byte[] recordData;
    public static boolean paused2 = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static GameDataLoader stageData = new GameDataLoader();
    public static byte phase;
    public static int introStep;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public boolean locked = false;
    public int merchantType = 0;
    public int maxVolume = 0;
    public int cheatCode2 = 0;
    public int recordState = 0;
    public int deltaZ = 0;
    public float[] scale = {1.0f, 1.0f};
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public Random random = new Random();
    public boolean running = false;
    public boolean running2 = true;
    public boolean busy = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public int blinkTick = 0;
    public int pathLength = 0;
    public ProgressData targetUnit = null;
    public boolean soundOn = true;
    public int bulletX = 0;
    public int animCounter = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public int gap = 2;
    public int lineHeight = 12;
    public float zoom = 1.0f;
    public int pressCount = 0;
    public boolean autoScroll = false;
    public boolean battleOver = false;
    public int animFrame3 = 0;
    public Sengoku activity;

    public final void setState(int i, boolean z) {
        // Mode 8 only clears the pause and busy flags and leaves all other state alone.
        if (i == 8) {
            paused2 = false;
            this.busy = false;
            return;
        }
        this.soundOn = z;
        this.busy = true;
        if (z) {
            checkNetwork(0);
            buildHelpLayout();
            this.bestScores[0] = 74;
            this.cooldowns[0] = -154;
            this.cooldowns[1] = -134;
            phase = 0;
            soundPlayer.playMusicInternal(0, true, false);
            this.bulletX = 0;
            this.animCounter = 0;
            this.lives = 5;
            this.gap = 3;
            this.selectedRow = 0;
            this.lineHeight = 0;
            if (introStep == 2) {
                this.running = true;
                introStep = 0;
            } else {
                this.running = true;
            }
        } else {
            paused2 = true;
            this.running = true;
            this.bulletX = 20;
            this.lives = 3;
            this.gap = 2;
            this.selectedRow = 0;
        }
        // These resets run for both the true and false branches, so they override the earlier
        // selectedRow and lineHeight values.
        this.hud.mode = 10;
        this.attackCount = 0;
        this.selectedRow = 0;
        this.lineHeight = 12;
        this.zoom = 1.0f;
    }

    public final int randomInt(int i) {
        // Masking off the sign bit keeps the value non-negative, so the result is in 0..i-1; i
        // must be positive, and zero throws ArithmeticException.
        return (this.random.nextInt() & Integer.MAX_VALUE) % i;
    }

    public final void setStage(int frameIndex) {
        stageData.index = frameIndex;
        this.battleOver = false;
        this.autoScroll = true;
        this.pressCount = 0;
        this.zoom = 1.0f;
    }

    // The index table at the start of recordData points to a list of
    // records: a 2-byte marker (32767 ends the list) followed by 16 bytes.
    public final void parseRecords(int index) {
        int j, k;
        byte[] record = new byte[16];
        // The index table holds little-endian 2-byte offsets, two bytes per entry, so entry n sits
        // at byte n * 2.
        j = TouchInput.readShortLE(index * 2, recordData);
        // The length check stops the scan at the end of the data if the 32767 marker is missing.
        while (j < recordData.length) {
            k = TouchInput.readShortLE(j, recordData);
            j += 2;
            if (k == 32767) {
                break;
            }
            // One buffer is reused for every record, so addSprite must copy the bytes it keeps.
            System.arraycopy(recordData, j, record, 0, 16);

            addSprite(record);
            j = j + 16;
        }
    }

    public final void initVolume() {
        this.scale[0] = 1.0f;
        this.scale[1] = 1.0f;
        this.cameraX3 = 0;
        this.locked = this.running2;
        this.merchantType = GameConstants.settingValue;
        // Stream 3 is AudioManager.STREAM_MUSIC, the stream the background music plays on.
        this.maxVolume = Sengoku.audioManager.getStreamVolume(3);
        this.deltaZ = Sengoku.audioManager.getStreamMaxVolume(3);
        // This divides by the stream's maximum volume, so a maximum of zero would throw; with a
        // maximum of 15 the step is 231 / 15 = 15.
        this.recordState = 231 / this.deltaZ;
        // At or above the maximum the level is pinned to 230; otherwise it is volume times step,
        // e.g. 7 * 15 = 105.
        if (this.maxVolume >= this.deltaZ) {
            this.cheatCode2 = 230;
        } else {
            this.cheatCode2 = this.maxVolume * this.recordState;
        }
        System.out.println(this.deltaZ + "," + this.maxVolume+" init vol"+cheatCode2);
    }

}
