package app.game2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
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
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import app.game2.IntroState;
import app.util.TextBuilder;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

        public static byte[] recordData;
        public static Context appContext;
        public static RenderThread gameThread;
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
        public static ScriptRunner scriptRunner = new ScriptRunner();
        public static DialogBox messageBox = new DialogBox();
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
        public static PairState[] afterImages = new PairState[64];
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
        private static final int SAVE_TOTAL_BYTES = 4096;

        public int cursorX2;
        public int[][] unitStats;
        public int delayFrames;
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
        public volatile int runMode = 1;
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
        public int touchDown = 0; // 1 while a finger is on the screen
        public int volumeMenuState = 0;
        public boolean savedSoundEnabled = false;
        public int savedSettingValue = 0;
        public int savedVolume = 0;
        public int sliderOffset = 0;
        public int volumeStep = 0;
        public int streamMaxVolume = 0;
        public float[] scale = new float[]{1f, 1f};
        public Effect transition = new Effect();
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
        public byte[] savedSettings = new byte[]{1, 0, 0};
        public boolean running = false;
        public boolean soundEnabled = true;
        public boolean busy = false;
        public int[] bestScores = new int[5];
        public int[] cooldowns = new int[5];
        public int level = 0;
        public TileMap tileMap = new TileMap();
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
        public int countdownState = 0;
        public int expGained = 0;
        public int dragStartY = 0;
        public int goldEarned = 0;
        public int choice = 0;
        public int alpha = 0;
        public int elapsed = 0;
        public boolean atTitle = true;
        public int menuState = 0;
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
        public int partyMenuState = 0;
        public int countdown2 = 0;
        public int flashCount = 0;
        public int[] partyInfo = new int[4];
        public int animStep = 0;
        public int choice2 = 0;
        public int bgmTrack = 0;
        public int[] resultBuffer = new int[5];
        public AnimState tracker = new AnimState();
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
        public int puzzleState = 0;
        public int cursorCol = 0;
        public int cursorCol2 = 0;
        public int continueCount = 0;
        public int cellCount = 0;
        public int bossHp = 0;
        public int bossTimer = 0;
        public int bonusCount = 0;
        public boolean puzzleActive = false;
        public boolean battleOver = false;
        public final int[] flipTable = new int[]{1, 0};
        public int menuNext = 0;
        public int enemyTotal = 0;
        public int frameTimer = 0;
        public int saveMenuPhase = 0;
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
        public AnimState tracker2 = new AnimState();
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
        public int loadSlot = 0;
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
        public int dataVersion;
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
                        graphics.setFontSize(Renderer.fontWidth, false);

                        Renderer.offsetX = 0;
                        Renderer.offsetY = 0;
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
                        ScriptRunner.buffer = TouchInput.readAssetBytes("/act.bin"); // load act format.
                        clearEffects();
                        Effect.canvas = graphics;
                        Effect.resources = spriteBank;
                        transition.mode = 10;

                        // sfx init
                        int musics[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                                        22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
                        soundPlayer.init(appContext, musics);

                } catch (Exception e) {
                        e.printStackTrace();
                }

                int len = savedSettings.length;

                // initSaveFile reports whether "cfg" already existed. The read still fills
                // savedSettings with its length of 3 bytes either way.
                boolean exist = TouchInput.initSaveFile("cfg");

                TouchInput.readSaveFile(savedSettings.length, savedSettings);

                // On first run the defaults are sound on and music volume 3. The region byte keeps
                // whatever the read left in it.
                if (!exist) {
                        savedSettings[0] = 1;
                        savedSettings[1] = 3;
                        TouchInput.writeSaveFile(savedSettings.length, savedSettings);
                        Log.d("first", "initial!");
                }

                // Only the value 1 turns sound on. Any other stored byte means off.
                if (savedSettings[0] == 1) {
                        soundEnabled = true;
                } else {
                        soundEnabled = false;
                }

                GameConstants.region = savedSettings[2];// set the region of application.
                musicVolume = savedSettings[1];//set the music volume of application.

                soundPlayer.stopMusic();
                // Sound effects follow the saved flag, and music is stopped first so nothing plays
                // before a mode starts it.
                soundPlayer.enabled = soundEnabled;// set whether enable sound effect or not.

                // clear timer
                FrameTimer.timingEnabled = false;
                FrameTimer.startTime = 0L;
                FrameTimer.savedTime = 0L;
                FrameTimer.tickRate = 1L;
                FrameTimer.elapsedTime = 0L;
                FrameTimer.currentTime = 0L;
                FrameTimer.timeout = 0L;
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
                FrameTimer.timingEnabled = false;
                FrameTimer.startTime = 0L;
                FrameTimer.savedTime = 0L;
                FrameTimer.tickRate = 1L;
                FrameTimer.elapsedTime = 0L;
                FrameTimer.currentTime = 0L;
                FrameTimer.timeout = 0L;
                FrameTimer.frameCount = 0;
                FrameTimer.tickRate = 58L;

                // SpriteCache works through static references, so they must be set before any
                // image lookup.
                SpriteCache.input = keyState;
                SpriteCache.renderer = graphics;
                SpriteCache.settings = constants;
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

                DialogBox.screen = graphics;
                DialogBox.spriteCache = spriteBank;
                DialogBox.keys = keyState;
                DialogBox.scriptRunner = scriptRunner;
                messageBox.paddingX = 3;
                messageBox.paddingY = 3;
                messageBox.flags = 16777216;
                messageBox.text = null;

                // Each of the two boxes gets the same margins and background as the shared dialog
                // box. The static DialogBox references are reassigned with the same objects on
                // every pass.
                for (int box = 0; box < 2; box++) {
                        dialog.boxes[box] = new DialogBox();
                        DialogBox dialogBox = dialog.boxes[box];
                        DialogBox.screen = graphics;
                        DialogBox.spriteCache = spriteBank;
                        DialogBox.keys = keyState;
                        DialogBox.scriptRunner = scriptRunner;
                        dialogBox.paddingX = 3;
                        dialogBox.paddingY = 3;
                        dialogBox.flags = 16777216;
                        dialogBox.text = null;
                }
                dialog.width = Renderer.viewWidth;
                dialog.height = Renderer.viewHeight;

                // TileMap also uses static references, so they are set before each reset.
                TileMap.reader = keyState;
                TileMap.painter = graphics;
                tileMap.reset();
                TileMap.reader = keyState;
                TileMap.painter = graphics;
                spareTileMap.reset();

                stageData.load(keyState, messageBox);
                ScriptRunner.buffer = null;
                // The action data is loaded again after stageData.load, so ScriptRunner.buffer
                // ends up holding a fresh copy of "/act.bin".
                ScriptRunner.buffer = TouchInput.readAssetBytes("/act.bin"); // load act format.
                Effect.canvas = graphics;
                Effect.resources = spriteBank;
                transition.mode = 10;

                // Other classes read dataVersion to learn the loaded data version.
                this.dataVersion = GameDataLoader.dataVersion; //init this param for other class.

                new PorterDuffColorFilter(2130706559, PorterDuff.Mode.SRC_ATOP);
                new PorterDuffColorFilter(2139029504, PorterDuff.Mode.SRC_ATOP);
                new PorterDuffColorFilter(2147470848, PorterDuff.Mode.SRC_ATOP);

                gameMode = 0;

                adManager = Sengoku.instance.adManager;
                (holder = this.getHolder()).addCallback(this);
                gameThread = new RenderThread(this);
        }

        // damage of attacker against defender, at least 1
        public static int computeDamage(ProgressData attacker, ProgressData defender) {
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
                DialogBox.drawFrame(frameX, frameY,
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
                        PairState effect = afterImages[i];
                        if (effect != null && effect.life > 0) {
                                effect.life--;
                        }
                }

                for (int i2 = 0; i2 < 64; i2++) {
                        PairState effect = afterImages[i2];
                        if (effect != null && effect.life <= 0) {
                                // Dropping the paired reference before clearing the slot releases
                                // both objects.
                                effect.source = null;
                                afterImages[i2] = null;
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


    public static void drawGauge(int value, int maxValue, int x, int y, int player) {
        int color;
        if (player == 0) {
            color = Renderer.makeColor(255, 231, 0);
        } else {
            color = Renderer.makeColor(48, 200, 255);
        }
        Sprite frame;
        if (player == 0) {
            frame = SpriteCache.getImage(179);
        } else {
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
            Renderer.fillRectSized(x + (i * 34), y + 16, 34, 4, color);
        }
        fill %= 34;
        if (fill > 0) {
            Renderer.fillRectSized(x + (i * 34), y + 16, fill, 4, color);
        }
    }


    // 字库中定义了数字 和基本字符
    public static void drawText(int x, int h, String str) {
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
            // Glyphs sit at the left of their 20x20 cells and are set 10 px apart, as the result
            // screen's columns count them.
            graphics.drawSpriteRect(frame, n, m, 20, 20, x, h);
            x += 10;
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
        int i = screenWidth2;
        int i2 = screenHeight2;
        Renderer.fillRect(0, 0, i, i2, 0);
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
            axisStep = abs == 0 ? 0 : 256;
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


    public static void setGameMode(GameView view, int number) {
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
                if (afterImages[i] == null) {
                    afterImages[i] = newState;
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


    public final void setScroll(int hoverIndex, int cursorX, int cameraY) {
        this.cursorX = cursorX;
        this.lastSelection = 0;
        this.hoverIndex = hoverIndex;
        this.cameraY = cameraY;
        this.needRedraw = false;
    }


    // 全スプライトの毎フレーム更新（移動・アニメーション・エフェクト生成）と描画順の並べ替え
    public final void updateSprites() {
        ProgressData[] sprites = this.sprites;
        for (int index = this.spriteCount2 - 1; index >= 0; --index) {
            ProgressData sprite = sprites[index];
            if (sprite.actorId > 0) {
                // スプライトを無敵スプライトからノーマルスプライトへ切り替える
                int state = sprite.statusFlags;
                // Invincibility bit 0x10000 is cleared only when the countdown reaches zero; a
                // timer already at 0 leaves the bit set until something else clears it.
                if ((state & 0x10000) != 0) {
                    int invincible = sprite.invincibleTimer;
                    if (invincible > 0) {
                        invincible--;
                        // The timer is stored back as a byte, so values above 127 written
                        // elsewhere would wrap negative and end invincibility on the next frame.
                        if ((sprite.invincibleTimer = (byte) invincible) <= 0) {
                            sprite.statusFlags = state & ~0x10000;
                        }
                    }
                }
                int kind = sprite.typeFlags;
                // Only kinds with bit 0x2 or 0x8 and a nonzero lifeTime take part in the respawn
                // countdown; lifeTime 0 means the sprite never comes back.
                if ((kind & 0xa) != 0 && sprite.lifeTime != 0) {
                    int waitState = sprite.statusFlags;
                    // Bit 1 of stateFlags marks a sprite waiting to reappear; lifeCounter counts
                    // those waiting frames down.
                    if ((waitState & 1) != 0 && --sprite.lifeCounter <= 0) {
                        sprite.statusFlags = waitState & ~1;
                        sprite.typeFlags = kind | 0x200000;
                        AnimState animState = sprite.animState;
                        animState.sequence = (sprite.facing & 1) + 0;
                        ScriptRunner.interpret(animState, null);
                        int lifeTime = sprite.lifeTime;
                        // A positive lifeTime restores position, HP, stat, script position and
                        // death timer so the sprite reappears as it first spawned.
                        if (lifeTime > 0) {
                            // 初期状態に戻して再出現させる
                            sprite.lifeCounter = lifeTime;
                            sprite.deathTimer = sprite.deathDelay;
                            sprite.statusFlags &= ~1;
                            sprite.typeFlags &= ~0x10;
                            sprite.stateFlags = 0;
                            sprite.posX = sprite.homeX;
                            sprite.posY = sprite.homeY;
                            sprite.scriptPos = 0;
                            sprite.health = sprite.maxHealth;
                            sprite.level = sprite.levelBase;
                            sprite.animState.flags &= ~1;
                        }
                    }
                }
                int kind2 = sprite.typeFlags;
                // 1 のときこのフレームの残りの更新を行わない
                int finished;
                if ((kind2 & 0xe) != 0) {
                    int status = sprite.stateFlags;
                    if ((0x200000 & status) == 0) {
                        int counter;
                        // Kind bit 8 marks a timed sprite that counts lifeCounter down every frame
                        // and is removed when it reaches zero.
                        if ((kind2 & 8) != 0 && (counter = sprite.lifeCounter) > 0) {
                            counter--;
                            sprite.lifeCounter = counter;
                            int limit = sprite.lifeTime;
                            // Blinking starts 50 frames before lifeTime runs out of the count. For
                            // example, with lifeTime 300 the blink starts at 250 and gets faster
                            // at 240 (lifeTime - 60).
                            if (counter <= limit - 50) {
                                // 消える前に点滅させる
                                int cleared = status & 0xdfffffff;
                                sprite.stateFlags = cleared;
                                limit -= 60;
                                // In the last stretch the visibility bit 0x20000000 is set on
                                // every other frame; before that it is set on one frame in four,
                                // using the shared frameCounter counter.
                                if (counter <= limit) {
                                    if ((frameCounter & 1) == 0) {
                                        sprite.stateFlags = cleared | 0x20000000;
                                    }
                                } else if ((frameCounter & 3) == 0) {
                                    sprite.stateFlags = cleared | 0x20000000;
                                }
                            }
                            if (counter <= 0) {
                                this.removeActor(sprite);
                            }
                            finished = 0;
                        } else {
                            AnimState animState;
                            // animId 10 with flag 1 means the death animation of a behavior-1
                            // sprite has finished; it is removed, or set to wait for respawn if it
                            // has a lifeTime.
                            if ((sprite.attrFlags & 1) != 0 && (animState = sprite.animState).sequence == 10
                                    && (animState.flags & 1) != 0) {
                                if (sprite.lifeTime <= 0) {
                                    this.removeActor(sprite);
                                } else {
                                    sprite.statusFlags |= 1;
                                    sprite.stateFlags = status & ~0x100000;
                                    sprite.posX = sprite.homeX;
                                    sprite.posY = sprite.homeY;
                                }
                                finished = 0;
                            } else if ((status & 0x100000) != 0) {
                                // 死亡処理を検出する
                                if ((sprite.animState.flags & 1) != 0) {
                                    if ((kind2 & 0x20) != 0) {
                                        this.input.setFlag(sprite.lifeTime);
                                    }
                                    short eventId = sprite.pendingDialogue;
                                    // A pending eventId plays its dialogue once and is then
                                    // cleared; in that case no gold or exp is given on that pass.
                                    if (eventId > 0) {
                                        this.input.playDialogue(sprite, eventId);
                                        sprite.pendingDialogue = 0;
                                    } else {
                                        int status2 = sprite.stateFlags;
                                        // Status bit 0x2000000 suppresses the reward.
                                        if ((0x2000000 & status2) == 0) {
                                            // 倒したときのお金・経験値のカウントを管理する
                                            short goldReward = sprite.goldReward;
                                            SaveData player = this.player;
                                            // Gold and exp are capped at 9999 after each addition.
                                            if ((player.gold += goldReward) > 9999) {
                                                player.gold = 9999;
                                            }
                                            short expReward = sprite.expReward;
                                            if ((player.exp += expReward) > 9999) {
                                                player.exp = 9999;
                                            }
                                            if (sprite.lifeTime <= 0) {
                                                this.removeActor(sprite);
                                            } else {
                                                sprite.statusFlags |= 1;
                                                sprite.stateFlags = status2 & ~0x100000;
                                                sprite.posX = sprite.homeX;
                                                sprite.posY = sprite.homeY;
                                            }
                                        }
                                    }
                                }
                                AnimState animState4 = sprite.animState;
                                ScriptRunner.interpret(animState4, null);
                                finished = 1;
                            } else if (sprite.deathDelay == 0 || --sprite.deathTimer > 0) {
                                finished = 0;
                            } else {
                                sprite.stateFlags = status | 0x100000;
                                AnimState animState5 = sprite.animState;
                                animState5.sequence = (sprite.facing & 1) + 10;
                                ScriptRunner.interpret(animState5, null);
                                finished = 1;
                            }
                        }
                    } else {
                        finished = 0;
                    }
                } else {
                    finished = 0;
                }
                if (finished != 1) {
                    int state2 = sprite.statusFlags;
                    // Sprites that are waiting to respawn (state bit 1) or have kind bit 0x10 are
                    // neither moved nor animated.
                    if ((state2 & 1) == 0 && (sprite.typeFlags & 0x10) == 0) {
                        // 特殊行動フラグ確認と重力による落下処理
                        int status = sprite.stateFlags;
                        int moveResult;
                        jump: {
                            // Status bit 0x40000 means rising and 0x20000 means falling. State bit
                            // 0x1000, set from animation flag 0x40, stops this jump arc.
                            if ((0x60000 & status) == 0 || (state2 & 0x1000) != 0) {
                                moveResult = 0;
                            } else {
                                byte speedX = sprite.jumpSpeedX;
                                byte speedY = sprite.jumpSpeedY;
                                int clipped;
                                if ((status & 0x40000) != 0) {
                                    int n = -speedY;
                                    clipped = this.clipVertical(sprite, n);
                                    // When the vertical move is clipped on the way up, jumpHeight
                                    // is set to its maximum so the rise ends on this frame.
                                    if (clipped != n) {
                                        sprite.jumpHeight = sprite.maxJumpHeight;
                                    }
                                    sprite.posY += clipped;
                                    int height = sprite.jumpHeight += -clipped;
                                    int maxHeight = sprite.maxJumpHeight;
                                    // At the top of the jump the status switches from rising to
                                    // falling, and the fall starts at speed 2.
                                    if (height >= maxHeight) {
                                        sprite.jumpHeight = maxHeight;
                                        sprite.stateFlags = sprite.stateFlags & ~0x40000 | 0x20000;
                                        sprite.fallSpeed = 2;
                                        moveResult = 2;
                                        break jump;
                                    }
                                } else {
                                    // fallSpeed grows by 3 each frame and is capped at 9, so the
                                    // fall goes 5, 8, 9, 9 and so on when it starts at 2.
                                    if ((sprite.fallSpeed += 3) >= 9) {
                                        sprite.fallSpeed = 9;
                                    }
                                    int n2 = speedY + sprite.fallSpeed;
                                    clipped = this.clipVertical(sprite, n2);
                                    if (clipped <= 0) {
                                        sprite.jumpHeight = 0;
                                    }
                                    sprite.posY += clipped;
                                    // The landing is found from the jumpHeight left over, not from
                                    // collision. landingSpeed keeps the last step so later code
                                    // can react to it.
                                    if ((sprite.jumpHeight -= n2) <= 0) {
                                        sprite.jumpHeight = 0;
                                        sprite.stateFlags = sprite.stateFlags & ~0x20000 | 0x400000;
                                        sprite.facing &= 1;
                                        sprite.landingSpeed = (byte) n2;
                                        moveResult = 3;
                                        break jump;
                                    }
                                }
                                byte direction = sprite.facing;
                                // Direction bit 2 means a vertical-only jump; otherwise bit 0
                                // picks left (0) or right (1) for the horizontal jump speed.
                                if ((direction & 2) != 2) {
                                    int facing = direction & 1;
                                    if (facing == 0) {
                                        clipped = this.clipHorizontal(sprite, -speedX);
                                    } else if (facing == 1) {
                                        clipped = this.clipHorizontal(sprite, speedX);
                                    }
                                    sprite.posX += clipped;
                                }
                                moveResult = 1;
                            }
                        }
                        // moveResult 1 means the jump already moved the sprite this frame. Results
                        // 0, 2 and 3 let normal movement run, unless kind bit 0x40 blocks it.
                        if (moveResult != 1 && (sprite.typeFlags & 0x40) == 0) {
                            this.applyGravity(sprite);
                        }
                        if (sprite.scriptId != 0) {
                            this.updateSprite(sprite);
                        }
                        this.updateState(sprite);
                        int kind3 = sprite.typeFlags;
                        hit: {
                            // Sprites with kind bit 4 react to hits only when bit 0x2000 is set.
                            // Other sprites need kind bit 1 or 2 and must not have bit 0x1000000.
                            if ((kind3 & 4) == 0
                                    ? (kind3 & 3) != 0 && (0x1000000 & kind3) == 0
                                    : (kind3 & 0x2000) != 0) {
                                int status3 = sprite.stateFlags;
                                // Status bit 0x800000 means the sprite was hit this frame.
                                if ((0x800000 & status3) != 0) {
                                    int behavior = sprite.attrFlags;
                                    // A behavior-1 sprite does not take the normal damage path. It
                                    // plays animation 13, becomes invincible and reads scriptArg
                                    // from the fourth entry after scriptPos in its script.
                                    if ((behavior & 1) != 0) {
                                        sprite.stateFlags = status3 & ~0x800000;
                                        this.handleKey(sprite, 50);
                                        AnimState animState8 = sprite.animState;
                                        animState8.sequence = 13;
                                        ScriptRunner.interpret(animState8, sprite);
                                        sprite.statusFlags |= 0x10000;
                                        short[] script = sprite.script;
                                        if (script == null) {
                                            sprite.scriptArg = 0;
                                        } else {
                                            sprite.scriptArg = script[sprite.scriptPos + 3];
                                        }
                                    } else {
                                        AnimState animState = sprite.animState;
                                        if ((animState.flags & 1) != 0) {
                                            // The mask clears bit 1 and bits 0x8000000 and
                                            // 0x10000000 as the hit animation ends, and the
                                            // player's combo is reset.
                                            sprite.stateFlags = status3 & 0xe7fffffe;
                                            this.player.actionCounter = 0;
                                            // Behavior bit 2 sprites go into animation 2 plus
                                            // facing and skip invincibility, the HP check and
                                            // drops for this frame.
                                            if ((behavior & 2) != 0) {
                                                animState.sequence = (sprite.facing & 1) + 2;
                                                ScriptRunner.interpret(animState, sprite);
                                                sprite.stateFlags &= ~0x800000;
                                                if ((sprite.typeFlags & 0x20) != 0) {
                                                    this.input.setFlag(sprite.lifeTime);
                                                }
                                                break hit;
                                            }
                                            // Kind 1 gets 12 frames of invincibility after a hit;
                                            // other kinds get 1 frame.
                                            if ((kind3 & 1) != 0) {
                                                sprite.invincibleTimer = 12;
                                            } else {
                                                sprite.invincibleTimer = 1;
                                            }
                                            sprite.statusFlags |= 0x10000;
                                            animState.sequence = (sprite.facing & 1) + 0;
                                            ScriptRunner.interpret(animState, sprite);
                                            sprite.stateFlags &= ~0x800000;
                                        }
                                        if (sprite.health <= 0) {
                                            // At zero HP the hit, invincible and 0x200000 bits are
                                            // cleared and the death bit 0x100000 is set. The death
                                            // handling above then runs on later frames.
                                            sprite.stateFlags = sprite.stateFlags & ~0xa10000 | 0x100000;
                                            sprite.stateTimer = 6;
                                            AnimState animState9 = sprite.animState;
                                            animState9.sequence = (sprite.facing & 1) + 10;
                                            ScriptRunner.interpret(animState9, sprite);
                                            // When a kind-1 sprite dies, the level is
                                            // re-initialised and gameMode is set to 1000.
                                            if ((sprite.typeFlags & 1) != 0) {
                                                this.input.reset(sprite);
                                                this.initLevel();
                                                this.gameMode = 1000;
                                            }
                                            // 倒した敵からアイテムを落とす
                                            if ((sprite.typeFlags & 2) != 0) {
                                                byte[] dropInfo = sprite.dropInfo;
                                                byte count = dropInfo[1];
                                                // dropInfo[1] is how many items to roll and
                                                // dropInfo[0] is a fallback item variant, 1-based,
                                                // where 0 means no fallback. A negative dropMode
                                                // turns drops off.
                                                if (count > 0) {
                                                    SaveData player = this.player;
                                                    if (player.dropMode >= 0) {
                                                        int[] step = new int[2];
                                                        ProgressData hero = player.playerActor;
                                                        // HP・MPの残りパーセントを取得する
                                                        int hpPercent = hero.health * 100 / hero.maxHealth;
                                                        short maxMp = hero.maxEnergy;
                                                        int mpPercent;
                                                        if (maxMp > 0) {
                                                            mpPercent = hero.energy * 100 / maxMp;
                                                        } else {
                                                            mpPercent = 100;
                                                        }
                                                        byte fixedDrop = dropInfo[0];
                                                        int variant = 0;
                                                        for (int drop = 0; drop < count; drop++) {
                                                            int row = 0;
                                                            int category;
                                                            while (true) {
                                                                // The HP table is tried first, row by row. A row
                                                                // applies when hpPercent is within [entry[0],
                                                                // entry[1]] and a 1..100 roll is at most entry[2];
                                                                // the first row that applies wins.
                                                                if (row >= GameDataLoader.eventCount) {
                                                                    category = -1;
                                                                    break;
                                                                }
                                                                byte[] entry = GameDataLoader.eventData[row];
                                                                if (hpPercent < entry[0] || hpPercent > entry[1]
                                                                        || this.randomInt(100) + 1 > GameDataLoader.eventData[row][2]) {
                                                                    row++;
                                                                    continue;
                                                                }
                                                                int roll = this.randomInt(100) + 1;
                                                                byte[] hit = GameDataLoader.eventData[row];
                                                                byte threshold = hit[3];
                                                                // The variant comes from a second 1..100 roll. Below
                                                                // entry[3] it is 0, up to entry[3]+entry[4] it is 1,
                                                                // otherwise 2. For example, with entry[3]=40 and
                                                                // entry[4]=30, a roll of 55 gives 1.
                                                                variant = roll < threshold ? 0
                                                                        : roll >= threshold && roll <= threshold + hit[4] ? 1
                                                                        : 2;
                                                                category = 0;
                                                                break;
                                                            }
                                                            if (category < 0) {
                                                                for (int j = 0; j < GameDataLoader.triggerCount; j++) {
                                                                    byte[] entry = GameDataLoader.triggerData[j];
                                                                    if (mpPercent >= entry[0] && mpPercent <= entry[1]
                                                                            && this.randomInt(100) + 1 <= GameDataLoader.triggerData[j][2]) {
                                                                        int roll = this.randomInt(100) + 1;
                                                                        byte[] hit = GameDataLoader.triggerData[j];
                                                                        byte threshold = hit[3];
                                                                        variant = roll < threshold ? 0
                                                                                : roll >= threshold && roll <= threshold + hit[4] ? 1
                                                                                : 2;
                                                                        category = 1;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            // パーセントテーブルに当てはまらなかった場合
                                                            if (category < 0) {
                                                                if (fixedDrop <= 0) {
                                                                    continue;
                                                                }
                                                                variant = fixedDrop - 1;
                                                                category = 2;
                                                            }
                                                            // The drop table holds three variants per category:
                                                            // HP items are 0-2, MP items are 3-5 and fixed drops
                                                            // are 6-8.
                                                            int itemIndex = category * 3 + variant;
                                                            short[] item = GameDataLoader.effectData[itemIndex];
                                                            this.drawSprite(sprite, item[0], item[1] + 3, 12, sprite.posX,
                                                                    sprite.posY - sprite.animState.originY, (byte) 20);
                                                            // drawSprite is expected to add the new effect at
                                                            // effects[effectCount - 1], so the code reads the
                                                            // last slot straight after the call.
                                                            ScriptState effect = this.effects[this.effectCount - 1];
                                                            effect.variant = variant;
                                                            effect.category = category;
                                                            if (count == 1) {
                                                                // A single drop clears effect bit 0x1000000 and
                                                                // stays where it was spawned; several drops are
                                                                // scattered instead.
                                                                effect.flags &= 0xfeffffff;
                                                            } else {
                                                                // 複数のときは周囲へ散らばらせる
                                                                int spread = this.randomInt(10) + 8;
                                                                if ((this.randomInt(30) & 1) == 0) {
                                                                    effect.targetX = (short) (effect.x + spread);
                                                                } else {
                                                                    effect.targetX = (short) (effect.x - spread);
                                                                }
                                                                int startY = effect.y;
                                                                short targetY = effect.targetY = (short) (this.randomInt(5) * 10 + startY);
                                                                GameView.computeStep(effect.x, effect.y, effect.targetX, targetY, step);
                                                                byte speed = (byte) 12;
                                                                effect.speed = speed;
                                                                int velX = step[0] *= speed;
                                                                int velY = step[1] *= speed;
                                                                // Positions are kept in 8.8 fixed point so the step
                                                                // velocities can move by fractions of a pixel.
                                                                effect.fixedX = effect.x << 8;
                                                                effect.fixedY = effect.y << 8;
                                                                effect.velocityX = velX;
                                                                effect.velocityY = velY;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        AnimState animState = sprite.animState;
                        ScriptRunner.interpret(animState, sprite);
                        // 連結されたスプライトを追従させる
                        if ((sprite.attrFlags & 0x80) != 0) {
                            int link = sprite.linkIndex;
                            // A negative linkIndex means the link is not resolved yet. The first
                            // sprite whose id matches linkId is cached, and following starts on
                            // the next frame.
                            if (link < 0) {
                                for (int k = 0; k < this.spriteCount2; ++k) {
                                    if (this.sprites[k].actorId == sprite.linkId) {
                                        sprite.linkIndex = k;
                                        break;
                                    }
                                }
                            } else {
                                ProgressData linked = this.sprites[link];
                                byte facing = (byte) (sprite.animState.sequence & 1);
                                linked.facing = facing;
                                if (facing == 0) {
                                    // elements[0] is in half units and is doubled. The x offset is
                                    // mirrored by facing, and the linked sprite's animId takes
                                    // this sprite's facing bit.
                                    linked.posX = sprite.posX - sprite.elements[0] * 2;
                                } else {
                                    int x = sprite.posX;
                                    linked.posX = sprite.elements[0] * 2 + x;
                                }
                                int y = sprite.posY;
                                linked.posY = sprite.elements[1] * 2 + y;
                                AnimState linkedAnim = linked.animState;
                                linkedAnim.sequence = facing | linkedAnim.sequence & 0xfe;
                            }
                        }
                        AnimState point1 = sprite.animState;
                        short flags = point1.flags;
                        if ((flags & 0x40) != 0) {
                            sprite.statusFlags |= 0x1000;
                        }
                        if ((flags & 0x100) != 0) {
                            // Animation flag 0x100 is a one-shot screen flash: its length comes
                            // from settingBytes[18], the flag is cleared and status bit 2 is set.
                            this.flashTimer = GameDataLoader.settingBytes[18];
                            point1.flags = (short) (flags & ~0x100);
                            sprite.stateFlags |= 2;
                        }
                        if ((point1.flags & 0x400) != 0) {
                            GameView.pushState(point1, sprite.posX, sprite.posY);
                        }
                        AnimState point2 = sprite.animState;
                        short flags2 = point2.flags;
                        if ((flags2 & 0x2000) != 0) {
                            this.damage = sprite.posX;
                            this.effectY = sprite.posY;
                            this.battleOver2 = true;
                            point2.flags = (short) (flags2 & ~0x2000);
                        }
                        if ((point2.flags & 0x800) != 0) {
                            // Flag 0x800 spawns two effects on the player actor; only the first
                            // gets effect flag 0x4000.
                            this.drawSprite(this.player.playerActor, 102, 43, 17, sprite.posX, sprite.posY, (byte) 20);
                            this.effects[this.effectCount - 1].flags |= 0x4000;
                            this.drawSprite(this.player.playerActor, 102, 44, 18, sprite.posX, sprite.posY + 4, (byte) 10);
                            sprite.animState.flags &= ~0x800;
                        }
                        AnimState point3 = sprite.animState;
                        if ((point3.flags & 0x20) != 0) {
                            // A shot row has x offset [2], y offset [3], velocities [4] and [5]
                            // and a param [6]. A value above 0 in [7] makes the shot follow the
                            // sprite's facing; otherwise it fires facing left.
                            byte[] shot = GameDataLoader.objectData[point3.spawnType];
                            int facing;
                            if (shot[7] > 0) {
                                facing = sprite.facing & 1;
                            } else {
                                facing = 0;
                            }
                            this.spawnObject(sprite, shot[0], shot[1], 10, sprite.posX, sprite.posY + shot[3], (byte) 0, 0, facing);
                            int kind4 = sprite.typeFlags;
                            // Effect bit 0x200 marks a shot fired by a kind-1 sprite, and 0x400000
                            // one fired by a kind-2 sprite.
                            if ((kind4 & 1) != 0) {
                                this.effects[this.effectCount - 1].flags |= 0x200;
                            } else {
                                this.effects[this.effectCount - 1].flags &= ~0x200;
                            }
                            if ((kind4 & 2) != 0) {
                                this.effects[this.effectCount - 1].flags |= 0x400000;
                            }
                            AnimState point4 = sprite.animState;
                            byte[] shot2 = GameDataLoader.objectData[point4.spawnType];
                            if (shot2[8] > 0) {
                                this.effects[this.effectCount - 1].getClass();
                            }
                            if (facing == 0) {
                                this.effects[this.effectCount - 1].x -= shot2[2];
                                this.effects[this.effectCount - 1].velocityX = -shot2[4];
                            } else {
                                this.effects[this.effectCount - 1].x += shot2[2];
                                this.effects[this.effectCount - 1].velocityX = shot2[4];
                            }
                            this.effects[this.effectCount - 1].velocityY = shot2[5];
                            this.effects[this.effectCount - 1].lifetime = shot2[6];
                            point4.flags &= ~0x20;
                        }
                        if ((sprite.typeFlags & 1) != 0) {
                            byte moveStep = sprite.animState.moveStep;
                            // The animation's moveStep is first undone and then applied again
                            // through clipHorizontal, so kind-1 sprites cannot move into walls.
                            if (moveStep != 0) {
                                sprite.posX -= moveStep;
                                int clipped = this.clipHorizontal(sprite, moveStep);
                                sprite.posX += clipped;
                            }
                        }
                    }
                }
            }
        }
        // debugMode is used here as a one-shot request to sort the draw order; it is cleared after
        // the sort.
        if (!GameView.debugMode) {
            return;
        }
        // 奥行きの大きい順にシェルソートで描画順を並べる
        for (int k = 0; k < this.spriteCount2; ++k) {
            this.spriteOrder[k] = k;
        }
        // This is a Shell sort with gaps halving from spriteCount2/2. Equal depths break out of
        // the inner loop, so sprites with the same depth keep their index order within each pass.
        for (int stride = this.spriteCount2 / 2; stride > 0; stride >>= 1) {
            for (int start = 0; start < stride; start++) {
                for (int j = start + stride; j < this.spriteCount2; j += stride) {
                    for (int pi = j - stride; pi >= start; pi -= stride) {
                        int[] order = this.spriteOrder;
                        int first = order[pi];
                        byte depth = sprites[first].depth;
                        int next = pi + stride;
                        int second = order[next];
                        if (depth >= sprites[second].depth) {
                            break;
                        }
                        order[pi] = second;
                        order[next] = first;
                    }
                }
            }
        }
        GameView.debugMode = false;
    }


    // Limits a horizontal move by dx so the object does not enter a solid tile.
    public final int clipHorizontal(ProgressData o, int dx) {
        // Flag 0x2000000 turns off horizontal collision completely.
        if ((o.statusFlags & 0x2000000) != 0) return dx;
        if (dx == 0) return 0;
        int yOffset = tileMap.halfTileSize;
        // The vertical span counts 16-pixel cells over the full height. For frameHeight 48 it is
        // 48 / 16 = 3 rows, checked upward from the cell above the feet offset.
        int halfW = o.animState.frameWidth >> 1, verticalSpan = o.animState.frameHeight / 16;
        int furthest = halfW + Math.abs(dx);
        int pixelX = o.posX, solidYTop = o.posY - yOffset;
        int entryTileX, exitTileX, cellY;
        if (dx <= 0) {
            int leftEdge = pixelX - halfW;
            entryTileX = leftEdge >> 4;
            exitTileX  = (pixelX - furthest) >> 4;
            cellY      = solidYTop >> 4;
            // When the move stays inside one tile column, only that column is tested, and a solid
            // tile cancels the whole move rather than shortening it.
            if (entryTileX == exitTileX) {
                int solid = 0;
                for (int y = 0; y < verticalSpan; y++)
                    solid |= tileMap.getHalfTile(entryTileX, cellY - y);
                return (solid & 1) != 0 ? 0 : dx;
            }
            for (int tx = entryTileX; tx >= exitTileX; tx--) {
                int solid = 0;
                for (int y = 0; y < verticalSpan; y++) solid |= tileMap.getHalfTile(tx, cellY - y);
                if ((solid & 1) != 0) {
                    int wallEdge = tx << 4;
                    // A half tile whose flags are not both bits 0 and 1 blocks only its right
                    // half, so the wall edge moves 16 pixels right to the far side of the tile.
                    if ((solid & 3) != 3) wallEdge += 16;
                    // The left edge is already inside the wall. The positive return value pushes
                    // the object back out to the wall edge.
                    if (leftEdge < wallEdge)      return wallEdge - leftEdge;
                    // The wall lies ahead of the left edge. If it is farther away than the move,
                    // the full dx is kept; otherwise the move stops at the wall. The result is
                    // negative, so the object moves left by exactly the gap.
                    if (leftEdge > wallEdge)      return Math.abs(leftEdge - wallEdge) > Math.abs(dx) ? dx : wallEdge - leftEdge;
                    return 0;
                }
            }
            return dx;
        } else {
            // The right edge is taken 4 pixels inside the half width. With width 32 the half width
            // is 16, so the right edge is x + 12, which gives a little overlap before a wall stops
            // the object.
            int rightEdge = pixelX + (halfW - 4);
            entryTileX = rightEdge >> 4;
            exitTileX  = (pixelX + furthest) >> 4;
            cellY      = solidYTop >> 4;
            if (entryTileX == exitTileX) {
                int solid = 0;
                for (int y = 0; y < verticalSpan; y++) solid |= tileMap.getHalfTile(entryTileX, cellY - y);
                return (solid & 1) != 0 ? 0 : dx;
            }
            for (int tx = entryTileX; tx <= exitTileX; tx++) {
                int solid = 0;
                for (int y = 0; y < verticalSpan; y++) solid |= tileMap.getHalfTile(tx, cellY - y);
                if ((solid & 1) != 0) {
                    int wallEdge = tx << 4;
                    if (rightEdge > wallEdge)  return wallEdge - rightEdge;
                    if (wallEdge > rightEdge)  return Math.abs(rightEdge - wallEdge) > Math.abs(dx) ? dx : wallEdge - rightEdge;
                    return 0;
                }
            }
            return dx;
        }
    }


    public final void flipCell(int tx, int ty) {
        // This runs only when the cell lies inside the grid. Then it swaps the value through
        // flipTable, which maps 0 to 1 and 1 to 0. Any cell value other than 0 or 1 would
        // index outside the table.
        if (ty >= 0 && ty < bossTimer && tx >= 0 && tx < bossHp)
            cellGrid[tx][ty] = flipTable[cellGrid[tx][ty]];
    }


    // Limits a vertical move by dy so the object does not enter a solid tile.
    public final int clipVertical(ProgressData o, int dy) {
        int flags = o.statusFlags;
        // Flag 0x4000000 lets the object move vertically through tiles. The counter only decreases
        // when status bit 0 is set.
        if ((flags & 0x4000000) != 0) {
            // Pass-through lasts only while the counter stays positive; once it reaches zero the
            // 0x4000000 flag is cleared, so later calls clip normally again.
            if ((o.typeFlags & 1) != 0 && --player.passThroughCount <= 0) o.statusFlags = flags & 0xfbffffff;
            return dy;
        }
        if (dy >= 0) {
            // Flag 0x40000 blocks all downward movement.
            if ((flags & 0x40000) != 0) return 0;
            int pixelX = o.posX, feetY = o.posY;
            int entryTileX = pixelX >> 4, entryCellY = feetY >> 4;
            int endCellY = (feetY + dy) >> 4;
            if (entryCellY == endCellY) {
                // Downward movement stops on bit 0 or bit 1, so tiles that are solid only from
                // above still hold the object up. Upward movement, further below, checks bit 0
                // only.
                if ((tileMap.getHalfTile(entryTileX, entryCellY) & 1) == 0
                        && (tileMap.getHalfTile(entryTileX, entryCellY) & 2) == 0)
                    return dy;
                return 0;
            }
            for (int cy = entryCellY; cy <= endCellY; cy++) {
                if ((tileMap.getHalfTile(entryTileX, cy) & 1) == 0
                        && (tileMap.getHalfTile(entryTileX, cy) & 2) == 0) continue;
                // The overlap is the distance from the feet down to the top of the solid cell. For
                // feet at y = 40 and a hit in cell 3, the overlap is 48 - 40 = 8, so the object
                // moves down 8 pixels and lands.
                int overlap = (cy << 4) - feetY;
                if (overlap <= 0) {
                    // The feet already sit at or below the top of the solid cell, so y snaps up to
                    // the top of the current 16-pixel cell. For y = 53 the remainder is 5, so y
                    // becomes 48.
                    int rem = feetY % 16;
                    if (rem > 0) o.posY = feetY - rem;
                    return 0;
                }
                return overlap;
            }
            return dy;
        } else {
            // The head is placed one frame height above the feet, and upward collision is tested
            // from that point.
            int pixelX = o.posX, headY = o.posY - o.animState.frameHeight;
            int entryTileX = pixelX >> 4, entryCellY = headY >> 4;
            int endCellY = (headY + dy) >> 4;
            if (entryCellY == endCellY) {
                if ((tileMap.getHalfTile(entryTileX, entryCellY) & 1) != 0) return 0;
                return dy;
            }
            for (int cy = entryCellY; cy >= endCellY; cy--) {
                if ((tileMap.getHalfTile(entryTileX, cy) & 1) == 0) continue;
                int need = ((cy + 1) << 4) - headY;
                // The move is shortened to the gap up to the cell's bottom edge, and never turns
                // into downward motion.
                return need >= 0 ? 0 : need;
            }
            return dy;
        }
    }


    public final void drawTile(int cellX, int cellY, int gx, int gy) {
        // Cells outside the grid are skipped. Each grid step is drawn 22 pixels apart.
        if (gy < 0 || gy >= bossTimer || gx < 0 || gx >= bossHp) return;
        SpriteCache.setColorShift(70, 70, 70);
        SpriteCache.drawSpriteSet(2, 0, gx * 22 + (cellX + 1), gy * 22 + cellY, 0, 4, 0);
    }


    public final void saveSettings() {
        int length = savedSettings.length;
        TouchInput.initSaveFile("cfg");
        // The order of the bytes in savedSettings is fixed: byte 0 holds the soundEnabled flag, byte 1 the
        // volume, and byte 2 the mode.
        if (soundEnabled) savedSettings[0] = 1;
        else savedSettings[0] = 0;
        savedSettings[2] = (byte) GameConstants.region;
        savedSettings[1] = musicVolume;
        Log.d("save v:", TextBuilder.start("vol:").append(savedSettings[1]).toString());
        TouchInput.writeSaveFile(savedSettings.length, savedSettings);
    }


    public final void stepAnimation(int kind) {
        // No level-up happens at level 20 or above. This also keeps levelTable[level + 1] within
        // the rows the table provides.
        if (player.level >= 20) return;
        // extra experience while the bonus condition holds
        if ((GameDataLoader.settingBytes[24] == 1 || (IntroState.flags & 2) != 0)
                && keyState.isRepeatTriggered(14, 10))
            player.exp += 50;

        SaveData p = player;
        // row: experience threshold, max HP gain, max MP gain, attack gain, defense gain
        short[] s = GameDataLoader.skillData[p.level + 1];
        short threshold = s[0], ty = s[1], tm = s[2], tk = s[3], tl = s[4];
        if (p.exp >= threshold) {
            p.level = (byte)(p.level + 1);
            // This clamp matters only if the level could start above 19. The early return at 20
            // means gains are normally applied.
            if (p.level > 20) {
                p.level = (byte)20;
            } else {
                p.maxHp = (short)(p.maxHp + ty);
                p.playerActor.maxHealth = p.maxHp;
                p.maxMp = (short)(p.maxMp + tm);
                p.playerActor.maxEnergy = p.maxMp;
                p.hp = p.maxHp;
                p.playerActor.health = p.maxHp;
                p.mp = p.maxMp;
                p.playerActor.energy = p.maxMp;
                p.attack += tk;
                p.defense += tl;
            }
            if (kind == 1) {
                drawSprite(p.playerActor, 102, 41, 0, p.playerActor.posX, p.playerActor.posY, (byte)20);
                // The effect just added by drawSprite sits at effectCount - 1, so this marks the
                // newest effect. It relies on drawSprite having added one.
                effects[effectCount - 1].flags |= 0x200000;
            }
        }
        // The actor's attack and defense are copied from the player on every call, whether or not
        // a level-up happened.
        p = player;
        p.playerActor.attack = p.attack;
        p.playerActor.defense = p.defense;
    }


    // Advances the save/load menu by one step.
    public final void updateSaveMenu() {
        if (player == null) return;
        // The field saveMenuPhase holds the phase of the menu. Every case sets the next phase and then
        // returns, so each call advances by one step at most.
        int phase = saveMenuPhase;
        switch (phase) {
        case 0:
            combo2 = loadSave(0);
            saveMenuPhase = 20;
            lives = 3;
            attackCount = 0;
            selectedRow = 0;
            zoom = 1.0f;
            return;
        case 15:
            if (!isTransitioning()) {
                saveMenuPhase = 20;
            }
            return;
        case 60:
            if (!FrameTimer.isWithinTimeout()) {
                saveMenuPhase = 80;
            }
            return;
        case 80:
        case 100:
        {
            scrollEndX = 0;
            selectedRow = 0;
            if ((flashFlags & 1) != 0) {
                if ((flashFlags & 4) != 0) {
                    setState(1, true);
                    gameMode = 10;
                } else {
                    gameMode = 20;
                    buildTitleLayout();
                }
            } else if (combo2 != 0) {
                // The game state is cleared first. Then each field is restored from the cached
                // battle record, and the stage loads only after stage and position are in place.
                clearGameState();
                player.flags = battle.flags;
                player.gold = battle.gold;
                player.level = battle.level;
                player.exp = battle.exp;
                player.attack = battle.attack;
                player.defense = battle.defense;
                player.killCount = battle.killCount;
                for (int k = 0; k < 4; k++) player.playTime[k] = battle.playTime[k];
                player.money = battle.money;
                player.hp = battle.hp;
                player.maxHp = battle.maxHp;
                player.mp = battle.mp;
                player.maxMp = battle.maxMp;
                player.itemCount = battle.itemCount;
                for (int k = 0; k < 99; k++)
                    for (int m = 0; m < 6; m++)
                        player.items[k][m] = battle.items[k][m];
                for (int k = 0; k < 32; k++) input.bits[k] = battle.buffer32[k];
                player.weaponIndex = battle.weaponIndex;
                player.armorIndex = battle.armorIndex;
                player.accessoryIndex = battle.accessoryIndex;
                player.charmIndex = battle.charmIndex;
                player.weaponId = battle.weaponId;
                player.armorId = battle.armorId;
                player.accessoryId = battle.accessoryId;
                player.charmId = battle.charmId;
                player.stage = battle.stage;
                player.numStage = battle.numStage;
                player.savedX = battle.savedX;
                player.savedY = battle.savedY;
                stageId = player.stage;
                level = player.numStage;
                loadStage(player.stage, 1);
                gameMode = 31;
                transition.setMode(12);
                input.reset(player.playerActor);
                updateCamera();
                reset();
                gameMode = 18;
            } else if (atTitle) {
                soundPlayer.playMusicInternal(0, true, false);
                setState(1, true);
                gameMode = 10;
            }
            return;
        }
        case 20:
            zoom = 1.0f;
            if (keyState.isJustPressed(13)) {
                saveMenuPhase = 80;
                combo2 = 0;
                soundPlayer.playEffect(18);
                return;
            }
            // Only the first three key codes choose a save slot. Pressing the slot already chosen
            // confirms it; pressing another slot loads a preview of that slot.
            for (int i = 0; i < 3; i++) {
                if (keyState.isJustPressed(keyCodes[i])) {
                    selectedRow = i;
                    if (i == attackCount) {
                        if ((flashFlags & 1) != 0 || combo2 > 0) {
                            attackCount = selectedRow;
                            buildSelectLayout();
                            choice2 = 0;
                            soundPlayer.playEffect(26);
                            saveMenuPhase = 21;
                            zoom = 1.0f;
                        }
                    } else if (i != attackCount) {
                        attackCount = selectedRow;
                        soundPlayer.playEffect(27);
                        combo2 = loadSave(selectedRow);
                    }
                    break;
                }
            }
            return;
        case 21:
            // The zoom grows 0.08 per frame and is capped at 1.2. Starting from 1.0, that takes 3
            // frames.
            zoom += 0.08f;
            if (zoom >= 1.2f) {
                zoom = 1.2f;
                if ((flashFlags & 1) != 0) {
                    saveMenuPhase = 30;
                    lives = 2;
                } else {
                    saveMenuPhase = 30;
                    lives = 2;
                }
            }
            return;
        case 50:
            // A new game on an empty slot starts a 1500 ms timer in phase 60 before going on to
            // phase 80.
            if (combo2 == 0 && (flashFlags & 1) == 0) {
                FrameTimer.timingEnabled = true;
                FrameTimer.elapsedTime = FrameTimer.startTime = FrameTimer.currentTime;
                FrameTimer.timeout = 1500;
                saveMenuPhase = 60;
            } else if ((flashFlags & 1) != 0) {
                saveMenuPhase = 51;
            } else {
                saveMenuPhase = 80;
            }
            return;
        case 51:
        {
            int slot = attackCount;
            try {
                byte[] buf = new byte[SAVE_TOTAL_BYTES];
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("sengokusave").append(slot);
                TouchInput.initSaveFile(textBuffer.toString());

                // The record layout is little-endian. Bytes 0 to 3 hold the length, then stage at
                // offset 4, numStage at 8, gold at 12, level at 14, exp at 15, attack at 19,
                // defense at 21, money at 23, and killCount at 27. The variable fields start at
                // offset 29.
                TouchInput.writeIntLE(0, buf, 0);
                // The battle record is rebuilt together with the bytes, so the copy in memory
                // matches what was saved even if the write fails later.
                battle = new SaveData();
                TouchInput.writeIntLE(stageId, buf, 4);
                battle.stage = stageId;
                TouchInput.writeIntLE(level, buf, 8);
                battle.numStage = level;
                TouchInput.writeShortLE(player.gold, buf, 12);
                battle.gold = player.gold;
                buf[14] = player.level;
                battle.level = player.level;

                TouchInput.writeIntLE(player.exp, buf, 15);
                battle.exp = player.exp;
                TouchInput.writeShortLE(player.attack, buf, 19);
                battle.attack = player.attack;
                TouchInput.writeShortLE(player.defense, buf, 21);
                battle.defense = player.defense;
                TouchInput.writeIntLE(player.money, buf, 23);
                battle.money = player.money;
                TouchInput.writeShortLE(player.killCount, buf, 27);
                battle.killCount = player.killCount;

                int off = 29;
                for (int i = 0; i < 4; i++) { buf[off++] = battle.playTime[i] = player.playTime[i]; }
                player.hp = player.playerActor.health;
                player.mp = player.playerActor.energy;
                battle.hp = player.hp;
                TouchInput.writeShortLE(player.hp, buf, off);
                off += 2;
                battle.maxHp = player.maxHp;
                TouchInput.writeShortLE(player.maxHp, buf, off);
                off += 2;
                battle.mp = player.mp;
                TouchInput.writeShortLE(player.mp, buf, off);
                off += 2;
                battle.maxMp = player.maxMp;
                TouchInput.writeShortLE(player.maxMp, buf, off);
                off += 2;
                TouchInput.writeIntLE(player.flags, buf, off);
                battle.flags = player.flags;
                off += 4;
                buf[off++] = battle.itemCount = player.itemCount;
                // This table alone takes 99 * 6 * 4 = 2376 bytes. The whole record is 29 + 8 + 4 +
                // 1 + 2376 + 24 + 32 + 16 = 2490 bytes, which is below SAVE_TOTAL_BYTES.
                for (int i = 0; i < 99; i++)
                    for (int j = 0; j < 6; j++) {
                        TouchInput.writeIntLE(player.items[i][j], buf, off);
                        battle.items[i][j] = player.items[i][j];
                        off += 4;
                    }
                TouchInput.writeIntLE(player.playerActor.posX, buf, off);
                battle.savedX = player.playerActor.posX;
                off += 4;
                TouchInput.writeIntLE(player.playerActor.posY, buf, off);
                battle.savedY = player.playerActor.posY;
                off += 4;
                TouchInput.writeIntLE(player.weaponIndex, buf, off);
                battle.weaponIndex = player.weaponIndex;
                off += 4;
                TouchInput.writeIntLE(player.armorIndex, buf, off);
                battle.armorIndex = player.armorIndex;
                off += 4;
                TouchInput.writeIntLE(player.accessoryIndex, buf, off);
                battle.accessoryIndex = player.accessoryIndex;
                off += 4;
                TouchInput.writeIntLE(player.charmIndex, buf, off);
                battle.charmIndex = player.charmIndex;
                off += 4;
                for (int i = 0; i < 32; i++, off++) {
                    buf[off] = input.bits[i];
                    battle.buffer32[i] = input.bits[i];
                }
                TouchInput.writeIntLE(player.weaponId, buf, off);
                battle.weaponId = player.weaponId;
                off += 4;
                TouchInput.writeIntLE(player.armorId, buf, off);
                battle.armorId = player.armorId;
                off += 4;
                TouchInput.writeIntLE(player.accessoryId, buf, off);
                battle.accessoryId = player.accessoryId;
                off += 4;
                TouchInput.writeIntLE(player.charmId, buf, off);
                battle.charmId = player.charmId;
                off += 4;
                // The record is written only if it fits. The length stored at offset 0 is written
                // last, because it is known only after all fields are laid out.
                if (off < SAVE_TOTAL_BYTES) {
                    // the first four bytes hold the length of the record
                    TouchInput.writeIntLE(off, buf, 0);
                    TouchInput.writeSaveFile(off, buf);
                }
            } catch (Exception e) {
            }
            // The menu moves on to phase 80 whether the save succeeded or threw an exception.
            saveMenuPhase = 80;
            if ((flashFlags & 1) != 0) {
                drawSprite(player.playerActor, 102, 43, 17, player.posX, player.posY, (byte)20);
                effects[effectCount - 1].flags |= 0x4000;
                drawSprite(player.playerActor, 102, 44, 18, player.posX, player.posY + 4, (byte)10);
            }
            return;
        }
        case 30:
            if (keyState.isJustPressed(13)) {
                soundPlayer.playEffect(18);
                if ((flashFlags & 1) != 0) {
                    saveMenuPhase = 80;
                } else {
                    buildStageLayout();
                    saveMenuPhase = 20;
                    selectedRow = 0;
                    lives = 3;
                }
            }
            if (handleChoice(0)) {
                if (choice2 != 0) {
                    saveMenuPhase = 32;
                } else {
                    saveMenuPhase = 31;
                }
                selectedRow = attackCount;
            }
            return;
        case 31:
            saveMenuPhase = 50;
            return;
        case 32:
            if ((flashFlags & 1) != 0) {
                saveMenuPhase = 80;
            } else {
                buildStageLayout();
                saveMenuPhase = 20;
                selectedRow = 0;
                lives = 3;
            }
            return;
        default:
            return;
        }
    }


  public final void buildMainLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    // Copies the shared key codes, then replaces entry 6 with 17 for this screen only. keyCodes
    // itself is never altered.
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    keys[6] = 17;
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[11];
    int[] ys = new int[11];
    int[] ws = new int[11];
    int[] hs = new int[11];

    // slot 0 is parked off-screen
    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 4; n++) {
      xs[n + 1] = Renderer.offsetX + 240;
      // The four rows are 46 apart, which puts them at offsetY + 88, 134, 180 and 226.
      ys[n + 1] = Renderer.offsetY + 88 + n * 46;
      ws[n + 1] = 100; hs[n + 1] = 20;
    }

    int rt = Renderer.offsetX + Renderer.viewWidth;
    xs[5] = rt - 32 - 12; ys[5] = Renderer.offsetY + 89; ws[5] = 40; hs[5] = 30;

    xs[6] = rt - 30 - 14; ys[6] = Renderer.offsetY + 219; ws[6] = 40; hs[6] = 30;

    xs[7] = rt - 40; ys[7] = Renderer.offsetY + 23; ws[7] = 40; hs[7] = 20;

    // Slot 10 has half-view sizes and is centred on the view.
    xs[10] = Renderer.offsetX + Renderer.viewWidth / 2; ys[10] = Renderer.offsetY + Renderer.viewHeight / 2;
    ws[10] = Renderer.viewWidth / 2; hs[10] = Renderer.viewHeight / 2;

    this.graphics.setSlots(xs, ys, ws, hs);
    // Regions are read back from graphics after setSlots, so touch areas always match the stored
    // slots.
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


  public final void updateMenuTimer() {
    // Only 0, 80 and 100 are handled, and any other value is left unchanged. Both outcomes of case
    // 0 move to 20.
    switch (this.goldEarned) {

      case 0:
        this.combo2 = loadSave(0);
        if (this.combo2 != 0) {
          this.goldEarned = 20;
        } else {
          this.goldEarned = 20;
        }
        break;
      case 80:
        this.goldEarned = 100;
        break;
      case 100:
        this.goldEarned = 0;
        // When no save was found, choice is forced to 1. Any nonzero choice then resets gameMode;
        // choice 0 resumes from slot 1 through the slot screen's load step (state 300, phase 80).
        if (this.combo2 == 0) this.choice = 1;
        if (this.choice != 0) this.gameMode = 0;
        else { this.flashFlags = 0; this.saveMenuPhase = 80; this.gameMode = 300; }
        break;
    }
  }


  public final void buildPauseLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    keys[6] = 17;
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 4; n++) {
      xs[n + 1] = Renderer.offsetX + 78;
      ys[n + 1] = Renderer.offsetY + 85 + n * 48;
      ws[n + 1] = 60; hs[n + 1] = 24;
    }

    int rt = Renderer.offsetX + Renderer.viewWidth;
    xs[7] = rt - 40; ys[7] = Renderer.offsetY + 23; ws[7] = 40; hs[7] = 20;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


  public final void drawConfirmDialog() {
    int w = 120;
    int h = 72;
    // The shift binds looser than the minus, so this is (screenWidth - w) / 2. A 480-wide screen
    // gives x = 180.
    int x = this.screenWidth - w >> 1;
    int y = this.screenHeight - h >> 1;

    drawFrame(x, y, 10, 6);

    int tx1 = x + (w - this.graphics.measureText("是否接關 ?") >> 1);
    this.graphics.drawTextOutline("是否接關 ?", tx1, y + 15, Renderer.makeColor(253, 250, 5), Renderer.makeColor(253, 120, 1));

    String opt = "是    /    否";
    int optW = this.graphics.measureText(opt);
    int tx2 = x + (w - optW >> 1);
    int ty = y + 40;

    // 16777215 is 0xFFFFFF, plain white. The selected word is drawn over it afterwards.
    this.graphics.drawTextLine(tx2, ty, 16777215, opt);

    // highlight the selected option
    if (this.choice == 0) {
      this.graphics.drawTextShadow("是", tx2, ty, Renderer.makeColor(253, 250, 5), Renderer.makeColor(253, 120, 1));
    } else {
      String sub = "是    /    ";
      int subW = this.graphics.measureText(sub);
      // The "否" overlay is offset by the measured width of the text before it, so it lands on the
      // "否" already drawn in the full line.
      this.graphics.drawTextShadow("否", tx2 + subW, ty, Renderer.makeColor(253, 250, 5), Renderer.makeColor(253, 120, 1));
    }
  }


  public final void buildResultLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    keys[6] = 17;
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 3; n++) {
      xs[n + 1] = Renderer.offsetX + 207;
      ys[n + 1] = Renderer.offsetY + 85 + n * 48;
      ws[n + 1] = 100; hs[n + 1] = 20;
    }

    int rt = Renderer.offsetX + Renderer.viewWidth;
    xs[7] = rt - 40; ys[7] = Renderer.offsetY + 23; ws[7] = 40; hs[7] = 20;

    xs[8] = Renderer.offsetX + Renderer.viewWidth / 2; ys[8] = Renderer.offsetY + Renderer.viewHeight / 2;
    ws[8] = Renderer.viewWidth / 2; hs[8] = Renderer.viewHeight / 2;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


  /**
   * Copies all six entries of each later row one place up and then shrinks rowCount. With rowCount
   * 4 and row 1, rows 2 and 3 move into 1 and 2 and the count becomes 3. With a single row the
   * copy is skipped and the count drops to 0.
   */
  public final void removeBoardRow(int row) {
    int i = row;
    // shift the following rows up by one
    if (this.player.itemCount > 1)
      for (; i < this.player.itemCount - 1; i++) {
        for (int j = 0; j < 6; j++) {
          (this.player.items[i])[j] = (this.player.items[i + 1])[j];
        }
      }
    this.player.itemCount--;
    applyEquipment();
  }


  public final void buildTitleLayout() {
    this.needRedraw = true;

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    int by = Renderer.logicalHeight;
    int rbx = Renderer.logicalWidth - 83;

    // This layout uses raw logical coordinates with no offsetX or offsetY, unlike the in-game
    // layouts. Its y values are the game-over positions plus 27.
    xs[0] = 78; ys[0] = by - 100 + 27; hs[0] = 130; ws[0] = 130;
    xs[1] = rbx + 28; ys[1] = by - 143 + 27; hs[1] = 40; ws[1] = 40;

    xs[2] = Renderer.logicalWidth - 154; ys[2] = by - 68 + 27; hs[2] = 40; ws[2] = 40;

    xs[4] = rbx + 46; ys[4] = 32; hs[4] = 50; ws[4] = 50;

    xs[7] = 20; ys[7] = 20; hs[7] = 30; ws[7] = 30;
    xs[6] = Renderer.logicalWidth / 2; ys[6] = Renderer.logicalHeight / 2;

    // Both sizes of slot 6 use logicalWidth, so the slot is square.
    hs[6] = Renderer.logicalWidth; ws[6] = Renderer.logicalWidth;

    this.keyState.setExtraKeyCodes(new int[] { 12, 7, 7, 17, 10, 16, 14, 0, 0, 0 });

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


  /**
   * Removes the actor by swapping the last live entry into its slot, so the order of sprites is
   * not kept. The search runs from the end and stops at the first match. An actor that is not in
   * the array leaves every field unchanged.
   */
  public final void removeActor(ProgressData m) {
    int i = this.spriteCount2 - 1;
    while (i >= 0) {
      if (m != this.sprites[i]) {
        i--; continue;
      }
      // A defeat is counted only for actors with flag bit 0x2 set and health at or below zero.
      // This check runs before the slot is reused.
      if ((m.typeFlags & 0x2) != 0 && m.health <= 0) {
        this.player.killCount++;
      }
      // move the last actor into the freed slot
      if (i >= 0 && i != this.spriteCount2 - 1) {
        // Moving the last entry into the freed slot keeps sprites[0..spriteCount2-1] packed with no
        // null gaps.
        this.sprites[i] = this.sprites[this.spriteCount2 - 1];
      }
      // Clearing the old last slot drops the duplicate reference left by the swap.
      this.sprites[this.spriteCount2 - 1] = null;
      this.spriteCount2--;
      // Set on every successful removal. Nothing is set when no actor matched.
      debugMode = true;

      break;
    }
  }


  public final void buildGameOverLayout() {
    this.keyState.setExtraKeyCodes(new int[] {
          12, 7, 7, 17, 10, 16, 13, 0, 0, 0 });

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    int by = Renderer.logicalHeight;
    int rbx = Renderer.logicalWidth - 83;

    xs[0] = 89; ys[0] = by - 100; hs[0] = 130; ws[0] = 130;
    xs[1] = rbx + 28; ys[1] = by - 143; hs[1] = 40; ws[1] = 40;
    xs[2] = Renderer.logicalWidth - 154; ys[2] = by - 68; hs[2] = 40; ws[2] = 40;
    xs[4] = rbx + 46; ys[4] = 32; hs[4] = 50; ws[4] = 50;
    xs[6] = Renderer.logicalWidth / 2; ys[6] = Renderer.logicalHeight / 2;
    hs[6] = Renderer.logicalWidth; ws[6] = Renderer.logicalWidth;

    xs[7] = Renderer.offsetX + Renderer.viewWidth - 40; ys[7] = Renderer.offsetY + 23;
    ws[7] = 40; hs[7] = 20;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
    this.needRedraw = true;
  }


  public final void buildStageLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 3; n++) {
      // (n << 6) + (n << 4) is n * 80, so the three cards sit at offsetX + 160, 240 and 320.
      xs[n + 1] = Renderer.offsetX + (n << 6) + (n << 4) + 160;
      ys[n + 1] = Renderer.offsetY + 51; ws[n + 1] = 45; hs[n + 1] = 60;
    }

    xs[7] = Renderer.offsetX + Renderer.viewWidth - 40; ys[7] = Renderer.offsetY + 23;
    ws[7] = 40; hs[7] = 40;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


  public final void updateCountdown() {
    // countdownState runs 0 → 1 → 2, with 10 as a separate state that returns to 0 once transition.update()
    // reports true. In state 0 the counter advances only while bestScores[0] is 0, and the state
    // changes once the counter passes 8, which happens on the 9th such tick.
    switch (this.countdownState) {

      case 0:
        if (this.bestScores[0] == 0) this.bestScores[1] = this.bestScores[1] + 1;
        if (this.bestScores[1] > 8) {
          this.countdownState = 1;
          this.bestScores[1] = 0;
          this.bestScores[0] = 0;
        }
        break;

      case 1:
        this.bestScores[1] = this.bestScores[1] + 1;
        if (getEnter()) {
          this.countdownState = 2;
        }
        break;

      case 2:
        // Leaving state 2 sets gameMode to 10. countdownState is not changed here.
        setState(1, true);
        this.gameMode = 10;
        break;
      case 10:
        if (this.transition.update()) this.countdownState = 0;
        break;
    }
  }


  public final void buildHelpLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    // Only the first five key codes are copied, and entries 5 to 9 stay 0.
    for (int i = 0; i < 5; ) { keys[i] = this.keyCodes[i]; i++; }
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 5; n++) {
      // The five rows are 58 apart, starting at y = 52, which places the last one at 284.
      xs[n + 1] = Renderer.viewWidth - 82; ys[n + 1] = 52 + n * 58;
      ws[n + 1] = 123; hs[n + 1] = 30;
    }

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


  public final void drawScene() {
    Sprite[] barrels = new Sprite[4];

    if (this.countdownState == 10) {
      this.transition.render();

      return;
    }
    this.graphics.fillRect(0, 0, this.graphics.viewWidth, this.graphics.viewHeight, 0);

    switch (this.countdownState) {

      case 0:
        // The returned value is stored in bestScores[0], and updateCountdown reads it to decide
        // whether the counter in bestScores[1] advances.
        this.bestScores[0] = this.graphics.drawWrappedText(GameDataLoader.message2, this.graphics.fontHeight, this.damageDealt, 0, this.dragStartY, this.graphics.viewHeight, (this.graphics.viewWidth - this.damageDealt) / 2, this.expGained + this.graphics.viewHeight, highlightColor, 1);

        // scroll faster while a key is held
        if (this.keyState.isDown(12) || this.keyState.isDown(23) || this.keyState.isDown(23) || this.keyState.isDown(23)) {
          // expGained falls every frame, which moves the text up. It falls by 9 while a key is
          // held and by 1 otherwise.
          this.expGained -= 9;
        } else {
          this.expGained--;
        }
        break;

      case 1:
        // Each setColorShift applies to the getImageVariant call after it, so the order of these
        // pairs sets which barrel gets which shift. barrels[3] is the plain image, and
        // barrels[0..2] get shifts of 30, 50 and 70.
        barrels[3] = SpriteCache.getImage(7);
        SpriteCache.setColorShift(70, 70, 70);
        barrels[2] = SpriteCache.getImageVariant(7, 4);
        SpriteCache.setColorShift(50, 50, 50);
        barrels[1] = SpriteCache.getImageVariant(7, 4);
        SpriteCache.setColorShift(30, 30, 30);
        barrels[0] = SpriteCache.getImageVariant(7, 4);

        // bestScores[1] goes up once per tick in state 1, so % 4 cycles through the four barrel
        // frames. The frame is anchored to the bottom-right corner using barrels[0]'s size.
        this.graphics.drawSpriteAt(barrels[this.bestScores[1] % 4], Renderer.viewWidth - barrels[0].getWidth(), Renderer.viewHeight - barrels[0].getHeight());
        break;
    }

  }


  public final void buildSelectLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    int cx = Renderer.offsetX + Renderer.viewWidth / 2;
    // Both buttons sit 31 below the view centre, a quarter of the view width to each side of it.
    int by = Renderer.offsetY + Renderer.viewHeight / 2 + 31;

    xs[1] = cx - Renderer.viewWidth / 4; ys[1] = by; ws[1] = 60; hs[1] = 60;

    xs[2] = cx + Renderer.viewWidth / 4; ys[2] = by; ws[2] = 60; hs[2] = 60;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }


    /**
     * 隊伍介面處理
     */
    public final boolean updatePartyMenu() {
        // With no leader there is no party to manage, so the screen reports itself finished
        // immediately.
        if (player.playerActor == null) {
            return true;
        }

        // partyMenuState is the sub-state of this screen: 0 category menu, 1 item list, 3 system menu, 4
        // system action, 10 help pages, 20 leaving, 30 zoom transition, 40 confirm prompt, 41
        // apply choice, 45 wait for message, 50 nested menu.
        switch (partyMenuState) {
            case 0:
                // Key 17 acts as cancel throughout; in the category menu it closes the whole
                // screen.
                if (!keyState.isJustPressed(17)) {
                    // Only the first four key codes map to menu rows; keyCodes[0..3] select rows 0
                    // to 3.
                    for (int i = 0; i < 4; i++) {
                        if (keyState.isJustPressed(keyCodes[i])) {
                            selectedRow = i;
                            attackCount = i;

                            // Row 2 opens the system menu, row 3 leaves, rows 0 and 1 list
                            // equipment or consumables.
                            if (i == 2) {
                                partyInfo[0] = i;

                                partyMenuState = 3;
                                buildResultLayout();

                            } else if (i != 3) {
                                stage = 0;
                                cursorX2 = 0;

                                // collect the items of the chosen category
                                for (int n = 0; n < player.itemCount; n++) {
                                    int[] row = player.items[n];
                                    int v = row[1];

                                    if ((sceneFlags[selectedRow] & v) != 0) {
                                        if ((v & 2) != 0) {
                                            if (row[2] > 0) {
                                                activeUnits[stage] = n;
                                                stage++;
                                            }
                                        } else {
                                            activeUnits[stage] = n;
                                            stage++;
                                        }
                                    }
                                }

                                // An empty category shows a one-line notice sized to its text plus
                                // 48 pixels of padding instead of entering the list state.
                                if (stage == 0) {
                                    textBuffer.delete(0, 32);

                                    if (selectedRow == 0) {
                                        textBuffer.append("沒有任何裝備");
                                    } else if (selectedRow == 1) {
                                        textBuffer.append("沒有任何道具");
                                    }

                                    messageBox.setup(textBuffer.toString() + "%Q", 0,
                                            Renderer.measureText(textBuffer.toString()) + 48, 72, 0L, 6);

                                    partyMenuState = 2;
                                    partyInfo[0] = selectedRow;
                                    bgmTrack = 0;

                                } else {
                                    partyInfo[0] = selectedRow;
                                    partyMenuState = 1;
                                    selectedRow = 0;
                                    attackCount = 0;

                                    // The list window shows at most four rows, so lives holds the
                                    // number of visible rows, capped at 4.
                                    if (stage > 4) {
                                        lives = 4;

                                    } else {
                                        lives = stage;
                                    }

                                    // partyInfo[3] is the scroll offset into activeUnits; the
                                    // visible row i refers to activeUnits[partyInfo[3] + i].
                                    partyInfo[3] = 0;
                                }

                            } else {
                                partyInfo[0] = i;

                                partyMenuState = 20;
                                setDelay(2);
                            }

                            buildMainLayout();
                            soundPlayer.playEffect(26);
                            zoom = 1.0F;
                            // Every choice first plays the zoom transition in state 30; the real
                            // target state is parked in countdown2 and restored when the zoom
                            // ends.
                            countdown2 = partyMenuState;
                            partyMenuState = 30;
                            return false;
                        }
                    }
                    return false;
                }
                partyMenuState = 20;
                setDelay(2);
                soundPlayer.playEffect(18);
                break;

            case 1:
                if (!keyState.isJustPressed(17)) {
                    if (stage != 0) {
                        // With four or more entries the cursor stays within rows 0 to 3 and the
                        // list scrolls instead; the offset is clamped to 0 through stage - 4, e.g.
                        // 7 entries allow offsets 0 to 3.
                        if (stage >= 4) {
                            int maxOffset = stage - 4;

                            // Cursor movement is locked while partyInfo[1] is nonzero, which is
                            // the case while a result message is pending.
                            if (partyInfo[1] == 0) {
                                if (keyState.isRepeatTriggered(11, gap)) {
                                    if (selectedRow <= 0) {
                                        selectedRow = 0;

                                        if (partyInfo[3] > 0) {
                                            partyInfo[3]--;

                                            if (partyInfo[3] == 0) {
                                                partyInfo[3] = 0;
                                            }

                                        } else {
                                            selectedRow = 0;
                                            partyInfo[3] = 0;
                                        }

                                    } else {
                                        selectedRow = selectedRow - 1;
                                    }
                                }

                                if (keyState.isRepeatTriggered(12, gap)) {
                                    if (selectedRow >= 3) {
                                        selectedRow = 3;
                                        partyInfo[3]++;

                                        if (partyInfo[3] >= maxOffset) {
                                            partyInfo[3] = maxOffset;
                                        }

                                    } else {
                                        selectedRow = selectedRow + 1;
                                    }
                                }
                            }

                        } else if (partyInfo[1] == 0) {
                            if (keyState.isRepeatTriggered(11, gap) && --selectedRow < 0) {
                                selectedRow = lives - 1;
                            }

                            if (keyState.isRepeatTriggered(12, gap) && ++selectedRow == lives) {
                                selectedRow = 0;
                            }
                        }

                        // Moving the cursor restarts the highlight animation so the new row blinks
                        // from its first frame.
                        if (keyState.isRepeatTriggered(11, gap) || keyState.isRepeatTriggered(12, gap)) {
                            cursorX2 = 0;

                            attackCount = selectedRow;
                            soundPlayer.playEffect(29);
                        }

                        for (int i = 0; i < 4; i++) {
                            if (keyState.isJustPressed(keyCodes[i])) {
                                // Direct row keys are ignored past the last entry when the list is
                                // shorter than four rows.
                                if (stage >= 4 || i <= stage - 1) {
                                    selectedRow = i;

                                    // The first press of a row key only moves the cursor; pressing
                                    // the same row again confirms it.
                                    if (i != attackCount) {
                                        attackCount = i;

                                        cursorX2 = 0;
                                        soundPlayer.playEffect(29);
                                        return false;
                                    }

                                    attackCount = i;

                                    // Categories 3 and above never open the confirm prompt.
                                    if (partyInfo[0] >= 3) {
                                        return false;
                                    }

                                    int index = activeUnits[partyInfo[3] + i];
                                    int flags = player.items[index][1];

                                    // Items with bit 0x2000, or already carrying one of the
                                    // equipped bits 0x10000, 0x20000, 0x80000 or 0x100000, do not
                                    // open the prompt.
                                    if ((flags & 0x2000) == 0) {
                                        if ((flags & 0x1B0000) == 0) {
                                            choice2 = 0;
                                            partyMenuState = 40;
                                            buildSelectLayout();
                                            soundPlayer.playEffect(27);
                                            choice2 = 0;
                                        }
                                        return false;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                }
                // Cancelling the list returns to the category menu with the cursor on the category
                // that was open.
                soundPlayer.playEffect(18);

                partyMenuState = 0;
                selectedRow = partyInfo[0];
                lives = 4;
                buildPauseLayout();
                break;

            case 3:
                if (!keyState.isJustPressed(17)) {
                    for (int i = 0; i < 3; i++) {
                        if (keyState.isJustPressed(keyCodes[i])) {
                            selectedRow = i;
                            partyMenuState = 4;
                            soundPlayer.playEffect(26);
                            return false;
                        }
                    }
                    return false;
                }
                soundPlayer.playEffect(18);
                partyMenuState = 0;
                selectedRow = partyInfo[0];
                lives = 4;
                buildPauseLayout();
                break;

            case 4:
                partyMenuState = 3;

                if (selectedRow == 0) {
                    openSettings();
                    partyMenuState = 50;

                } else if (selectedRow == 1) {
                    buildResultLayout();
                    partyMenuState = 10;

                    // Help text is paged by how many lines fit into 240 pixels; e.g. with a line
                    // height of 24 and 25 wrapped lines, 10 lines per page gives 3 pages after
                    // rounding up.
                    String text = statusText = DialogBox.readMessage(5);
                    cellWidth = 240 / Renderer.fontHeight;
                    int lines = Renderer.countTextLines(288, text);
                    pageCount = lines / cellWidth;

                    if (lines % cellWidth > 0) {
                        pageCount++;
                    }

                    helpText = new String[pageCount];

                    // Each page gets its own title with a page counter such as "<2/3>".
                    for (int page = 0; page < pageCount; page++) {
                        helpText[page] = TextBuilder.start("操作說明 <")
                                .append(page + 1).append("/").append(pageCount).append(">").toString();
                    }

                } else if (selectedRow == 2) {
                    setState(1, true);
                    gameMode = 10;
                    helpPage = 0;
                }
                break;

            case 10:
                // Any key press or holding key 5 advances a page; after the last page the help
                // closes back to the system menu.
                if (isKeyPressed() || keyState.hasAnyTrigger(5)) {
                    soundPlayer.playEffect(29);

                    pageIndex++;

                    if (pageIndex >= pageCount) {
                        pageIndex = 0;
                        partyMenuState = 3;
                    }
                }
                break;

            case 20:
                if (!consumeDelay()) {
                    applyEquipment();
                    return true;
                }
                break;

            case 30:
                // The zoom grows by 0.08 per frame, so 1.0 reaches 1.2 after three frames before
                // snapping back.
                zoom += 0.08F;

                if (zoom >= 1.2F) {
                    zoom = 1.0F;
                    partyMenuState = countdown2;
                }
                break;

            case 40:
                // handleChoice receives the category plus one; state 41 runs only after the prompt
                // has been answered.
                if (handleChoice(partyInfo[0] + 1)) {
                    partyMenuState = 41;
                }
                break;

            case 41:
                // choice2 0 applies the item; any other answer skips straight to the message wait
                // with nothing changed.
                if (choice2 == 0) {
                    textBuffer.delete(0, 32);

                    int index = activeUnits[selectedRow + partyInfo[3]];
                    int type = partyInfo[0];

                    applied:
                    {
                        if (type == 0) {
                            // equip the selected item unless it is already worn
                            if ((player.weaponIndex != index || (player.items[index][1] & 0x10000) == 0)
                                    && (player.armorIndex != index || (player.items[index][1] & 0x20000) == 0)
                                    && (player.accessoryIndex != index || (player.items[index][1] & 0x80000) == 0)
                                    && (player.charmIndex != index || (player.items[index][1] & 0x100000) == 0)) {

                                int flag = player.items[index][1];

                                // The slot is chosen by an exact flag value of 1, 2, 8 or 16, so
                                // an item whose flag word carries any other bit matches no slot
                                // and leaves only an empty message.
                                if (flag == 1) {
                                    // A negative slot index means nothing is equipped; it is first
                                    // pointed at the new item so the following clear always has a
                                    // valid row to touch.
                                    if (player.weaponIndex < 0) {
                                        player.weaponIndex = (byte) index;
                                    }

                                    int id = player.items[index][0];
                                    player.weaponId = (byte) id;
                                    // The equipped bit is removed from the previously worn item
                                    // before it is set on the new one, so at most one item per
                                    // slot carries the bit.
                                    player.items[player.weaponIndex][1] &= ~0x10000;

                                    textBuffer.append(GameDataLoader.messages6[id]).append("已裝備");

                                    player.items[index][1] |= 0x10000;
                                    player.weaponIndex = (byte) index;

                                    int[] row = player.items[player.weaponIndex];
                                    int bonus = row[3];
                                    short stat = GameDataLoader.itemData[row[0]][5];

                                    // The slot's attack bonus is recomputed from the item's table stat
                                    // and its own bonus in row[3]; findLevelData writes the result to
                                    // resultBuffer[1].
                                    findLevelData(resultBuffer, stat, bonus);
                                    player.attackBonus = (short) resultBuffer[1];

                                } else if (flag == 2) {
                                    if (player.armorIndex < 0) {
                                        player.armorIndex = (byte) index;
                                    }

                                    int id = player.items[index][0];
                                    player.armorId = (byte) id;
                                    player.items[player.armorIndex][1] &= ~0x20000;

                                    textBuffer.append(GameDataLoader.messages6[id]).append("已裝備");

                                    player.items[index][1] |= 0x20000;
                                    player.armorIndex = (byte) index;

                                    int[] row = player.items[player.armorIndex];
                                    int bonus = row[3];
                                    short stat = GameDataLoader.itemData[row[0]][5];

                                    findLevelData(resultBuffer, stat, bonus);
                                    player.defenseBonus = (short) resultBuffer[1];

                                } else if (flag == 8) {
                                    if (player.accessoryIndex < 0) {
                                        player.accessoryIndex = (byte) index;
                                    }

                                    int id = player.items[index][0];
                                    player.accessoryId = (byte) id;
                                    player.items[player.accessoryIndex][1] &= ~0x80000;

                                    textBuffer.append(GameDataLoader.messages6[id]).append("已裝備");

                                    player.items[index][1] |= 0x80000;
                                    player.accessoryIndex = (byte) index;

                                } else if (flag == 16) {
                                    if (player.charmIndex < 0) {
                                        player.charmIndex = (byte) index;
                                    }

                                    int id = player.items[index][0];
                                    player.charmId = (byte) id;
                                    player.items[player.charmIndex][1] &= ~0x100000;

                                    textBuffer.append(GameDataLoader.messages6[id]).append("已裝備");

                                    player.items[index][1] |= 0x100000;
                                    player.charmIndex = (byte) index;
                                }

                            } else {
                                textBuffer.append("此物品已裝備");
                            }

                        } else if (type == 1) {
                            int itemId = player.items[index][0];

                            // Bit 0x8000 in the item table marks items that cannot be used from
                            // this menu.
                            if ((GameDataLoader.itemData[itemId][0] & 0x8000) == 0) {
                                textBuffer.append(GameDataLoader.messages7[itemId]);

                                short[] entry = GameDataLoader.itemData[player.items[index][0]];
                                short effect = entry[3];
                                short amount = entry[4];

                                if (effect == 1) {
                                    ProgressData leader = player.playerActor;
                                    short hp = leader.health;
                                    short maxHp = leader.maxHealth;

                                    // Healing adds a percentage of the maximum and is clamped to
                                    // the maximum; the short casts assume the result fits into 16
                                    // bits.
                                    if ((leader.health = (short) TextBuilder.addPercent(maxHp, amount, 100, hp)) > maxHp) {
                                        leader.health = maxHp;
                                    }
                                }

                                if (effect == 2) {
                                    ProgressData leader = player.playerActor;
                                    short mp = leader.energy;
                                    short maxMp = leader.maxEnergy;

                                    if ((leader.energy = (short) TextBuilder.addPercent(maxMp, amount, 100, mp)) > maxMp) {
                                        leader.energy = maxMp;
                                    }
                                }

                                if (effect == 3) {
                                    ProgressData leader = player.playerActor;
                                    short hp = leader.health;
                                    short maxHp = leader.maxHealth;
                                    short newHp = leader.health = (short) TextBuilder.addPercent(maxHp, amount, 100, hp);
                                    short mp = leader.energy;
                                    short maxMp = leader.maxEnergy;
                                    // The mixed restore passes the maximum and the amount in the
                                    // opposite order to the HP call.
                                    short newMp = leader.energy = (short) TextBuilder.addPercent(amount, maxMp, 100, mp);

                                    if (newHp > maxHp) {
                                        leader.health = maxHp;
                                    }

                                    if (newMp > maxMp) {
                                        leader.energy = maxMp;
                                    }

                                } else if (effect == 4) {
                                    adjustStat(0, amount, player.playerActor);

                                } else if (effect == 5) {
                                    adjustStat(1, amount, player.playerActor);

                                } else if (effect == 6) {
                                    byte level = player.level;

                                    // Level 20 is the cap; the item is then not consumed because
                                    // the break skips the count update below.
                                    if (level >= 20) {
                                        textBuffer.delete(0, 32);
                                        textBuffer.append("已達最高等級");
                                        break applied;
                                    }

                                    player.nextExp = GameDataLoader.skillData[level + 1][0];

                                    stepAnimation(0);
                                }

                                // consume one of the used item
                                int id = activeUnits[selectedRow + partyInfo[3]];
                                bonusTimes[0] = id;

                                int[] row = player.items[id];
                                int count = row[2];

                                // A stack above one loses one unit; the last unit removes the row,
                                // and the cursor and scroll reset because later indices shift.
                                if (count > 1) {
                                    row[2] = count - 1;
                                } else {
                                    removeBoardRow(id);
                                    selectedRow = 0;
                                    partyInfo[3] = 0;
                                }

                                stage = 0;

                                // The consumable list is rebuilt after use since removing a row
                                // changes every later index in activeUnits.
                                for (int i = 0; i < player.itemCount; i++) {
                                    if ((player.items[i][1] & sceneFlags[1]) != 0) {
                                        activeUnits[stage] = i;
                                        stage++;
                                    }
                                }

                                if (stage > 4) {
                                    lives = 5;
                                } else {
                                    lives = stage;
                                }

                            } else {
                                textBuffer.append("目前無法使用");
                            }
                        }
                    }

                    // Category 2 produces no message box; partyInfo[1] records which follow-up the
                    // message wait expects.
                    if (partyInfo[0] == 2) {
                        partyInfo[1] = 3;
                    } else {
                        int width = Renderer.measureText(textBuffer.toString());

                        messageBox.fillColor = DialogBox.palettePrimary[4];
                        messageBox.strokeColor = DialogBox.paletteSecondary[4];

                        // The message is centred vertically: screenHeight2 - 72 halved, e.g. 480
                        // gives a top of 204.
                        messageBox.setup(textBuffer.toString() + "%Q%Q",
                                screenHeight2 - 72 >> 1, width + 48, 72,
                                30L, 139266);

                        partyInfo[1] = 2;
                    }

                } else {
                    partyInfo[1] = 0;
                }

                partyMenuState = 45;
                break;

            case 45:
                // Flag 0x1000000 signals the message box has finished; until then it keeps
                // updating each frame before returning to the list.
                if ((messageBox.flags & 0x1000000) != 0) {
                    messageBox.finish();

                    choice2 = 0;
                    partyInfo[1] = 0;
                    partyMenuState = 1;

                    buildMainLayout();

                } else {
                    messageBox.update();
                }
                break;

            case 50:
                if (updateMenuState()) {
                    partyMenuState = 3;

                    buildMainLayout();
                }
                break;
        }

        return false;
    }


    public final void drawShop() {
        // Nothing is drawn until a leader exists, because the status and list code reads it.
        if (this.player.playerActor == null) {
            return;
        }
        int state = this.partyMenuState;
        if (state == 45) {
            messageBox.draw();
            return;
        }
        if (state >= 40 && state < 45) {
            // This centres a 336 by 192 panel. For example, a 480-wide view gives x = 72.
            drawTiledFrame(133, (Renderer.viewWidth - 336) / 2, (Renderer.viewHeight - 192) / 2, 14, 8);
            if (this.partyInfo[0] > 0) {
                SpriteCache.drawSprite(2, 14, 172, 100);
            } else {
                SpriteCache.drawSprite(2, 13, 172, 100);
            }
            if (keyState.isDown(7)) {
                Sprite button = SpriteCache.getImage(42);
                Renderer.drawSpriteScaled(button, 81, 144, 1.2F, 1.2F);
            } else {
                Sprite button = SpriteCache.getImage(41);
                graphics.drawSpriteAt(button, 81, 144);
            }
            if (keyState.isDown(8)) {
                Sprite button = SpriteCache.getImage(38);
                Renderer.drawSpriteScaled(button, 297, 144, 1.2F, 1.2F);
            } else {
                Sprite button = SpriteCache.getImage(37);
                graphics.drawSpriteAt(button, 297, 144);
            }
            return;
        }
        if (state == 50) {
            drawVolumeMenu();
            return;
        }
        clearScreen();
        // The slide-in advances by one step per frame until it reaches an eighth of sprite 129's
        // height, then stops.
        int slideMax = SpriteCache.getImage(129).getHeight() / 8;
        int slide = this.animStep;
        if (slide < slideMax) {
            this.animStep = slide + 1;
        }
        if (this.partyMenuState == 0) {
            drawCursor(16, this.selectedRow * 48 + 85, 0);
        } else {
            drawCursor(16, this.partyInfo[0] * 48 + 85, 0);
        }
        Sprite tabs = SpriteCache.getImage(132);
        int[] tabRows = {0, 1, 4, 5};
        // In state 0 the active tab is highlighted. In the sub-states, the open category is
        // highlighted and the other tabs are drawn dimmed.
        int highlighted = this.partyMenuState == 0 ? attackCount : this.partyInfo[0];
        for (int tab = 0; tab < 4; tab++) {
            if (tab == highlighted) {
                float scale = this.zoom;
                float pivotX = tabs.getWidth() / 2 + 45;
                int tabY = tab * 48 + 70;
                // Scaling pivots on the tab's centre, 15 pixels below its top edge, so the
                // enlarged tab grows in place.
                Renderer.pushScale(scale, scale, pivotX, tabY + 15);
                tabs = SpriteCache.getImage(132);
                graphics.drawSpriteRect(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tabY);
                Renderer.restoreCanvas();
            } else if (this.partyMenuState == 0) {
                tabs = SpriteCache.getImage(132);
                graphics.drawSpriteRect(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tab * 48 + 70);
            } else {
                SpriteCache.setColorShift(50, 50, 50);
                tabs = SpriteCache.getImageVariant(132, 4);
                graphics.drawSpriteRect(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tab * 48 + 70);
            }
        }
        int mode = this.partyMenuState;
        // Mode 0 and mode 30 both fall out of this block to draw the status panel below. Any mode
        // not handled here skips it.
        content: {
            if (mode != 0) {
                if (mode == 1) {
                    drawTiledFrame(133, 119, 59, 14, 8);
                    // The cursor is capped at 4 when the item list opens.
                    if (this.selectedRow > 4) {
                        this.selectedRow = 4;
                    }
                    int count = this.stage;
                    // The scroll track and arrows appear only when there are at least 4 items.
                    if (count >= 4) {
                        int pageCount = count / 4;
                        Sprite track = SpriteCache.getImage(54);
                        int trackX = Renderer.viewWidth - 62 + 9;
                        for (int row = 0; row < 8; row++) {
                            graphics.drawSpriteAt(track, trackX, track.getHeight() * row + 94);
                        }
                        Sprite upArrow = SpriteCache.getImage(50);
                        int upX = Renderer.viewWidth - 60;
                        if (keyState.isDown(11)) {
                            Sprite upPressed = SpriteCache.getImage(51);
                            float pivotX = upPressed.getWidth() / 2 + upX;
                            float pivotY = upPressed.getHeight() / 2 + 79;
                            Renderer.pushScale(1.2F, 1.2F, pivotX, pivotY);
                            graphics.drawSpriteAt(upPressed, upX, 79);
                            Renderer.restoreCanvas();
                        } else {
                            // (frameCounter & 2) >> 1 is 0 or 1 and flips every 2 frames, so the
                            // idle arrow bobs by one pixel.
                            graphics.drawSpriteAt(upArrow, upX, ((frameCounter & 2) >> 1) + 79);
                        }
                        Sprite downArrow = SpriteCache.getImage(52);
                        int downX = Renderer.viewWidth - 60;
                        if (keyState.isDown(12)) {
                            Sprite downPressed = SpriteCache.getImage(53);
                            float pivotX = downPressed.getWidth() / 2 + downX;
                            float pivotY = downPressed.getHeight() / 2 + 213;
                            Renderer.pushScale(1.2F, 1.2F, pivotX, pivotY);
                            graphics.drawSpriteAt(downPressed, downX, 213);
                            Renderer.restoreCanvas();
                        } else {
                            graphics.drawSpriteAt(downArrow, downX, ((frameCounter & 2) >> 1) + 213);
                        }
                    }
                    int visible = this.stage;
                    // At most 4 rows are drawn. Fewer are drawn when the list is shorter, and none
                    // when it is empty.
                    if (visible - 4 >= 0) {
                        visible = 4;
                    }
                    for (int row = 0; row < visible; row++) {
                        int[] indices = this.activeUnits;
                        int[] params = this.partyInfo;
                        int item = indices[params[3] + row];
                        // The highlighted frame is chosen from the 0x1b0000 bits only in category
                        // 0. Other categories always use the plain frame.
                        if (params[0] <= 0) {
                            if ((this.player.items[item][1] & 0x1b0000) != 0) {
                                Sprite frame = SpriteCache.getImage(185);
                                graphics.drawSpriteRect(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                            } else {
                                Sprite frame = SpriteCache.getImage(184);
                                graphics.drawSpriteRect(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                            }
                        } else {
                            Sprite frame = SpriteCache.getImage(184);
                            graphics.drawSpriteRect(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                        }
                        int category = this.partyInfo[0];
                        if (category != 0) {
                            if (category == 2) {
                                int[] entry = this.player.items[item];
                                if ((entry[1] & 0x2000) != 0 && entry[2] == 0) {
                                    SpriteCache.drawSprite(3, 19, 149, row * 45 + 75);
                                }
                            }
                        } else {
                            int[] entry = this.player.items[item];
                            if ((entry[1] & 0x1b) != 0) {
                                int amount = entry[3];
                                Sprite badge;
                                // A count badge with a number is shown while the stored amount is
                                // below the table limit in column 4. At the limit, the other badge
                                // is shown with no number.
                                if (amount < GameDataLoader.itemData[entry[0]][4]) {
                                    badge = SpriteCache.getImage(173);
                                    drawDigits(385, row * 45 + 83, amount, 0, 0, 1);
                                } else {
                                    badge = SpriteCache.getImage(174);
                                }
                                graphics.drawSpriteAt(badge, 355, row * 45 + 85);
                            }
                        }
                        short icon = GameDataLoader.itemData[this.player.items[item][0]][2];
                        SpriteCache.drawSprite(3, icon, 149, row * 45 + 75);
                    }
                    if (this.stage > 0) {
                        // The cursor is drawn only when at least one item is listed.
                        drawCursor(108, this.selectedRow * 45 + 80, 1);
                    }
                    int[] params = this.partyInfo;
                    if (params[1] != 0) {
                        break content;
                    }
                    // The item under the cursor is at selectedRow plus partyInfo[3], because
                    // partyInfo[3] is the list index of the first visible row. The sum must stay
                    // inside activeUnits.
                    int type = this.player.items[this.activeUnits[this.selectedRow + params[3]]][0];
                    // Types below 41 only change the description for 1, 11, 21 and 31. Every other
                    // type leaves the old text in place.
                    if (type < 41) {
                        if (type != 1) {
                            if (type != 11) {
                                if (type != 21) {
                                    if (type == 31) {
                                        this.hintText = GameDataLoader.messages14[0];
                                    }
                                } else {
                                    this.hintText = GameDataLoader.messages13[0];
                                }
                            } else {
                                this.hintText = GameDataLoader.messages12[0];
                            }
                        } else {
                            this.hintText = GameDataLoader.messages11[0];
                        }
                    } else if (type > 40 && type < 51) {
                        // Types 41 to 50 index their table by type % 40, so 41 maps to 1 and 50
                        // maps to 10. The table needs at least 11 entries.
                        this.hintText = GameDataLoader.messages15[type % 40];
                    } else if (type > 50 && type < 61) {
                        // Types 51 to 60 use type % 50 in the same way, so 60 maps to 10.
                        this.hintText = GameDataLoader.messages16[type % 50];
                    } else if (type > 60 && type < 81) {
                        // This range uses % 61 instead, so 61 maps to 0 and 80 maps to 19. Any
                        // other type keeps the previous description.
                        this.hintText = GameDataLoader.messages17[type % 61];
                    }
                    // Scroll the description across the bottom of the screen.
                    int textWidth = Renderer.measureText(this.hintText);
                    // The marquee moves 6 pixels per frame and restarts once the text has fully
                    // left the screen. For example, with a view width of 480 and text 200 wide, it
                    // resets when the offset reaches 680, about 114 frames later.
                    int offset = cursorX2 += 6;
                    int viewWidth = Renderer.viewWidth;
                    if (offset >= textWidth + viewWidth) {
                        cursorX2 = 0;
                    }
                    int textX = viewWidth - cursorX2;
                    int textY = Renderer.viewHeight - 72 + 24;
                    Renderer.drawTextShadow(this.hintText, textX, textY, Renderer.makeColor(255, 255, 255), 0);
                    // This marks the item under the cursor as seen by setting field 2 to 1. That
                    // is what stops the marker drawn for category 2 entries whose field 2 is still
                    // 0.
                    this.player.items[this.activeUnits[this.selectedRow + this.partyInfo[3]]][2] = 1;
                    break content;
                }
                if (mode == 2) {
                    messageBox.draw();
                    DialogBox box = messageBox;
                    // Once the dialog sets flag 0x4000000 (page full) or 0x10000000 (text ended), the
                    // menu waits more than 10 more frames before closing. It then returns to state 0
                    // with the cursor on the category that was open.
                    if ((box.flags & 0x14000000) != 0 && ++bgmTrack > 10) {
                        box.finish();
                        this.partyMenuState = 0;
                        this.selectedRow = this.partyInfo[0];
                        this.lives = 4;
                        buildPauseLayout();
                    }
                    break content;
                }
                if (mode == 3 || mode == 4) {
                    drawTiledFrame(133, 119, 39, 13, 11);
                    for (int row = 0; row < 3; row++) {
                        Sprite option = SpriteCache.getImage(row + 60);
                        if (keyState.isDown(row + 7)) {
                            Renderer.drawSpriteScaled(option, 179, row * 45 + 75, 1.2F, 1.2F);
                        } else {
                            graphics.drawSpriteAt(option, 179, row * 45 + 75);
                        }
                    }
                    break content;
                }
                if (mode == 10) {
                    // Subtraction binds tighter than the shift, so this is (width - 336) / 2.
                    int boxX = Renderer.viewWidth - 336 >> 1;
                    int boxY = Renderer.viewHeight - 288 >> 1;
                    DialogBox.drawFrame(boxX, boxY, 14, 12, 2);
                    int lines = cellWidth;
                    int page = pageIndex;
                    // The first help line shown is lines per page times the page index. For
                    // example, 6 lines per page on page 2 starts at line 12.
                    this.effectCount2 = lines * page;
                    int textX = boxX + 24;
                    int textY = boxY + 14;
                    String title = helpText[page];
                    int titleColor = Renderer.makeColor(245, 98, 138);
                    Renderer.drawTextOutline(title, textX, textY, titleColor, Renderer.makeColor(92, 0, 43));
                    int effectColor = Renderer.makeColor(119, 0, 0);
                    // The text effect settings are static and stay set for later text calls.
                    Renderer.outlineStyle = 3;
                    Renderer.outlineColor = effectColor;
                    int lineHeight = Renderer.fontHeight;
                    Renderer.drawWrappedText(this.statusText, lineHeight - 1, 288, this.effectCount2, cellWidth, screenHeight2,
                            textX, textY + 3 + lineHeight, Renderer.makeColor(248, 174, 0), 0);
                    break content;
                }
                // Modes with no branch of their own leave the content area empty.
                if (mode != 30) {
                    break content;
                }
            }
            ProgressData leader = this.player.playerActor;
            drawTiledFrame(133, 119, 39, 13, 11);
            SpriteCache.drawSprite(2, 4, 145, 59);
            Sprite portrait = SpriteCache.getImage(64);
            graphics.drawSpriteAt(portrait, 145, 125);
            SpriteCache.drawSprite(2, 6, 213, 59);
            drawDigits(319, 63, this.player.level, 0, 0, 2);
            SpriteCache.drawSprite(2, 7, 213, 99);
            drawDigits(305, 103, this.player.playerActor.health, 0, 0, 2);
            Sprite hpSlash = SpriteCache.getImage(169);
            graphics.drawSpriteFrame(hpSlash, 13, 12, 18, 319, 103);
            drawDigits(369, 103, this.player.playerActor.maxHealth, 0, 0, 2);
            SpriteCache.drawSprite(2, 8, 213, 139);
            drawDigits(305, 143, this.player.playerActor.energy, 0, 0, 2);
            Sprite mpSlash = SpriteCache.getImage(169);
            graphics.drawSpriteFrame(mpSlash, 13, 12, 18, 319, 143);
            drawDigits(369, 143, this.player.playerActor.maxEnergy, 0, 0, 2);
            SpriteCache.drawSprite(2, 9, 213, 179);
            SaveData attacker = this.player;
            drawDigits(319, 183, attacker.attack + attacker.attackBonus, 0, 0, 2);
            SpriteCache.drawSprite(2, 10, 213, 219);
            SaveData defender = this.player;
            drawDigits(319, 223, defender.defense + defender.defenseBonus, 0, 0, 2);
            SpriteCache.drawSprite(2, 11, 149, 259);
            drawDigits(275, 263, this.player.gold, 0, 0, 1);
            SpriteCache.drawSprite(2, 12, 229, 292);
            drawProgress(this.player.exp, 339, 294, 44, 1, 0);
        }
        int current = this.partyMenuState;
        // The status strip is drawn for every state below 10 and for state 30.
        if (current < 10 || current == 30) {
            drawInfoPanel(this.player, 105, 0, false);
        }
        Sprite backButton = SpriteCache.getImage(112);
        // The back button is drawn enlarged while pressed and always in state 20.
        if (!keyState.isDown(13) && this.partyMenuState != 20) {
            graphics.drawSpriteAt(backButton, Renderer.viewWidth - 60, 6);
        } else {
            int buttonLeft = Renderer.viewWidth - 60;
            Renderer.drawSpriteScaled(backButton, buttonLeft, 6, 1.2F, 1.2F);
        }
    }


    /**
     * Draws a part, its attachments and its child chain. Attachments and the child are drawn
     * before the part itself, so the part ends up on top.
     */
    public final void drawSpritePart(AnimState part, int x, int y, int effect, int palette) {
        if (part == null) {
            return;
        }
        if ((part.flags & 0x400) != 0) {
            TileMap view = tileMap;
            int offsetX = 0 - view.cameraX;
            int offsetY = 0 - view.cameraY;
            // This scans all 64 attachment slots, so the array must hold at least 64 entries.
            for (int index = 63; index >= 0; index--) {
                PairState attachment = afterImages[index];
                if (attachment != null && attachment.source == part) {
                    // Attachments are placed at their own world position minus the camera scroll.
                    // They ignore the x and y passed in.
                    int attachedX = attachment.x + offsetX;
                    int attachedY = attachment.y + offsetY;
                    AnimState attached = attachment.snapshot;
                    // Clearing the attached part's flags means it will not draw its own
                    // attachments, which keeps this recursion to one level.
                    attached.flags = 0;
                    drawSpritePart(attached, attachedX, attachedY, 1, 4);
                }
            }
        }
        AnimState child = part.child;
        if (child != null) {
            // Child offsets add up along the chain, and the child inherits the same effect and
            // palette.
            drawSpritePart(child, x + child.originX, y + child.originY, effect, palette);
        }
        int green;
        int red;
        int blue;
        // Effect bits 1 and 4 take a tint from colorTable[palette - 1]. Palette 0 turns the effect
        // off.
        if ((effect & 5) != 0) {
            if (palette != 0) {
                int[] tint = colorTable[palette - 1];
                red = tint[0];
                green = tint[1];
                blue = tint[2];
            } else {
                effect = 0;
                blue = 0;
                red = 0;
                green = 0;
            }
        } else {
            blue = 0;
            red = 0;
            green = 0;
        }
        // The tint is set on every call, so a tint left by an earlier part does not leak into this
        // one.
        SpriteCache.setColorShift(red, green, blue);
        // Effect bits 2 and 8 switch to the part's palette. With palette 0 the effect is cleared
        // instead.
        if ((effect & 0xa) != 0) {
            if (palette == 0) {
                effect = 0;
            } else {
                SpriteCache.colorReplaceTable = GameDataLoader.colorPairs[palette];
            }
        }
        short imageId = part.imageId;
        // Ids above 1000 are animations numbered from 1000, so 1005 draws animation 5.
        if (imageId > 1000) {
            SpriteCache.drawSpriteSet(imageId - 1000, part.frameIndex, x + part.offsetX, y + part.offsetY, part.direction, effect, palette);
        } else {
            short flags = part.flags;
            // Flag 8 means the part carries its own source rectangle.
            if ((flags & 8) != 0) {
                SpriteCache.drawImageAt(imageId, part.srcX, part.srcY, part.frameWidth, part.frameHeight,
                        x + part.offsetX, y + part.offsetY, part.direction, effect);
                return;
            }
            // Without flag 2, the frame is handed to drawFrame to locate.
            if ((flags & 2) == 0) {
                SpriteCache.drawImage(imageId, part.frameIndex, part.frameWidth, part.frameHeight,
                        x + part.offsetX, y + part.offsetY, part.direction, effect);
            } else {
                // With flag 2, frames are stacked vertically. For example, frame 3 at height 32
                // starts at source y = 96.
                short frame = part.frameIndex;
                short height = part.frameHeight;
                short width = part.frameWidth;
                SpriteCache.drawImageAt(imageId, 0, frame * height, width, height,
                        x + part.offsetX, y + part.offsetY, part.direction, effect);
            }
        }
    }


    public final void drawResultScreen() {
        // The result screen is drawn only from effectTick 50 upward; below that, only the effect
        // layer renders.
        if (this.effectTick >= 50) {
            int w = Renderer.viewWidth;
            int h = Renderer.viewHeight;
            Renderer.fillRect(0, 0, w, h, 0);
            String[] numStrings = new String[]{"新手", "頂尖", "賞金", "嗜血", "神速", "魔獸"};
            String[] labels = new String[]{"LEVEL", "KILL", "GOLD", "TIME"};
            // effectPhase indexes a six-entry array, so it must stay in 0 to 5 or this throws.
            String titleText = numStrings[this.effectPhase] + "獵人";

            // Centres the title inside a 96-pixel-wide box whose left edge is at x=70; the
            // vertical centring uses a 36-pixel box starting at y=7.
            int x = ((96 - Renderer.measureText(titleText)) / 2) + 70;
            int y = ((36 - Renderer.fontHeight) / 2) + 7;

            drawFrame(12, 56, 13, 11);
            DialogBox.drawFrame(70, 7, 8, 3, 0);

            int fgColor = Renderer.makeColor(255, 192, 0);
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

        transition.render();
    }


    public final void drawStatusIcon(int ox, int oy, int iconIndex) {
        // Bit 2 of frameCounter shifts the icon 2 pixels right (0 or 2).
        int cameraOffset = ((frameCounter & 4) >> 2) * 2;
        int drawX = ox + cameraOffset;
        int drawY = oy;

        if (iconIndex == 0) {
            graphics.drawSpriteAt(SpriteCache.getImage(130), drawX, drawY);
        } else if (iconIndex == 1) {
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


    public final void clearEffects() {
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

	public final void stepEffects() {

		if (effectCount <= 0)
			return;

		ScriptState[] eqs = effects;
		final int vc = effectCount;

		// Walks backwards so effects appended by addEvent during this pass sit past vc and are not
		// updated until the next frame.
		for (int effIdx = vc - 1; effIdx >= 0; effIdx--) {
			ScriptState eq = eqs[effIdx];

			// lifetime drops by one each frame; cases that add it back (3, 12, 18, 20, 22) keep their
			// effect alive until they set lifetime to -1 themselves.
			eq.lifetime--;
			int attackType = eq.flags & 0x1f;

			// 当たり判定の矩形がある場合のヒット判定
			if ((eq.hitLeft != 0) || (eq.hitTop != 0) || (eq.hitRight != 0) || (eq.hitBottom != 0)) {
				if ((eq.flags & 0x200) != 0) {
					int sprHitOffs1y = eq.hitLeft + eq.x;
					int sprHitOffs1x = eq.hitTop + eq.y;
					int sprHitOffs2y = eq.hitRight + eq.x;
					int sprHitOffs2x = eq.hitBottom + eq.y;
					int hitIdx = -1;

					// Takes the highest-index sprite that passes the flag filter and overlaps the
					// box; only one sprite can be hit per effect per frame.
					for (int i = spriteCount2 - 1; i >= 0; i--) {
						ProgressData sprPtr = sprites[i];
						if (((sprPtr.statusFlags & 0x1000000L) != 0) && ((sprPtr.statusFlags & 0x90000L) == 0) && ((sprPtr.stateFlags & 0xb00000L) == 0) && ((sprPtr.typeFlags & 25) == 0) && (((sprPtr.typeFlags & 4) == 0) || ((sprPtr.typeFlags & 8192) != 0))) {
							if (intersects(sprHitOffs1y, sprHitOffs1x, sprHitOffs2y, sprHitOffs2x, sprPtr)) {
								hitIdx = i;
								break;
							}
						}
					}

					// A sprite with typeFlags bit 4 is skipped when attrFlags bit 2 is clear, so
					// that hit is discarded and no damage or spark follows.
					if (hitIdx >= 0) {
						ProgressData hitted2 = sprites[hitIdx];
						if (((hitted2.typeFlags & 4) != 0) && ((hitted2.attrFlags & 2) == 0)) {
							hitIdx = -1;
						}
					}

					if (hitIdx >= 0) {
						ProgressData hitted = sprites[hitIdx];
						// Without flag 0x100000 the effect is spent on its first hit; with it, it
						// passes through and can hit again on later frames.
						if ((eq.flags & 0x100000) == 0) {
							// 攻撃したので消滅
							eq.lifetime = -1;
						}
						if ((hitted.attrFlags & 0x20) != 0) {
							short x105 = eq.owner.facing;
							int xx1 = eq.x;
							int xx2 = eq.y - (eq.subScript.hitHeight / 2);

							drawSprite(eq.owner, 102, 0, 22, xx1, xx2, (byte) 20);
							if ((eq.subScript.flags & 0x200) != 0) {
								drawSprite(eq.owner, eq.subScript.eventId, eq.subScript.eventParam, 22, xx1, xx2, (byte) 10);
							}
						}
						else if ((eq.flags & 0x400) != 0) {
							// 0x400 の場合はダメージを与えない
						} else {
							int val105 = computeDamage(eq.owner, hitted);
							if ((hitted.attrFlags & 0x20) != 0)
								val105 = 0;
							if (((hitted.defenseFlags & 2) != 0) && ((hitted.stateFlags & 0x10000) != 0))
								val105 = 0;

							if (((hitted.attrFlags & 0x10000000) == 0) && (val105 > 0)) {
								short u18 = hitted.facing;
								int val102 = clipHorizontal(hitted, (u18 == 0) ? GameDataLoader.settingBytes[27] : -GameDataLoader.settingBytes[27]);
								hitted.posX += val102;
							}
							if ((hitted.typeFlags & 4) != 0) {
								moveSprite(hitted, -val105, false);
							} else {
								moveSprite(hitted, -val105, true);
							}

							// Hit reaction is applied only when defenseFlags has neither low bit set or
							// health has reached zero or below.
							if (((hitted.defenseFlags & 3) == 0) || (hitted.health <= 0)) {
								if ((hitted.attrFlags & 16) != 0)
									player.linkedActor.stateFlags |= 0x84800000L;
								if ((hitted.attrFlags & 1) != 0) {
									hitted.stateFlags &= 0xeffffffeL;
									hitted.statusFlags &= 4294963199L;
									hitted.hitTimer = 0;
									if ((hitted.stateFlags & 0x40000000) != 0) {
										hitted.stateFlags &= 0xbfffffffL;
										player.actionCounter = 0;
									}
								}
								hitted.stateFlags |= 0x84800000L;
								hitted.stateTimer = 8;
							}
							// With stateFlags bit 0x10000 set, the hit animation is only forced
							// under the same defenseFlags/health condition used above.
							if ((hitted.stateFlags & 65536) == 0) {
								hitted.animState.sequence = 8 + (hitted.facing & 1);
							} else {
								if ((hitted.attrFlags & 16) != 0) {
									player.linkedActor.animState.sequence = 8 + (hitted.facing & 1);
								}
								if (((hitted.defenseFlags & 3) == 0) || (hitted.health <= 0)) {
									hitted.animState.sequence = 8 + (hitted.facing & 1);
								}
							}

							{
								short x105 = eq.owner.facing;
								int xx1 = eq.x;
								int xx2 = eq.y - (eq.subScript.hitHeight / 2);

								drawSprite(eq.owner, 102, 0, 22, xx1, xx2, (byte) 20);
								if ((eq.subScript.flags & 0x200) != 0) {
									drawSprite(eq.owner, eq.subScript.eventId, eq.subScript.eventParam, 22, xx1, xx2, (byte) 10);
								}
							}
						}
					}
				}
			}

			if (eq.lifetime > 0) {
				switch (attackType) {
				case 1:
				{
					ProgressData rotator = eq.owner;
					eq.x = rotator.posX;
					eq.y = rotator.posY;
					break;
				}
				case 2:
					eq.x += eq.velocityX;
					eq.y += eq.velocityY;
					break;
				case 3:
					eq.y = frameCounter & 1;
					eq.y += eq.velocityY;
					eq.lifetime++;
					if ((player.flags & 1) == 0) {
						player.flags &= 0xfffffffcL;
						eq.lifetime = -1;
					}
					break;
				case 4:
					eq.y = frameCounter & 1;
					eq.y += eq.velocityY;
					if ((player.flags & 0x1) == 0) {
						eq.lifetime = -1;
					}
					break;
				case 11:
					eq.x += eq.velocityX;
					eq.y += eq.velocityY;
					if ((eq.subScript.flags & 1) != 0) {
						eq.lifetime = -1;
					}

					{
						// 画面外に出たら消滅させる
						if ((eq.flags & 0x00800000) != 0) {
							// 画面外判定をしない
						} else if ((eq.x + eq.subScript.halfWidth < tileMap.cameraX - screenWidth2) || (eq.x - eq.subScript.halfWidth > tileMap.cameraX + (2 * screenWidth2))) {
							eq.lifetime = -1;
						}
					}
					break;
				case 12: {
					eq.lifetime++;
					final int[] rets = new int[2];
					// ターゲットに向けて移動量を決める
					if (((eq.flags & 0x8000) != 0) && ((eq.flags & 0x01000000) == 0)) {
						ProgressData tgt = player.playerActor;
						eq.targetX = (short) (tgt.posX);
						eq.targetY = (short) (tgt.posY - (tgt.animState.hitHeight / 2));

						computeStep(eq.x, eq.y, eq.targetX, eq.targetY, rets);
						eq.speed = (byte) (eq.speed * 150 / 100);

						rets[0] *= eq.speed;
						rets[1] *= eq.speed;

						eq.fixedX = eq.x << 8;
						eq.fixedY = eq.y << 8;

						eq.velocityX = rets[0];
						eq.velocityY = rets[1];
					}
					if ((eq.flags & 0x01008000) != 0) {
						eq.fixedX = moveTowards(eq.velocityX, eq.targetX, eq.fixedX, 0, rets);
						if ((rets[0] & 0x1) != 0) {
							eq.flags |= 0x40000;
						}

						eq.fixedY = moveTowards(eq.velocityY, eq.targetY, eq.fixedY, 1, rets);
						if ((rets[0] & 0x2) != 0) {
							eq.flags |= 0x80000;
						}

						eq.x = (short) (eq.fixedX >> 8);
						eq.y = (short) (eq.fixedY >> 8);

						// Both axes have reached the target when bits 1 and 2 of rets[0] are set;
						// only then are the homing flags cleared and the animation stepped back by
						// 3.
						if ((rets[0] & 0x3) == 0x3) {
							if ((eq.flags & 0x1000000) != 0) {
								eq.flags &= 0xfef3ffff;
								eq.subScript.sequence -= 3;
							}
						}
					}
					break;
				}
				case 13:
					int temp = eq.velocityY;
					temp += eq.targetY;
					eq.x += eq.velocityX;
					eq.y += temp;
					// targetY grows by one each frame, so the fall speed builds up like gravity on
					// top of velocityY.
					eq.targetY++;
					break;
				case 16:
					if (eq.targetX > 0) {
						eq.targetX--;
					} else {
						eq.flags &= 0xffffdfffL;
						eq.fixedX += eq.velocityX;
						eq.fixedY += eq.velocityY;
						// 256で割る, 2^8
						eq.x = (eq.fixedX >> 8);
						eq.y = (eq.fixedY >> 8);
					}
					break;
				case 17:
					if ((eq.subScript.flags & 1) != 0) {
						eq.lifetime = -1;
					}
					break;
				case 18:
					eq.lifetime++;
					if ((eq.flags & 0x200000) != 0) {
						eq.x = eq.velocityX + eq.owner.posX;
						eq.y = eq.velocityY + eq.owner.posY;
					}
					if ((eq.subScript.flags & 1) != 0) {
						eq.lifetime = -1;
					}
					break;
				case 20:
				{
					// targetY is a phase: 0 rises until above the screen, 1 drops from above the
					// target and speeds up to 16, 2 plays the landing, 3 removes the effect when
					// its animation ends.
					if (eq.targetY == 3) {
						if ((eq.subScript.flags & 1) != 0) {
							eq.lifetime = -1;
						}
					} else if (eq.targetY == 2) {
						if ((eq.subScript.flags & 1) != 0) {
							eq.subScript.imageId = 102;
							eq.subScript.sequence = 40;
							eq.targetY = 3;
						}
					} else {
						eq.x += eq.velocityX;
						eq.y += eq.velocityY;
						eq.lifetime++;
						if (eq.targetY == 1) {
							if (eq.velocityY < 16) {
								eq.velocityY += 2;
							}
							if ((tileMap.getHalfTile(eq.x / 16, eq.y / 16) & 1) != 0) {
								eq.flags |= 0x100000;
								eq.targetX = 5;
								eq.targetY = 2;
								eq.velocityY = 0;

								int tmp2 = eq.y % 8;
								if (tmp2 > 0) {
									eq.y += tmp2;
								}
								eq.subScript.imageId = 102;
								eq.subScript.sequence = 2;
							}
						} else {
							if (eq.y < tileMap.cameraY) {
								eq.targetY = 1;
								eq.x = player.playerActor.posX;
								eq.y = tileMap.cameraY - 40; // 上部の画面外へ移動
								eq.velocityY = 8;
							}
						}
					}
					break;
				}
				case 21:
					if (eq.targetX > 0) {
						eq.targetX--;
					} else {
						if ((eq.subScript.flags & 0x1) != 0) {
							eq.lifetime = -1;
						}
						eq.flags &= 0xffffdfffL;
					}
					break;
				case 22:
					if (eq.subScript.sequence == 3) {
						if ((eq.subScript.flags & 1) != 0) {
							eq.lifetime = -1;
						}
					} else
					{
						// A temporary sprite built only to ask clipVertical how far the effect may
						// fall before hitting ground; the point is dropped right after.
						ProgressData sprite = new ProgressData();
						sprite.animState = new AnimState();
						sprite.posX = eq.x;
						sprite.posY = eq.y;
						sprite.animState.hitHeight = eq.subScript.hitHeight;
						sprite.animState.hitOffsetX = eq.subScript.hitOffsetX;
						sprite.animState.hitOffsetY = eq.subScript.hitOffsetY;

						sprite.typeFlags = eq.owner.typeFlags;

						int vx = (eq.velocityY + eq.targetY);
						vx = clipVertical(sprite, vx);
						sprite.animState = null;
						// When nothing lets it fall, the effect switches to animation state 10;
						// otherwise it moves the clipped or full distance, and fall speed grows by
						// at most 20.
						if (vx == 0) {
							eq.subScript.sequence = 10;
						} else if (vx < (eq.velocityY + eq.targetY)) {
							eq.y += vx;
						} else {
							eq.y += eq.velocityY + eq.targetY;
						}
						if (eq.targetY < 20) {
							eq.targetY += 1;
						}
					}
					break;
				default:
					break;
				}
			}

			scriptRunner.executeWith(eq.subScript, eq);

			// 移動量を反映
			if ((eq.subScript.moveX != 0) || (eq.subScript.moveY != 0)) {
				eq.x += eq.subScript.moveX;
				eq.y += eq.subScript.moveY;

				// リセット
				eq.subScript.moveX = 0;
				eq.subScript.moveY = 0;
			}

			if ((eq.subScript.flags & 0x400) != 0) {
				pushState(eq.subScript, eq.x, eq.y);
			}

			if ((eq.subScript.flags & 0x400) != 0) {
				pushState(eq.subScript, eq.x, eq.y);
			}

			// 0x20 が立っていれば新しいエフェクトを発生させる
			if ((eq.subScript.flags & 0x20) != 0) {
				// objectData row for the spawned effect: 0 image, 1 base state, 2 x offset, 4 x speed,
				// 5 y speed, 6 life, 7 whether direction follows sequence's low bit, 8 an extra
				// check.
				byte[] fd = GameDataLoader.objectData[eq.subScript.spawnType];
				int dirNum = 0;
				if (fd[7] > 0)
					dirNum = (eq.subScript.sequence & 1);

				// add effect
				{
					ScriptState eff = new ScriptState();
					AnimState attack = new AnimState();
					eff.subScript = attack;
					eff.owner = null;

					byte[] fd2 = GameDataLoader.objectData[eq.subScript.spawnType];
					attack.imageId = fd2[0];
					attack.sequence = fd2[1] + dirNum;

					scriptRunner.executeWith(attack, eff);

					eff.x = eq.x;
					eff.y = eq.y;
					eff.depth = (byte) (eq.depth - 10);
					eff.velocityY = 0;
					eff.targetX = 0;
					eff.targetY = 0;
					eff.lifetime = 99;
					eff.flags = 0x10b;
					eff.speed = 0;
					addEvent(eff);
				}
				// addEvent appends the new effect, so effectCount-1 indexes it; collision flag
				// 0x200 is copied from bit 1 of the parent.
				if ((eq.flags & 0x1) != 0) {
					effects[effectCount - 1].flags |= 0x200;
				} else {
					effects[effectCount - 1].flags &= 0xfffffdffL;
				}

				byte[] fd4 = GameDataLoader.objectData[eq.subScript.spawnType];
				if (fd4[8] > 0) {
					effects[effectCount - 1].getClass();
				}

				// 向きに応じて出現位置と移動量を決める
				if (dirNum == 0) {
					effects[effectCount - 1].x -= fd4[2];
					effects[effectCount - 1].velocityX = -fd4[4];
				} else {
					effects[effectCount - 1].x += fd4[2];
					effects[effectCount - 1].velocityX = fd4[4];
				}
				effects[effectCount - 1].velocityY = fd4[5];
				effects[effectCount - 1].lifetime = fd4[6];
				// Clears the spawn request so the same animation frame does not spawn again next
				// frame.
				eq.subScript.flags &= ~0x20;
			}
		}

		// 寿命が尽きたエフェクトを取り除く
		for (int iTmp = 0; iTmp < effectCount;) {
			ScriptState eq = effects[iTmp];
			if (eq.lifetime <= 0) {
				eq.subScript = null;
				eq.owner = null;
				effects[iTmp] = null;
				effects[iTmp] = effects[effectCount - 1];
				effectCount--;
				iTmp--;
				dirty2 = true;
			}
			iTmp++;
		}

		// buffer is only rebuilt and re-sorted when an effect was removed; effects added through
		// addEvent are only placed in draw order once dirty2 is set.
		if (!dirty2)
			return;
		for (int iTmp = 0; iTmp < effectCount; iTmp++) {
			buffer[iTmp] = iTmp;
		}

		// depth の降順に並べ替える (シェルソート)
		for (int i = effectCount / 2; i > 0; i >>= 1) {
			for (int a = 0; a < i; a++) {
				for (int b = a + i; b < effectCount; b += i) {
					for (int c = b - i; c >= a; c -= i) {
						// Insertion-sort step inside each gap: stops as soon as the pair is
						// already in descending depth order, so equal depths keep their current
						// order.
						if (effects[buffer[c]].depth >= effects[buffer[c + i]].depth) {
							break;
						}
						int temp = buffer[c];
						buffer[c] = buffer[c + i];
						buffer[c + i] = temp;
					}
				}
			}
		}
		dirty2 = false;
	}


	public final void drawSpritesAt(int x, int y) {
		ScriptState[] eq2 = effects;
		int offsetX = x - tileMap.cameraX;
		int offsetY = y - tileMap.cameraY;

		// Walks buffer from the end, so with depth sorted high to low the lowest depth is drawn
		// first and the highest depth ends up on top.
		for (int lEffCount = effectCount - 1; lEffCount >= 0; lEffCount--) {
			ScriptState eq3 = eq2[buffer[lEffCount]]; // sorted

			if ((eq3 == null) || ((eq3.flags & 8192) != 0))
				continue;

			int x105 = offsetX;
			int y2 = offsetY;
			// Flag 0x00800000 means screen coordinates: camera offset is not applied and the
			// off-screen removal in case 11 is skipped.
			if ((eq3.flags & 0x00800000) == 0) {
				x105 += eq3.x;
				y2 += eq3.y;
			} else {
				// 画面座標のまま描画する
				x105 = eq3.x;
				y2 = eq3.y;
			}

			drawSpritePart(eq3.subScript, x105, y2, 0, 0);

			if ((eq3.flags & 0x4000) != 0) {
				// 上方向へ 32 ずつ繰り返し描画
				int tmpY = y2;
				// Repeats the image every 32 pixels upward until it leaves the top of the screen.
				while (true) {
					tmpY -= 32;
					if (tmpY <= -32) {
						break;
					}
					drawSpritePart(eq3.subScript, x105, tmpY, 0, 0);
				}
			}

			// 当たり判定の矩形を表示する
			if (GameDataLoader.settingBytes[1] == 1) {
				int sx = x105 + eq3.hitLeft;
				int sy = y2 + eq3.hitTop;
				int right2 = x105 + eq3.hitRight;
				int bottom2 = y2 + eq3.hitBottom;
				graphics.strokeRect(sx, sy, right2, bottom2, sideColors[GameDataLoader.settingBytes[5]]);
			}
		}
	}


	public final void releaseResources() {
		tileMap.reset();
		spareTileMap.reset();
		// キャッシュ済みの画像を解放する
		for (int i = 4095; i >= 0; i--) {
			SpriteCache.imageCache[i] = null;
			if (SpriteCache.animCache[i] != null) {
				for (int j = 0; j < SpriteCache.animCache[i].count; j++) {
					SpriteCache.animCache[i].frames[j] = null;
				}
				SpriteCache.animCache[i] = null;
			}
		}
		spriteBank.clear();
		System.gc();
		Thread.yield();
	}


	public final void drawHealthBar(int x, int y, ProgressData args) {
		if (args == null)
			return;
		int w;
		if ((args.attrFlags & 4) == 0) {
			drawInfoPanel(player, x, y, true);
			return;
		}
		args = player.linkedActor;

		if (args == null)
			return;

		final int s100 = 100;
		y -= 4;

		graphics.drawSpriteAt(spriteBank.getImage(116), x + 134, y + 10);

		int mainx = x + 16 + 134;
		// w is about 204 pixels, the full bar width; with maxHealth * 100 below 204 the divisor is
		// zero and this throws.
		w = (args.maxHealth * s100) / ((args.maxHealth * s100) / 204);

		Sprite hpMeterMiddle = spriteBank.getImage(119);
		Sprite hpMeterLeft = spriteBank.getImage(118);
		Sprite hpMeterRight = spriteBank.getImage(120);
		int widthx = w / 16;
		int count;
		for (count = 0; count < widthx; count++) {
			if (count == 0) {
				graphics.drawSpriteAt(hpMeterLeft, mainx + (count * 16), y + 10);
			} else {
				graphics.drawSpriteAt(hpMeterMiddle, mainx + (count * 16), y + 10);
			}
		}

		int left = w % 16;
		if (left > 0) {
			graphics.drawSpriteRect(hpMeterRight, 16 - left, 0, 16, 16, mainx + (count * 16), y + 10);
		}

		if (keyState.isPressStart(12)) {
			args.health--;
		}
		graphics.drawSpriteAt(spriteBank.getImage(117), mainx + (count * 16) + left, y + 10);

		// Fill width is health/maxHealth of 196 pixels; with maxHealth at 100, health at 50 gives
		// 98.
		w = (args.health * s100) / ((args.maxHealth * s100) / 196);

		mainx += 4;
		y += 16;
		graphics.fillRect(mainx, y, mainx + w, y + 4, Renderer.makeColor(50, 190, 0));
	}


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
        transition.render();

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
    public final void addItem(int itemId, int count) {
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
        TileMap camera1 = this.tileMap;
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
                        drawSpritePart(frame, newX, newY, 8, sprite.rank);
                    }
                } else {
                    drawSpritePart(frame, newX, newY, 8, sprite.rank);
                }
            } else {
                drawSpritePart(frame, newX, newY, 8, sprite.rank);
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
        sprite.speed = (short) (GameDataLoader.enemyData[sprite.typeId][7] * this.tileMap.halfTileSize);
        sprite.timer = 0;
        sprite.jumpSpeedX = (byte) (GameDataLoader.enemyData[sprite.typeId][8] * 2);
        sprite.jumpSpeedY = (byte) (GameDataLoader.enemyData[sprite.typeId][9] * 2);
        // Range centred on homeX. With column 10 = 3, halfTileSize = 8 and homeX = 100, it
        // runs from 76 to 124.
        sprite.minX = (short) (sprite.homeX
                - GameDataLoader.enemyData[sprite.typeId][10] * this.tileMap.halfTileSize);
        sprite.maxX = (short) (sprite.homeX
                + GameDataLoader.enemyData[sprite.typeId][10] * this.tileMap.halfTileSize);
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

        // Values are doubled before they are passed to drawGauge.
        drawGauge(hp * 2, maxHp * 2, x + 48, y - 4, 0);
        drawGauge(mp * 2, maxMp * 2, x + 48, y + 12, 1);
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
            scriptRunner.interpret(this.tracker, null);
            drawSpritePart(this.tracker, x + 14, y + 10, 0, 0);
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
            clearEffects();
            this.running = true;
        }

        loadStage(this.stageId, 0);
        return;
    }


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
                drawCursor(originX + 10, boundLeft + 22 + 46 * selectedRow, 3);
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
                                drawCursor(40 - 7, selectedRow * 45 + 68, 1);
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
                        messageBox.draw();
                        break;
                }
            }
        }
    }


    // Advances the game by one frame according to the current state.
    public final void update() {
        // The reset runs before the suspended check, so a pending reset still moves on while the
        // game is suspended. Value 10 starts an online refresh and becomes 20; on the next frame
        // 20 sets mode 0, posts message 1 and clears to 0. A reset therefore always takes two
        // frames.
        int reset = this.autoSpeed3;
        int done = 0;
        if (reset != 0) {
            if (reset != 10) {
                if (reset == 20) {
                    setMode(0);
                    messageHandler.sendEmptyMessage(1);
                    this.autoSpeed3 = 0;
                }
            } else {
                AdManager online = adManager;
                if (online.active) {
                    new BannerRefreshThread(online).start();
                }
                this.autoSpeed3 = 20;
            }
        }
        if (paused2) {
            return;
        }
        switch (gameMode) {
            case 0:
                adManager.hideBannerAsync();
                // When settings[9] is 1 the intro sequence (state 5) runs first; any other value
                // goes straight to asset loading through state 10.
                if (GameDataLoader.settingBytes[9] == 1) {
                    gameMode = 5;
                    running = true;
                    break;
                }
                needRedraw = true;
                setState(1, true);
                gameMode = 10;
                break;
            case 5:
                switch (introStep) {
                    case 0:
                        phase = 12;
                        soundPlayer.playMusicInternal(12, false, false);
                        IntroState.phase = 0;
                        IntroState.timer = 0;
                        IntroState.flags = 0;
                        IntroState.alpha = 255;
                        introStep++;
                        break;
                    case 1:
                        // Waits until the fade reports bit 0 of its flags before starting network
                        // work, so the threads never start during the opening fade.
                        if ((IntroState.flags & 1) != 0) {
                            AdManager online = adManager;
                            // The static AdManager.bannerLoading and reloadScheduled flags make each thread
                            // start at most once, even if the intro is entered again later.
                            if (online.active && online.bannerEnabled && !AdManager.bannerLoading) {
                                AdManager.bannerLoading = true;
                                new BannerLoadThread(online).start();
                            }
                            AdManager syncing = adManager;
                            if (syncing.active && !AdManager.reloadScheduled) {
                                AdManager.reloadScheduled = true;
                                new AdLoaderThread(syncing).start();
                            }
                            introStep++;
                        }
                        break;
                    case 2: {
                        // A negative stage in settings[16] skips the intro battle and jumps to
                        // case 40, which goes on to the title.
                        byte stage = GameDataLoader.settingBytes[16];
                        if (stage < 0) {
                            introStep = 40;
                            break;
                        }
                        touchEnabled = true;
                        // running is cleared only for the duration of loadLevel and set again right
                        // after, so the load runs with running false.
                        running = false;
                        loadLevel(stage);
                        running = true;
                        updateUnits();
                        updateEnemies();
                        // Bit 0x40 is set on the player right after the intro battle is loaded,
                        // before the game switches to state 20.
                        this.player.flags |= 0x40;
                        gameMode = 20;
                        break;
                    }
                    case 10:
                        if (getEnter()) {
                            transition.setMode(8);
                            introStep = 20;
                        }
                        break;
                    case 20:
                        if (transition.update()) {
                            introStep = 30;
                        }
                        break;
                    case 30:
                        // Case 30 has no break and falls into 40, so after the transition starts
                        // the title setup runs in the same frame.
                        transition.setMode(7);
                        // fall through
                    case 40:
                        needRedraw = true;
                        setState(1, true);
                        adManager.hideBannerAsync();
                        gameMode = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Assets load once per entry into state 10; while busy is already set,
                // state 10 waits and does not move on.
                if (!busy) {
                    begin();
                    gameMode = 16;
                }
                break;
            case 16: {
                input.runScript();
                updateUnits();
                updateEffects();
                updateEnemies();
                updateMap();
                switch (attackerIndex) {
                    case 0:
                        attackerIndex = 1;
                        FrameTimer.frameCount = 0;
                        break;
                    case 1:
                        attackerIndex = 2;
                        choice = 2;
                        // The title cycles sprites 128 + bestScores[2], starting at 59, which is
                        // sprite 187.
                        bestScores[2] = 59;
                        break;
                    case 2: {
                        attackerIndex = 20;
                        // bestScores[1] and cooldowns[1] hold the frame counts derived from the
                        // sprite size. A 360x260 sprite gives 360 / 36 = 10 and 260 / 26 = 10.
                        int spriteId = bestScores[2] + 128;
                        Sprite sprite = SpriteCache.getImage(spriteId);
                        int[] anim = bestScores;
                        anim[0] = 0;
                        cooldowns[0] = 0;
                        anim[1] = sprite.getWidth() / 36;
                        cooldowns[1] = sprite.getHeight() / 26;
                        cooldowns[2] = 0;
                        break;
                    }
                    case 20:
                        // The animation and the skip check run only on three of every four frames,
                        // when the low two bits of frameCounter are not both zero.
                        if ((frameCounter & 3) != 0) {
                            int[] timer = cooldowns;
                            // Both counters run up to their limit inclusive and then reset. With a
                            // limit of 10, each animation step takes 11 counted frames, and the
                            // last step comes 11 steps after the first.
                            if (++timer[0] > timer[1]) {
                                timer[0] = 0;
                                int[] anim = bestScores;
                                if (++anim[0] > anim[1]) {
                                    setDelay(10);
                                    attackerIndex = 25;
                                }
                            }
                            if (getEnter() || isKeyPressed()) {
                                attackerIndex = 80;
                                choice = 100;
                                FrameTimer.frameCount = 0;
                            }
                        }
                        break;
                    case 25:
                        if (getEnter()) {
                            attackerIndex = 80;
                            choice = 100;
                            FrameTimer.frameCount = 0;
                        }
                        if (!consumeDelay()) {
                            int[] anim = bestScores;
                            // bestScores[2] steps through 59, 60 and 61. After 61 it is clamped
                            // there and the title moves on to the transition instead of looping
                            // back to case 2.
                            if (++anim[2] > 61) {
                                anim[2] = 61;
                                attackerIndex = 80;
                                choice = 100;
                            } else {
                                attackerIndex = 2;
                            }
                        }
                        break;
                    case 30:
                        attackerIndex = 20;
                        break;
                    // Cases 80 and 81 form a transition pair. 80 starts the fade, and 81 jumps to
                    // choice only after the fade is done, resetting the tick counter for
                    // the next state.
                    case 80:
                        transition.setMode(13);
                        attackerIndex++;
                        break;
                    case 81:
                        if (transition.update()) {
                            attackerIndex = choice;
                            FrameTimer.frameCount = 0;
                        }
                        break;
                    case 100:
                        // The title waits until FrameTimer.frameCount passes 1 after the transition
                        // before leaving, then focuses the camera on the general.
                        if (FrameTimer.frameCount > 1) {
                            input.reset(this.player.playerActor);
                            atTitle = false;
                            attackerIndex = 0;
                            soundPlayer.stopMusic();
                            done = 1;
                        }
                        break;
                    default:
                        break;
                }
                // The castle and battle are loaded only after the switch, so they load exactly
                // once, on the frame the title finishes.
                if (done == 1) {
                    loadLevel(GameDataLoader.settingBytes[15]);
                    reset();
                    gameMode = 18;
                }
                break;
            }
            case 18: {
                int start;
                switch (slotCount) {
                    case 0: {
                        AdManager online = adManager;
                        if (online.active) {
                            new BannerRefreshThread(online).start();
                        }
                        gameOver = false;
                        // Column 9 of the castle entry decides the opening. A positive value makes
                        // the camera scroll to the general first through state 20; zero goes
                        // straight to the opening transition in case 5.
                        if (GameDataLoader.unitData[stageId][9] > 0) {
                            slotCount = 1;
                            gameOver = true;
                            input.reset(this.player.playerActor);
                        } else {
                            slotCount = 5;
                        }
                        start = 0;
                        break;
                    }
                    // Case 1 sets start to 1, which hands control to state 20 with gameOver
                    // still true. State 20 comes back here with slotCount 16 once the scroll
                    // ends.
                    case 1:
                        gameOver = true;
                        start = 1;
                        break;
                    case 5:
                        transition.setMode(12);
                        slotCount = 15;
                        delayFrames = 20;
                        start = 0;
                        break;
                    case 15:
                        if (transition.update()) {
                            if (allowEscape) {
                                slotCount = 80;
                            } else {
                                setDelay(20);
                                // Column 1 of the castle entry selects whether the opening
                                // animation (frame 20) is waited on in case 20 or skipped straight
                                // to 80.
                                if (GameDataLoader.unitData[stageId][1] == 0) {
                                    slotCount = 80;
                                } else {
                                    slotCount = 20;
                                }
                            }
                        }
                        start = 0;
                        break;
                    // Case 16 is the return point after a camera scroll. It repeats the frame-20
                    // choice from case 15 without waiting for a transition.
                    case 16:
                        setDelay(20);
                        if (GameDataLoader.unitData[stageId][1] == 0) {
                            slotCount = 80;
                        } else {
                            slotCount = 20;
                        }
                        start = 0;
                        break;
                    case 20:
                        if (!consumeDelay()) {
                            slotCount = 80;
                        }
                        start = 0;
                        break;
                    // Both 80 and 100 reset slotCount to 0, so the next entry into state 18
                    // starts the opening over.
                    case 80:
                    case 100:
                        slotCount = 0;
                        start = 1;
                        break;
                    default:
                        start = 0;
                        break;
                }
                if (start == 1) {
                    phase = 2;
                    soundPlayer.playMusicInternal(2, true, false);
                    gameMode = 20;
                }
                break;
            }
            case 20:
                if (touchEnabled) {
                    ProgressData general = this.player.playerActor;
                    // The camera is told to move only until the general has flag 0x2000000. The
                    // scroll counts as finished once that flag is set and input.runScript returns
                    // true.
                    if ((general.stateFlags & 0x2000000) == 0) {
                        input.playDialogue(general, GameDataLoader.unitData[stageId][9]);
                    }
                    // During the intro battle, tapping input 3 also ends the scroll and leaves
                    // through state 21 back to the intro.
                    if (((this.player.playerActor.stateFlags & 0x2000000) != 0 && input.runScript()) || keyState.hasAnyTrigger(3)) {
                        touchEnabled = false;
                        transition.setMode(13);
                        gameMode = 21;
                        done = 1;
                    }
                } else if (!gameOver) {
                    input.runScript();
                } else {
                    ProgressData general = this.player.playerActor;
                    if ((general.stateFlags & 0x2000000) == 0) {
                        input.playDialogue(general, GameDataLoader.unitData[stageId][9]);
                    }
                    if ((this.player.playerActor.stateFlags & 0x2000000) != 0 && input.runScript()) {
                        gameOver = false;
                        reset();
                        gameMode = 18;
                        slotCount = 16;
                        done = 1;
                    }
                }
                // When the scroll ends, the unit, effect, enemy, map and message updates are
                // skipped for that frame, because state was just changed.
                if (done == 1) {
                    break;
                }
                updateUnits();
                updateEffects();
                updateEnemies();
                updateMap();
                messageBox.update();
                break;
            case 21:
                if (transition.update()) {
                    gameMode = 5;
                    introStep = 20;
                }
                break;
            case 22:
                if (transition.update()) {
                    loadLevel(GameDataLoader.settingBytes[15]);
                    reset();
                    gameMode = 18;
                    slotCount = 5;
                }
                break;
            case 30:
                if (spawnPending) {
                    loadLevel(stageId);
                } else {
                    loadStage(stageId, 0);
                }
                reset();
                gameMode = 18;
                slotCount = 0;
                break;
            case 31:
                if (transition.update()) {
                    gameMode = 20;
                }
                break;
            case 40:
                switch (effectTick) {
                    case 0:
                        if (transition.update()) {
                            effectTick = 50;
                            transition.setMode(12);
                        }
                        break;
                    case 10:
                        if (transition.update()) {
                            effectTick = 50;
                        }
                        break;
                    case 50: {
                        effectTick = 60;
                        effectPhase = 0;
                        int goals = 0;
                        SaveData current = this.player;
                        // Each goal that is met overwrites effectPhase, so with one goal the rank
                        // is that of the last goal met in this order. Two or more goals give rank
                        // 5. For example, gold 6000 and 300 soldiers give goals 2 and rank 5.
                        if (current.level >= 20) {
                            effectPhase = 1;
                            goals = 1;
                        }
                        if (current.gold > 5000) {
                            effectPhase = 2;
                            goals++;
                        }
                        if (current.killCount > 250) {
                            effectPhase = 3;
                            goals++;
                        }
                        byte[] date = current.playTime;
                        // The date goal needs date[2] at zero or below and date[1] under 59.
                        if (date[2] <= 0 && date[1] < 59) {
                            effectPhase = 4;
                            goals++;
                        }
                        if (goals >= 2) {
                            effectPhase = 5;
                        }
                        break;
                    }
                    case 60:
                        if (transition.update()) {
                            effectTick = 65;
                            helpLines = 60;
                        }
                        break;
                    case 65:
                        if (--helpLines <= 0) {
                            transition.setMode(13);
                            effectTick = 70;
                        }
                        break;
                    case 70:
                        if (transition.update()) {
                            initTitleScreen();
                            gameMode = 9999;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 70:
                if (updateMessage()) {
                    gameMode = 20;
                }
                break;
            case 71:
                if (updateMessage()) {
                    gameMode = 20;
                }
                break;
            case 200: {
                int finish;
                switch (combo) {
                    case 0: {
                        ProgressData unit = targetUnit;
                        // With an event unit, the player follows that unit's position and the
                        // castle comes from the unit after its timer runs out. Without one, the
                        // screen fades and the castle is read from column 5 of the events table.
                        if (unit != null) {
                            SaveData current = this.player;
                            current.posX = unit.posX;
                            current.posY = unit.posY;
                            combo = 10;
                        } else {
                            combo = 5;
                            transition.setMode(13);
                        }
                        finish = 0;
                        break;
                    }
                    case 5:
                        if (transition.update()) {
                            combo = 15;
                        }
                        finish = 0;
                        break;
                    case 10: {
                        ProgressData unit = targetUnit;
                        // The timer is decremented on the unit itself, so the countdown lasts
                        // across frames and is shared with anything else that reads unit.timer.
                        if (--unit.timer <= 0) {
                            stageId = unit.linkId;
                            combo = 80;
                        }
                        finish = 0;
                        break;
                    }
                    case 15:
                        stageId = GameDataLoader.eventData[count][5];
                        combo = 80;
                        finish = 0;
                        break;
                    case 80:
                    case 100:
                        combo = 0;
                        finish = 1;
                        break;
                    default:
                        finish = 0;
                        break;
                }
                if (finish == 1) {
                    SaveData current = this.player;
                    ProgressData general = current.playerActor;
                    int target = stageId;
                    // The player takes the general's position and destination before the check
                    // against dataVersion. So these fields change even when no map is loaded.
                    current.stage = (short) target;
                    current.posX = general.posX;
                    current.posY = general.posY;
                    current.savedX = general.targetX;
                    current.savedY = general.targetY;
                    // A castle index at or above dataVersion loads nothing and leaves state at 200
                    // with combo back at 0.
                    if (target >= dataVersion) {
                        break;
                    }
                    loadStage(target, 0);
                    reset();
                    gameMode = 18;
                }
                break;
            }
            case 300:
                updateSaveMenu();
                break;
            case 400: {
                messageBox.update();
                DialogBox box = messageBox;
                // The message closes only after the box sets flag 0x4000000. After that, either
                // its timer running out or the enter key returns to the field.
                if ((box.flags & 0x4000000) != 0 && (--box.delayCounter <= 0 || getEnter())) {
                    gameMode = 20;
                }
                break;
            }
            case 500:
                if (updatePartyMenu()) {
                    gameMode = 20;
                    reset();
                }
                break;
            case 600: {
                int menu = menuNext;
                if (menu == 0) {
                    enemyTotal = 6;
                    this.attackCount = 0;
                    this.selectedRow = 0;
                    menuNext = 20;
                } else if (menu == 50) {
                    if (this.player.playerActor != null) {
                        updateEquipment();
                    }
                } else if (menu == 80) {
                    menuNext = 100;
                } else if (menu == 100) {
                    helpPage = 0;
                    done = 1;
                } else if (menu == 20) {
                    zoom = 1.0F;
                    // Only the first three button ids (7, 8 and 9) are checked. The first press on
                    // a button highlights it, and a second press on the highlighted button
                    // confirms it and goes to case 21.
                    for (int button = 0; button < 3; button++) {
                        if (keyState.isJustPressed(this.keyCodes[button])) {
                            this.selectedRow = button;
                            int last = this.attackCount;
                            if (button == last) {
                                menuNext = 21;
                                soundPlayer.playEffect(26);
                                break;
                            }
                            if (button != last) {
                                this.attackCount = button;
                                soundPlayer.playEffect(27);
                            }
                            break;
                        }
                    }
                } else if (menu == 21 && (zoom += 0.08F) >= 1.2F) {
                    zoom = 1.2F;
                    int choice = this.selectedRow;
                    if (choice == 0) {
                        buildStageLayout();
                        this.flashFlags = 3;
                        // Choice 0 starts a battle of mode 3 against a new opponent that uses the
                        // current castle and difficulty.
                        SaveData enemy = new SaveData();
                        battle = enemy;
                        enemy.stage = (short) stageId;
                        enemy.difficulty = level;
                        saveMenuPhase = 0;
                        gameMode = 300;
                    } else if (choice == 1) {
                        openEquipment();
                    } else if (choice == 2) {
                        menuNext = 80;
                    }
                }
                if (done == 1) {
                    gameMode = 20;
                    reset();
                }
                break;
            }
            case 700:
                setState(1, true);
                gameMode = 10;
                break;
            case 800: {
                int ending = this.animFrame2;
                if (ending == 0) {
                    this.animFrame2 = 10;
                    setDelay(32);
                } else if (ending == 10) {
                    if (!consumeDelay()) {
                        this.animFrame2 = 100;
                    }
                } else if (ending == 100) {
                    done = 1;
                }
                if (done == 1) {
                    setState(1, true);
                    gameMode = 10;
                }
                break;
            }
            case 1000:
                updateMainMenu();
                break;
            case 2000:
                updateMenuTimer();
                break;
            case 9999:
                updateCountdown();
                break;
            default:
                break;
        }
    }


    // Sets up the equipment screen: buttons, touch areas and list state.
    private void openEquipment() {
        battlePhase = 0;
        animStep = 0;
        this.attackCount = 0;
        this.selectedRow = 0;
        this.lives = 6;
        // The index list is fixed at 99 entries. It must hold every item whose flags pass the
        // filter in updateEquipment.
        this.activeUnits = new int[99];
        attackStep = 2;
        holdCount = 0;
        needRedraw = false;
        int[] buttons = new int[10];
        for (int index = 0; index < 10; index++) {
            buttons[index] = this.keyCodes[index];
        }
        TouchInput.setExtraKeyCodes(buttons);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        // Area 0 has zero size and areas 8 and 9 are never set, so those ids keep their default
        // rects and take no touches in this layout.
        xs[0] = -Renderer.logicalWidth;
        ys[0] = Renderer.logicalHeight;
        heights[0] = 0;
        widths[0] = 0;
        int left = Renderer.offsetX;
        xs[1] = left + 43;
        int arrowY = ys[1] = Renderer.offsetY + 154;
        widths[1] = 20;
        heights[1] = 104;
        xs[2] = left + 293;
        ys[2] = arrowY;
        widths[2] = 20;
        heights[2] = 104;
        // four list rows, 48 pixels apart
        for (int row = 3; row < 7; row++) {
            xs[row] = Renderer.offsetX + 165;
            ys[row] = (row - 3) * 48 + Renderer.offsetY + 71;
            widths[row] = 120;
            heights[row] = 24;
        }
        // Area 7 is a 40 by 40 square, 40 pixels in from the right edge of the screen.
        xs[7] = Renderer.offsetX + Renderer.viewWidth - 40;
        ys[7] = Renderer.offsetY + 23;
        widths[7] = 40;
        heights[7] = 40;
        Renderer.setSlots(xs, ys, widths, heights);
        // The touch areas are taken from the renderer's rects, so setSlots has to run before
        // setRegions.
        TouchInput.setRegions(Renderer.slotX, Renderer.slotY, Renderer.slotWidth, Renderer.slotHeight);
        menuNext = 50;
    }


    // Runs one frame of the equipment screen.
    private void updateEquipment() {
        int phase = battlePhase;
        if (phase == 1) {
            helpPage = 0;
            this.stage = 0;
            for (int index = 0; index < this.player.itemCount; index++) {
                // Only items with any of bits 0, 1, 3 or 4 (mask 0x1b) in their flags field are
                // listed.
                if ((this.player.items[index][1] & 0x1b) != 0) {
                    this.activeUnits[this.stage] = index;
                    this.stage++;
                }
            }
            // Each stats row holds: [0] level, [1] points assigned, [2] points remaining, [3] the
            // computed base value, [4] the level cap from the unit type, [5] a copy of [1], [6]
            // the starting value of [1], which is the floor, and [7] the starting value of [2],
            // which is the ceiling.
            unitStats = new int[this.player.itemCount][8];
            for (int index = 0; index < this.player.itemCount; index++) {
                int[] item = this.player.items[index];
                short base = GameDataLoader.itemData[item[0]][5];
                int[] stats = unitStats[index];
                int level = stats[0] = item[3];
                stats[1] = stats[6] = item[4];
                findLevelData(resultBuffer, base, level);
                stats = unitStats[index];
                // An item that already has points keeps its saved remaining value in item[5]. A
                // fresh item starts from the computed value in resultBuffer[2].
                if (stats[1] > 0) {
                    stats[2] = stats[7] = this.player.items[index][5];
                } else {
                    stats[2] = stats[7] = resultBuffer[2];
                }
                stats[3] = resultBuffer[2];
                stats[4] = GameDataLoader.itemData[this.player.items[index][0]][4];
                stats[5] = 0;
            }
            energy = this.player.money;
            this.selectedRow = 0;
            int count = this.stage;
            // At most five rows are shown. Fewer items show exactly that many rows, down to zero.
            if (count > 4) {
                this.lives = 5;
            } else {
                this.lives = count;
            }
            partyInfo[3] = 0;
            battlePhase = 2;
        } else if (phase == 2) {
            // With no listed items, a message box sized to the text width plus 48 is shown, and
            // phase 20 waits for it to close.
            if (this.stage > 0) {
                selectEquipment();
            } else {
                textBuffer.delete(0, 32);
                textBuffer.append("\u6c92\u6709\u4efb\u4f55\u88dd\u5099");
                DialogBox box = messageBox;
                String text = textBuffer.toString();
                String measured = textBuffer.toString();
                box.setup(text, 0, Renderer.measureText(measured) + 48, 72, 0L, 6);
                bgmTrack = 0;
                battlePhase = 20;
            }
        } else if (phase == 15) {
            if (handleChoice(0)) {
                battlePhase = 16;
            }
        } else if (phase == 16) {
            helpPage = 0;
            // The edited stats are written back to the items only when choice2 is 0. The
            // equipment is still applied and the field resumed either way.
            if (choice2 == 0) {
                for (int index = 0; index < this.player.itemCount; index++) {
                    int[] item = this.player.items[index];
                    short base = GameDataLoader.itemData[item[0]][5];
                    int[] stats = unitStats[index];
                    item[3] = stats[0];
                    item[4] = stats[1];
                    item[5] = stats[2];
                }
                this.player.money = energy;
            }
            applyEquipment();
            setState(8, false);
            gameMode = 20;
            reset();
        } else if (phase == 20 && (messageBox.flags & 0x4000000) != 0 && getEnter()) {
            messageBox.finish();
            applyEquipment();
            setState(8, false);
            gameMode = 20;
            reset();
        }
    }


    // Handles row selection and point distribution on the equipment list.
    private void selectEquipment() {
        for (int button = 2; button < 6; button++) {
            if (keyState.isJustPressed(this.keyCodes[button])) {
                int count = this.stage;
                // Row buttons (ids 9 to 12) pick rows 0 to 3. With fewer than four items, only
                // rows below the item count are accepted; with 2 items, only the first two buttons
                // respond.
                if (count >= 4 || button - 2 <= count - 1) {
                    this.selectedRow = button - 2;
                    soundPlayer.playEffect(29);
                    break;
                }
            }
        }
        // Button 13 opens the help and sets battlePhase to 14. choice2 is cleared both
        // before and after buildSelectLayout runs.
        if (keyState.isJustPressed(13)) {
            choice2 = 0;
            battlePhase = 14;
            helpPage = 1;
            buildSelectLayout();
            choice2 = 0;
            soundPlayer.playEffect(18);
        } else if (this.stage >= 4) {
            // With four or more items the row index is offset by the scroll position in
            // partyInfo[3]. With fewer, the cursor indexes the list directly, and only while the
            // scroll is 0.
            int itemIndex = this.activeUnits[this.selectedRow + partyInfo[3]];
            if (energy > 0) {
                updateStep();
                // Id 8 adds points and id 7 removes them. Adding stops once the level in [0]
                // reaches the cap in [4].
                if (keyState.isDown(8)) {
                    int[] stats = unitStats[itemIndex];
                    if (stats[0] < stats[4]) {
                        soundPlayer.playEffect(25);
                        int points = energy;
                        // The step is cut to the points left, so energy never goes below zero.
                        // The shorter branch below also cuts it to the remaining value in [2].
                        if (points < attackStep) {
                            attackStep = points;
                        }
                        int amount = attackStep;
                        energy = points - amount;
                        int[] entry = unitStats[itemIndex];
                        entry[1] += amount;
                        int remaining = entry[2] -= amount;
                        entry[5] = unitStats[itemIndex][1];
                        // When the remaining value reaches zero, the blink counters reset and the
                        // screen moves to phase 5 here, or to phase 4 in the short-list branch.
                        if (remaining <= 0) {
                            frameStep = 0;
                            cycleCount = 0;
                            battlePhase = 5;
                        }
                    }
                }
            }
            if (keyState.isDown(7)) {
                int[] stats = unitStats[itemIndex];
                if (stats[1] > 0 && stats[0] < stats[4]) {
                    soundPlayer.playEffect(25);
                    lowerStat(unitStats[itemIndex]);
                }
            }
        } else if (partyInfo[3] == 0) {
            int itemIndex = this.activeUnits[this.selectedRow];
            if (energy > 0) {
                updateStep();
                if (keyState.isDown(8)) {
                    int[] stats = unitStats[itemIndex];
                    if (stats[0] < stats[4]) {
                        int points = energy;
                        if (points < attackStep) {
                            attackStep = points;
                        }
                        int remaining = stats[2];
                        if (remaining < attackStep) {
                            attackStep = remaining;
                        }
                        int amount = attackStep;
                        energy = points - amount;
                        int raised = stats[1] += amount;
                        int left = stats[2] = remaining - amount;
                        stats[5] = raised;
                        if (left <= 0) {
                            frameStep = 0;
                            cycleCount = 0;
                            battlePhase = 4;
                            helpPage = 1;
                        }
                    }
                }
            }
            if (keyState.isDown(7)) {
                int[] stats = unitStats[itemIndex];
                int current = stats[1];
                if (current > 0 && stats[0] < stats[4]) {
                    lowerStat(stats);
                }
            }
        }
    }


    // Speeds up the step while a plus or minus button stays held.
    private void updateStep() {
        // Releasing both buttons resets the step to 2. Holding either one adds 10 every fourth
        // frame, so the step goes 2, 12, 22 and so on.
        if (!keyState.isDown(7) && !keyState.isDown(8)) {
            holdCount = 0;
            attackStep = 2;
        } else if (++holdCount > 3) {
            holdCount = 0;
            attackStep += 10;
        }
    }


    // Takes points back from an entry, never below its starting value.
    private void lowerStat(int[] entry) {
        int current = entry[1];
        int lowered = current - attackStep;
        int minimum = entry[6];
        // The assigned value never drops below its starting value in [6]. With [1] at 10, a step
        // of 12 and a floor of 4, the step becomes 6 and [1] becomes 4.
        if (lowered <= minimum) {
            attackStep = current - minimum;
            entry[1] = minimum;
        } else {
            entry[1] = lowered;
            if (lowered <= minimum) {
                attackStep = minimum - lowered;
                entry[1] = minimum;
            }
        }
        int amount = attackStep;
        // The amount taken back is added to the remaining value in [2], capped at its starting
        // value in [7].
        int raised = entry[2] = entry[2] + amount;
        int cap = entry[7];
        if (raised >= cap) {
            entry[2] = cap;
        }
        // [5] is lowered by the same amount, and points go back to the pool only while [5] stays
        // at or above the new assigned value.
        if ((entry[5] -= amount) >= entry[1]) {
            energy += amount;
        }
    }


    // Blank screen for the first frames, then the stage title banner for a while.
    public final void drawStage() {
        // For the first five frames only the screen is cleared, and the early return skips the HUD
        // too.
        if (slotCount < 5) {
            Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
            return;
        }
        else {
            if (slotCount >= 20 && slotCount < 80) {
                short sectionIdx = GameDataLoader.unitData[stageId][1];
                String str = GameDataLoader.messages3[sectionIdx];
                int w = Renderer.measureText(str);
                // Centres the banner by text width, then shifts it 8 px left so the text at x + 10
                // sits inside the frame. Example: screen 240, text 96 wide gives x = 64.
                int x = ((screenWidth - w) / 2) - 8;
                int y = (screenHeight - 36) / 3;
                // The frame width is counted in 12-pixel cells, and the 2 extra cells cover the
                // borders. Example: 96 px of text gives 8 + 2 = 10 cells.
                DialogBox.drawFrame(x, y, (w / 12) + 2, 3, 0);
                Renderer.drawTextShadow(
                    GameDataLoader.messages3[sectionIdx],
                    x + 10, y + 6,
                    Renderer.makeColor(253, 250, 5),
                    Renderer.makeColor(253, 120, 1));
            }
        }
        // This also runs in the gaps before and after the banner (frames 5–19 and from 80 on).
        transition.render();
    }


    public final void drawFrame()
    {
        if (drawSuspended)
        {
            return;
        }

        // キャンバス取得
        Renderer renderer = graphics;
        SurfaceHolder holder = this.holder;
        Canvas canvas;
        // No frame canvas means nothing can be drawn yet; the frame is skipped entirely, including
        // the play-time update and frame counter.
        if (Renderer.drawCanvas == null)
        {
            canvas = null;
        }
        else
        {
            renderer.surfaceHolder = holder;
            try
            {
                // lockCanvas may fail or return null while the surface is being created or
                // destroyed; either case skips the frame without posting.
                renderer.lockedCanvas = holder.lockCanvas(null);
            }
            catch (Exception e)
            {
            }
            Canvas locked = renderer.lockedCanvas;
            if (locked != null)
            {
                int width = locked.getWidth();
                int height = renderer.lockedCanvas.getHeight();
                Renderer.initialized = true;
                (Renderer.screenCanvas = renderer.lockedCanvas).clipRect(0, 0, width, height);
                canvas = renderer.lockedCanvas;
            }
            else
            {
                canvas = null;
            }
        }
        if (canvas == null)
        {
            return;
        }

        // State 2 restores the frame saved when state 1 ran, so the scene draws over that captured
        // image.
        if (helpPage == 2)
        {
            Renderer.drawCanvas.drawBitmap(Renderer.auxBuffer, 0.0F, 0.0F, null);
        }

        if (running)
        {
            frame:
            {
                if (busy)
                {
                    if (menuState == 40)
                    {
                        drawPuzzle();
                        messageBox.update();
                        messageBox.draw();
                    }
                    else if (menuState == 75)
                    {
                        drawVolumeMenu();
                    }
                    else if (menuState == 90)
                    {
                        Sprite background = SpriteCache.getImage(20);
                        graphics.drawSpriteAt(background, 0, 0);

                        Sprite button;
                        if (zoom > 1.0F && choice2 == 1)
                        {
                            button = SpriteCache.getImage(24);
                        }
                        else
                        {
                            button = SpriteCache.getImage(23);
                        }

                        int sx = Renderer.viewWidth - 45 - button.getWidth() / 2;
                        int sy = Renderer.viewHeight - 46 - button.getHeight() / 2;

                        if (choice2 == 1)
                        {
                            Renderer.drawSpriteScaled(button, sx, sy, zoom, zoom);
                        }
                        else
                        {
                            graphics.drawSpriteAt(button, sx, sy);
                        }

                        if (animFrame2 == 20)
                        {
                            int y = (Renderer.viewHeight - 96) / 2;
                            int x = (Renderer.viewWidth - Renderer.measureText("\u6b63\u5728\u9023\u7dda...")) / 2;
                            int fcd = Renderer.makeColor(255, 255, 255);
                            Renderer.drawTextOutline("\u6b63\u5728\u9023\u7dda...", x, y + 12, fcd, Renderer.makeColor(0, 0, 0));
                        }
                    }
                    else if (menuState == 50)
                    {
                        // Window side in pixels is animCounter tiles of 24 pixels, centred on the
                        // screen; e.g. 14 tiles gives 336 pixels.
                        int size = animCounter;
                        int len = size * 24;
                        int x = (Renderer.viewWidth - len) >> 1;
                        int y = (Renderer.viewHeight - len) >> 1;

                        DialogBox.drawFrame(x, y, size, size, 2);

                        int textWidth = len - 48;
                        if (animCounter == 14)
                        {
                            int page = pageIndex;
                            int start = cellWidth * page;
                            int dx = x + 24;
                            if (keyHeld == 1)
                            {
                                y += 14;
                                String title = helpText[page];
                                int col0 = Renderer.makeColor(245, 98, 138);
                                Renderer.drawTextOutline(title, dx, y, col0, Renderer.makeColor(92, 0, 43));
                            }
                            int dy = y + 3;
                            int outline = Renderer.makeColor(119, 0, 0);
                            Renderer.outlineStyle = 3;
                            Renderer.outlineColor = outline;

                            int lineHeight = Renderer.fontHeight;
                            Renderer.drawWrappedText(statusText, lineHeight - 1, textWidth,
                                start, cellWidth, screenHeight2,
                                dx, dy + lineHeight, Renderer.makeColor(248, 174, 0), 0);
                        }
                        else
                        {
                            if (animCounter == 1)
                            {
                                // Lines per page depend on the current font height; with a
                                // 20-pixel font this gives 12. A font taller than 240 would make
                                // cellWidth 0 and the divisions below would throw.
                                cellWidth = 240 / Renderer.fontHeight;
                                int totalLines = Renderer.countTextLines(288, statusText);
                                int lines = cellWidth;
                                // Page count is the ceiling of totalLines / cellWidth; e.g. 25
                                // lines at 8 per page gives 3 pages plus a remainder, so 4 pages.
                                int pages = pageCount = totalLines / lines;
                                if (totalLines % lines > 0)
                                {
                                    pageCount = pages + 1;
                                }

                                helpText = new String[pageCount];

                                for (int h = 0; h < pageCount; h++)
                                {
                                    if (keyHeld == 1)
                                    {
                                        helpText[h] = "\u64cd\u4f5c\u8aaa\u660e <" + (h + 1) + "/" + pageCount + ">";
                                    }
                                    else
                                    {
                                        helpText[h] = "";
                                    }
                                }
                            }

                            // The help window grows by 4 tiles per frame and is capped at 14; text
                            // is only drawn once it reaches exactly 14, so this cap must stay
                            // equal to that check.
                            if ((animCounter += 4) > 14)
                            {
                                animCounter = 14;
                            }
                        }
                    }
                    else if (menuState >= 60 && menuState <= 62)
                    {
                        drawScene2();
                    }
                    else if (menuState >= 80 && menuState < 90)
                    {
                        if (menuState < 85)
                        {
                            transition.render();
                        }
                        else
                        {
                            Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
                        }
                    }
                    else if (menuState >= 1)
                    {
                        if (atTitle)
                        {
                            drawMenu();
                            if (menuState == 21)
                            {
                                if (bulletY == 0)
                                {
                                    menuState = 80;
                                }
                                else if (bulletY == 1)
                                {
                                    buildStageLayout();
                                    flashFlags = 0;
                                    SaveData data = new SaveData();
                                    battle = data;
                                    data.stage = stageId;
                                    data.numStage = level;
                                    saveMenuPhase = 0;
                                    setState(8, false);
                                    gameMode = 300;
                                    // Leaving the labelled block skips the remaining menu drawing
                                    // for this frame, after switching to the load screen with a
                                    // fresh preview record.
                                    break frame;
                                }
                            }
                        }
                        else
                        {
                            int s_ce[] = { 6, 7, 8 };
                            // The menu box shrinks or grows 2 per frame toward 10 and is marked
                            // opened only when it reaches 10; item sprites and cursor are drawn
                            // only after that.
                            int next = lineHeight + 2;
                            if (next >= 10)
                            {
                                lineHeight = 10;
                                paused = true;
                            }
                            else if (next < 10)
                            {
                                lineHeight = next;
                            }

                            int scale = lineHeight;
                            int len = scale * 24;
                            int dw = (Renderer.viewWidth - len) >> 1;
                            int dh = (Renderer.viewHeight - len) >> 1;

                            int cw = (screenWidth2 - 240) / 24;
                            int ch = (screenHeight2 - 240) / 24;

                            int itemX = dw + 67;
                            int itemY = dh + 60;
                            int tmpy = itemY + 1;

                            drawTiledFrame(133, dw, dh, scale, scale);
                            int inner = lineHeight - 1;
                            drawTiledFrame(134, dw + 12, dh + 12, inner, inner);

                            if (paused)
                            {
                                // s_ce holds three sprite indices, so lives must not
                                // exceed 3 here or this loop indexes past the end.
                                for (int i = 0; i < lives; i++, itemY += 40)
                                {
                                    SpriteCache.drawSprite(4, s_ce[i], itemX, itemY);
                                }

                                itemX -= 32;
                                drawCursor(itemX, (selectedRow * 40) + tmpy, 3);
                            }
                        }
                    }
                    else if (menuState == 10)
                    {
                        if (animCounter == 0)
                        {
                            Renderer.fillRect(0, 0, screenWidth2, screenHeight2, 0);
                            if (GameDataLoader.settingBytes[9] == 1)
                            {
                                animCounter++;
                            }
                            else
                            {
                                animCounter = 2;
                            }
                        }
                        else if (animCounter == 1)
                        {
                            drawMenu();
                            if (transition.update())
                            {
                                animCounter++;
                            }
                        }
                        else if (animCounter == 2)
                        {
                            menuState = 20;
                            animCounter = 1;
                        }
                        transition.render();
                    }

                    // paused is cleared after every busy frame, so the box must re-reach size
                    // 10 each frame to show its items; with lineHeight already at 10 this happens
                    // immediately.
                    paused = false;
                }
                else
                {
                    if (gameMode == 300)
                    {
                        Sprite hBOXs[] = { null, null };

                        Sprite button = SpriteCache.getImage(112);

                        if (keyState.isDown(13))
                        {
                            Renderer.drawSpriteScaled(button, Renderer.viewWidth - 60, 6, 1.2f, 1.2f);
                        }
                        else
                        {
                            graphics.drawSpriteAt(button, Renderer.viewWidth - 60, 6);
                        }

                        drawTiledFrame(133, 84, -20, 13, 15);
                        drawTiledFrame(134, 96, 6, 12, 4);
                        drawTiledFrame(134, 96, 102, 12, 9);

                        if (saveMenuPhase < 100)
                        {
                            // The low bit of flashFlags alternates between two sprites, giving a
                            // blink.
                            if ((flashFlags & 0x01) != 0)
                            {
                                SpriteCache.drawSprite(4, 9, 213, 2);
                            }
                            else
                            {
                                SpriteCache.drawSprite(4, 10, 213, 2);
                            }

                            for (int i = 0; i < 3; i++)
                            {
                                Sprite slot = hBOXs[0] = SpriteCache.getImage(155);

                                if (selectedRow == i)
                                {
                                    int offset = i * 80;
                                    int sx = 130 + offset;
                                    Renderer.pushScale(zoom, zoom, sx + 25, 50);

                                    graphics.drawSpriteAt(hBOXs[0], sx, 22);
                                    drawDigits(offset + 148, 38, i + 1, 3, 0, 1);

                                    Renderer.restoreCanvas();
                                }
                                else
                                {
                                    int offset = i * 80;
                                    graphics.drawSpriteAt(slot, offset + 130, 22);
                                    drawDigits(offset + 148, 38, i + 1, 3, 0, 1);
                                }
                            }

                            drawCursor(selectedRow * 80 + 122, 40, 3);
                        }

                        if (combo2 == 0)
                        {
                            int w = Renderer.measureText("NO DATA");

                            if (saveMenuPhase < 80)
                            {
                                drawText(((480 - w) >> 1) - 40, 158, "NO DATA");
                            }
                        }
                        else
                        {
                            drawInfoPanel(battle, 107, 130, true);

                            SpriteCache.drawSprite(2, 4, 141, 224);

                            SpriteCache.drawSprite(4, GameDataLoader.limitValues[battle.numStage], 211, 200);

                            SpriteCache.drawSprite(4, 40, 211, 236);

                            // Hours and minutes below 10 get a leading zero drawn one digit to the
                            // left, giving a fixed two-digit display.
                            if (battle.playTime[2] < 10)
                            {
                                drawDigits(275, 240, 0, 0, 0, 2);
                            }
                            drawDigits(287, 240, battle.playTime[2], 0, 0, 2);

                            Sprite colon = hBOXs[0] = SpriteCache.getImage(169);
                            graphics.drawSpriteFrame(colon, 14, 12, 18, 301, 240);
                            if (battle.playTime[1] < 10)
                            {
                                drawDigits(313, 240, 0, 0, 0, 2);
                            }
                            drawDigits(325, 240, battle.playTime[1], 0, 0, 2);

                            SpriteCache.drawSprite(2, 6, 211, 272);

                            drawDigits(275, 279, battle.killCount, 0, 0, 1);
                        }

                        if (saveMenuPhase >= 30 && saveMenuPhase <= 35)
                        {
                            drawTiledFrame(134, 72, 64, 14, 8);

                            if ((flashFlags & 0x01) != 0)
                            {
                                SpriteCache.drawSprite(4, 47, 174, 88);
                            }
                            else
                            {
                                SpriteCache.drawSprite(4, 48, 174, 88);
                            }

                            if (keyState.isDown(7))
                            {
                                Sprite left = hBOXs[0] = SpriteCache.getImage(42);
                                Renderer.drawSpriteScaled(left, 81, 144, 1.2f, 1.2f);
                            }
                            else
                            {
                                Sprite left = hBOXs[0] = SpriteCache.getImage(41);
                                graphics.drawSpriteAt(left, 81, 144);
                            }

                            if (keyState.isDown(8))
                            {
                                Sprite right = hBOXs[1] = SpriteCache.getImage(38);
                                Renderer.drawSpriteScaled(right, 297, 144, 1.2f, 1.2f);
                            }
                            else
                            {
                                Sprite right = hBOXs[1] = SpriteCache.getImage(37);
                                graphics.drawSpriteAt(right, 297, 144);
                            }
                        }
                    }
                    else if (gameMode == 400)
                    {
                        messageBox.draw();
                    }
                    else if (gameMode == 500)
                    {
                        drawShop();
                    }
                    else if (gameMode == 600)
                    {
                        drawBattle();
                    }
                    else if (gameMode != 700)
                    {
                        if (gameMode == 800)
                        {
                            drawEndDialog();
                        }
                        else if (gameMode == 1000)
                        {
                            drawOverlay();
                        }
                        else if (gameMode == 2000)
                        {
                            drawConfirmDialog();
                        }
                        else if (gameMode == 40)
                        {
                            drawResultScreen();
                        }
                        else if (gameMode == 70)
                        {
                            drawMessage();
                        }
                        else if (gameMode >= 18)
                        {
                            drawField();
                            messageBox.draw();
                            transition.render();
                        }
                    }
                }
            }

            // These gameMode checks run after the labelled block, so they also run when the block was
            // left early.
            if (gameMode == 16)
            {
                drawScene2();
            }
            else if (gameMode == 18)
            {
                drawStage();
            }
            else if (gameMode == 5)
            {
                drawFade();
            }
            else if (gameMode == 200)
            {
                transition.render();
            }
            else if (gameMode == 9999)
            {
                drawScene();
            }
        }
        else
        {
            Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
        }

        if (GameDataLoader.settingBytes[8] == 1)
        {
            long cur = 0;

            cur = System.currentTimeMillis() - 0;

            // The measured interval is clamped to at least 62 ms (1000 / 16), so the displayed
            // rate never exceeds 16 and the division below never divides by zero.
            if (cur < (1000 / 16))
            {
                cur = 1000 / 16;
            }

            int fps = (int) (1000 / cur);

            drawNumber(40, 10, fps, 0x01);
        }

        // 位置
        if (GameDataLoader.settingBytes[1] == 1)
        {
            if (player.playerActor != null)
            {
                // Debug position is shown in 8-pixel units of the player's coordinates.
                String h2 = "X:" + player.playerActor.posX / 8
                    + ",Y:" + player.playerActor.posY / 8;
                Renderer.drawTextLine((screenWidth2 - h2.length())
                    / 2, 10,
                    sideColors[GameDataLoader.settingBytes[6]],
                    h2);

                String h3 = "stg:" + stageId;
                Renderer.drawTextLine((screenWidth2 - h3.length())
                    / 2, 20,
                    sideColors[GameDataLoader.settingBytes[6]],
                    h3);
            }
        }

        // 当たり定義
        if (GameDataLoader.settingBytes[1] == 1)
        {
            // Debug hit boxes are drawn in screen space by subtracting the camera position; clipX,
            // clipY, clipWidth and clipHeight must hold at least timer entries.
            for (int i = 0; i < timer; i++)
            {
                int x = clipX[i] - tileMap.cameraX;
                int y = clipY[i] - tileMap.cameraY;
                int w = clipWidth[i];
                int h = clipHeight[i];

                Renderer.strokeRectClamped(x, y, w, h, Renderer.makeColor(0, 255, 0));
            }
        }

        // 時間経過
        byte[] time = player.playTime;
        // Play time is kept as {seconds, minutes, hours, sub-second ticks}: index 3 counts frames
        // and rolls into seconds after 17 frames (it must exceed 16), seconds and minutes roll
        // over past 59, and hours stop at 99 so the clock never wraps.
        if (++time[3] > 16)
        {
            time[3] = 0;
            time[0]++;
        }
        if (time[0] > 59)
        {
            time[0] = 0;
            time[1]++;
        }
        if (time[1] > 59)
        {
            time[1] = 0;
            time[2]++;
        }
        if (time[2] > 99)
        {
            time[2] = 99;
        }

        // State 1 captures the finished frame once and moves to state 2, where it is redrawn at
        // the start of later frames.
        if (helpPage == 1)
        {
            Renderer.auxCanvas.drawBitmap(Renderer.drawBuffer, 0.0F, 0.0F, null);
            helpPage = 2;
        }

        // タッチ入力
        if (needRedraw && transition.mode == 10)
        {
            int x0 = Renderer.slotX[0];
            int y0 = Renderer.slotY[0];
            int save_ox = Renderer.offsetX;
            int save_width = Renderer.viewWidth;
            Renderer.offsetX = 0;
            Renderer.viewWidth = Renderer.logicalWidth;

            Sprite img = SpriteCache.getImage(28);
            graphics.drawSpriteAt(img, x0 - (img.getWidth() / 2), y0 - (img.getHeight() / 2));
            int tx = 0, ty = 0, i2 = -1;
            // The low four bits of hitFlags are a direction bitmask matched against
            // directionCodes; the matching index selects the stick sprite, flip flags and a
            // 2-pixel nudge from deltaX and dirDeltaY.
            if ((TouchInput.hitFlags & 0x0f) != 0)
            {
                for (int i = 0; i < directionCodes.length; i++)
                {
                    if ((TouchInput.hitFlags & 0x0f)
                       == directionCodes[i])
                    {
                        Sprite stk = SpriteCache.getImage(bitShiftTable[i]);
                        graphics.drawSpriteIndexed(stk, 0, stk.getWidth(), stk.getHeight(),
                            x0 - (stk.getWidth() / 2), y0 - (stk.getHeight() / 2),
                            keyFlags[i]
                           );

                        tx = deltaX[i] * 2;
                        ty = dirDeltaY[i] * 2;
                        i2 = i;

                        break;
                    }
                }
            }

            // With no direction pressed the neutral stick sprite is drawn; otherwise the diagonal
            // or straight pressed sprite is picked by the stick id at the matched index.
            if (i2 == -1)
            {
                Sprite stk = SpriteCache.getImage(27);
                graphics.drawSpriteAt(stk,
                    x0 + tx - (stk.getWidth() / 2), y0 + ty - (stk.getHeight() / 2)
                   );
            }
            else
            {
                Sprite stk;
                if (bitShiftTable[i2] == 31)
                {
                    stk = SpriteCache.getImage(29);
                }
                else
                {
                    stk = SpriteCache.getImage(30);
                }

                graphics.drawSpriteIndexed(stk,
                    0, stk.getWidth(), stk.getHeight(),
                    x0 - (stk.getWidth() / 2), y0 - (stk.getHeight() / 2),
                    keyFlags[i2]
                   );
            }

            int bx = Renderer.slotX[1];
            int by = Renderer.slotY[1];
            int x1 = Renderer.slotX[2];
            int y1 = Renderer.slotY[2];
            int x2 = Renderer.slotX[4];
            int y2 = Renderer.slotY[4];

            if (puzzleActive)
            {
                if (keyState.isDown(12))
                {
                    Sprite stk = SpriteCache.getImage(42);
                    Renderer.drawSpriteScaled(stk,
                        bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2),
                        1.2f, 1.2f
                       );
                }
                else
                {
                    Sprite stk = SpriteCache.getImage(41);
                    graphics.drawSpriteAt(stk,
                        bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2)
                       );
                }
            }
            else
            {
                if ((player.flags & 1) != 0)
                {
                    if (keyState.isDown(12))
                    {
                        Sprite stk = SpriteCache.getImage(44);
                        Renderer.drawSpriteScaled(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(43);
                        graphics.drawSpriteAt(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2)
                           );
                    }
                }
                else
                {
                    if (keyState.isDown(12))
                    {
                        Sprite stk = SpriteCache.getImage(36);
                        Renderer.drawSpriteScaled(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(35);
                        graphics.drawSpriteAt(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2)
                           );
                    }
                }

                SaveData data = player;
                ProgressData player = data.playerActor;
                // While either of these player state bits is set, button slot 2 shows a different
                // sprite; otherwise it appears only when a sub-weapon is selected and has ammo.
                if ((player.stateFlags & 0x48000000) != 0)
                {
                    if (keyState.isDown(7))
                    {
                        Sprite stk = SpriteCache.getImage(40);
                        Renderer.drawSpriteScaled(stk,
                            x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(39);
                        graphics.drawSpriteAt(stk,
                            x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2)
                           );
                    }
                }
                else
                {
                    if (data.charmIndex >= 0
                       && player.energy > 0)
                    {
                        if (keyState.isDown(7))
                        {
                            Sprite stk = SpriteCache.getImage(34);
                            Renderer.drawSpriteScaled(stk,
                                x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2),
                                1.2f, 1.2f
                               );
                        }
                        else
                        {
                            Sprite stk = SpriteCache.getImage(33);
                            graphics.drawSpriteAt(stk,
                                x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2)
                               );
                        }
                    }
                }

                if (keyState.isDown(17))
                {
                    Sprite stk = SpriteCache.getImage(26);
                    Renderer.drawSpriteScaled(stk,
                        x2 - (stk.getWidth() / 2), y2 - (stk.getHeight() / 2),
                        1.2f, 1.2f
                       );
                }
                else
                {
                    Sprite stk = SpriteCache.getImage(25);
                    graphics.drawSpriteAt(stk,
                        x2 - (stk.getWidth() / 2), y2 - (stk.getHeight() / 2)
                       );
                }
            }

            Renderer.offsetX = save_ox;
            Renderer.viewWidth = save_width;
        }

        // 画面転送
        Renderer output = graphics;
        // The off-screen frame is scaled from screen size into the display rectangle, offset
        // vertically by Renderer.splitY, over a black clear, and then posted.
        if (Renderer.drawCanvas != null && output.lockedCanvas != null)
        {
            output.srcRect.set(0, 0, Renderer.viewWidth, Renderer.viewHeight);
            int width = Renderer.realWidth;
            int height = Renderer.realHeight;
            int top = Renderer.splitY;
            output.dstRect.set(0, top, width + 0, height + top);
            if (Renderer.drawBuffer != null)
            {
                Renderer.screenCanvas.drawRGB(0, 0, 0);
                Renderer.screenCanvas.drawBitmap(Renderer.drawBuffer, output.srcRect, output.dstRect, null);
            }
            output.surfaceHolder.unlockCanvasAndPost(output.lockedCanvas);
            Renderer.initialized = false;
        }

        // frameCounter advances only for frames that got past the canvas checks at the top.
        frameCounter++;

        if (cheatCode != 0)
        {
            bottomMargin = adManager.bannerHeight;
            // Reconnect checks run only when the elapsed seconds since connectStartTime, taken
            // modulo 60, exceed 10; e.g. 12 s after the start qualifies, 65 s (5 mod 60) does not.
            // Resetting connectStartTime after each attempt restarts that window.
            if (((System.currentTimeMillis() - connectStartTime) / 1000L) % 60L > 10L)
            {
                AdManager thread = adManager;
                boolean is_conn = (thread.active
                    && thread.bannerVisible) ? true : false;

                if (!is_conn)
                {
                    // At most three connect attempts are made, and none after cancelled is set;
                    // otherwise the link is dropped and the split is cleared to 0.
                    if (thread.bannerState < 3 && !cancelled)
                    {
                        thread.showBannerAsync();

                        Renderer.setSplit(bottomMargin);
                    }
                    else
                    {
                        thread.hideBannerAsync();
                        Renderer.setSplit(0);
                    }
                    connectStartTime = System.currentTimeMillis();
                }
            }

            AdManager thread = adManager;
            boolean is_joined = (thread.active
                && thread.bannerEnabled
                && thread.bannerState != 0
                && thread.ready) ? true : false;
            if (is_joined)
            {
                // Frames where the gameTimer's totalFrames is below 8 are counted as slow; more than 30
                // of them set confirmed, which then latches cancelled, so the split stays off
                // from then on.
                if (gameTimer.totalFrames < 8)
                {
                    exitCode++;
                }
                if (exitCode > 30)
                {
                    confirmed = true;
                    exitCode = 0;
                }
                if (confirmed)
                {
                    cancelled = true;
                }
                if (thread.bannerState < 3 && !cancelled)
                {
                    Renderer.setSplit(bottomMargin);
                }
                else
                {
                    thread.hideBannerAsync();
                    Renderer.setSplit(0);
                }
            }
            else
            {
                Renderer.setSplit(0);
            }
        }
    }


	////////////////////////////////////METHODS////////////////////////////////////

	// Key 7 answers yes, key 8 answers no; plays the matching sound.
	public final boolean handleChoice(int e) {
		// Returns false without touching choice2 when neither key was just pressed, so choice2 keeps
		// its previous answer.
		if (!keyState.isJustPressed(7) && !keyState.isJustPressed(8)) {
			return false;
		}

		if (keyState.isJustPressed(7)) {
			this.choice2 = 0;
		}
		// If both keys are pressed in the same frame, the no answer wins because it is checked
		// last.
		if (keyState.isJustPressed(8)) {
			this.choice2 = 1;
		}

		if (this.choice2 == 0) {
			if (e == 0) {
				soundPlayer.playEffect(28);
			} else if (e == 1) {
				soundPlayer.playEffect(17);
			} else if (e == 2) {
				soundPlayer.playEffect(16);
			}
		} else {
			soundPlayer.playEffect(18);
		}
		return true;
	}


	public final void drawScene2() {
		Renderer.fillRect(0, 0, Renderer.viewWidth, Renderer.viewHeight, 0);
		drawField();

		if (this.attackerIndex >= 20) {
			Sprite img = spriteBank.getImage(this.bestScores[2] + 128);
			// x is the right edge of the centred image, since columns are placed leftwards from
			// it.
			int x = Renderer.viewWidth / 2 + img.getWidth() / 2;
			int y = (Renderer.viewHeight - img.getHeight()) / 2;

			// Columns of 36 pixels are drawn right to left, each split into 26 pixel rows
			int xx;
			// After this loop xx equals bestScores[0], so the tail loop below draws the partly
			// revealed next column.
			for (xx = 0; xx < this.bestScores[0]; ++xx) {
				for (int yy = 0; yy < 8; ++yy) {
					// The eighth row takes whatever height is left of the image instead of a full
					// 26 pixels.
					if (yy == 7) {
						graphics.drawSpriteRect(img, img.getWidth() - 36
								* (xx + 1), 26 * yy, 36, (img.getHeight()
								- (26 * yy)), x - 36 * (xx + 1),
								y + 26 * yy);
					} else {
						graphics.drawSpriteRect(img, img.getWidth() - 36
								* (xx + 1), 26 * yy, 36, 26, x - 36
								* (xx + 1), y + 26 * yy);
					}
				}
			}
			for (int yy = 0; yy < this.cooldowns[0]; ++yy) {
				graphics.drawSpriteRect(img, img.getWidth() - 36 * (xx + 1),
						26 * yy, 36, 26, x - 36 * (xx + 1), y + 26
								* yy);
			}
		}

		transition.render();
	}


	public final void drawMenu() {
		int[][] cheats = { { 0x46, 0x47, 0x48, 0x49 },
				{ 0x46, 0x47, 0x4a, 0x48, 0x49 } };
		graphics.drawSpriteAt(spriteBank.getImage(0x8e), 0, 0);
		for (int i = 0; i < 4; ++i) {
			if (this.selectedRow == i)
				Renderer.drawSpriteScaled(
						spriteBank.getImage(cheats[0][i] + 128 + 10),
						298, i * 58 + 0x17, this.zoom, this.zoom);
			else
				graphics.drawSpriteAt(spriteBank
						.getImage(cheats[0][i] + 128), 298, i * 58 + 0x17);
		}
	}


	// Returns the index of the last opposing actor whose hit box overlaps the given area, or -1.
	public final int findCollision(int left, int top, int right, int bottom,
			ProgressData actor) {
		// Scanning from the end means the highest index wins when several actors overlap the area.
		for (int i = this.spriteCount2 - 1; i >= 0; i--) {
			ProgressData other = this.sprites[i];
			if (actor == other) {
				continue;
			}
			int flags = other.typeFlags;
			// Actors whose flag bit 2 matches the caller's are on the same side and are skipped,
			// as are actors with any of the bits 0xc or 0x1010 set, or with state bit 1 set.
			if ((actor.typeFlags & 2) == (flags & 2) || (flags & 0xc) != 0
					|| (other.statusFlags & 0x01) != 0 || (flags & 0x1010) != 0)
				continue;

			int tx = other.posX + other.boxLeft;
			int ty = other.posY + other.boxTop;
			int txw = other.posX + other.boxRight;
			int tyh = other.posY + other.boxBottom;

			// Edges are strict, so boxes that only touch do not count as overlapping.
			if (txw > left && tyh > top && tx < right && ty < bottom) {
				return i;
			}
		}
		return -1;
	}


	// Runs the message window; returns true once the message has been closed.
	public final boolean updateMessage() {
		int flags = this.cameraY;
		switch (this.lastSelection) {
		case 0:
			this.lastSelection = 5;
			break;
		case 5: {
			int y1 = 0;
			switch (this.hoverIndex) {
			case 0:
				y1 = Renderer.viewHeight - 96;
				break;
			case 1:
				y1 = Renderer.viewHeight - 96 >> 1;
				break;
			case 2:
				int half = Renderer.viewHeight >> 1;
				y1 = (half - 96 >> 1) + half;
				break;
			}
			int width = GameView.screenWidth2;
			// The box width is the screen width in 24 pixel columns rounded up, minus 8 columns;
			// with a width of 480 that gives 20 - 8 = 12 columns, 288 pixels, centred at x 96.
			int a = width / 24;
			if (width % 24 > 0) {
				a++;
			}
			a -= 8;
			int w1 = a * 24;
			int x1 = width - w1 >> 1;
			if (this.hoverIndex < 4) {
				DialogBox box = GameView.messageBox;
				int id = this.cursorX;
				if ((flags & 0x4000) != 0) {
					for (int i = 0; i < 2; i++) {
						(box.sprites[i] = new AnimState()).animId = 80;
						box.waitFlags[i] = 0;
					}
					box.positions[0] = -120;
					box.positions[1] = Renderer.viewWidth + 120;
				}
				box.text = null;
				box.text = DialogBox.readMessage(id);
				box.flags = flags;
				box.pressCount = 0;
				box.outlineStyle = 1;
				box.lineSpacing = Renderer.fontHeight + 1;
				box.width = (short) w1;
				box.height = (short) 96;
				box.visibleCols = w1 / 24;
				if (w1 % 24 != 0) {
					box.visibleCols++;
				}
				box.rows = 4;
				box.maxCols = box.visibleCols;
				// With any of the bits 0xe0 set the box starts with no visible columns, while
				// maxCols keeps the full count.
				if ((flags & 0xe0) != 0) {
					box.visibleCols = 0;
				}
				box.duration = 0L;
				box.elapsed = 0L;
				box.originX = x1;
				box.originY = y1;
				// Colours and margins are filled in only when both are still zero, so values set
				// before the message opens are kept.
				if (box.fillColor == 0 && box.strokeColor == 0) {
					box.fillColor = DialogBox.palettePrimary[0];
					box.strokeColor = DialogBox.paletteSecondary[0];
				}
				if (box.paddingX == 0 && box.paddingY == 0) {
					box.paddingX = 20;
					box.paddingY = 20;
				}
				box.readPos = 0;
				box.endPos = 0;
				GameView.messageBox.delayCounter = 2;
				GameView.messageBox.delay = 2;
			} else {
				PlayerSprites talk = GameView.dialog;
				talk.state = 0;
				talk.offset = 0;
				talk.messageId = this.cursorX;
				talk.flags = 0;
				talk.boxes[0].columnOffset = 6;
				talk.boxes[1].columnOffset = 7;
			}
			// This runs for both window kinds and overrides the outline style 1 set above for the
			// single box.
			GameView.messageBox.outlineStyle = 3;
			this.lastSelection = 10;
			break;
		}
		case 10:
			// Only the low four bits pick the window kind here, while case 5 compares the whole
			// mode, so a mode with bit 0x10 set goes to the conversation there but may go to the
			// single box here.
			if ((this.hoverIndex & 0xf) < 4) {
				GameView.messageBox.update();
				if ((GameView.messageBox.flags & 0x1000000) != 0)
					this.lastSelection = 80;
			} else {
				PlayerSprites talk = GameView.dialog;
				if (talk.messageId != 0) {
					talk.boxes[0].update();
					talk.boxes[1].update();
				}
				if ((GameView.dialog.flags & 0x10) != 0)
					this.lastSelection = 80;
			}
			break;
		case 11:
			if ((this.hoverIndex & 0x10) == 0) {
				this.lastSelection = 80;
			} else {
				// This moves the state to 12, which has no case here, so the window stays open
				// until something else changes lastSelection.
				this.lastSelection++;
				this.countdown2 = 0;
			}
			break;
		case 80:
		// Both end states reset to -1, which no case handles, so further calls return false until
		// a caller sets lastSelection to 0 again.
		case 100:
			this.lastSelection = -1;
			this.partyMenuState = 0;
			return true;
		}

		return false;
	}


	// ////////////////////////////////////KEY_FUNCTION////////////////////////////////////
	public boolean getCancel() {
		return keyState.isJustPressed(10);
	}


	public boolean getDown() {
		return keyState.isRepeatTriggered(20, this.gap)
				|| keyState.isRepeatTriggered(15, this.gap);
	}


	public boolean getEnter() {
		return keyState.isJustPressed(12) || keyState.isJustPressed(23)
				|| keyState.isJustPressed(23) || keyState.isJustPressed(23);
	}


	public boolean getEnter1() {
		return keyState.isJustPressed(23) || keyState.isJustPressed(23)
				|| keyState.isJustPressed(23);
	}


	public boolean getLeftKey() {
		return keyState.isRepeatTriggered(21, this.gap)
				|| keyState.isRepeatTriggered(11, this.gap);
	}


	public int getMode() {
		return this.runMode;
	}


	// Sets the run mode that getMode() reports; the game loop runs the game only in mode 2.
	public final void setMode(int mode) {
		this.runMode = mode;
	}


	// Starts a wait of the given number of frames, counted down by consumeDelay().
	public final void setDelay(int frames) {
		this.delayFrames = frames;
	}


	// The surface is ready: the game loop starts once, and the game runs.
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		if (gameThread.getState() == Thread.State.NEW) {
			gameThread.start();
		}
		setMode(2);
	}


	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}


	// A touch is mapped from the screen to the 480x320 logical screen below the banner split.
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_POINTER_UP) {
			keyState.sendReleaseEvents();
		}
		// touchDown tells the volume slider that a finger is down.
		touchDown = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? 0 : 1;
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (action != MotionEvent.ACTION_POINTER_UP || i != event.getActionIndex()) {
					keyState.handleTouch((int) (event.getX(i) * Renderer.scaleX),
							(int) ((event.getY(i) - Renderer.splitY) * Renderer.scaleY));
				}
			}
		}
		return true;
	}


	// Key codes are the key indices (0..9 are 7..16, the d-pad 19..23); BACK asks to exit.
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.autoSpeed3 = 10;
		} else {
			keyState.addActionFlag((byte) 1, keyCode);
		}
		return true;
	}


	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		keyState.addActionFlag((byte) 2, keyCode);
		return true;
	}


	// Maps key codes 7..16 to the digits 0..9, -1 when none is pressed.
	public int getNum() {
		// Only the first matching key in order counts when several are pressed together.
		if (keyState.isJustPressed(7)) {
			this.dragStartY2 = 0;
		} else if (keyState.isJustPressed(8)) {
			this.dragStartY2 = 1;
		} else if (keyState.isJustPressed(9)) {
			this.dragStartY2 = 2;
		} else if (keyState.isJustPressed(10)) {
			this.dragStartY2 = 3;
		} else if (keyState.isJustPressed(11)) {
			this.dragStartY2 = 4;
		} else if (keyState.isJustPressed(12)) {
			this.dragStartY2 = 5;
		} else if (keyState.isJustPressed(13)) {
			this.dragStartY2 = 6;
		} else if (keyState.isJustPressed(14)) {
			this.dragStartY2 = 7;
		} else if (keyState.isJustPressed(15)) {
			this.dragStartY2 = 8;
		} else if (keyState.isJustPressed(16)) {
			this.dragStartY2 = 9;
		} else {
			this.dragStartY2 = -1;
		}
		return this.dragStartY2;
	}


	public boolean getRightKey() {
		return keyState.isRepeatTriggered(22, this.gap)
				|| keyState.isRepeatTriggered(13, this.gap);
	}


	public boolean getUp() {
		return keyState.isRepeatTriggered(19, this.gap)
				|| keyState.isRepeatTriggered(9, this.gap);
	}


	public int getEffectVolume() {
		return this.effectVolume;
	}


	public final void drawMessage() {
		drawField();
		if ((this.player.flags & 0x100) != 0) {
			Renderer.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
		}
		if (this.lastSelection != 10) {
			return;
		}
		if ((this.hoverIndex & 0xf) < 4) {
			messageBox.draw();
			return;
		}
		PlayerSprites talk = GameView.dialog;
		int id = talk.messageId;
		if (id == 0) {
			return;
		}
		switch (talk.state) {
		case 0:
			talk.script = DialogBox.readMessage(id);
			talk.offset = 0;
			talk.speaker = 1;
			talk.state++;
			break;
		case 1: {
			// Lines of the script are separated by "%S"
			int index = talk.script.indexOf("%S", talk.offset);
			// A match at index 0 is treated like no match, so a script that begins with "%S" is
			// taken as one single line.
			if (index > 0) {
				talk.line = talk.script.substring(talk.offset, index);
				talk.offset = index + 2;
			} else {
				String script = talk.script;
				talk.line = script.substring(talk.offset, script.length());
				// With no separator left, offset takes the negative indexOf result; case 2 reads
				// offset < 0 as the end of the script and closes the conversation instead of
				// switching speaker.
				talk.offset = index;
			}
			int speaker = talk.speaker;
			int boxFlags;
			int boxX;
			if (speaker == 0) {
				boxFlags = 2194;
				boxX = 0;
			} else {
				boxX = talk.height - 48;
				boxFlags = 2090;
			}
			DialogBox box = talk.boxes[speaker];
			// A box with no text is opened once; after that only its text and cursors are reset so
			// the box keeps its position.
			if (box.text == null) {
				box.setup(talk.line, boxX, talk.width, 48, 0L, boxFlags);
			} else {
				box.text = talk.line;
				box.endPos = 0;
				box.readPos = 0;
				box.flags = boxFlags;
			}
			if (talk.speaker == 0) {
				talk.flags |= 1;
			} else {
				talk.flags |= 2;
			}
			talk.state++;
			break;
		}
		case 2: {
			int speaker = talk.speaker;
			int boxFlags = talk.boxes[speaker].flags;
			// A line is finished only when both of these box flags are set.
			if ((0x10000000 & boxFlags) != 0 && (boxFlags & 0x8000000) != 0) {
				if (talk.offset < 0) {
					talk.state++;
					talk.flags |= 0x10;
				} else {
					// The speaker alternates between 0 and 1, so boxes[] needs exactly two
					// entries; state 4 then waits 5 frames before the next line opens.
					talk.speaker = speaker + 1 & 1;
					talk.state = 4;
					talk.delay = 5;
				}
			}
			break;
		}
		case 3:
			talk.script = null;
			talk.line = null;
			for (int i = 0; i < 2; i++) {
				talk.boxes[i].finish();
			}
			talk.state = 10;
			break;
		case 4:
			if (--talk.delay == 0) {
				talk.state = 1;
			}
			break;
		}
		if ((talk.flags & 1) != 0) {
			talk.boxes[0].draw();
		}
		if ((talk.flags & 2) != 0) {
			talk.boxes[1].draw();
		}
	}


	public final void addEvent(ScriptState c) {
		if (c == null) {
			return;
		}
		// Events beyond 64 are dropped silently and dirty2 is left unchanged.
		if (this.effectCount >= 64) {
			return;
		}
		this.effects[this.effectCount] = c;
		this.effectCount++;
		GameView.dirty2 = true;
	}


	public final boolean updateMenu() {
		switch (this.cheatTimer) {
		case 10:
			this.directMode = false;
			if (this.handleChoice(0)) {
				this.cheatTimer = 100;
				this.battleRound = this.choice2;
			}
			break;
		case 30:
			// State 30 closes on enter or any key; state 10 closes only on a yes or no answer.
			if (this.getEnter() || isKeyPressed()) {
				this.cheatTimer = 100;
			}
			break;
		case 100:
			this.directMode = true;
			finishBattle();
			return true;
		}
		return false;
	}


	public final boolean consumeDelay() {
		// Returns true while frames remain, counting one down per call, so callers skip work until
		// it reaches zero.
		if (this.delayFrames > 0) {
			this.delayFrames--;
			return true;
		}
		return false;
	}


	// Builds a 16 byte command carrying a position in tile units.
	public final void sendCoordinates(int id, int x, int y) {
		byte[] bytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
				0x00, (byte) 0x12, 0x00, 0x00, 0x00, 0x00, (byte) 0x08, 0x00,
				0x00 };
		// Bytes 0, 1, 6, 9 and 11 are overwritten after the literal, so the values in the
		// initializer at those positions never reach spawnObject.
		bytes[0] = (byte) 101;
		bytes[1] = (byte) id;
		// Positions are divided by halfTileSize before being packed, so a pixel x of 100 with
		// halfTileSize 16 is stored as 6; the quotient must fit in a signed short.
		TouchInput.writeShortLE((short) (x / this.tileMap.halfTileSize), bytes, 2);
		TouchInput.writeShortLE((short) (y / this.tileMap.halfTileSize), bytes, 4);
		bytes[6] = (byte) 0x12;
		bytes[9] = (byte) 0x05;
		bytes[11] = (byte) 3;
		this.spawnObject(bytes);
	}


	// Reads save slot "sengokusave<slot>" into battle; returns its leading value, 0 when absent or unreadable.
	public final int loadSave(int saveslot) {
		try {
			byte[] data = new byte[SAVE_TOTAL_BYTES];
			StringBuffer buffer = this.textBuffer;
			// The shared textBuffer is cleared first so the file name never carries text left over
			// from an earlier use.
			buffer.delete(0, buffer.length());
			this.textBuffer.append("sengokusave").append(saveslot);
			if (!TouchInput.initSaveFile(this.textBuffer.toString())) {
				return 0;
			}

			int offset = 0;
			TouchInput.readSaveFile(SAVE_TOTAL_BYTES, data);
			// The first int is only returned, never stored in battle; callers get it as the
			// result and 0 also stands for a missing or unreadable slot.
			int result = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.stage = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.numStage = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.gold = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.level = data[offset++];
			this.battle.exp = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.attack = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.defense = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.money = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.killCount = TouchInput.readShortLE(offset, data);
			offset += 2;
			for (int i = 0; i < 4; ++i) {
				this.battle.playTime[i] = data[offset++];
			}
			this.battle.hp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.maxHp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.mp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.maxMp = TouchInput.readShortLE(offset, data);
			offset += 2;
			this.battle.flags = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.itemCount = data[offset++];
			// The 99 by 6 table takes 2376 bytes, so with the header fields the layout stays
			// inside the 4096 byte buffer; a field added here must keep the total under 4096 or
			// readIntLE will run past the end and the catch will return 0.
			for (int i = 0; i < 99; ++i) {
				for (int c = 0; c < 6; ++c) {
					this.battle.items[i][c] = TouchInput.readIntLE(offset, data);
					offset += 4;
				}
			}
			this.battle.savedX = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.savedY = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.weaponIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.armorIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.accessoryIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.charmIndex = TouchInput.readIntLE(offset, data);
			offset += 4;
			// These 32 bytes are copied with offset + i and offset is moved once afterwards,
			// unlike the fields above that move offset per read; keep the += 32 in step with the
			// loop bound.
			for (int i = 0; i < 32; ++i) {
				this.battle.buffer32[i] = data[offset + i];
			}
			offset += 32;
			this.battle.weaponId = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.armorId = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.accessoryId = TouchInput.readIntLE(offset, data);
			offset += 4;
			this.battle.charmId = TouchInput.readIntLE(offset, data);
			return result;
		} catch (Exception e) {
			return 0;
		}
	}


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
            int cell = tileMap.halfTileSize;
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
                            done = input.isFlagSet(power);
                            if (done) {
                                obj.facing = 0;
                            } else {
                                // Frame 14 or 15 is picked by the low bit of byte 10; the other
                                // branches use frames 2 or 3 the same way.
                                obj.animState.sequence = (data[10] + 256 & 0xff & 1) + 14;
                            }
                        } else {
                            done = input.isFlagSet(delayShort);
                        }
                        if (done) {
                            obj.typeFlags &= ~0x4000;
                            obj.side = -1;
                        }
                    }
                    // obj.delay is read here after the 0x20 branch replaced it with the raw delay
                    // byte, so the flag tested is the unscaled value.
                    if (obj.facing == 0 && input.isFlagSet(obj.lifeTime)) {
                        obj.animState.sequence = (data[10] + 256 & 0xff & 1) + 2;
                    }
                } else if (input.isFlagSet(delayShort)) {
                    obj.animState.sequence = (data[10] + 256 & 0xff & 1) + 2;
                }
            }
            // The position is scaled a second time for records without flag 8; the flag-8 path
            // already scaled and returned through its own branch.
            int posX = obj.posX;
            int cell = tileMap.halfTileSize;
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
                    obj.speed = (short) (typeStats[7] * cell);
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
                // ScriptRunner.interpret must run before the image lookup and the box setup, because they read
                // imageId, width, height and flags from obj.animState.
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
                            tileMap.setHalfTile(tx, ty, 1);
                        }
                    }
                }
                AnimState shape = obj.animState;
                // Animation flag 4 keeps the box values set by ScriptRunner.interpret; otherwise a box is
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
                // applySpriteData runs after the save already points at obj; a slot of zero or more
                // also sets attribute 0x100.
                if (isPlayer != 0) {
                    applySpriteData(obj);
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
                            drawField();
                            messageBox.draw();
                            transition.render();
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

                    public final boolean updatePuzzle() {
                        // The mini-game is a state machine: 10 loads, 20 takes input, 30 flips
                        // cells, 40 checks the result, 50-52 handle the retry prompt, and 100
                        // returns true once.
                        switch(this.puzzleState) {
                            case 0:
                                this.puzzleState = 10;
                                this.buildGameOverLayout();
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
                                            // GameDataLoader.reserveTable is indexed by column then row, so the
                                            // indices are swapped when copying into
                                            // cellGrid[row][column].
                                            this.cellGrid[_m_y][_m_x] = GameDataLoader.reserveTable[_m_x][_m_y];
                                        }
                                    }

                                    this.cursorCol = 0;
                                    this.cursorCol2 = 0;
                                    this.continueCount = 0;
                                    // Winning requires every cell in use to be zero, so cellCount
                                    // holds the total cell count, for example 5 x 5 = 25.
                                    this.cellCount = this.bossHp * this.bossTimer;
                                    this.puzzleState = 20;
                                    return false;
                                } else {
                                    this.puzzleState = 100;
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
                                    this.puzzleState = 30;
                                }

                                // Key 13 is also the repeat-down key, so a fresh press can move
                                // the cursor and quit in the same frame.
                                if (GameView.keyState.isJustPressed(13)) {
                                    GameView.soundPlayer.playEffect(18);
                                    this.puzzleState = 21;
                                }
                                break;

                            case 21:
                                this.puzzleState = 100;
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
                                this.puzzleState = 40;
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
                                if (this.bonusCount >= 0 && this.continueCount >= this.cellCount) {
                                    this.puzzleState = 100;
                                    this.battleOver = true;
                                } else if (this.bonusCount <= 0 && this.continueCount < this.cellCount) {
                                    this.puzzleState = 50;
                                    this.battleOver = false;
                                    this.buildSelectLayout();
                                    this.choice2 = 0;
                                } else {
                                    this.puzzleState = 20;
                                }
                                break;

                            case 50:
                                if (this.handleChoice(0)) {
                                    if (this.choice2 == 0) {
                                        this.puzzleState = 51;
                                    } else {
                                        this.puzzleState = 52;
                                    }
                                }
                                break;

                            case 51:
                                // A retry goes back to state 10 and reloads the puzzle from the
                                // table.
                                this.puzzleState = 10;
                                buildGameOverLayout();
                                return false;

                            case 52:
                                this.puzzleState = 100;
                                break;

                            case 100:
                                needRedraw = false;
                                puzzleActive = false;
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


    public final void drawPuzzle() {
        if (!puzzleActive) return;
        clearScreen();
        Sprite icon = SpriteCache.getImage(112);
        if (keyState.isDown(13)) {
            int iconX = Renderer.viewWidth - 60;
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
        Sprite panel = SpriteCache.getImage(160);
        graphics.drawSpriteAt(panel, 212, 18);
        Sprite frame = SpriteCache.getImage(159);
        graphics.drawSpriteAt(frame, 274, 270);
        drawDigits(414, 270, bonusCount, 3, 0, 1);
        // Board and cursor are drawn only from puzzle step 20 onward. cellGrid must then be at
        // least bossHp by bossTimer.
        if (puzzleState >= 20) {
            for (int col = 0; col < bossHp; col++) {
                for (int row = 0; row < bossTimer; row++) {
                    Sprite cell = SpriteCache.getImage(186);
                    Renderer renderer = graphics;
                    int cellX = col * 44;
                    int cellY = row * 44;
                    renderer.drawSpriteAt(cell, boardX - 2 + cellX, boardY - 4 + cellY);
                    int tile = cellGrid[col][row];
                    if (tile == 0) {
                        SpriteCache.drawSprite(2, 0, boardX + 2 + cellX, boardY + 0 + cellY);
                    } else if (tile == 1) {
                        SpriteCache.setColorShift(35, 35, 35);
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
                Sprite cursor = SpriteCache.getImage(168);
                Renderer renderer = graphics;
                cursorX -= 6;
                cursorY -= 6;
                renderer.drawSpriteAt(cursor, cursorX, cursorY);
            } else {
                Sprite cursor = SpriteCache.getImage(167);
                Renderer renderer = graphics;
                cursorX -= 4;
                cursorY -= 4;
                renderer.drawSpriteAt(cursor, cursorX, cursorY);
            }
        }
        // At step 25, the cursor cell and its four neighbours are redrawn. Neighbours may fall
        // outside the board, so drawTile receives indices from -1 up to the size.
        if (puzzleState == 25) {
            drawTile(boardX + 0, boardY + 0, cursorCol, cursorCol2);
            drawTile(boardX + 0, boardY + 0, cursorCol, cursorCol2 - 1);
            drawTile(boardX + 0, boardY + 0, cursorCol, cursorCol2 + 1);
            drawTile(boardX + 0, boardY + 0, cursorCol - 1, cursorCol2);
            drawTile(boardX + 0, boardY + 0, cursorCol + 1, cursorCol2);
        }
        if (puzzleState >= 50 && puzzleState <= 55) {
            drawTiledFrame(134, (Renderer.viewWidth - 336) / 2, (Renderer.viewHeight - 192) / 2, 14, 8);
            Sprite item1 = SpriteCache.getImage(161);
            graphics.drawSpriteAt(item1, 124, 108);
            Sprite item2 = SpriteCache.getImage(163);
            graphics.drawSpriteAt(item2, 178, 108);
            Sprite item3 = SpriteCache.getImage(165);
            graphics.drawSpriteAt(item3, 238, 110);
            Sprite item4 = SpriteCache.getImage(164);
            graphics.drawSpriteAt(item4, 178, 142);
            Sprite item5 = SpriteCache.getImage(166);
            graphics.drawSpriteAt(item5, 292, 144);
            if (keyState.isDown(7)) {
                Sprite toggle = SpriteCache.getImage(42);
                Renderer.drawSpriteScaled(toggle, 81, 144, 1.2f, 1.2f);
            } else {
                Sprite toggle = SpriteCache.getImage(41);
                graphics.drawSpriteAt(toggle, 81, 144);
            }
            if (keyState.isDown(8)) {
                Sprite toggle = SpriteCache.getImage(38);
                Renderer.drawSpriteScaled(toggle, 297, 144, 1.2f, 1.2f);
            } else {
                Sprite toggle = SpriteCache.getImage(37);
                graphics.drawSpriteAt(toggle, 297, 144);
            }
        }
        if (puzzleState == 80) {
            drawTiledFrame(134, 84, 88, 13, 6);
            Sprite item1 = SpriteCache.getImage(161);
            graphics.drawSpriteAt(item1, 188, 144);
            Sprite item2 = SpriteCache.getImage(162);
            graphics.drawSpriteAt(item2, 242, 144);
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
                int width = bottomMargin;
                Renderer.setSplit(width);
                ads.showBannerAsync();
                return;
            }
        }
        Renderer.setSplit(0);
        ads.hideBannerAsync();
        cheatCode = 0;
    }


    /**
     * Runs the volume menu as a state machine on volumeMenuState: 0 sets up, 10 takes input, 80 and 90
     * are the cancel and confirm paths, 95 and 90 animate the buttons, and 100 exits. Any other
     * value does nothing and returns false.
     */
    public final boolean updateMenuState() {
        int mode = volumeMenuState;
        switch (mode) {
            // First frame: registers the menu key codes and touch regions, then moves straight to
            // the input state.
            case 0:
                volumeMenuState = 10;
                needRedraw = false;
                int[] codes = new int[10];
                for (int idx = 0; idx < 10; idx++) {
                    codes[idx] = keyCodes[idx];
                }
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
                Renderer.setSlots(slotX, slotY, slotWidth, slotHeight);
                int[] regionX = Renderer.slotX;
                int[] regionY = Renderer.slotY;
                int[] regionWidth = Renderer.slotWidth;
                int[] regionHeight = Renderer.slotHeight;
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
                    volumeMenuState = 90;
                    soundPlayer.playEffect(28);
                    return false;
                } else if (keyState.isJustPressed(12)) {
                    volumeMenuState = 80;
                    soundPlayer.playEffect(18);
                    return false;
                } else {
                    // Keys 9 and 10 turn music on and off. If both are pressed in one frame, key
                    // 10 wins, because its check runs last.
                    if (keyState.isJustPressed(9) || keyState.isJustPressed(10)) {
                        if (keyState.isJustPressed(9)) {
                            soundEnabled = true;
                        }
                        if (keyState.isJustPressed(10)) {
                            soundEnabled = false;
                        }
                        if (!soundEnabled) {
                            soundPlayer.stopMusic();
                            soundPlayer.enabled = false;
                        } else {
                            soundPlayer.enabled = true;
                            soundPlayer.playMusicInternal(phase, true, false);
                        }
                    }
                    // The slider is read only while touchDown is positive and cameraX3 is zero.
                    if (touchDown > 0 && cameraX3 == 0) {
                        int touchX = TouchInput.touchX;
                        int touchY = TouchInput.touchY;
                        // Only touches inside the slider band count, x 0 to 479 and y 155 to 254.
                        // A touch outside it leaves the volume unchanged.
                        boolean inRange = (touchX < 0 || touchY < 155 || touchX >= 480 || touchY >= 255) ? false : true;
                        if (inRange) {
                            int clampedX;
                            // Clamps the touch to the slider track, 111 to 342. After the two
                            // offsets below, sliderOffset therefore runs from 0 to 231, and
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
                            sliderOffset = clampedX - 39;
                            // Slider offset divided by volumeStep gives the volume step. volumeStep must
                            // be non-zero before a touch reaches here, or the division throws. For
                            // example, a touch at x 200 gives 200 - 72 - 39 = 89, and with volumeStep
                            // of 10 that is level 8.
                            byte level = (byte) (sliderOffset / volumeStep);
                            musicVolume = level;
                            // Sets the system music stream volume from the slider level; the same
                            // level is kept in musicVolume so saveSettings can store it.
                            Sengoku.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                        }
                        return false;
                    }
                    return false;
                }
            // Cancel path: restores the sound flag, the setting value and the volume from savedSoundEnabled,
            // savedSettingValue and savedVolume, then starts the close animation of the right button.
            case 80:
                volumeMenuState = 95;
                soundEnabled = savedSoundEnabled;
                if (soundEnabled == false) {
                    soundPlayer.stopMusic();
                    soundPlayer.enabled = false;
                } else {
                    soundPlayer.enabled = true;
                }
                GameConstants.settingValue = savedSettingValue;
                int level = (byte) savedVolume;
                musicVolume = (byte) level;
                Sengoku.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                return false;
            // Grows the pressed button by 0.2 per frame. It passes 1.5 after three frames (1.0 to
            // 1.6), and then the menu moves to its closing state.
            case 90:
                scale[0] = scale[0] + 0.2f;
                if (scale[0] > 1.5f) {
                    volumeMenuState = 100;
                    return false;
                }
                return false;
            case 95:
                scale[1] = scale[1] + 0.2f;
                if (scale[1] > 1.5f) {
                    volumeMenuState = 100;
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
        countdownState = 10;
        expGained = 0;
        int[] scores = bestScores;
        scores[1] = 0;
        scores[0] = 0;
        phase = 4;
        soundPlayer.playMusicInternal(4, true, false);
        int outlineColor = GameView.highlightColor;
        Renderer.outlineStyle = 6;
        Renderer.outlineColor = outlineColor;
        // Text wraps to the view width minus a 10-pixel margin on each side. The resulting line
        // count is kept for scrolling the label.
        int width = Renderer.viewWidth - 20;
        damageDealt = width;
        String label = GameDataLoader.message2;
        int lines = Renderer.countTextLines(width, label);
        dragStartY = lines;
    }


    /**
     * Draws the volume panel centred on the view. Nothing is drawn while the menu is in its
     * initial state 0.
     */
    public final void drawVolumeMenu() {
        if (volumeMenuState == 0) return;
        Sprite panel = SpriteCache.getImage(144);
        int x = (Renderer.viewWidth - panel.getWidth()) / 2;
        int y = (Renderer.viewHeight - panel.getHeight()) / 2;
        graphics.drawSpriteAt(panel, x, y);
        Sprite bar = SpriteCache.getImage(145);
        if (soundEnabled) {
            graphics.drawSpriteAt(bar, x + 116, y + 85);
        } else {
            graphics.drawSpriteAt(bar, x + 116 + 148, y + 85);
        }
        Sprite knob = SpriteCache.getImage(150);
        // sliderOffset is the slider offset computed in updateMenuState, so the knob follows the last
        // touch.
        graphics.drawSpriteAt(knob, sliderOffset + x + 70 + 4, y + 203);
        Sprite left;
        // A button whose scale has grown past 1.0 uses its pressed image.
        if (scale[0] > 1.0f) {
            left = SpriteCache.getImage(149);
        } else {
            left = SpriteCache.getImage(148);
        }
        graphics.drawSpriteScaled(left, x + 37, 240 + y, scale[0], scale[0]);
        Sprite right;
        if (scale[1] > 1.0f) {
            right = SpriteCache.getImage(147);
        } else {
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


    /**
     * スクリプトを動的に生成してイベントリストに追加。
     */
    public final void spawnObject(ProgressData progress, int x, int y, int code, int posX, int posY, byte opacity, int baseOffset, int variant) {
        ScriptState state = new ScriptState();
        AnimState anim = new AnimState();
        state.subScript = anim;
        // Only the low five bits select the effect type. Codes with no matching case create
        // nothing, and the allocated state is discarded.
        switch (code & 0x1f) {
            case 0:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                ScriptRunner.interpret(anim, null);
                state.x = posX;
                // Centres the effect vertically on the source: a point height of 32 shifts it down
                // by 16.
                state.y = (progress.animState.frameHeight >> 1) + posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                // lifetime 99 is the value used for single live effects. The groups below use 30 and
                // 20 instead, and pickups set -1 once collected.
                state.lifetime = 99;
                state.flags = 4114;
                state.speed = 0;
                addEvent(state);
                break;
            case 15:
                // Seven children share one origin and spread vertically by the fixed offsets in
                // sinTable. Index i is kept in both frameIndex and speed.
                ScriptState[] group = new ScriptState[7];
                int sinTable[] = {-6, -4, -2, 2, 2, 4, 6};
                for (byte i = 6; i >= 0; i--) {
                    ScriptState child = new ScriptState();
                    group[i] = child;
                    AnimState childAnim = new AnimState();
                    child.subScript = childAnim;
                    child.owner = progress;
                    childAnim.animId = 8;
                    childAnim.sequence = 1;
                    ScriptRunner.interpret(childAnim, null);
                    ScriptState groupToken = group[i];
                    AnimState groupAnim = groupToken.subScript;
                    groupAnim.frameIndex = (short) i;
                    groupToken.speed = i;
                    groupToken.x = posX;
                    groupToken.y = posY - 20;
                    groupToken.depth = opacity;
                    groupToken.velocityX = sinTable[i];
                    groupToken.velocityY = 0;
                    groupToken.targetX = 0;
                    groupToken.targetY = 0;
                    groupToken.lifetime = 30;
                    // The group keeps the full code, including bits above 0x1f, with 0x1000 added.
                    groupToken.flags = (short) (code | 0x1000);
                    addEvent(groupToken);
                }
                break;
            case 16:
                // Sixteen children fan out in a ring. Each child's step comes from
                // stageData.directions[i], tripled, so an offset of {1, -2} gives velocityX 3 and
                // velocityY -6.
                ScriptState[] circleGroup = new ScriptState[16];
                for (byte i = 0; i < 16; i++) {
                    ScriptState circleChild = new ScriptState();
                    circleGroup[i] = circleChild;
                    AnimState circleChildAnim = new AnimState();
                    circleChild.subScript = circleChildAnim;
                    circleChild.owner = progress;
                    circleChildAnim.animId = 8;
                    circleChildAnim.sequence = 2;
                    ScriptRunner.interpret(circleChildAnim, null);
                    ScriptState circleToken = circleGroup[i];
                    circleToken.speed = i;
                    circleToken.x = posX;
                    circleToken.y = posY;
                    circleToken.depth = opacity;
                    int offset[] = stageData.directions[i];
                    circleToken.velocityX = offset[0] * 3;
                    circleToken.velocityY = offset[1] * 3;
                    // Starting position in 8.8 fixed point, 15 pixels above posY: posY=100 gives
                    // fixedY=(85<<8)=21760.
                    circleToken.fixedX = posX << 8;
                    circleToken.fixedY = (posY - 15) << 8;
                    circleToken.targetX = 0;
                    circleToken.targetY = 0;
                    circleToken.lifetime = 20;
                    circleToken.flags = (short) (code | 0x1000 | 0x2000);
                    addEvent(circleToken);
                }
                // Returning here has the same effect as break, because nothing follows the switch.
                return;
            case 3:
            case 4:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                ScriptRunner.interpret(anim, null);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = (short) code;
                state.speed = 0;
                addEvent(state);
                break;
            case 22:
                state.owner = progress;
                anim.animId = x;
                // Variant bit 2 makes the sprite row alternate by one on odd and even ticks of the
                // source.
                if ((variant & 2) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                ScriptRunner.interpret(anim, null);
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.x = posX;
                state.y = posY;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 4626;
                state.speed = 0;
                addEvent(state);
                break;
            case 18:
                state.owner = progress;
                anim.animId = x;
                if ((variant & 2) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                ScriptRunner.interpret(anim, null);
                state.y = posY + 0;
                state.depth = opacity;
                // Variant bit 1 puts the effect on alternating sides of posX by baseOffset on each
                // tick parity. Without it the effect always sits at posX+baseOffset.
                if ((variant & 1) != 0) {
                    if ((progress.tick & 1) == 0) {
                        state.x = posX - baseOffset;
                    } else {
                        state.x = posX + baseOffset;
                    }
                } else {
                    state.x = posX + baseOffset;
                }
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 4625;
                state.speed = 0;
                addEvent(state);
                break;
            case 17:
                state.owner = progress;
                anim.animId = x;
                if ((variant & 2) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                // This case runs the animation through executeWith with the state rather than
                // through interpret, so the state is available to the script.
                ScriptRunner.executeWith(anim, state);
                state.y = posY + 0;
                state.depth = opacity;
                if ((variant & 1) != 0) {
                    if ((progress.tick & 1) == 0) {
                        state.x = posX - baseOffset;
                    } else {
                        state.x = posX + baseOffset;
                    }
                } else {
                    state.x = posX + baseOffset;
                }
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = code | 0x100 | 0x200 | 0x4000 | 0x100000;
                state.speed = 0;
                addEvent(state);
                break;
            case 20:
                state.owner = progress;
                anim.animId = x;
                // For this type, bit 1 of variant, not bit 2, controls the alternating row.
                if ((variant & 1) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 276;
                state.speed = 0;
                addEvent(state);
                break;
            case 26:
                state.owner = progress;
                // Copies the source's current animation frame directly instead of running a
                // script, so the effect starts as a snapshot of the source sprite at the source's
                // position.
                AnimState sourceToken = progress.animState;
                anim.animId = sourceToken.animId;
                anim.sequence = sourceToken.sequence;
                anim.imageId = sourceToken.imageId;
                anim.frameIndex = sourceToken.frameIndex;
                anim.flags = sourceToken.flags;
                state.x = progress.posX;
                state.y = progress.posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 135187;
                state.speed = 0;
                addEvent(state);
                break;
            case 9:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 267;
                state.speed = 0;
                addEvent(state);
                break;
            case 10:
                state.owner = progress;
                anim.animId = x;
                if ((variant & 1) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 267;
                state.speed = 0;
                addEvent(state);
                break;
            case 12:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 16783372;
                state.speed = 0;
                addEvent(state);
                break;
            case 13:
                state.owner = progress;
                anim.animId = x;
                // The row always alternates with tick parity here, whatever variant holds.
                // x, velocityX and velocityY are left at their defaults.
                anim.sequence = (progress.tick & 1) + y;
                ScriptRunner.executeWith(anim, state);
                state.y = posY - 4;
                state.depth = opacity;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 269;
                state.speed = 0;
                addEvent(state);
                break;
            case 24:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                // Unlike the other single effects, this one starts with nonzero velocityY, targetY
                // and speed values.
                state.velocityY = 2;
                state.targetY = 3;
                state.lifetime = 99;
                state.flags = 65814;
                state.speed = 20;
                addEvent(state);
                break;
            case 23:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                ScriptRunner.interpret(anim, null);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.lifetime = 99;
                state.hitLeft = 0;
                state.hitTop = 0;
                state.hitRight = 0;
                state.hitBottom = 0;
                state.flags = 2101778;
                state.speed = 0;
                addEvent(state);
                break;
        }
    }


    /**
     * 範囲内に入ったオブジェクトをプレイヤーへ向けて動かし、接触したら値を加算する。
     */
    public final void checkHits() {
        SaveData player = this.player;
        int slot = player.charmIndex;
        // A negative slot means no character is selected, so there is nothing to collect for.
        if (slot < 0) {
            return;
        }
        ProgressData progress = player.playerActor;
        // Status bit 2 suspends pickups for the character.
        if ((progress.stateFlags & 2) != 0) {
            return;
        }
        ScriptState state[] = effects;
        int data[] = new int[5];
        short[][] kRows = GameDataLoader.itemData;
        int[] rowData = player.items[slot];
        // Fills data from the selected slot's parameter row. Only index 1 (speed) and index 3
        // (pickup range) are used below.
        findLevelData(data, kRows[rowData[0]][5], rowData[3]);
        int range = data[3];
        int speed = data[1];
        int correction[] = new int[2];
        // Walks the list from newest to oldest. Only entries whose flags include 0x800 are
        // considered for pickup.
        for (int i = effectCount - 1; i >= 0; i--) {
            ScriptState s = state[i];
            int flags = s.flags;
            if ((flags & 0x800) != 0) {
                // 0x8000 marks an entry that has already started homing, so the direction and
                // speed below are set only once, on the first tick it comes within range.
                if ((flags & 0x8000) == 0) {
                    int px = progress.posX;
                    int py = progress.posY - progress.animState.extentY / 2;
                    int tx = s.x;
                    int ty = s.y;
                    int dx = px - tx;
                    Random random = RandomSource.random;
                    int dxSq = dx;
                    // This loop body runs exactly once (pw is 0, then -1), so dxSq ends as dx*dx.
                    for (int pw = 0; pw >= 0; pw--) {
                        dxSq *= dx;
                    }
                    int dyBase;
                    int dy = py - ty;
                    dyBase = dy;
                    // Runs once, like the loop above, so dyBase ends as dy*dy.
                    for (int pw2 = 0; pw2 >= 0; pw2--) {
                        dyBase *= dy;
                    }
                    // 奇数を順に引いて距離の整数平方根を求める
                    int dist = dyBase + dxSq - 1;
                    int steps = 0;
                    int stepInc = 3;
                    while (dist >= 0) {
                        dist -= stepInc;
                        stepInc += 2;
                        steps++;
                    }
                    // The range is compared in whole pixels against the floored distance, so an
                    // object exactly range pixels away is still collected.
                    if (steps > range) {
                        continue;
                    }
                    // From here on the object flies toward where the player stood at this moment.
                    // destX and destY are not updated on later ticks.
                    s.flags |= 0x8000;
                    s.speed = (byte) speed;
                    short destX = s.targetX = (short) progress.posX;
                    short destY = s.targetY = (short) (progress.posY - progress.animState.extentY / 2);
                    computeStep(s.x, s.y, destX, destY, correction);
                    int vx0 = correction[0];
                    byte scale = s.speed;
                    // computeStep's per-axis result is scaled by the level's speed value.
                    // correction is reused across iterations, so both slots are overwritten here
                    // before use.
                    int vx = correction[0] = vx0 * scale;
                    int vy = correction[1] *= scale;
                    // Position is kept in 8.8 fixed point from now on: x=10 becomes
                    // fixedX=2560.
                    s.fixedX = s.x << 8;
                    s.fixedY = s.y << 8;
                    s.velocityX = vx;
                    s.velocityY = vy;
                    s.subScript.sequence = s.category * 9 + 3 + s.variant;
                }
                int hitX = s.x;
                int hitLeft = s.hitLeft + hitX;
                int hitY = s.y;
                // The hit box is the object's position plus its hitLeft/hitTop/hitRight/hitBottom offsets, so
                // those four fields act as box extents, not motion, for these entries.
                if (intersects(hitLeft, s.hitTop + hitY, s.hitRight + hitX, hitY + s.hitBottom, progress)) {
                    soundPlayer.playEffect(32);
                    // A lifetime of -1 marks this entry as finished.
                    s.lifetime = -1;
                    drawSprite(progress, 103, s.category + 40, 0, progress.posX, progress.posY - 30, (byte) 20);
                    // Flags the newest entry in the list, which at this point follows the
                    // drawSprite call above.
                    effects[effectCount - 1].flags |= 0x200000;
                    int kind = s.category;
                    // effectData rows are grouped three per kind, and variant picks the row within
                    // the group: kind 1, variant 2 reads row 5.
                    int tripleIdx = kind * 3 + s.variant;
                    short cost = GameDataLoader.effectData[tripleIdx][2];
                    // Kind 0 restores health and kind 1 restores energy, each capped at its
                    // maximum. Kind 2 adds money. Any other kind gives nothing. Only the upper
                    // bound is clamped.
                    if (kind == 0) {
                        ProgressData pd = player.playerActor;
                        short sum = pd.health += cost;
                        short limit = pd.maxHealth;
                        if (sum > limit) {
                            pd.health = limit;
                        }
                    } else if (kind == 1) {
                        ProgressData pd = player.playerActor;
                        short sum = pd.energy += cost;
                        short limit = pd.maxEnergy;
                        if (sum > limit) {
                            pd.energy = limit;
                        }
                    } else if (kind == 2) {
                        // Money is capped at 99999.
                        if ((player.money += cost) > 99999) {
                            player.money = 99999;
                        }
                    }
                }
            }
        }
    }


    /**
     * フェーズ4へ移行し、キーと入力領域を設定する。
     */
    public final void initLevel() {
        // Keeps the phase that was active before switching to 4. bulletY is reused to hold it.
        bulletY = phase;
        phase = 4;
        soundPlayer.playMusicInternal(4, false, false);
        int bounds[] = bestScores;
        // Clears the first two entries of bestScores before the level starts. The remaining
        // entries are left as they were.
        bounds[1] = 0;
        bounds[0] = 0;
        attackerIndex = 0;
        needRedraw = false;
        // Only the first extra key code is registered. The other nine entries stay 0.
        int codes[] = new int[10];
        codes[0] = keyCodes[0];
        TouchInput.setExtraKeyCodes(codes);
        int rectX[] = new int[10];
        int rectY[] = new int[10];
        int rectW[] = new int[10];
        int rectH[] = new int[10];
        int w = Renderer.logicalWidth;
        // Slot 0 is placed one full width to the left of the screen with zero size, so it can
        // never be touched.
        rectX[0] = -w;
        int h = rectY[0] = Renderer.logicalHeight;
        rectH[0] = 0;
        rectW[0] = 0;
        // Slot 1 is a square, one logical width on each side, anchored at the screen centre.
        rectX[1] = w / 2;
        rectY[1] = h / 2;
        rectH[1] = w;
        rectW[1] = w;
        Renderer.setSlots(rectX, rectY, rectW, rectH);
        // Touch regions are copied from the Renderer's slot arrays, so setSlots must run first for
        // the regions to match the rectangles above.
        int[] sx = Renderer.slotX;
        int[] sy = Renderer.slotY;
        int[] sw = Renderer.slotWidth;
        int[] sh = Renderer.slotHeight;
        TouchInput.setRegions(sx, sy, sw, sh);
    }


    public final void setState(int i, boolean z) {
        // Mode 8 only clears the pause and busy flags and leaves all other state alone.
        if (i == 8) {
            paused2 = false;
            this.busy = false;
            return;
        }
        this.atTitle = z;
        this.busy = true;
        if (z) {
            checkNetwork(0);
            buildHelpLayout();
            this.bestScores[0] = 74;
            this.cooldowns[0] = -154;
            this.cooldowns[1] = -134;
            phase = 0;
            soundPlayer.playMusicInternal(0, true, false);
            this.menuState = 0;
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
            this.menuState = 20;
            this.lives = 3;
            this.gap = 2;
            this.selectedRow = 0;
        }
        // These resets run for both the true and false branches, so they override the earlier
        // selectedRow and lineHeight values.
        this.transition.mode = 10;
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
        this.puzzleActive = true;
        this.puzzleState = 0;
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
            // One buffer is reused for every record, so spawnObject must copy the bytes it keeps.
            System.arraycopy(recordData, j, record, 0, 16);

            spawnObject(record);
            // The word before a record is the talk id of the actor it spawns.
            sprites[spriteCount2 - 1].pendingDialogue = (short) k;
            j = j + 16;
        }
    }


    // Opens the settings screen: the values are kept for a cancel and its state starts over.
    public final void openSettings() {
        initVolume();
        this.volumeMenuState = 0;
    }


    public final void initVolume() {
        this.scale[0] = 1.0f;
        this.scale[1] = 1.0f;
        this.cameraX3 = 0;
        this.savedSoundEnabled = this.soundEnabled;
        this.savedSettingValue = GameConstants.settingValue;
        // AudioManager.STREAM_MUSIC is the stream the background music plays on.
        this.savedVolume = Sengoku.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.streamMaxVolume = Sengoku.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // This divides by the stream's maximum volume, so a maximum of zero would throw; with a
        // maximum of 15 the step is 231 / 15 = 15.
        this.volumeStep = 231 / this.streamMaxVolume;
        // At or above the maximum the level is pinned to 230; otherwise it is volume times step,
        // e.g. 7 * 15 = 105.
        if (this.savedVolume >= this.streamMaxVolume) {
            this.sliderOffset = 230;
        } else {
            this.sliderOffset = this.savedVolume * this.volumeStep;
        }
        System.out.println(this.streamMaxVolume + "," + this.savedVolume+" init vol"+sliderOffset);
    }


    public final void updateSprite(ProgressData actor) {
        int flags0 = actor.stateFlags;
        if ((0x810000 & flags0) != 0) return;
        if ((actor.typeFlags & 0x1000000) != 0) return;
        if (actor.lifeCounter > 0) return;

        // While a move is running, the script is stepped every tick
        if ((flags0 & 0x80000) != 0) {
            // Zeroing the counter makes the decrement below yield -1, so an active move (flag
            // 0x80000) steps its script every tick whatever waitDelay says.
            actor.waitTimer = 0;
        }

        // Decrement wait/timer
        if (--actor.waitTimer >= 0) {
            return;
        }
        actor.waitTimer = actor.waitDelay;

        ProgressData player = this.player.playerActor;
        
        // Load the sprite's script if none is set
        if (actor.script == null) {
            // The script is loaded lazily. Opcodes 62, 63 and 71 set script to null after changing
            // scriptId, so the new script is picked up here on a later run with scriptPos back at
            // 0.
            actor.script = GameDataLoader.aiScripts[actor.scriptId];
            actor.scriptPos = 0;
        }

        short[] script = actor.script;
        // A position past the end restarts the script, but nothing runs this tick.
        if (actor.scriptPos >= script.length) {
            actor.scriptPos = 0;
            return;
        }

        // Opcodes that leave running true fall through to the next opcode in the same tick. Only
        // the opcodes that set running to false end the tick, so each script step must reach one
        // of those.
        boolean running = true;
        while (running) {
            int pos = actor.scriptPos;
            int opcode = script[pos];

            switch (opcode) {
                case 11: { // random walk, one tile per step
                    // Bit 0x400000 suppresses the walk, but the opcode is still consumed.
                    if ((actor.stateFlags & 0x400000) == 0) {
                        // After 5 successful steps the sprite turns around. The expression (facing
                        // + 1) & 1 toggles facing between 0 (left) and 1 (right).
                        if (actor.turnCount >= 5) {
                            actor.turnCount = 0;
                            actor.facing = (byte)((actor.facing + 1) & 1);
                        }

                        int dx = (actor.facing == 0) ? -tileMap.halfTileSize : tileMap.halfTileSize;
                        int step = clipHorizontal(actor, dx);

                        // Check tile at front
                        if ((tileMap.getTile(actor.posX + step, actor.posY) & 3) == 0) {
                            // script[pos + 1] is a percent chance. A value of 100 or more always
                            // moves, and 0 never does.
                            int prob = script[pos + 1];
                            if (randomInt(100) < prob) {
                                actor.turnCount++;
                                actor.posX += step;
                            }
                        }
                    }
                    actor.scriptPos += 2;
                    running = false;
                    break;
                }
                // This opcode ends the tick only when the action starts. Otherwise scriptPos moves
                // past its 2 shorts and the loop goes on to the next opcode in the same tick.
                case 12: { // at an edge or a wall, start the action by chance
                    if ((actor.stateFlags & 0x60000) == 0) {
                        if (actor.turnCount >= 5) {
                            actor.turnCount = 0;
                            actor.facing = (byte)((actor.facing + 1) & 1);
                        }

                        int dx = (actor.facing == 0) ? -actor.speed : actor.speed;
                        int step = clipHorizontal(actor, dx);

                        // The test is made on the tile half a tile below the point in front. A
                        // clear tile there (an edge) or a blocked step (step == 0, a wall) gives
                        // the chance to act.
                        if ((tileMap.getTile(actor.posX + step, actor.posY + tileMap.halfTileSize) & 3) == 0 || step == 0) {
                            int prob = script[pos + 1];
                            if (randomInt(100) < prob) {
                                actor.turnCount++;
                                setActorState(actor.actionId, 0, actor);
                                actor.scriptPos += 2;
                                running = false;
                                break;
                            }
                        }
                        actor.scriptPos += 2;
                    } else {
                        actor.scriptPos += 2;
                    }
                    break;
                }
                // scriptPos is advanced before the move, so every patrol tick consumes this
                // single-short opcode. The script then continues at the following opcode on its
                // next run.
                case 21: // patrol, also turning at edges
                case 23: // patrol
                    actor.scriptPos++;
                    if ((actor.stateFlags & 0x460000) == 0) {
                        short speed = actor.speed;
                        int dx = (actor.facing == 0) ? -speed : speed;
                        int step = clipHorizontal(actor, dx);

                        if (step == 0) {
                            actor.facing = (byte)((actor.facing + 1) & 1);
                            actor.animState.sequence = actor.facing + 2;
                        } else {
                            // Only opcode 21 turns at a clear tile in front. Opcode 23 walks on
                            // regardless.
                            if (opcode == 21 && (tileMap.getTile(actor.posX + step, actor.posY) & 3) == 0) {
                                actor.facing = (byte)((actor.facing + 1) & 1);
                                actor.animState.sequence = actor.facing + 2;
                            } else {
                                actor.posX += step;
                                // The patrol bounds apply only when both minX and maxX are
                                // non-zero. Past either bound the step is undone and the sprite
                                // faces back inward.
                                if (actor.minX != 0 && actor.maxX != 0) {
                                    if (actor.posX < actor.minX) {
                                        actor.posX -= step;
                                        actor.facing = 1;
                                    } else if (actor.posX > actor.maxX) {
                                        actor.posX -= step;
                                        actor.facing = 0;
                                    }
                                }
                                actor.animState.sequence = actor.facing + 2;
                            }
                        }
                    }
                    running = false;
                    break;
                case 22: { // start the action when the player is inside the box
                    // Script sizes are in units of 16. For example, 3 becomes 48, so the box spans
                    // posX ± 48 and posY ± 48.
                    int w = script[pos + 1] << 4;
                    int h = script[pos + 2] << 4;
                    int x1 = actor.posX - w;
                    int y1 = actor.posY - h;
                    int x2 = actor.posX + w;
                    int y2 = actor.posY + h;
                    if (intersects(x1, y1, x2, y2, player)) {
                        if (randomInt(100) < script[pos + 3]) {
                            setActorState(actor.actionId, 0, actor);
                        }
                    }
                    actor.scriptPos += 4;
                    running = false;
                    break;
                }
                // Opcodes 24 and 25 share a 4-short layout: x range, y range, chance. While the
                // run is active the opcode byte is rewritten to 25, and it is set back to 24 when
                // the run ends.
                case 24: // run toward the player
                case 25: {
                    if (actor.moveSteps >= 0) {
                        actor.moveSteps--;
                        int step = (actor.facing == 0) ? -actor.speed : actor.speed;
                        actor.animState.sequence = actor.facing + 2;
                        actor.posX += clipHorizontal(actor, step);
                        if (actor.moveSteps < 0) {
                            // These writes go into the array taken from GameDataLoader.aiScripts.
                            // Every sprite using the same scriptId sees the changed opcode.
                            script[pos] = 24;
                            actor.scriptPos += 4;
                            actor.animState.sequence = actor.facing + 0;
                            actor.stateFlags &= ~0x80000;
                        }
                    } else {
                        // The y range test comes first. A player outside posY ± range skips the
                        // opcode without rolling the chance.
                        int range = script[pos + 2] << 4;
                        int py = this.player.playerActor.posY;
                        if (py < actor.posY - range || py > actor.posY + range) {
                            actor.scriptPos += 4;
                        } else {
                            int chance = script[pos + 3];
                            int r = randomInt(100);
                            int playerX = this.player.playerActor.posX;
                            int actorX = actor.posX;
                            int range2 = script[pos + 1] << 4;
                            if (Math.abs(playerX - actorX) < range2 && r < chance) {
                                if (playerX > actorX) {
                                    actor.facing = 1;
                                } else {
                                    actor.facing = 0;
                                }
                                actor.animState.sequence = actor.facing + 2;
                                actor.stateFlags |= 0x80000;
                                script[pos] = 25;
                                // The run lasts script[pos + 1] + 3 ticks, because it stops only
                                // when moveSteps drops below 0. For example, 4 gives moveSteps 6
                                // and 7 ticks of movement.
                                actor.moveSteps = script[pos + 1] + 2;
                            } else {
                                actor.animState.sequence = (actor.facing & 1) + 0;
                                actor.stateFlags &= ~0x80000;
                                actor.scriptPos += 4;
                            }
                        }
                    }
                    running = false;
                    break;
                }
                case 26: // back away from the player
                case 27: {
                    if (actor.moveSteps >= 0) {
                        actor.moveSteps--;
                        // The step has the opposite sign to facing, so the sprite backs away while
                        // still facing the player. Frames 22 and 23 are used for this.
                        int step = (actor.facing == 0) ? actor.speed : -actor.speed;
                        actor.animState.sequence = actor.facing + 22;
                        actor.posX += clipHorizontal(actor, step);
                        if (actor.moveSteps < 0) {
                            script[pos] = 26;
                            actor.scriptPos += 4;
                            actor.animState.sequence = actor.facing + 0;
                            actor.stateFlags &= ~0x80000;
                        }
                    } else {
                        int range = script[pos + 2] << 4;
                        int py = this.player.playerActor.posY;
                        if (py < actor.posY - range || py > actor.posY + range) {
                            actor.scriptPos += 4;
                        } else {
                            int pLX = this.player.playerActor.posX;
                            int aLX = actor.posX;
                            int range2 = script[pos + 1] << 4;
                            int chance = script[pos + 3];
                            int r = randomInt(100);
                            if (Math.abs(pLX - aLX) < range2 && r < chance) {
                                if (pLX > aLX) {
                                    actor.facing = 1;
                                } else {
                                    actor.facing = 0;
                                }
                                actor.animState.sequence = (actor.facing & 1) + 22;
                                actor.stateFlags |= 0x80000;
                                script[pos] = 27;
                                actor.moveSteps = script[pos + 1] + 2;
                            } else {
                                actor.scriptPos += 4;
                            }
                        }
                    }
                    running = false;
                    break;
                }
                // This is a setup opcode. It does not end the tick, so the following opcode
                // (normally 32) runs in the same tick.
                case 31: // start a horizontal move to the x in the script
                    if ((actor.stateFlags & 0x80000) == 0) {
                        // The target is in units of 16 and is cast to short.
                        actor.targetX = (short)(script[pos + 1] << 4);
                        actor.targetY = actor.posY;
                        short speed = actor.speed;
                        if (speed == 0) {
                            actor.moveSteps = 0;
                        } else {
                            // Integer division truncates toward zero, so the move can stop short
                            // of the target. For example, going from 100 to 160 at speed 8 gives 7
                            // steps and ends at 156. A speed of 0 gives 0 steps.
                            actor.moveSteps = (actor.targetX - actor.posX) / speed;
                        }
                        
                        int steps = actor.moveSteps;
                        if (steps < 0) {
                            actor.facing = 0;
                            // velX is a byte, so the speed must fit in -128..127.
                            actor.velX = (byte)(-speed);
                        } else {
                            actor.facing = 1;
                            actor.velX = speed;
                        }
                        actor.velY = 0;
                        // Clearing the low bit and then adding facing keeps the animation pair but
                        // picks the left or right variant.
                        actor.animState.sequence = (actor.animState.sequence >> 1) << 1;
                        actor.animState.sequence += actor.facing;
                        actor.moveSteps = Math.abs(steps);
                        actor.stateFlags |= 0x80000;
                    }
                    actor.scriptPos += 2;
                    break;
                // The move ends when moveSteps runs out, which then clears the move flag and
                // advances past this 1-short opcode; as with 34, a move set up with 0 steps ends too.
                case 32: // horizontal move
                    actor.posX += actor.velX;
                    actor.moveSteps--;
                    if (actor.moveSteps <= 0) {
                        actor.stateFlags &= ~0x80000;
                        actor.scriptPos++;
                    }
                    running = false;
                    break;
                // This is the vertical counterpart of 31: same layout, same truncating division,
                // and it also falls through to the next opcode in the same tick.
                case 33: // start a vertical move to the y in the script
                    if ((actor.stateFlags & 0x80000) == 0) {
                        int scale = script[pos + 1];
                        actor.targetX = actor.posX;
                        actor.targetY = (short)(scale << 4);
                        short speed = actor.speed;
                        if (speed == 0) {
                            actor.moveSteps = 0;
                        } else {
                            actor.moveSteps = (actor.targetY - actor.posY) / speed;
                        }
                        actor.velX = 0;
                        int dist = actor.moveSteps;
                        if (dist < 0) {
                            actor.velY = (byte)(-speed);
                        } else {
                            actor.velY = speed;
                        }
                        actor.moveSteps = Math.abs(dist);
                        actor.stateFlags |= 0x80000;
                    }
                    actor.scriptPos += 2;
                    break;
                case 34: // vertical move
                    actor.posY += actor.velY;
                    actor.moveSteps--;
                    // A test of <= 0 also ends the move when it was set up with 0 steps.
                    if (actor.moveSteps <= 0) {
                        actor.stateFlags &= ~0x80000;
                        actor.scriptPos++;
                    }
                    running = false;
                    break;
                // The new values are taken only once the previous duration has run out. Otherwise
                // the opcode is skipped and the old velocity stays.
                case 37: // set velocity and duration
                    if (actor.moveSteps <= 0) {
                        actor.velX = (byte)script[pos + 1];
                        actor.velY = (byte)script[pos + 2];
                        actor.moveSteps = script[pos + 3];
                        if (actor.velX < 0) {
                            actor.facing = 0;
                        } else {
                            actor.facing = 1;
                        }
                        actor.animState.sequence = (actor.animState.sequence >> 1) << 1;
                        actor.animState.sequence += actor.facing;
                    }
                    actor.scriptPos += 4;
                    break;
                case 38: // move by velocity
                    actor.posX += actor.velX;
                    actor.posY += actor.velY;
                    actor.moveSteps--;
                    if (actor.moveSteps <= 0) {
                        actor.moveSteps = 0;
                        // Opcode 38 occupies 2 shorts, unlike the 1-short move opcodes 32 and 34.
                        actor.scriptPos += 2;
                    }
                    running = false;
                    break;
                // The target's position is clamped by half a screen on each side, so the centre
                // point it is aimed at always keeps a full view inside the map.
                case 39: { // aim the sprite with the given id at the centre of the view
                    int[] step = new int[2];
                    short targetId = script[pos + 1];
                    short scale = script[pos + 2];
                    ProgressData target = null;
                    for (int n = 0; n < spriteCount2; n++) {
                        ProgressData candidate = sprites[n];
                        if (candidate.actorId == targetId) {
                            target = candidate;
                            break;
                        }
                    }
                    // A sprite that is not active is not aimed; the script goes on past the opcode.
                    if (target == null) {
                        actor.scriptPos += 4;
                        break;
                    }
                    int tx = target.posX;
                    int ty = target.posY;
                    int halfW = GameView.screenWidth2 / 2;
                    int centerX = tileMap.cameraX + halfW;
                    int halfH = screenHeight2 / 2;
                    int centerY = tileMap.cameraY + halfH;
                    // Keep the point inside the map
                    if (tx < halfW) {
                        tx = halfW;
                    } else {
                        int limit = tileMap.pixelWidth - halfW;
                        if (tx > limit) {
                            tx = limit;
                        }
                    }
                    if (ty < halfH) {
                        ty = halfH;
                    } else {
                        int limit = tileMap.pixelHeight - halfH;
                        if (ty > limit) {
                            ty = limit;
                        }
                    }
                    computeStep(centerX, centerY, tx, ty, step);
                    step[0] *= scale;
                    step[1] *= scale;
                    // The targets are stored shifted left by 8. For example, a centre x of 240 is
                    // stored as 61440.
                    target.targetX = centerX << 8;
                    target.targetY = centerY << 8;
                    actor.scriptPos += 4;
                    break;
                }
                case 40: { // step toward the stored target
                    int[] out = new int[2];
                    int[] start = new int[2];
                    int X1 = actor.targetX;
                    int Y1 = actor.targetY;
                    moveTowards(start[0], (short)X1, 0, 0, out);
                    moveTowards(start[1], (short)Y1, 0, 1, out);
                    actor.scriptPos++;
                    running = false;
                    break;
                }
                // Two strips are checked, each h wide and just outside posX ± w: one on the left
                // and one on the right. The vertical span is a fixed posY ± 120, and script[pos +
                // 2] is not used for it.
                case 41: { // attack when the player is beside the sprite
                    int basePtr = pos + 1;
                    int w = script[basePtr] << 4;
                    int h = script[basePtr + 1] << 4;
                    int x1 = actor.posX - w;
                    int y1 = actor.posY - 120;
                    int x2 = actor.posX + w;
                    int y2 = actor.posY + 120;
                    ProgressData playerSprite = this.player.playerActor;
                    boolean trigger = false;
                    // The test uses strict comparisons, so a player exactly on a strip border does
                    // not trigger.
                    if (playerSprite.posX > x1 - h && playerSprite.posY > y1 && playerSprite.posX < x1 && playerSprite.posY < y2) {
                        trigger = true;
                    }
                    if (!trigger && playerSprite.posX > x2 && playerSprite.posY > y1 && playerSprite.posX < x2 + h && playerSprite.posY < y2) {
                        trigger = true;
                    }
                    if (trigger) {
                        int chance = script[basePtr + 2];
                        if (randomInt(100) < chance) {
                            if ((actor.posX - this.player.playerActor.posX) < 0) {
                                actor.facing = 1;
                            } else {
                                actor.facing = 0;
                            }
                            handleKey(actor, 0);
                            if ((actor.stateFlags & 0x10000) != 0) {
                                // The effect parameters are read at offsets 4..6 from scriptPos.
                                // The opcode is 7 shorts long in all.
                                int base = actor.scriptPos;
                                actor.effectC = (byte)script[base + 4];
                                actor.effectD = (byte)script[base + 5];
                                actor.effect = script[base + 6];
                            }
                        }
                    }
                    actor.scriptPos += 7;
                    running = false;
                    break;
                }
                case 42: { // attack when another sprite is near
                    // This attack is only possible when flag 0x4000000 is set. Otherwise the 5
                    // shorts are skipped.
                    if ((actor.stateFlags & 0x4000000) != 0) {
                        int basePtr = pos + 1;
                        int w = script[basePtr] << 4;
                        int x1 = actor.posX - w;
                        int y1 = actor.posY - 120;
                        int x2 = actor.posX + w;
                        int y2 = actor.posY + 120;
                        // A non-negative result from findCollision means another sprite lies in
                        // the box around the actor.
                        if (findCollision(x1, y1, x2, y2, actor) >= 0) {
                            if (randomInt(100) < script[basePtr + 2]) {
                                if ((actor.posX - this.player.playerActor.posX) < 0) {
                                    actor.facing = 1;
                                } else {
                                    actor.facing = 0;
                                }
                                actor.effect = script[basePtr + 3];
                                actor.effectC = 0;
                                actor.effectD = 0;
                                handleKey(actor, 0);
                            }
                        }
                    }
                    actor.scriptPos += 5;
                    running = false;
                    break;
                }
                // opcode - 45 selects the half of the box that is searched. 45 keeps the left
                // half, 46 the right, 47 the upper and 48 the lower. Movement uses the velocity
                // set earlier, for example by 37.
                case 45: // move, attacking what enters the box on one side
                case 46:
                case 47:
                case 48:
                    actor.posX += actor.velX;
                    actor.posY += actor.velY;
                    actor.moveSteps--;
                    if (actor.moveSteps <= 0) {
                        actor.stateFlags &= ~0x80000;
                        actor.scriptPos += 4;
                    } else {
                        int dir = opcode - 45;
                        int basePtr = pos + 1;
                        int w = script[basePtr] << 4;
                        int h = script[basePtr + 1] << 4;
                        int x1 = actor.posX - w;
                        int y1 = actor.posY - h;
                        int x2 = actor.posX + w;
                        int y2 = actor.posY + h;
                        if (dir == 1) {
                            x1 = actor.posX;
                        } else if (dir == 2) {
                            y2 = actor.posY;
                        } else if (dir == 3) {
                            y1 = actor.posY;
                        } else {
                            x2 = actor.posX;
                        }
                        if (findCollision(x1, y1, x2, y2, actor) >= 0) {
                            // The chance is read at pos + 3, the same short that gives the sum of
                            // the layout's 4 shorts. The box uses pos + 1 and pos + 2.
                            if (randomInt(100) < script[pos + 3]) {
                                handleKey(actor, 0);
                            }
                        }
                    }
                    running = false;
                    break;
                case 49: { // react when the player comes within range
                    // While speed is positive (set by the dash in 50/51) the sprite stays on this
                    // opcode and the tick ends.
                    if (actor.speed > 0) {
                        running = false;
                        break;
                    }
                    int w = script[pos + 1] << 4;
                    int h = script[pos + 2] << 4;
                    int x1 = actor.posX - w;
                    int x2 = actor.posX + w;
                    int y1 = actor.posY - actor.animState.baseFrameHeight;
                    // Both heights are measured from the top of the frame, using baseFrameHeight,
                    // rather than from posY.
                    int py = player.posY - player.animState.baseFrameHeight;
                    if (py > y1 && py < actor.posY + h) {
                        if (player.posX > x1 && player.posX < x2) {
                            handleKey(actor, 50);
                            actor.statusFlags |= 0x10000;
                            actor.moveSteps = script[actor.scriptPos + 3];
                        }
                    }
                    actor.scriptPos += 4;
                    running = false;
                    break;
                }
                case 50: // dash at the player
                case 51: { // 51 enters from the screen edge
                    if (actor.speed > 0) {
                        running = false;
                        break;
                    }
                    int w = script[pos + 1] << 4;
                    int h = script[pos + 2] << 4;
                    int x1 = actor.posX - w;
                    int x2 = actor.posX + w;
                    int py = player.posY - player.animState.baseFrameHeight;
                    if (py > actor.posY - h && py < actor.posY + h) {
                        if (player.posX > x1 && player.posX < x2) {
                            if (player.posX < actor.posX) actor.facing = 0; else actor.facing = 1;
                            handleKey(actor, 51);
                            int base = actor.scriptPos;
                            // The (byte) cast wraps values above 127. For example, script 70 gives
                            // 140, which becomes -116.
                            actor.speed = (short)(byte)(script[base + 3] * 2);
                            actor.targetX = script[base + 3] * 2;
                            actor.targetY = script[base + 4] * 2;
                            actor.minX = script[base + 5];
                            if (opcode == 51) {
                                if (actor.facing == 0) {
                                    // Opcode 51 moves the sprite just off-screen on the side it
                                    // faces, one frame width beyond the view, so it dashes in from
                                    // the edge.
                                    actor.posX = tileMap.cameraX + GameView.screenWidth2 + actor.animState.frameWidth;
                                } else {
                                    actor.posX = tileMap.cameraX - actor.animState.frameWidth;
                                }
                            }
                        }
                    }
                    actor.scriptPos += 6;
                    running = false;
                    break;
                }
                // Opcodes 60 and 63 share a 5-short layout: health limit, script id, sprite id,
                // frame. Opcode 60 rewrites itself to 63 and stays at the same position, and 63
                // later writes 60 back.
                case 60: { // below the health limit, play an animation, then wait in 63
                    if (actor.health < script[pos + 1]) {
                        actor.animState.animId = script[pos + 3];
                        actor.animState.sequence = script[pos + 4] + (actor.facing & 1);
                        scriptRunner.interpret(actor.animState, actor);
                        script[actor.scriptPos] = 63;
                    } else {
                        actor.scriptPos += 5;
                    }
                    running = false;
                    break;
                }
                case 61: // below the health limit, change the sprite type
                    if (actor.health < script[pos + 1]) {
                        setSpriteType(actor, script[pos + 2]);
                    }
                    actor.scriptPos += 3;
                    running = false;
                    break;
                case 62: // below the health limit, play an animation and switch script
                    if (actor.health < script[pos + 1]) {
                        actor.animState.animId = script[pos + 3];
                        actor.animState.sequence = script[pos + 4] + (actor.facing & 1);
                        scriptRunner.interpret(actor.animState, actor);
                        // The new scriptId comes from offset 2. Because script is set to null, the
                        // script is reloaded from position 0 on the next run.
                        actor.scriptId = script[actor.scriptPos + 2];
                        actor.script = null;
                    } else {
                        actor.scriptPos += 5;
                    }
                    running = false;
                    break;
                case 63: // wait for the animation to end, then switch script
                    // Bit 1 of the animation flags signals the end of the animation. Until it is
                    // set, the sprite holds here every tick.
                    if ((actor.animState.flags & 1) != 0) {
                        script[pos] = 60;
                        // If the id is unchanged, no reload happens and the script simply
                        // continues after the 5 shorts.
                        if (actor.scriptId != script[pos + 2]) {
                            actor.scriptId = script[pos + 2];
                            actor.script = null;
                        } else {
                            actor.scriptPos += 5;
                        }
                    }
                    running = false;
                    break;
                case 70: // reset health and restart the script in state 0x100000
                    actor.health = 0;
                    // Bits 0xa10000 are cleared and 0x100000 is set. Bit 0x800000 being cleared
                    // lets the early return at the top pass again.
                    actor.stateFlags = (actor.stateFlags & ~0xa10000) | 0x100000;
                    actor.stateTimer = 6;
                    actor.animState.sequence = (actor.facing & 1) + 10;
                    scriptRunner.interpret(actor.animState, actor);
                    actor.scriptPos = 0;
                    running = false;
                    break;
                case 71: // switch to another script
                    actor.scriptId = script[pos + 1];
                    actor.script = null;
                    running = false;
                    break;
            }

            // 0x7FFF marks the end of the script
            if (script[actor.scriptPos] == (short)0x7FFF) {
                actor.scriptPos = 0;
                return;
            }
        }
    }


    public final void handleKey(final ProgressData progress, final int keyCode) {
        // Acts only once every waitDelay calls: waitTimer counts down and is reloaded from waitDelay, so
        // with waitDelay = 3 two calls return early and the third runs the rest.
        if (--progress.waitTimer > 0) {
            return;
        }
        progress.waitTimer = progress.waitDelay;
        // Bit 0 of typeFlags splits actors into two kinds; only the set kind takes key 10 and key
        // 60, and the other kind reacts only to key 50.
        final int typeFlag = progress.typeFlags & 1;
        // animation step whose sound is played
        byte step = 0;
        if (typeFlag != 0 && keyCode == 10) {
            if (player.weaponIndex < 0)
                return;
            // While an animation step is pending (turnCount > 0), key 10 is accepted only when tick
            // lies within settingBytes[21]..settingBytes[22]; above the upper bound the step is reset to 0 as
            // well as rejected.
            if (progress.turnCount > 0) {
                // Clearing turnCount when bit 16 is not yet set makes a fresh press begin at step 0
                // instead of carrying on an old step.
                if ((progress.stateFlags & 0x10000) == 0) {
                    progress.turnCount = 0;
                }
                if (progress.tick < GameDataLoader.settingBytes[21] || progress.tick > GameDataLoader.settingBytes[22]) {
                    if (progress.tick > GameDataLoader.settingBytes[22]) {
                        progress.turnCount = 0;
                    }
                    return;
                }
                progress.tick = 0;
            }
        }
            // Bit 16 marks the actor as busy with a key action; updateState only runs its state
            // machine while this bit is set. Bit 26 is cleared at the same time.
            progress.stateFlags |= 0x10000;
            progress.stateFlags &= 0xfbffffff;
            progress.state = keyCode;
            if (typeFlag != 0) {
                if (keyCode == 60) {
                    // The low bit of facing selects the left or right frame of a pair, so 22 +
                    // (facing & 1) gives frame 22 or 23.
                    progress.animState.sequence = 22 + (progress.facing & 1);

                    // hitBoxes is indexed with effect - 1 + 23, so effect must be at least 1 here
                    // or the row falls below 23.
                    progress.attackBonus = GameDataLoader.hitBoxes[progress.effect - 1 + 23/* 0x17 */][0];
                    progress.effectC = 10;
                    progress.moveSteps = 20;
                } else {
                    int flags = progress.stateFlags;
                    if ((flags & (1 << 30)) != 0) {
                        progress.animState.sequence = 0x1a + (progress.facing & 1);
                    }
                    if ((flags & (1 << 27)) != 0) {
                        progress.animState.sequence = 0x1c + (progress.facing & 1);
                    }
                    // The mask 0x00460000 covers bits 17, 18 and 22; any of them selects frame 40
                    // or 41, overriding the frames chosen by bits 30 and 27 above.
                    if ((flags & 0x00460000) != 0) {
                        progress.animState.sequence = 40 + (progress.facing & 1);
                    }
                    // 0x48460000 combines bits 30, 27, 22, 18 and 17, so the combo step advances
                    // only when none of the special-frame bits is set.
                    if ((flags & 0x48460000) == 0) {
                        step = progress.turnCount;
                        progress.animState.sequence = GameDataLoader.baseValues[step] + progress.facing;
                        // turnCount moves on to the next step until animOffset steps are used; at the
                        // last step tick is reset instead.
                        if (step + 1 < progress.animOffset) {
                            progress.turnCount = (byte) (step + 1);
                        } else {
                            progress.tick = 0;
                        }
                    }
                    // A sound plays only when the frame really changes, so holding the key on the
                    // same frame stays silent. Sound ids start at 20, so step 2 plays effect 22.
                    if (progress.animState.sequence != progress.animState.lastSequence) {
                        soundPlayer.playEffect(step + 20);
                    }
                }
                // updated animation
                scriptRunner.interpret(progress.animState, progress);
            } else {
                if (keyCode == 50) {
                    progress.animState.sequence = progress.facing + 12;
                    scriptRunner.interpret(progress.animState, progress);
                }
            }


    }


    /**
     * Drives one tick of an actor's key action. state holds the state, and each case either
     * finishes its work or moves state on to the next state.
     */
    public final void updateState(ProgressData progress){
        int val2 = (progress.stateFlags);
        // Runs only while bit 16 is set by handleKey and bit 24 of typeFlags is clear.
        if ((val2 & 65536) != 0 && (progress.typeFlags & 0x1000000) == 0) {
            int dir = progress.facing;
            int val1 = dir & 1;
            int a5 = progress.state;
            // For any state above 0, effectC counts down first and delays the state by that many
            // ticks; key 60 sets it to 10.
            if (a5 > 0 && progress.effectC > 0) {
                progress.effectC--;
                return;
            }
            switch (a5) {
                case 0:
                    short v8a = GameDataLoader.hitBoxes[progress.effect][0];
                    progress.attackBonus = v8a;
                    switch (progress.effect) {
                        case 0:
                            progress.state = 10;
                            progress.animState.sequence = 6 + val1;
                            scriptRunner.interpret(progress.animState, progress);
                            break;
                        case 1:
                            progress.state = 20;
                            progress.animState.sequence = 30 + val1;
                            scriptRunner.interpret(progress.animState, progress);
                            break;
                        // effect 3, 9 and 10 keep state at 0, so the actor stays in this state on
                        // later ticks.
                        case 3:
                        case 9:
                        case 10:
                            break;
                        case 4:
                            progress.state = 21;
                            progress.animState.sequence = 30 + val1;
                            scriptRunner.interpret(progress.animState, progress);
                            break;
                        case 5:
                        case 6:
                        case 7:
                            progress.state = 32;
                            progress.animState.sequence = 12 + val1;
                            break;
                        case 8:
                            progress.state = 10;
                            progress.animState.sequence = 16 + val1;
                            break;
                        case 2:
                        case 20: {
                            progress.state = 30;
                            progress.animState.sequence = 12 + val1;
                        }
                        break;
                        case 21: {
                            progress.state = 30;
                            progress.animState.sequence = 16 + val1;
                        }
                        break;
                        case 22:
                            progress.state = 33;
                            progress.animState.sequence = 20 + val1;
                            progress.hitTimer = 1;

                            break;
                        case 27:

                            progress.state = 33;
                            progress.animState.sequence = 28 + val1;
                            progress.hitTimer = 3;

                            break;
                        // Any effect not listed goes straight to state 100, which ends the action.
                        default:
                            progress.state = 100;
                            break;
                    }
                    break;
                case 30:
                    progress.state = 90;
                    break;
                case 90:
                case 100:
                    // state 90 waits for the animation flag
                    if (a5 == 90 && (progress.animState.flags & 1) == 0) {
                        break;
                    }
                    if ((val2 & 8388608) != 0) {
                        progress.stateFlags &= 0xff7fffff;
                    }
                    progress.state = 0;
                    // Clearing bits 16 and 6 ends the action, so the next key press is accepted
                    // again.
                    progress.stateFlags &= ~0x10040;
                    progress.defenseFlags = 0;
                    if ((progress.stateFlags & 0x00060000) != 0) {
                        progress.animState.sequence = 30 + val1;
                        break;
                    }
                    progress.animState.sequence = val1 + 0;
                    if ((progress.stateFlags & (1 << 27)) != 0) {
                        // Bit 27 is switched over to bit 30 as the action ends, and player.valueX
                        // is reset with it.
                        progress.stateFlags = (progress.stateFlags & 0xf7ffffff) | 0x40000000;
                        player.actionCounter = 0;
                    }
                    if ((progress.stateFlags & (1 << 30)) != 0) {
                        progress.animState.sequence = 24 + val1;
                        break;
                    }
                    break;
                case 25:
                    checkAttackHits(progress, 0);
                    int x = clipHorizontal(progress, progress.velX);
                    progress.posX += x;
                    // moveSteps counts the remaining move ticks. When it reaches 0 the actor turns
                    // to face player.playerActor and finishes.
                    if (--progress.moveSteps <= 0) {
                        if (progress.posX - player.playerActor.posX < 0) {
                            progress.facing = 0x1;
                        } else {
                            progress.facing = 0x0;
                        }
                        progress.moveSteps = 0;
                        progress.velX = 0;
                        progress.state = 100;
                    }
                    break;
                case 11:
                case 10:
                    checkAttackHits(progress, 1);
                    break;
                case 20: {
                    ProgressData fata2 = player.playerActor;
                    int diff = progress.posX - fata2.posX;
                    if (diff < 0) {
                        progress.facing = 0x1;
                        // The per-tick step is speed * 3 cast to a byte, so any value above 127
                        // wraps. A speed of 0 would divide by zero in the tick count below.
                        progress.velX = (byte) (progress.speed * 3);
                    } else {
                        progress.facing = 0x0;
                        progress.velX = (byte) -(progress.speed * 3);
                    }
                    progress.velY = 0;
                    // Number of ticks needed to cover the gap. For example, a distance of 90 with
                    // speed = 5 gives 90 / 15 = 6 ticks.
                    progress.moveSteps = Math.abs(diff) / (progress.speed * 3);
                    progress.state = 25;
                }
                break;
                case 21: {
                    int leftX = (progress.posX);
                    // leftX equals posX, so diff reduces to settingBytes[20] * 16: a fixed distance
                    // rather than the gap to the player.
                    int diff = (progress.posX) + GameDataLoader.settingBytes[20] * 0x10 - leftX;
                    if ((leftX - player.playerActor.posX) < 0) {
                        progress.facing = 0x1;
                        progress.velX = (byte) (progress.speed * 3);
                    } else {
                        progress.facing = 0x0;
                        progress.velX = (byte) -(progress.speed * 3);
                    }
                    progress.velY = 0;
                    progress.moveSteps = Math.abs(diff) / (progress.speed * 3);


                    progress.state = 25;
                    break;
                }
                case 32: {
                    // a3 and a4 are indexed with effect - 5, so only effect 5 to 7 fit; those are
                    // exactly the values that lead into state 32.
                    final int[] a3 = new int[]{3, 6, 8};
                    final int[] a4 = new int[]{2, 3, 4};
                    drawSprite(progress, 90, 2, 13, progress.posX, progress.posY, (byte) 20);
                    int idx = progress.effect - 5;
                    // Uses the effect just added by drawSprite, which is taken to be the last
                    // entry in effects.
                    ScriptState bullet5 = effects[effectCount - 1];
                    if ((progress.facing & 1) == 0) {
                        // Bit 0 of facing picks the side: 0 throws leftwards from 32 units left, 1
                        // throws rightwards from 32 units right.
                        bullet5.velocityX = -a3[idx] * 2;
                        bullet5.x = progress.posX - 32;
                    } else {
                        bullet5.velocityX = a3[idx] * 2;
                        bullet5.x = progress.posX + 32;
                    }
                    bullet5.velocityY = -a4[idx];
                    progress.state = 90;
                    break;
                }
                case 33: {
                    int a3;
                    // Column 7 of GameDataLoader.objectData row 16 decides whether the facing bit is passed on to the
                    // spawned object.
                    if (GameDataLoader.objectData[16][7] > 0)
                        a3 = val1;
                    else
                        a3 = 0;
                    spawnObject(progress, GameDataLoader.objectData[16][0], GameDataLoader.objectData[16][1], 20,
                            progress.posX, progress.posY + GameDataLoader.objectData[16][3],
                            (byte) 0, 0, a3);
                    effects[effectCount - 1].targetY = 0;
                    if (val1 == 0) {
                        effects[effectCount - 1].x -= GameDataLoader.objectData[16][2];
                        effects[effectCount - 1].velocityX = -GameDataLoader.objectData[16][4];
                    } else {
                        effects[effectCount - 1].x += GameDataLoader.objectData[16][2];
                        effects[effectCount - 1].velocityX = GameDataLoader.objectData[16][4];
                    }
                    effects[effectCount - 1].velocityY = GameDataLoader.objectData[16][5];
                    effects[effectCount - 1].lifetime = GameDataLoader.objectData[16][6];
                    // hitTimer sets the number of shots (1 for effect 22, 3 for effect 27). Between
                    // shots, state 34 waits on the delay set by setDelay(4).
                    if (--progress.hitTimer > 0) {
                        progress.state = 34;
                        setDelay(4);
                    } else {
                        progress.state = 90;
                    }
                    break;
                }
                case 34:
                    if (!consumeDelay()) {
                        progress.state = 33;
                    }
                    break;
                case 50:
                    // With no script, the fallback scriptArg is 7.
                    if (progress.script == null) {
                        progress.scriptArg = 7;
                    }
                    if (progress.speed > 0) {
                        if ((progress.stateFlags & (1 << 22)) == 0) {
                            progress.animState.sequence = 10;
                        }
                    } else {
                        if (progress.animState.sequence == 13) {
                            // The value passes through a byte before widening to short, so
                            // anything outside -128..127 wraps.
                            progress.speed = (short) (byte) progress.scriptArg;
                        }
                    }
                    break;
                case 61:
                    if ((progress.animState.flags & 1) != 0) {
                        progress.attackBonus = player.attackBonus;
                        progress.statusFlags &= 0xfffeffff;
                        progress.state = 100;
                    }
                    break;
                case 60:
                    // Each effect uses two sprite ids, so effect 2 gives an offset of 2 and ids 32
                    // and 15.
                    int idx2 = (progress.effect - 1) * 2;
                    spawnObject(progress, 102, 30 + idx2, 18, progress.posX, progress.posY,
                            (byte) 10, 0x60, 3);
                    spawnObject(progress, 102, 13 + idx2, 17, progress.posX, progress.posY,
                            (byte) 9, 0x60, 3);
                    progress.state = 61;
                    soundPlayer.playEffect(30);
                    break;
                case 31: {
                    effectType = 20;
                    effectFrame = 6;
                    autoSpeed = 0;
                    autoDelay = 0;
                    player.flags &= 0xfffffdff;
                    int h = 2;
                    // Gives at least 2 slots, plus up to settingBytes[14] - 1 more when settingBytes[14] is
                    // positive.
                    if (GameDataLoader.settingBytes[14] > 0)
                        h = 2 + randomInt(GameDataLoader.settingBytes[14]);
                    int[] order = new int[h];
                    for (int o = 0; o < order.length; o++) {
                        order[o] = o;
                    }
                    // shuffle the spawn slots
                    for (int a7 = h - 1; a7 > 0; a7--) {
                        int a2 = RandomSource.random.nextInt() & 0x7fffffff;
                        int rand = (a2) % a7;
                        if (a7 != rand) {
                            // Swaps using add and subtract instead of a temporary variable; this
                            // works because rand differs from a7.
                            order[rand] += order[a7];
                            order[a7] = order[rand] - order[a7];
                            order[rand] = order[rand] - order[a7];
                        }
                    }
                    for (int a7 = 0; a7 < h; a7++) {
                        // Slots start 14 units from the camera edge and are spaced 68 apart, so
                        // slot 2 lands at cameraX + 150.
                        int destX = tileMap.cameraX + 14 + order[a7] * 68;
                        // Slots from 60 left to 40 right of the actor are skipped, so nothing
                        // drops directly onto it.
                        if (destX > progress.posX - 60 && destX < progress.posX + 40) {
                            continue;
                        }
                        drawSprite(progress, 21, 2, 24, destX, tileMap.cameraY - randomInt(8) * 10,
                                (byte) 0);
                        effects[effectCount - 1].velocityY = randomInt(3) + 2;
                    }
                    final int diffValue = progress.facing != 0 ? 40 : -40;
                    // Three sprites start 40 units ahead on the facing side, spaced settingBytes[13]
                    // apart in the facing direction, with staggered animation frames 0, 2 and 4.
                    int bulletSpeed = progress.facing == 0 ? -GameDataLoader.settingBytes[13] : GameDataLoader.settingBytes[13];
                    for (int i = 0; i < 3; i++) {
                        drawSprite(progress, 21, 5, 25,
                                progress.posX + diffValue + i * bulletSpeed, progress.posY, (byte) 0);
                        effects[effectCount - 1].targetX = (short) (i * 2);
                    }
                    progress.state = 90;
                    break;
                }
                case 51:
                    progress.animState.sequence = val1 + 6;
                    if (dir == 0) {
                        progress.posX -= progress.targetX;
                    } else {
                        progress.posX += progress.targetX;
                    }
                    progress.posY += progress.targetY;
                    // left the screen on the side it heads to
                    short side = progress.minX;
                    // side (minX) 1 leaves past the left edge and 2 past the right edge. The
                    // half-width is width << 2, i.e. width * 4, added on so the whole sprite is
                    // off screen.
                    if ((side == 1 && progress.posX + (progress.animState.frameWidth << 2) < tileMap.cameraX)
                            || (side == 2 && progress.posX - (progress.animState.frameWidth << 2) > tileMap.cameraX + screenWidth2)) {
                        progress.stateFlags = val2 | 0x800000;
                        progress.statusFlags |= 1;
                        // With respawns left, the actor goes back to its spawn point; otherwise it
                        // is removed.
                        if (progress.lifeTime > 0) {
                            progress.posX = progress.homeX;
                            progress.posY = progress.homeY;
                        } else {
                            removeActor(progress);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Starts a hit or knock reaction: sound and spark sprites depend on guard bits, then state and
     * frame are set. Note that the early returns skip the state change entirely.
     */
    public final void setActorState(final int state, final int frame, final ProgressData progress) {
        progress.side = 5;
        int flags = progress.stateFlags;
        if ((flags & 0x00460000) != 0) {
            if ((flags & 0x00000001) == 0) {
                // When guarding (bits 17/18/22 set without bit 0), a hit is blocked only if
                // typeFlags bit 8 is set. Bit 17 of statusFlags allows only one block spark.
                if ((progress.typeFlags & 0x100) == 0)
                    return;
                if ((progress.statusFlags & 0x20000) != 0)
                    return;
                soundPlayer.playEffect(13);
                progress.statusFlags |= 0x20000;
                int a5 = -8;
                drawSprite(progress, 102, 10, 0, progress.posX, progress.posY + a5 - 8, progress.action);
            } else
            {
                soundPlayer.playEffect(15);
                // Bit 0 set means the guard breaks: bits 28 and 0 of stateFlags and bit 12 of statusFlags
                // are cleared, and the sparks are offset 18 units toward the facing side.
                progress.stateFlags &= ~(1 << 28);
                progress.stateFlags &= ~(1 << 0);
                progress.statusFlags&=~(1<<12);
                progress.hitTimer = 0;
                int a4in6 = 0x12;
                int a4 = a4in6;
                if ((progress.facing & 1) == 1) {
                    a4 = -a4in6;
                }
                drawSprite(progress, 102, 0xb, 0, progress.posX + a4, progress.posY - 8,
                        progress.action);
                int a5 = -4;
                drawSprite(progress, 102, 0xa, 0, progress.posX + a4, progress.posY + a5 - 8,
                        progress.action);
            }
        } else {
            soundPlayer.playEffect(15);
            int a5 = 0;
            drawSprite(progress, 102, 10, 0, progress.posX, progress.posY + a5 - 8, progress.action);
        }

          // Bits 19 and 22 are cleared and bit 18 is set, so a later guard check will see this
          // actor as reacting.
          progress.stateFlags = (progress.stateFlags & ~(0x00480000)) | (1 << 18);
          progress.effectD = 0;
          progress.actionId = state;
          int dir = progress.facing;
          int upDown = dir & 1;
          int leftRight = (dir & 2);
        progress.animState.offsetX = 0;
        progress.animState.offsetY = 0;
        // A positive frame is used as given plus the facing bit; otherwise bit 1 of facing chooses
        // between frames 32/33 and 30/31.
        if (frame > 0) {
            progress.animState.sequence = frame + upDown;
        } else if (leftRight == 0) {
            progress.animState.sequence = 0x20 + upDown;
        } else {
            progress.animState.sequence = 0x1e + upDown;
        }
    }


    /** Tests the attacker's hit box against every other actor and applies hits or starts talks. */
    public final void checkAttackHits(ProgressData attacker, int mode) {
        int count = spriteCount2;
        ProgressData[] actors = sprites;
        int boxLeft = attacker.attackLeft;
        if (boxLeft != 0 || attacker.attackTop != 0 || attacker.attackRight != 0 || attacker.attackBottom != 0) {
            int x = attacker.posX;
            int left = x + boxLeft;
            int y = attacker.posY;
            int top = y + attacker.attackTop;
            int right = x + attacker.attackRight;
            int bottom = y + attacker.attackBottom;
            for (int n = count; n > 0; n--) {
                ProgressData target = actors[count - n];
                if (target != attacker) {
                    int status = target.statusFlags;
                    // A target takes part only while status bit 0x1000000 is set and none of the
                    // bits in 0x90000 is set.
                    if ((0x1000000 & status) != 0 && (status & 0x90000) == 0) {
                        int attackerType = attacker.typeFlags;
                        // Two actors that both have type bit 2 never hit each other.
                        if ((attackerType & 2) == 0 || (target.typeFlags & 2) == 0) {
                            // An attacker with type bit 1 skips targets with attr bit 2; among
                            // type-4 targets it reaches only those with type bit 0x2000, and among
                            // the rest only those with type bit 2.
                            if ((attackerType & 1) != 0) {
                                if ((target.attrFlags & 2) != 0) {
                                    continue;
                                }
                                int targetType = target.typeFlags;
                                if ((targetType & 4) != 0 ? (targetType & 0x2000) == 0 : (targetType & 2) == 0) {
                                    continue;
                                }
                            } else if ((target.typeFlags & 4) != 0) {
                                continue;
                            }
                            // Intersection is tested only after the team and type filters pass,
                            // and actors with type bit 0x10 set are never hit.
                            if ((target.typeFlags & 0x10) == 0 && intersects(left, top, right, bottom, target)) {
                                int attrs = target.attrFlags;
                                // A target with attr bit 0x20 only shows hit effects and then
                                // clears the attacker's box, so the same swing can't register on
                                // it again; no damage is dealt.
                                if ((attrs & 0x20) != 0) {
                                    int hitX = (attacker.facing & 1) == 1 ? target.posX : target.posX;
                                    int hitY = target.posY - (target.animState.frameHeight >> 1);
                                    drawSprite(attacker, 102, 0, 22, hitX, hitY, (byte) 20);
                                    AnimState anim = attacker.animState;
                                    if ((anim.flags & 0x200) != 0) {
                                        drawSprite(attacker, anim.eventId, anim.eventParam, 22, hitX, hitY, (byte) 10);
                                    }
                                    attacker.attackBottom = 0;
                                    attacker.attackRight = 0;
                                    attacker.attackTop = 0;
                                    attacker.attackLeft = 0;
                                } else if ((attacker.typeFlags & 1) != 0 && (target.typeFlags & 4) != 0) {
                                    short talkId = target.pendingDialogue;
                                    if (talkId > 0) {
                                        player.selected = target;
                                        // Bit 0x20000000 is set on the talk target as soon as the
                                        // dialogue starts.
                                        target.attrFlags = attrs | 0x20000000;
                                        input.playDialogue(attacker, talkId);
                                    }
                                } else {
                                    int damage = computeDamage(attacker, target);
                                    int targetAttrs = target.attrFlags;
                                    // This re-checks bit 0x20, which the branch above already
                                    // handled, so damage is forced to zero only in that case.
                                    if ((targetAttrs & 0x20) != 0) {
                                        damage = 0;
                                    }
                                    if ((target.typeFlags & 1) != 0) {
                                        int state = target.stateFlags & 0xefffffff;
                                        target.stateFlags = state;
                                        target.statusFlags &= ~0x1000;
                                        target.hitTimer = 0;
                                        if ((0x40000000 & state) != 0) {
                                            target.stateFlags = state & 0xbfffffff;
                                            player.actionCounter = 0;
                                        }
                                    }
                                    // A target with defense bit 2 takes no damage while its state
                                    // bit 0x10000 is set.
                                    if ((target.defenseFlags & 2) != 0 && (target.stateFlags & 0x10000) != 0) {
                                        damage = 0;
                                    }
                                    // Attr bit 0x10 makes the damage also apply to the player's
                                    // linked actor, before the target itself.
                                    if ((targetAttrs & 0x10) != 0) {
                                        moveSprite(player.linkedActor, -damage, true);
                                    }
                                    moveSprite(target, -damage, true);
                                    int guard = target.defenseFlags & 3;
                                    // The hit state 0x84800000 is applied only when the target has
                                    // no guard bits or its defense points are used up.
                                    if (guard == 0 || target.health <= 0) {
                                        if ((target.attrFlags & 0x10) != 0) {
                                            player.linkedActor.stateFlags |= 0x84800000;
                                        }
                                        target.stateFlags |= 0x84800000;
                                    }
                                    int attackerX = attacker.posX;
                                    int targetX = target.posX;
                                    // The target turns to face the attacker; when both stand at
                                    // the same x it gets facing 1.
                                    if (attackerX < targetX) {
                                        target.facing = 0;
                                    } else {
                                        target.facing = 1;
                                    }
                                    int targetState = target.stateFlags;
                                    if ((0x10000 & targetState) == 0) {
                                        // Hit animations are 8 for facing 0 and 9 for facing 1.
                                        target.animState.sequence = (target.facing & 1) + 8;
                                    } else {
                                        if ((target.attrFlags & 0x10) != 0) {
                                            ProgressData linked = player.linkedActor;
                                            linked.animState.sequence = (target.facing & 1) + 8;
                                            linked.actionId = 6;
                                        }
                                        if (guard == 0 || target.health <= 0) {
                                            target.animState.sequence = (target.facing & 1) + 8;
                                        }
                                    }
                                    // A player target always goes to action 26 and loses state bit
                                    // 0x10000, which uses the state read before the hit flags were
                                    // added.
                                    if ((target.typeFlags & 1) != 0) {
                                        target.actionId = 26;
                                        target.stateFlags = ~0x10000 & targetState;
                                    } else if (guard == 0 || target.health <= 0) {
                                        target.actionId = 6;
                                    }
                                    int hitY = target.posY - (target.animState.frameHeight >> 1);
                                    drawSprite(attacker, 102, 0, 22, targetX, hitY, (byte) 20);
                                    AnimState anim = attacker.animState;
                                    if ((anim.flags & 0x200) != 0) {
                                        spawnObject(attacker, anim.eventId, anim.eventParam, 22, targetX, hitY, (byte) 10, 0, 2);
                                    }
                                    int finalAttrs = target.attrFlags;
                                    // Knockback and the early exit apply only to targets without
                                    // attr bit 1; a target with that bit lets the loop go on to
                                    // the next actor.
                                    if ((finalAttrs & 1) == 0) {
                                        if (attacker.posX > target.posX) {
                                            target.facing = 1;
                                        } else {
                                            target.facing = 0;
                                        }
                                        if ((attacker.typeFlags & 1) != 0) {
                                            // knock the target back away from the attacker
                                            if ((finalAttrs & 0x10000000) == 0 && damage > 0) {
                                                // The push is clipped against the map, so the
                                                // distance moved can be shorter than the full
                                                // amount.
                                                int push = clipHorizontal(target, target.facing == 0 ? (int) GameDataLoader.settingBytes[27] : -GameDataLoader.settingBytes[27]);
                                                target.posX += push;
                                            }
                                            soundPlayer.playEffect(31);
                                            // One hit per swing: the loop ends at the first target
                                            // that takes knockback.
                                            break;
                                        }
                                        if ((target.typeFlags & 1) != 0) {
                                            int push = clipHorizontal(target, target.facing == 0 ? 16 : -16);
                                            target.posX += push;
                                            int lift = clipVertical(target, -16);
                                            target.posY += lift;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The attack box is always cleared after the scan, so each box is tested for a single
            // frame.
            attacker.attackBottom = 0;
            attacker.attackRight = 0;
            attacker.attackTop = 0;
            attacker.attackLeft = 0;
            return;
        }
        // This runs only when the attacker has no attack box at all.
        if (mode == 1 && (attacker.animState.flags & 1) != 0) {
            attacker.state = 100;
        }
    }


    /** Resets the on-screen controls: key map, touch zones and zoom. */
    public final void initControls() {
        cursorX2 = 50;
        delayFrames = 50;
        menuNext = 0;
        needRedraw = false;
        int[] keys = new int[10];
        for (int n = 0; n < 10; n++) {
            keys[n] = this.keyCodes[n];
        }
        TouchInput.setExtraKeyCodes(keys);
        int[] zoneX = new int[10];
        int[] zoneY = new int[10];
        int[] zoneW = new int[10];
        int[] zoneH = new int[10];
        // Zone 0 is given zero size at a position outside the logical screen, which keeps it from
        // being touched.
        zoneX[0] = -Renderer.logicalWidth;
        zoneY[0] = Renderer.logicalHeight;
        zoneH[0] = 0;
        zoneW[0] = 0;
        // Zones 1 to 3 form a column of 100 by 23 boxes spaced 48 apart; for i = 2 the top is
        // offsetY + 200.
        for (int i = 0; i < 3; i++) {
            zoneX[i + 1] = Renderer.offsetX + 246;
            zoneY[i + 1] = i * 48 + (Renderer.offsetY + 104);
            zoneW[i + 1] = 100;
            zoneH[i + 1] = 23;
        }
        // Zone 7 is a 40 by 40 box set against the right edge of the view.
        zoneX[7] = Renderer.offsetX + Renderer.viewWidth - 40;
        zoneY[7] = Renderer.offsetY + 23;
        zoneW[7] = 40;
        zoneH[7] = 40;
        Renderer.setSlots(zoneX, zoneY, zoneW, zoneH);
        // Touch input reads the zone arrays back from the renderer after they are set there.
        TouchInput.setRegions(Renderer.slotX, Renderer.slotY, Renderer.slotWidth, Renderer.slotHeight);
        zoom = 1.0F;
    }


    /** Moves the actor down by its fall speed and handles landing. */
    public final void applyGravity(ProgressData actor) {
        // When param 11 is 1, player actors are never moved by gravity.
        if (GameDataLoader.settingBytes[11] == 1 && (actor.typeFlags & 1) != 0) {
            return;
        }
        if ((actor.statusFlags & 0x1000) != 0) {
            return;
        }
        int forced = actor.velY;
        // A nonzero moveY replaces the gravity-based step; the result is clipped so the actor
        // stops on solid ground.
        int dy = clipVertical(actor, forced == 0 ? actor.jumpSpeedY + actor.fallSpeed : forced);
        // No downward room means the actor has landed, and the falling state is reset only if it
        // was actually set.
        if (dy <= 0) {
            int state = actor.stateFlags;
            if ((0x400000 & state) != 0) {
                actor.velY = 0;
                actor.fallSpeed = 0;
                actor.jumpHeight = 0;
                int status = actor.statusFlags &= ~0x20000;
                int newState = state & ~0x400000;
                actor.stateFlags = newState;
                int isPlayer = actor.typeFlags & 1;
                if (isPlayer != 0 && (0x10000 & newState) != 0 && (newState & 0x800000) == 0) {
                    actor.stateFlags = newState & ~0x70000;
                    actor.animState.sequence = (1 & actor.facing) + 0;
                }
                if ((0x40000 & status) != 0 && isPlayer != 0) {
                    actor.animState.sequence = actor.facing + 0;
                    int cleared = actor.stateFlags & ~0x10000;
                    actor.stateFlags = cleared;
                    if ((cleared & 0x800000) != 0) {
                        actor.stateFlags = cleared & ~0x800000;
                    }
                }
            }
            return;
        }
        int speed = actor.fallSpeed;
        // Fall speed grows by 3 per frame and is capped at 9: 0, 3, 6, 9.
        if (speed < 9) {
            speed += 3;
            if ((actor.fallSpeed = (byte) speed) >= 9) {
                actor.fallSpeed = 9;
            }
        }
        // Bit 0x400000 marks the actor as falling; the mask also clears bit 0x40000000 and bit
        // 0x08000000.
        int state = actor.stateFlags = (actor.stateFlags | 0x400000) & 0xb7ffffff;
        int type = actor.typeFlags;
        int isPlayer = type & 1;
        if (isPlayer != 0) {
            player.actionCounter = 0;
        }
        if (isPlayer != 0 && (type & 8) == 0 && (state & 0x10000) == 0) {
            // The fall animation is 36 or 37, depending on facing.
            actor.animState.sequence = actor.facing % 2 + 36;
        }
        actor.posY += dy;
    }


    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}


  /**
   * Reads the script bytes of one actor and drives the camera, actors, flags and effects from it.
   * owner is the actor whose script runs; script is the shared byte array; focusBox, when set, is
   * an actor the camera keeps following while opcode 65 moves actors.
   */
  public final class InputMapper
  {
    public int     remaining;
    public int     scrollSpeed;
    public int     scrollPosX;
    public int     scrollPosY;
    public int     targetX;
    public int     targetY;
    public int     scrollState;
    public ProgressData   owner     = null;
    public byte[]  script    = null;
    public ProgressData   focusBox  = null;
    public int[]   offsets   = new int[2];
    /**
     * Single-bit masks for bit positions 0 to 7, for example bitMasks[3] is 8.
     */
    public final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * 32 bytes hold 256 one-bit flags.
     */
    public byte[]  bits = new byte[32];

        InputMapper() {
            this.owner = null;
            this.script = null;
            this.focusBox = null;
            this.offsets = new int[2];
            this.bits = new byte[32];
        }

    /**
     * Runs the owner's script until an instruction yields for this frame.
     * Returns true when no script is running or the script has ended.
     * An opcode of 8000 or more marks an instruction that has started and waits to finish.
     */
    public final boolean runScript()
    {
      // The script position is kept in two places: offset is the absolute index into script, and
      // behavior.scriptPos is the same position relative to behavior.scriptId. Every non-jump
      // opcode advances both by the same instruction length so the actor resumes at the right
      // place next frame.
      ProgressData behavior = owner;
      // Mask with every bit set except bit 0; used to clear the finished bit of an AnimState once
      // a wait on its animation ends.
      int clearBit = TouchInput.bitwiseNot(1);
      if (behavior != null && script != null)
      {
        // Opcodes are 16-bit little-endian values at offset; operands follow at offset + 2.
        int offset = behavior.scriptId + behavior.scriptPos;
        ProgressData labelOffset = null;
        boolean done = false;
        // Instructions that only change state leave done false so the next one runs in the same
        // frame; instructions that act on the screen or must wait set done and yield until the
        // next call.
        while (!done)
        {
          short op = TouchInput.readShortLE(offset, script);
          switch (op)
          {
          // Unconditional jump: the four bytes after the opcode are an absolute offset into
          // script, and setActorState takes the new position from there.
          case 1:
            offset = TouchInput.readIntLE(offset + 2, script);
            setActorState(behavior, offset);
            break;

          // Jump if the flag numbered by the unsigned byte operand is set; 7 bytes in all: opcode,
          // flag byte, 4-byte target.
          case 2:
            if (isFlagSet(TouchInput.unsignedByte(script[offset + 2])))
            {
              offset = TouchInput.readIntLE(offset + 3, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 7;
              behavior.scriptPos += 7;
            }
            break;

          // Jump if that flag is clear; same 7-byte layout as opcode 2.
          case 3:
            if (!isFlagSet(TouchInput.unsignedByte(script[offset + 2])))
            {
              offset = TouchInput.readIntLE(offset + 3, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 7;
              behavior.scriptPos += 7;
            }
            break;

          case 4:
            setFlag(TouchInput.unsignedByte(script[offset + 2]));
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 5:
            clearFlag(TouchInput.unsignedByte(script[offset + 2]));
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Opcodes 6 to 9 use the selected actor's count as the flag number. The jump forms are 6
          // bytes: opcode plus a 4-byte target.
          case 6:
            if (isFlagSet(player.selected.power))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 7:
            if (!isFlagSet(player.selected.power))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 8:
            setFlag(player.selected.power);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          case 9:
            clearFlag(player.selected.power);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          // Byte 2 equal to 1 adds the 512 flag; byte 4 picks the kind. Kind 1 keeps mode 3, kind
          // 2 gives mode 0, kind 3 gives mode 1, and any other value gives mode 0 with no extra
          // bits. Byte 3 is passed unsigned. The view then switches to mode 70 and the script
          // yields.
          case 10:
            {
              int scrollMode = 3;
              int scrollFlags;
              if (script[offset + 2] == 1)
              {
                scrollFlags = 512;
              }
              else
              {
                scrollFlags = 0;
              }
              byte kind = script[offset + 4];
              // For a byte this test is true only when kind is 1.
              if (kind > 0 && kind < 2)
              {
                scrollFlags |= 0x20;
              }
              else if (kind == 2)
              {
                scrollFlags |= 0x25000;
                scrollMode = 0;
              }
              else if (kind == 3)
              {
                scrollFlags |= 0x20000;
                scrollMode = 1;
              }
              else
              {
                scrollMode = 0;
              }
              setScroll(scrollMode, TouchInput.unsignedByte(script[offset + 3]), scrollFlags);
              setGameMode(GameView.this, 70);
              offset += 5;
              behavior.scriptPos += 5;
              done = true;
            }
            break;

          // Yields every frame and moves on only once bit 0x1000000 of messageBox.flags is set, so the
          // script holds here until then.
          case 11:
            if ((messageBox.flags & 0x1000000) != 0)
            {
              offset += 2;
              behavior.scriptPos += 2;
            }
            done = true;
            break;

          // Two-phase wait. On first run the plain opcode arms gameTimer with the frame count and
          // the opcode in the script is rewritten to op + 8000. Later calls see 8012 and keep
          // yielding until the timer stops, then write back 12 so the script can be replayed, and
          // step over the 4-byte instruction. The same pattern is used by 13, 27, 55, 58, 65, 83,
          // 84, 85, 86 and 98.
          case 12:
          case 8012:
            if (op < 8000)
            {
              short frames = TouchInput.readShortLE(offset + 2, script);
              // A count of 0 leaves the timer inactive, so the next call finds it not running and
              // the wait ends after one frame.
              if (frames == 0)
              {
                gameTimer.timingEnabled = false;
                gameTimer.elapsedTime = gameTimer.startTime = gameTimer.currentTime;
                gameTimer.timeout = frames;
              }
              else
              {
                gameTimer.timingEnabled = true;
                gameTimer.elapsedTime = gameTimer.startTime = gameTimer.currentTime;
                gameTimer.timeout = frames;
              }
              // The script array is edited in place, so a script that is reset while in this state
              // restarts with the 8000-range opcode still in it.
              TouchInput.writeShortLE((short) 8012, script, offset);
            }
            else if (!gameTimer.isWithinTimeout())
            {
              TouchInput.writeShortLE((short) 12, script, offset);
              offset += 4;
              behavior.scriptPos += 4;
            }
            done = true;
            break;

          case 13:
          case 8013:
            if (op < 8000)
            {
              setDelay(TouchInput.readShortLE(offset + 2, script));
              TouchInput.writeShortLE((short) 8013, script, offset);
            }
            else if (!consumeDelay())
            {
              TouchInput.writeShortLE((short) 13, script, offset);
              offset += 4;
              behavior.scriptPos += 4;
            }
            done = true;
            break;

          // Jump when the selected actor has a lifeTime of 0; 6 bytes.
          case 14:
            if (player.selected.lifeTime == 0)
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 15:
            if (isFlagSet(player.selected.lifeTime))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 16:
            if (!isFlagSet(player.selected.lifeTime))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 17:
            setFlag(player.selected.lifeTime);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          case 18:
            clearFlag(player.selected.lifeTime);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          // Sets player bit 0x200 and starts effect 20. A positive operand also turns on auto mode
          // with speed 1 and delay 15; opcode 21 clears all of these again.
          case 20:
            player.flags |= 0x200;
            effectType = 20;
            effectFrame = 3;
            if (script[offset + 2] > 0)
            {
              autoSpeed = 1;
              autoDelay = 15;
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          case 21:
            autoSpeed = 0;
            autoDelay = 0;
            player.flags &= ~0x200;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          // Opcodes 22 and 23 switch the HUD between states: from 11 to mode 12 when clearing
          // player bit 0x100, and from 10 to mode 13 when setting it.
          case 22:
            if (transition.mode == 11)
            {
              transition.setMode(12);
            }
            player.flags &= ~0x100;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 23:
            if (transition.mode == 10)
            {
              transition.setMode(13);
            }
            player.flags |= 0x100;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          // Yields without advancing until the HUD reports done, so the same instruction is read
          // again each frame.
          case 24:
            if (transition.update())
            {
              offset += 2;
              behavior.scriptPos += 2;
              done = true;
            }
            break;

          // Moves the camera to an actor. Byte 4 equal to 1 scrolls there smoothly; any other
          // value jumps at once and keeps the actor as focusBox so later moves are followed.
          // findActor's result is used without a null check here.
          case 25:
            labelOffset = findActor(script[offset + 2]);
            setScrollSpeed(script[offset + 3]);
            if (script[offset + 4] == 1)
            {
              go(labelOffset.posX, labelOffset.posY, 1);
            }
            else
            {
              go(labelOffset.posX, labelOffset.posY, 0);
              focusBox = labelOffset;
            }
            offset += 5;
            behavior.scriptPos += 5;
            done = true;
            break;

          // Jumps the camera to a tile; byte operands are tile coordinates and are multiplied by
          // the camera's tile size into pixels.
          case 26:
            {
              int tileSize = tileMap.tileSize;
              go(script[offset + 2] * tileSize, script[offset + 3] * tileSize, 0);
              offset += 4;
              behavior.scriptPos += 4;
              done = true;
            }
            break;

          case 27:
          case 8027:
            if (op < 8000)
            {
              focusBox = null;
              // Byte 4 is doubled, so a value of 10 gives 20. Any actor being followed is dropped
              // first so the scroll is not overridden.
              setTarget(script[offset + 2], script[offset + 3], script[offset + 4] * 2);
              TouchInput.writeShortLE((short) 8027, script, offset);
            }
            else if (!stepMovement())
            {
              TouchInput.writeShortLE((short) 27, script, offset);
              offset += 5;
              behavior.scriptPos += 5;
            }
            done = true;
            break;

          // Smooth scroll to a tile given as two 16-bit coordinates, with speed byte 6 doubled. 7
          // bytes.
          case 28:
            {
              focusBox = null;
              short tileX = TouchInput.readShortLE(offset + 2, script);
              short tileY = TouchInput.readShortLE(offset + 4, script);
              setScrollSpeed(script[offset + 6] * 2);
              int tileSize = tileMap.tileSize;
              go(tileX * tileSize, tileY * tileSize, 1);
              offset += 7;
              behavior.scriptPos += 7;
              done = true;
            }
            break;

          // Yields without advancing while the scroll check still holds and scroll bit 4 is clear;
          // once either changes, bit 4 is cleared and the instruction is passed.
          case 29:
            if (stepMovement() && (scrollState & 4) == 0)
            {
              done = true;
              break;
            }
            scrollState &= ~4;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 30:
            {
              phase = script[offset + 2];
              // An operand byte of -1 (0xFF) selects looping playback; any other value plays once.
              // The track number is also kept in the static phase.
              boolean loop = script[offset + 3] == -1;
              soundPlayer.playMusic(phase, loop);
              offset += 4;
              behavior.scriptPos += 4;
              done = true;
            }
            break;

          // Opens a menu in view mode 30 and ends this script at once: reset clears owner and sets
          // scriptPos to 0, and false is returned without reaching the common exit. Byte 3 equal
          // to 1 clears directMode; any other value sets it.
          case 31:
            spawnPending = false;
            stageId = script[offset + 2];
            if (script[offset + 3] == 1)
            {
              directMode = false;
            }
            else
            {
              directMode = true;
            }
            setGameMode(GameView.this, 30);
            reset(behavior);
            if (gameOver)
            {
              gameOver = false;
            }
            return false;

          // Waits for helpPage: the first visit moves it from 0 to 1, and only once it reaches 2
          // or more is the layout built, mode 600 entered and the instruction passed.
          case 32:
            if (helpPage == 0)
            {
              helpPage = 1;
            }
            if (helpPage >= 2)
            {
              initControls();
              setGameMode(GameView.this, 600);
              offset += 2;
              behavior.scriptPos += 2;
            }
            done = true;
            break;

          // Leaves done false and does not move offset, so this opcode is read again at once and
          // the loop never ends; it must not appear in a script.
          case 33:
            break;

          // Operand 0 sets actionTimer to 999 and marks bit 0x10000 on every actor without bit 0 in
          // typeFlags; any other value clears that bit on the same actors and sets actionTimer back to 0.
          case 38:
            if (script[offset + 2] == 0)
            {
              actionTimer = 999;
              dirty = true;
              for (int k = 0; k < spriteCount2; k++)
              {
                ProgressData actor = sprites[k];
                int flags = actor.typeFlags;
                if ((flags & 1) == 0)
                {
                  actor.typeFlags = flags | 0x10000;
                }
              }
            }
            else
            {
              actionTimer = 0;
              dirty = false;
              for (int k = 0; k < spriteCount2; k++)
              {
                ProgressData actor = sprites[k];
                int flags = actor.typeFlags;
                if ((flags & 1) == 0)
                {
                  actor.typeFlags = flags & ~0x10000;
                }
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          // Fades out to the results screen (state 40, which goes on to the credits) and ends the
          // script the same way as opcode 31.
          case 39:
            initTitleScreen();
            effectTick = 0;
            setGameMode(GameView.this, 40);
            transition.setMode(13);
            reset(behavior);
            return false;

          case 51:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.animState;
              if (anim != null)
              {
                anim.animId = script[offset + 3];
                scriptRunner.execute(anim);
              }
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          // Sets an actor's pose directly. With byte 4 non-zero, the actor's facing bit is added,
          // so poses come in pairs with the left-facing one first. lastSequence of -1 forces the new
          // pose to be applied.
          case 52:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.animState;
              if (anim != null)
              {
                anim.lastSequence = -1;
                if (script[offset + 4] == 0)
                {
                  anim.sequence = script[offset + 3];
                }
                else
                {
                  anim.sequence = script[offset + 3] + (labelOffset.facing & 1);
                }
              }
            }
            offset += 5;
            behavior.scriptPos += 5;
            done = true;
            break;

          case 53:
            labelOffset = player.selected;
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.animState;
              if (anim != null)
              {
                anim.animId = script[offset + 2];
                scriptRunner.execute(anim);
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          case 54:
            labelOffset = player.selected;
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.animState;
              if (anim != null)
              {
                anim.lastSequence = -1;
                if (script[offset + 3] == 0)
                {
                  anim.sequence = script[offset + 2];
                }
                else
                {
                  anim.sequence = script[offset + 2] + (labelOffset.facing & 1);
                }
              }
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          // Waits until the named actor's animation sets bit 0 in its flags, then clears that bit
          // and moves on. A missing actor or animation passes the instruction at once.
          case 55:
          case 8055:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset == null)
            {
              offset += 3;
              behavior.scriptPos += 3;
            }
            else
            {
              AnimState anim = labelOffset.animState;
              if (anim == null)
              {
                offset += 3;
                behavior.scriptPos += 3;
              }
              else if (op < 8000)
              {
                TouchInput.writeShortLE((short) 8055, script, offset);
              }
              else
              {
                short animFlags = anim.flags;
                if ((animFlags & 1) != 0)
                {
                  anim.flags = (short) (animFlags & clearBit);
                  TouchInput.writeShortLE((short) 55, script, offset);
                  offset += 3;
                  behavior.scriptPos += 3;
                }
              }
            }
            done = true;
            break;

          // Yields while any of bits 0x460000 are set on the actor's stateFlags; a missing actor
          // passes at once.
          case 56:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset == null)
            {
              offset += 3;
              behavior.scriptPos += 3;
            }
            else if ((labelOffset.stateFlags & 0x460000) == 0)
            {
              offset += 3;
              behavior.scriptPos += 3;
            }
            done = true;
            break;

          // Looks the actor up but sets the facing on the script's own actor.
          case 57:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              behavior.facing = script[offset + 3];
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          case 58:
          case 8058:
            labelOffset = player.selected;
            if (labelOffset == null)
            {
              offset += 2;
              behavior.scriptPos += 2;
            }
            else
            {
              AnimState anim = labelOffset.animState;
              if (anim == null)
              {
                offset += 2;
                behavior.scriptPos += 2;
              }
              else if (op < 8000)
              {
                TouchInput.writeShortLE((short) 8058, script, offset);
              }
              else
              {
                short animFlags = anim.flags;
                if ((animFlags & 1) != 0)
                {
                  anim.flags = (short) (animFlags & clearBit);
                  TouchInput.writeShortLE((short) 58, script, offset);
                  offset += 2;
                  behavior.scriptPos += 2;
                }
              }
            }
            done = true;
            break;

          // Moves an actor by a fixed velocity for a number of steps. Byte velocities are doubled;
          // targetX and targetY of -1 tell opcode 65 not to recompute the velocity. Opcode 71 adds
          // a byte 6 that chooses the walking pose; 61 uses pose 2 and is one byte shorter.
          case 61:
          case 71:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              labelOffset.targetX = labelOffset.targetY = -1;
              labelOffset.velX = script[offset + 3] * 2;
              labelOffset.velY = script[offset + 4] * 2;
              labelOffset.moveSteps = script[offset + 5];
              if (op != 71)
                labelOffset.moveType = 2;
              else
                labelOffset.moveType = script[offset + 6];
              labelOffset.stateFlags |= 1 << 19;
              labelOffset.attrFlags |= 0x100;
            }
            if (op != 71)
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            else
            {
              offset += 7;
              behavior.scriptPos += 7;
            }
            done = true;
            break;

          // Moves an actor to a tile in a given number of steps. The step count is the larger axis
          // distance divided by the doubled byte 7, plus one. For example, 64 pixels across with
          // byte 7 of 4 gives 64 / 8 = 8, then 9 steps. A byte 7 of 0 divides by zero. Opcode 72
          // adds a pose byte like 71.
          case 62:
          case 72:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              int steps = script[offset + 7] * 2;
              short tileX = TouchInput.readShortLE(offset + 3, script);
              short tileY = TouchInput.readShortLE(offset + 5, script);
              int tileSize = tileMap.tileSize;
              int destX = labelOffset.targetX = tileX * tileSize;
              int destY = labelOffset.targetY = tileY * tileSize;
              int dx = Math.abs((destX - labelOffset.posX) / steps);
              int dy = Math.abs((destY - labelOffset.posY) / steps);
              labelOffset.moveSteps = dx;
              if (dy > dx)
              {
                labelOffset.moveSteps = dy;
              }
              labelOffset.moveSteps++;
              labelOffset.velX = 0;
              labelOffset.velY = 0;
              // The velocity is left at 0 here; opcode 65 derives it from the target each step.
              if (op != 72)
                labelOffset.moveType = 2;
              else
                labelOffset.moveType = script[offset + 8];
              labelOffset.stateFlags |= (1 << 19);
              labelOffset.attrFlags |= 0x100;
            }
            if (op != 72)
            {
              offset += 8;
              behavior.scriptPos += 8;
            }
            else
            {
              offset += 9;
              behavior.scriptPos += 9;
            }
            done = true;
            break;

          // Operand 0 sets bit 0x1000000 on every actor; any other value sets it on the one
          // matching actor.
          case 63:
            {
              byte target = script[offset + 2];
              if (target == 0)
              {
                for (int k = spriteCount2 - 1; k >= 0; k--)
                {
                  labelOffset = sprites[k];
                  labelOffset.typeFlags |= 0x1000000;
                }
              }
              else
              {
                labelOffset = findActor(target);
                if (labelOffset != null)
                {
                  labelOffset.typeFlags |= 0x1000000;
                }
              }
              needRedraw = false;
              offset += 3;
              behavior.scriptPos += 3;
            }
            break;

          // The reverse of 63. After the loop, labelOffset is the actor that was changed (index 0
          // when all are cleared) and stateFlags and statusFlags are also cleared on it. With no actors, or
          // an unknown id, labelOffset is null here.
          case 64:
            {
              byte target = script[offset + 2];
              if (target == 0)
              {
                for (int k = spriteCount2 - 1; k >= 0; k--)
                {
                  labelOffset = sprites[k];
                  labelOffset.typeFlags &= 0xFEFFFFFF;
                }
              }
              else
              {
                labelOffset = findActor(target);
                if (labelOffset != null)
                {
                  labelOffset.typeFlags &= TouchInput.bitwiseNot(0x1000000);
                }
              }
              needRedraw = true;
              labelOffset.stateFlags &= 0xF7FFFFFF;
              labelOffset.statusFlags &= ~0x1000;
              offset += 3;
              behavior.scriptPos += 3;
            }
            break;

          // Runs one step of every actor marked by bit 0x100 in attrFlags each frame. An actor with a
          // target gets a velocity of the remaining distance over the remaining steps, cut to a
          // byte, and faces the way its x velocity points. When an actor's steps run out its marks
          // are cleared, its pose goes back to standing and the instruction is passed.
          case 65:
          case 8065:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8065, script, offset);
              done = true;
              break;
            }
            for (int k = spriteCount2 - 1; k >= 0; k--)
            {
              labelOffset = sprites[k];
              if ((labelOffset.attrFlags & 0x100) != 0)
              {
                int steps = labelOffset.moveSteps - 1;
                labelOffset.moveSteps = steps;
                if (steps > 0)
                {
                  int destX = labelOffset.targetX;
                  if (destX >= 0)
                  {
                    int destY = labelOffset.targetY;
                    if (destY >= 0)
                    {
                      // Multiplying and then dividing by 1000 gives the same result as the plain
                      // division; the byte cast wraps any value outside -128 to 127.
                      labelOffset.velX = (byte) ((destX - labelOffset.posX) * 1000 / steps / 1000);
                      labelOffset.velY = (byte) ((destY - labelOffset.posY) * 1000 / steps / 1000);
                    }
                  }
                  int speedX = labelOffset.velX;
                  if (speedX < 0)
                    labelOffset.facing = 0;
                  else
                    labelOffset.facing = 1;
                  moveActorBy(speedX, labelOffset.velY, labelOffset);
                  labelOffset.stateFlags |= 1 << 19;
                  labelOffset.animState.sequence = labelOffset.moveType + (labelOffset.facing & 1);
                  ProgressData followed = focusBox;
                  if (followed != null)
                  {
                    goToActor(followed, 0);
                  }
                }
                else
                {
                  labelOffset.stateFlags &= TouchInput.bitwiseNot(1 << 19);
                  labelOffset.attrFlags &= ~0x100;
                  labelOffset.animState.sequence = (labelOffset.facing & 1);
                  // This runs once for each actor that finishes in this frame, so offset can
                  // advance by 2 more than once if several actors end on the same frame.
                  TouchInput.writeShortLE((short) 65, script, offset);
                  offset += 2;
                  behavior.scriptPos += 2;
                }
              }
            }
            done = true;
            break;

          case 66:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              // Clears bit 16 on the actor. Actors with a positive powerBase and without bit 4 also
              // get their count reset to powerBase and two stateFlags bits cleared.
              int flags = labelOffset.typeFlags = labelOffset.typeFlags & TouchInput.bitwiseNot(16);
              int max = labelOffset.powerBase;
              if (max > 0 && (flags & 4) == 0)
              {
                labelOffset.stateFlags = labelOffset.stateFlags & ~0x100000 & ~0x200000;
                labelOffset.power = max;
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Sets bit 16 on the actor. Actors with a positive powerBase and without bit 4 are also
          // moved back to their home position.
          case 67:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              int flags = labelOffset.typeFlags |= 0x10;
              if (labelOffset.powerBase > 0 && (flags & 4) == 0)
              {
                labelOffset.posX = labelOffset.homeX;
                labelOffset.posY = labelOffset.homeY;
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 68:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              byte facing = labelOffset.facing = script[offset + 3];
              AnimState anim = labelOffset.animState;
              // Keeps the even part of the pose and sets its low bit from the new facing, for
              // example pose 5 with facing 0 becomes 4.
              anim.sequence = anim.sequence / 2 * 2 + (facing & 1);
              scriptRunner.execute(anim);
            }
            offset += 4;
            behavior.scriptPos += 4;
            break;

          // Operand 1 clears player bit 4; any other value sets it.
          case 69:
            if (script[offset + 2] == 1)
            {
              player.flags &= ~4;
            }
            else
            {
              player.flags |= 4;
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Byte 3 and byte 4 each set their statusFlags bits when 0 and clear the same bits when not
          // 0.
          case 70:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              if (script[offset + 3] == 0)
              {
                labelOffset.statusFlags |= 0x2000000;
              }
              else
              {
                labelOffset.statusFlags &= 0xFDFFFFFF;
              }
              if (script[offset + 4] == 0)
              {
                labelOffset.statusFlags |= 0x4001000;
              }
              else
              {
                labelOffset.statusFlags &= 0xFBFFEFFF;
              }
            }
            offset += 5;
            behavior.scriptPos += 5;
            break;

          // Draws a sprite at an offset from the script's actor and gives the effect just added
          // the lifetime in byte 10. This assumes drawSprite appends to effects, so effectCount is
          // at least 1.
          case 73:
            {
              short spriteX = TouchInput.readShortLE(offset + 2, script);
              short spriteY = TouchInput.readShortLE(offset + 4, script);
              short dx = TouchInput.readShortLE(offset + 6, script);
              short dy = TouchInput.readShortLE(offset + 8, script);
              drawSprite(behavior, spriteX, spriteY, 9, behavior.posX + dx, behavior.posY + dy, (byte) 0);
              effects[effectCount - 1].lifetime = script[offset + 10];
              behavior.scriptPos += 11;
              offset += 11;
              done = true;
            }
            break;

          case 74:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              labelOffset.side = script[offset + 3];
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          case 75:
            {
              byte type = script[offset + 2];
              byte dir = script[offset + 3];
              short dx = TouchInput.readShortLE(offset + 4, script);
              short dy = TouchInput.readShortLE(offset + 6, script);
              // The effect sprite table is indexed by type * 3 + dir, so each type has three
              // directions; for example type 2, direction 1 reads entry 7.
              short[] sprite = GameDataLoader.effectData[type * 3 + dir];
              drawSprite(behavior, sprite[0], sprite[1], 12, behavior.posX + dx, behavior.posY + dy, (byte) 20);
              ScriptState effect = effects[effectCount - 1];
              effect.variant = dir;
              effect.category = type;
              effects[effectCount - 1].flags &= 0xFEFFFFFF;
              offset += 8;
              behavior.scriptPos += 8;
              done = true;
            }
            break;

          case 76:
            if (script[offset + 2] == 0)
            {
              behavior.statusFlags |= 2;
            }
            else
            {
              behavior.statusFlags &= ~2;
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          // Looks the actor up but changes the sprite type of the script's own actor.
          case 77:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              setSpriteType(behavior, script[offset + 3]);
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          case 78:
            spawnObject(behavior, 102, 30, 18, behavior.posX, behavior.posY, (byte) 10, 48, 1);
            spawnObject(behavior, 102, 13, 17, behavior.posX, behavior.posY, (byte) 9, 48, 1);
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 80:
            {
              ProgressData selected = player.selected;
              sendCoordinates(selected.level, selected.posX, selected.posY - selected.animState.frameHeight);
              offset += 2;
              behavior.scriptPos += 2;
            }
            break;

          case 81:
            {
              byte addType = script[offset + 2];
              byte overlap = script[offset + 3];
              addItem(addType, overlap);
              offset += 4;
              behavior.scriptPos += 4;
            }
            break;

          // Assigns a layer to a player slot. First every slot that has this layer's bit set in
          // its low half has the shifted copy of those bits removed. Then the first slot whose id
          // matches gets the shifted bits, and is recorded as the first, second, third or fourth
          // slot according to the lowest of bits 1, 2, 8 and 16 that is set.
          case 82:
            {
              byte layerId = script[offset + 2];
              short bits = GameDataLoader.itemData[layerId][0];
              int shifted = bits << 16;
              for (int k = 0; k < player.itemCount; k++)
              {
                int[] slot = player.items[k];
                int value = slot[1];
                if ((value & bits) != 0)
                {
                  slot[1] = value & ~shifted;
                }
              }
              for (int k = 0; k < player.itemCount; k++)
              {
                int[] slot = player.items[k];
                if (slot[0] != layerId)
                {
                  continue;
                }
                slot[1] = shifted | slot[1];
                if ((bits & 1) != 0)
                {
                  player.weaponIndex = (byte) k;
                  player.weaponId = layerId;
                }
                else if ((bits & 2) != 0)
                {
                  player.armorIndex = (byte) k;
                  player.armorId = layerId;
                }
                else if ((bits & 8) != 0)
                {
                  player.accessoryIndex = (byte) k;
                  player.accessoryId = layerId;
                }
                else if ((bits & 0x10) != 0)
                {
                  player.charmIndex = (byte) k;
                  player.charmId = layerId;
                }
                break;
              }
              applyEquipment();
              offset += 3;
              behavior.scriptPos += 3;
            }
            break;

          // Starts a stage and waits for the title screen. Once it is active, the instruction
          // jumps to the 4-byte target unless the battle is over, in which case it moves on by 7.
          case 83:
          case 8083:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8083, script, offset);
              setStage(script[offset + 2]);
            }
            else if (updatePuzzle())
            {
              buildTitleLayout();
              TouchInput.writeShortLE((short) 83, script, offset);
              if (!battleOver)
              {
                offset = TouchInput.readIntLE(offset + 3, script);
                setActorState(behavior, offset);
                break;
              }
              offset += 7;
              behavior.scriptPos += 7;
            }
            done = true;
            break;

          case 84:
          case 8084:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8084, script, offset);
              startLevel(1, player.selected.level);
            }
            else if (updateMenu())
            {
              addItem(player.selected.level, 1);
              TouchInput.writeShortLE((short) 84, script, offset);
              offset += 2;
              behavior.scriptPos += 2;
            }
            done = true;
            break;

          // Starts level 0 and waits for the menu. On return, battle round 1 jumps to the target
          // at byte 2; any other round moves on by 6.
          case 85:
          case 8085:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8085, script, offset);
              startLevel(0, 0);
              needRedraw = true;
            }
            else if (updateMenu())
            {
              TouchInput.writeShortLE((short) 85, script, offset);
              if (battleRound == 1)
              {
                offset = TouchInput.readIntLE(offset + 2, script);
                setActorState(behavior, offset);
                break;
              }
              offset += 6;
              behavior.scriptPos += 6;
            }
            done = true;
            break;

          case 86:
          case 8086:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8086, script, offset);
              startLevel(1, script[offset + 2]);
            }
            else if (updateMenu())
            {
              addItem(script[offset + 2], 1);
              TouchInput.writeShortLE((short) 86, script, offset);
              offset += 3;
              behavior.scriptPos += 3;
            }
            done = true;
            break;

          // Marks a rectangle of half tiles as set. With setting 1 on, the rectangle is also
          // pushed onto the clip stack in pixels, 8 per unit: x 3 becomes 24.
          case 90:
            {
              GameConstants tilemap = gameConstants;
              int x2 = TouchInput.readShortLE(offset + 2, script);
              int y2 = TouchInput.readShortLE(offset + 4, script);
              int cx2 = TouchInput.readShortLE(offset + 6, script);
              int cy2 = TouchInput.readShortLE(offset + 8, script);
              if (GameDataLoader.settingBytes[1] == 1)
              {
                clipX[timer]       = x2 * 8;
                clipY[timer]       = y2 * 8;

                clipWidth[timer]   = cx2 * 8;
                clipHeight[timer]  = cy2 * 8;

                timer++;
              }

              for (int j1 = 0; j1 < cy2; j1++)
              {
                for (int k1 = 0; k1 < cx2; k1++)
                {
                  tileMap.setHalfTile(k1 + x2, j1 + y2, 1);
                }
              }
              offset += 10;
              behavior.scriptPos += 10;
            }
            break;

          // Clears bit 0 of every half tile in the rectangle and, with setting 1 on, pops the clip
          // stack. The depth never drops below 0.
          case 91:
            {
              GameConstants tilemap = gameConstants;
              int x2 = TouchInput.readShortLE(offset + 2, script);
              int y2 = TouchInput.readShortLE(offset + 4, script);
              int cx2 = TouchInput.readShortLE(offset + 6, script);
              int cy2 = TouchInput.readShortLE(offset + 8, script);
              if (GameDataLoader.settingBytes[1] == 1)
              {
                --timer;
              }
              if (timer < 0)
              {
                timer = 0;
              }

              for (int j1 = 0; j1 < cy2; j1++)
              {
                for (int k1 = 0; k1 < cx2; k1++)
                {
                  tileMap.setHalfTile(k1 + x2, j1 + y2,
                      tileMap.getHalfTile(k1 + x2, j1 + y2) & -2);
                }
              }
              offset += 10;
              behavior.scriptPos += 10;
            }
            break;

          // Opcodes 94 and 95 set or clear player bit 64 and 128 respectively; the negative masks
          // are those bits inverted.
          case 94:
            if (script[offset + 2] == 0)
            {
              player.flags &= -65;
            }
            else
            {
              player.flags |= 64;
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 95:
            if (script[offset + 2] == 0)
            {
              player.flags &= -129;
            }
            else
            {
              player.flags |= 128;
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // A non-zero byte 2 arms a level end that loads slot byte 4 after a countdown. The
          // countdown is given in seconds and stored in frames, so 5 becomes 300 at 60 frames per
          // second. 7 bytes in all.
          case 96:
            if (script[offset + 2] == 0)
            {
              hasLevelEnd = false;
              loadSlot = 0;
              countdown = 0;
            }
            else
            {
              hasLevelEnd = true;
              loadSlot = script[offset + 4];
              countdown = (int) TouchInput.readShortLE(offset + 5, script)
                  * 60;
            }
            resetDelay = script[offset + 3];
            optionValue = 0;
            offset += 7;
            behavior.scriptPos += 7;
            break;

          case 97:
            player.posX = TouchInput.readShortLE(offset + 2, script);
            player.posY = TouchInput.readShortLE(offset + 4, script);
            drawSprite(behavior, 8, 12, 9, player.posX, player.posY, (byte) 0);
            effects[effectCount - 1].lifetime = 30;
            offset += 6;
            behavior.scriptPos += 6;
            done = true;
            break;

          // Advances the actor's timer by 10 each frame until it reaches maxJumpHeight, then clamps it
          // to maxJumpHeight and moves on.
          case 98:
          case 8098:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8098, script, offset);
            }
            else
            {
              short elapsed = behavior.timer += 10;
              short limit = behavior.maxJumpHeight;
              if (elapsed >= limit)
              {
                behavior.timer = limit;
                TouchInput.writeShortLE((short) 98, script, offset);
                offset += 2;
                behavior.scriptPos += 2;
              }
            }
            done = true;
            break;

          // The overlay target is measured up from the bottom of the map: byte 2 of 0 turns the
          // night overlay off, otherwise the 16-bit operand is doubled and subtracted from the
          // full height.
          case 100:
            scrollTarget = tileMap.fullHeight;
            if (script[offset + 2] == 0)
            {
              isNight = false;
              hitCount = 0;
            }
            else
            {
              tracker2.animId = 101;
              tracker2.sequence = 0;
              scriptRunner.execute(tracker2);
              pathStart = tracker2.frameCount;
              isNight = true;
              scrollTarget -= TouchInput.readShortLE(offset + 3, script) * 2;
            }
            scrollTicks = 0;
            attackRangeValue = 0;
            floorY = scrollTarget - tileMap.cameraY;
            offset += 5;
            behavior.scriptPos += 5;
            break;

          // A count byte of 0 turns the overlay off; otherwise the end point is set one map plus
          // one view height above the top.
          case 101:
            hitCount = script[offset + 2] * 2;
            moveRange = 0;
            hoverY = 0;
            scrollTicks = 0;
            attackRangeValue = 0;
            if (hitCount == 0)
            {
              isNight = false;
            }
            else
            {
              isNight = true;
              scrollEndX = -(tileMap.heightTiles * tileMap.tileSize + Renderer.viewHeight);
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 102:
            moveRange = 0;
            hoverY = 0;
            scrollEndX = tileMap.fullHeight - TouchInput.readShortLE(offset + 2, script) * 2;
            scrollTicks = 0;
            attackRangeValue = 0;
            offset += 4;
            behavior.scriptPos += 4;
            break;

          // Of the two positions, the larger is kept in hoverX and the smaller in scrollEndX,
          // so the pair is always ordered.
          case 103:
            {
              int destX = tileMap.fullHeight - TouchInput.readShortLE(offset + 2, script) * 2;
              int destY = tileMap.fullHeight - TouchInput.readShortLE(offset + 4, script) * 2;
              if (destX > destY)
              {
                hoverX = destX;
                scrollEndX = destY;
              }
              else
              {
                hoverX = destY;
                scrollEndX = destX;
              }
              hoverY = script[offset + 6];
              moveRange = script[offset + 7];
              scrollTicks = 0;
              attackRangeValue = 0;
              offset += 8;
              behavior.scriptPos += 8;
            }
            break;

          case 130:
            level = TouchInput.readShortLE(offset + 2, script);
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          // End of script: the actor is reset and true is returned, as if no script were running.
          case 32767:
            reset(behavior);
            return true;

          // Unknown opcodes are treated as 2 bytes long and yield for one frame.
          default:
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;
          }
        }
        return false;
      }
      return true;
    }

    /**
     * Mode 0 jumps both cameras to center on the point at once. Odd modes start a smooth scroll
     * instead: the target is clamped to half a screen inside the map so the view never shows past
     * an edge, and the per-step offset is scaled by scrollSpeed.
     */
    public final void go(int x, int y, int mode)
    {
      // Mode 0 changes this to 5; other even modes leave scrollState at 1 without moving the
      // camera.
      scrollState = 1;
      if (mode == 0)
      {
        scrollState = 5;
        tileMap.updateCamera(x, y);
        spareTileMap.updateCamera(x, y);
      }
      else if ((mode & 1) != 0)
      {
        this.targetX = x;
        this.targetY = y;
        TileMap view = tileMap;
        int startX = screenWidth2 / 2 + view.cameraX;
        int startY = screenHeight2 / 2 + view.cameraY;
        int halfWidth = screenWidth2 / 2;
        if (x < halfWidth)
        {
          this.targetX = halfWidth;
        }
        else
        {
          int maxX = view.pixelWidth - halfWidth;
          if (x > maxX)
          {
            this.targetX = maxX;
          }
        }
        int halfHeight = screenHeight2 / 2;
        if (y < halfHeight)
        {
          this.targetY = halfHeight;
        }
        else
        {
          int maxY = view.pixelHeight - halfHeight;
          if (y > maxY)
          {
            this.targetY = maxY;
          }
        }
        computeStep(startX, startY, this.targetX, this.targetY, offsets);
        int[] step = offsets;
        int stepX = step[0];
        int speed = this.scrollSpeed;
        step[0] = stepX * speed;
        step[1] *= speed;
        // positions are kept in 8-bit fixed point
        scrollPosX = startX << 8;
        scrollPosY = startY << 8;
      }
    }

    public final void goToActor(ProgressData actor, int mode)
    {
      go(actor.posX, actor.posY, mode);
    }

    public final void setScrollSpeed(int scrollSpeed)
    {
      this.scrollSpeed = scrollSpeed;
    }

    /**
     * Ends the actor's script: clears the effect and auto mode, sets scriptPos to 0, and frees the
     * selected actor, also disabling it when it has attrFlags bit 0x40. The camera then scrolls back
     * to the leader, and player bits 1, 2, 4 and 8 are cleared.
     */
    public final void reset(ProgressData actor)
    {
      effectType = 0;
      effectFrame = 0;
      autoSpeed = 0;
      actor.scriptPos = 0;
      actor.stateFlags &= 0xFDFFFFFF;
      SaveData state = player;
      state.playerActor.stateFlags &= 0xFDFFFFFF;
      ProgressData selected = state.selected;
      if (selected != null)
      {
        if ((selected.attrFlags & 0x40) != 0)
        {
          Log.d("disable", "disable box");
          ProgressData box = player.selected;
          box.attrFlags &= ~8;
          box.typeFlags |= 0x10;
        }
        SaveData current = player;
        current.selected.attrFlags &= 0xDFFFFFFF;
        current.selected = null;
      }
      SaveData current = player;
      int flags = current.flags & ~2;
      owner = null;
      focusBox = null;
      current.flags = flags & ~4;
      ProgressData leader = current.playerActor;
      // scrollSpeed is not changed here, so the return scroll uses the last speed set by a script.
      go(leader.posX, leader.posY, 1);
      SaveData last = player;
      last.flags = last.flags & ~8 & ~1;
    }

        public static void setActorState(ProgressData actor, int state) {
            actor.scriptId = state;
            actor.scriptPos = 0;
        }

        /**
         * Only one dialogue can run at a time, because player flag 8 blocks new ones until it is
         * cleared.
         */
        public final void playDialogue(ProgressData actor, int talkId) {
            if ((GameView.this.player.flags & 8) == 0) {
                if (talkId != 0) {
                    if (this.script == null) {
                        // The talk table is loaded the first time a dialogue starts and then kept.
                        this.script = TouchInput.readAssetBytes("/talks.dat");
                    }
                    this.owner = actor;
                    actor.stateFlags |= 33554432;
                    GameView.this.player.flags |= 8;
                    // Each talk id indexes a little-endian 16-bit start offset, stored 2 bytes per
                    // id.
                    actor.scriptId = TouchInput.readShortLE(talkId * 2, this.script);
                    this.owner.scriptPos = 0;
                }
            }
        }

        /**
         * Mode 2 pans the camera by a fixed step for the given number of frames, starting from the
         * centre of the current view.
         */
        public final void setTarget(int dx, int dy, int steps) {
            this.scrollState = 2;
            this.remaining = steps;
            this.offsets[0] = dx;
            this.offsets[1] = dy;
            TileMap map = GameView.this.tileMap;
            int base = map.cameraX;
            this.scrollPosX = GameView.screenWidth2 / 2 + base;
            base = map.cameraY;
            this.scrollPosY = GameView.screenHeight2 / 2 + base;
        }

        public final void clearFlag(int flag) {
            byte[] flagBits = this.bits;
            // Flags are packed 8 per byte; the 32 bytes hold flags 0 to 255. Flag 10, for example,
            // is byte 1, mask 4.
            int index = flag >> 3;
            byte value = flagBits[index];
            flagBits[index] = (byte)((255 - this.bitMasks[flag & 7]) & value);
        }

        public final void setFlag(int flag) {
            this.bits[flag >> 3] |= this.bitMasks[flag & 7];
        }

        public final boolean isFlagSet(int flag) {
            return (this.bits[flag >> 3] & this.bitMasks[flag & 7]) != 0;
        }

        /**
         * Returns the first actor with a matching id, or null when no actor has it.
         */
        public final ProgressData findActor(byte id) {
            for(int index = 0; index < GameView.this.spriteCount2; ++index) {
                ProgressData actor = GameView.this.sprites[index];
                if (actor.actorId == id) {
                    return actor;
                }
            }

            return null;
        }

        /** Advances the camera one step; returns false once the movement is done. */
        public final boolean stepMovement() {
            int[] reached = new int[1];
            // In mode 2 camera positions are whole pixels; in the other mode they are fixed point
            // with 8 fraction bits, so they are shifted right by 8 before use.
            if ((this.scrollState & 2) != 0) {
                int[] step = this.offsets;
                this.scrollPosX += step[0];
                this.scrollPosY += step[1];
                GameView.this.tileMap.updateCamera(this.scrollPosX, this.scrollPosY);
                GameView.this.spareTileMap.updateCamera(this.scrollPosX, this.scrollPosY);
                // Clearing scrollState bit 2 ends the pan once the step count runs out.
                if (--this.remaining <= 0) {
                    this.scrollState &= -3;
                    return false;
                } else {
                    return true;
                }
            } else {
                int target = this.offsets[0];
                int speed = this.targetX;
                int current = this.scrollPosX;
                this.scrollPosX = GameView.moveTowards(target, (short)speed, current, 0, reached);
                target = this.offsets[1];
                speed = this.targetY;
                current = this.scrollPosY;
                this.scrollPosY = GameView.moveTowards(target, (short)speed, current, 1, reached);
                target = this.scrollPosX >> 8;
                speed = this.scrollPosY >> 8;
                GameView.this.tileMap.updateCamera(target, speed);
                GameView.this.spareTileMap.updateCamera(target, speed);
                int done = reached[0];
                // The glide is done only after both axes report that they have reached the target,
                // using bits 1 and 2 of the result.
                if ((done & 1) != 0 && (done & 2) != 0) {
                    this.scrollState &= -2;
                    return false;
                } else {
                    return true;
                }
            }
        }

        /**
         * Each axis is clipped on its own, with x moved first, so the vertical check sees the new
         * x.
         */
        public final void moveActorBy(int dx, int dy, ProgressData actor) {
            dx = GameView.this.clipHorizontal(actor, dx);
            actor.posX += dx;
            dy = GameView.this.clipVertical(actor, dy);
            actor.posY += dy;
        }
  }


    // Loads stage stageId: column 5 of its stage row names the main map (tileMap: tiles, collision,
    // map objects), column 6 the back map (spareTileMap, 0 = none); list stageId of maps.dat gives
    // the actors. Entry 1 puts the player at the saved position. Both cameras start on the player.
    public final void loadStage(int stageId, int entry) {
        this.stageId = stageId;
        short[] row = GameDataLoader.unitData[stageId];
        TileMap map = tileMap;
        for (int layer = 0; layer < 2; layer++) {
            map.reset();
            map.loadMap(row[5 + layer]);
            // The camera keeps the followed point half a view in from the map edges.
            map.screenWidth = map.viewWidth = screenWidth2;
            map.screenHeight = screenHeight2;
            map.marginX = screenWidth2 / 2;
            map.marginY = screenHeight2 / 2;
            map = spareTileMap;
        }
        // drawSprites draws, and marks as on screen, only the sprites inside the view.
        clipLeft = 0;
        mapLeft = screenWidth2;
        cameraW = 0;
        cameraX2 = screenHeight2;

        clearSprites();
        clearEffects();
        // In save mode 1 the player record hands its stats to the save (spawnObject), so a new
        // player starts with the stats of its type.
        player.mode = 1;
        parseRecords(stageId);
        // Draw order by index until the next sprite update sorts it by depth.
        for (int i = 0; i < spriteCount2; i++) {
            spriteOrder[i] = i;
        }
        if (entry == 1) {
            ProgressData actor = player.playerActor;
            actor.posX = player.savedX;
            actor.posY = player.savedY;
        }
        // A camera scroll left from the previous stage is dropped.
        input.scrollState = 0;
        updateCamera();
    }


    // Puts both map cameras on the player actor.
    public final void updateCamera() {
        ProgressData actor = player.playerActor;
        tileMap.updateCamera(actor.posX, actor.posY);
        spareTileMap.updateCamera(actor.posX, actor.posY);
    }


    // Moves the cameras for one tick of play. While a script runs it moves the camera itself;
    // otherwise a scroll it left (the glide back to the player) is stepped, or the cameras follow
    // the player.
    public final void updateMap() {
        InputMapper script = input;
        if (script.owner == null) {
            if ((script.scrollState & 3) != 0) {
                script.stepMovement();
            } else {
                updateCamera();
            }
        }
    }


    // Draws the play field: back map, main map and its objects, the actors of layer 1 and then 0,
    // the effects, and the player's status panel; while a script's puzzle runs (puzzleActive, set by
    // setStage) its board covers the field.
    public final void drawField() {
        Renderer.fillRect(0, 0, screenWidth2, screenHeight2, 0);
        spareTileMap.drawTiles(0, 0);
        tileMap.drawTiles(0, 0);
        tileMap.drawEntities(0, 0);
        drawSprites(0, 0, 1);
        drawSprites(0, 0, 0);
        drawSpritesAt(0, 0);
        drawHealthBar(8, 12, player.playerActor);
        drawPuzzle();
    }


    // Clears the game session: map, images, actors, effects and the player record; maps.dat is
    // read again, so a saved game can be restored and its stage loaded.
    public final void clearGameState() {
        releaseResources();
        clearSprites();
        clearEffects();
        this.player = new SaveData();
        recordData = TouchInput.readAssetBytes("/maps.dat");
    }


    // True while the screen transition is still running; each call advances it one step.
    public final boolean isTransitioning() {
        return !transition.update();
    }


    // per tick: every actor (updateSprites: respawn, death, jump and gravity, AI script, action,
    // hit reaction, animation, shots, draw order), then the player's level-up check, the kind 1
    // of stepAnimation that shows the level-up effect and that no other caller uses
    public final void updateUnits() {
        updateSprites();
        stepAnimation(1);
    }


    // per tick: the pickups in reach start flying to the player (checkHits), the ScriptState
    // effects move, hit, spawn and expire (stepEffects), then the PairState after-images age
    // (tickEffects). checkHits runs first so that a collected pickup is removed and the effect it
    // spawns is put in draw order in this same tick.
    public final void updateEffects() {
        checkHits();
        stepEffects();
        tickEffects();
    }


    // per tick: a hostile effect (flag 0x100 without the player-side flag 0x200) found on the
    // player by hitTestLayer hits the player the way stepEffects hits the sprites that the
    // player's effects reach, and the damage over time armed by script opcode 96 runs
    public final void updateEnemies() {
        ProgressData hero = player.playerActor;
        int index = hitTestLayer(hero);
        if (index >= 0) {
            ScriptState eq = effects[index];
            // Without flag 0x100000 the effect is spent on its first hit.
            if ((eq.flags & 0x100000) == 0) {
                eq.lifetime = -1;
            }
            // Attr bit 0x20 only shows the sparks; effect flag 0x400 does nothing at all.
            if ((hero.attrFlags & 0x20) != 0 || (eq.flags & 0x400) == 0) {
                if ((hero.attrFlags & 0x20) == 0) {
                    int damage = computeDamage(eq.owner, hero);
                    if ((hero.defenseFlags & 2) != 0 && (hero.stateFlags & 0x10000) != 0) {
                        damage = 0;
                    }
                    if ((hero.attrFlags & 0x10000000) == 0 && damage > 0) {
                        hero.posX += clipHorizontal(hero, hero.facing == 0 ? GameDataLoader.settingBytes[27] : -GameDataLoader.settingBytes[27]);
                    }
                    // A hit player lets go of a climb or a hang, as checkAttackHits does for a
                    // player target.
                    hero.stateFlags &= 0xefffffff;
                    hero.statusFlags &= ~0x1000;
                    hero.hitTimer = 0;
                    if ((hero.stateFlags & 0x40000000) != 0) {
                        hero.stateFlags &= 0xbfffffff;
                        player.actionCounter = 0;
                    }
                    moveSprite(hero, -damage, true);
                    int guard = hero.defenseFlags & 3;
                    if (guard == 0 || hero.health <= 0) {
                        hero.stateFlags |= 0x84800000;
                        hero.stateTimer = 8;
                    }
                    if ((hero.stateFlags & 0x10000) == 0 || guard == 0 || hero.health <= 0) {
                        hero.animState.sequence = 8 + (hero.facing & 1);
                    }
                    // The player also loses its action bit, as in checkAttackHits.
                    hero.stateFlags &= ~0x10000;
                }
                int hitY = eq.y - eq.subScript.hitHeight / 2;
                drawSprite(eq.owner, 102, 0, 22, eq.x, hitY, (byte) 20);
                if ((eq.subScript.flags & 0x200) != 0) {
                    drawSprite(eq.owner, eq.subScript.eventId, eq.subScript.eventParam, 22, eq.x, hitY, (byte) 10);
                }
            }
        }
        updateResetTimer();
    }


    // Draws the menu cursor of the given kind (0 category tabs, 1 list rows, 3 menu items and save slots) with its top-left at x, y.
    public final void drawCursor(int x, int y, int kind) {
        // The cursor is animation 100 of act.bin; the kind picks the sequence, so each kind can
        // carry its own shape and offset. The script advances one tick per call.
        AnimState cursor = this.tracker2;
        cursor.animId = 100;
        cursor.sequence = kind;
        scriptRunner.interpret(cursor, null);
        drawSpritePart(cursor, x, y, 0, 0);
    }


    // Runs the game-over screen set up by initLevel: the picture opens once attackerIndex reaches 80, then a tap leads to the continue prompt.
    public final void updateMainMenu() {
        // attackerIndex counts the frames of the death scene; drawOverlay shows image 6 from 80 on.
        if (this.attackerIndex < 80) {
            this.attackerIndex++;
            return;
        }
        // initLevel put key 7 (keyCodes[0]) on the whole screen, so a tap anywhere moves on.
        if (keyState.isJustPressed(this.keyCodes[0]) || getEnter()) {
            // The continue prompt (state 2000) is answered with the pad and button 12 of this
            // layout; updateMenuTimer starts at goldEarned 0 and drawConfirmDialog highlights
            // choice 0 ("是") first.
            buildGameOverLayout();
            this.goldEarned = 0;
            this.choice = 0;
            this.gameMode = 2000;
        }
    }


    // Ends a script prompt (updateMenu state 100): closes its message box and gives the field its touch controls back.
    public final void finishBattle() {
        messageBox.finish();
        buildTitleLayout();
    }


    // Opens the wait screen that updateMenu() then runs for script opcodes 84-86: kind 0 asks yes or no (updateMenu state 10, keys 7/8 on the yes/no layout), any other kind shows the name of item value until a key is pressed (state 30).
    public final void startLevel(int kind, int value) {
        textBuffer.delete(0, 32);
        if (kind == 0) {
            textBuffer.append("是    /    否");
            buildSelectLayout();
            cheatTimer = 10;
        } else {
            textBuffer.append(GameDataLoader.messages6[value]);
            cheatTimer = 30;
        }
        // The same one-line notice box, centred on the view, as the party menu's empty-category notice.
        messageBox.setup(textBuffer.toString() + "%Q", 0,
                Renderer.measureText(textBuffer.toString()) + 48, 72, 0L, 6);
    }
}
