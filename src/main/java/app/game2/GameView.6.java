package app.game2;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import app.util.TextBuilder;

import com.wagame.SengokuLite.Sengoku;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth2;
    public static int screenHeight2;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static DialogBox assets = new DialogBox();
    public static int cellWidth;
    public static int pageCount;
    public static int pageIndex;
    public int cursorX2;
    public int cameraX;
    public int count;
    public String statusText;
    public String[] helpText;
    public int blocker;
    public int deltaY;
    public int bottomLine;
    public int[] activeUnits;
    public int stage;
    public int speed = 1;
    public byte musicVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public boolean locked = false;
    public int maxVolume = 0;
    public int cheatCode2 = 0;
    public int recordState = 0;
    public float[] scale = {1.0F, 1.0F};
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int timer = 0;
    public int gameMode = 0;
    public boolean dirty = false;
    public StringBuffer textBuffer = new StringBuffer(32);
    public byte[] colorFlags = {1, 0, 0};
    public boolean running = false;
    public boolean busy = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public TileMap camera = new TileMap();
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public int[] buffer = new int[64];
    public int stageId = 0;
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public final int[] keyFlags = {0, 131072, 262144, 524288, 0, 262144, 524288, 131072};
    public int cursorX = 0;
    public int cameraY = 0;
    public int[] bonusTimes = new int[4];
    public int attackerIndex = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public int gap = 2;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public int countdown2 = 0;
    public int[] partyInfo = new int[4];
    public int choice2 = 0;
    public int bgmTrack = 0;
    public int[] resultBuffer = new int[5];
    public int menuIndex = 0;
    public final int[] sceneFlags = {27, 4, 8192, 32768};
    public int hitCount = 0;
    public AnimState tracker2 = new AnimState();
    public int helpPage = 0;
    public Sengoku activity;
    public AdManager adManager;

    /**
     * 隊伍介面處理
     */
    public final boolean updateState2() {
        // With no leader there is no party to manage, so the screen reports itself finished
        // immediately.
        if (player.playerActor == null) {
            return true;
        }

        // cameraY3 is the sub-state of this screen: 0 category menu, 1 item list, 3 system menu, 4
        // system action, 10 help pages, 20 leaving, 30 zoom transition, 40 confirm prompt, 41
        // apply choice, 45 wait for message, 50 nested menu.
        switch (cameraY3) {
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

                                cameraY3 = 3;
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

                                    assets.setup(textBuffer.toString() + "%Q", 0,
                                            Renderer.measureText(textBuffer.toString()) + 48, 72, 0L, 6);

                                    cameraY3 = 2;
                                    partyInfo[0] = selectedRow;
                                    bgmTrack = 0;

                                } else {
                                    partyInfo[0] = selectedRow;
                                    cameraY3 = 1;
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

                                cameraY3 = 20;
                                set_frame(2);
                            }

                            buildMainLayout();
                            soundPlayer.playEffect(26);
                            zoom = 1.0F;
                            // Every choice first plays the zoom transition in state 30; the real
                            // target state is parked in countdown2 and restored when the zoom
                            // ends.
                            countdown2 = cameraY3;
                            cameraY3 = 30;
                            return false;
                        }
                    }
                    return false;
                }
                cameraY3 = 20;
                set_frame(2);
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
                                            cameraY3 = 40;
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

                cameraY3 = 0;
                selectedRow = partyInfo[0];
                lives = 4;
                buildPauseLayout();
                break;

            case 3:
                if (!keyState.isJustPressed(17)) {
                    for (int i = 0; i < 3; i++) {
                        if (keyState.isJustPressed(keyCodes[i])) {
                            selectedRow = i;
                            cameraY3 = 4;
                            soundPlayer.playEffect(26);
                            return false;
                        }
                    }
                    return false;
                }
                soundPlayer.playEffect(18);
                cameraY3 = 0;
                selectedRow = partyInfo[0];
                lives = 4;
                buildPauseLayout();
                break;

            case 4:
                cameraY3 = 3;

                if (selectedRow == 0) {
                    initMenuState();
                    cameraY3 = 50;

                } else if (selectedRow == 1) {
                    buildResultLayout();
                    cameraY3 = 10;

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
                    switchMode(1, true);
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
                        cameraY3 = 3;
                    }
                }
                break;

            case 20:
                if (!consumeDelay()) {
                    leaveScreen();
                    return true;
                }
                break;

            case 30:
                // The zoom grows by 0.08 per frame, so 1.0 reaches 1.2 after three frames before
                // snapping back.
                zoom += 0.08F;

                if (zoom >= 1.2F) {
                    zoom = 1.0F;
                    cameraY3 = countdown2;
                }
                break;

            case 40:
                // handleChoice receives the category plus one; state 41 runs only after the prompt
                // has been answered.
                if (handleChoice(partyInfo[0] + 1)) {
                    cameraY3 = 41;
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

                                    // Attack is recomputed from the item's table stat and its own
                                    // bonus in row[3]; findLevelData writes the result to
                                    // resultBuffer[1].
                                    findLevelData(resultBuffer, stat, bonus);
                                    player.attack = (short) resultBuffer[1];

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
                                    player.defense = (short) resultBuffer[1];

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

                        assets.fillColor = DialogBox.palettePrimary[4];
                        assets.strokeColor = DialogBox.paletteSecondary[4];

                        // The message is centred vertically: screenHeight2 - 72 halved, e.g. 480
                        // gives a top of 204.
                        assets.setup(textBuffer.toString() + "%Q%Q",
                                screenHeight2 - 72 >> 1, width + 48, 72,
                                30L, 139266);

                        partyInfo[1] = 2;
                    }

                } else {
                    partyInfo[1] = 0;
                }

                cameraY3 = 45;
                break;

            case 45:
                // Flag 0x1000000 signals the message box has finished; until then it keeps
                // updating each frame before returning to the list.
                if ((assets.flags & 0x1000000) != 0) {
                    assets.finish();

                    choice2 = 0;
                    partyInfo[1] = 0;
                    cameraY3 = 1;

                    buildMainLayout();

                } else {
                    assets.update();
                }
                break;

            case 50:
                if (updateMenuState()) {
                    cameraY3 = 3;

                    buildMainLayout();
                }
                break;
        }

        return false;
    }
}
