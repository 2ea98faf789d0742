package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;
import com.wagame.SengokuLite.Sengoku;
import java.util.Random;

public final class GameView extends SurfaceView
        implements SurfaceHolder.Callback {

    // ── Static utilities ─────────────────────────────────────────────────────

    public static int frameCounter = 0;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();

    // ── Game state ───────────────────────────────────────────────────────────

    public int speed = 1;
    public byte musicVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public boolean locked = false;
    public int merchantType = 0;
    public int maxVolume = 0;
    public int cheatCode2 = 0;
    public Random random = new Random();

    public int timer = 0;
    public StringBuffer textBuffer = new StringBuffer(32);

    public ProgressDialog progressDialog = null;

    public int[] cooldowns = new int[5];
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int animCounter = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public int lineHeight = 12;
    public float zoom = 1.0f;
    public int countdown2 = 0;
    public int[] partyInfo = new int[4];
    public int[] resultBuffer = new int[5];
    public int effectCount2 = 0;
    public int menuIndex = 0;
    public int battlePhase = 0;
    public int energy = 0;
    public int frameStep = 0;
    public int cycleCount = 0;
    public int dialogLines = 0;
    public int menuNext = 0;
    public int enemyTotal = 0;
    public int dragStartY2 = 0;
    public int stage;
    public int[] activeUnits;
    public AnimState tracker2 = new AnimState();
    public int[][] unitStats;
    public int helpPage = 0;
    public String hintText;
    public int spawnY;
    public int originX;
    public int boundLeft;

    public Sengoku activity;
    public int gameState;
    public SurfaceHolder holder;
    public AdManager adManager;

    /** Draws the unit selection menu and its supporting panels. */
    public final void drawBattle() {
        // Sprite indices drawn in the three menu rows; the row number picks the entry, so
        // selectedRow is expected to stay within 0..2.
        int[] _mapList = { 9, 59, 60 };
        // Centers a 168x168 panel. For example, with an 800x480 view, originX = 316 and boundLeft =
        // 156. This value can go negative when the view is smaller than 168.
        originX = (Renderer.viewWidth - 168) / 2;
        boundLeft = (Renderer.viewHeight - 168) / 2;
        // The selection menu is drawn only while menuNext is 1..49. At 50 the drawing switches to
        // the battlePhase screens below, and at 0 or above 50 none of this branch is drawn.
        if (menuNext > 0 && menuNext < 50) {
            drawTiledFrame(134, originX, boundLeft, 7, 7);
            originX += 15;
            // The three rows are drawn only when enemyTotal is exactly 6. Otherwise only the frame
            // appears.
            if (enemyTotal == 6) {
                for (int iter2 = 0; iter2 < 3; iter2++) {
                    int iter = _mapList[iter2];
                    if (selectedRow == iter2) {
                        // The selected row is scaled by zoom around its centre, 27 right and 14
                        // down from its top-left corner. restoreCanvas must follow every pushScale
                        // or later drawing stays scaled.
                        graphics.pushScale(zoom, zoom,
                                originX + 42 + 27, boundLeft + 20 + 46 * iter2 + 14);
                        spriteBank.drawSprite(4, iter, originX + 42, boundLeft + 20 + 46 * iter2);
                        graphics.restoreCanvas();
                    } else {
                        spriteBank.drawSprite(4, iter, originX + 42, boundLeft + 20 + 46 * iter2);
                    }

                }

                // The marker is placed on the selected row, using the same 46-pixel row pitch as
                // the sprites.
                drawFrame(originX + 10, boundLeft + 22 + 46 * selectedRow, 3);
            }
        }

        if (menuNext == 50) {
            // Nothing is drawn or advanced until playerActor is set. battlePhase stays frozen until
            // then.
            if (player.playerActor != null) {
                // Even phases that set the next phase are one-frame transitions: 0→1, 4→5, 9→10,
                // 14→15. Phases 1 and 3 are not handled here and draw nothing, so something else
                // has to move them on.
                switch (battlePhase) {
                    case 0:
                        battlePhase = 1;
                        break;
                    case 2:
                        clearScreen();
                        Sprite menuIcon = spriteBank.getImage(112);

                        if (keyState.isDown(13)) graphics.drawSpriteScaled(menuIcon, (Renderer.viewWidth - 60), 6, (float) (1.2), (float) (1.2));
                        else {
                            graphics.drawSpriteAt(menuIcon, (Renderer.viewWidth - 60), 6);
                        }

                        drawTiledFrame(134, 10, 0, 5, 2);
                        spriteBank.drawSprite(2, 17, 10 + 3 * 11, 10);
                        spriteBank.drawSprite(2, 12, 240 - 6 * 4, 3);
                        drawTiledFrame(133, 24, 48, 18, 8);
                        drawTiledFrame(133, -24, Renderer.viewHeight - 72,
                                Renderer.viewWidth / 24 + 3, 4);
                        // Shows at most four rows. When stage is under 4, it shows one row per
                        // stage. A negative stage gives no rows.
                        int rowCount = stage - 4 >= 0 ? 4 : stage;

                        for (int row = 0; row < rowCount; row++) {
                            int[] units = activeUnits;
                            // partyInfo[3] is the scroll offset into activeUnits, so the visible
                            // rows are activeUnits[offset .. offset+rowCount-1]. Every index in
                            // that range must exist.
                            int firstUnit = partyInfo[3];
                            int unit = units[firstUnit + row];
                            int unitFlags = player.items[unit][1];
                            Sprite rowImage;

                            // Non-short-circuit & is used, so all four tests run. The result is
                            // the same as with &&: image 184 is chosen only when none of the four
                            // flag bits is set.
                            if ((0x10000 & unitFlags) == 0
                                    & (0x20000 & unitFlags) == 0
                                    & (0x80000 & unitFlags) == 0
                                    & (0x100000 & unitFlags) == 0) {
                                rowImage = spriteBank.getImage(184);
                            } else rowImage = spriteBank.getImage(185);

                            graphics.drawSpriteRect(rowImage, 0, 0, 70 * 3, 3 * 14,
                                    4 + 60, 57 + (row * 45));

                            int[] unitData = player.items[unit];
                            int typeFlags = unitData[1];
                            // 27 is the bit mask 0b11011 (bits 0, 1, 3 and 4). Only units with one
                            // of these type bits show a level badge.
                            if ((typeFlags & 27) != 0) {
                                int level = unitStats[unit][0];
                                Sprite levelImage;
                                // Below the level cap from itemData column 4, the digit box and
                                // current level are drawn. At or above the cap, image 174 replaces
                                // them and no number is shown.
                                if (level < GameDataLoader.itemData[unitData[0]][4]) {
                                    levelImage = spriteBank.getImage(173);
                                    drawDigits(256, 67 + row * 45, level,
                                            0, 0, 1);
                                } else levelImage = spriteBank.getImage(174);
                                graphics.drawSpriteAt(levelImage, 230, 69 + (row * 45));
                            }

                            spriteBank.drawSprite(3, GameDataLoader.itemData[player.items[unit][0]][2],
                                    74, 55 + (row * 45));
                            int barY = 89 + (row * 45);
                            int[] stats = unitStats[unit];

                            int barValue = stats[1];
                            int barMax = stats[3];
                            spriteBank.getImage(137);
                            Sprite barFrame = spriteBank.getImage(138);
                            graphics.drawSpriteAt(barFrame, 78, barY);
                            Sprite barFill = spriteBank.getImage(139);
                            // The fill width scales to a 158-pixel bar. For example, 30 of 120
                            // gives 30*158/120 = 39 pixels. The guard prevents division by zero. A
                            // value above the max draws wider than the frame.
                            if (barMax > 0) {
                                graphics.drawSpriteRect(barFill, 0, 0, barValue * 158 / barMax, 4, 79, barY + 1);
                            }

                            spriteBank.drawSprite(2, 18, 338,
                                    67 + row * 45);
                            drawDigits(400, 77 + row * 45,
                                    unitStats[unit][2], 0, 0, 1);
                            if (energy > 0) {
                                if (keyState.isDown(7)) {
                                    Sprite sideIcon = spriteBank.getImage(56);
                                    // (frameCounter & 2) >> 1 is 0 or 1, so the arrow shifts one
                                    // pixel as bit 1 toggles. The right arrow below uses the
                                    // opposite phase (^1) when idle, so the two arrows alternate.
                                    effectCount2 = 25 + ((frameCounter & 2) >> 1);
                                    // The cursor row pitch is 45 pixels, matching the unit rows.
                                    // effectCount2 and menuIndex are reused here as the scale
                                    // pivot coordinates.
                                    menuIndex = selectedRow * 45 + 52;
                                    graphics.pushScale((float) 1.2, (float) 1.2, effectCount2 + sideIcon.getWidth() / 2, menuIndex + sideIcon.getHeight() / 2);
                                    graphics.drawSpriteAt(sideIcon, effectCount2, menuIndex);
                                    graphics.restoreCanvas();
                                } else {
                                    Sprite sideIcon = spriteBank.getImage(55);
                                    graphics.drawSpriteAt(sideIcon, 25 + ((frameCounter & 2) >> 1), selectedRow * 45 + 52);
                                }

                                if (keyState.isDown(8)) {
                                    Sprite sideIcon = spriteBank.getImage(58);
                                    effectCount2 = 277 + ((frameCounter & 2) >> 1);
                                    menuIndex = selectedRow * 45 + 52;
                                    graphics.pushScale((float) 1.2, (float) 1.2, effectCount2 + sideIcon.getWidth() / 2, menuIndex + sideIcon.getHeight() / 2);
                                    graphics.drawSpriteAt(sideIcon, effectCount2, menuIndex);
                                    graphics.restoreCanvas();
                                } else {
                                    Sprite sideIcon = spriteBank.getImage(57);
                                    graphics.drawSpriteAt(sideIcon, 277 + (((frameCounter & 2) >> 1) ^ 1), selectedRow * 45 + 52);
                                }

                            } else {
                                // With no energy, a plain frame marks the selected row instead of
                                // the left/right arrows.
                                drawFrame(40 - 7, selectedRow * 45 + 68, 1);
                            }
                        }

                        // The text table is chosen by the unit's kind, and the unit's stat 0 is
                        // used as the index. For any other kind the previous hintText is kept,
                        // which may still be null on the first frame.
                        hintText = switch (player.items[activeUnits[selectedRow + partyInfo[3]]][0]) {
                            case 1 -> {
                                int idx = unitStats[activeUnits[selectedRow + partyInfo[3]]][0];
                                yield GameDataLoader.messages11[idx];
                            }
                            case 21 -> {
                                yield GameDataLoader.messages13[unitStats[activeUnits[selectedRow + partyInfo[3]]][0]];
                            }
                            case 11 -> {
                                int idx = unitStats[activeUnits[selectedRow + partyInfo[3]]][0];
                                yield GameDataLoader.messages12[idx];
                            }
                            case 31 -> {
                                int idx = unitStats[activeUnits[selectedRow + partyInfo[3]]][0];
                                yield GameDataLoader.messages14[idx];
                            }
                            default -> hintText;
                        };


                        // The buffer is cleared up to its initial 32-character capacity before the
                        // new hint is appended.
                        textBuffer.delete(0, 32).append(hintText);
                        // Centers the hint horizontally. The shift right by one is a halving.
                        spawnY = (Renderer.viewWidth
                                - graphics.measureText(hintText)) >> 1;
                        graphics.drawTextShadow(hintText, spawnY,
                                Renderer.viewHeight - 72 + 24,
                                Renderer.makeColor(255, 255, 255), 0);

                        drawProgress(energy, 325, 5, 36, 0, -10);

                        break;
                    case 0x4:
                        battlePhase = 5;
                        break;
                    case 5:
                        // Phase 5 runs once: it raises the selected unit's level, resets its stats
                        // from the level table, and moves to phase 9.
                        int upgradeUnit = activeUnits[selectedRow + partyInfo[3]];
                        short levelTable = GameDataLoader.itemData[
                                player.items[upgradeUnit][0]][5];

                        int[] upgradeStats = unitStats[upgradeUnit];
                        int oldLevel = upgradeStats[0];
                        // The old level is kept in dialogLines so that phase 10 can show it beside
                        // the new level.
                        dialogLines = oldLevel;
                        upgradeStats[0] = oldLevel + 1;

                        upgradeStats[1] = 0;

                        // Looks up data for the new level (old + 1) in the unit's level table,
                        // writing into resultBuffer. Index 2 of that buffer is then used as the
                        // value.
                        findLevelData(resultBuffer, levelTable,
                                dialogLines + 1);

                        int[] newStats = unitStats[upgradeUnit];
                        int[] levelResult = resultBuffer;
                        int levelValue = levelResult[2];
                        // Stats 2, 3 and 7 all take the new level value, and stat 1 was zeroed
                        // above. This means the bar shows empty against the new maximum.
                        newStats[7] = levelValue;
                        newStats[3] = levelValue;
                        newStats[2] = levelValue;
                        newStats[5] = 0;
                        newStats[6] = 0;

                        helpPage = 1;
                        battlePhase = 9;
                        break;

                    case 9:
                        battlePhase = 10;
                        soundPlayer.playEffect(19);
                        break;

                    case 0xa:
                        int shownUnit = activeUnits[selectedRow + partyInfo[3]];

                        drawTiledFrame(134, 108, 88, 11, 6);
                        // itemData column 2 gives the unit's base sprite. Adding 20 offsets it into
                        // the title set, and the result is capped at 23 so it stays on the last
                        // title sprite.
                        int titleSprite = GameDataLoader.itemData[this.player.items[shownUnit][0]][2] + 20;
                        if (titleSprite > 23) {
                            titleSprite = 23;
                        }
                        spriteBank.drawSprite(2, titleSprite,
                                (Renderer.viewWidth - spriteBank.getSpriteWidth(titleSprite)) >> 1,
                                124);
                        Sprite digitBox = spriteBank.getImage(173);
                        graphics.drawSpriteAt(digitBox, 160, 184);
                        drawDigits(184, 182, dialogLines, 0, 0, 1);
                        graphics.drawSpriteAt(digitBox, 290, 184);
                        drawDigits(314, 182, unitStats[shownUnit][0], 0, 0, 1);

                        // Every fourth frame advances the cycle; after four cycles return to the list
                        if (++frameStep > 3) {
                            int cycles = ++cycleCount;
                            frameStep = 0;
                            if (cycles > 3) {
                                battlePhase = 2;
                                helpPage = 0;
                            }
                        }
                        Sprite gaugeImage = spriteBank.getImage(131);
                        // The 26-pixel gauge segment steps across x = 204, 230 and 256, drawing
                        // one or two segments per frame to give a moving effect.
                        switch (frameStep) {
                            case 0 -> {
                                graphics.drawSpriteFrame(gaugeImage, 0, 26, 22, 204, 180);
                            }
                            case 1 -> {
                                graphics.drawSpriteFrame(gaugeImage, 0, 26, 22, 204, 180);
                                graphics.drawSpriteFrame(gaugeImage, 0, 26, 22, 230, 180);
                            }
                            case 2 -> {
                                graphics.drawSpriteFrame(gaugeImage, 0, 26, 22, 230, 180);
                                graphics.drawSpriteFrame(gaugeImage, 0, 26, 22, 256, 180);
                            }
                            case 3 -> {
                                graphics.drawSpriteFrame(gaugeImage, 0, 26, 22, 256, 180);
                            }
                            default -> {
                            }
                        }

                        break;

                    case 0xe:
                        battlePhase = 15;
                        break;

                    case 0xf:
                    // Phases 15 and 16 draw the same confirmation panel. Pressing key 7 or 8
                    // enlarges the matching side icon by 1.2.
                    case 0x10: {
                        Sprite cornerIcon = spriteBank.getImage(112);
                        graphics.drawSpriteScaled(cornerIcon, (Renderer.viewWidth - 60), 6, (float) (1.2), (float) (1.2));
                        drawTiledFrame(134, 72, 64, 14, 8);
                        spriteBank.getSpriteWidth(19);
                        spriteBank.drawSprite(2, 19, 160, 94);
                        if (keyState.isDown(7)) {
                            Sprite leftIcon = spriteBank.getImage(42);
                            graphics.drawSpriteScaled(leftIcon, 81, 144,
                                    (float) (1.2), (float) (1.2));
                        } else {
                            Sprite leftIcon = spriteBank.getImage(41);
                            graphics.drawSpriteAt(leftIcon, 81, 144);
                        }
                        if (keyState.isDown(8)) {
                            Sprite rightIcon = spriteBank.getImage(38);
                            graphics.drawSpriteScaled(rightIcon, 297, 144, (float) (1.2),
                                    (float) (1.2));
                        } else {
                            Sprite rightIcon = spriteBank.getImage(37);
                            graphics.drawSpriteAt(rightIcon, 297, 144);
                        }
                        break;
                    }
                    case 0x14:
                        assets.draw();
                        break;
                }
            }
        }
    }

}
