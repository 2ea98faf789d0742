package app.game2;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;
import config.GameConstants;
import app.util.TextBuilder;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    public static int highlightColor;
    public static byte phase;
    public static long connectStartTime;
    public SurfaceHolder holder;
    public AdManager adManager;
    public int[][] cellGrid;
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
    public int cheatCode2 = 0;
    public int recordState = 0;
    public float[] scale = { 1.0F, 1.0F };
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int timer = 0;
    public int gameMode = 0;
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public boolean running2 = true;
    public int[] bestScores = new int[5];
    public short[] spriteIds = new short[4];
    public SaveData player = new SaveData();
    public boolean spawnPending = false;
    public ProgressDialog progressDialog;
    public final int[] directionCodes = { 5, 9, 10, 6, 1, 2, 4, 8 };
    public final int[] keyFlags = { 0, 0x20000, 0x40000, 0x80000, 0, 0x40000, 0x80000, 0x20000 };
    public final int[] deltaX = { -1, 1, 1, -1, 0, 0, -1, 1 };
    public int deltaY;
    public boolean needRedraw = false;
    public int animFrame4 = 0;
    public boolean gameOver = false;
    public boolean allowEscape = false;
    public int damageDealt = 0;
    public int dragStartX = 0;
    public int expGained = 0;
    public int dragStartY = 0;
    public int animCounter = 0;
    public int lives = 5;
    public int lineHeight = 12;
    public final int[] keyCodes = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    public int keyHeld = 0;
    public int animFrame2 = 0;
    public int pressCount = 0;
    public int cursorCol = 0;
    public int cursorCol2 = 0;
    public int bossHp = 0;
    public int bossTimer = 0;
    public int bonusCount = 0;
    public boolean autoScroll = false;
    public int hitCount = 0;
    public boolean hasLevelEnd = false;
    public int resetDelay = 0;
    public int loadSlot = 0;
    public int countdown = 0;
    public int optionValue = 0;
    public int cheatCode = 0;
    public int bottomMargin = 48;
    public boolean cancelled = false;
    public boolean confirmed = false;
    public int exitCode = 0;

    public final void drawOverlay2() {
        if (!autoScroll) return;
        clearScreen();
        spriteBank.getClass();
        Sprite icon = SpriteCache.getImage(112);
        if (keyState.isDown(13)) {
            Renderer renderer = graphics;
            int iconX = Renderer.viewWidth - 60;
            renderer.getClass();
            Renderer.drawSpriteScaled(icon, iconX, 6, 1.2f, 1.2f);
        } else {
            graphics.drawSpriteAt(icon, Renderer.viewWidth - 60, 6);
        }
        // Centres the puzzle board in a 480x320 area using a 42-pixel cell pitch. For example, 5
        // columns gives (480 - 210) / 2 = 135. Cells are drawn at a 44-pixel pitch, so the grid
        // spreads slightly past the centred size.
        int boardX = (480 - bossHp * 42) >> 1;
        int boardY = (320 - bossTimer * 42) >> 1;
        drawTiledFrame(133, 84, 8, 13, 13);
        drawTiledFrame(134, 108, 40, 11, 11);
        drawTiledFrame(134, 180, 8, 5, 2);
        drawTiledFrame(134, 258, 260, 9, 2);
        spriteBank.getClass();
        Sprite panel = SpriteCache.getImage(160);
        graphics.drawSpriteAt(panel, 212, 18);
        spriteBank.getClass();
        Sprite frame = SpriteCache.getImage(159);
        graphics.drawSpriteAt(frame, 274, 270);
        drawDigits(414, 270, bonusCount, 3, 0, 1);
        // Board and cursor are drawn only from puzzle step 20 onward. cellGrid must then be at
        // least bossHp by bossTimer.
        if (pressCount >= 20) {
            for (int col = 0; col < bossHp; col++) {
                for (int row = 0; row < bossTimer; row++) {
                    spriteBank.getClass();
                    Sprite cell = SpriteCache.getImage(186);
                    Renderer renderer = graphics;
                    int cellX = col * 44;
                    int cellY = row * 44;
                    renderer.drawSpriteAt(cell, boardX - 2 + cellX, boardY - 4 + cellY);
                    int tile = cellGrid[col][row];
                    if (tile == 0) {
                        spriteBank.getClass();
                        SpriteCache.drawSprite(2, 0, boardX + 2 + cellX, boardY + 0 + cellY);
                    } else if (tile == 1) {
                        spriteBank.getClass();
                        SpriteCache.setColorShift(35, 35, 35);
                        spriteBank.getClass();
                        SpriteCache.drawSpriteSet(2, 0, boardX + 2 + cellX, boardY + 0 + cellY, 0, 4, 0);
                    }
                }
            }
            int cursorX = boardX + 0 + 1 + cursorCol * 44;
            int cursorY = boardY + 0 + cursorCol2 * 44;
            animFrame4++;
            // Cycles the cursor over 4 frames: the larger cursor image shows on one frame in four,
            // giving a blink.
            if (animFrame4 > 3) animFrame4 = 0;
            if (animFrame4 == 0) {
                spriteBank.getClass();
                Sprite cursor = SpriteCache.getImage(168);
                Renderer renderer = graphics;
                cursorX -= 6;
                cursorY -= 6;
                renderer.drawSpriteAt(cursor, cursorX, cursorY);
            } else {
                spriteBank.getClass();
                Sprite cursor = SpriteCache.getImage(167);
                Renderer renderer = graphics;
                cursorX -= 4;
                cursorY -= 4;
                renderer.drawSpriteAt(cursor, cursorX, cursorY);
            }
        }
        // At step 25, the cursor cell and its four neighbours are redrawn. Neighbours may fall
        // outside the board, so drawTile receives indices from -1 up to the size.
        if (pressCount == 25) {
            drawTile(boardX + 0, boardY + 0, cursorCol, cursorCol2);
            drawTile(boardX + 0, boardY + 0, cursorCol, cursorCol2 - 1);
            drawTile(boardX + 0, boardY + 0, cursorCol, cursorCol2 + 1);
            drawTile(boardX + 0, boardY + 0, cursorCol - 1, cursorCol2);
            drawTile(boardX + 0, boardY + 0, cursorCol + 1, cursorCol2);
        }
        if (pressCount >= 50 && pressCount <= 55) {
            drawTiledFrame(134, (Renderer.viewWidth - 336) / 2, (Renderer.viewHeight - 192) / 2, 14, 8);
            spriteBank.getClass();
            Sprite item1 = SpriteCache.getImage(161);
            graphics.drawSpriteAt(item1, 124, 108);
            spriteBank.getClass();
            Sprite item2 = SpriteCache.getImage(163);
            graphics.drawSpriteAt(item2, 178, 108);
            spriteBank.getClass();
            Sprite item3 = SpriteCache.getImage(165);
            graphics.drawSpriteAt(item3, 238, 110);
            spriteBank.getClass();
            Sprite item4 = SpriteCache.getImage(164);
            graphics.drawSpriteAt(item4, 178, 142);
            spriteBank.getClass();
            Sprite item5 = SpriteCache.getImage(166);
            graphics.drawSpriteAt(item5, 292, 144);
            if (keyState.isDown(7)) {
                spriteBank.getClass();
                Sprite toggle = SpriteCache.getImage(42);
                Renderer renderer = graphics;
                renderer.getClass();
                Renderer.drawSpriteScaled(toggle, 81, 144, 1.2f, 1.2f);
            } else {
                spriteBank.getClass();
                Sprite toggle = SpriteCache.getImage(41);
                graphics.drawSpriteAt(toggle, 81, 144);
            }
            if (keyState.isDown(8)) {
                spriteBank.getClass();
                Sprite toggle = SpriteCache.getImage(38);
                Renderer renderer = graphics;
                renderer.getClass();
                Renderer.drawSpriteScaled(toggle, 297, 144, 1.2f, 1.2f);
            } else {
                spriteBank.getClass();
                Sprite toggle = SpriteCache.getImage(37);
                graphics.drawSpriteAt(toggle, 297, 144);
            }
        }
        if (pressCount == 80) {
            drawTiledFrame(134, 84, 88, 13, 6);
            spriteBank.getClass();
            Sprite item1 = SpriteCache.getImage(161);
            graphics.drawSpriteAt(item1, 188, 144);
            spriteBank.getClass();
            Sprite item2 = SpriteCache.getImage(162);
            graphics.drawSpriteAt(item2, 242, 144);
            spriteBank.getClass();
            Sprite item3 = SpriteCache.getImage(165);
            graphics.drawSpriteAt(item3, 302, 144);
        }
    }

    /**
     * Actors with flag 0x1000000 are ignored. A pending dialogue is played and cleared instead of
     * running the death action, so the death action runs on a later call.
     */
    public final void handleUnitDeath(ProgressData actor) {
        if ((actor.typeFlags & 0x1000000) != 0) return;
        short pending = actor.pendingDialogue;
        if (pending > 0) {
            input.playDialogue(actor, pending);
            actor.pendingDialogue = 0;
            return;
        }
        AnimState animState = actor.animState;
        // The death action is 10 or 11, chosen by the low bit of facing.
        animState.sequence = (actor.facing & 1) + 10;
        physics.getClass();
        ScriptRunner.interpret(animState, actor);
        input.reset(actor);
        initLevel();
        gameMode = 1000;
    }

    /**
     * Shows the ad banner and reserves its height as a screen split only if enable is non-zero and
     * a network is connected and available. In every other case the split is cleared, the banner
     * hidden and cheatCode reset to 0.
     */
    public final void checkNetwork(int enable) {
        AdManager ads = adManager;
        bottomMargin = ads.bannerHeight;
        cancelled = false;
        confirmed = false;
        exitCode = 0;
        if (enable != 0) {
            ConnectivityManager cm = (ConnectivityManager) ads.activity.getSystemService("connectivity");
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active; this check handles
            // that.
            boolean connected = (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) ? true : false;
            if (connected) {
                cheatCode = 1;
                connectStartTime = System.currentTimeMillis();
                Renderer renderer = graphics;
                int width = bottomMargin;
                renderer.getClass();
                Renderer.setSplit(width);
                ads.showBannerAsync();
                return;
            }
        }
        graphics.getClass();
        Renderer.setSplit(0);
        ads.hideBannerAsync();
        cheatCode = 0;
    }

    /**
     * Runs the volume menu as a state machine on blinkTick: 0 sets up, 10 takes input, 80 and 90
     * are the cancel and confirm paths, 95 and 90 animate the buttons, and 100 exits. Any other
     * value does nothing and returns false.
     */
    public final boolean updateMenuState() {
        int mode = blinkTick;
        switch (mode) {
            // First frame: registers the menu key codes and touch regions, then moves straight to
            // the input state.
            case 0:
                blinkTick = 10;
                needRedraw = false;
                int[] codes = new int[10];
                for (int idx = 0; idx < 10; idx++) {
                    codes[idx] = keyCodes[idx];
                }
                keyState.getClass();
                TouchInput.setExtraKeyCodes(codes);
                // touch regions of the menu buttons
                int[] slotX = new int[10];
                int[] slotY = new int[10];
                int[] slotWidth = new int[10];
                int[] slotHeight = new int[10];
                // Slot 0 is placed off-screen with zero size, so it can never be hit.
                int x = -Renderer.logicalWidth;
                slotX[0] = x;
                int y = Renderer.logicalHeight;
                slotY[0] = y;
                x = 0;
                slotHeight[0] = x;
                slotWidth[0] = x;
                slotX[3] = Renderer.offsetX + 216;
                slotY[3] = Renderer.offsetY + 124;
                slotWidth[3] = 60;
                slotHeight[3] = 42;
                slotX[4] = slotX[3] + 120;
                slotY[4] = slotY[3];
                slotWidth[4] = 60;
                slotHeight[4] = 42;
                slotX[5] = Renderer.offsetX + 86;
                slotY[5] = Renderer.offsetY + 270;
                slotWidth[5] = 40;
                slotHeight[5] = 20;
                // The right small button sits 273 pixels right of the left button's right edge,
                // which is at 86 + 40 = 126.
                slotX[6] = Renderer.offsetX + 106 + 20 + 273;
                slotY[6] = slotY[5];
                slotWidth[6] = 40;
                slotHeight[6] = 20;
                graphics.getClass();
                Renderer.setSlots(slotX, slotY, slotWidth, slotHeight);
                TouchInput touch = keyState;
                int[] regionX = Renderer.slotX;
                int[] regionY = Renderer.slotY;
                int[] regionWidth = Renderer.slotWidth;
                int[] regionHeight = Renderer.slotHeight;
                touch.getClass();
                // Touch regions come from Renderer after setSlots, not from the local arrays, so
                // any adjustment setSlots makes is used.
                TouchInput.setRegions(regionX, regionY, regionWidth, regionHeight);
                soundPlayer.playMusicInternal(phase, true, false);
                return false;
            // Confirm (key 11) saves before leaving and cancel (key 12) restores the kept values.
            // Either way, one of the two button-grow animations runs before the menu closes.
            case 10:
                if (keyState.isJustPressed(11)) {
                    System.out.println(TextBuilder.start("save volume:").append(musicVolume).toString());
                    saveSettings();
                    blinkTick = 90;
                    soundPlayer.playEffect(28);
                    return false;
                } else if (keyState.isJustPressed(12)) {
                    blinkTick = 80;
                    soundPlayer.playEffect(18);
                    return false;
                } else {
                    // Keys 9 and 10 turn music on and off. If both are pressed in one frame, key
                    // 10 wins, because its check runs last.
                    if (keyState.isJustPressed(9) || keyState.isJustPressed(10)) {
                        if (keyState.isJustPressed(9)) {
                            running2 = true;
                        }
                        if (keyState.isJustPressed(10)) {
                            running2 = false;
                        }
                        if (!running2) {
                            soundPlayer.stopMusic();
                            soundPlayer.enabled = false;
                        } else {
                            soundPlayer.enabled = true;
                            soundPlayer.playMusicInternal(phase, true, false);
                        }
                    }
                    // The slider is read only while animPhase is positive and cameraX3 is zero.
                    if (animPhase > 0 && cameraX3 == 0) {
                        keyState.getClass();
                        int touchX = TouchInput.touchX;
                        int touchY = TouchInput.touchY;
                        // Only touches inside the slider band count, x 0 to 479 and y 155 to 254.
                        // A touch outside it leaves the volume unchanged.
                        boolean inRange = (touchX < 0 || touchY < 155 || touchX >= 480 || touchY >= 255) ? false : true;
                        if (inRange) {
                            int clampedX;
                            // Clamps the touch to the slider track, 111 to 342. After the two
                            // offsets below, cheatCode2 therefore runs from 0 to 231, and
                            // drawVolumeMenu reuses it as the knob offset.
                            if (touchX < 111) {
                                clampedX = 111;
                            } else {
                                clampedX = touchX;
                            }
                            if (clampedX > 342) {
                                clampedX = 342;
                            }
                            clampedX -= 72;
                            cheatCode2 = clampedX - 39;
                            // Slider offset divided by recordState gives the volume step. recordState must
                            // be non-zero before a touch reaches here, or the division throws. For
                            // example, a touch at x 200 gives 200 - 72 - 39 = 89, and with recordState
                            // of 10 that is level 8.
                            byte level = (byte) (cheatCode2 / recordState);
                            musicVolume = level;
                            // Sets the system music stream volume from the slider level; the same
                            // level is kept in musicVolume so saveSettings can store it.
                            Sengoku.audioManager.setStreamVolume(3, level, 0);
                        }
                        return false;
                    }
                    return false;
                }
            // Cancel path: restores the sound flag, the setting value and the volume from locked,
            // merchantType and maxVolume, then starts the close animation of the right button.
            case 80:
                blinkTick = 95;
                running2 = locked;
                if (running2 == false) {
                    soundPlayer.stopMusic();
                    soundPlayer.enabled = false;
                } else {
                    soundPlayer.enabled = true;
                }
                GameConstants.settingValue = merchantType;
                int level = (byte) maxVolume;
                musicVolume = (byte) level;
                Sengoku.audioManager.setStreamVolume(3, level, 0);
                return false;
            // Grows the pressed button by 0.2 per frame. It passes 1.5 after three frames (1.0 to
            // 1.6), and then the menu moves to its closing state.
            case 90:
                scale[0] = scale[0] + 0.2f;
                if (scale[0] > 1.5f) {
                    blinkTick = 100;
                    return false;
                }
                return false;
            case 95:
                scale[1] = scale[1] + 0.2f;
                if (scale[1] > 1.5f) {
                    blinkTick = 100;
                    return false;
                }
                return false;
            // Returns true only here, which tells the caller the menu is finished. Music is
            // restarted first because the volume or sound flag may have changed.
            case 100:
                soundPlayer.playMusicInternal(phase, true, false);
                return true;
        }
        return false;
    }

    public final void initTitleScreen() {
        dragStartX = 10;
        expGained = 0;
        int[] scores = bestScores;
        scores[1] = 0;
        scores[0] = 0;
        phase = 4;
        soundPlayer.playMusicInternal(4, true, false);
        Renderer renderer = graphics;
        int outlineColor = GameView.highlightColor;
        renderer.getClass();
        Renderer.outlineStyle = 6;
        Renderer.outlineColor = outlineColor;
        // Text wraps to the view width minus a 10-pixel margin on each side. The resulting line
        // count is kept for scrolling the label.
        int width = Renderer.viewWidth - 20;
        damageDealt = width;
        Renderer renderer2 = graphics;
        String label = GameDataLoader.message2;
        renderer2.getClass();
        int lines = Renderer.countTextLines(width, label);
        dragStartY = lines;
    }

    /**
     * Draws the volume panel centred on the view. Nothing is drawn while the menu is in its
     * initial state 0.
     */
    public final void drawVolumeMenu() {
        if (blinkTick == 0) return;
        spriteBank.getClass();
        Sprite panel = SpriteCache.getImage(144);
        int x = (Renderer.viewWidth - panel.getWidth()) / 2;
        int y = (Renderer.viewHeight - panel.getHeight()) / 2;
        graphics.drawSpriteAt(panel, x, y);
        spriteBank.getClass();
        Sprite bar = SpriteCache.getImage(145);
        if (running2) {
            graphics.drawSpriteAt(bar, x + 116, y + 85);
        } else {
            graphics.drawSpriteAt(bar, x + 116 + 148, y + 85);
        }
        spriteBank.getClass();
        Sprite knob = SpriteCache.getImage(150);
        // cheatCode2 is the slider offset computed in updateMenuState, so the knob follows the last
        // touch.
        graphics.drawSpriteAt(knob, cheatCode2 + x + 70 + 4, y + 203);
        Sprite left;
        // A button whose scale has grown past 1.0 uses its pressed image.
        if (scale[0] > 1.0f) {
            spriteBank.getClass();
            left = SpriteCache.getImage(149);
        } else {
            spriteBank.getClass();
            left = SpriteCache.getImage(148);
        }
        graphics.drawSpriteScaled(left, x + 37, 240 + y, scale[0], scale[0]);
        Sprite right;
        if (scale[1] > 1.0f) {
            spriteBank.getClass();
            right = SpriteCache.getImage(147);
        } else {
            spriteBank.getClass();
            right = SpriteCache.getImage(146);
        }
        graphics.drawSpriteScaled(right, x + 47 + 286, 240 + y, scale[1], scale[1]);
    }

    public final void drawSprite(ProgressData actor, int x, int y, int w, int h, int frame, byte flip) {
        spawnObject(actor, x, y, w, h, frame, flip, 0, 0);
    }

    /**
     * Runs only after a level end. countdown set to -60 disables the countdown. Otherwise, when it
     * reaches zero, loadSlot is cleared.
     */
    public final void updateResetTimer() {
        if (!hasLevelEnd) return;
        if (countdown != -60 && --countdown <= 0) {
            hasLevelEnd = true;
            loadSlot = 0;
            return;
        }
        // optionValue counts frames between drains. Each time it runs out, it reloads from
        // resetDelay and the main actor is moved by -loadSlot.
        int wait = optionValue;
        if (wait > 0) {
            optionValue = wait - 1;
            return;
        }
        int delay = resetDelay;
        optionValue = delay;
        moveSprite(player.playerActor, -loadSlot, false);
        ProgressData actor = player.playerActor;
        // health is clamped to 0 before handleUnitDeath, so it never stays negative.
        if (actor.health <= 0) {
            actor.health = 0;
            handleUnitDeath(actor);
        }
    }

}
