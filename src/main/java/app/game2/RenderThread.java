/*
 * Runs the game loop on a thread of its own, one pass at a time until GameView.drawSuspended
 * becomes true. Each pass first stamps a shared time into FrameTimer and keeps both a tick counter
 * and a per-second pass count. Then, only while Renderer.initialized is false and the view reports
 * mode 2, it copies touch button state into numbered keys, handles input either through the menu
 * and sequence states (when the view is busy) or through the in-game player control, and ends with
 * update and drawFrame on the view. The state it works on lives in static fields of GameView,
 * FrameTimer, Renderer and TouchInput and in fields of the view, so the order of steps inside a
 * pass matters. Each pass is padded with a sleep so it lasts at least 62 ms.
 */
package app.game2;

import app.game.FrameTimer;
import app.game.Renderer;
import app.game.TouchInput;
import app.util.TextBuilder;

/**
 * A Thread subclass whose run method is the whole loop. Constructing it does not start it, so the
 * caller has to call start. It stops only when GameView.drawSuspended is seen true at the top of a
 * pass, after the current pass, sleep included, has finished.
 */
public final class RenderThread extends Thread {
    /**
     * The view whose instance fields (menuState, gameMode, zoom, player and the rest) the loop
     * reads and writes every pass; it is fixed when the thread is built and is the only
     * per-instance state the thread holds.
     */
    public final GameView game;

    /**
     * Only stores the view; no timer, input or static state is touched until run executes on the
     * new thread.
     */
    public RenderThread(GameView view) {
        this.game = view;
    }

    @Override
    public final void run() {
        // Logs the suspend flag on entry; when it is already true the while test fails at once and
        // the thread ends right after this message without a single pass.
        System.out.println(TextBuilder.start("thread run:").append(GameView.drawSuspended).toString());
        while (!GameView.drawSuspended) {
            // Taken before any work, so the sleep at the end of the pass pads the whole pass
            // (input, update and drawing included) and not just the drawing.
            long loopStart = System.currentTimeMillis();
            // The instance timer for the per-second count; the static FrameTimer fields below form
            // a separate counter advanced in the same pass.
            FrameTimer ft = GameView.gameTimer;
            long now = System.currentTimeMillis();
            // Shared "now" for this pass; later steps read FrameTimer.currentTime rather than the
            // clock, so all of them see one consistent time.
            FrameTimer.currentTime = now;
            // frameCount advances at most once per pass, when strictly more than tickRate ms have
            // gone by since savedTime, and savedTime then jumps to now. For example, with tickRate
            // 50, savedTime 1000 and now 1062, 62 > 50, so frameCount goes up by one and savedTime
            // becomes 1062; with now 1040 nothing changes.
            if (now - FrameTimer.savedTime > FrameTimer.tickRate) {
                FrameTimer.frameCount++;
                FrameTimer.savedTime = now;
            }
            // Counts passes in the current one-second window; it is copied out and zeroed only
            // when the window closes below.
            ft.currentFrame++;
            long timeDiff = now - ft.timestamp;
            // Once a second has passed, the count for that window is published in totalFrames and
            // the window restarts. For example, 16 passes in 1000 ms gives totalFrames = 16.
            if (timeDiff >= 1000) {
                ft.totalFrames = ft.currentFrame;
                ft.currentFrame = 0;
                // The window restarts at this pass's time, so overshoot is not carried: a window
                // closing at 1060 ms still publishes its count, and the next window starts
                // counting from this pass.
                ft.timestamp = now;
            }

            // The rest of the pass, update and drawFrame included, runs only while
            // Renderer.initialized is false and getMode() returns 2. In any other case a pass only
            // advances the timers and sleeps.
            if (!Renderer.initialized && game.getMode() == 2) {
                // Runs before the button scan, so whatever it clears is done before this pass
                // writes new key states.
                GameView.keyState.clearPendingReleases();

                TouchInput ki = GameView.keyState;
                // The same time stamped into FrameTimer.currentTime above, so every key update in
                // this pass carries the same time as the frame counters.
                long now2 = FrameTimer.currentTime;
                // Each call writes whether touch button buttonCodes[i] has a pending action into
                // logical key i + 7. buttonCodes therefore needs at least seventeen entries, or
                // the last call throws.
                ki.updateKeyState(now2, 7, ki.isActionPending(TouchInput.buttonCodes[0]));
                ki.updateKeyState(now2, 8, ki.isActionPending(TouchInput.buttonCodes[1]));
                ki.updateKeyState(now2, 9, ki.isActionPending(TouchInput.buttonCodes[2]));
                ki.updateKeyState(now2, 10, ki.isActionPending(TouchInput.buttonCodes[3]));
                ki.updateKeyState(now2, 11, ki.isActionPending(TouchInput.buttonCodes[4]));
                ki.updateKeyState(now2, 12, ki.isActionPending(TouchInput.buttonCodes[5]));
                ki.updateKeyState(now2, 13, ki.isActionPending(TouchInput.buttonCodes[6]));
                ki.updateKeyState(now2, 14, ki.isActionPending(TouchInput.buttonCodes[7]));
                ki.updateKeyState(now2, 15, ki.isActionPending(TouchInput.buttonCodes[8]));
                ki.updateKeyState(now2, 16, ki.isActionPending(TouchInput.buttonCodes[9]));
                // Here the pattern breaks: index 10 feeds key 18 and index 11 feeds key 17. Key
                // 17, together with key 23, is one of the two keys that request the pause during
                // play.
                ki.updateKeyState(now2, 18, ki.isActionPending(TouchInput.buttonCodes[10]));
                ki.updateKeyState(now2, 17, ki.isActionPending(TouchInput.buttonCodes[11]));
                ki.updateKeyState(now2, 19, ki.isActionPending(TouchInput.buttonCodes[12]));
                ki.updateKeyState(now2, 20, ki.isActionPending(TouchInput.buttonCodes[13]));
                ki.updateKeyState(now2, 21, ki.isActionPending(TouchInput.buttonCodes[14]));
                ki.updateKeyState(now2, 22, ki.isActionPending(TouchInput.buttonCodes[15]));
                ki.updateKeyState(now2, 23, ki.isActionPending(TouchInput.buttonCodes[16]));

                // Every break frameLogic leaves the input handling early but still lands on update
                // and drawFrame below, so an early exit never skips a frame.
                frameLogic:
                {
                    // While busy, menuState works as a menu and sequence state; otherwise the
                    // in-game path below runs.
                    if (game.busy) {
                        // A snapshot for the input block only. The switch after it reads
                        // game.menuState again, so a state set during input (for example 80 from
                        // the title) is acted on in the same pass.
                        int state = game.menuState;
                        // break menuInput jumps straight to that switch on menuState, skipping the
                        // zoom confirm.
                        menuInput:
                        {
                            // States 0, 60, 75 and 90 take no input here, and 40 and 50 have their
                            // own branches. Every other state falls into the row selection and
                            // zoom confirm path.
                            if (state != 0 && state != 60 && state != 75 && state != 90) {
                                // State 40 runs the puzzle while animCounter is 0; once
                                // animCounter is non-zero it stops updating the puzzle and waits
                                // on the message box flag instead.
                                if (state == 40) {
                                    if (game.animCounter == 0) {
                                        // Nothing changes on passes where updatePuzzle returns
                                        // false. When it returns true, battleOver decides between
                                        // moving to the next stage entry and setting animCounter
                                        // to 1.
                                        if (game.updatePuzzle()) {
                                            if (game.battleOver) {
                                                GameDataLoader data = GameView.stageData;
                                                // index is raised before the compare. With miniCount
                                                // 3, an index of 1 becomes 2, so the next puzzle
                                                // starts with battleOver cleared and puzzleState 0.
                                                // An index of 2 becomes 3, which is not below 3, so
                                                // the completion box opens.
                                                if (++data.index >= data.miniCount) {
                                                    DialogBox box = GameView.messageBox;
                                                    // The box width is the measured width of the same
                                                    // text plus 48, and the height is 72. Setting
                                                    // animCounter to 1 right after moves the following
                                                    // passes into the wait for the box flag.
                                                    box.setup("\u9f8d\u73e0\u904a\u6232\u5df2\u5b8c\u6210!", 0,
                                                            Renderer.measureText("\u9f8d\u73e0\u904a\u6232\u5df2\u5b8c\u6210!") + 48,
                                                            72, 0L, 8198);
                                                    game.animCounter = 1;
                                                } else {
                                                    game.battleOver = false;
                                                    game.puzzleActive = true;
                                                    game.puzzleState = 0;
                                                }
                                            } else {
                                                // Here animCounter goes to 1 without this branch
                                                // opening a box, so following passes also only watch
                                                // messageBox.flags.
                                                game.animCounter = 1;
                                            }
                                        }
                                    } else if ((GameView.messageBox.flags & 0x1000000) != 0) {
                                        // The exit from state 40 clears the game state and
                                        // requests state 1 with gameMode 10, the same exit used by
                                        // states 71 and 75 and by a finished state 90.
                                        game.clearGameState();
                                        game.setState(1, true);
                                        game.gameMode = 10;
                                    }
                                } else if (state == 50) {
                                    // In state 50, key 5 has to stay held for pageCount passes in
                                    // a row; the counter is reset after it fires. It is not reset
                                    // when the key is released.
                                    if (GameView.keyState.hasAnyTrigger(5) && ++GameView.pageIndex >= GameView.pageCount) {
                                        // Restarting pageIndex at 0 means a later return to state
                                        // 50 again needs pageCount triggered passes.
                                        GameView.pageIndex = 0;
                                        // At the title, phase is reset, music 0 starts and the
                                        // help layout is rebuilt before the menu state is entered.
                                        if (game.atTitle) {
                                            GameView.phase = 0;
                                            GameView.soundPlayer.playMusicInternal(0, true, false);
                                            game.buildHelpLayout();
                                        }
                                        // menuState becomes 20 even away from the title, so the menu
                                        // is entered either way.
                                        game.menuState = 20;
                                    }
                                } else {
                                    // At the title only state 20 scans the row keys. Away from the
                                    // title no keys are scanned here, and only the zoom confirm
                                    // below runs.
                                    if (game.atTitle) {
                                        // At the title, states above 20 (but not 40 or 50) skip
                                        // the key scan and the zoom confirm below.
                                        if (state > 20) {
                                            // This also keeps states such as 21, 80 or 85 from
                                            // running the zoom confirm while at the title.
                                            break menuInput;
                                        }
                                        if (state == 20) {
                                            // keyCodes[0] to keyCodes[3] are checked in order and
                                            // the loop stops at the first just-pressed key, so
                                            // when two are pressed together the lower row wins.
                                            // keyCodes must hold at least four entries.
                                            for (int i = 0; i < 4; i++) {
                                                if (GameView.keyState.isJustPressed(game.keyCodes[i])) {
                                                    game.selectedRow = i;
                                                    // Pressing the key of the row already held in
                                                    // attackCount starts the confirm by setting zoom to
                                                    // 1.05 and playing effect 26. For example, with
                                                    // attackCount 2, pressing key 2 starts the confirm,
                                                    // while pressing key 1 instead moves the choice.
                                                    if (i == game.attackCount) {
                                                        game.zoom = 1.05f;
                                                        GameView.soundPlayer.playEffect(26);
                                                    }

                                                    // selectedRow was just set to i, so this is the
                                                    // opposite of the test above, and exactly one of
                                                    // effects 26 and 27 plays per press.
                                                    if (game.selectedRow != game.attackCount) {
                                                        game.attackCount = game.selectedRow;
                                                        GameView.soundPlayer.playEffect(27);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // The selection grows until it reaches full size, which confirms it
                                    boolean needsParseSetup;
                                    // Zoom grows only once a press has set it above 1.0; at
                                    // exactly 1.0 nothing happens. By short-circuit, the
                                    // assignment inside the test runs only after zoom > 1.0 holds.
                                    float zoom = game.zoom;
                                    // Each pass adds 0.05, and the value is clamped to 1.2 when
                                    // reached. From 1.05 the confirm fires after about three
                                    // passes (1.10, 1.15, 1.20), or one more if float rounding
                                    // leaves the sum just under 1.2.
                                    if (zoom > 1.0f && (game.zoom = zoom + 0.05f) >= 1.2f) {
                                        game.zoom = 1.2f;
                                        needsParseSetup = true;
                                    } else {
                                        needsParseSetup = false;
                                    }
                                    if (needsParseSetup) {
                                        // paused is set on every confirm, at the title and away
                                        // from it alike.
                                        game.paused = true;
                                        if (game.atTitle) {
                                            // The table maps each row to the same number, so
                                            // choice equals selectedRow. Rows 4 to 6 match no case
                                            // and change nothing more, and a row outside 0 to 6
                                            // throws.
                                            int choice = new int[]{0, 1, 2, 3, 4, 5, 6}[game.selectedRow];
                                            switch (choice) {
                                                // State 80 is handled by the switch later in this
                                                // same pass, which starts transition mode 13 and
                                                // moves on to 81.
                                                case 0:
                                                    game.checkNetwork(1);
                                                    game.menuState = 80;
                                                    game.initVolume();
                                                    break;
                                                // Zoom goes back to 1.0 here. State 21 matches no
                                                // case in the switch and, at the title, skips input,
                                                // so this loop leaves it as it is.
                                                case 1:
                                                    game.checkNetwork(1);
                                                    game.helpPage = 1;
                                                    game.menuState = 21;
                                                    game.bulletY = 1;
                                                    game.zoom = 1.0f;
                                                    break;
                                                case 2:
                                                    // State 75 takes no input here; the switch calls
                                                    // updateMenuState every pass until it returns true.
                                                    game.openSettings();
                                                    game.menuState = 75;
                                                    break;
                                                // Sets up a two-button touch layout for state 90.
                                                // The extra key codes are 7 and 8. Slot 1 sits near
                                                // the lower left and slot 2 near the lower right of
                                                // the view, both 101 by 45; slot 0 is at a negative
                                                // x with zero size, and slots 3 to 10 are left at
                                                // zero.
                                                case 3:
                                                    game.animFrame2 = 0;
                                                    game.zoom = 1.0f;
                                                    game.needRedraw = false;
                                                    int[] extraKeys = new int[10];
                                                    extraKeys[0] = 7;
                                                    extraKeys[1] = 8;
                                                    TouchInput.setExtraKeyCodes(extraKeys);
                                                    int[] x = new int[11];
                                                    int[] y = new int[11];
                                                    int[] w = new int[11];
                                                    int[] h = new int[11];
                                                    x[0] = -Renderer.logicalWidth;
                                                    y[0] = Renderer.logicalHeight;
                                                    h[0] = 0;
                                                    w[0] = 0;
                                                    // Slot 1 sits at x = offsetX + 91 and y = offsetY +
                                                    // viewHeight - 47. For example, offsetX 0, offsetY 0
                                                    // and viewHeight 320 give (91, 273).
                                                    x[1] = Renderer.offsetX + 90 + 1;
                                                    y[1] = Renderer.offsetY + Renderer.viewHeight - 46 - 1;
                                                    w[1] = 101;
                                                    h[1] = 45;
                                                    // Slot 2 mirrors slot 1 from the right edge at
                                                    // offsetX + viewWidth - 91, with the same y; with
                                                    // viewWidth 480 that is x 389.
                                                    x[2] = Renderer.offsetX + Renderer.viewWidth - 90 - 1;
                                                    y[2] = y[1];
                                                    w[2] = 101;
                                                    h[2] = 45;
                                                    Renderer.setSlots(x, y, w, h);
                                                    // TouchInput gets the arrays Renderer holds after
                                                    // setSlots rather than the local ones, so the touch
                                                    // regions follow whatever setSlots stored.
                                                    int[] rx = Renderer.slotX;
                                                    int[] ry = Renderer.slotY;
                                                    int[] rw = Renderer.slotWidth;
                                                    int[] rh = Renderer.slotHeight;
                                                    TouchInput.setRegions(rx, ry, rw, rh);
                                                    game.menuState = 90;
                                                    break;
                                            }
                                        } else {
                                            // Away from the title only rows 0 to 2 do anything
                                            // more. Row 0 requests state 8, row 1 opens state 50
                                            // with message 5 as statusText, and row 2 takes the
                                            // common exit to state 1 with gameMode 10.
                                            switch (game.selectedRow) {
                                                case 0:
                                                    game.checkNetwork(1);
                                                    game.setState(8, false);
                                                    game.helpPage = 0;
                                                    break;
                                                case 1:
                                                    game.checkNetwork(1);
                                                    // State 50 then waits until key 5 has triggered on
                                                    // pageCount passes before going back to 20.
                                                    game.keyHeld = 1;
                                                    game.menuState = 50;
                                                    game.animCounter = 1;
                                                    game.statusText = DialogBox.readMessage(5);
                                                    break;
                                                case 2:
                                                    game.setState(1, true);
                                                    game.gameMode = 10;
                                                    game.helpPage = 0;
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Runs after the input block on the value it may just have changed, so
                        // timed steps and transitions begin in the pass that chose them.
                        switch (game.menuState) {
                            // State 0 only moves on to 20, so the row selection starts from the
                            // next pass.
                            case 0:
                                game.menuState = 20;
                                break;
                            // State 70 sets a delay of 10 once and moves to 71, which waits while
                            // consumeDelay returns true. On false it clears the game state and
                            // takes the exit to state 1.
                            case 70:
                                game.setDelay(10);
                                game.menuState = 71;
                                break;
                            case 71:
                                if (!game.consumeDelay()) {
                                    game.clearGameState();
                                    game.setState(1, true);
                                    game.gameMode = 10;
                                }
                                break;
                            case 75:
                                if (game.updateMenuState()) {
                                    game.setState(1, true);
                                    game.gameMode = 10;
                                }
                                break;
                            // States 80 and 83 start transition mode 13 and move to 81 and 84,
                            // which update the transition every pass. When update returns true,
                            // running is cleared and state 85 follows.
                            case 80:
                                game.transition.setMode(13);
                                game.menuState = 81;
                                break;
                            case 81:
                                boolean menuDone = game.transition.update();
                                if (menuDone) {
                                    game.running = false;
                                    game.menuState = 85;
                                }
                                break;
                            // The sub-steps live in animFrame2. Step 0 sets a delay of 3 and goes
                            // to 10. Step 10 waits for the delay and for key 8, one of the two
                            // codes given to setExtraKeyCodes. Step 11 plays a short zoom pulse,
                            // and step 100 finishes.
                            case 90:
                                boolean finished = false;
                                switch (game.animFrame2) {
                                    case 0:
                                        game.setDelay(3);
                                        game.animFrame2 = 10;
                                        break;
                                    case 10:
                                        // The key is tested only once consumeDelay returns false,
                                        // so presses during the delay are not taken.
                                        if (!game.consumeDelay() && GameView.keyState.isJustPressed(8)) {
                                            game.choice2 = 1;
                                            game.zoom = 1.0f;
                                            game.animFrame2 = 11;
                                            GameView.soundPlayer.playEffect(26);
                                        }
                                        break;
                                    case 11:
                                        // From 1.0 the pulse goes 1.05, then 1.10, so it lasts
                                        // about two passes before zoom goes back to 1.0.
                                        game.zoom += 0.05f;
                                        if (game.zoom >= 1.1f) {
                                            game.zoom = 1.0f;
                                            // The way into 11 shown here sets choice2 to 1, so
                                            // this path goes to 100 and ends on the next pass.
                                            if (game.choice2 == 1) {
                                                game.animFrame2 = 100;
                                            } else {
                                                game.animFrame2 = 20;
                                                game.setDelay(30);
                                            }
                                        }
                                        break;
                                    case 20:
                                        // Finishes when the delay set by setDelay(30) has run
                                        // out.
                                        finished = !game.consumeDelay();
                                        break;
                                    case 100:
                                        finished = true;
                                        break;
                                }

                                // Finishing takes the same exit as states 40, 71 and 75: state 1
                                // with gameMode 10.
                                if (finished) {
                                    game.setState(1, true);
                                    game.gameMode = 10;
                                }
                                break;
                            case 83:
                                game.transition.setMode(13);
                                game.menuState = 84;
                                break;
                            case 84:
                                boolean unloadFlag = game.transition.update();
                                if (unloadFlag) {
                                    game.running = false;
                                    game.menuState = 85;
                                }
                                break;
                            // loadLevel(0) runs on every pass in state 85 and menuState stays 85.
                            // Play (state 8) is requested only on a pass where running is true
                            // after the load, and running was cleared on the way into 85.
                            case 85:
                                game.loadLevel(0);
                                if (game.running) {
                                    game.setState(8, false);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (!GameView.paused2) {
                        // In game, gameMode is used as the mode: 20 is play and 2000 is the two-way
                        // prompt. Any other non-zero value does nothing here.
                        int mode = game.gameMode;
                        // gameMode 0 and other unhandled values do no input work; update and
                        // drawFrame still run.
                        if (mode != 0) {
                            if (mode == 20) {
                                // The pause is built one pass after the request: the pause key
                                // sets optionCount to 20. On the next pass the counters are reset,
                                // lives is set to 4, partyInfo[0..3] is zeroed, activeUnits is
                                // replaced by a fresh array of 99, tracker.type is set to 104, and
                                // gameMode moves to 500, which this loop does not handle.
                                if (game.optionCount == 20) {
                                    game.optionCount = 0;
                                    game.partyMenuState = 0;
                                    game.animStep = 0;
                                    game.selectedRow = 0;
                                    game.lives = 4;

                                    for (int i = 0; i < 4; i++) {
                                        game.partyInfo[i] = 0;
                                    }

                                    game.activeUnits = new int[99];
                                    game.tracker.type = 104;

                                    game.buildPauseLayout();
                                    game.zoom = 1.0f;
                                    game.gameMode = 500;
                                } else {
                                    // Keys 23 and 17 only record the request and play effect 26;
                                    // the rest of the player handling still runs in this pass.
                                    if (GameView.keyState.isJustPressed(23) || GameView.keyState.isJustPressed(17)) {
                                        // The pause request is ignored while bit 0x1000000 of the
                                        // player's typeFlags is set.
                                        if ((game.player.playerActor.typeFlags & 0x1000000) != 0) {
                                            break frameLogic;
                                        }
                                        GameView.soundPlayer.playEffect(26);
                                        game.optionCount = 20;
                                    }

                                    SaveData player = game.player;
                                    ProgressData player3 = player.playerActor;
                                    // settingBytes[11] equal to 1 switches to free movement, where
                                    // settingBytes[10] is the step per pass. For example, a step
                                    // of 8 with key 22 held adds 8 to posX each pass.
                                    byte[] r = GameDataLoader.settingBytes;
                                    int debugFlag = r[11];
                                    if (debugFlag == 1) {
                                        // Free movement of the player with the direction keys
                                        if (GameView.keyState.isDown(22)) {
                                            // Only one direction moves per pass, tried in the
                                            // order 22, 21, 19, 20, so diagonal input moves along
                                            // the first held key.
                                            game.player.playerActor.posX += r[10];
                                        } else if (GameView.keyState.isDown(21)) {
                                            game.player.playerActor.posX -= r[10];
                                        } else if (GameView.keyState.isDown(19)) {
                                            game.player.playerActor.posY -= r[10];
                                        } else if (GameView.keyState.isDown(20)) {
                                            game.player.playerActor.posY += r[10];
                                        }
                                        // Both the main and the spare tile map follow the new
                                        // position, so their cameras stay in step.
                                        TileMap cam = game.tileMap;
                                        ProgressData playerPtr = game.player.playerActor;
                                        cam.updateCamera(playerPtr.posX, playerPtr.posY);
                                        TileMap camTile = game.spareTileMap;
                                        ProgressData playerPtr2 = game.player.playerActor;
                                        camTile.updateCamera(playerPtr2.posX, playerPtr2.posY);
                                    } else {
                                        // flags is a snapshot from before this pass changes
                                        // anything. The hanging, 0x8000000, 0x10000 and 0x800000
                                        // tests use it, while later steps re-read stateFlags where
                                        // a change made this pass must count.
                                        int flags = player3.stateFlags;
                                        // Bit 0x40000000 of stateFlags means hanging. actionCounter counts
                                        // the passes spent hanging, capped at 6, and is 0
                                        // otherwise.
                                        int hanging = flags & 0x40000000;
                                        if (hanging != 0) {
                                            // For example, the fourth pass in a row spent hanging
                                            // gives 4, and from the sixth on the counter stays at
                                            // 6.
                                            if (++player.actionCounter > 6) {
                                                player.actionCounter = 6;
                                            }
                                        } else {
                                            player.actionCounter = 0;
                                        }

                                        // Bit 0x8000000 skips all player input this pass, and
                                        // 0x10000 limits input to the repeat check below. With
                                        // neither set, the full control path runs.
                                        if ((flags & 0x8000000) == 0) {
                                            if ((flags & 0x10000) != 0) {
                                                byte combo = player3.turnCount;
                                                // While 0x10000 is set, input is taken only while
                                                // turnCount is less than animOffset; tick counts passes
                                                // once turnCount is positive.
                                                if (combo < player3.animOffset) {
                                                    // Passes are counted only once turnCount is
                                                    // positive; with turnCount 0, tick is left as it is.
                                                    if (combo > 0) {
                                                        player3.tick++;
                                                    }
                                                    // A repeat trigger with argument 3 on key 12 or 23
                                                    // hands action 10 to handleKey.
                                                    if (GameView.keyState.isRepeatTriggered(12, 3)
                                                            || GameView.keyState.isRepeatTriggered(23, 3)
                                                            || GameView.keyState.isRepeatTriggered(23, 3)
                                                            || GameView.keyState.isRepeatTriggered(23, 3)) {
                                                        game.handleKey(player3, 10);
                                                    }
                                                }
                                            } else {
                                                // Outside the 0x10000 state, tick and turnCount are
                                                // cleared on every pass.
                                                player3.tick = 0;
                                                player3.turnCount = 0;
                                                // Input goes on only when 0x800000 is clear in the
                                                // snapshot and bit 0x1000000 of typeFlags is clear,
                                                // the same bit that blocks the pause.
                                                if ((flags & 0x800000) == 0 && (player3.typeFlags & 0x1000000) == 0) {
                                                    if (hanging != 0) {
                                                        // While hanging, key 7 sets 0x8000000 and clears the
                                                        // hanging bit, so from the next pass player input is
                                                        // skipped by the 0x8000000 test; it then hands
                                                        // action 11 to handleKey and ends the input for this
                                                        // pass.
                                                        if (GameView.keyState.isJustPressed(7)) {
                                                            player3.stateFlags = (player3.stateFlags | 0x8000000) & 0xbfffffff;
                                                            game.handleKey(player3, 11);
                                                            break frameLogic;
                                                        }
                                                        // Any of these eight keys leaves the hang. If the
                                                        // tile frameHeight + 8 above posY is positive, the
                                                        // input for this pass ends instead.
                                                        if (GameView.keyState.isPressStart(21)
                                                                || GameView.keyState.isPressStart(22)
                                                                || GameView.keyState.isPressStart(19)
                                                                || GameView.keyState.isPressStart(8)
                                                                || GameView.keyState.isPressStart(10)
                                                                || GameView.keyState.isPressStart(11)
                                                                || GameView.keyState.isPressStart(13)
                                                                || GameView.keyState.isPressStart(9)) {
                                                            if (game.tileMap.getTile(player3.posX, player3.posY - player3.animState.frameHeight - 8) > 0) {
                                                                break frameLogic;
                                                            }
                                                            // The sequence is 0 or 1 by the low bit of facing,
                                                            // and the hanging bit is already clear when the
                                                            // script runs.
                                                            player3.animState.sequence = (player3.facing & 1) + 0;
                                                            player3.stateFlags &= 0xbfffffff;
                                                            ScriptRunner.interpret(player3.animState, player3);
                                                        }
                                                        // Keys 20 or 15 on a tile of value 2 under posY drop
                                                        // through it: the player moves 2 down,
                                                        // passThroughCount is set to 2, fallSpeed is reset,
                                                        // and status bit 0x4000000 is set.
                                                        if ((GameView.keyState.isPressStart(20) || GameView.keyState.isPressStart(15))
                                                                && game.tileMap.getTile(player3.posX, player3.posY) == 2) {
                                                            player3.fallSpeed = 0;
                                                            player3.posY += 2;
                                                            game.player.passThroughCount = 2;
                                                            player3.statusFlags |= 0x4000000;
                                                            player3.animState.sequence = player3.facing + 36;
                                                            // & binds tighter than |, so this is (stateFlags &
                                                            // 0xbfffffff) | 0x420000: hanging is cleared and
                                                            // bits 0x400000 and 0x20000 are set.
                                                            player3.stateFlags = 0xbfffffff & player3.stateFlags | 0x420000;
                                                            ScriptRunner.execute(player3.animState);
                                                        }
                                                    }

                                                    int idleFlags = player3.stateFlags;
                                                    // The idle block runs only when none of 0x40000000,
                                                    // 0x10000000, 0x400000, 0x40000 and 0x20000 is set,
                                                    // and it clears 0x80000 and 0x10000 first. For
                                                    // example, stateFlags 0x80004 gives 0 under the mask
                                                    // and becomes 0x4.
                                                    if ((idleFlags & 0x50460000) == 0) {
                                                        player3.stateFlags = idleFlags & ~0x90000;
                                                        // Keys 20 or 15 start hanging with sequence facing +
                                                        // 24 and actionCounter at 0, so the counter above
                                                        // reads 1 on the next pass.
                                                        if (GameView.keyState.isPressStart(20) || GameView.keyState.isPressStart(15)) {
                                                            player3.animState.sequence = player3.facing + 24;
                                                            player3.stateFlags |= 0x40000000;
                                                            game.player.actionCounter = 0;
                                                            ScriptRunner.interpret(player3.animState, player3);
                                                            break frameLogic;
                                                        }
                                                        // Key 7 uses the item in charmIndex: the level data
                                                        // decides cost and power, and nothing happens when
                                                        // energy is below the cost.
                                                        if (GameView.keyState.isJustPressed(7)) {
                                                            SaveData jikki = game.player;
                                                            int slot = jikki.charmIndex;
                                                            // A negative charmIndex means no item is selected, and
                                                            // the use is skipped.
                                                            if (slot < 0) {
                                                                break frameLogic;
                                                            }
                                                            // findLevelData fills the five-entry array from
                                                            // itemData[charmId][5] and entry 3 of
                                                            // items[charmIndex]; only entries 3 and 4 are read
                                                            // here.
                                                            int[] arrayB01c = new int[5];
                                                            GameView.findLevelData(arrayB01c,
                                                                    GameDataLoader.itemData[jikki.charmId][5],
                                                                    jikki.items[slot][3]);
                                                            int cost = arrayB01c[3];
                                                            int power = arrayB01c[4];
                                                            short energy = player3.energy;
                                                            if (energy < cost) {
                                                                break frameLogic;
                                                            }
                                                            // For example, energy 30 and cost 12 leave 18, which
                                                            // is stored both in energy and in the player's mp.
                                                            short remaining = player3.energy = (short) (energy - cost);
                                                            player3.effect = power;
                                                            // Sets bit 4 and clears 0x20000000 in one step, then
                                                            // marks status bit 0x10000.
                                                            player3.stateFlags = (4 | player3.stateFlags) & 0xdfffffff;
                                                            player3.statusFlags |= 0x10000;
                                                            game.player.mp = remaining;
                                                            game.handleKey(player3, 60);
                                                            GameView.soundPlayer.playEffect(14);
                                                            break frameLogic;
                                                        }
                                                    }

                                                    // In states with 0x400000, 0x40000 or 0x20000 set, a
                                                    // press start on key 19, 9, 8, 10 or 14 probes for
                                                    // room to turn, and a turn already running is waited
                                                    // out.
                                                    if ((player3.stateFlags & 0x460000) != 0) {
                                                        if (GameView.keyState.isPressStart(19)
                                                                || GameView.keyState.isPressStart(9)
                                                                || GameView.keyState.isPressStart(8)
                                                                || GameView.keyState.isPressStart(10)
                                                                || GameView.keyState.isPressStart(14)) {
                                                            // clipHorizontal is used only as a probe here; posX
                                                            // is not changed in this block. For example, with
                                                            // halfTileSize 16 and facing even, back is -16. If
                                                            // only -5 is allowed, -5 > -8, so stepLimit becomes
                                                            // 0 and a turn starts; if -12 is allowed, stepLimit
                                                            // stays 16.
                                                            int rightMove = game.tileMap.halfTileSize;
                                                            int leftMove;
                                                            int stepLimit;
                                                            if ((player3.facing & 1) == 0) {
                                                                int back = -rightMove;
                                                                leftMove = game.clipHorizontal(player3, back);
                                                                if (leftMove > back / 2) {
                                                                    stepLimit = 0;
                                                                } else {
                                                                    stepLimit = rightMove;
                                                                }
                                                            } else {
                                                                stepLimit = rightMove;
                                                                leftMove = stepLimit;
                                                            }
                                                            // With facing odd, the probe goes right by
                                                            // stepLimit. With a limit of 16, a result of 6 is
                                                            // below 8, so stepLimit becomes 0 and a turn starts.
                                                            if ((player3.facing & 1) == 1) {
                                                                rightMove = game.clipHorizontal(player3, stepLimit);
                                                                if (rightMove < stepLimit / 2) {
                                                                    stepLimit = 0;
                                                                }
                                                            }
                                                            // A new turn starts only when bit value 1 of
                                                            // stateFlags is clear, so a turn already running is
                                                            // not restarted.
                                                            if (stepLimit == 0) {
                                                                int turnFlags = player3.stateFlags;
                                                                if ((turnFlags & 1) == 0) {
                                                                    int half = game.tileMap.halfTileSize;
                                                                    // After the turn, facing faces away from the blocked
                                                                    // side: less than half a tile of room on the left
                                                                    // means facing right.
                                                                    if (leftMove < half) {
                                                                        player3.facing = 1;
                                                                    } else if (rightMove > -half) {
                                                                        player3.facing = 0;
                                                                    }
                                                                    // Starting a turn sets bit value 1, clears the climb
                                                                    // bit 0x10000000, zeroes hitTimer and sets status
                                                                    // 0x1000, so a climb in progress ends when the turn
                                                                    // begins. The sequence is facing + 34.
                                                                    int turning = turnFlags | 1;
                                                                    player3.statusFlags |= 0x1000;
                                                                    player3.stateFlags = turning & 0xefffffff;
                                                                    player3.hitTimer = 0;
                                                                    player3.animState.sequence = player3.facing + 34;
                                                                    ScriptRunner.interpret(player3.animState, player3);
                                                                }
                                                            }
                                                        }
                                                        // While the turn flag is set, the player waits until
                                                        // bit 1 of the animation flags shows the animation has
                                                        // ended, then returns to state 0.
                                                        if ((player3.stateFlags & 1) != 0) {
                                                            if ((player3.animState.flags & 1) == 0) {
                                                                break frameLogic;
                                                            }
                                                            // Both outcomes end the input for the pass, so
                                                            // nothing else moves the player while the turn flag
                                                            // is set.
                                                            game.setActorState(player3.actionId, 0, player3);
                                                            break frameLogic;
                                                        }
                                                    }

                                                    // side is a cooldown; it goes down by 1 each pass,
                                                    // and key 19 is ignored until it reaches 0.
                                                    int cooldown = player3.side;
                                                    if (cooldown > 0) {
                                                        cooldown--;
                                                        player3.side = (byte) cooldown;
                                                    } else if ((player3.stateFlags & 0x10000001) == 0 && GameView.keyState.isPressStart(19)) {
                                                        // Key 19, when neither bit value 1 nor 0x10000000 is
                                                        // set, cuts facing to its low bit and requests actor
                                                        // state 0.
                                                        player3.facing &= 1;
                                                        game.setActorState(player3.actionId, 0, player3);
                                                        break frameLogic;
                                                    }

                                                    // Without a repeat attack trigger the movement path
                                                    // runs. With one, action 10 goes to handleKey unless
                                                    // the player is climbing or flag value 2 of the
                                                    // player's flags is set.
                                                    if (!GameView.keyState.isRepeatTriggered(12, 3)
                                                            && !GameView.keyState.isRepeatTriggered(23, 3)
                                                            && !GameView.keyState.isRepeatTriggered(23, 3)
                                                            && !GameView.keyState.isRepeatTriggered(23, 3)) {
                                                        int moveFlags = player3.stateFlags;
                                                        // Walking needs both hanging and 0x40000 clear.
                                                        // 0x80000 and 0x10000 are cleared first, and 0x80000
                                                        // is set again when a left or right key is held.
                                                        if ((moveFlags & 0x40040000) == 0) {
                                                            player3.stateFlags = moveFlags & ~0x90000;
                                                            if (GameView.keyState.isDown(21) || GameView.keyState.isDown(11)) {
                                                                int walking = player3.stateFlags |= 0x80000;
                                                                // A press against the current facing only turns,
                                                                // without moving that pass. For example, facing 1
                                                                // with key 21 gives facing 0 and leaves posX
                                                                // unchanged; movement starts on the next pass.
                                                                if (player3.facing != 0) {
                                                                    player3.facing = 0;
                                                                } else {
                                                                    int speed = player3.speed;
                                                                    // In the 0x400000 state the step is half a tile
                                                                    // instead of speed.
                                                                    if ((walking & 0x400000) != 0) {
                                                                        speed = game.tileMap.halfTileSize;
                                                                    }
                                                                    // moved is the distance clipHorizontal allows. A
                                                                    // value of 0 means the move was blocked, and only
                                                                    // then is a climb considered.
                                                                    int moved = game.clipHorizontal(player3, -speed);
                                                                    int newX = player3.posX += moved;
                                                                    // A blocked move only starts climbing where the wall tile allows it
                                                                    boolean noGrip;
                                                                    if (moved == 0) {
                                                                        // The wall tile is probed half a frame width plus 16
                                                                        // to the left of the new x, and 16 above posY. For
                                                                        // example, posX 200 with frameWidth 32 gives wallX
                                                                        // 168; bit 4 of that tile allows the grip.
                                                                        int wallX = newX - player3.animState.frameWidth / 2 - 16;
                                                                        noGrip = (game.tileMap.getTile(wallX, player3.posY - 16) & 4) == 0;
                                                                    } else {
                                                                        noGrip = false;
                                                                    }
                                                                    if (moved == 0) {
                                                                        int climbFlags = player3.stateFlags;
                                                                        // A climb starts only when the player is not already
                                                                        // in the 0x400000 state. hitTimer, the number of climb
                                                                        // passes taken from settings[23], is set only when
                                                                        // it is 0, so a climb already running keeps its
                                                                        // count.
                                                                        if ((climbFlags & 0x400000) == 0 && !noGrip) {
                                                                            player3.stateFlags = climbFlags | 0x10000000;
                                                                            if (player3.hitTimer == 0) {
                                                                                player3.hitTimer = GameDataLoader.settingBytes[23];
                                                                                player3.moveType = (byte) (player3.facing & 1);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // Left walking picks sequence facing + 36 when
                                                                // 0x40000 or 0x20000 is set, facing + 4 while
                                                                // climbing, facing + 2 otherwise, and facing + 36 in
                                                                // the 0x400000 state.
                                                                int animFlags = player3.stateFlags;
                                                                if ((animFlags & 0x60000) != 0) {
                                                                    player3.animState.sequence = player3.facing + 36;
                                                                } else if ((animFlags & 0x400000) == 0) {
                                                                    if ((animFlags & 0x10000000) != 0) {
                                                                        player3.animState.sequence = player3.facing + 4;
                                                                    } else {
                                                                        player3.animState.sequence = player3.facing + 2;
                                                                    }
                                                                } else {
                                                                    player3.animState.sequence = player3.facing + 36;
                                                                }
                                                            }

                                                            // Right keys are checked after left keys, so if both
                                                            // are held the right side runs last and its facing
                                                            // and sequence win.
                                                            if (GameView.keyState.isDown(22) || GameView.keyState.isDown(13)) {
                                                                int walking = player3.stateFlags |= 0x80000;
                                                                if (player3.facing != 1) {
                                                                    player3.facing = 1;
                                                                } else {
                                                                    int speed = player3.speed;
                                                                    if ((walking & 0x400000) != 0) {
                                                                        speed = game.tileMap.halfTileSize;
                                                                    }
                                                                    int moved = game.clipHorizontal(player3, speed);
                                                                    int newX = player3.posX += moved;
                                                                    boolean noGrip;
                                                                    if (moved == 0) {
                                                                        // On this side the probe is at posX + frameWidth /
                                                                        // 2; for example, posX 200 with frameWidth 32 gives
                                                                        // wallX 216.
                                                                        int wallX = player3.animState.frameWidth / 2 + newX;
                                                                        noGrip = (game.tileMap.getTile(wallX, player3.posY - 16) & 4) == 0;
                                                                    } else {
                                                                        noGrip = false;
                                                                    }
                                                                    if (moved == 0) {
                                                                        int climbFlags = player3.stateFlags;
                                                                        if ((climbFlags & 0x400000) == 0 && !noGrip) {
                                                                            player3.stateFlags = climbFlags | 0x10000000;
                                                                            if (player3.hitTimer == 0) {
                                                                                player3.hitTimer = GameDataLoader.settingBytes[23];
                                                                                player3.moveType = (byte) (player3.facing & 1);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // Here the 0x400000 state uses facing + 30 and no
                                                                // climb sequence is picked; a continuing climb sets
                                                                // facing + 4 further down.
                                                                int animFlags = player3.stateFlags;
                                                                if ((animFlags & 0x60000) != 0) {
                                                                    player3.animState.sequence = player3.facing + 36;
                                                                } else if ((animFlags & 0x400000) == 0) {
                                                                    player3.animState.sequence = player3.facing + 2;
                                                                } else {
                                                                    player3.animState.sequence = player3.facing + 30;
                                                                }
                                                            }

                                                            if ((player3.stateFlags & 0x10000000) != 0) {
                                                                // Climbing goes on only while a horizontal key is
                                                                // held toward the side recorded in moveType. Letting go
                                                                // ends the climb at once.
                                                                boolean var29 = (GameView.keyState.isDown(22)
                                                                        || GameView.keyState.isDown(13)
                                                                        || GameView.keyState.isDown(21)
                                                                        || GameView.keyState.isDown(11))
                                                                        && (player3.facing & 1) == player3.moveType;
                                                                if (var29) {
                                                                    player3.animState.sequence = player3.facing + 4;
                                                                    player3.statusFlags |= 0x1000;
                                                                    // rise is worked out before the tile test but
                                                                    // applied only when the climb goes on.
                                                                    int rise = game.clipVertical(player3, -player3.speed);
                                                                    int var40;
                                                                    // The probe is 48 to the side given by moveType and
                                                                    // 48 up. A tile of 0 or less ends the climb: posX
                                                                    // shifts 32 left or 48 right and actor state 30 is
                                                                    // requested.
                                                                    if (player3.moveType == 0) {
                                                                        var40 = game.tileMap.getTile(player3.posX - 48, player3.posY - 48);
                                                                    } else {
                                                                        var40 = game.tileMap.getTile(player3.posX + 48, player3.posY - 48);
                                                                    }

                                                                    if (var40 <= 0) {
                                                                        player3.stateFlags &= 0xefffffff;
                                                                        player3.statusFlags &= ~0x1000;
                                                                        player3.hitTimer = 0;
                                                                        if (player3.moveType == 0) {
                                                                            player3.posX -= 32;
                                                                        } else {
                                                                            player3.posX += 48;
                                                                        }

                                                                        game.setActorState(player3.actionId, 30, player3);
                                                                        break frameLogic;
                                                                    }

                                                                    // For example, hitTimer 5 allows at most five rising
                                                                    // passes, each adding rise to posY.
                                                                    player3.posY += rise;
                                                                    player3.hitTimer--;
                                                                } else {
                                                                    // Releasing the keys, or facing away from moveType,
                                                                    // zeroes hitTimer, so the check below ends the climb
                                                                    // in this same pass.
                                                                    player3.hitTimer = 0;
                                                                }

                                                                // The climb ends when its pass budget in hitTimer runs
                                                                // out.
                                                                if (player3.hitTimer <= 0) {
                                                                    player3.stateFlags &= 0xefffffff;
                                                                    player3.statusFlags &= ~0x1000;
                                                                }
                                                            }

                                                            // The standing sequence 0 or 1 is set only when none
                                                            // of 0x400000, 0x80000, 0x40000 and 0x20000 is set,
                                                            // so a pass where a horizontal key set 0x80000 keeps
                                                            // its walking sequence.
                                                            int standFlags = player3.stateFlags;
                                                            if ((standFlags & 0x4e0000) == 0) {
                                                                player3.stateFlags = standFlags & ~0x80000;
                                                                player3.animState.sequence = (player3.facing & 1) + 0;
                                                            }
                                                        }
                                                    } else if ((player3.stateFlags & 0x10000000) == 0 && (game.player.flags & 2) == 0) {
                                                        game.handleKey(player3, 10);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (mode == 2000 && game.goldEarned == 20) {
                                // The two-way prompt acts only while goldEarned is 20. Left keys
                                // 21 or 11 pick 0 and right keys 22 or 13 pick 1; the right test
                                // comes last, so holding both picks 1.
                                if (GameView.keyState.isRepeatTriggered(21, 1) || GameView.keyState.isRepeatTriggered(11, 1)) {
                                    game.choice = 0;
                                }
                                if (GameView.keyState.isRepeatTriggered(22, 1) || GameView.keyState.isRepeatTriggered(13, 1)) {
                                    game.choice = 1;
                                }
                                // Keys 12 or 23 confirm by moving goldEarned to 80, and while it
                                // stays 80 this branch no longer runs.
                                if (GameView.keyState.isJustPressed(12)
                                        || GameView.keyState.isJustPressed(23)
                                        || GameView.keyState.isJustPressed(23)
                                        || GameView.keyState.isJustPressed(23)) {
                                    game.goldEarned = 80;
                                }
                            }
                        }
                    }
                }

                // Runs after all input handling and after any break out of it, but only on passes
                // that met the mode test above.
                game.update();
                game.drawFrame();
            }

            // Keep each loop pass at no less than 62 ms
            long var21 = System.currentTimeMillis() - loopStart;
            // For example, a 20 ms pass sleeps 42 ms, while a 70 ms pass does not sleep and simply
            // takes longer.
            if (var21 < 62L) {
                try {
                    // Any exception from the sleep, an interrupt included, is caught and ignored,
                    // so the loop goes on; it ends only through drawSuspended.
                    Thread.sleep(62L - var21);
                } catch (Exception e) {
                }
            }
        }
    }
}
