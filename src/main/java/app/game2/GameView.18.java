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
    public AdManager gameThread2;
    public AnimState cursor = new AnimState();
    public SurfaceHolder holder;
    public final int keyCodes[] = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int cameraX2 = 0;
    public int cameraY2 = 0;
    public int combo3 = 0;
    public ProgressDialog progressDialog;
    public int timer = 0;
    public int score = 0;
    public int hitCount;
    public int stage = 0;
    public float zoom = 1.0F;
    public boolean paused3 = false;
    public int blinkTick = 0;
    public boolean dirty = false;
    public int screenWidth = Renderer.screenWidth;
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
    public byte moveDirX = 3;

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
                state.effectState = progress;
                anim.x = x;
                anim.y = y;
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.targetX = posX;
                // Centres the effect vertically on the source: a point height of 32 shifts it down
                // by 16.
                state.targetY = (progress.point.height >> 1) + posY;
                state.opacity = opacity;
                state.originY = 0;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                // tileX 99 is the value used for single live effects. The groups below use 30 and
                // 20 instead, and pickups set -1 once collected.
                state.tileX = 99;
                state.originX = 4114;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 15:
                // Seven children share one origin and spread vertically by the fixed offsets in
                // sinTable. Index i is kept in both spriteIndex and scaleY.
                ScriptState[] group = new ScriptState[7];
                int sinTable[] = {-6, -4, -2, 2, 2, 4, 6};
                for (byte i = 6; i >= 0; i--) {
                    ScriptState child = new ScriptState();
                    group[i] = child;
                    AnimState childAnim = new AnimState();
                    child.subScript = childAnim;
                    child.effectState = progress;
                    childAnim.x = 8;
                    childAnim.y = 1;
                    physics.getClass();
                    ScriptRunner.interpret(childAnim, null);
                    ScriptState groupToken = group[i];
                    AnimState groupAnim = groupToken.subScript;
                    groupAnim.spriteIndex = (short) i;
                    groupToken.scaleY = (byte) i;
                    groupToken.targetX = posX;
                    groupToken.targetY = posY - 20;
                    groupToken.opacity = opacity;
                    groupToken.originY = sinTable[i];
                    groupToken.posX = 0;
                    groupToken.animFrame = 0;
                    groupToken.animLength = 0;
                    groupToken.tileX = 30;
                    // The group keeps the full code, including bits above 0x1f, with 0x1000 added.
                    groupToken.originX = (short) (code | 0x1000);
                    addEvent(groupToken);
                }
                break;
            case 16:
                // Sixteen children fan out in a ring. Each child's step comes from
                // stageData.circleOffsets[i], tripled, so an offset of {1, -2} gives originY 3 and
                // posX -6.
                ScriptState[] circleGroup = new ScriptState[16];
                for (byte i = 0; i < 16; i++) {
                    ScriptState circleChild = new ScriptState();
                    circleGroup[i] = circleChild;
                    AnimState circleChildAnim = new AnimState();
                    circleChild.subScript = circleChildAnim;
                    circleChild.effectState = progress;
                    circleChildAnim.x = 8;
                    circleChildAnim.y = 2;
                    physics.getClass();
                    ScriptRunner.interpret(circleChildAnim, null);
                    ScriptState circleToken = circleGroup[i];
                    circleToken.scaleY = (byte) i;
                    circleToken.targetX = posX;
                    circleToken.targetY = posY;
                    circleToken.opacity = opacity;
                    int offset[] = stageData.circleOffsets[i];
                    circleToken.originY = offset[0] * 3;
                    circleToken.posX = offset[1] * 3;
                    // Starting position in 8.8 fixed point, 15 pixels above posY: posY=100 gives
                    // flags=(85<<8)=21760.
                    circleToken.posY = posX << 8;
                    circleToken.flags = (posY - 15) << 8;
                    circleToken.animFrame = 0;
                    circleToken.animLength = 0;
                    circleToken.tileX = 20;
                    circleToken.originX = (short) (code | 0x1000 | 0x2000);
                    addEvent(circleToken);
                }
                // Returning here has the same effect as break, because nothing follows the switch.
                return;
            case 3:
            case 4:
                state.effectState = progress;
                anim.x = x;
                anim.y = y;
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.originY = 0;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = (short) code;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 22:
                state.effectState = progress;
                anim.x = x;
                // Variant bit 2 makes the sprite row alternate by one on odd and even ticks of the
                // source.
                if ((variant & 2) != 0) {
                    anim.y = (progress.tick & 1) + y;
                } else {
                    anim.y = y;
                }
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.opacity = opacity;
                state.originY = 0;
                state.posX = 0;
                state.targetX = posX;
                state.targetY = posY;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 4626;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 18:
                state.effectState = progress;
                anim.x = x;
                if ((variant & 2) != 0) {
                    anim.y = (progress.tick & 1) + y;
                } else {
                    anim.y = y;
                }
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.targetY = posY + 0;
                state.opacity = opacity;
                // Variant bit 1 puts the effect on alternating sides of posX by baseOffset on each
                // tick parity. Without it the effect always sits at posX+baseOffset.
                if ((variant & 1) != 0) {
                    if ((progress.tick & 1) == 0) {
                        state.targetX = posX - baseOffset;
                    } else {
                        state.targetX = posX + baseOffset;
                    }
                } else {
                    state.targetX = posX + baseOffset;
                }
                state.originY = 0;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 4625;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 17:
                state.effectState = progress;
                anim.x = x;
                if ((variant & 2) != 0) {
                    anim.y = (progress.tick & 1) + y;
                } else {
                    anim.y = y;
                }
                physics.getClass();
                // This case runs the animation through executeWith with the state rather than
                // through interpret, so the state is available to the script.
                ScriptRunner.executeWith(anim, state);
                state.targetY = posY + 0;
                state.opacity = opacity;
                if ((variant & 1) != 0) {
                    if ((progress.tick & 1) == 0) {
                        state.targetX = posX - baseOffset;
                    } else {
                        state.targetX = posX + baseOffset;
                    }
                } else {
                    state.targetX = posX + baseOffset;
                }
                state.originY = 0;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = code | 0x100 | 0x200 | 0x4000 | 0x100000;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 20:
                state.effectState = progress;
                anim.x = x;
                // For this type, bit 1 of variant, not bit 2, controls the alternating row.
                if ((variant & 1) != 0) {
                    anim.y = (progress.tick & 1) + y;
                } else {
                    anim.y = y;
                }
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 276;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 26:
                state.effectState = progress;
                // Copies the source's current animation frame directly instead of running a
                // script, so the effect starts as a snapshot of the source sprite at the source's
                // position.
                AnimState sourceToken = progress.point;
                anim.x = sourceToken.x;
                anim.y = sourceToken.y;
                anim.frame = sourceToken.frame;
                anim.spriteIndex = sourceToken.spriteIndex;
                anim.flags = sourceToken.flags;
                state.targetX = progress.x;
                state.targetY = progress.y;
                state.opacity = opacity;
                state.originY = 0;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 135187;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 9:
                state.effectState = progress;
                anim.x = x;
                anim.y = y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 267;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 10:
                state.effectState = progress;
                anim.x = x;
                if ((variant & 1) != 0) {
                    anim.y = (progress.tick & 1) + y;
                } else {
                    anim.y = y;
                }
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 267;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 12:
                state.effectState = progress;
                anim.x = x;
                anim.y = y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.originY = 0;
                state.posX = 0;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 16783372;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 13:
                state.effectState = progress;
                anim.x = x;
                // The row always alternates with tick parity here, whatever variant holds.
                // targetX, originY and posX are left at their defaults.
                anim.y = (progress.tick & 1) + y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.targetY = posY - 4;
                state.opacity = opacity;
                state.animFrame = 0;
                state.animLength = 0;
                state.tileX = 99;
                state.originX = 269;
                state.scaleY = 0;
                addEvent(state);
                break;
            case 24:
                state.effectState = progress;
                anim.x = x;
                anim.y = y;
                physics.getClass();
                ScriptRunner.executeWith(anim, state);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.originY = 0;
                // Unlike the other single effects, this one starts with nonzero posX, animLength
                // and scaleY values.
                state.posX = 2;
                state.animLength = 3;
                state.tileX = 99;
                state.originX = 65814;
                state.scaleY = 20;
                addEvent(state);
                break;
            case 23:
                state.effectState = progress;
                anim.x = x;
                anim.y = y;
                physics.getClass();
                ScriptRunner.interpret(anim, null);
                state.targetX = posX;
                state.targetY = posY;
                state.opacity = opacity;
                state.originY = 0;
                state.posX = 0;
                state.tileX = 99;
                state.angle = 0;
                state.velX = 0;
                state.velY = 0;
                state.scaleX = 0;
                state.originX = 2101778;
                state.scaleY = 0;
                addEvent(state);
                break;
        }
    }

    /**
     * 範囲内に入ったオブジェクトをプレイヤーへ向けて動かし、接触したら値を加算する。
     */
    public final void checkHits() {
        SaveData player = this.player;
        int slot = player.selectedSlot;
        // A negative slot means no character is selected, so there is nothing to collect for.
        if (slot < 0) {
            return;
        }
        ProgressData progress = player.character;
        // Status bit 2 suspends pickups for the character.
        if ((progress.status & 2) != 0) {
            return;
        }
        ScriptState state[] = effects;
        int data[] = new int[5];
        short[][] kRows = GameDataLoader.paramTable;
        int[] rowData = player.slotTable[slot];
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
            int flags = s.originX;
            if ((flags & 0x800) != 0) {
                // 0x8000 marks an entry that has already started homing, so the direction and
                // speed below are set only once, on the first tick it comes within range.
                if ((flags & 0x8000) == 0) {
                    int px = progress.x;
                    int py = progress.y - progress.point.extentY / 2;
                    int tx = s.targetX;
                    int ty = s.targetY;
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
                    s.originX |= 0x8000;
                    s.scaleY = (byte) speed;
                    short destX = s.animFrame = (short) progress.x;
                    short destY = s.animLength = (short) (progress.y - progress.point.extentY / 2);
                    computeStep(s.targetX, s.targetY, destX, destY, correction);
                    int vx0 = correction[0];
                    byte scale = s.scaleY;
                    // computeStep's per-axis result is scaled by the level's speed value.
                    // correction is reused across iterations, so both slots are overwritten here
                    // before use.
                    int vx = correction[0] = vx0 * scale;
                    int vy = correction[1] *= scale;
                    // Position is kept in 8.8 fixed point from now on: targetX=10 becomes
                    // posY=2560.
                    s.posY = s.targetX << 8;
                    s.flags = s.targetY << 8;
                    s.originY = vx;
                    s.posX = vy;
                    s.subScript.y = s.timer * 9 + 3 + s.tileY;
                }
                int hitX = s.targetX;
                int hitLeft = s.angle + hitX;
                int hitY = s.targetY;
                // The hit box is the object's position plus its angle/velX/velY/scaleX offsets, so
                // those four fields act as box extents, not motion, for these entries.
                if (intersects(hitLeft, s.velX + hitY, s.velY + hitX, hitY + s.scaleX, progress)) {
                    soundPlayer.playEffect(32);
                    // A tileX of -1 marks this entry as finished.
                    s.tileX = -1;
                    drawSprite(progress, 103, s.timer + 40, 0, progress.x, progress.y - 30, (byte) 20);
                    // Flags the newest entry in the list, which at this point follows the
                    // drawSprite call above.
                    effects[effectCount - 1].originX |= 0x200000;
                    int kind = s.timer;
                    // rewardTable rows are grouped three per kind, and tileY picks the row within
                    // the group: kind 1, tileY 2 reads row 5.
                    int tripleIdx = kind * 3 + s.tileY;
                    short cost = GameDataLoader.rewardTable[tripleIdx][2];
                    // Kind 0 restores health and kind 1 restores energy, each capped at its
                    // maximum. Kind 2 adds money. Any other kind gives nothing. Only the upper
                    // bound is clamped.
                    if (kind == 0) {
                        ProgressData pd = player.character;
                        short sum = pd.health += cost;
                        short limit = pd.maxHealth;
                        if (sum > limit) {
                            pd.health = limit;
                        }
                    } else if (kind == 1) {
                        ProgressData pd = player.character;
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
