package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static byte[] recordData;
    public static int frameCounter;
    public static final int[] sideColors = {0x00FF0000, 0x00FFFF00, 0x0000FF00, 0x000000FF};
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    public int clipLeft;
    public int cameraW;
    public int mapLeft;
    public int cameraX2;
    public ProgressDialog progressDialog;
    public int blocker;
    public int deltaY;
    public int bottomLine;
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
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int timer = 0;
    public boolean paused = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public boolean running = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public int level = 0;
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public int spriteCount = 0;
    public short[][] spriteData = new short[4][];
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public int[] spriteOrder = new int[128];
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public int stageId = 0;
    public boolean spawnPending = false;
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public int[] bounds = null;
    public int[] bulletLife = new int[8];
    public boolean gameOver = false;
    public int attackerIndex = 0;
    public int damageDealt = 0;
    public int goldEarned = 0;
    public int choice = 0;
    public int alpha = 0;
    public int elapsed = 0;
    public int bulletX = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int keyHeld = 0;
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public AnimState tracker = new AnimState();
    public int effectCount2 = 0;
    public int menuIndex = 0;
    public AdManager adManager;
    public SurfaceHolder holder;

    /**
     * Clears the screen, then, once attackerIndex reaches 80, shows image 6 and opens black borders
     * outward from the centre. bestScores[0] holds the current half-size of the open box.
     */
    public final void drawOverlay() {
        int w = this.screenWidth;
        int h = this.screenHeight;
        graphics.fillRect(0, 0, w, h, 0);
        Sprite img;
        int borderW;
        if (attackerIndex >= 80) {
            img = spriteBank.getImage(6);
            // Vertically centres the image. borderW is reused below as the left bar width.
            borderW = (h - img.getHeight()) >> 1;
            graphics.drawSpriteAt(img, 30, borderW);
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
     * sprites with bit 0x800000 of stateFlags or bit 0x10000 of statusFlags are never tested.
     */
    public final int hitTestLayer(ProgressData sprite) {
        if ((sprite.stateFlags & 0x800000) != 0) {
            return -1;
        }
        if ((sprite.statusFlags & 0x10000) != 0) {
            return -1;
        }
        int count = this.effectCount;
        int i = 0;
        ScriptState effect = null;

        // Scanning from the end means the most recently added effect wins when several overlap.
        for (i = count - 1; i >= 0; i--) {
            effect = this.effects[i];
            // Only effects with bit 256 set and bit 512 clear take part.
            if ((effect.flags & 256) == 0) {
                continue;
            }
            if ((effect.flags & 512) != 0) {
                continue;
            }
            // An effect whose offsets are all zero has no area and is skipped.
            if (effect.hitLeft == 0 && effect.hitBottom == 0 && effect.hitRight == 0 && effect.hitBottom == 0) {
                continue;
            }

            if (intersects(effect.hitLeft + effect.x, effect.hitTop + effect.y, effect.x + effect.hitRight, effect.y + effect.hitBottom,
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
            graphics.drawSpriteFrame(img, 1, 7, 7, x - 7, y);
        }

        n = 0;
        if (type == 2) {
            for (i = index - 1; i >= 0; i--) {
                tmp = digits[i];
                graphics.drawSpriteRect(img, tmp * 4 + left, 0, 4, 6, n * 5 + x, y);
                n++;
            }
        } else {
            for (i = index - 1; i >= 0; i--) {
                tmp = digits[i];
                graphics.drawSpriteRect(img, bounds[tmp] + left, 0, 7, 7, x + bounds[n], y);
                n++;
            }
        }

        return;
    }

    // appends an entry for the given item to the player's item table
    public final void addLayer(int itemId, int count) {
        this.player.items[this.player.itemCount][0] = (byte) itemId;
        this.player.items[this.player.itemCount][1] = GameDataLoader.itemData[itemId][0];
        this.player.items[this.player.itemCount][2] = (byte) count;
        this.player.items[this.player.itemCount][3] = (byte) GameDataLoader.itemData[itemId][3];
        this.player.items[this.player.itemCount][4] = 0;
        ++this.player.itemCount;
    }

    /**
     * Returns the index of the last sprite in the list whose box overlaps this sprite's box and
     * whose typeFlags shares a bit with solidMask, or -1. The sprite never matches itself.
     */
    public final int findCollidingSprite(ProgressData sprite, int solidMask) {
        int hitIndex = -1;
        int count = this.spriteCount2;
        ProgressData[] arr = this.sprites;
        for (int i = count - 1; i >= 0; i--) {
            ProgressData other = arr[i];
            // Sprites flagged hidden, disabled or excluded by these bits never block.
            if ((other.statusFlags & 0x80000) != 0 || (other.typeFlags & 0x10) != 0 || (other.stateFlags & 0xB00000) != 0) {
                continue;
            }
            if ((other.typeFlags & solidMask) != 0) {
                boolean isRaft = ((solidMask & 0x2) != 0)
                        && ((sprite.animState.sequence & 1) == 36);
                int savedQ = isRaft ? sprite.boxBottom : 0;
                boolean collided = false;
                if (isRaft) {
                    sprite.boxBottom = -12;
                }
                if (sprite == other) {
                    collided = false;
                } else {
                    int aLeft = sprite.posX + sprite.boxLeft;
                    int aTop = sprite.posY + sprite.boxTop;
                    int aRight = sprite.posX + sprite.boxRight;
                    int aBottom = sprite.posY + sprite.boxBottom;
                    int bLeft = other.posX + other.boxLeft;
                    int bTop = other.posY + other.boxTop;
                    int bRight = other.posX + other.boxRight;
                    int bBottom = other.posY + other.boxBottom;
                    // Edges that only touch do not count. With aRight = 20 and bLeft = 20 there is
                    // no hit.
                    collided = !(bRight <= aLeft || bBottom <= aTop || bLeft >= aRight || bTop >= aBottom);
                }
                if (collided) {
                    hitIndex = i;
                    break;
                }
                if (isRaft) {
                    sprite.boxBottom = savedQ;
                }
            }
        }
        return hitIndex;
    }

    /**
     * Draws, in spriteOrder order, every sprite whose layer actionParam equals pass. dx and dy shift the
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
            if (sprite == null || (sprite.typeFlags & 65536 + 16) != 0
                    || (sprite.statusFlags & 1) != 0 || sprite.actionParam != pass
                    || (sprite.typeFlags & 8) != 0 && (sprite.stateFlags & 1048576) != 0) {
                continue;
            }

            int newX = sprite.posX + xe;
            int newY = sprite.posY + ye;
            AnimState frame = sprite.animState;
            int sLeft = newX - frame.halfWidth;
            int sRight = newX + frame.halfWidth;
            int sTop = newY - frame.halfHeight;
            int sBottom = newY + frame.halfHeight;

            // Clears the on-screen bit 0x1000000 for every sprite that reaches this point, so it
            // is set again below only for sprites that were not culled this frame.
            sprite.statusFlags &= -16777217;

            // outside the clip area?
            if ((newX < this.clipLeft
                    || newX > this.mapLeft)
                    && (newY < this.cameraW
                    || newY > this.cameraX2)
                    && ((sLeft < this.clipLeft
                    || sLeft > this.mapLeft)
                    && (sRight < this.clipLeft
                    || sRight > this.mapLeft)
                    || (sTop < this.cameraW
                    || sTop > this.cameraX2)
                    && (sBottom < this.cameraW
                    || sBottom > this.cameraX2))) {
                continue;
            }

            sprite.statusFlags |= 16777216;

            if ((sprite.stateFlags & 0x20900000) != 0
                    && (sprite.attrFlags & 1) == 0) {
                if ((sprite.statusFlags & 65536) != 0) {
                    // drawn only while bit 0 of frameCounter is clear
                    if ((frameCounter & 1) == 0) {
                        // Sprites with this combination of flags blink. They are hidden whenever
                        // bit 0 of frameCounter is set.
                        drawSprite(frame, newX, newY, 8, sprite.rank);
                    }
                } else {
                    drawSprite(frame, newX, newY, 8, sprite.rank);
                }
            } else {
                drawSprite(frame, newX, newY, 8, sprite.rank);
            }

            // render debug object lines
            if (GameDataLoader.settingBytes[1] == 1) {
                // bounding box
                int sLeftDbg = newX + sprite.boxLeft;
                int sTopDbg = newY + sprite.boxTop;
                int sRightDbg = newX + sprite.boxRight;
                int sBottomDbg = newY + sprite.boxBottom;
                graphics.strokeRect(sLeftDbg, sTopDbg, sRightDbg, sBottomDbg,
                        sideColors[GameDataLoader.settingBytes[5]]);

                // bounding box without the sprite position
                if ((sprite.typeFlags & 2048) != 0) {
                    // Drawn at the camera offset only, without adding the sprite position.
                    sLeftDbg = xe + sprite.boxLeft;
                    sTopDbg = ye + sprite.boxTop;
                    sRightDbg = xe + sprite.boxRight;
                    sBottomDbg = ye + sprite.boxBottom;
                    graphics.strokeRect(sLeftDbg, sTopDbg, sRightDbg,
                            sBottomDbg, sideColors[GameDataLoader.settingBytes[5]]);
                }

                // snap box
                sLeftDbg = newX + sprite.attackLeft;
                sTopDbg = newY + sprite.attackTop;
                sRightDbg = newX + sprite.attackRight;
                sBottomDbg = newY + sprite.attackBottom;
                graphics.strokeRect(sLeftDbg, sTopDbg, sRightDbg, sBottomDbg,
                        sideColors[GameDataLoader.settingBytes[6]]);
            }
        }

        return;
    }

    /**
     * Does nothing while weaponIndex is -1. Otherwise it sets animOffset from the fourth value that
     * findLevelData returns for the selected table entry.
     */
    public final void applySpriteData(ProgressData sprite) {
        if (this.player.weaponIndex < 0) {
            return;
        }
        int[] values = new int[5];
        int[] entry = this.player.items[this.player.weaponIndex];
        findLevelData(values, GameDataLoader.itemData[entry[0]][5], entry[3]);
        sprite.animOffset = (byte) values[3];
        return;
    }

    /**
     * Loads all type-dependent stats from row type of enemyData. Each current/max pair, such as
     * health and maxHealth, starts equal.
     */
    public final void setSpriteType(ProgressData sprite, int type) {
        sprite.typeId = (short) type;
        sprite.health = GameDataLoader.enemyData[sprite.typeId][0];
        sprite.maxHealth = GameDataLoader.enemyData[sprite.typeId][0];
        sprite.energy = GameDataLoader.enemyData[sprite.typeId][1];
        sprite.maxEnergy = GameDataLoader.enemyData[sprite.typeId][1];
        sprite.attack = GameDataLoader.enemyData[sprite.typeId][2];
        sprite.defense = GameDataLoader.enemyData[sprite.typeId][3];
        // Sprites with bit 0 of typeFlags also mirror their base stats into player.
        if ((sprite.typeFlags & 1) != 0) {
            this.player.hp = sprite.health;
            this.player.maxHp = sprite.maxHealth;
            this.player.mp = sprite.energy;
            this.player.maxMp = sprite.maxEnergy;
            this.player.attack = sprite.attack;
            this.player.defense = sprite.defense;
        }

        sprite.maxJumpHeight = GameDataLoader.enemyData[sprite.typeId][6];
        sprite.speed = GameDataLoader.enemyData[sprite.typeId][7] * this.camera.halfTileSize;
        sprite.timer = 0;
        sprite.jumpSpeedX = (byte) (GameDataLoader.enemyData[sprite.typeId][8] * 2);
        sprite.jumpSpeedY = (byte) (GameDataLoader.enemyData[sprite.typeId][9] * 2);
        // Range centred on homeX. With column 10 = 3, halfTileSize = 8 and homeX = 100, it
        // runs from 76 to 124.
        sprite.minX = (short) (sprite.homeX
                - GameDataLoader.enemyData[sprite.typeId][10] * this.camera.halfTileSize);
        sprite.maxX = (short) (sprite.homeX
                + GameDataLoader.enemyData[sprite.typeId][10] * this.camera.halfTileSize);
        sprite.deathDelay = GameDataLoader.enemyData[sprite.typeId][12];
        sprite.deathTimer = GameDataLoader.enemyData[sprite.typeId][12];
        sprite.waitDelay = GameDataLoader.enemyData[sprite.typeId][13];
        sprite.waitTimer = GameDataLoader.enemyData[sprite.typeId][13];

        for (int j = 0; j < 4; ++j) {
            sprite.elements[j] = (byte) GameDataLoader.enemyData[sprite.typeId][14 + j];
        }

        sprite.dropInfo[0] = (byte) GameDataLoader.enemyData[sprite.typeId][18];
        sprite.dropInfo[1] = (byte) GameDataLoader.enemyData[sprite.typeId][19];
        sprite.rank = (byte) GameDataLoader.enemyData[sprite.typeId][20];
        sprite.goldReward = GameDataLoader.enemyData[sprite.typeId][24];
        sprite.expReward = GameDataLoader.enemyData[sprite.typeId][25];
        sprite.action = (byte) GameDataLoader.enemyData[sprite.typeId][26];
        sprite.actionParam = (byte) GameDataLoader.enemyData[sprite.typeId][27];
        return;
    }

    /**
     * When playerActor is null, the stats come from the entry itself. Otherwise they come from its
     * live sprite.
     */
    public final void drawInfoPanel(SaveData entry, int x, int y, boolean showExtra) {
        this.tracker.animId = 104;

        Sprite frame = spriteBank.getImage(178);
        graphics.drawSpriteAt(frame, x, y - 4);

        int hp;
        int maxHp;
        int mp;
        int maxMp;
        if (entry.playerActor == null) {
            hp = entry.hp;
            maxHp = entry.maxHp;
            mp = entry.mp;
            maxMp = entry.maxMp;
        } else {
            hp = entry.playerActor.health;
            maxHp = entry.playerActor.maxHealth;
            mp = entry.playerActor.energy;
            maxMp = entry.playerActor.maxEnergy;
        }

        // Values are doubled before they are passed to drawBar.
        drawBar(hp * 2, maxHp * 2, x + 48, y - 4, 0);
        drawBar(mp * 2, maxMp * 2, x + 48, y + 12, 1);
        Sprite icon;
        if (showExtra) {
            int exp = entry.money;
            int barX = x + 60;
            int barY = y + 36;
            icon = spriteBank.getImage(181);
            graphics.drawSpriteAt(icon, barX, barY);
            // Progress within the current thousand maps onto a 64-pixel bar. With exp = 2500, fill
            // = 500 * 64 / 1000 = 32 and the digits show 2.
            int fill = exp % 1000 * 64 / 1000;
            graphics.fillRectSized(barX + 12, barY + 6, fill, 2, Renderer.makeColor(255, 101, 183));
            graphics.fillRectSized(barX + 10, barY + 8, fill, 2, Renderer.makeColor(255, 101, 183));
            drawDigits(barX + 123, barY - 8, exp / 1000, 2, 1, 2);
        }

        // The icon is drawn only when charmIndex is not -1.
        if (entry.charmIndex >= 0) {
            this.tracker.sequence = entry.charmId - 31;
            physics.interpret(this.tracker, null);
            drawSprite(this.tracker, x + 14, y + 10, 0, 0);
            icon = spriteBank.getImage(176);
            graphics.drawSpriteFrame(icon, entry.charmId - 31, 24, 26, x + 32, y + 30);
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
            this.player.hp = 0;
            this.player.maxHp = 0;
            this.player.mp = 0;
            this.player.maxMp = 0;
            this.player.gold = 0;
            this.player.level = 1;
            this.player.exp = 0;
            this.player.defense = 0;
            this.player.killCount = 0;
            this.player.weaponIndex = -1;
            this.player.armorIndex = -1;
            this.player.accessoryIndex = -1;
            this.player.charmIndex = -1;
            this.player.weaponId = -1;
            this.player.armorId = -1;
            this.player.accessoryId = -1;
            this.player.charmId = -1;

            for (int i = 0; i < 4; ++i) {
                this.player.playTime[i] = 0;
            }

            for (int i = 0; i < 99; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.player.items[i][j] = 0;
                }
            }

            this.player.itemCount = 0;
            // preset money, experience and five starting entries
            if (GameDataLoader.settingBytes[24] != 0 || (IntroState.flags & 2) != 0) {
                this.player.gold = 9999;
                this.player.money = 5000;
                byte slot = this.player.itemCount;
                this.player.items[slot][0] = 1;
                this.player.items[slot][1] = 1;
                this.player.items[slot][2] = 1;
                this.player.items[slot][3] = 1;
                this.player.items[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.items[slot][0] = 21;
                this.player.items[slot][1] = 8;
                this.player.items[slot][2] = 1;
                this.player.items[slot][3] = 1;
                this.player.items[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.items[slot][0] = 31;
                this.player.items[slot][1] = 16;
                this.player.items[slot][2] = 1;
                this.player.items[slot][3] = 1;
                this.player.items[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.items[slot][0] = 11;
                this.player.items[slot][1] = 2;
                this.player.items[slot][2] = 1;
                this.player.items[slot][3] = 1;
                this.player.items[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.items[slot][0] = 58;
                this.player.items[slot][1] = 4;
                this.player.items[slot][2] = 1;
                this.player.items[slot][3] = 1;
                this.player.items[slot][4] = 0;
                slot = (byte) (slot + 1);
                this.player.itemCount = slot;
            }

            clearSprites();
            recordData = null;
            // recordData is dropped first so the old buffer can be collected while the new one is
            // read.
            recordData = keyState.readAssetBytes("/maps.dat");
            clearSprites2();
            this.running = true;
        }

        loadStage(this.stageId, 0);
        return;
    }
}
