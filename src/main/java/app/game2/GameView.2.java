package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth2;
    public static int screenHeight2;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();
    public static byte phase;
    public static PairState[] effects2;
    public static int[] digits;
    public ProgressDialog progressDialog;
    public int speed = 1;
    public byte musicVolume = 3;
    public byte effectVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public boolean locked = false;
    public int merchantType = 0;
    public int maxVolume = 0;
    public float[] scale = {1.0F, 1.0F};
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int gameMode = 0;
    public boolean paused = false;
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public int[] buffer = new int[64];
    public int stageId = 0;
    public boolean spawnPending = false;
    public int[] bulletLife = new int[8];
    public int slotCount = 0;
    public boolean allowEscape = false;
    public int[] bonusTimes = new int[4];
    public int alpha = 0;
    public boolean soundOn = true;
    public int animCounter = 0;
    public int lives = 5;
    public int hitCount = 0;
    public AnimState tracker2 = new AnimState();
    public int battleResult = 0;
    public AdManager adManager;
    public SurfaceHolder holder;

    public static void drawGauge(int value, int maxValue, int x, int y, int player) {
        int color;
        if (player == 0) {
            graphics.getClass();
            color = Renderer.makeColor(255, 231, 0);
        } else {
            graphics.getClass();
            color = Renderer.makeColor(48, 200, 255);
        }
        Sprite frame;
        if (player == 0) {
            spriteBank.getClass();
            frame = SpriteCache.getImage(179);
        } else {
            spriteBank.getClass();
            frame = SpriteCache.getImage(180);
        }
        int frameY = y + 10;
        graphics.drawSpriteRect(frame, 0, 0, 8, 16, x, frameY);
        x += 8;
        int scaled = maxValue * 100;
        // scale divisor, never below 300
        int unit = scaled / 204;
        if (unit < 300) {
            unit = 300;
        }
        int width = scaled / unit;
        // The frame is tiled from 34 px wide pieces taken at source x 8; the leftover under 34 px
        // is drawn separately below.
        int num_bars = width / 34;
        int i;
        for (i = 0; i < num_bars; i++) {
            int barX = x + (i * 34);
            graphics.drawSpriteRect(frame, 8, 0, 34, 16, barX, frameY);
            // For player 0, every piece after the first also gets the 4 px divider at source x 12.
            if (i > 0 && player == 0) {
                graphics.drawSpriteRect(frame, 12, 0, 4, 16, barX, frameY);
            }
        }
        // draw_bar
        int draw_w = width % 34;
        if (draw_w > 0) {
            int barX = x + (i * 34);
            graphics.drawSpriteRect(frame, 8, 0, draw_w, 16, barX, frameY);
            if (player == 0) {
                graphics.drawSpriteRect(frame, 12, 0, 4, 16, barX, frameY);
            }
        }
        // end
        graphics.drawSpriteRect(frame, 42, 0, 6, 16, x + (i * 34) + draw_w, frameY);
        // The fill uses the same unit as the frame, so value == maxValue fills the frame's width
        // exactly. A value above maxValue draws past the cap.
        int fill = (value * 100) / unit;
        int bars2 = fill / 34;
        for (i = 0; i < bars2; i++) {
            graphics.getClass();
            Renderer.fillRectSized(x + (i * 34), y + 16, 34, 4, color);
        }
        fill %= 34;
        if (fill > 0) {
            graphics.getClass();
            Renderer.fillRectSized(x + (i * 34), y + 16, fill, 4, color);
        }
    }

    // 字库中定义了数字 和基本字符
    public static void drawText(int x, int h, String str) {
        spriteBank.getClass();
        Sprite frame = SpriteCache.getImage(13);
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // The char is cast to byte, so only ASCII maps correctly; any other character lands on
            // whatever glyph its low byte selects.
            byte text = (byte) str.charAt(i);
            short m;
            short n;
            if (text == '+') {
                n = 60;
                m = 60;
            } else if (text == '/') {
                n = 40;
                m = 60;
            } else if (text == ':') {
                n = 160;
                m = 60;
            } else if (text < 'A' || text > 'Z') {
                if (text < '0' || text > '9') {
                    n = 220;
                    m = 60;
                } else {
                    int text2 = (text - 48) + 26;
                    n = (short) ((text2 % 12) * 20);
                    m = (short) ((text2 / 12) * 20);
                }
            } else {
                int text3 = text - 65;
                n = (short) ((text3 % 12) * 20);
                m = (short) ((text3 / 12) * 20);
            }
            graphics.drawSpriteRect(frame, n, m, 20, 20, x, h);
            x += 20;
        }
    }

    /**
     * Draws num in the digit strip chosen by index. With align 2, x is the right edge and digits
     * run leftward; with align 1, x is the left edge. A negative num gives negative frame indices.
     * The static digits array must already hold at least 10 entries.
     */
    public static void drawDigits(int x, int y, int num, int index, int suffix, int align) {
        int num_digits = 0;
        // Digits are stored least significant first. At most 10 are taken, which covers every
        // non-negative int, and 0 still yields one digit.
        for (int i = 0; i < 10; i++) {
            digits[num_digits] = num % 10;
            num /= 10;
            num_digits++;
            if (num == 0) {
                break;
            }
        }
        int txt;
        int draw_w;
        int draw_h;
        switch (index) {
            case 0:
                txt = 169;
                draw_w = 12;
                draw_h = 18;
                break;
            case 1:
                txt = 170;
                draw_w = 12;
                draw_h = 18;
                break;
            case 2:
                txt = 171;
                draw_w = 18;
                draw_h = 20;
                break;
            case 3:
                txt = 172;
                draw_w = 28;
                draw_h = 28;
                break;
            case 4:
                txt = 31;
                draw_w = 14;
                draw_h = 20;
                break;
            case 5:
                txt = 41;
                draw_w = 14;
                draw_h = 20;
                break;
            default:
                txt = 0;
                draw_h = 0;
                draw_w = 0;
                break;
        }
        spriteBank.getClass();
        Sprite frame = SpriteCache.getImage(txt);
        int pos = 0;
        if (align == 2) {
            int col = 0;
            while (pos <= num_digits - 1) {
                graphics.drawSpriteFrame(frame, digits[pos], draw_w, draw_h, x - (col * draw_w), y);
                pos++;
                col++;
            }
            // Remembers how many columns were used so the suffix can be placed just left of the
            // number.
            pos = col;
        } else if (align == 1) {
            int col = 0;
            for (int idx = num_digits - 1; idx >= 0; idx--) {
                graphics.drawSpriteFrame(frame, digits[idx], draw_w, draw_h, x + (col * draw_w), y);
                col++;
            }
        }
        // The suffix frames follow the ten digit frames in the strip, so suffix 1-5 selects frames
        // 10-14. Any other non-zero suffix reuses num_digits, that is, the frame numbered by the
        // digit count.
        if (suffix != 0) {
            // suffix symbol frame
            switch (suffix) {
                case 1:
                    num_digits = 10;
                    break;
                case 2:
                    num_digits = 11;
                    break;
                case 3:
                    num_digits = 12;
                    break;
                case 4:
                    num_digits = 13;
                    break;
                case 5:
                    num_digits = 14;
                    break;
            }
            if (align == 2) {
                graphics.drawSpriteFrame(frame, num_digits, draw_w, draw_h, x - (pos * draw_w) - 2, y);
            } else if (align == 1) {
                // With align 1, the suffix goes 5 px left of x, before the number, not after it.
                graphics.drawSpriteFrame(frame, num_digits, draw_w, draw_h, x - 5, y);
            }
        }
    }

    // Moves pos by step; once the limit (in 8.8 fixed point) is reached, returns the limit and sets a flag bit
    public static int moveTowards(int step, short limit, int pos, int axis, int[] flags) {
        // The limit is in whole units while pos and step are 8.8 fixed point, so it is shifted up
        // by 8. Example: limit 10 gives target 2560.
        int target = limit << 8;
        int ahead;
        int behind;
        if (step > 0) {
            ahead = pos + step;
            behind = target;
        } else if (step < 0) {
            behind = pos + step;
            ahead = target;
        } else {
            ahead = 0;
            behind = 0;
        }
        if (ahead >= behind) {
            // Bit 1 marks the axis-0 limit and bit 2 the other axis; bits are only ever set here,
            // never cleared.
            if (axis == 0) {
                flags[0] = flags[0] | 1;
            } else {
                flags[0] = flags[0] | 2;
            }
        } else {
            target = pos + step;
        }
        return target;
    }

    // 绘制背景
    public static void clearScreen() {
        Renderer graphics2 = graphics;
        int i = screenWidth2;
        int i2 = screenHeight2;
        graphics2.getClass();
        Renderer.fillRect(0, 0, i, i2, 0);
        spriteBank.getClass();
        Sprite image = SpriteCache.getImage(129);
        // The ground strip is tiled in 128 px pieces at y 232, with one extra piece so a width
        // that isn't a multiple of 128 is still covered.
        int viewWidth = (Renderer.viewWidth / 128) + 1;
        int i3 = 0;
        for (int i4 = 0; i4 < viewWidth; i4++) {
            graphics.drawSpriteAt(image, i3, 232);
            i3 += 128;
        }
    }

    public static void drawProgress(int current, int x, int y, int segmentWidth, int style, int offsetX) {
        int barWidth = segmentWidth * 3;
        spriteBank.getClass();
        Sprite image = SpriteCache.getImage(137);
        graphics.drawSpriteRect(image, 0, 0, 2, 14, x, y);
        int left = x + 1;
        for (int i2 = 0; i2 < 3; i2++) {
            graphics.drawSpriteRect(image, 2, 0, segmentWidth, 14, (i2 * segmentWidth) + left, y);
        }
        graphics.drawSpriteRect(image, 0, 0, 2, 14, left + (3 * segmentWidth), y);
        // Only the part below 1000 fills the bar. Thousands are shown as a separate right-aligned
        // count at offsetX, with suffix frame 10.
        int remainder = current % 1000;
        graphics.getClass();
        Renderer.fillRectSized(left, y + 4, (remainder * barWidth) / 1000, 3, Renderer.makeColor(244, 117, 132));
        drawDigits(left + 2, y + 9, current, style, 0, 1);
        drawDigits(left + 89 + offsetX, y + 2, current / 1000, 2, 1, 2);
    }

    public static void findLevelData(int[] array, int levelId, int levelMaxHp) {
        // The level's entry offset comes from a table of 2-byte entries indexed by levelId.
        // Records are 12 bytes long and begin with the marker 10; the scan stops at the first
        // non-10 marker, leaving array unchanged.
        int offset = TouchInput.readShortLE(levelId * 2, GameDataLoader.sitemLevels);
        while (TouchInput.readShortLE(offset, GameDataLoader.sitemLevels) == 10) {
            // Picks the first record whose threshold is at least levelMaxHp, then copies the five
            // shorts that follow the threshold.
            if (TouchInput.readShortLE(offset + 2, GameDataLoader.sitemLevels) < levelMaxHp) {
                offset += 12;
            } else {
                for (int i = 0; i < 5; i++) {
                    offset += 2;
                    array[i] = TouchInput.readShortLE(offset, GameDataLoader.sitemLevels);
                }
                return;
            }
        }
    }

    /**
     * Produces a per-axis step in 8.8 fixed point: the longer axis moves 256 (1.0) and the shorter
     * moves proportionally. Example: dx 100, dy 50 gives stepX 256, stepY 128. Identical points
     * give 0, 0.
     */
    public static void computeStep(int x0, int y0, int x1, int y1, int[] stepArr) {
        int abs = Math.abs(x1 - x0);
        int abs2 = Math.abs(y1 - y0);
        int stepX = 256;
        int stepY = abs == 0 ? 256 : 0;
        int axisStep;
        if (abs2 == 0) {
            stepY = 0;
            axisStep = 256;
        } else {
            axisStep = 0;
        }
        if (abs > 0 && abs2 > 0) {
            if (abs > abs2) {
                int ratio = (abs << 8) / abs2;
                // Because abs > abs2 here, ratio is always above 256 and the else branch never
                // runs.
                if (ratio > 256) {
                    stepY = (abs2 << 8) / abs;
                } else {
                    stepX = ratio;
                    stepY = 256;
                }
            } else {
                stepY = (abs2 << 8) / abs;
                if (stepY > 256) {
                    stepX = (abs << 8) / abs2;
                    stepY = 256;
                }
            }
        } else {
            stepX = axisStep;
        }
        int signedY = y1 < y0 ? -stepY : stepY;
        stepArr[0] = x1 < x0 ? -stepX : stepX;
        stepArr[1] = signedY;
    }

    public static boolean isKeyPressed() {
        if (keyState.isJustPressed(16)) {
            return true;
        }
        return false;
    }

    public static void setMode2(GameView view, int number) {
        view.gameMode = number;
    }

    /**
     * Rectangle overlap test against the sprite's active area. Edges that only touch count as no
     * overlap.
     */
    public static boolean intersects(int left, int top, int right, int bottom, ProgressData progressData) {
        int areaX = progressData.posX;
        int areaLeft = progressData.boxLeft + areaX;
        int areaY = progressData.posY;
        int areaTop = progressData.boxTop + areaY;
        int areaRight = areaX + progressData.boxRight;
        int areaBottom = areaY + progressData.boxBottom;
        if (areaRight <= left) {
            return false;
        }
        if (areaBottom <= top) {
            return false;
        }
        if (areaLeft >= right) {
            return false;
        }
        return areaTop < bottom;
    }

    public static void pushState(AnimState src, int dx, int dy) {
        // A zero offset on both axes records nothing.
        if ((dx != 0) || (dy != 0)) {
            PairState newState = new PairState();
            newState.snapshot = new AnimState();
            newState.source = src;
            newState.snapshot.x = src.x;
            newState.snapshot.y = src.y;
            newState.snapshot.velX = src.velX;
            newState.snapshot.velY = src.velY;
            newState.snapshot.targetX = src.targetX;
            newState.snapshot.targetY = src.targetY;
            newState.snapshot.offsetX = src.offsetX;
            newState.snapshot.offsetY = src.offsetY;
            newState.snapshot.originX = src.originX;
            newState.snapshot.originY = src.originY;
            newState.snapshot.frameWidth = src.frameWidth;
            newState.snapshot.frameHeight = src.frameHeight;
            newState.snapshot.scaleX = src.scaleX;
            newState.snapshot.scaleY = src.scaleY;
            newState.snapshot.state = src.state;
            newState.snapshot.flags = src.flags;
            newState.x = dx;
            newState.y = dy;
            newState.life = src.sequence;
            // store in the last free slot
            for (int i = 63; i >= 0; i--) {
                if (effects2[i] == null) {
                    effects2[i] = newState;
                    return;
                }
            }
        }
    }

    public final void reset() {
        this.allowEscape = false;
        // Column 1 of the stage table is 0 for stages where escape is allowed.
        if (GameDataLoader.unitData[this.stageId][1] == 0) {
            this.allowEscape = true;
        }
        checkNetwork(1);
        buildTitleLayout();
        this.battleResult = 0;
        this.slotCount = 0;
    }

    public final void clearSprites() {
        // Clears every slot and the player's sprite references, so no stale pointer survives into
        // the next stage.
        for (int i = 127; i >= 0; i--) {
            this.sprites[i] = null;
        }
        this.player.selected = null;
        this.player.playerActor = null;
        this.spriteCount2 = 0;
    }

    public final void begin() {
        this.alpha = 0;
        phase = 1;
        soundPlayer.playMusicInternal(1, true, false);
        // Column 9 of the stage table holds an optional dialogue id; 0 or below means none.
        short s = GameDataLoader.unitData[this.stageId][9];
        if (s > 0) {
            this.input.playDialogue(this.player.playerActor, s);
        }
    }
}
