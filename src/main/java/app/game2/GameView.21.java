package app.game2;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.SoundPlayer;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	public SurfaceHolder 			  	  holder;
	public int                     	  stage;
	public int                     	  speed = 1;
	public AdManager               	  adManager;
	public byte                	  effectVolume = 3;
	public static SoundPlayer              soundPlayer     = new SoundPlayer();
	public static ScriptRunner 			physics   		= new ScriptRunner();
	public static DialogBox 			assets    		= new DialogBox();
	public static int              	  effectType;
	public static int              	  effectFrame;
	public static int                	  screenWidth2;
	public int	  autoSpeed3             = 0,	  cameraX3             = 0, animPhase = 0;
	public int   maxVolume = 0, cheatCode2 = 0,  recordState = 0;
    public Random random = new Random();
    public int timer = 0;
    public int gameMode = 0;

    public byte[] colorFlags = {1, 0, 0};

	public boolean        		running2   = true;
	public boolean                   busy     = false;

	public int[]            cooldowns        = new int[5];
	public TileMap         camera  = new TileMap(), spareTileMap  = new TileMap();
	public short[]         spriteIds           = new short[4];
	public SaveData player     = new SaveData();
	public int		             effectCount=0;
	public ScriptState[]    effects        = new ScriptState[64];
	public int []		                 buffer   = new int[64];

	public int                   stageId   = 0;
	public final int[] deltaX   = {-1, 1, 1, -1, 0, 0, -1, 1};
	public int                     animFrame3 = 0;
	public int                     animFrame4 = 0;
    public int bulletX2[] = new int[8];
    public int slotX[] = new int[8];
    public int slotCount=0;
    public boolean gameOver=false;
    public int lives = 5;
    public final int[] keyCodes = {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
            KeyEvent.KEYCODE_9
    };


    public int                     keyHeld = 0;
	public int                           score = 0;
	public int     hitCount = 0;

	public int                   autoSpeed = 0;

    public int autoDelay = 0;

    public final void handleKey(final ProgressData progress, final int keyCode) {
        // Acts only once every valueH calls: valueI counts down and is reloaded from valueH, so
        // with valueH = 3 two calls return early and the third runs the rest.
        if (--progress.waitTimer > 0) {
            return;
        }
        progress.waitTimer = progress.waitDelay;
        // Bit 0 of valueD2 splits actors into two kinds; only the set kind takes key 10 and key
        // 60, and the other kind reacts only to key 50.
        final int typeFlag = progress.typeFlags & 1;
        // animation step whose sound is played
        byte step = 0;
        if (typeFlag != 0 && keyCode == 10) {
            if (player.weaponIndex < 0)
                return;
            // While an animation step is pending (byteD0 > 0), key 10 is accepted only when byteE0
            // lies within params[21]..params[22]; above the upper bound the step is reset to 0 as
            // well as rejected.
            if (progress.turnCount > 0) {
                // Clearing byteD0 when bit 16 is not yet set makes a fresh press begin at step 0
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
                    // The low bit of byteT selects the left or right frame of a pair, so 22 +
                    // (byteT & 1) gives frame 22 or 23.
                    progress.animState.sequence = 22 + (progress.facing & 1);

                    // fEntries is indexed with valueJ - 1 + 23, so valueJ must be at least 1 here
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
                        // byteD0 moves on to the next step until byteF0 steps are used; at the
                        // last step byteE0 is reset instead.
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
                physics.interpret(progress.animState, progress);
            } else {
                if (keyCode == 50) {
                    progress.animState.sequence = progress.facing + 12;
                    physics.interpret(progress.animState, progress);
                }
            }


    }

    /**
     * Drives one tick of an actor's key action. valueK holds the state, and each case either
     * finishes its work or moves valueK on to the next state.
     */
    public final void updateState(ProgressData progress){
        int val2 = (progress.stateFlags);
        // Runs only while bit 16 is set by handleKey and bit 24 of valueD2 is clear.
        if ((val2 & 65536) != 0 && (progress.typeFlags & 0x1000000) == 0) {
            int dir = progress.facing;
            int val1 = dir & 1;
            int a5 = progress.state;
            // For any state above 0, byteC0 counts down first and delays the state by that many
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
                            physics.interpret(progress.animState, progress);
                            break;
                        case 1:
                            progress.state = 20;
                            progress.animState.sequence = 30 + val1;
                            physics.interpret(progress.animState, progress);
                            break;
                        // valueJ 3, 9 and 10 keep valueK at 0, so the actor stays in this state on
                        // later ticks.
                        case 3:
                        case 9:
                        case 10:
                            break;
                        case 4:
                            progress.state = 21;
                            progress.animState.sequence = 30 + val1;
                            physics.interpret(progress.animState, progress);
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
                        // Any valueJ not listed goes straight to state 100, which ends the action.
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
                    pushActors(progress, 0);
                    int x = clipHorizontal(progress, progress.velX);
                    progress.posX += x;
                    // valueV0 counts the remaining move ticks. When it reaches 0 the actor turns
                    // to face player.progressO and finishes.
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
                    pushActors(progress, 1);
                    break;
                case 20: {
                    ProgressData fata2 = player.playerActor;
                    int diff = progress.posX - fata2.posX;
                    if (diff < 0) {
                        progress.facing = 0x1;
                        // The per-tick step is shortU * 3 cast to a byte, so any value above 127
                        // wraps. A shortU of 0 would divide by zero in the tick count below.
                        progress.velX = (byte) (progress.speed * 3);
                    } else {
                        progress.facing = 0x0;
                        progress.velX = (byte) -(progress.speed * 3);
                    }
                    progress.velY = 0;
                    // Number of ticks needed to cover the gap. For example, a distance of 90 with
                    // shortU = 5 gives 90 / 15 = 6 ticks.
                    progress.moveSteps = Math.abs(diff) / (progress.speed * 3);
                    progress.state = 25;
                }
                break;
                case 21: {
                    int leftX = (progress.posX);
                    // leftX equals valueL2, so diff reduces to params[20] * 16: a fixed distance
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
                    // a3 and a4 are indexed with valueJ - 5, so only valueJ 5 to 7 fit; those are
                    // exactly the values that lead into state 32.
                    final int[] a3 = new int[]{3, 6, 8};
                    final int[] a4 = new int[]{2, 3, 4};
                    drawSprite(progress, 90, 2, 13, progress.posX, progress.posY, (byte) 20);
                    int idx = progress.effect - 5;
                    // Uses the effect just added by drawSprite, which is taken to be the last
                    // entry in effects.
                    ScriptState bullet5 = effects[effectCount - 1];
                    if ((progress.facing & 1) == 0) {
                        // Bit 0 of byteT picks the side: 0 throws leftwards from 32 units left, 1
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
                    // Column 7 of jTable row 16 decides whether the facing bit is passed on to the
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
                    // valueA sets the number of shots (1 for valueJ 22, 3 for valueJ 27). Between
                    // shots, state 34 waits on the delay set by set_frame(4).
                    if (--progress.hitTimer > 0) {
                        progress.state = 34;
                        set_frame(4);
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
                    // With no shortArray, the fallback valueU0 is 7.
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
                    // Each valueJ uses two sprite ids, so valueJ 2 gives an offset of 2 and ids 32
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
                    // Gives at least 2 slots, plus up to params[14] - 1 more when params[14] is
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
                        int destX = camera.cameraX + 14 + order[a7] * 68;
                        // Slots from 60 left to 40 right of the actor are skipped, so nothing
                        // drops directly onto it.
                        if (destX > progress.posX - 60 && destX < progress.posX + 40) {
                            continue;
                        }
                        drawSprite(progress, 21, 2, 24, destX, camera.cameraY - randomInt(8) * 10,
                                (byte) 0);
                        effects[effectCount - 1].velocityY = randomInt(3) + 2;
                    }
                    final int diffValue = progress.facing != 0 ? 40 : -40;
                    // Three sprites start 40 units ahead on the facing side, spaced params[13]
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
                    // exitSide 1 leaves past the left edge and 2 past the right edge. The
                    // half-width is width << 2, i.e. width * 4, added on so the whole sprite is
                    // off screen.
                    if ((side == 1 && progress.posX + (progress.animState.frameWidth << 2) < camera.cameraX)
                            || (side == 2 && progress.posX - (progress.animState.frameWidth << 2) > camera.cameraX + screenWidth2)) {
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
                // valueD2 bit 8 is set. Bit 17 of valueG2 allows only one block spark.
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
                // Bit 0 set means the guard breaks: bits 28 and 0 of valueE2 and bit 12 of valueG2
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
        // A positive frame is used as given plus the facing bit; otherwise bit 1 of byteT chooses
        // between frames 32/33 and 30/31.
        if (frame > 0) {
            progress.animState.sequence = frame + upDown;
        } else if (leftRight == 0) {
            progress.animState.sequence = 0x20 + upDown;
        } else {
            progress.animState.sequence = 0x1e + upDown;
        }
    }

}
