package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;

import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;

import java.util.Random;

public final class GameView extends SurfaceView
implements SurfaceHolder.Callback {

    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static GameDataLoader stageData = new GameDataLoader();
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    public  static int screenWidth2;
    public  static boolean debugMode;
    public  static int introStep;
    public int speed = 1;
    public byte musicVolume = 0x03;

    public byte effectVolume = 0x03;

    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public boolean locked = false;
    public int merchantType = 0;
    public int maxVolume = 0;
    public int cheatCode2 = 0;

    public float[] scale = {1.0f, 1.0f};

    public Effect hud = new Effect();

    public InputMapper input = new InputMapper();

    public Random random = new Random();
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public byte[] colorFlags = {1, 0, 0};
    public boolean running = false;
    public boolean running2 = true;
    public boolean busy = false;
    public int[] cooldowns = new int[5];
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public int spriteCount = 0;
    public short[] spriteIds = new short[4];
    public short[][] spriteData = new short[4][];

    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public int[] spriteOrder = new int[128];
    public SaveData player = new SaveData();
    public int stageId = 0;
    public boolean spawnPending = false;
    public boolean directMode = false;

    public final int[] directionCodes = { 5, 9, 10, 6, 1, 2, 4, 8 };
    public final int[] keyFlags = { 0, 0x020000, 0x040000, 0x080000, 0, 0x040000, 0x080000, 0x020000 };
    public boolean needRedraw = false;

    public int[] bulletX2 = new int[8];
    public int[] slotX = new int[8];
    public int[] slotY = new int[8];
    public int[] bulletLife = new int[8];
    public byte[] bulletType = new byte[8];

    public boolean gameOver = false;
    public int combo = 0;
    public int attackerIndex = 0;
    public int elapsed = 0;
    public int lives = 5;

    public Sengoku activity;
    public int stage;
    public int choice;
    public int originX;
    public int boundLeft;
    public int selectedRow = 0;
    public int attackCount = 0;

    public int gap = 2;
    public int lineHeight = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    public int choice2 = 0;
    public int pressCount = 0;
    public int cursorCol = 0;
    public int cursorCol2 = 0;
    public int continueCount = 0;
    public int bossPhase = 0;
    public int bossHp = 0;
    public int bossTimer = 0;
    public int bonusCount = 0;
    public boolean autoScroll = false;
    public boolean battleOver = false;
    public int score = 0;
    public int hitCount = 0;
    public int[][] cellGrid;

    public AnimState tracker2 = new AnimState();
    public ProgressDialog progressDialog;
    public int cursorX2;
    public int clipLeft;
    public int hoverIndex;
    public int gameState;

    public SurfaceHolder holder;
    public AdManager adManager;

    // 16バイトの配置データからオブジェクトを生成して登録する
    public final void spawnObject(byte[] data) {
        // The 128-slot sprites array caps spawning; once spriteCount2 reaches 128 the record is
        // dropped silently and nothing is registered.
        int index = spriteCount2;
        if (index >= 128) {
            return;
        }
        ProgressData obj = new ProgressData();
        sprites[index] = obj;
        ScriptRunner.reset(obj.animState);
        obj.actorId = (short) data[0];
        obj.typeId = (short) data[1];
        obj.posX = TouchInput.readShortLE(2, data);
        short rawY = (short) (obj.posY = TouchInput.readShortLE(4, data));
        // Adding 256 then masking with 0xff turns a signed byte into 0..255, so a stored byte of
        // -1 reads as 255.
        int attrLow = data[13] + 256 & 0xff;
        obj.state = 0;
        // The attribute word is little-endian across bytes 13 and 14, so bytes 0x20 and 0x10 give
        // 0x1020.
        int attr = attrLow | (data[14] + 256 & 0xff) << 8 & 0xff00;
        obj.typeFlags = attr;
        obj.linkIndex = -1;
        // Bit 8 of the flags byte marks a bare region record: it gets only a position and a box in
        // cell units, with no type stats, animation or tile registration.
        if (((obj.attrFlags = data[15] + 256 & 0xff) & 8) != 0) {
            int posX = obj.posX;
            int cell = camera.halfTileSize;
            // Coordinates are stored in cells and scaled to pixels here; the short cast wraps if
            // posX * cellSize exceeds 32767.
            obj.homeX = obj.posX = (short) (posX * cell);
            obj.homeY = obj.posY = (short) (rawY * cell);
            obj.boxLeft = data[8] * cell;
            obj.boxTop = data[9] * cell;
            obj.boxRight = data[10] * cell;
            obj.boxBottom = data[11] * cell;
            obj.facing = data[6];
            spriteCount2++;
            debugMode = true;
        } else {
            obj.facing = data[6];
            obj.animOffset = data[7];
            AnimState anim = obj.animState;
            anim.animId = data[8];
            anim.sequence = 0;
            int delay = data[9] + 256 & 0xff;
            // The delay byte is counted in units of 15 ticks, so a stored 4 becomes 60; attribute
            // 0x20 overrides this with the raw byte below.
            obj.lifeCounter = obj.lifeTime = (short) (delay * 15);
            obj.deathTimer = 0;
            obj.deathDelay = 0;
            int level = data[10];
            // Dividing by 1 leaves the value as is; level keeps the signed byte value, unlike
            // delay and power.
            obj.levelBase = obj.level = (byte) (level / 1);
            short power = (short) (data[11] + 256 & 0xff);
            obj.power = power;
            obj.powerBase = power;
            obj.linkId = (short) data[12];
            obj.side = 0;
            // With 0x800 set, the starting frame comes from byte 10 when 0x20 is also set, and
            // otherwise from the delay byte; with only bit 4 set it comes from byte 10.
            if ((attr & 0x800) != 0) {
                if ((attr & 0x20) != 0) {
                    // Adding 256 before masking turns a negative signed level into its 0..255
                    // unsigned value.
                    level += 256;
                    anim.sequence = level & 0xff;
                } else {
                    anim.sequence = delay;
                }
            } else if ((attr & 4) != 0) {
                level += 256;
                anim.sequence = level & 0xff;
            }
            if ((attr & 0x20) != 0) {
                short delayShort = (short) delay;
                obj.lifeTime = delayShort;
                obj.lifeCounter = delayShort;
                // When 0x1000 and 0x4000 are both set, a positive power names the flag to test,
                // and otherwise the delay does; once the flag is set, 0x4000 is cleared and side
                // becomes -1, so the type-table side is not applied later.
                if ((attr & 0x1000) != 0) {
                    if ((attr & 0x4000) != 0) {
                        boolean done;
                        if (power > 0) {
                            done = input.hasFlag(power);
                            if (done) {
                                obj.facing = 0;
                            } else {
                                // Frame 14 or 15 is picked by the low bit of byte 10; the other
                                // branches use frames 2 or 3 the same way.
                                obj.animState.sequence = (data[10] + 256 & 0xff & 1) + 14;
                            }
                        } else {
                            done = input.hasFlag(delayShort);
                        }
                        if (done) {
                            obj.typeFlags &= ~0x4000;
                            obj.side = -1;
                        }
                    }
                    // obj.delay is read here after the 0x20 branch replaced it with the raw delay
                    // byte, so the flag tested is the unscaled value.
                    if (obj.facing == 0 && input.hasFlag(obj.lifeTime)) {
                        obj.animState.sequence = (data[10] + 256 & 0xff & 1) + 2;
                    }
                } else if (input.hasFlag(delayShort)) {
                    obj.animState.sequence = (data[10] + 256 & 0xff & 1) + 2;
                }
            }
            // The position is scaled a second time for records without flag 8; the flag-8 path
            // already scaled and returned through its own branch.
            int posX = obj.posX;
            int cell = camera.halfTileSize;
            short scaledX = (short) (posX * cell);
            obj.posX = scaledX;
            obj.homeX = scaledX;
            obj.homeY = obj.posY = (short) (obj.posY * cell);
            int flags = obj.attrFlags;
            // obj.flags still holds the byte from data[15] here, so this test repeats the earlier
            // one and is false on this path.
            if ((flags & 8) != 0) {
                spriteCount2++;
                debugMode = true;
            } else {
                short typeId = obj.typeId;
                int attrNow = obj.typeFlags;
                if (typeId != 0 && (attrNow & 8) == 0) {
                    short[][] table = GameDataLoader.enemyData;
                    // The index is spriteCount2, which is still the slot of obj because the
                    // counter is only raised at the end, so stats is the row for obj.typeId.
                    short[] stats = table[sprites[spriteCount2].typeId];
                    if (stats[5] > 0) {
                        // A positive column 5 in the type row is recorded as the high flag
                        // 0x10000000 on the object.
                        obj.attrFlags = flags | 0x10000000;
                    }
                    if ((attrNow & 1) != 0) {
                        // A player object takes its stats from the save when save.maxHp is
                        // nonzero; zero means no saved stats yet, so the type defaults are used.
                        SaveData save = this.player;
                        short savedMaxHp = save.maxHp;
                        if (savedMaxHp == 0) {
                            obj.health = obj.maxHealth = stats[0];
                            obj.energy = obj.maxEnergy = stats[1];
                            obj.attack = stats[2];
                            obj.defense = stats[3];
                        } else {
                            obj.maxHealth = savedMaxHp;
                            obj.health = save.hp;
                            obj.maxEnergy = save.maxMp;
                            obj.energy = save.mp;
                            obj.attack = save.attack;
                            obj.defense = save.defense;
                        }
                    } else {
                        obj.health = obj.maxHealth = stats[0];
                        obj.energy = obj.maxEnergy = stats[1];
                        obj.attack = stats[2];
                        obj.defense = stats[3];
                    }
                    // Either attribute bit 1 or bit 2 doubles power and its base value.
                    if ((attrNow & 3) != 0) {
                        obj.power *= 2;
                        obj.powerBase *= 2;
                    }
                    obj.maxJumpHeight = stats[6];
                    short[] typeStats = table[typeId];
                    obj.speed = typeStats[7] * cell;
                    obj.timer = 0;
                    byte spanX = (byte) typeStats[8];
                    byte spanY = (byte) typeStats[9];
                    // Spans are stored doubled, so a table value of 3 becomes 6; values above 63
                    // overflow the byte.
                    obj.jumpSpeedX = (byte) (spanX * 2);
                    obj.jumpSpeedY = (byte) (spanY * 2);
                    // The patrol limits are homeX plus or minus column 10 in cells, so with
                    // cellSize 16 and a value of 4 the object moves within 64 pixels each way.
                    int reach = typeStats[10] * cell;
                    obj.minX = (short) (scaledX - reach);
                    obj.maxX = (short) (reach + scaledX);
                    obj.deathDelay = obj.deathTimer = typeStats[12];
                    obj.waitDelay = obj.waitTimer = typeStats[13];
                    for (int k = 0; k < 4; k++) {
                        obj.elements[k] = (byte) GameDataLoader.enemyData[obj.typeId][k + 14];
                    }
                    byte[] skills = obj.dropInfo;
                    short[] row = GameDataLoader.enemyData[obj.typeId];
                    skills[0] = (byte) row[18];
                    skills[1] = (byte) row[19];
                    obj.rank = (byte) row[20];
                } else if (typeId != 0 && (obj.typeFlags & 8) != 0) {
                    obj.animState.sequence = GameDataLoader.hitBoxes[typeId][4];
                    obj.animOffset = 0;
                }
                // Side is only taken from the type table when the flag checks above did not
                // already set it to -1.
                if (obj.side == 0) {
                    obj.side = (byte) GameDataLoader.enemyData[obj.typeId][22];
                }
                short[] row = GameDataLoader.enemyData[obj.typeId];
                obj.scriptId = (short) (byte) row[23];
                obj.goldReward = row[24];
                obj.expReward = row[25];
                obj.action = (byte) row[26];
                obj.actionParam = (byte) row[27];
                // Objects with 0x1000 keep their frame as set above; all others add animOffset to
                // the frame.
                if ((obj.typeFlags & 0x1000) == 0) {
                    obj.animState.sequence += obj.animOffset;
                }
                // startAnim must run before the image lookup and the box setup, because they read
                // imageId, width, height and flags from obj.point.
                ScriptRunner.interpret(obj.animState, obj);
                short imageId = obj.animState.imageId;
                // Image ids above 1000 name a whole sheet, loaded with index id - 1000; smaller
                // ids are fetched as single images.
                if (imageId > 1000) {
                    SpriteCache.loadSpriteSet(imageId - 1000, 0, 0);
                } else {
                    SpriteCache.getImage(imageId);
                }
                if ((obj.typeFlags & 0x1000) != 0) {
                    // 占有するタイルをマップに登録する
                    int tileX = obj.posX >> 3;
                    int tileY = obj.posY >> 3;
                    AnimState shape = obj.animState;
                    int tilesW = shape.frameWidth >> 3;
                    int tilesH = shape.frameHeight >> 3;
                    for (int tx = tileX; tx < tileX + tilesW; tx++) {
                        for (int ty = tileY - tilesH; ty < tileY; ty++) {
                            camera.setHalfTile(tx, ty, 1);
                        }
                    }
                }
                AnimState shape = obj.animState;
                // Animation flag 4 keeps the box values set by startAnim; otherwise a box is
                // derived centered on posX.
                if ((shape.flags & 4) == 0) {
                    if ((obj.typeFlags & 0x1000) != 0) {
                        int half = shape.frameWidth >> 1;
                        obj.boxLeft = -half;
                        obj.boxTop = 0;
                        obj.boxRight = half;
                        // For 0x1000 objects the box reaches down by height times facing, so a
                        // facing of 0 gives a flat box.
                        obj.boxBottom = shape.frameHeight * obj.facing;
                    } else {
                        int half = shape.frameWidth >> 1;
                        obj.boxLeft = -half;
                        // Ordinary objects are anchored at their feet: the box spans from -height
                        // up to 0.
                        obj.boxTop = -shape.frameHeight;
                        obj.boxRight = half;
                        obj.boxBottom = 0;
                    }
                }
                int isPlayer = obj.typeFlags & 1;
                if (isPlayer != 0) {
                    SaveData save = this.player;
                    save.playerActor = obj;
                    // In save mode 1 the save takes the object's stats, the reverse of the copy
                    // made when the object was created.
                    if (save.mode == 1) {
                        save.attack = obj.attack;
                        save.defense = obj.defense;
                        save.hp = obj.health;
                        save.maxHp = obj.maxHealth;
                        save.mp = obj.energy;
                        save.maxMp = obj.maxEnergy;
                    }
                }
                if ((obj.attrFlags & 4) != 0) {
                    this.player.linkedActor = obj;
                }
                // attachPlayer runs after the save already points at obj; a slot of zero or more
                // also sets attribute 0x100.
                if (isPlayer != 0) {
                    attachPlayer(obj);
                    if (this.player.charmIndex >= 0) {
                        obj.typeFlags |= 0x100;
                    }
                }
                // The counter is raised only after all setup, so sprites[spriteCount2] named this
                // object throughout.
                spriteCount2++;
                debugMode = true;
            }
        }
    }

        public final void drawFade() {
                        // From intro step 10 on, the normal scene is drawn; lower nonzero steps
                        // run the white-background logo fade, and step 0 draws nothing.
                        if (introStep >= 10) {
                            updateScene();
                            assets.draw();
                            hud.render();
                        } else {
                            if (introStep != 0) {
                                Renderer.fillRect(0, 0, Renderer.logicalWidth, Renderer.logicalHeight, 0xffffff);

                                switch(IntroState.phase){
                                    case 0x00:
                                        // The phases run 0 -> 10 (fade alpha from 255 to 0) -> 20
                                        // (hold for 30 frames) -> 30 (fade back to 255 and set
                                        // flag 1) -> 35 (hold for 30 frames) -> 100.
                                        IntroState.phase = 0x0a;
                                        IntroState.alpha = 255;
                                        break;
                                    case 0x0a:
                                        // With a step of 30, 255 reaches zero in 9 frames and is
                                        // clamped there.
                                        IntroState.alpha -= 30;
                                        if(IntroState.alpha <= 0){
                                            IntroState.alpha = 0;
                                            IntroState.phase = 20;
                                            IntroState.timer = 30;
                                        }
                                        break;
                                    case 0x14:
                                        IntroState.timer--;
                                        if (IntroState.timer <= 0) {
                                            IntroState.phase = 0x1e;
                                        }
                                        break;
                                    case 0x1e:
                                        IntroState.alpha += 30;
                                        if(IntroState.alpha >= 255){
                                            IntroState.alpha = 255;
                                            IntroState.phase = 0x23;
                                            IntroState.timer = 30;
                                            IntroState.flags |= 0x01;
                                        }
                                        break;
                                    case 0x23:
                                        IntroState.timer--;
                                        if (IntroState.timer <= 0) {
                                            IntroState.phase = 100;
                                        }
                                        break;
                                }
                                Sprite sprite1 = SpriteCache.getImage(3);
                                int x = ((Renderer.logicalWidth - sprite1.getWidth()) / 2);
                                int y = (Renderer.logicalHeight - sprite1.getHeight()) / 2;
                                (GameView.graphics).drawSpriteAt(sprite1, x, y);
                                // 防御的クランプ
                                int a = IntroState.alpha;
                                if (a < 0) {
                                    a = 0;
                                }
                                if (a > 255) {
                                    a = 255;
                                }
                                // 1. フェード用のアルファを設定する
                                Renderer.alphaMask = a << 24;

                                // 2. テキストと線画のベースアルファを設定
                                Renderer.textPaint.setAlpha(a);
                                Renderer.shapePaint.setAlpha(a);

                                // 3. 描画実行
                                (GameView.graphics).drawSpriteAt(SpriteCache.getImage(228), 0, 0);

                                // 4. 状態を戻す
                                Renderer.alphaMask = 0xFF000000;
                                // Paintのアルファを戻す
                                Renderer.textPaint.setAlpha(255);
                                Renderer.shapePaint.setAlpha(255);

                                // シーケンスを8段進めたら完了フラグを立てる
                                if ((IntroState.flags & 0x02) == 0) {
                                    // An entry of zero advances the sequence and resets the
                                    // 30-frame wait; otherwise the wait counts down and the index
                                    // returns to 0 when it ends, so the 8 entries must be met in
                                    // order without a long pause.
                                    if (IntroState.sequence[IntroState.seqIndex] == 0) {
                                        IntroState.seqIndex++;
                                        IntroState.seqWait = 30;
                                        if (IntroState.seqIndex == 8) {
                                            IntroState.flags |= 0x02;
                                            IntroState.seqIndex = 0;
                                        }
                                    } else {
                                        if (IntroState.seqWait > 0)
                                            IntroState.seqWait--;
                                        if (IntroState.seqWait == 0) {
                                            IntroState.seqIndex = 0;
                                        }
                                    }
                                }
                                if ((IntroState.flags & 0x02) != 0) {
                                    if ((IntroState.flags & 0x04) == 0) {
                                        IntroState.flags |= 0x04;
                                    }
                                }
                            }
                        }
                    }
                public final void adjustStat(int f, int delta, ProgressData progress) {
                        // f of 0 changes max HP and any other value changes max MP; each result
                        // stays within 1..9999.
                        if(f==0) {
                            progress.maxHealth += delta;
                            if (progress.maxHealth <= 0) {
                                progress.maxHealth = 1;
                            }
                            if(progress.maxHealth>=9999){
                                progress.maxHealth = 9999;
                            }
                        }else{
                            progress.maxEnergy += delta;
                            if (progress.maxEnergy <= 0) {
                                progress.maxEnergy = 1;
                            }
                            if(progress.maxEnergy>=9999){
                                progress.maxEnergy = 9999;
                            }
                        }
                        // Both maxima are copied to the save whichever one changed.
                        player.maxHp = progress.maxHealth;
                        player.maxMp = progress.maxEnergy;
                }
                    public final boolean updateState5() {
                        // The mini-game is a state machine: 10 loads, 20 takes input, 30 flips
                        // cells, 40 checks the result, 50-52 handle the retry prompt, and 100
                        // returns true once.
                        switch(this.pressCount) {
                            case 0:
                                this.pressCount = 10;
                                this.setupMiniGame();
                                break;

                            case 10:
                                int _miniN = stageData.miniCount;
                                int _storyNo = stageData.index;

                                // A frame index outside the mini table ends the game at once
                                // through state 100.
                                if (0 <= _storyNo && _storyNo < _miniN) {
                                    int[] _row = GameDataLoader.miniRecords[_storyNo];
                                    this.bossHp = _row[1];
                                    this.bossTimer = _row[2];
                                    this.bonusCount = _row[3];
                                    // The grid is allocated with the table sizes before they are
                                    // clamped to 5, so it can be larger than the part in use.
                                    this.cellGrid = new int[this.bossHp][this.bossTimer];

                                    GameDataLoader.miniData = TouchInput.readAssetBytes("/mini.dat");

                                    stageData.counter = 0;
                                    stageData.timer = GameDataLoader.miniRecords[_storyNo][2];
                                    GameDataLoader.reserveTable = new int[stageData.timer][5];
                                    for (int _m_k2 = 0; _m_k2 < 5; _m_k2++) {
                                        for (int _m_k = 0; _m_k < stageData.timer; _m_k++) {
                                            GameDataLoader.reserveTable[_m_k][_m_k2] = 1;
                                        }
                                    }

                                    // The record offset for entry n is a 16-bit value at byte 4 +
                                    // 2n; each record is a 2-byte marker followed by 5 cell bytes,
                                    // and marker 32767 ends the list.
                                    int _offset = TouchInput.readShortLE(_storyNo * 2 + 4, GameDataLoader.miniData);
                                    // Reading stops at the end of the data, at the end marker, or
                                    // once scrollX rows are filled, whichever comes first.
                                    while (_offset < GameDataLoader.miniData.length
                                            && TouchInput.readShortLE(_offset, GameDataLoader.miniData) != 32767
                                            && stageData.counter < stageData.timer) {
                                        for (int _m_k = 0; _m_k < 5; ++_m_k) {
                                            GameDataLoader.reserveTable[stageData.counter][_m_k] = stageData.flags[_m_k];
                                        }

                                        System.arraycopy(GameDataLoader.miniData, _offset + 2, stageData.flags, 0, 5);

                                        for (int _m_k = 0; _m_k < 5; ++_m_k) {
                                            GameDataLoader.reserveTable[stageData.counter][_m_k] = stageData.flags[_m_k];
                                        }

                                        _offset += 5;
                                        GameView.stageData.counter++;
                                        _offset += 2;
                                    }

                                    if (this.bossHp >= 5) {
                                        this.bossHp = 5;
                                    }

                                    if (this.bossTimer >= 5) {
                                        this.bossTimer = 5;
                                    }

                                    if (this.bonusCount >= 99) {
                                        this.bonusCount = 99;
                                    }

                                    for (int _m_y = 0; _m_y < this.bossHp; ++_m_y) {
                                        for (int _m_x = 0; _m_x < this.bossTimer; ++_m_x) {
                                            // spareTable is indexed by column then row, so the
                                            // indices are swapped when copying into
                                            // cellGrid[row][column].
                                            this.cellGrid[_m_y][_m_x] = GameDataLoader.reserveTable[_m_x][_m_y];
                                        }
                                    }

                                    this.cursorCol = 0;
                                    this.cursorCol2 = 0;
                                    this.continueCount = 0;
                                    // Winning requires every cell in use to be zero, so bossPhase
                                    // holds the total cell count, for example 5 x 5 = 25.
                                    this.bossPhase = this.bossHp * this.bossTimer;
                                    this.pressCount = 20;
                                    return false;
                                } else {
                                    this.pressCount = 100;
                                }
                                break;

                            case 20:
                                boolean _m_movedLeft = GameView.keyState.isRepeatTriggered(19, this.gap)
                                        || GameView.keyState.isRepeatTriggered(9, this.gap);
                                if (_m_movedLeft) {
                                    --this.cursorCol2;
                                    if (this.cursorCol2 <= 0) {
                                        this.cursorCol2 = 0;
                                    }
                                }

                                boolean _m_movedRight = GameView.keyState.isRepeatTriggered(20, this.gap)
                                        || GameView.keyState.isRepeatTriggered(15, this.gap);
                                if (_m_movedRight) {
                                    ++this.cursorCol2;
                                    // bossTimer - 1 is the right limit, so with 5 columns
                                    // cursorCol2 stops at 4.
                                    if (this.cursorCol2 >= this.bossTimer - 1) {
                                        this.cursorCol2 = this.bossTimer - 1;
                                    }
                                }


                                boolean _m_movedUp = GameView.keyState.isRepeatTriggered(21, this.gap)
                                        || GameView.keyState.isRepeatTriggered(11, this.gap);
                                if (_m_movedUp) {
                                    --this.cursorCol;
                                    if (this.cursorCol <= 0) {
                                        this.cursorCol = 0;
                                    }
                                }

                                boolean _m_movedDown = GameView.keyState.isRepeatTriggered(22, this.gap)
                                        || GameView.keyState.isRepeatTriggered(13, this.gap);
                                if (_m_movedDown) {
                                    ++this.cursorCol;
                                    if (this.cursorCol >= this.bossHp - 1) {
                                        this.cursorCol = this.bossHp - 1;
                                    }
                                }


                                if (GameView.keyState.isRepeatTriggered(23, this.gap) || GameView.keyState.isRepeatTriggered(12, this.gap)) {
                                    this.pressCount = 30;
                                }

                                // Key 13 is also the repeat-down key, so a fresh press can move
                                // the cursor and quit in the same frame.
                                if (GameView.keyState.isJustPressed(13)) {
                                    GameView.soundPlayer.playEffect(18);
                                    this.pressCount = 21;
                                }
                                break;

                            case 21:
                                this.pressCount = 100;
                                break;

                            case 30:
                                // Each flip uses up one move before the result is checked in state
                                // 40.
                                this.bonusCount--;
                                // flipCell is called for the cursor cell and its four neighbours;
                                // neighbours off the grid are indexed as -1 or as the size, so
                                // they have to be handled by flipCell.
                                flipCell(cursorCol, cursorCol2);
                                flipCell(cursorCol, cursorCol2 - 1);
                                flipCell(cursorCol, cursorCol2 + 1);
                                flipCell(cursorCol - 1, cursorCol2);
                                flipCell(cursorCol + 1, cursorCol2);
                                this.pressCount = 40;
                                break;

                            case 40:
                                this.continueCount = 0;

                                for (int _m_y = 0; _m_y < this.bossHp; ++_m_y) {
                                    for (int _m_x = 0; _m_x < this.bossTimer; ++_m_x) {
                                        if (this.cellGrid[_m_y][_m_x]== 0)
                                            this.continueCount++;
                                    }
                                }
                                // A full board wins even when the last move brought bonusCount to
                                // 0; otherwise no moves left and an unsolved board leads to the
                                // retry prompt.
                                if (this.bonusCount >= 0 && this.continueCount >= this.bossPhase) {
                                    this.pressCount = 100;
                                    this.battleOver = true;
                                } else if (this.bonusCount <= 0 && this.continueCount < this.bossPhase) {
                                    this.pressCount = 50;
                                    this.battleOver = false;
                                    this.showRetryPrompt();
                                    this.choice2 = 0;
                                } else {
                                    this.pressCount = 20;
                                }
                                break;

                            case 50:
                                if (this.handleRetryPrompt(0)) {
                                    if (this.choice2 == 0) {
                                        this.pressCount = 51;
                                    } else {
                                        this.pressCount = 52;
                                    }
                                }
                                break;

                            case 51:
                                // A retry goes back to state 10 and reloads the puzzle from the
                                // table.
                                this.pressCount = 10;
                                setupMiniGame();
                                return false;

                            case 52:
                                this.pressCount = 100;
                                break;

                            case 100:
                                needRedraw = false;
                                autoScroll = false;
                                return true;
                        }

                        return false;
                    }
                    public final void moveSprite(ProgressData progress, int dx, boolean dy) {
                        // Attribute bit 4 and flag bit 1 both make the object ignore HP changes.
                        if((progress.typeFlags&4)==0){
                            if((progress.attrFlags&1)==0) {
                                // 値を加算して 0〜最大値 に収める
                                progress.health += dx;
                                // HP is kept within 0..maxHp; a player object's new value is also
                                // written to the save.
                                if (progress.health < 0) {
                                    progress.health = 0;
                                }
                                if (progress.health >= progress.maxHealth) {
                                    progress.health = progress.maxHealth;
                                }
                                if ((progress.typeFlags&0x01)!=0) {
                                    player.hp =progress.health;
                                }
                                if(!dy)return;
                                // 空きスロットに変化量の表示を登録する
                                for (int i = 0; i < 8; i++) {
                                    if (bulletLife[i] <= 0) {
                                        bulletX2[i] = dx;
                                        slotX[i] = progress.posX;
                                        // The popup starts at the top of the sprite: its base plus
                                        // the animation offset, minus its height.
                                        slotY[i] = progress.posY + progress.animState.offset - progress.animState.frameHeight;
                                        bulletLife[i] = 5;
                                        bulletType[i] = (byte)0;
                                        if ((progress.typeFlags&0x01)!=0) {
                                            // Type 1 marks a popup for the player's own object,
                                            // and type 0 is used for any other object.
                                            bulletType[i] = (byte)1;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
}
