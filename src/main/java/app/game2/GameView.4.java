package app.game2;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.wagame.SengokuLite.Sengoku;
import config.GameConstants;
import app.game.FrameTimer;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import app.util.TextBuilder;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

    private static final int SAVE_TOTAL_BYTES = 4096;

    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static FrameTimer gameTimer = new FrameTimer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();
    public int mapLeft;
    public int[][] cellGrid;
    public SaveData battle;
    public int blocker;
    public byte musicVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public int gameMode = 0;
    public boolean paused = false;
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public byte[] colorFlags = {1, 0, 0};
    public boolean running2 = true;
    public int level = 0;
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public short[][] spriteData = new short[4][];
    public int spriteCount2 = 0;
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public int stageId = 0;
    public int slotCount = 0;
    public boolean gameOver = false;
    public boolean allowEscape = false;
    public int lastSelection = -1;
    public int[] bonusTimes = new int[4];
    public int attackerIndex = 0;
    public boolean soundOn = true;
    public int bulletY = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public final int[] keyCodes = {
        7, 8, 9, 10, 11, 12, 13, 14, 15, 16
    };
    public float zoom = 1.0F;
    public int choice2 = 0;
    public int bossHp = 0;
    public int bossTimer = 0;
    public final int[] cursorStepTable = {1, 0};
    public int score = 0;
    public int flashFlags = 0;
    public int combo2 = 0;
    public int hitCount = 0;
    public int scrollEndX = 0;
    public Sengoku activity;

    // Limits a horizontal move by dx so the object does not enter a solid tile.
    public final int clipHorizontal(ProgressData o, int dx) {
        // Flag 0x2000000 turns off horizontal collision completely.
        if ((o.statusFlags & 0x2000000) != 0) return dx;
        if (dx == 0) return 0;
        int yOffset = camera.halfTileSize;
        // The vertical span counts 16-pixel cells over the full height. For halfHeight 24 it is
        // (24 * 2) / 16 = 3 rows, checked upward from the cell above the feet offset.
        int halfW = o.animState.frameWidth >> 1, verticalSpan = (o.animState.halfHeight * 2) / 16;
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
                    solid |= camera.getHalfTile(entryTileX, cellY - y);
                return (solid & 1) != 0 ? 0 : dx;
            }
            for (int tx = entryTileX; tx >= exitTileX; tx--) {
                int solid = 0;
                for (int y = 0; y < verticalSpan; y++) solid |= camera.getHalfTile(tx, cellY - y);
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
                for (int y = 0; y < verticalSpan; y++) solid |= camera.getHalfTile(entryTileX, cellY - y);
                return (solid & 1) != 0 ? 0 : dx;
            }
            for (int tx = entryTileX; tx <= exitTileX; tx++) {
                int solid = 0;
                for (int y = 0; y < verticalSpan; y++) solid |= camera.getHalfTile(tx, cellY - y);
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

    public final void remapTile(int tx, int ty) {
        // This runs only when the cell lies inside the grid. Then it swaps the value through
        // cursorStepTable, which maps 0 to 1 and 1 to 0. Any cell value other than 0 or 1 would
        // index outside the table.
        if (ty >= 0 && ty < bossTimer && tx >= 0 && tx < bossHp)
            cellGrid[tx][ty] = cursorStepTable[cellGrid[tx][ty]];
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
                if ((camera.getHalfTile(entryTileX, entryCellY) & 1) == 0
                        && (camera.getHalfTile(entryTileX, entryCellY) & 2) == 0)
                    return dy;
                return 0;
            }
            for (int cy = entryCellY; cy <= endCellY; cy++) {
                if ((camera.getHalfTile(entryTileX, cy) & 1) == 0
                        && (camera.getHalfTile(entryTileX, cy) & 2) == 0) continue;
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
            // The head is placed two half heights above the feet, and upward collision is tested
            // from that point.
            int pixelX = o.posX, headY = o.posY - o.animState.halfHeight * 2;
            int entryTileX = pixelX >> 4, entryCellY = headY >> 4;
            int endCellY = (headY + dy) >> 4;
            if (entryCellY == endCellY) {
                if ((camera.getHalfTile(entryTileX, entryCellY) & 1) != 0) return 0;
                return dy;
            }
            for (int cy = entryCellY; cy >= endCellY; cy--) {
                if ((camera.getHalfTile(entryTileX, cy) & 1) == 0) continue;
                int need = (cy << 4) - headY;
                // The move is shortened to the gap up to the cell's top edge, and never turns into
                // downward motion.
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
        int length = colorFlags.length;
        TouchInput.initSaveFile("cfg");
        // The order of the bytes in colorFlags is fixed: byte 0 holds the running2 flag, byte 1 the
        // volume, and byte 2 the mode.
        if (running2) colorFlags[0] = 1;
        else colorFlags[0] = 0;
        colorFlags[2] = (byte) GameConstants.region;
        colorFlags[1] = musicVolume;
        Log.d("save v:", TextBuilder.start("vol:").append(colorFlags[1]).toString());
        TouchInput.writeSaveFile(colorFlags.length, colorFlags);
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
    public final void updateBattle() {
        if (player == null) return;
        // The field score holds the phase of the menu. Every case sets the next phase and then
        // returns, so each call advances by one step at most.
        int phase = score;
        switch (phase) {
        case 0:
            combo2 = loadSave(0);
            score = 20;
            lives = 3;
            attackCount = 0;
            selectedRow = 0;
            zoom = 1.0f;
            return;
        case 15:
            if (!isTransitioning()) {
                score = 20;
            }
            return;
        case 60:
            if (!FrameTimer.isWithinTimeout()) {
                score = 80;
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
                hud.setMode(12);
                input.reset(player.playerActor);
                updateCamera();
                reset();
                gameMode = 18;
            } else if (soundOn) {
                soundPlayer.playMusicInternal(0, true, false);
                setState(1, true);
                gameMode = 10;
            }
            return;
        }
        case 20:
            zoom = 1.0f;
            if (keyState.isJustPressed(13)) {
                score = 80;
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
                            score = 21;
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
                    score = 30;
                    lives = 2;
                } else {
                    score = 30;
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
                score = 60;
            } else if ((flashFlags & 1) != 0) {
                score = 51;
            } else {
                score = 80;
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
                // offset 4, numStage at 8, shortH at 12, level at 14, exp at 15, attack at 19,
                // defense at 21, valueN at 23, and shortM at 27. The variable fields start at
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
            score = 80;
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
                    score = 80;
                } else {
                    buildStageLayout();
                    score = 20;
                    selectedRow = 0;
                    lives = 3;
                }
            }
            if (handleChoice(0)) {
                if (choice2 != 0) {
                    score = 32;
                } else {
                    score = 31;
                }
                selectedRow = attackCount;
            }
            return;
        case 31:
            score = 50;
            return;
        case 32:
            if ((flashFlags & 1) != 0) {
                score = 80;
            } else {
                buildStageLayout();
                score = 20;
                selectedRow = 0;
                lives = 3;
            }
            return;
        default:
            return;
        }
    }
}
