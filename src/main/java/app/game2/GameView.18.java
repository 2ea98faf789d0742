package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /*** Instances ***/
    public static SoundPlayer soundPlayer = new app.game.SoundPlayer();
    public static TouchInput keyState = new app.game.TouchInput();
    public static Renderer graphics = new Renderer();
    public static GameDataLoader stageData = new GameDataLoader();
    public static ScriptRunner physics = new ScriptRunner();
    public static DialogBox assets = new DialogBox();
    public static byte phase = 0;

    /*** Instance variables ***/
    public int activeUnits[];
    public int boundLeft;
    public AdManager adManager;
    public AnimState tracker2 = new AnimState();
    public SurfaceHolder holder;
    public final int keyCodes[] = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int animPhase = 0;
    public int blinkTick = 0;
    public int recordState = 0;
    public ProgressDialog progressDialog;
    public int timer = 0;
    public int score = 0;
    public int hitCount;
    public int stage = 0;
    public float zoom = 1.0F;
    public boolean locked = false;
    public int cheatCode2 = 0;
    public boolean dirty = false;
    public int screenWidth = Renderer.viewWidth;
    public int bestScores[] = new int[5];
    public int lineHeight = 12;
    public SaveData player = new SaveData();

    /*** Effect list ***/
    public int effectCount = 0;
    public ScriptState effects[] = new ScriptState[64];

    public boolean spawnPending = false;

    /*** Direction encoding ***/
    public final int directionCodes[] = {5, 9, 10, 6, 1, 2, 4, 8};
    public final int dirDeltaY[] = {-1, -1, 1, 1, -1, 1, 0, 0};

    /*** Game state ***/
    public boolean needRedraw = false;
    public byte musicVolume = 3;

    public int attackerIndex = 0;
    public int defenderIndex = 0;
    public int bulletY = 0;

    /**
     * スクリプトを動的に生成してイベントリストに追加。
     */
    public final void spawnObject(ProgressData progress, int x, int y, int code, int posX, int posY, byte opacity, int baseOffset, int variant) {
        ScriptState state = new ScriptState();
        AnimState anim = new AnimState();
        state.subScript = anim;
        // Only the low five bits select the effect type. Codes with no matching case create
        // nothing, and the allocated state is discarded.
        switch (code & 0x1f) {
            case 0:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.x = posX;
                // Centres the effect vertically on the source: a point height of 32 shifts it down
                // by 16.
                state.y = (progress.animState.frameHeight >> 1) + posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                // lifetime 99 is the value used for single live effects. The groups below use 30 and
                // 20 instead, and pickups set -1 once collected.
                state.lifetime = 99;
                state.flags = 4114;
                state.speed = 0;
                addEvent(state);
                break;
            case 15:
                // Seven children share one origin and spread vertically by the fixed offsets in
                // sinTable. Index i is kept in both frameIndex and speed.
                ScriptState[] group = new ScriptState[7];
                int sinTable[] = {-6, -4, -2, 2, 2, 4, 6};
                for (byte i = 6; i >= 0; i--) {
                    ScriptState child = new ScriptState();
                    group[i] = child;
                    AnimState childAnim = new AnimState();
                    child.subScript = childAnim;
                    child.owner = progress;
                    childAnim.animId = 8;
                    childAnim.sequence = 1;
                    physics.getClass();
                    ScriptRunner.interpret(childAnim, null);
                    ScriptState groupToken = group[i];
                    AnimState groupAnim = groupToken.subScript;
                    groupAnim.frameIndex = (short) i;
                    groupToken.speed = (byte) i;
                    groupToken.x = posX;
                    groupToken.y = posY - 20;
                    groupToken.depth = opacity;
                    groupToken.velocityX = sinTable[i];
                    groupToken.velocityY = 0;
                    groupToken.targetX = 0;
                    groupToken.targetY = 0;
                    groupToken.lifetime = 30;
                    // The group keeps the full code, including bits above 0x1f, with 0x1000 added.
                    groupToken.flags = (short) (code | 0x1000);
                    addEvent(groupToken);
                }
                break;
            case 16:
                // Sixteen children fan out in a ring. Each child's step comes from
                // stageData.directions[i], tripled, so an offset of {1, -2} gives velocityX 3 and
                // velocityY -6.
                ScriptState[] circleGroup = new ScriptState[16];
                for (byte i = 0; i < 16; i++) {
                    ScriptState circleChild = new ScriptState();
                    circleGroup[i] = circleChild;
                    AnimState circleChildAnim = new AnimState();
                    circleChild.subScript = circleChildAnim;
                    circleChild.owner = progress;
                    circleChildAnim.animId = 8;
                    circleChildAnim.sequence = 2;
                    physics.getClass();
                    ScriptRunner.interpret(circleChildAnim, null);
                    ScriptState circleToken = circleGroup[i];
                    circleToken.speed = (byte) i;
                    circleToken.x = posX;
                    circleToken.y = posY;
                    circleToken.depth = opacity;
                    int offset[] = stageData.directions[i];
                    circleToken.velocityX = offset[0] * 3;
                    circleToken.velocityY = offset[1] * 3;
                    // Starting position in 8.8 fixed point, 15 pixels above posY: posY=100 gives
                    // fixedY=(85<<8)=21760.
                    circleToken.fixedX = posX << 8;
                    circleToken.fixedY = (posY - 15) << 8;
                    circleToken.targetX = 0;
                    circleToken.targetY = 0;
                    circleToken.lifetime = 20;
                    circleToken.flags = (short) (code | 0x1000 | 0x2000);
                    addEvent(circleToken);
                }
                // Returning here has the same effect as break, because nothing follows the switch.
                return;
            case 3:
            case 4:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = (short) code;
                state.speed = 0;
                addEvent(state);
                break;
            case 22:
                state.owner = progress;
                anim.animId = x;
                // Variant bit 2 makes the sprite row alternate by one on odd and even ticks of the
                // source.
                if ((variant & 2) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.x = posX;
                state.y = posY;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 4626;
                state.speed = 0;
                addEvent(state);
                break;
            case 18:
                state.owner = progress;
                anim.animId = x;
                if ((variant & 2) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.y = posY + 0;
                state.depth = opacity;
                // Variant bit 1 puts the effect on alternating sides of posX by baseOffset on each
                // tick parity. Without it the effect always sits at posX+baseOffset.
                if ((variant & 1) != 0) {
                    if ((progress.tick & 1) == 0) {
                        state.x = posX - baseOffset;
                    } else {
                        state.x = posX + baseOffset;
                    }
                } else {
                    state.x = posX + baseOffset;
                }
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 4625;
                state.speed = 0;
                addEvent(state);
                break;
            case 17:
                state.owner = progress;
                anim.animId = x;
                if ((variant & 2) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                physics.getClass();
                // This case runs the animation through executeWith with the state rather than
                // through interpret, so the state is available to the script.
                ScriptRunner.executeWith(anim, state);
                state.y = posY + 0;
                state.depth = opacity;
                if ((variant & 1) != 0) {
                    if ((progress.tick & 1) == 0) {
                        state.x = posX - baseOffset;
                    } else {
                        state.x = posX + baseOffset;
                    }
                } else {
                    state.x = posX + baseOffset;
                }
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = code | 0x100 | 0x200 | 0x4000 | 0x100000;
                state.speed = 0;
                addEvent(state);
                break;
            case 20:
                state.owner = progress;
                anim.animId = x;
                // For this type, bit 1 of variant, not bit 2, controls the alternating row.
                if ((variant & 1) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 276;
                state.speed = 0;
                addEvent(state);
                break;
            case 26:
                state.owner = progress;
                // Copies the source's current animation frame directly instead of running a
                // script, so the effect starts as a snapshot of the source sprite at the source's
                // position.
                AnimState sourceToken = progress.animState;
                anim.animId = sourceToken.animId;
                anim.sequence = sourceToken.sequence;
                anim.imageId = sourceToken.imageId;
                anim.frameIndex = sourceToken.frameIndex;
                anim.flags = sourceToken.flags;
                state.x = progress.posX;
                state.y = progress.posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 135187;
                state.speed = 0;
                addEvent(state);
                break;
            case 9:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 267;
                state.speed = 0;
                addEvent(state);
                break;
            case 10:
                state.owner = progress;
                anim.animId = x;
                if ((variant & 1) != 0) {
                    anim.sequence = (progress.tick & 1) + y;
                } else {
                    anim.sequence = y;
                }
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 267;
                state.speed = 0;
                addEvent(state);
                break;
            case 12:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 16783372;
                state.speed = 0;
                addEvent(state);
                break;
            case 13:
                state.owner = progress;
                anim.animId = x;
                // The row always alternates with tick parity here, whatever variant holds.
                // x, velocityX and velocityY are left at their defaults.
                anim.sequence = (progress.tick & 1) + y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.y = posY - 4;
                state.depth = opacity;
                state.targetX = 0;
                state.targetY = 0;
                state.lifetime = 99;
                state.flags = 269;
                state.speed = 0;
                addEvent(state);
                break;
            case 24:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                // Unlike the other single effects, this one starts with nonzero velocityY, targetY
                // and speed values.
                state.velocityY = 2;
                state.targetY = 3;
                state.lifetime = 99;
                state.flags = 65814;
                state.speed = 20;
                addEvent(state);
                break;
            case 23:
                state.owner = progress;
                anim.animId = x;
                anim.sequence = y;
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.x = posX;
                state.y = posY;
                state.depth = opacity;
                state.velocityX = 0;
                state.velocityY = 0;
                state.lifetime = 99;
                state.hitLeft = 0;
                state.hitTop = 0;
                state.hitRight = 0;
                state.hitBottom = 0;
                state.flags = 2101778;
                state.speed = 0;
                addEvent(state);
                break;
        }
    }

    /**
     * 範囲内に入ったオブジェクトをプレイヤーへ向けて動かし、接触したら値を加算する。
     */
    public final void checkHits() {
        SaveData player = this.player;
        int slot = player.charmIndex;
        // A negative slot means no character is selected, so there is nothing to collect for.
        if (slot < 0) {
            return;
        }
        ProgressData progress = player.playerActor;
        // Status bit 2 suspends pickups for the character.
        if ((progress.stateFlags & 2) != 0) {
            return;
        }
        ScriptState state[] = effects;
        int data[] = new int[5];
        short[][] kRows = GameDataLoader.itemData;
        int[] rowData = player.items[slot];
        // Fills data from the selected slot's parameter row. Only index 1 (speed) and index 3
        // (pickup range) are used below.
        findLevelData(data, kRows[rowData[0]][5], rowData[3]);
        int range = data[3];
        int speed = data[1];
        int correction[] = new int[2];
        // Walks the list from newest to oldest. Only entries whose flags include 0x800 are
        // considered for pickup.
        for (int i = effectCount - 1; i >= 0; i--) {
            ScriptState s = state[i];
            int flags = s.flags;
            if ((flags & 0x800) != 0) {
                // 0x8000 marks an entry that has already started homing, so the direction and
                // speed below are set only once, on the first tick it comes within range.
                if ((flags & 0x8000) == 0) {
                    int px = progress.posX;
                    int py = progress.posY - progress.animState.extentY / 2;
                    int tx = s.x;
                    int ty = s.y;
                    int dx = px - tx;
                    Random random = RandomSource.random;
                    int dxSq = dx;
                    // This loop body runs exactly once (pw is 0, then -1), so dxSq ends as dx*dx.
                    for (int pw = 0; pw >= 0; pw--) {
                        dxSq *= dx;
                    }
                    int dyBase;
                    int dy = py - ty;
                    dyBase = dy;
                    // Runs once, like the loop above, so dyBase ends as dy*dy.
                    for (int pw2 = 0; pw2 >= 0; pw2--) {
                        dyBase *= dy;
                    }
                    // 奇数を順に引いて距離の整数平方根を求める
                    int dist = dyBase + dxSq - 1;
                    int steps = 0;
                    int stepInc = 3;
                    while (dist >= 0) {
                        dist -= stepInc;
                        stepInc += 2;
                        steps++;
                    }
                    // The range is compared in whole pixels against the floored distance, so an
                    // object exactly range pixels away is still collected.
                    if (steps > range) {
                        continue;
                    }
                    // From here on the object flies toward where the player stood at this moment.
                    // destX and destY are not updated on later ticks.
                    s.flags |= 0x8000;
                    s.speed = (byte) speed;
                    short destX = s.targetX = (short) progress.posX;
                    short destY = s.targetY = (short) (progress.posY - progress.animState.extentY / 2);
                    computeStep(s.x, s.y, destX, destY, correction);
                    int vx0 = correction[0];
                    byte scale = s.speed;
                    // computeStep's per-axis result is scaled by the level's speed value.
                    // correction is reused across iterations, so both slots are overwritten here
                    // before use.
                    int vx = correction[0] = vx0 * scale;
                    int vy = correction[1] *= scale;
                    // Position is kept in 8.8 fixed point from now on: x=10 becomes
                    // fixedX=2560.
                    s.fixedX = s.x << 8;
                    s.fixedY = s.y << 8;
                    s.velocityX = vx;
                    s.velocityY = vy;
                    s.subScript.sequence = s.category * 9 + 3 + s.variant;
                }
                int hitX = s.x;
                int hitLeft = s.hitLeft + hitX;
                int hitY = s.y;
                // The hit box is the object's position plus its hitLeft/hitTop/hitRight/hitBottom offsets, so
                // those four fields act as box extents, not motion, for these entries.
                if (intersects(hitLeft, s.hitTop + hitY, s.hitRight + hitX, hitY + s.hitBottom, progress)) {
                    soundPlayer.playEffect(32);
                    // A lifetime of -1 marks this entry as finished.
                    s.lifetime = -1;
                    drawSprite(progress, 103, s.category + 40, 0, progress.posX, progress.posY - 30, (byte) 20);
                    // Flags the newest entry in the list, which at this point follows the
                    // drawSprite call above.
                    effects[effectCount - 1].flags |= 0x200000;
                    int kind = s.category;
                    // effectData rows are grouped three per kind, and variant picks the row within
                    // the group: kind 1, variant 2 reads row 5.
                    int tripleIdx = kind * 3 + s.variant;
                    short cost = GameDataLoader.effectData[tripleIdx][2];
                    // Kind 0 restores health and kind 1 restores energy, each capped at its
                    // maximum. Kind 2 adds money. Any other kind gives nothing. Only the upper
                    // bound is clamped.
                    if (kind == 0) {
                        ProgressData pd = player.playerActor;
                        short sum = pd.health += cost;
                        short limit = pd.maxHealth;
                        if (sum > limit) {
                            pd.health = limit;
                        }
                    } else if (kind == 1) {
                        ProgressData pd = player.playerActor;
                        short sum = pd.energy += cost;
                        short limit = pd.maxEnergy;
                        if (sum > limit) {
                            pd.energy = limit;
                        }
                    } else if (kind == 2) {
                        // Money is capped at 99999.
                        if ((player.money += cost) > 99999) {
                            player.money = 99999;
                        }
                    }
                }
            }
        }
    }

    /**
     * フェーズ4へ移行し、キーと入力領域を設定する。
     */
    public final void initLevel() {
        // Keeps the phase that was active before switching to 4. bulletY is reused to hold it.
        bulletY = phase;
        phase = 4;
        soundPlayer.playMusicInternal(4, false, false);
        int bounds[] = bestScores;
        // Clears the first two entries of bestScores before the level starts. The remaining
        // entries are left as they were.
        bounds[1] = 0;
        bounds[0] = 0;
        attackerIndex = 0;
        needRedraw = false;
        // Only the first extra key code is registered. The other nine entries stay 0.
        int codes[] = new int[10];
        codes[0] = keyCodes[0];
        keyState.getClass();
        TouchInput.setExtraKeyCodes(codes);
        int rectX[] = new int[10];
        int rectY[] = new int[10];
        int rectW[] = new int[10];
        int rectH[] = new int[10];
        int w = Renderer.logicalWidth;
        // Slot 0 is placed one full width to the left of the screen with zero size, so it can
        // never be touched.
        rectX[0] = -w;
        int h = rectY[0] = Renderer.logicalHeight;
        rectH[0] = 0;
        rectW[0] = 0;
        // Slot 1 is a square, one logical width on each side, anchored at the screen centre.
        rectX[1] = w / 2;
        rectY[1] = h / 2;
        rectH[1] = w;
        rectW[1] = w;
        graphics.getClass();
        Renderer.setSlots(rectX, rectY, rectW, rectH);
        // Touch regions are copied from the Renderer's slot arrays, so setSlots must run first for
        // the regions to match the rectangles above.
        TouchInput keys = keyState;
        int[] sx = Renderer.slotX;
        int[] sy = Renderer.slotY;
        int[] sw = Renderer.slotWidth;
        int[] sh = Renderer.slotHeight;
        keys.getClass();
        TouchInput.setRegions(sx, sy, sw, sh);
    }
}
