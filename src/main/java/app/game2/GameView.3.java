package app.game2;
import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Renderer;
import app.game.SoundPlayer;
import com.wagame.SengokuLite.Sengoku;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    // 点滅タイミングに使うフレームカウンタ
    public static int frameCounter;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static Renderer graphics = new Renderer();
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    // 描画順の並べ替えを要求するフラグ
    public static boolean debugMode;
    public int hoverIndex;
    public int originX;
    public ProgressDialog progressDialog;
    public String statusText;
    public int blocker;
    public int deltaY;
    public int bottomLine;
    public int spawnY;
    public int stage;
    public int speed = 1;
    public byte musicVolume = 3;
    public byte effectVolume = 3;
    public int autoSpeed3 = 0;
    public int animPhase = 0;
    public int blinkTick = 0;
    public boolean locked = false;
    public int maxVolume = 0;
    public int cheatCode2 = 0;
    public int recordState = 0;
    public float[] scale = {1.0F, 1.0F};
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public Random random = new Random();
    public int timer = 0;
    public int gameMode = 0;
    public boolean paused = false;
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public byte[] colorFlags = {1, 0, 0};
    public boolean running = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public TileMap camera = new TileMap();
    public short[] spriteIds = new short[4];
    public short[][] spriteData = new short[4][];
    // メインスプライトデータ数を記憶する変数
    public int spriteCount2 = 0;
    public ProgressData[] sprites = new ProgressData[128];
    // 各スプライトごとの描写順管理用テーブル
    public int[] spriteOrder = new int[128];
    public SaveData player = new SaveData();
    // 画面上のエフェクト数を記憶する変数
    public int effectCount = 0;
    // エフェクトデータを管理するテーブル
    public ScriptState[] effects = new ScriptState[64];
    public boolean spawnPending = false;
    public boolean directMode = false;
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public boolean needRedraw = false;
    public int[] bounds = null;
    public int pathLength = 0;
    public int animFrame4 = 0;
    public int[] bulletX2 = new int[8];
    public int[] slotY = new int[8];
    public byte[] bulletType = new byte[8];
    public int slotCount = 0;
    public boolean gameOver = false;
    public int lastSelection = -1;
    public int cursorX = 0;
    public int cameraY = 0;
    public int lives = 5;
    public int attackCount = 0;
    public int gap = 2;
    public int lineHeight = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public float zoom = 1.0F;
    public int bgmTrack = 0;
    public int score = 0;
    public int combo2 = 0;
    public int dragStartY2 = 0;
    public int fadeAlpha = 0;
    public int scrollTarget = 0;
    public int hitCount = 0;
    public boolean battleOver2 = false;
    public int damage = 0;
    public int effectY = 0;
    public int flashTimer = 0;
    public Sengoku activity;
    public AdManager adManager;
    public SurfaceHolder holder;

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
                        GameView.physics.getClass();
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
                                ScriptRunner physics = GameView.physics;
                                AnimState animState4 = sprite.animState;
                                physics.getClass();
                                ScriptRunner.interpret(animState4, null);
                                finished = 1;
                            } else if (sprite.deathDelay == 0 || --sprite.deathTimer > 0) {
                                finished = 0;
                            } else {
                                sprite.stateFlags = status | 0x100000;
                                AnimState animState5 = sprite.animState;
                                animState5.sequence = (sprite.facing & 1) + 10;
                                GameView.physics.getClass();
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
                            this.moveActor(sprite);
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
                                        GameView.physics.getClass();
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
                                                GameView.physics.getClass();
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
                                            GameView.physics.getClass();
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
                                            GameView.physics.getClass();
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
                        ScriptRunner physics = GameView.physics;
                        AnimState animState = sprite.animState;
                        physics.getClass();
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
                                    // linkOffset is in half units and is doubled. The x offset is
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
                            // from params[18], the flag is cleared and status bit 2 is set.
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
}
