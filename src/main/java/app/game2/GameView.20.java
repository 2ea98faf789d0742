package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;
import app.game2.IntroState;
import java.util.Random;

// Game surface view. This file holds the per-sprite script interpreter, which steps a
// sprite's script opcodes each tick: movement, proximity checks and state changes.
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth2;
    public static int screenHeight2;
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    public int cursorX2;
    public ProgressDialog progressDialog;
    public int blocker;
    public int deltaY;
    public int speed = 1;
    public byte musicVolume = 3;
    public byte effectVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public int merchantType = 0;
    public Random random = new Random();
    public int timer = 0;
    public boolean paused = false;
    public int level = IntroState.defaultMode;
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public int spriteCount = 0;
    public short[] spriteIds = new short[4];
    public short[][] spriteData = new short[4][];
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public SaveData player = new SaveData();
    public int effectCount = 0;
    public ScriptState[] effects = new ScriptState[64];
    public boolean spawnPending = false;
    public int[] bounds = null;
    public int pathLength = 0;
    public int animFrame3 = 0;
    public int[] bulletX2 = new int[8];
    public int[] slotX = new int[8];
    public int[] slotY = new int[8];
    public int slotCount = 0;
    public boolean gameOver = false;
    public int lives = 5;
    public int keyHeld = 0;
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public int countdown2 = 0;
    public int flashCount = 0;
    public AnimState tracker = new AnimState();
    public Sengoku activity;
    public int gameState;
    public AdManager adManager;
    public SurfaceHolder holder;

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

                        int dx = (actor.facing == 0) ? -camera.halfTileSize : camera.halfTileSize;
                        int step = clipHorizontal(actor, dx);

                        // Check tile at front
                        if ((camera.getTile(actor.posX + step, actor.posY) & 3) == 0) {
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
                        if ((camera.getTile(actor.posX + step, actor.posY + camera.halfTileSize) & 3) == 0 || step == 0) {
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
                            if (opcode == 21 && (camera.getTile(actor.posX + step, actor.posY) & 3) == 0) {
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
                // The move ends only when moveSteps reaches exactly 0, which then clears the move
                // flag and advances past this 1-short opcode.
                case 32: // horizontal move
                    actor.posX += actor.velX;
                    actor.moveSteps--;
                    if (actor.moveSteps == 0) {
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
                    if (target == null) {
                        break;
                    }
                    int tx = target.posX;
                    int ty = target.posY;
                    int halfW = GameView.screenWidth2 / 2;
                    int centerX = camera.cameraX + halfW;
                    int halfH = screenHeight2 / 2;
                    int centerY = camera.cameraY + halfH;
                    // Keep the point inside the map
                    if (tx < halfW) {
                        tx = halfW;
                    } else {
                        int limit = camera.pixelWidth - halfW;
                        if (tx > limit) {
                            tx = limit;
                        }
                    }
                    if (ty < halfH) {
                        ty = halfH;
                    } else {
                        int limit = camera.pixelHeight - halfH;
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
                        // A non-negative result from findOverlapping means another sprite lies in
                        // the box around the actor.
                        if (findOverlapping(x1, y1, x2, y2, actor) >= 0) {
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
                        if (findOverlapping(x1, y1, x2, y2, actor) >= 0) {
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
                                    actor.posX = camera.cameraX + GameView.screenWidth2 + actor.animState.frameWidth;
                                } else {
                                    actor.posX = camera.cameraX - actor.animState.frameWidth;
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
                        physics.interpret(actor.animState, actor);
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
                        physics.interpret(actor.animState, actor);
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
                    physics.interpret(actor.animState, actor);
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

}
