package app.game2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;

import config.GameConstants;
import app.game.FrameTimer;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;

import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

        public static byte[] recordData;
        public static Context appContext;
        public static GameLoop gameThread2;
        public static int frameCounter;
        public static int screenWidth2;
        public static int screenHeight2;
        public static GameConstants gameConstants = new GameConstants();
        public static final int[] sideColors = {16711680, 16776960, 65280, 255};
        public static boolean initialized = false;
        public static boolean drawSuspended = false;
        public static boolean paused2 = false;
        public static SoundPlayer soundPlayer = new SoundPlayer();
        public static TouchInput keyState = new TouchInput();
        public static Renderer graphics = new Renderer();
        public static FrameTimer gameTimer = new FrameTimer();
        public static SpriteCache spriteBank = new SpriteCache();
        public static GameDataLoader stageData = new GameDataLoader();
        public static ScriptRunner physics = new ScriptRunner();
        public static DialogBox assets = new DialogBox();
        public static PlayerSprites dialog = new PlayerSprites();
        public static final int highlightColor = graphics.makeColor(250, 216, 0);
        public static final int accentColor = graphics.makeColor(179, 44, 0);
        public static int[] clipX = new int[20];
        public static int[] clipY = new int[20];
        public static int[] clipWidth = new int[20];
        public static int[] clipHeight = new int[20];
        public static byte phase = 1;
        public static final int blackColor = graphics.makeColor(0, 0, 0);
        public static boolean debugMode = false;
        public static boolean dirty2 = false;
        public static PairState[] effects2 = new PairState[64];
        public static int[] digits = new int[10];
        public static int cellWidth = 0;
        public static int pageCount = 1;
        public static int pageIndex = 0;
        public static int[][] colorTable = new int[][]{{100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}};
        public static int effectType = 0;
        public static int effectFrame = 0;
        public static int introStep = 0;
        public static boolean touchEnabled = false;
        public static long connectStartTime = 0L;

        public int cursorX2;
        public int[][] unitStats;
        public int cameraX;
        public int count;
        public int cameraW;
        public int mapLeft;
        public int cameraX2;
        public int clipLeft;
        public int hoverIndex;
        public int[][] cellGrid;
        public int originX;
        public int boundLeft;
        public SaveData battle;
        public ProgressDialog progressDialog;
        public String statusText;
        public String[] helpText;
        public int blocker;
        public int deltaY;
        public int bottomLine;
        public int spawnY;
        public int[] activeUnits;
        public int stage;
        public String hintText;
        public int speed = 1;
        /**
         * A Handler built without an explicit Looper binds to the thread that constructs the view,
         * so every dialog created in handleMessage runs on that thread.
         */
        public Handler messageHandler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                        switch (msg.what) {
                                case 10://request the interstitial ad
                                        adManager.loadInterstitial();
                                        break;
                                case 1:
                                        //request exit the app:
                                        new AlertDialog.Builder(appContext)
                                                .setTitle("離開遊戲")
                                                .setMessage("是否確定離開遊戲 ?")
                                                .setPositiveButton("是", new ExitClickListener(GameView.this))
                                                .setNegativeButton("否", new DialogClickListener(GameView.this))
                                                .setOnCancelListener(new DialogCancelListener(GameView.this))
                                                .show();
                                        msg.what = 10;
                                        break;

                                case 6: // open
                                        adManager.showBannerAsync();
                                        break;
                                case 7: // close
                                        adManager.hideBannerAsync();
                                        break;
                                // Shows a modal, indeterminate "Loading..." dialog and starts an
                                // IdleThread. Message 11 dismisses it, so 11 must only arrive
                                // after an 8 has created the dialog, or progressDialog is still
                                // null.
                                case 8:
                                        progressDialog = new ProgressDialog(activity);
                                        progressDialog = ProgressDialog.show(activity,
                                                        "", "Loading...", true);
                                        new IdleThread().start();
                                        break;

                                case 11:
                                        //close the load data progress
                                        progressDialog.dismiss();
                                        break;
                                case 99:
                                        adManager.loadInterstitial();
                                        break;
                        }
                        super.handleMessage(msg);
                }
        };
        public byte musicVolume = 3;
        public byte effectVolume = 3;
        public int autoSpeed3 = 0;
        public int cameraX3 = 0;
        public int animPhase = 0; // animation frame index
        public int blinkTick = 0;
        public boolean locked = false;
        public int merchantType = 0;
        public int maxVolume = 0;
        public int cheatCode2 = 0;
        public int recordState = 0;
        public int deltaZ = 0;
        public float[] scale = new float[]{1f, 1f};
        public Effect hud = new Effect();
        public InputMapper input = new InputMapper();
        public Random random = new Random();
        public int timer = 0;
        public int gameMode = 0;
        public boolean paused = false;
        public boolean dirty = false;
        /**
         * Field initializers run before the constructor body, so these hold the view size from
         * before the constructor sets 480x320. The constructor reassigns them afterwards.
         */
        public int screenWidth = Renderer.viewWidth;
        public int screenHeight = Renderer.viewHeight;
        public StringBuffer textBuffer = new StringBuffer(32); // for reuse
        // saved settings: sound flag, music volume, region
        public byte[] colorFlags = new byte[]{1, 0, 0};
        public boolean running = false;
        public boolean running2 = true;
        public boolean busy = false;
        public int[] bestScores = new int[5];
        public int[] cooldowns = new int[5];
        public int level = 0;
        public TileMap camera = new TileMap();
        public TileMap spareTileMap = new TileMap();
        public int spriteCount = 0;
        public short[] spriteIds = new short[4];
        public short[][] spriteData = new short[4][];
        public int spriteCount2 = 0;
        public ProgressData[] sprites = new ProgressData[128];
        public int[] spriteOrder = new int[128];
        public SaveData player = new SaveData();
        public int effectCount = 0;
        public ScriptState[] effects = new ScriptState[64];
        public int[] buffer = new int[64];
        public int stageId = 0;
        public boolean spawnPending = false;
        public boolean directMode = false;
        /**
         * These direction tables are index-aligned across eight entries. Entry i moves by
         * deltaX[i] and dirDeltaY[i], for example entry 0 is (-1, -1) and entry 6 is (-1, 0).
         */
        public final int[] directionCodes = new int[]{5, 9, 10, 6, 1, 2, 4, 8};
        public final int[] keyFlags = new int[]{0, 131072, 262144, 524288, 0, 262144, 524288, 131072};
        public final int[] bitShiftTable = new int[]{32, 32, 32, 32, 31, 31, 31, 31};
        public final int[] deltaX = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
        public final int[] dirDeltaY = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
        public boolean needRedraw = false;
        public int[] bounds = null;
        public int pathLength = 0;
        public int animFrame3 = 0;
        public int animFrame4 = 0;
        public int[] bulletX2 = new int[8];
        public int[] slotX = new int[8];
        public int[] slotY = new int[8];
        public int[] bulletLife = new int[8];
        public byte[] bulletType = new byte[8];
        public int slotCount = 0;
        public boolean gameOver = false;
        public boolean allowEscape = false;
        public int lastSelection = -1;
        public int cursorX = 0;
        public int cameraY = 0;
        public int[] bonusTimes = new int[4];
        public int combo = 0;
        public ProgressData targetUnit = null;
        public int attackerIndex = 0;
        public int defenderIndex = 0;
        public int damageDealt = 0;
        public int dragStartX = 0;
        public int expGained = 0;
        public int dragStartY = 0;
        public int goldEarned = 0;
        public int choice = 0;
        public int alpha = 0;
        public int elapsed = 0;
        public boolean soundOn = true;
        public int bulletX = 0;
        public int animCounter = 0;
        public int bulletY = 0;
        public int lives = 5;
        public int selectedRow = 0;
        public int attackCount = 0;
        public int gap = 2;
        public int lineHeight = 12;
        public final int[] keyCodes = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        public int keyHeld = 0;
        public int animFrame2 = 0;
        public float zoom = 1.0F;
        public int cameraY3 = 0;
        public int countdown2 = 0;
        public int flashCount = 0;
        public int[] partyInfo = new int[4];
        public int animStep = 0;
        public int choice2 = 0;
        public int bgmTrack = 0;
        public int[] resultBuffer = new int[5];
        public Tracker tracker = new Tracker();
        public int effectCount2 = 0;
        public int menuIndex = 0;
        public final int[] sceneFlags = new int[]{27, 4, 8192, 32768};
        public int battlePhase = 0;
        public int energy = 0;
        public int frameStep = 0;
        public int cycleCount = 0;
        public int dialogLines = 0;
        public int attackStep = 1;
        public int holdCount = 0;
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
        public final int[] cursorStepTable = new int[]{1, 0};
        public int menuNext = 0;
        public int enemyTotal = 0;
        public int frameTimer = 0;
        public int score = 0;
        public int flashFlags = 0;
        public int combo2 = 0;
        public int dragStartY2 = 0;
        public int fadeAlpha = 0;
        public int scrollTarget = 0;
        public int hitCount = 0;
        public int scrollEndX = 0;
        public int hoverX = 0;
        public int hoverY = 0;
        public int moveRange = 0;
        public int attackRangeValue = 0;
        public int scrollTicks = 0;
        public int pathStart = 0;
        public int floorY = 0;
        public boolean isNight = false;
        public Tracker tracker2 = new Tracker();
        public int autoSpeed = 0;
        public int autoDelay = 0;
        public int battleRound = 0;
        public int actionTimer = 0;
        public int battleResult = 0;
        public boolean battleOver2 = false;
        public int damage = 0;
        public int effectY = 0;
        public int effectTick = 0;
        public int effectPhase = 0;
        public int flashTimer = 0;
        public boolean hasLevelEnd = false;
        public int resetDelay = 0;
        public int countdown = 0;
        public int optionValue = 0;
        public int optionCount = 0;
        public int helpPage = 0;
        public int helpLines = 0;
        public int blinkCount = 0;
        public int cheatCode = 0;
        public int cheatStep = 0;
        public int cheatTimer = 0;
        public int bottomMargin = 48;
        public boolean cancelled = false;
        public boolean confirmed = false;
        public int exitCode = 0;
        public Sengoku activity;
        public int gameState;
        public AdManager adManager;
        public SurfaceHolder holder;

        public GameView(Sengoku context) {
                super(context);

                appContext = context;

                System.out.println("start app:");
                paused2 = false;
                drawSuspended = false;

                keyState.resetAllStates();
                if (!initialized) {
                        initialized = true;
                }

                Sengoku instance = Sengoku.instance;
                activity = instance;

                try {
                        graphics.initialize(instance.displayWidth, instance.displayHeight);

                        Renderer.viewOffsetX = 0;
                        Renderer.viewOffsetY = 0;
                        // The game always lays out on a fixed 480x320 logical screen. The scale
                        // factors map logical pixels onto the real display. For example, a
                        // realWidth of 960 gives scaleX = 0.5.
                        Renderer.viewWidth = 480;
                        Renderer.viewHeight = 320;
                        Renderer.scaleX = (float) 480 / Renderer.realWidth;
                        Renderer.scaleY = (float) 320 / Renderer.realHeight;

                        running = false;
                        // This runs after the Renderer view size is fixed, so anything setMode
                        // reads from Renderer sees 480x320.
                        setMode(1);

                        keyState.initialize(appContext);
                        ScriptRunner.buffer = null;
                        // The action script data is loaded into a static buffer that all
                        // ScriptRunner users share.
                        ScriptRunner.buffer = TouchInput.loadResource("/act.bin"); // load act format.
                        clearSprites2();
                        Effect.renderer = graphics;
                        Effect.spriteCache = spriteBank;
                        hud.maxCount = 10;

                        // sfx init
                        int musics[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                                        22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
                        soundPlayer.init(appContext, musics);

                } catch (Exception e) {
                        e.printStackTrace();
                }

                int len = colorFlags.length;

                // initSaveFile reports whether "cfg" already existed. The read still fills
                // colorFlags with its length of 3 bytes either way.
                boolean exist = TouchInput.initSaveFile("cfg");

                TouchInput.readSaveFile(colorFlags.length, colorFlags);

                // On first run the defaults are sound on and music volume 3. The region byte keeps
                // whatever the read left in it.
                if (!exist) {
                        colorFlags[0] = 1;
                        colorFlags[1] = 3;
                        Log.d("first", "initial!");
                }

                // Only the value 1 turns sound on. Any other stored byte means off.
                if (colorFlags[0] == 1) {
                        running2 = true;
                } else {
                        running2 = false;
                }

                GameConstants.region = colorFlags[2];// set the region of application.
                musicVolume = colorFlags[1];//set the music volume of application.

                soundPlayer.stopMusic();
                // Sound effects follow the saved flag, and music is stopped first so nothing plays
                // before a mode starts it.
                soundPlayer.enabled = running2;// set whether enable sound effect or not.

                // clear timer
                FrameTimer.running = false;
                FrameTimer.startTime = 0L;
                FrameTimer.lastTime = 0L;
                FrameTimer.tickRate = 1L;
                FrameTimer.elapsedTime = 0L;
                FrameTimer.pauseStart = 0L;
                FrameTimer.pausedTotal = 0L;
                FrameTimer.frameCount = 0;
                FrameTimer.tickRate = 58L;

                GameConstants constants = gameConstants;
                Context appCtx = appContext;
                // The SIM country is only consulted when the saved region is negative and the SIM
                // is ready. A "tw" country sets region 1.
                if (GameConstants.region < 0) {//check the country code in client device
                        TelephonyManager tm = (TelephonyManager) appCtx.getSystemService
                                        (Context.TELEPHONY_SERVICE);
                        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                                String countryCode = tm.getSimCountryIso();
                                System.out.println("Locale code:" + countryCode);
                                if (countryCode.equals("tw"))//Taiwan
                                {
                                        GameConstants.region = 1;
                                }
                        }
                }
                GameConstants.region = 1;//Taiwan

                keyState.initialize(appContext);
                TouchInput.initKeyMap(Renderer.logicalHeight);

                // region setting
                TouchInput.setRegions(Renderer.slotX, Renderer.slotY, Renderer.slotWidth, Renderer.slotHeight);
                // The static and instance copies of the screen size are refreshed together from
                // the fixed logical view.
                screenWidth2 = screenWidth = Renderer.viewWidth;
                screenHeight2 = screenHeight = Renderer.viewHeight;

                // This is the same full timer reset as above, again leaving tickRate at 58.
                FrameTimer.running = false;
                FrameTimer.startTime = 0L;
                FrameTimer.lastTime = 0L;
                FrameTimer.tickRate = 1L;
                FrameTimer.elapsedTime = 0L;
                FrameTimer.pauseStart = 0L;
                FrameTimer.pausedTotal = 0L;
                FrameTimer.frameCount = 0;
                FrameTimer.tickRate = 58L;

                // SpriteCache works through static references, so they must be set before any
                // image lookup.
                SpriteCache.input = keyState;
                SpriteCache.renderer = graphics;
                SpriteCache.constants = constants;
                int i = 0;
                // Clears 4096 image and animation slots, so both cache arrays must hold at least
                // that many entries.
                for (i = 0; i < 4096; i++) {
                        SpriteCache.imageCache[i] = null;
                        SpriteCache.animCache[i] = null;
                }

                SpriteCache.clear();

                for (i = 0; i < 6; i++) {
                        SpriteCache.imageArchives[i] = null;
                }

                for (i = 0; i < 8; i++) {
                        SpriteCache.bigImageArchives[i] = null;
                }
                SpriteCache.tintTable = null;
                // Index 0 holds 11% of a value, index 1 holds 59% and index 2 holds 30%. For i =
                // 200 the entries are 22, 118 and 60, and their sum of 200 keeps gray values in
                // range.
                SpriteCache.tintTable = new int[3][256];

                // per-channel weights for grayscale conversion
                for (i = 0; i < 256; i++) {
                        SpriteCache.tintTable[0][i] = i * 11 / 100;
                        SpriteCache.tintTable[1][i] = i * 59 / 100;
                        SpriteCache.tintTable[2][i] = i * 30 / 100;
                }

                try {
                        // Old cache entries were dropped just above, and this gives the collector
                        // a short window to reclaim them before new assets load.
                        System.gc();

                        Thread.sleep(50L);
                } catch (Exception e) {
                }

                DialogBox.renderer = graphics;
                DialogBox.spriteCache = spriteBank;
                DialogBox.input = keyState;
                DialogBox.scriptRunner = physics;
                assets.marginX = 3;
                assets.marginY = 3;
                assets.backgroundColor = 16777216;
                assets.text = null;

                // Each of the two boxes gets the same margins and background as the shared dialog
                // box. The static DialogBox references are reassigned with the same objects on
                // every pass.
                for (int box = 0; box < 2; box++) {
                        dialog.boxes[box] = new DialogBox();
                        DialogBox dialogBox = dialog.boxes[box];
                        DialogBox.renderer = graphics;
                        DialogBox.spriteCache = spriteBank;
                        DialogBox.input = keyState;
                        DialogBox.scriptRunner = physics;
                        dialogBox.marginX = 3;
                        dialogBox.marginY = 3;
                        dialogBox.backgroundColor = 16777216;
                        dialogBox.text = null;
                }
                dialog.width = Renderer.viewWidth;
                dialog.height = Renderer.viewHeight;

                // TileMap also uses static references, so they are set before each reset.
                TileMap.input = keyState;
                TileMap.renderer = graphics;
                camera.reset();
                TileMap.input = keyState;
                TileMap.renderer = graphics;
                spareTileMap.reset();

                stageData.load(keyState, assets);
                ScriptRunner.buffer = null;
                // The action data is loaded again after stageData.load, so ScriptRunner.buffer
                // ends up holding a fresh copy of "/act.bin".
                ScriptRunner.buffer = TouchInput.loadResource("/act.bin"); // load act format.
                Effect.renderer = graphics;
                Effect.spriteCache = spriteBank;
                hud.maxCount = 10;

                // Other classes read gameState to learn the loaded data version.
                this.gameState = GameDataLoader.dataVersion; //init this param for other class.

                new PorterDuffColorFilter(2130706559, PorterDuff.Mode.SRC_ATOP);
                new PorterDuffColorFilter(2139029504, PorterDuff.Mode.SRC_ATOP);
                new PorterDuffColorFilter(2147470848, PorterDuff.Mode.SRC_ATOP);

                gameMode = 0;

                adManager = Sengoku.instance.adManager;
                (holder = this.getHolder()).addCallback(this);
                gameThread2 = new GameLoop(this);
        }

        // damage of attacker against defender, at least 1
        public static int gapBetween(ProgressData attacker, ProgressData defender) {
                if (attacker == null || attacker == defender) {
                        return 0;
                } else {
                        // Both operands add the base stat and its bonus, so buffs must go into the
                        // bonus fields to be counted here.
                        int gap = attacker.attack + attacker.attackBonus - (defender.defense + defender.defenseBonus);
                        // The floor of 1 means a weaker attacker always deals some damage and
                        // never heals the defender.
                        if (gap < 1) {
                                gap = 1;
                        }

                        return gap;
                }
        }

        /**
         * Draws the end-of-trial notice centred on the logical screen. With a 480x320 view, the
         * 144x72 area starts at (168, 124), and the text sits 24 pixels below its top.
         */
        public static void drawEndDialog() {
                int frameX = (Renderer.viewWidth - 144) / 2;
                int frameY = (Renderer.viewHeight - 72) / 2;
                DialogBox.drawDialogFrame(frameX, frameY,
                                6,
                                3,
                                0);
                String str = "試玩結束.";
                // The text is centred by its measured width, so a longer string stays centred
                // without further changes.
                int textX = (Renderer.viewWidth - Renderer.measureText(str)) / 2;
                int white = Renderer.makeColor(255, 255, 255);
                Renderer.drawTextOutline(str,
                                textX,
                                frameY + 24,
                                white,
                                Renderer.makeColor(0, 0, 0));
        }

        /**
         * This runs in two passes. The first counts every live effect down by one, and the second
         * frees every slot whose life is at or below zero. A slot that reaches 0 in this tick is
         * therefore freed in the same call.
         */
        public static void tickEffects() {
                for (int i = 63; i >= 0; i--) {
                        PairState effect = effects2[i];
                        if (effect != null && effect.life > 0) {
                                effect.life--;
                        }
                }

                for (int i2 = 0; i2 < 64; i2++) {
                        PairState effect = effects2[i2];
                        if (effect != null && effect.life <= 0) {
                                // Dropping the paired reference before clearing the slot releases
                                // both objects.
                                effect.second = null;
                                effects2[i2] = null;
                        }
                }
        }

        // draws a frame of 12x12 tiles with a black fill, cols x rows tiles in size
        public static void drawFrame(int x, int y, int cols, int rows) {
                Sprite sprite = SpriteCache.getImage(134);
                if (sprite != null) {
                        int lastCol = cols - 1;
                        int lastRow = rows - 1;
                        int right = x + 12 * lastCol;
                        int bottom = y + 12 * lastRow;
                        // The fill is inset by half a tile, so it sits under the border tiles'
                        // inner halves and does not spill outside the frame.
                        Renderer.fillRect(x + 6, y + 6, right + 6, bottom + 6, blackColor);
                        graphics.drawSpriteRect(sprite, 0, 0, 12, 12, x, y);
                        graphics.drawSpriteRect(sprite, 24, 0, 12, 12, right, y);
                        graphics.drawSpriteRect(sprite, 72, 0, 12, 12, x, bottom);
                        graphics.drawSpriteRect(sprite, 96, 0, 12, 12, right, bottom);

                        int pos;
                        // Edges stop before right, so they never overdraw a corner tile.
                        for (pos = x + 12; pos < right; pos += 12) {
                                graphics.drawSpriteRect(sprite, 12, 0, 12, 12, pos, y);
                                graphics.drawSpriteRect(sprite, 84, 0, 12, 12, pos, bottom);
                        }

                        for (pos = y + 12; pos < bottom; pos += 12) {
                                graphics.drawSpriteRect(sprite, 36, 0, 12, 12, x, pos);
                                graphics.drawSpriteRect(sprite, 60, 0, 12, 12, right, pos);
                        }

                }
        }

        // draws a nine-slice frame of 24x24 tiles, cols x rows tiles in size
        public static void drawTiledFrame(int imageId, int x, int y, int cols, int rows) {
                Sprite sprite = SpriteCache.getImage(imageId);
                if (sprite != null) {
                        int lastCol = cols - 1;
                        int lastRow = rows - 1;
                        // For cols = 3 and rows = 2, right = x + 48 and bottom = y + 24. That
                        // gives one top tile and one bottom tile, with no side or centre tiles.
                        int right = x + 24 * lastCol;
                        int bottom = y + 24 * lastRow;
                        graphics.drawSpriteIndexed(sprite, 0, 24, 24, x, y, 0);
                        graphics.drawSpriteIndexed(sprite, 2, 24, 24, right, y, 0);
                        graphics.drawSpriteIndexed(sprite, 6, 24, 24, x, bottom, 0);
                        graphics.drawSpriteIndexed(sprite, 8, 24, 24, right, bottom, 0);

                        int px;
                        int py;
                        for (px = x + 24; px < right; px += 24) {
                                graphics.drawSpriteIndexed(sprite, 1, 24, 24, px, y, 0);
                                graphics.drawSpriteIndexed(sprite, 7, 24, 24, px, bottom, 0);
                        }

                        for (py = y + 24; py < bottom; py += 24) {
                                graphics.drawSpriteIndexed(sprite, 3, 24, 24, x, py, 0);
                                graphics.drawSpriteIndexed(sprite, 5, 24, 24, right, py, 0);
                        }

                        // Centre tiles fill only the area strictly inside the corners, so a frame
                        // of 2 or fewer tiles in either direction draws no fill.
                        for (py = y + 24; py < bottom; py += 24) {
                                for (px = x + 24; px < right; px += 24) {
                                        graphics.drawSpriteIndexed(sprite, 4, 24, 24, px, py, 0);
                                }
                        }

                }
        }
}
