package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth2;
    public static int screenHeight2;
    public static SoundPlayer sound = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer renderer = new Renderer();
    public static GameData gameData = new GameData();
    public static LevelData levelData = new LevelData();
    public int cursorX;
    public int cursorY;
    public ProgressDialog progressDialog;
    public int frameCount;
    public int gameMode = 1;
    public byte musicVolume = 3;
    public byte soundVolume = 3;
    public int frameTick = 0;
    public int stateTimer = 0;
    public int menuIndex = 0;
    public int menuOffset = 0;
    public boolean paused = false;
    public int fadeLevel = 0;
    public int shakeX = 0;
    public int shakeY = 0;
    public InputMapper inputMapper = new InputMapper();
    public Random random = new Random();
    public int loadStep = 0;
    public int loadTotal = 0;
    public boolean loaded = false;
    public int viewWidth = Renderer.viewWidth;
    public int viewHeight = Renderer.viewHeight;
    public boolean running = false;
    public TileMap camera = new TileMap();
    public TileMap camera2 = new TileMap();
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public PlayerState player = new PlayerState();
    public boolean dialogOpen = false;
    public boolean touchActive = false;
    public int[] pointerX = new int[8];
    public int[] pointerY = new int[8];
    public byte[] pointerState = new byte[8];
    public int pointerCount = 0;
    public boolean multiTouch = false;
    public int selection = 0;
    public int fontSize = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int keyPressed = 0;
    public float zoom = 1.0F;
    public int touchState = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public int dragX = 0;
    public int dragY = 0;
    public GameHost host;
    public SurfaceHolder holder;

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
                                    int hitY = target.posY - (target.sprite.height >> 1);
                                    spawnEffect(attacker, 102, 0, 22, hitX, hitY, (byte) 20);
                                    SpriteState anim = attacker.sprite;
                                    if ((anim.flags & 0x200) != 0) {
                                        spawnEffect(attacker, anim.effectId, anim.effectParam, 22, hitX, hitY, (byte) 10);
                                    }
                                    attacker.attackBottom = 0;
                                    attacker.attackRight = 0;
                                    attacker.attackTop = 0;
                                    attacker.attackLeft = 0;
                                } else if ((attacker.typeFlags & 1) != 0 && (target.typeFlags & 4) != 0) {
                                    short talkId = target.talkId;
                                    if (talkId > 0) {
                                        player.talkTarget = target;
                                        // Bit 0x20000000 is set on the talk target as soon as the
                                        // dialogue starts.
                                        target.attrFlags = attrs | 0x20000000;
                                        inputMapper.playDialogue(attacker, talkId);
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
                                        changeHp(player.linkedActor, -damage, true);
                                    }
                                    changeHp(target, -damage, true);
                                    int guard = target.defenseFlags & 3;
                                    // The hit state 0x84800000 is applied only when the target has
                                    // no guard bits or its defense points are used up.
                                    if (guard == 0 || target.defensePoints <= 0) {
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
                                        target.sprite.animId = (target.facing & 1) + 8;
                                    } else {
                                        if ((target.attrFlags & 0x10) != 0) {
                                            ProgressData linked = player.linkedActor;
                                            linked.sprite.animId = (target.facing & 1) + 8;
                                            linked.actionId = 6;
                                        }
                                        if (guard == 0 || target.defensePoints <= 0) {
                                            target.sprite.animId = (target.facing & 1) + 8;
                                        }
                                    }
                                    // A player target always goes to action 26 and loses state bit
                                    // 0x10000, which uses the state read before the hit flags were
                                    // added.
                                    if ((target.typeFlags & 1) != 0) {
                                        target.actionId = 26;
                                        target.stateFlags = ~0x10000 & targetState;
                                    } else if (guard == 0 || target.defensePoints <= 0) {
                                        target.actionId = 6;
                                    }
                                    int hitY = target.posY - (target.sprite.height >> 1);
                                    spawnEffect(attacker, 102, 0, 22, targetX, hitY, (byte) 20);
                                    SpriteState anim = attacker.sprite;
                                    if ((anim.flags & 0x200) != 0) {
                                        spawnEffectEx(attacker, anim.effectId, anim.effectParam, 22, targetX, hitY, (byte) 10, 0, 2);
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
                                                int push = clipHorizontal(target, target.facing == 0 ? (int) Config.params[27] : -Config.params[27]);
                                                target.posX += push;
                                            }
                                            sound.play(31);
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
        if (mode == 1 && (attacker.sprite.flags & 1) != 0) {
            attacker.timer = 100;
        }
    }

    /** Resets the on-screen controls: key map, touch zones and zoom. */
    public final void initControls() {
        cursorX = 50;
        cursorY = 50;
        touchState = 0;
        touchActive = false;
        int[] keys = new int[10];
        for (int n = 0; n < 10; n++) {
            keys[n] = this.keyCodes[n];
        }
        TouchInput.setKeyMap(keys);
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
        Renderer.setZones(zoneX, zoneY, zoneW, zoneH);
        // Touch input reads the zone arrays back from the renderer after they are set there.
        TouchInput.setTouchZones(Renderer.zoneX, Renderer.zoneY, Renderer.zoneW, Renderer.zoneH);
        zoom = 1.0F;
    }

    /** Moves the actor down by its fall speed and handles landing. */
    public final void applyGravity(ProgressData actor) {
        // When param 11 is 1, player actors are never moved by gravity.
        if (Config.params[11] == 1 && (actor.typeFlags & 1) != 0) {
            return;
        }
        if ((actor.statusFlags & 0x1000) != 0) {
            return;
        }
        int forced = actor.moveY;
        // A nonzero moveY replaces the gravity-based step; the result is clipped so the actor
        // stops on solid ground.
        int dy = clipVertical(actor, forced == 0 ? actor.gravity + actor.fallSpeed : forced);
        // No downward room means the actor has landed, and the falling state is reset only if it
        // was actually set.
        if (dy <= 0) {
            int state = actor.stateFlags;
            if ((0x400000 & state) != 0) {
                actor.moveY = 0;
                actor.fallSpeed = 0;
                actor.fallTimer = 0;
                int status = actor.statusFlags &= ~0x20000;
                int newState = state & ~0x400000;
                actor.stateFlags = newState;
                int isPlayer = actor.typeFlags & 1;
                if (isPlayer != 0 && (0x10000 & newState) != 0 && (newState & 0x800000) == 0) {
                    actor.stateFlags = newState & ~0x70000;
                    actor.sprite.animId = (1 & actor.facing) + 0;
                }
                if ((0x40000 & status) != 0 && isPlayer != 0) {
                    actor.sprite.animId = actor.facing + 0;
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
            actor.sprite.animId = actor.facing % 2 + 36;
        }
        actor.posY += dy;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

    public final class InputMapper {
        public int remaining;
        public int lastFlag;
        public int cameraX;
        public int cameraY;
        public int offsetX;
        public int offsetY;
        public int mode;
        public ProgressData owner;
        public byte[] script;
        public ProgressData focusBox;
        public int[] offsets;
        public byte[] bits;
        InputMapper() {
            this.owner = null;
            this.script = null;
            this.focusBox = null;
            this.offsets = new int[2];
            this.bits = new byte[32];
        }
        public final int[] bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};

        public static void setActorState(ProgressData actor, int state) {
            actor.scriptState = state;
            actor.scriptTick = 0;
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
                    actor.scriptState = TouchInput.readShortLE(talkId * 2, this.script);
                    this.owner.scriptTick = 0;
                }
            }
        }

        /**
         * Mode 2 pans the camera by a fixed step for the given number of frames, starting from the
         * centre of the current view.
         */
        public final void setTarget(int dx, int dy, int steps) {
            this.mode = 2;
            this.remaining = steps;
            this.offsets[0] = dx;
            this.offsets[1] = dy;
            TileMap map = GameView.this.camera;
            int base = map.cameraX;
            this.cameraX = GameView.screenWidth2 / 2 + base;
            base = map.cameraY;
            this.cameraY = GameView.screenHeight2 / 2 + base;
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
            if ((this.mode & 2) != 0) {
                int[] step = this.offsets;
                this.cameraX += step[0];
                this.cameraY += step[1];
                GameView.this.camera.updateCamera(this.cameraX, this.cameraY);
                GameView.this.camera2.updateCamera(this.cameraX, this.cameraY);
                // Clearing mode bit 2 ends the pan once the step count runs out.
                if (--this.remaining <= 0) {
                    this.mode &= -3;
                    return false;
                } else {
                    return true;
                }
            } else {
                int target = this.offsets[0];
                int speed = this.offsetX;
                int current = this.cameraX;
                this.cameraX = GameView.moveTowards(target, (short)speed, current, 0, reached);
                target = this.offsets[1];
                speed = this.offsetY;
                current = this.cameraY;
                this.cameraY = GameView.moveTowards(target, (short)speed, current, 1, reached);
                target = this.cameraX >> 8;
                speed = this.cameraY >> 8;
                GameView.this.camera.updateCamera(target, speed);
                GameView.this.camera2.updateCamera(target, speed);
                int done = reached[0];
                // The glide is done only after both axes report that they have reached the target,
                // using bits 1 and 2 of the result.
                if ((done & 1) != 0 && (done & 2) != 0) {
                    this.mode &= -2;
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
}
