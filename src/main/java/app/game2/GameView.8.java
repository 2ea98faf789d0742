package app.game2;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import gfx.Sprite;
import app.game.Renderer;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int frameCounter;
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();
    public static boolean debugMode;
    public int cursorX2;
    public byte musicVolume = 3;
    public byte effectVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public int merchantType = 0;
    public int maxVolume = 0;
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public byte[] colorFlags = new byte[]{1, 0, 0};
    public boolean running = false;
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public int spriteCount = 0;
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public int animFrame3 = 0;
    public int animFrame4 = 0;
    public int slotCount = 0;
    public int combo = 0;
    public boolean soundOn = true;
    public int lives = 5;
    public int lineHeight = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public AnimState tracker = new AnimState();
    public int effectCount2 = 0;
    public int menuIndex = 0;
    public int battlePhase = 0;
    public AnimState tracker2 = new AnimState();
    public int autoSpeed = 0;
    public int effectTick = 0;
    public int effectPhase = 0;

    public SurfaceHolder holder;

    public final void drawResultScreen() {
        // The result screen is drawn only from effectTick 50 upward; below that, only the effect
        // layer renders.
        if (this.effectTick >= 50) {
            int w = Renderer.viewWidth;
            int h = Renderer.viewHeight;
            graphics.getClass();
            Renderer.fillRect(0, 0, w, h, 0);
            String[] numStrings = new String[]{"新手", "頂尖", "賞金", "嗜血", "神速", "魔獸"};
            String[] labels = new String[]{"LEVEL", "KILL", "GOLD", "TIME"};
            // effectPhase indexes a six-entry array, so it must stay in 0 to 5 or this throws.
            String titleText = numStrings[this.effectPhase] + "獵人";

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

            graphics.drawSpriteAt(SpriteCache.getImage(37), 12, 0);
            StringBuffer buf = new StringBuffer(10);

            for (int i = 0; i < 4; i++) {
                int iconId = 45;
                // Rows are 26 pixels apart from y=88, so the four rows sit at y=88, 114, 140 and
                // 166.
                int lineY = 88 + i * 26;
                spriteBank.getClass();
                SpriteCache.drawSprite(iconId, 48, 34, lineY);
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

        hud.render();
    }

    public final void drawStatusIcon(int ox, int oy, int iconIndex) {
        // Bit 2 of frameCounter shifts the icon 2 pixels right (0 or 2).
        int cameraOffset = ((frameCounter & 4) >> 2) * 2;
        int drawX = ox + cameraOffset;
        int drawY = oy;

        if (iconIndex == 0) {
            spriteBank.getClass();
            graphics.drawSpriteAt(SpriteCache.getImage(130), drawX, drawY);
        } else if (iconIndex == 1) {
            spriteBank.getClass();
            int frameSize = 22;
            int framesPerRow = 26;
            Sprite sprite = SpriteCache.getImage(131);
            // Cycles frames 0, 1, 2, advancing once per call, so the animation speed follows the
            // draw rate.
            animFrame3++;
            if (animFrame3 > 2) {
                animFrame3 = 0;
            }
            graphics.drawSpriteFrame(sprite, animFrame3, framesPerRow, frameSize, drawX, drawY);
        } else if (iconIndex == 2) {
            spriteBank.getClass();
            int frameSize = 22;
            int framesPerRow = 26;
            Sprite sprite = SpriteCache.getImage(131);
            // Toggles between 0 and 1 on each call and draws only on 1, so the icon shows on every
            // other call.
            animFrame4++;
            if (animFrame4 > 1) {
                animFrame4 = 0;
            }
            if (animFrame4 != 0) {
                graphics.drawSpriteFrame(sprite, 0, framesPerRow, frameSize, drawX, drawY);
            }
        } else if (iconIndex == 3) {
            spriteBank.getClass();
            int frameSize = 22;
            int framesPerRow = 26;
            Sprite sprite = SpriteCache.getImage(131);
            graphics.drawSpriteFrame(sprite, 0, framesPerRow, frameSize, drawX, drawY);
        }
    }

    public final void applyEquipment() {
        player.playerActor.animState.mode = 1;
        // Scans the first itemCount item rows; a later matching row overwrites an earlier one, so the
        // last match wins for each slot. Rows without any bit of 27 set are ignored whatever their
        // other bits.
        for (int i = 0; i < player.itemCount; i++) {
            int scriptFlags = player.items[i][1];
            if ((scriptFlags & 27) != 0) {
                // Only the first matching slot bit, checked in this order, decides the slot for a
                // row.
                if ((65536 & scriptFlags) != 0) {
                    player.weaponIndex = i;
                } else if ((131072 & scriptFlags) != 0) {
                    player.armorIndex = i;
                } else if ((524288 & scriptFlags) != 0) {
                    player.accessoryIndex = i;
                } else if ((1048576 & scriptFlags) != 0) {
                    player.charmIndex = i;
                }
            }
        }

        applySpriteData(player.playerActor);
        // Mode is set to 1 above, applySpriteData runs with it, then it becomes 2 or 3; slot S
        // wins over slot R because it is checked last.
        if (player.accessoryIndex >= 0) {
            player.playerActor.animState.mode = 2;
        }

        if (player.charmIndex >= 0) {
            player.playerActor.animState.mode = 3;
            ProgressData progress = player.playerActor;
            // Bit 8 (value 256) of typeFlags is set while slot S is filled and cleared otherwise;
            // -257 masks out just that bit.
            progress.typeFlags |= 256;
        } else {
            ProgressData progress = player.playerActor;
            progress.typeFlags &= -257;
        }

        player.playerActor.attack = player.attack;
        player.playerActor.defense = player.defense;
        int[] table = new int[5];
        // Slots hold -1 or less when empty; only filled slots refresh attackBonus and defenseBonus, so an
        // empty slot keeps its previous value.
        if (player.weaponIndex >= 0) {
            findLevelData(table, GameDataLoader.itemData[player.items[player.weaponIndex][0]][5], player.items[player.weaponIndex][3]);
            // Only table[1] is kept, narrowed to a byte, so values outside -128 to 127 wrap.
            player.attackBonus = (byte) table[1];
        }
        if (player.armorIndex >= 0) {
            findLevelData(table, GameDataLoader.itemData[player.items[player.armorIndex][0]][5], player.items[player.armorIndex][3]);
            player.defenseBonus = (byte) table[1];
        }

        player.playerActor.attackBonus = player.attackBonus;
        player.playerActor.defenseBonus = player.defenseBonus;
    }

    public final void clearSprites2() {
        // Detaches each script's sub-script and effect state before dropping it, so holders of the
        // ScriptState object no longer reach them.
        for (int i = 63; i >= 0; i--) {
            ScriptState script = effects[i];
            if (script != null) {
                script.subScript = null;
                script.owner = null;
            }
            effects[i] = null;
        }

        // Resets the count so new effects fill the array from index 0.
        effectCount = 0;
    }

}
