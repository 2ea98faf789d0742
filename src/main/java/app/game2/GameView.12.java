package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;

import app.game.FrameTimer;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import gfx.Sprite;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int frameCounter;
    public static boolean paused2 = false;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();
    public static byte phase;
    public static int introStep;
    public static boolean touchEnabled;
    public int[][] unitStats;
    public int cameraX;
    public int count;
    public int cameraW;
    public int mapLeft;
    public int cameraX2;
    public SaveData battle;
    public ProgressDialog progressDialog;
    public String statusText;
    public int blocker;
    public int deltaY;
    public int bottomLine;
    public int[] activeUnits;
    public int stage;
    public int speed = 1;
    public byte musicVolume = 3;
    public byte effectVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public boolean locked = false;
    public int merchantType = 0;
    public int maxVolume = 0;
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int timer = 0;
    public int gameMode = 0;
    public boolean paused = false;
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public boolean running = false;
    public boolean running2 = true;
    public boolean busy = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public int level = 0;
    public TileMap camera = new TileMap();
    public short[] spriteIds = new short[4];
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public int[] buffer = new int[64];
    public int stageId = 0;
    public boolean spawnPending = false;
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public boolean needRedraw = false;
    public byte[] bulletType = new byte[8];
    public int slotCount = 0;
    public boolean gameOver = false;
    public boolean allowEscape = false;
    public int lastSelection = -1;
    public int[] bonusTimes = new int[4];
    public int combo = 0;
    public ProgressData targetUnit = null;
    public int defenderIndex = 0;
    public int goldEarned = 0;
    public int attackerIndex = 0;
    public int choice = 0;
    public boolean soundOn = true;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public int lineHeight = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int keyHeld = 0;
    public int animFrame2 = 0;
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public int[] partyInfo = new int[4];
    public int animStep = 0;
    public int choice2 = 0;
    public int bgmTrack = 0;
    public int[] resultBuffer = new int[5];
    public int battlePhase = 0;
    public int energy = 0;
    public int frameStep = 0;
    public int cycleCount = 0;
    public int attackStep = 1;
    public int holdCount = 0;
    public int menuNext = 0;
    public int enemyTotal = 0;
    public int score = 0;
    public int flashFlags = 0;
    public int bossPhase = 0;
    public AnimState tracker2 = new AnimState();
    public int autoSpeed = 0;
    public int effectTick = 0;
    public int effectPhase = 0;
    public int helpLines = 0;
    public int helpPage = 0;
    public Sengoku activity;
    public int gameState;
    public AdManager adManager;
    public SurfaceHolder holder;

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
                adManager.reset();
                // When settings[9] is 1 the intro sequence (state 5) runs first; any other value
                // goes straight to asset loading through state 10.
                if (GameDataLoader.settingBytes[9] == 1) {
                    gameMode = 5;
                    running = true;
                    break;
                }
                needRedraw = true;
                changeScreen(1, true);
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
                            // The static connectStarted and syncStarted flags make each thread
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
                        // running is cleared only for the duration of loadCastle and set again right
                        // after, so the load runs with running false.
                        running = false;
                        loadCastle(stage);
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
                            hud.setMode(8);
                            introStep = 20;
                        }
                        break;
                    case 20:
                        if (hud.update()) {
                            introStep = 30;
                        }
                        break;
                    case 30:
                        // Case 30 has no break and falls into 40, so after the transition starts
                        // the title setup runs in the same frame.
                        hud.setMode(7);
                        // fall through
                    case 40:
                        needRedraw = true;
                        changeScreen(1, true);
                        adManager.reset();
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
                    loadAssets();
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
                                    set_frame(10);
                                    attackerIndex = 25;
                                }
                            }
                            if (getEnter() || isTouched()) {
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
                        if (!isAnimating()) {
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
                        hud.setMode(13);
                        attackerIndex++;
                        break;
                    case 81:
                        if (hud.update()) {
                            attackerIndex = choice;
                            FrameTimer.frameCount = 0;
                        }
                        break;
                    case 100:
                        // The title waits until FrameTimer.frameCount passes 1 after the transition
                        // before leaving, then focuses the camera on the general.
                        if (FrameTimer.frameCount > 1) {
                            input.reset(this.player.playerActor);
                            soundOn = false;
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
                    loadCastle(GameDataLoader.settingBytes[15]);
                    initBattle();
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
                        hud.setMode(12);
                        slotCount = 15;
                        cameraX = 20;
                        start = 0;
                        break;
                    case 15:
                        if (hud.update()) {
                            if (allowEscape) {
                                slotCount = 80;
                            } else {
                                set_frame(20);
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
                        set_frame(20);
                        if (GameDataLoader.unitData[stageId][1] == 0) {
                            slotCount = 80;
                        } else {
                            slotCount = 20;
                        }
                        start = 0;
                        break;
                    case 20:
                        if (!isAnimating()) {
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
                        hud.setMode(13);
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
                        initBattle();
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
                assets.update();
                break;
            case 21:
                if (hud.update()) {
                    gameMode = 5;
                    introStep = 20;
                }
                break;
            case 22:
                if (hud.update()) {
                    loadCastle(GameDataLoader.settingBytes[15]);
                    initBattle();
                    gameMode = 18;
                    slotCount = 5;
                }
                break;
            case 30:
                if (spawnPending) {
                    loadCastle(stageId);
                } else {
                    loadMap(stageId, 0);
                }
                initBattle();
                gameMode = 18;
                slotCount = 0;
                break;
            case 31:
                if (hud.update()) {
                    gameMode = 20;
                }
                break;
            case 40:
                switch (effectTick) {
                    case 0:
                        if (hud.update()) {
                            effectTick = 50;
                            hud.setMode(12);
                        }
                        break;
                    case 10:
                        if (hud.update()) {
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
                        if (hud.update()) {
                            effectTick = 65;
                            helpLines = 60;
                        }
                        break;
                    case 65:
                        if (--helpLines <= 0) {
                            hud.setMode(13);
                            effectTick = 70;
                        }
                        break;
                    case 70:
                        if (hud.update()) {
                            showEnding();
                            gameMode = 9999;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 70:
                if (updateEvent()) {
                    gameMode = 20;
                }
                break;
            case 71:
                if (updateEvent()) {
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
                            hud.setMode(13);
                        }
                        finish = 0;
                        break;
                    }
                    case 5:
                        if (hud.update()) {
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
                    // against gameState. So these fields change even when no map is loaded.
                    current.stage = (short) target;
                    current.posX = general.posX;
                    current.posY = general.posY;
                    current.savedX = general.targetX;
                    current.savedY = general.targetY;
                    // A castle index at or above gameState loads nothing and leaves state at 200
                    // with combo back at 0.
                    if (target >= gameState) {
                        break;
                    }
                    loadMap(target, 0);
                    initBattle();
                    gameMode = 18;
                }
                break;
            }
            case 300:
                updateBattle();
                break;
            case 400: {
                assets.update();
                DialogBox box = assets;
                // The message closes only after the box sets flag 0x4000000. After that, either
                // its timer running out or the enter key returns to the field.
                if ((box.flags & 0x4000000) != 0 && (--box.timer <= 0 || getEnter())) {
                    gameMode = 20;
                }
                break;
            }
            case 500:
                if (updateDialog()) {
                    gameMode = 20;
                    resumeBattle();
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
                        prepareBattle();
                        this.flashFlags = 3;
                        // Choice 0 starts a battle of mode 3 against a new opponent that uses the
                        // current castle and difficulty.
                        SaveData enemy = new SaveData();
                        battle = enemy;
                        enemy.stage = (short) stageId;
                        enemy.difficulty = level;
                        score = 0;
                        gameMode = 300;
                    } else if (choice == 1) {
                        openEquipment();
                    } else if (choice == 2) {
                        menuNext = 80;
                    }
                }
                if (done == 1) {
                    gameMode = 20;
                    resumeBattle();
                }
                break;
            }
            case 700:
                changeScreen(1, true);
                gameMode = 10;
                break;
            case 800: {
                int ending = this.animFrame2;
                if (ending == 0) {
                    this.animFrame2 = 10;
                    set_frame(32);
                } else if (ending == 10) {
                    if (!isAnimating()) {
                        this.animFrame2 = 100;
                    }
                } else if (ending == 100) {
                    done = 1;
                }
                if (done == 1) {
                    changeScreen(1, true);
                    gameMode = 10;
                }
                break;
            }
            case 1000:
                updateMainMenu();
                break;
            case 2000:
                updateSettings();
                break;
            case 9999:
                finishGame();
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
                computeStats(resultBuffer, base, level);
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
            energy = this.player.points;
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
                DialogBox box = assets;
                String text = textBuffer.toString();
                String measured = textBuffer.toString();
                box.setup(text, 0, Renderer.measureText(measured) + 48, 72, 0L, 6);
                bgmTrack = 0;
                battlePhase = 20;
            }
        } else if (phase == 15) {
            if (confirmDialog(0)) {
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
                this.player.points = energy;
            }
            applyEquipment();
            changeScreen(8, false);
            gameMode = 20;
            resumeBattle();
        } else if (phase == 20 && (assets.flags & 0x4000000) != 0 && getEnter()) {
            assets.finish();
            applyEquipment();
            changeScreen(8, false);
            gameMode = 20;
            resumeBattle();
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
        // before and after openEquipHelp runs.
        if (keyState.isJustPressed(13)) {
            choice2 = 0;
            battlePhase = 14;
            helpPage = 1;
            openEquipHelp();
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
}
