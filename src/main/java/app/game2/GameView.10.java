package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static byte[] mapData;
    public static int renderFlags;
    public static final int[] colorPalette = {0x00FF0000, 0x00FFFF00, 0x0000FF00, 0x000000FF};
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public ProgressDialog progressDialog;
    public int spawnY;
    public int boundLeft;
    public int boundTop;
    public int gameState = 1;
    public byte soundLevel = 3;
    public byte musicLevel = 3;
    public int animFrame = 0;
    public int score = 0;
    public int timer = 0;
    public int level = 0;
    public boolean gameOver = false;
    public int hitCount = 0;
    public int alpha = 0;
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int attackerIndex = 0;
    public boolean spawnPending = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public boolean running = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public int bulletX = 0;
    public TileMap camera = new TileMap();
    public TileMap backMap = new TileMap();
    public int bulletY = 0;
    public short[][] layerTiles = new short[4][];
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public int[] spriteOrder = new int[128];
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public int stageId = 0;
    public boolean paused = false;
    public final int[] directionMasks = {5, 9, 10, 6, 1, 2, 4, 8};
    public int[] bounds = null;
    public int[] bulletLife = new int[8];
    public boolean dialogOpen = false;
    public int fadeTimer = 0;
    public int damageDealt = 0;
    public int goldEarned = 0;
    public int animCounter = 0;
    public int attackCount = 0;
    public int animPhase = 0;
    public int animFrame2 = 0;
    public int lives = 5;
    public int tickCount = 0;
    public int menuIndex = 0;
    public final int[] frameSequence = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int scrollOffset = 0;
    public float zoom = 1.0F;
    public int pauseTimer = 0;
    public AnimState effectList = new AnimState();
    public int frameDelay = 0;
    public int messageIndex = 0;
    public AdManager gameThread2;
    public SurfaceHolder holder;

    /**
     * Clears the screen, then, once fadeTimer reaches 80, shows image 6 and opens black borders
     * outward from the centre. bestScores[0] holds the current half-size of the open box.
     */
    public final void drawOverlay() {
        int w = this.screenWidth;
        int h = this.screenHeight;
        graphics.fillRect(0, 0, w, h, 0);
        Sprite img;
        int borderW;
        if (fadeTimer >= 80) {
            img = spriteBank.getImage(6);
            // Vertically centres the image. borderW is reused below as the left bar width.
            borderW = (h - img.getHeight()) >> 1;
            graphics.drawImageAt(img, 30, borderW);
            // the black borders shrink by 20 pixels on every call
            borderW = w / 2 - (bestScores[0] += 20);
            // With w = 240 and bestScores[0] = 20, the left bar is 100 pixels wide. The four bars
            // cover everything outside the centred box.
            graphics.fillRect(0, 0, borderW, h, 0);
            graphics.fillRect(w / 2 + bestScores[0], 0, w, h, 0);
            graphics.fillRect(0, 0, w, h / 2 - bestScores[0], 0);
            graphics.fillRect(0, h / 2 + bestScores[0], w, h, 0);
        }

        drawSprites(0, 0, 0);
        drawSpritesAt(0, 0);
        hud.render();

        return;
    }

    /**
     * Returns the index of the last effect in the list whose area overlaps the sprite, or -1;
     * sprites with bit 0x800000 of valueE2 or bit 0x10000 of valueG2 are never tested.
     */
    public final int hitTestLayer(ProgressData sprite) {
        if ((sprite.valueE2 & 0x800000) != 0) {
            return -1;
        }
        if ((sprite.valueG2 & 0x10000) != 0) {
            return -1;
        }
        int count = this.effectCount;
        int i = 0;
        ScriptState effect = null;

        // Scanning from the end means the most recently added effect wins when several overlap.
        for (i = count - 1; i >= 0; i--) {
            effect = this.effects[i];
            // Only effects with bit 256 set and bit 512 clear take part.
            if ((effect.originX & 256) == 0) {
                continue;
            }
            if ((effect.originX & 512) != 0) {
                continue;
            }
            // An effect whose offsets are all zero has no area and is skipped.
            if (effect.angle == 0 && effect.scaleX == 0 && effect.velY == 0 && effect.scaleX == 0) {
                continue;
            }

            if (intersects(effect.angle + effect.targetX, effect.velX + effect.targetY, effect.targetX + effect.velY, effect.targetY + effect.scaleX,
                    sprite)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Draws value as a row of digit glyphs starting at x. Style 0 or 1 uses image 11 or 12 with
     * 7x7 glyphs placed 7 pixels apart, and style 2 uses image 9 with 4x6 glyphs placed 5 pixels
     * apart. For negative values a minus sign is drawn 7 pixels left of x.
     */
    public final void drawNumber(int x, int y, int value, int style) {
        int digits[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int n = 0;
        int left = 0;
        int i;
        int tmp;
        Sprite img;
        boolean negative = false;
        // x offsets of the 7-pixel-wide digit glyphs
        if (bounds == null) {
            bounds = new int[10];
            for (i = 0; i < 10; i++) {
                bounds[i] = (i * 7);
            }
        }
        int type = style & 0xf;
        int pos, index = 0;
        negative = (value < 0);
        if (negative) {
            value = -value;
        }

        // Digits are stored least significant first, at most 10 of them. Zero still yields one
        // digit. For 305 this gives digits {5,0,3} and index 3, and they are drawn back to front
        // as 3, 0, 5.
        pos = 10;
        for (i = 0; i < pos; i++) {
            digits[index++] = value % 10;
            value /= 10;
            if (value == 0) {
                break;
            }
        }

        if (type < 2) {
            // For styles 0 and 1 the digit glyphs start 14 pixels into the image, after the
            // minus-sign area.
            left = 14;
            img = spriteBank.getImage(type + 11);
        } else {
            left = 0;
            img = spriteBank.getImage(9);
        }
        // Nothing is drawn, not even the sign, if the glyph image is not loaded.
        if (img == null) {
            return;
        }

        if (negative) {
            graphics.drawImageRegion(img, 1, 7, 7, x - 7, y);
        }

        n = 0;
        if (type == 2) {
            for (i = index - 1; i >= 0; i--) {
                tmp = digits[i];
                graphics.drawImageClip(img, tmp * 4 + left, 0, 4, 6, n * 5 + x, y);
                n++;
            }
        } else {
            for (i = index - 1; i >= 0; i--) {
                tmp = digits[i];
                graphics.drawImageClip(img, bounds[tmp] + left, 0, 7, 7, x + bounds[n], y);
                n++;
            }
        }

        return;
    }

    // appends an entry for the given item to the player's item table
    public final void addLayer(int itemId, int count) {
        this.player.table99x6[this.player.byteZ][0] = (byte) itemId;
        this.player.table99x6[this.player.byteZ][1] = GameData.kTable[itemId][0];
        this.player.table99x6[this.player.byteZ][2] = (byte) count;
        this.player.table99x6[this.player.byteZ][3] = (byte) GameData.kTable[itemId][3];
        this.player.table99x6[this.player.byteZ][4] = 0;
        ++this.player.byteZ;
    }

    /**
     * Returns the index of the last sprite in the list whose box overlaps this sprite's box and
     * whose valueD2 shares a bit with solidMask, or -1. The sprite never matches itself.
     */
    public final int findCollidingSprite(ProgressData sprite, int solidMask) {
        int hitIndex = -1;
        int count = this.spriteCount2;
        ProgressData[] arr = this.sprites;
        for (int i = count - 1; i >= 0; i--) {
            ProgressData other = arr[i];
            // Sprites flagged hidden, disabled or excluded by these bits never block.
            if ((other.valueG2 & 0x80000) != 0 || (other.valueD2 & 0x10) != 0 || (other.valueE2 & 0xB00000) != 0) {
                continue;
            }
            if ((other.valueD2 & solidMask) != 0) {
                boolean isRaft = ((solidMask & 0x2) != 0)
                        && ((sprite.point.frame & 1) == 36);
                int savedQ = isRaft ? sprite.valueQ : 0;
                boolean collided = false;
                if (isRaft) {
                    sprite.valueQ = -12;
                }
                if (sprite == other) {
                    collided = false;
                } else {
                    int aLeft = sprite.valueL2 + sprite.valueN;
                    int aTop = sprite.valueM2 + sprite.valueO;
                    int aRight = sprite.valueL2 + sprite.valueP;
                    int aBottom = sprite.valueM2 + sprite.valueQ;
                    int bLeft = other.valueL2 + other.valueN;
                    int bTop = other.valueM2 + other.valueO;
                    int bRight = other.valueL2 + other.valueP;
                    int bBottom = other.valueM2 + other.valueQ;
                    // Edges that only touch do not count. With aRight = 20 and bLeft = 20 there is
                    // no hit.
                    collided = !(bRight <= aLeft || bBottom <= aTop || bLeft >= aRight || bTop >= aBottom);
                }
                if (collided) {
                    hitIndex = i;
                    break;
                }
                if (isRaft) {
                    sprite.valueQ = savedQ;
                }
            }
        }
        return hitIndex;
    }

    /**
     * Draws, in spriteOrder order, every sprite whose layer byteO equals pass. dx and dy shift the
     * whole pass on screen.
     */
    public final void drawSprites(int dx, int dy, int pass) {
        ProgressData[] sprites1 = this.sprites;
        TileMap camera1 = this.camera;
        int xe = dx - camera1.cameraX;
        int ye = dy - camera1.cameraY;

        // i counts down, so spriteOrder is read from index 0 up to spriteCount2 - 1.
        for (int i = this.spriteCount2; i > 0; i--) {
            int id = this.spriteOrder[this.spriteCount2 - i];
            ProgressData sprite = sprites1[id];
            // 65536 + 16 is added before the mask is applied, so this tests bits 0x10010 together.
            if (sprite == null || (sprite.valueD2 & 65536 + 16) != 0
                    || (sprite.valueG2 & 1) != 0 || sprite.byteO != pass
                    || (sprite.valueD2 & 8) != 0 && (sprite.valueE2 & 1048576) != 0) {
                continue;
            }

            int newX = sprite.valueL2 + xe;
            int newY = sprite.valueM2 + ye;
            AnimState frame = sprite.point;
            int sLeft = newX - frame.halfWidth;
            int sRight = newX + frame.halfWidth;
            int sTop = newY - frame.halfHeight;
            int sBottom = newY + frame.halfHeight;

            // Clears the on-screen bit 0x1000000 for every sprite that reaches this point, so it
            // is set again below only for sprites that were not culled this frame.
            sprite.valueG2 &= -16777217;

            // outside the clip area?
            if ((newX < this.clipLeft
                    || newX > this.clipRight)
                    && (newY < this.clipTop
                    || newY > this.clipBottom)
                    && ((sLeft < this.clipLeft
                    || sLeft > this.clipRight)
                    && (sRight < this.clipLeft
                    || sRight > this.clipRight)
                    || (sTop < this.clipTop
                    || sTop > this.clipBottom)
                    && (sBottom < this.clipTop
                    || sBottom > this.clipBottom))) {
                continue;
            }

            sprite.valueG2 |= 16777216;

            if ((sprite.valueE2 & 0x20900000) != 0
                    && (sprite.valueF2 & 1) == 0) {
                if ((sprite.valueG2 & 65536) != 0) {
                    // drawn only while bit 0 of renderFlags is clear
                    if ((renderFlags & 1) == 0) {
                        // Sprites with this combination of flags blink. They are hidden whenever
                        // bit 0 of renderFlags is set.
                        drawSprite(frame, newX, newY, 8, sprite.byteA0);
                    }
                } else {
                    drawSprite(frame, newX, newY, 8, sprite.byteA0);
                }
            } else {
                drawSprite(frame, newX, newY, 8, sprite.byteA0);
            }

            // render debug object lines
            if (GameData.settings[1] == 1) {
                // bounding box
                int sLeftDbg = newX + sprite.valueN;
                int sTopDbg = newY + sprite.valueO;
                int sRightDbg = newX + sprite.valueP;
                int sBottomDbg = newY + sprite.valueQ;
                graphics.drawRect(sLeftDbg, sTopDbg, sRightDbg, sBottomDbg,
                        colorPalette[GameData.settings[5]]);

                // bounding box without the sprite position
                if ((sprite.valueD2 & 2048) != 0) {
                    // Drawn at the camera offset only, without adding the sprite position.
                    sLeftDbg = xe + sprite.valueN;
                    sTopDbg = ye + sprite.valueO;
                    sRightDbg = xe + sprite.valueP;
                    sBottomDbg = ye + sprite.valueQ;
                    graphics.drawRect(sLeftDbg, sTopDbg, sRightDbg,
                            sBottomDbg, colorPalette[GameData.settings[5]]);
                }

                // snap box
                sLeftDbg = newX + sprite.valueJ;
                sTopDbg = newY + sprite.valueK;
                sRightDbg = newX + sprite.valueL;
                sBottomDbg = newY + sprite.valueM;
                graphics.drawRect(sLeftDbg, sTopDbg, sRightDbg, sBottomDbg,
                        colorPalette[GameData.settings[6]]);
            }
        }

        return;
    }

    /**
     * Does nothing while valueP is -1. Otherwise it sets byteF0 from the fourth value that
     * findLevelData returns for the selected table entry.
     */
    public final void applySpriteData(ProgressData sprite) {
        if (this.player.valueP < 0) {
            return;
        }
        int[] values = new int[5];
        int[] entry = this.player.table99x6[this.player.valueP];
        findLevelData(values, GameData.kTable[entry[0]][5], entry[3]);
        sprite.byteF0 = (byte) values[3];
        return;
    }

    /**
     * Loads all type-dependent stats from row type of iTable. Each current/max pair, such as
     * shortK0 and shortL0, starts equal.
     */
    public final void setSpriteType(ProgressData sprite, int type) {
        sprite.shortB = (short) type;
        sprite.shortK0 = GameData.iTable[sprite.shortB][0];
        sprite.shortL0 = GameData.iTable[sprite.shortB][0];
        sprite.shortM0 = GameData.iTable[sprite.shortB][1];
        sprite.shortN0 = GameData.iTable[sprite.shortB][1];
        sprite.shortO0 = GameData.iTable[sprite.shortB][2];
        sprite.shortP0 = GameData.iTable[sprite.shortB][3];
        // Sprites with bit 0 of valueD2 also mirror their base stats into player.
        if ((sprite.valueD2 & 1) != 0) {
            this.player.shortD = sprite.shortK0;
            this.player.shortE = sprite.shortL0;
            this.player.shortF = sprite.shortM0;
            this.player.shortG = sprite.shortN0;
            this.player.shortK = sprite.shortO0;
            this.player.shortL = sprite.shortP0;
        }

        sprite.shortS0 = GameData.iTable[sprite.shortB][6];
        sprite.shortU = GameData.iTable[sprite.shortB][7] * this.camera.halfTileSize;
        sprite.shortV = 0;
        sprite.byteW = (byte) (GameData.iTable[sprite.shortB][8] * 2);
        sprite.byteX = (byte) (GameData.iTable[sprite.shortB][9] * 2);
        // Range centred on valueP2. With column 10 = 3, halfTileSize = 8 and valueP2 = 100, it
        // runs from 76 to 124.
        sprite.shortR = (short) (sprite.valueP2
                - GameData.iTable[sprite.shortB][10] * this.camera.halfTileSize);
        sprite.shortS = (short) (sprite.valueP2
                + GameData.iTable[sprite.shortB][10] * this.camera.halfTileSize);
        sprite.valueF = GameData.iTable[sprite.shortB][12];
        sprite.valueG = GameData.iTable[sprite.shortB][12];
        sprite.valueH = GameData.iTable[sprite.shortB][13];
        sprite.valueI = GameData.iTable[sprite.shortB][13];

        for (int j = 0; j < 4; ++j) {
            sprite.bytesA0[j] = (byte) GameData.iTable[sprite.shortB][14 + j];
        }

        sprite.bytesZ[0] = (byte) GameData.iTable[sprite.shortB][18];
        sprite.bytesZ[1] = (byte) GameData.iTable[sprite.shortB][19];
        sprite.byteA0 = (byte) GameData.iTable[sprite.shortB][20];
        sprite.shortJ0 = GameData.iTable[sprite.shortB][24];
        sprite.shortI0 = GameData.iTable[sprite.shortB][25];
        sprite.byteN = (byte) GameData.iTable[sprite.shortB][26];
        sprite.byteO = (byte) GameData.iTable[sprite.shortB][27];
        return;
    }

    /**
     * When progressO is null, the stats come from the entry itself. Otherwise they come from its
     * live sprite.
     */
    public final void drawInfoPanel(SaveData entry, int x, int y, boolean showExtra) {
        this.effectList.kind = 104;

        Sprite frame = spriteBank.getImage(178);
        graphics.drawImageAt(frame, x, y - 4);

        int hp;
        int maxHp;
        int mp;
        int maxMp;
        if (entry.progressO == null) {
            hp = entry.shortD;
            maxHp = entry.shortE;
            mp = entry.shortF;
            maxMp = entry.shortG;
        } else {
            hp = entry.progressO.shortK0;
            maxHp = entry.progressO.shortL0;
            mp = entry.progressO.shortM0;
            maxMp = entry.progressO.shortN0;
        }

        // Values are doubled before they are passed to drawBar.
        drawBar(hp * 2, maxHp * 2, x + 48, y - 4, 0);
        drawBar(mp * 2, maxMp * 2, x + 48, y + 12, 1);
        Sprite icon;
        if (showExtra) {
            int exp = entry.valueNn;
            int barX = x + 60;
            int barY = y + 36;
            icon = spriteBank.getImage(181);
            graphics.drawImageAt(icon, barX, barY);
            // Progress within the current thousand maps onto a 64-pixel bar. With exp = 2500, fill
            // = 500 * 64 / 1000 = 32 and the digits show 2.
            int fill = exp % 1000 * 64 / 1000;
            graphics.fillRectSized(barX + 12, barY + 6, fill, 2, Renderer.makeColor(255, 101, 183));
            graphics.fillRectSized(barX + 10, barY + 8, fill, 2, Renderer.makeColor(255, 101, 183));
            drawDigits(barX + 123, barY - 8, exp / 1000, 2, 1, 2);
        }

        // The icon is drawn only when valueS is not -1.
        if (entry.valueS >= 0) {
            this.effectList.frame = entry.valueW - 31;
            physics.interpret(this.effectList, null);
            drawSprite(this.effectList, x + 14, y + 10, 0, 0);
            icon = spriteBank.getImage(176);
            graphics.drawImageRegion(icon, entry.valueW - 31, 24, 26, x + 32, y + 30);
        }

        return;
    }

    /**
     * Always clears input and releases resources before loading the stage. The player, the sprite
     * pools and the map data are reset only on the first call, while running is false, so later
     * calls keep progress.
     */
    public final void loadLevel(int stage) {
        this.stageId = stage;

        for (int i = 0; i < this.input.bits.length; ++i) {
            this.input.bits[i] = 0;
        }

        releaseResources();
        if (!this.running) {
            // Collects garbage before the new SaveData and map buffer are allocated.
            System.gc();
            this.player = new SaveData();
            this.player.shortD = 0;
            this.player.shortE = 0;
            this.player.shortF = 0;
            this.player.shortG = 0;
            this.player.shortH = 0;
            this.player.byteI = 1;
            this.player.valueJ = 0;
            this.player.shortL = 0;
            this.player.shortM = 0;
            this.player.valueP = -1;
            this.player.valueQ = -1;
            this.player.valueR = -1;
            this.player.valueS = -1;
            this.player.valueT = -1;
            this.player.valueU = -1;
            this.player.valueV = -1;
            this.player.valueW = -1;

            for (int i = 0; i < 4; ++i) {
                this.player.buffer4[i] = 0;
            }

            for (int i = 0; i < 99; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.player.table99x6[i][j] = 0;
                }
            }

            this.player.byteZ = 0;
            // preset money, experience and five starting entries
            if (GameData.settings[24] != 0 || (GameConfig.flags & 2) != 0) {
                this.player.shortH = 9999;
                this.player.valueNn = 5000;
                byte slot = this.player.byteZ;
                this.player.table99x6[slot][0] = 1;
                this.player.table99x6[slot][1] = 1;
                this.player.table99x6[slot][2] = 1;
                this.player.table99x6[slot][3] = 1;
                this.player.table99x6[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.table99x6[slot][0] = 21;
                this.player.table99x6[slot][1] = 8;
                this.player.table99x6[slot][2] = 1;
                this.player.table99x6[slot][3] = 1;
                this.player.table99x6[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.table99x6[slot][0] = 31;
                this.player.table99x6[slot][1] = 16;
                this.player.table99x6[slot][2] = 1;
                this.player.table99x6[slot][3] = 1;
                this.player.table99x6[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.table99x6[slot][0] = 11;
                this.player.table99x6[slot][1] = 2;
                this.player.table99x6[slot][2] = 1;
                this.player.table99x6[slot][3] = 1;
                this.player.table99x6[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.table99x6[slot][0] = 58;
                this.player.table99x6[slot][1] = 4;
                this.player.table99x6[slot][2] = 1;
                this.player.table99x6[slot][3] = 1;
                this.player.table99x6[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.byteZ = slot;
            }

            clearSprites();
            mapData = null;
            // mapData is dropped first so the old buffer can be collected while the new one is
            // read.
            mapData = keyState.readAssetBytes("/maps.dat");
            clearSprites2();
            this.running = true;
        }

        loadStage(this.stageId, 0);
        return;
    }
}
