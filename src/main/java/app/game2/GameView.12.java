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
    public static int frameCount;
    public static boolean suspended = false;
    public static SoundPlayer sound = new SoundPlayer();
    public static TouchInput input = new TouchInput();
    public static Renderer renderer = new Renderer();
    public static SpriteBank sprites = new SpriteBank();
    public static MessageBox messageBox = new MessageBox();
    public static byte currentMusic;
    public static int introState;
    public static boolean introBattle;
    public int[][] equipStats;
    public int openingDelay;
    public int eventIndex;
    public int pointerX;
    public int pointerY;
    public int pointerState;
    public PlayerState opponent;
    public ProgressDialog progressDialog;
    public String statusText;
    public int mapX;
    public int mapY;
    public int mapScale;
    public int[] equipIndices;
    public int equipCount;
    public int gameSpeed = 1;
    public byte soundVolume = 3;
    public byte musicVolume = 3;
    public int resetState = 0;
    public int scrollOffset = 0;
    public int scrollTarget = 0;
    public boolean loaded = false;
    public int menuIndex = 0;
    public int menuCount = 0;
    public Transition transition = new Transition();
    public Camera camera = new Camera();
    public int subState = 0;
    public int state = 0;
    public boolean touchLocked = false;
    public boolean menuOpen = false;
    public int screenWidth = Renderer.width;
    public int screenHeight = Renderer.height;
    public StringBuffer textBuffer = new StringBuffer(32);
    public boolean busy = false;
    public boolean showHud = true;
    public boolean loadingAssets = false;
    public int[] titleAnim = new int[5];
    public int[] titleTimer = new int[5];
    public int difficulty = 0;
    public WorldMap worldMap = new WorldMap();
    public short[] statusValues = new short[4];
    public int menuSelection = 0;
    public Unit[] units = new Unit[128];
    public PlayerState player = new PlayerState();
    public int selectedUnit = 0;
    public int[] unitQueue = new int[64];
    public int castle = 0;
    public boolean loadSaved = false;
    public final int[] directionBits = {5, 9, 10, 6, 1, 2, 4, 8};
    public boolean firstStart = false;
    public byte[] stateBytes = new byte[8];
    public int battleState = 0;
    public boolean battleScrolling = false;
    public boolean skipIntro = false;
    public int selectedIndex = -1;
    public int[] buttonState = new int[4];
    public int eventState = 0;
    public Unit eventUnit = null;
    public int dragX = 0;
    public int dragY = 0;
    public int titleState = 0;
    public int titleNextState = 0;
    public boolean onTitle = true;
    public int visibleRows = 5;
    public int cursor = 0;
    public int lastCursor = 0;
    public int fontSize = 12;
    public final int[] buttonIds = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int scrollPos = 0;
    public int endingState = 0;
    public float pressScale = 1.0F;
    public int menuTimer = 0;
    public int[] listScroll = new int[4];
    public int listIndex = 0;
    public int equipCancelled = 0;
    public int messageIndex = 0;
    public int[] statBuffer = new int[5];
    public int equipState = 0;
    public int pointsLeft = 0;
    public int blinkTimer = 0;
    public int blinkIndex = 0;
    public int step = 1;
    public int holdCount = 0;
    public int menuState = 0;
    public int menuItems = 0;
    public int battleTimer = 0;
    public int battleMode = 0;
    public int battleResult = 0;
    public Marker marker = new Marker();
    public int delayCounter = 0;
    public int resultState = 0;
    public int resultRank = 0;
    public int resultTimer = 0;
    public int equipHint = 0;
    public Sengoku activity;
    public int maxCastle;
    public OnlineClient client;
    public SurfaceHolder holder;

    // Advances the game by one frame according to the current state.
    public final void update() {
        // The reset runs before the suspended check, so a pending reset still moves on while the
        // game is suspended. Value 10 starts an online refresh and becomes 20; on the next frame
        // 20 sets mode 0, posts message 1 and clears to 0. A reset therefore always takes two
        // frames.
        int reset = this.resetState;
        int done = 0;
        if (reset != 0) {
            if (reset != 10) {
                if (reset == 20) {
                    setMode(0);
                    handler.sendEmptyMessage(1);
                    this.resetState = 0;
                }
            } else {
                OnlineClient online = client;
                if (online.enabled) {
                    new ClientRefreshThread(online).start();
                }
                this.resetState = 20;
            }
        }
        if (suspended) {
            return;
        }
        switch (state) {
            case 0:
                client.reset();
                // When settings[9] is 1 the intro sequence (state 5) runs first; any other value
                // goes straight to asset loading through state 10.
                if (Config.settings[9] == 1) {
                    state = 5;
                    busy = true;
                    break;
                }
                firstStart = true;
                changeScreen(1, true);
                state = 10;
                break;
            case 5:
                switch (introState) {
                    case 0:
                        currentMusic = 12;
                        sound.playMusic(12, false, false);
                        FadeState.mode = 0;
                        FadeState.level = 0;
                        FadeState.flags = 0;
                        FadeState.alpha = 255;
                        introState++;
                        break;
                    case 1:
                        // Waits until the fade reports bit 0 of its flags before starting network
                        // work, so the threads never start during the opening fade.
                        if ((FadeState.flags & 1) != 0) {
                            OnlineClient online = client;
                            // The static connectStarted and syncStarted flags make each thread
                            // start at most once, even if the intro is entered again later.
                            if (online.enabled && online.signedIn && !OnlineClient.connectStarted) {
                                OnlineClient.connectStarted = true;
                                new ClientConnectThread(online).start();
                            }
                            OnlineClient syncing = client;
                            if (syncing.enabled && !OnlineClient.syncStarted) {
                                OnlineClient.syncStarted = true;
                                new ClientSyncThread(syncing).start();
                            }
                            introState++;
                        }
                        break;
                    case 2: {
                        // A negative stage in settings[16] skips the intro battle and jumps to
                        // case 40, which goes on to the title.
                        byte stage = Config.settings[16];
                        if (stage < 0) {
                            introState = 40;
                            break;
                        }
                        introBattle = true;
                        // busy is cleared only for the duration of loadCastle and set again right
                        // after, so the load runs with busy false.
                        busy = false;
                        loadCastle(stage);
                        busy = true;
                        updateUnits();
                        updateEnemies();
                        // Bit 0x40 is set on the player right after the intro battle is loaded,
                        // before the game switches to state 20.
                        this.player.flags |= 0x40;
                        state = 20;
                        break;
                    }
                    case 10:
                        if (getEnter()) {
                            transition.start(8);
                            introState = 20;
                        }
                        break;
                    case 20:
                        if (transition.isDone()) {
                            introState = 30;
                        }
                        break;
                    case 30:
                        // Case 30 has no break and falls into 40, so after the transition starts
                        // the title setup runs in the same frame.
                        transition.start(7);
                        // fall through
                    case 40:
                        firstStart = true;
                        changeScreen(1, true);
                        client.reset();
                        state = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Assets load once per entry into state 10; while loadingAssets is already set,
                // state 10 waits and does not move on.
                if (!loadingAssets) {
                    loadAssets();
                    state = 16;
                }
                break;
            case 16: {
                camera.update();
                updateUnits();
                updateEffects();
                updateEnemies();
                updateMap();
                switch (titleState) {
                    case 0:
                        titleState = 1;
                        FrameTimer.ticks = 0;
                        break;
                    case 1:
                        titleState = 2;
                        titleNextState = 2;
                        // The title cycles sprites 128 + titleAnim[2], starting at 59, which is
                        // sprite 187.
                        titleAnim[2] = 59;
                        break;
                    case 2: {
                        titleState = 20;
                        // titleAnim[1] and titleTimer[1] hold the frame counts derived from the
                        // sprite size. A 360x260 sprite gives 360 / 36 = 10 and 260 / 26 = 10.
                        int spriteId = titleAnim[2] + 128;
                        Sprite sprite = SpriteBank.get(spriteId);
                        int[] anim = titleAnim;
                        anim[0] = 0;
                        titleTimer[0] = 0;
                        anim[1] = sprite.getWidth() / 36;
                        titleTimer[1] = sprite.getHeight() / 26;
                        titleTimer[2] = 0;
                        break;
                    }
                    case 20:
                        // The animation and the skip check run only on three of every four frames,
                        // when the low two bits of frameCount are not both zero.
                        if ((frameCount & 3) != 0) {
                            int[] timer = titleTimer;
                            // Both counters run up to their limit inclusive and then reset. With a
                            // limit of 10, each animation step takes 11 counted frames, and the
                            // last step comes 11 steps after the first.
                            if (++timer[0] > timer[1]) {
                                timer[0] = 0;
                                int[] anim = titleAnim;
                                if (++anim[0] > anim[1]) {
                                    set_frame(10);
                                    titleState = 25;
                                }
                            }
                            if (getEnter() || isTouched()) {
                                titleState = 80;
                                titleNextState = 100;
                                FrameTimer.ticks = 0;
                            }
                        }
                        break;
                    case 25:
                        if (getEnter()) {
                            titleState = 80;
                            titleNextState = 100;
                            FrameTimer.ticks = 0;
                        }
                        if (!isAnimating()) {
                            int[] anim = titleAnim;
                            // titleAnim[2] steps through 59, 60 and 61. After 61 it is clamped
                            // there and the title moves on to the transition instead of looping
                            // back to case 2.
                            if (++anim[2] > 61) {
                                anim[2] = 61;
                                titleState = 80;
                                titleNextState = 100;
                            } else {
                                titleState = 2;
                            }
                        }
                        break;
                    case 30:
                        titleState = 20;
                        break;
                    // Cases 80 and 81 form a transition pair. 80 starts the fade, and 81 jumps to
                    // titleNextState only after the fade is done, resetting the tick counter for
                    // the next state.
                    case 80:
                        transition.start(13);
                        titleState++;
                        break;
                    case 81:
                        if (transition.isDone()) {
                            titleState = titleNextState;
                            FrameTimer.ticks = 0;
                        }
                        break;
                    case 100:
                        // The title waits until FrameTimer.ticks passes 1 after the transition
                        // before leaving, then focuses the camera on the general.
                        if (FrameTimer.ticks > 1) {
                            camera.focus(this.player.general);
                            onTitle = false;
                            titleState = 0;
                            sound.stopMusic();
                            done = 1;
                        }
                        break;
                    default:
                        break;
                }
                // The castle and battle are loaded only after the switch, so they load exactly
                // once, on the frame the title finishes.
                if (done == 1) {
                    loadCastle(Config.settings[15]);
                    initBattle();
                    state = 18;
                }
                break;
            }
            case 18: {
                int start;
                switch (battleState) {
                    case 0: {
                        OnlineClient online = client;
                        if (online.enabled) {
                            new ClientRefreshThread(online).start();
                        }
                        battleScrolling = false;
                        // Column 9 of the castle entry decides the opening. A positive value makes
                        // the camera scroll to the general first through state 20; zero goes
                        // straight to the opening transition in case 5.
                        if (Config.castles[castle][9] > 0) {
                            battleState = 1;
                            battleScrolling = true;
                            camera.focus(this.player.general);
                        } else {
                            battleState = 5;
                        }
                        start = 0;
                        break;
                    }
                    // Case 1 sets start to 1, which hands control to state 20 with battleScrolling
                    // still true. State 20 comes back here with battleState 16 once the scroll
                    // ends.
                    case 1:
                        battleScrolling = true;
                        start = 1;
                        break;
                    case 5:
                        transition.start(12);
                        battleState = 15;
                        openingDelay = 20;
                        start = 0;
                        break;
                    case 15:
                        if (transition.isDone()) {
                            if (skipIntro) {
                                battleState = 80;
                            } else {
                                set_frame(20);
                                // Column 1 of the castle entry selects whether the opening
                                // animation (frame 20) is waited on in case 20 or skipped straight
                                // to 80.
                                if (Config.castles[castle][1] == 0) {
                                    battleState = 80;
                                } else {
                                    battleState = 20;
                                }
                            }
                        }
                        start = 0;
                        break;
                    // Case 16 is the return point after a camera scroll. It repeats the frame-20
                    // choice from case 15 without waiting for a transition.
                    case 16:
                        set_frame(20);
                        if (Config.castles[castle][1] == 0) {
                            battleState = 80;
                        } else {
                            battleState = 20;
                        }
                        start = 0;
                        break;
                    case 20:
                        if (!isAnimating()) {
                            battleState = 80;
                        }
                        start = 0;
                        break;
                    // Both 80 and 100 reset battleState to 0, so the next entry into state 18
                    // starts the opening over.
                    case 80:
                    case 100:
                        battleState = 0;
                        start = 1;
                        break;
                    default:
                        start = 0;
                        break;
                }
                if (start == 1) {
                    currentMusic = 2;
                    sound.playMusic(2, true, false);
                    state = 20;
                }
                break;
            }
            case 20:
                if (introBattle) {
                    Unit general = this.player.general;
                    // The camera is told to move only until the general has flag 0x2000000. The
                    // scroll counts as finished once that flag is set and camera.update returns
                    // true.
                    if ((general.flags & 0x2000000) == 0) {
                        camera.moveTo(general, Config.castles[castle][9]);
                    }
                    // During the intro battle, tapping input 3 also ends the scroll and leaves
                    // through state 21 back to the intro.
                    if (((this.player.general.flags & 0x2000000) != 0 && camera.update()) || input.isTapped(3)) {
                        introBattle = false;
                        transition.start(13);
                        state = 21;
                        done = 1;
                    }
                } else if (!battleScrolling) {
                    camera.update();
                } else {
                    Unit general = this.player.general;
                    if ((general.flags & 0x2000000) == 0) {
                        camera.moveTo(general, Config.castles[castle][9]);
                    }
                    if ((this.player.general.flags & 0x2000000) != 0 && camera.update()) {
                        battleScrolling = false;
                        initBattle();
                        state = 18;
                        battleState = 16;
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
                if (transition.isDone()) {
                    state = 5;
                    introState = 20;
                }
                break;
            case 22:
                if (transition.isDone()) {
                    loadCastle(Config.settings[15]);
                    initBattle();
                    state = 18;
                    battleState = 5;
                }
                break;
            case 30:
                if (loadSaved) {
                    loadCastle(castle);
                } else {
                    loadMap(castle, 0);
                }
                initBattle();
                state = 18;
                battleState = 0;
                break;
            case 31:
                if (transition.isDone()) {
                    state = 20;
                }
                break;
            case 40:
                switch (resultState) {
                    case 0:
                        if (transition.isDone()) {
                            resultState = 50;
                            transition.start(12);
                        }
                        break;
                    case 10:
                        if (transition.isDone()) {
                            resultState = 50;
                        }
                        break;
                    case 50: {
                        resultState = 60;
                        resultRank = 0;
                        int goals = 0;
                        PlayerState current = this.player;
                        // Each goal that is met overwrites resultRank, so with one goal the rank
                        // is that of the last goal met in this order. Two or more goals give rank
                        // 5. For example, gold 6000 and 300 soldiers give goals 2 and rank 5.
                        if (current.castleCount >= 20) {
                            resultRank = 1;
                            goals = 1;
                        }
                        if (current.gold > 5000) {
                            resultRank = 2;
                            goals++;
                        }
                        if (current.soldiers > 250) {
                            resultRank = 3;
                            goals++;
                        }
                        byte[] date = current.date;
                        // The date goal needs date[2] at zero or below and date[1] under 59.
                        if (date[2] <= 0 && date[1] < 59) {
                            resultRank = 4;
                            goals++;
                        }
                        if (goals >= 2) {
                            resultRank = 5;
                        }
                        break;
                    }
                    case 60:
                        if (transition.isDone()) {
                            resultState = 65;
                            resultTimer = 60;
                        }
                        break;
                    case 65:
                        if (--resultTimer <= 0) {
                            transition.start(13);
                            resultState = 70;
                        }
                        break;
                    case 70:
                        if (transition.isDone()) {
                            showEnding();
                            state = 9999;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 70:
                if (updateEvent()) {
                    state = 20;
                }
                break;
            case 71:
                if (updateEvent()) {
                    state = 20;
                }
                break;
            case 200: {
                int finish;
                switch (eventState) {
                    case 0: {
                        Unit unit = eventUnit;
                        // With an event unit, the player follows that unit's position and the
                        // castle comes from the unit after its timer runs out. Without one, the
                        // screen fades and the castle is read from column 5 of the events table.
                        if (unit != null) {
                            PlayerState current = this.player;
                            current.posX = unit.posX;
                            current.posY = unit.posY;
                            eventState = 10;
                        } else {
                            eventState = 5;
                            transition.start(13);
                        }
                        finish = 0;
                        break;
                    }
                    case 5:
                        if (transition.isDone()) {
                            eventState = 15;
                        }
                        finish = 0;
                        break;
                    case 10: {
                        Unit unit = eventUnit;
                        // The timer is decremented on the unit itself, so the countdown lasts
                        // across frames and is shared with anything else that reads unit.timer.
                        if (--unit.timer <= 0) {
                            castle = unit.castle;
                            eventState = 80;
                        }
                        finish = 0;
                        break;
                    }
                    case 15:
                        castle = Config.events[eventIndex][5];
                        eventState = 80;
                        finish = 0;
                        break;
                    case 80:
                    case 100:
                        eventState = 0;
                        finish = 1;
                        break;
                    default:
                        finish = 0;
                        break;
                }
                if (finish == 1) {
                    PlayerState current = this.player;
                    Unit general = current.general;
                    int target = castle;
                    // The player takes the general's position and destination before the check
                    // against maxCastle. So these fields change even when no map is loaded.
                    current.castle = (short) target;
                    current.posX = general.posX;
                    current.posY = general.posY;
                    current.destX = general.destX;
                    current.destY = general.destY;
                    // A castle index at or above maxCastle loads nothing and leaves state at 200
                    // with eventState back at 0.
                    if (target >= maxCastle) {
                        break;
                    }
                    loadMap(target, 0);
                    initBattle();
                    state = 18;
                }
                break;
            }
            case 300:
                updateBattle();
                break;
            case 400: {
                messageBox.update();
                MessageBox box = messageBox;
                // The message closes only after the box sets flag 0x4000000. After that, either
                // its timer running out or the enter key returns to the field.
                if ((box.flags & 0x4000000) != 0 && (--box.timer <= 0 || getEnter())) {
                    state = 20;
                }
                break;
            }
            case 500:
                if (updateDialog()) {
                    state = 20;
                    resumeBattle();
                }
                break;
            case 600: {
                int menu = menuState;
                if (menu == 0) {
                    menuItems = 6;
                    this.lastCursor = 0;
                    this.cursor = 0;
                    menuState = 20;
                } else if (menu == 50) {
                    if (this.player.general != null) {
                        updateEquipment();
                    }
                } else if (menu == 80) {
                    menuState = 100;
                } else if (menu == 100) {
                    equipHint = 0;
                    done = 1;
                } else if (menu == 20) {
                    pressScale = 1.0F;
                    // Only the first three button ids (7, 8 and 9) are checked. The first press on
                    // a button highlights it, and a second press on the highlighted button
                    // confirms it and goes to case 21.
                    for (int button = 0; button < 3; button++) {
                        if (input.isPressed(this.buttonIds[button])) {
                            this.cursor = button;
                            int last = this.lastCursor;
                            if (button == last) {
                                menuState = 21;
                                sound.playEffect(26);
                                break;
                            }
                            if (button != last) {
                                this.lastCursor = button;
                                sound.playEffect(27);
                            }
                            break;
                        }
                    }
                } else if (menu == 21 && (pressScale += 0.08F) >= 1.2F) {
                    pressScale = 1.2F;
                    int choice = this.cursor;
                    if (choice == 0) {
                        prepareBattle();
                        this.battleMode = 3;
                        // Choice 0 starts a battle of mode 3 against a new opponent that uses the
                        // current castle and difficulty.
                        PlayerState enemy = new PlayerState();
                        opponent = enemy;
                        enemy.castle = (short) castle;
                        enemy.difficulty = difficulty;
                        battleTimer = 0;
                        state = 300;
                    } else if (choice == 1) {
                        openEquipment();
                    } else if (choice == 2) {
                        menuState = 80;
                    }
                }
                if (done == 1) {
                    state = 20;
                    resumeBattle();
                }
                break;
            }
            case 700:
                changeScreen(1, true);
                state = 10;
                break;
            case 800: {
                int ending = this.endingState;
                if (ending == 0) {
                    this.endingState = 10;
                    set_frame(32);
                } else if (ending == 10) {
                    if (!isAnimating()) {
                        this.endingState = 100;
                    }
                } else if (ending == 100) {
                    done = 1;
                }
                if (done == 1) {
                    changeScreen(1, true);
                    state = 10;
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
        equipState = 0;
        listIndex = 0;
        this.lastCursor = 0;
        this.cursor = 0;
        this.visibleRows = 6;
        // The index list is fixed at 99 entries. It must hold every item whose flags pass the
        // filter in updateEquipment.
        this.equipIndices = new int[99];
        step = 2;
        holdCount = 0;
        firstStart = false;
        int[] buttons = new int[10];
        for (int index = 0; index < 10; index++) {
            buttons[index] = this.buttonIds[index];
        }
        TouchInput.setButtons(buttons);
        int[] xs = new int[10];
        int[] ys = new int[10];
        int[] widths = new int[10];
        int[] heights = new int[10];
        // Area 0 has zero size and areas 8 and 9 are never set, so those ids keep their default
        // rects and take no touches in this layout.
        xs[0] = -Renderer.marginX;
        ys[0] = Renderer.marginY;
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
        xs[7] = Renderer.offsetX + Renderer.width - 40;
        ys[7] = Renderer.offsetY + 23;
        widths[7] = 40;
        heights[7] = 40;
        Renderer.setRects(xs, ys, widths, heights);
        // The touch areas are taken from the renderer's rects, so setRects has to run before
        // setAreas.
        TouchInput.setAreas(Renderer.rectX, Renderer.rectY, Renderer.rectW, Renderer.rectH);
        menuState = 50;
    }

    // Runs one frame of the equipment screen.
    private void updateEquipment() {
        int phase = equipState;
        if (phase == 1) {
            equipHint = 0;
            this.equipCount = 0;
            for (int index = 0; index < this.player.itemCount; index++) {
                // Only items with any of bits 0, 1, 3 or 4 (mask 0x1b) in their flags field are
                // listed.
                if ((this.player.items[index][1] & 0x1b) != 0) {
                    this.equipIndices[this.equipCount] = index;
                    this.equipCount++;
                }
            }
            // Each stats row holds: [0] level, [1] points assigned, [2] points remaining, [3] the
            // computed base value, [4] the level cap from the unit type, [5] a copy of [1], [6]
            // the starting value of [1], which is the floor, and [7] the starting value of [2],
            // which is the ceiling.
            equipStats = new int[this.player.itemCount][8];
            for (int index = 0; index < this.player.itemCount; index++) {
                int[] item = this.player.items[index];
                short base = Config.unitTypes[item[0]][5];
                int[] stats = equipStats[index];
                int level = stats[0] = item[3];
                stats[1] = stats[6] = item[4];
                computeStats(statBuffer, base, level);
                stats = equipStats[index];
                // An item that already has points keeps its saved remaining value in item[5]. A
                // fresh item starts from the computed value in statBuffer[2].
                if (stats[1] > 0) {
                    stats[2] = stats[7] = this.player.items[index][5];
                } else {
                    stats[2] = stats[7] = statBuffer[2];
                }
                stats[3] = statBuffer[2];
                stats[4] = Config.unitTypes[this.player.items[index][0]][4];
                stats[5] = 0;
            }
            pointsLeft = this.player.points;
            this.cursor = 0;
            int count = this.equipCount;
            // At most five rows are shown. Fewer items show exactly that many rows, down to zero.
            if (count > 4) {
                this.visibleRows = 5;
            } else {
                this.visibleRows = count;
            }
            listScroll[3] = 0;
            equipState = 2;
        } else if (phase == 2) {
            // With no listed items, a message box sized to the text width plus 48 is shown, and
            // phase 20 waits for it to close.
            if (this.equipCount > 0) {
                selectEquipment();
            } else {
                textBuffer.delete(0, 32);
                textBuffer.append("\u6c92\u6709\u4efb\u4f55\u88dd\u5099");
                MessageBox box = messageBox;
                String text = textBuffer.toString();
                String measured = textBuffer.toString();
                box.show(text, 0, Renderer.textWidth(measured) + 48, 72, 0L, 6);
                messageIndex = 0;
                equipState = 20;
            }
        } else if (phase == 15) {
            if (confirmDialog(0)) {
                equipState = 16;
            }
        } else if (phase == 16) {
            equipHint = 0;
            // The edited stats are written back to the items only when equipCancelled is 0. The
            // equipment is still applied and the field resumed either way.
            if (equipCancelled == 0) {
                for (int index = 0; index < this.player.itemCount; index++) {
                    int[] item = this.player.items[index];
                    short base = Config.unitTypes[item[0]][5];
                    int[] stats = equipStats[index];
                    item[3] = stats[0];
                    item[4] = stats[1];
                    item[5] = stats[2];
                }
                this.player.points = pointsLeft;
            }
            applyEquipment();
            changeScreen(8, false);
            state = 20;
            resumeBattle();
        } else if (phase == 20 && (messageBox.flags & 0x4000000) != 0 && getEnter()) {
            messageBox.close();
            applyEquipment();
            changeScreen(8, false);
            state = 20;
            resumeBattle();
        }
    }

    // Handles row selection and point distribution on the equipment list.
    private void selectEquipment() {
        for (int button = 2; button < 6; button++) {
            if (input.isPressed(this.buttonIds[button])) {
                int count = this.equipCount;
                // Row buttons (ids 9 to 12) pick rows 0 to 3. With fewer than four items, only
                // rows below the item count are accepted; with 2 items, only the first two buttons
                // respond.
                if (count >= 4 || button - 2 <= count - 1) {
                    this.cursor = button - 2;
                    sound.playEffect(29);
                    break;
                }
            }
        }
        // Button 13 opens the help and sets equipState to 14. equipCancelled is cleared both
        // before and after openEquipHelp runs.
        if (input.isPressed(13)) {
            equipCancelled = 0;
            equipState = 14;
            equipHint = 1;
            openEquipHelp();
            equipCancelled = 0;
            sound.playEffect(18);
        } else if (this.equipCount >= 4) {
            // With four or more items the row index is offset by the scroll position in
            // listScroll[3]. With fewer, the cursor indexes the list directly, and only while the
            // scroll is 0.
            int itemIndex = this.equipIndices[this.cursor + listScroll[3]];
            if (pointsLeft > 0) {
                updateStep();
                // Id 8 adds points and id 7 removes them. Adding stops once the level in [0]
                // reaches the cap in [4].
                if (input.isHeld(8)) {
                    int[] stats = equipStats[itemIndex];
                    if (stats[0] < stats[4]) {
                        sound.playEffect(25);
                        int points = pointsLeft;
                        // The step is cut to the points left, so pointsLeft never goes below zero.
                        // The shorter branch below also cuts it to the remaining value in [2].
                        if (points < step) {
                            step = points;
                        }
                        int amount = step;
                        pointsLeft = points - amount;
                        int[] entry = equipStats[itemIndex];
                        entry[1] += amount;
                        int remaining = entry[2] -= amount;
                        entry[5] = equipStats[itemIndex][1];
                        // When the remaining value reaches zero, the blink counters reset and the
                        // screen moves to phase 5 here, or to phase 4 in the short-list branch.
                        if (remaining <= 0) {
                            blinkTimer = 0;
                            blinkIndex = 0;
                            equipState = 5;
                        }
                    }
                }
            }
            if (input.isHeld(7)) {
                int[] stats = equipStats[itemIndex];
                if (stats[1] > 0 && stats[0] < stats[4]) {
                    sound.playEffect(25);
                    lowerStat(equipStats[itemIndex]);
                }
            }
        } else if (listScroll[3] == 0) {
            int itemIndex = this.equipIndices[this.cursor];
            if (pointsLeft > 0) {
                updateStep();
                if (input.isHeld(8)) {
                    int[] stats = equipStats[itemIndex];
                    if (stats[0] < stats[4]) {
                        int points = pointsLeft;
                        if (points < step) {
                            step = points;
                        }
                        int remaining = stats[2];
                        if (remaining < step) {
                            step = remaining;
                        }
                        int amount = step;
                        pointsLeft = points - amount;
                        int raised = stats[1] += amount;
                        int left = stats[2] = remaining - amount;
                        stats[5] = raised;
                        if (left <= 0) {
                            blinkTimer = 0;
                            blinkIndex = 0;
                            equipState = 4;
                            equipHint = 1;
                        }
                    }
                }
            }
            if (input.isHeld(7)) {
                int[] stats = equipStats[itemIndex];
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
        if (!input.isHeld(7) && !input.isHeld(8)) {
            holdCount = 0;
            step = 2;
        } else if (++holdCount > 3) {
            holdCount = 0;
            step += 10;
        }
    }

    // Takes points back from an entry, never below its starting value.
    private void lowerStat(int[] entry) {
        int current = entry[1];
        int lowered = current - step;
        int minimum = entry[6];
        // The assigned value never drops below its starting value in [6]. With [1] at 10, a step
        // of 12 and a floor of 4, the step becomes 6 and [1] becomes 4.
        if (lowered <= minimum) {
            step = current - minimum;
            entry[1] = minimum;
        } else {
            entry[1] = lowered;
            if (lowered <= minimum) {
                step = minimum - lowered;
                entry[1] = minimum;
            }
        }
        int amount = step;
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
            pointsLeft += amount;
        }
    }
}
