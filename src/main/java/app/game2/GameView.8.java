package app.game2;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import image.Sprite;
import app.game.Renderer;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int renderFlags;
    public static Renderer graphics = new Renderer();
    public static SpriteStore sprites2 = new SpriteStore();
    public static DialogBox dialogBox = new DialogBox();
    public static boolean sharedFlag;
    public int hitCount;
    public byte globalBlockPattern = 3;
    public byte globalBlockPattern_fade = 3;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int cameraX2 = 0;
    public int cameraY2 = 0;
    public int animFrame3 = 0;
    public int animFrame2 = 0;
    public Effect effect2 = new Effect();
    public InputMapper input = new InputMapper();
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public byte[] iconButtonAnimFrames = new byte[]{1, 0, 0};
    public boolean gameStopped = false;
    public Tracker firstTracker = new Tracker();
    public Tracker secondTracker = new Tracker();
    public int actionTimer = 0;
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public int iconSpinFrame = 0;
    public int iconBlinkFrame = 0;
    public int selectedIndex = 0;
    public int scrollOffset = 0;
    public boolean enabled = true;
    public int speed = 5;
    public int spacing = 12;
    public final int[] stageIds = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public float scale = 1.0F;
    public int offset = 0;
    public Marker firstMarker = new Marker();
    public int tick = 0;
    public int delay = 0;
    public int phase = 0;
    public Marker secondMarker = new Marker();
    public int waitFrames = 0;
    public int menuPage = 0;
    public int rankIndex = 0;

    public SurfaceHolder holder;

    public final void drawResultScreen() {
        // The result screen is drawn only from menuPage 50 upward; below that, only the effect
        // layer renders.
        if (this.menuPage >= 50) {
            int w = Renderer.viewWidth;
            int h = Renderer.viewHeight;
            graphics.getClass();
            Renderer.fillRect(0, 0, w, h, 0);
            String[] numStrings = new String[]{"新手", "頂尖", "賞金", "嗜血", "神速", "魔獸"};
            String[] labels = new String[]{"LEVEL", "KILL", "GOLD", "TIME"};
            // rankIndex indexes a six-entry array, so it must stay in 0 to 5 or this throws.
            String titleText = numStrings[this.rankIndex] + "獵人";

            graphics.getClass();
            // Centres the title inside a 96-pixel-wide box whose left edge is at x=70; the
            // vertical centring uses a 36-pixel box starting at y=7.
            int x = ((96 - Renderer.measureText(titleText)) / 2) + 70;
            int y = ((36 - Renderer.fontHeight) / 2) + 7;

            expGained(12, 56, 13, 11);
            DialogBox.drawFrame(70, 7, 8, 3, 0);

            graphics.getClass();
            int fgColor = Renderer.makeColor(255, 192, 0);
            graphics.getClass();
            int shadowColor = Renderer.makeColor(108, 30, 0);
            int drawX = x + Renderer.offsetX + 0;
            int drawY = y + Renderer.offsetY + Renderer.textOffset;

            // Shadow outline around the title, then the title itself
            Renderer.textPaint.setColor(Renderer.alphaMask | (shadowColor & 16777215));
            Renderer.drawCanvas.drawText(titleText, drawX + 1, drawY, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX - 1, drawY, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX - 1, drawY - 1, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX, drawY - 1, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX + 2, drawY, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX, drawY + 1, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX + 1, drawY + 1, Renderer.textPaint);
            Renderer.textPaint.setColor(Renderer.alphaMask | (fgColor & 16777215));
            Renderer.drawCanvas.drawText(titleText, drawX, drawY, Renderer.textPaint);
            Renderer.drawCanvas.drawText(titleText, drawX + 1, drawY, Renderer.textPaint);

            graphics.drawSpriteAt(SpriteStore.getImage(37), 12, 0);
            StringBuffer buf = new StringBuffer(10);

            for (int i = 0; i < 4; i++) {
                int iconId = 45;
                // Rows are 26 pixels apart from y=88, so the four rows sit at y=88, 114, 140 and
                // 166.
                int lineY = 88 + i * 26;
                sprites2.getClass();
                SpriteStore.drawSprite(iconId, 48, 34, lineY);
                String label = labels[i];
                drawText(36, lineY - 11, label);

                // Clears the buffer reused between rows; delete clamps the end to the current
                // length.
                buf.delete(0, 9);
                // Digit count of the value, used to right-align it
                int valueX = 0;
                if (i == 0) {
                    int temp = player.level;
                    int digits = 1;
                    // Counts decimal digits by repeated division; 0 counts as one digit, and a
                    // negative value counts its digits without the sign.
                    while (true) {
                        temp /= 10;
                        if (temp == 0) break;
                        digits++;
                    }
                    valueX = digits * 10;
                    buf.append(player.level);
                } else if (i == 1) {
                    int temp = player.killCount;
                    int digits = 1;
                    while (true) {
                        temp /= 10;
                        if (temp == 0) break;
                        digits++;
                    }
                    valueX = digits * 10;
                    buf.append(player.killCount);
                } else if (i == 2) {
                    int temp = player.gold;
                    int digits = 1;
                    while (true) {
                        temp /= 10;
                        if (temp == 0) break;
                        digits++;
                    }
                    valueX = digits * 10;
                    buf.append(player.gold);
                } else if (i == 3) {
                    valueX = 80;
                    buf.delete(0, 9);
                    // Pads to two digits so the time reads as "05:07"; the field at index 2 is
                    // drawn first on the left and index 1 after the colon.
                    if (player.playTime[2] < 10) {
                        buf.append("0");
                    }
                    buf.append(player.playTime[2]);
                    drawText(96, lineY - 11, buf.toString());

                    buf.delete(0, 9);
                    if (player.playTime[1] < 10) {
                        buf.append("0");
                    }
                    buf.append(player.playTime[1]);
                    drawText(116, lineY - 11, ":");
                    drawText(126, lineY - 11, buf.toString());
                }

                if (i < 3) {
                    // Right-aligns LEVEL, KILL and GOLD so the last digit ends near x=146: a value
                    // with n digits starts at 96 + 50 - 10n, e.g. 3 digits start at 116. Only rows
                    // 0 to 2 reach this; TIME draws its own text above.
                    drawText(96 + (50 - valueX), lineY - 11, buf.toString());
                }
            }
        }

        effect2.render();
    }

    public final void drawStatusIcon(int ox, int oy, int iconIndex) {
        // Bit 2 of renderFlags shifts the icon 2 pixels right (0 or 2).
        int cameraOffset = ((renderFlags & 4) >> 2) * 2;
        int drawX = ox + cameraOffset;
        int drawY = oy;

        if (iconIndex == 0) {
            sprites2.getClass();
            graphics.drawSpriteAt(SpriteStore.getImage(130), drawX, drawY);
        } else if (iconIndex == 1) {
            sprites2.getClass();
            int frameSize = 22;
            int framesPerRow = 26;
            Sprite sprite = SpriteStore.getImage(131);
            // Cycles frames 0, 1, 2, advancing once per call, so the animation speed follows the
            // draw rate.
            iconSpinFrame++;
            if (iconSpinFrame > 2) {
                iconSpinFrame = 0;
            }
            graphics.drawSpriteFrame(sprite, iconSpinFrame, framesPerRow, frameSize, drawX, drawY);
        } else if (iconIndex == 2) {
            sprites2.getClass();
            int frameSize = 22;
            int framesPerRow = 26;
            Sprite sprite = SpriteStore.getImage(131);
            // Toggles between 0 and 1 on each call and draws only on 1, so the icon shows on every
            // other call.
            iconBlinkFrame++;
            if (iconBlinkFrame > 1) {
                iconBlinkFrame = 0;
            }
            if (iconBlinkFrame != 0) {
                graphics.drawSpriteFrame(sprite, 0, framesPerRow, frameSize, drawX, drawY);
            }
        } else if (iconIndex == 3) {
            sprites2.getClass();
            int frameSize = 22;
            int framesPerRow = 26;
            Sprite sprite = SpriteStore.getImage(131);
            graphics.drawSpriteFrame(sprite, 0, framesPerRow, frameSize, drawX, drawY);
        }
    }

    public final void updateEquipment() {
        player.progressO.pose.mode = 1;
        // Scans the first byteZ item rows; a later matching row overwrites an earlier one, so the
        // last match wins for each slot. Rows without any bit of 27 set are ignored whatever their
        // other bits.
        for (int i = 0; i < player.byteZ; i++) {
            int scriptFlags = player.table99x6[i][1];
            if ((scriptFlags & 27) != 0) {
                // Only the first matching slot bit, checked in this order, decides the slot for a
                // row.
                if ((65536 & scriptFlags) != 0) {
                    player.valueP = i;
                } else if ((131072 & scriptFlags) != 0) {
                    player.valueQ = i;
                } else if ((524288 & scriptFlags) != 0) {
                    player.valueR = i;
                } else if ((1048576 & scriptFlags) != 0) {
                    player.valueS = i;
                }
            }
        }

        applySpriteData(player.progressO);
        // Mode is set to 1 above, applySpriteData runs with it, then it becomes 2 or 3; slot S
        // wins over slot R because it is checked last.
        if (player.valueR >= 0) {
            player.progressO.pose.mode = 2;
        }

        if (player.valueS >= 0) {
            player.progressO.pose.mode = 3;
            ProgressData progress = player.progressO;
            // Bit 8 (value 256) of valueD2 is set while slot S is filled and cleared otherwise;
            // -257 masks out just that bit.
            progress.valueD2 |= 256;
        } else {
            ProgressData progress = player.progressO;
            progress.valueD2 &= -257;
        }

        player.progressO.shortO0 = player.shortK;
        player.progressO.shortP0 = player.shortL;
        int[] table = new int[5];
        // Slots hold -1 or less when empty; only filled slots refresh shortI and shortJ, so an
        // empty slot keeps its previous value.
        if (player.valueP >= 0) {
            findLevelData(table, ItemData.stats[player.table99x6[player.valueP][0]][5], player.table99x6[player.valueP][3]);
            // Only table[1] is kept, narrowed to a byte, so values outside -128 to 127 wrap.
            player.shortI = (byte) table[1];
        }
        if (player.valueQ >= 0) {
            findLevelData(table, ItemData.stats[player.table99x6[player.valueQ][0]][5], player.table99x6[player.valueQ][3]);
            player.shortJ = (byte) table[1];
        }

        player.progressO.shortQ0 = player.shortI;
        player.progressO.shortR0 = player.shortJ;
    }

    public final void clearSprites2() {
        // Detaches each script's sub-script and effect state before dropping it, so holders of the
        // ScriptState object no longer reach them.
        for (int i = 63; i >= 0; i--) {
            ScriptState script = effects[i];
            if (script != null) {
                script.subScript = null;
                script.effectState = null;
            }
            effects[i] = null;
        }

        // Resets the count so new effects fill the array from index 0.
        effectCount = 0;
    }

}
