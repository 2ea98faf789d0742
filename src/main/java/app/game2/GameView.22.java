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
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static GameDataLoader stageData = new GameDataLoader();
    public static ScriptRunner physics = new ScriptRunner();
    public int cursorX2;
    public int cameraX;
    public ProgressDialog progressDialog;
    public int blocker;
    public int speed = 1;
    public byte musicVolume = 3;
    public byte effectVolume = 3;
    public int autoSpeed3 = 0;
    public int cameraX3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public boolean locked = false;
    public int merchantType = 0;
    public int maxVolume = 0;
    public int cheatCode2 = 0;
    public InputMapper input = new InputMapper();
    public Random random = new Random();
    public int timer = 0;
    public int gameMode = 0;
    public boolean paused = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public boolean running = false;
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    public SaveData player = new SaveData();
    public boolean spawnPending = false;
    public boolean needRedraw = false;
    public int[] bulletX2 = new int[8];
    public int[] slotX = new int[8];
    public byte[] bulletType = new byte[8];
    public int slotCount = 0;
    public boolean gameOver = false;
    public int cursorX = 0;
    public int lineHeight = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int keyHeld = 0;
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public int countdown2 = 0;
    public int flashCount = 0;
    public int animStep = 0;
    public int choice2 = 0;
    public Sengoku activity;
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
                                    int hitY = target.posY - (target.animState.frameHeight >> 1);
                                    spawnEffect(attacker, 102, 0, 22, hitX, hitY, (byte) 20);
                                    AnimState anim = attacker.animState;
                                    if ((anim.flags & 0x200) != 0) {
                                        spawnEffect(attacker, anim.eventId, anim.eventParam, 22, hitX, hitY, (byte) 10);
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
                                        changeHp(player.linkedActor, -damage, true);
                                    }
                                    changeHp(target, -damage, true);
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
                                    spawnEffect(attacker, 102, 0, 22, targetX, hitY, (byte) 20);
                                    AnimState anim = attacker.animState;
                                    if ((anim.flags & 0x200) != 0) {
                                        spawnEffectEx(attacker, anim.eventId, anim.eventParam, 22, targetX, hitY, (byte) 10, 0, 2);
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
            attacker.timer = 100;
        }
    }

    /** Resets the on-screen controls: key map, touch zones and zoom. */
    public final void initControls() {
        cursorX2 = 50;
        cameraX = 50;
        cameraY3 = 0;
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
}
