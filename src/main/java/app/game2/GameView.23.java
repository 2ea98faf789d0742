package app.game2;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.data.GameConstants;
import app.game.FrameTimer;
import app.game.Renderer;
import app.game.SoundPlayer;
import app.game.TouchInput;
import com.wagame.SengokuLite.Sengoku;

/**
 * Surface view that hosts the game loop state and the script interpreter for cutscene and event
 * scripts. Most state is instance fields; display size, timers, assets and clip arrays are static
 * and shared by every instance.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
  public static int				displayWidth;
  public static int				displayHeight;
  public static GameConstants		gameConstants		= new GameConstants();
  public static SoundPlayer		soundPlayer			= new SoundPlayer();
  public static FrameTimer		gameTimer			= new FrameTimer();
  public static ScriptRunner		physics				= new ScriptRunner();
  public static Assets			assets				= new Assets();
  public static int			defaultMode;
  /**
   * The four clip arrays are indexed by timer; opcode 90 appends an entry and opcode 91 steps
   * back, so they act as a stack whose depth is timer.
   */
  public static int[]				clipX;
  public static int[]				clipY;
  public static int[]				clipWidth;
  public static int[]				clipHeight;
  public static byte				phase;
  public static int				effectType;
  public static int				effectFrame;

  public int             screenWidth2;
  public int             screenHeight2;
  public ProgressDialog  progressDialog;
  public int             activeLevel2;
  public int             savedLevel;
  public int             savedStage;
  public String          statusText;
  public int             speed         = 1;
  /**
   * Starts at 3.
   */
  public byte            moveDirX      = 2 + 1;
  public byte            fadeTarget    = 3;
  public int             scrollX       = 0;
  public int             scrollY       = 0;
  public int             cameraX2      = 0;
  public int             cameraY2      = 0;
  public boolean         paused3       = false;
  public int             cameraX3      = 0;
  public int             animPhase     = 0;
  public int             blinkTick     = 0;
  public int             combo3        = 0;
  public float[]         scale         = {1.0F, 1.0F};
  public EffectManager   hud           = new EffectManager();
  public InputMapper     input         = new InputMapper();
  public int             timer         = 0;
  public int             delay         = 0;
  public boolean         dirty         = false;
  public int             screenWidth   = Renderer.viewWidth;
  public int             screenHeight  = Renderer.viewHeight;
  public StringBuffer    textBuffer    = new StringBuffer(32);
  public byte[]          colorFlags    = {1, 0, 0};
  public int[]           cooldowns     = new int[5];
  public int             lastFlag      = 0;
  public Camera          camera        = new Camera();
  public Camera          backCamera    = new Camera();
  public short[]         tempShorts    = new short[4];
  public int             actorCount    = 0;
  public Actor[]         actors        = new Actor[128];
  public PlayerState     player        = new PlayerState();
  public int             effectCount   = 0;
  public Effect[]        effects       = new Effect[64];
  public int             currentMenuXAnim = 0;
  public boolean         menuHasItems  = false;
  public boolean         menuReturn    = false;
  public boolean         needRedraw    = false;
  public int[]           pendingList   = null;
  public int             pendingCount  = 0;
  public int[]           slotX         = new int[8];
  public int[]           slotY         = new int[8];
  public byte[]          slotType      = new byte[8];
  public int             slotCount     = 0;
  public boolean         delaying      = false;
  /**
   * Four ints in the order the name gives: x1, x2, y1, y2.
   */
  public int[]           x1x2y1y2      = new int[4];
  public int             remaining     = 5;
  public int             loopExtendable = 0;
  public int             selectedRow   = 0;
  public int             lineHeight    = 12;
  public final int[]     keyCodes      = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  public int             animFrame     = 0;
  public boolean         battleOver    = false;
  public int             score         = 0;
  public int             scrollTarget  = 0;
  public int             hitCount      = 0;
  public int             scrollEndX    = 0;
  public int             scrollTicks   = 0;
  public int             pathStart     = 0;
  public int             floorY        = 0;
  public int             overlayTick   = 0;
  public int             overlayPhase  = 0;
  public int             overlayHeight = 0;
  public int             overlayOffset = 0;
  public boolean         isNight       = false;
  public AnimState       cursor        = new AnimState();
  public int             autoSpeed     = 0;
  public int             autoDelay     = 0;
  public int             battleRound   = 0;
  public int             hoverX        = 0;
  public boolean         hasLevelEnd   = false;
  public int             resetDelay    = 0;
  public int             loadSlot      = 0;
  public int             countdown     = 0;
  public int             optionValue   = 0;
  public int             animState     = 0;
  public Sengoku         activity;
  public GameThread      gameThread2;
  public SurfaceHolder   holder;

  /**
   * Reads the script bytes of one actor and drives the camera, actors, flags and effects from it.
   * owner is the actor whose script runs; script is the shared byte array; focusBox, when set, is
   * an actor the camera keeps following while opcode 65 moves actors.
   */
  public final class InputMapper
  {
    public int     secondaryOffset;
    public int     scrollSpeed;
    public int     scrollPosX;
    public int     scrollPosY;
    public int     targetX;
    public int     targetY;
    public int     scrollState;
    public Actor   owner     = null;
    public byte[]  script    = null;
    public Actor   focusBox  = null;
    public int[]   offsets   = new int[2];
    /**
     * Single-bit masks for bit positions 0 to 7, for example bitMasks[3] is 8.
     */
    public final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * 32 bytes hold 256 one-bit flags.
     */
    public byte[]  flagBytes = new byte[32];

    /**
     * Runs the owner's script until an instruction yields for this frame.
     * Returns true when no script is running or the script has ended.
     * An opcode of 8000 or more marks an instruction that has started and waits to finish.
     */
    public final boolean runScript()
    {
      // The script position is kept in two places: offset is the absolute index into script, and
      // behavior.scriptPos is the same position relative to behavior.scriptBase. Every non-jump
      // opcode advances both by the same instruction length so the actor resumes at the right
      // place next frame.
      Actor behavior = owner;
      // Mask with every bit set except bit 0; used to clear the finished bit of an AnimState once
      // a wait on its animation ends.
      int clearBit = TouchInput.bitwiseNot(1);
      if (behavior != null && script != null)
      {
        // Opcodes are 16-bit little-endian values at offset; operands follow at offset + 2.
        int offset = behavior.scriptBase + behavior.scriptPos;
        Actor labelOffset = null;
        boolean done = false;
        // Instructions that only change state leave done false so the next one runs in the same
        // frame; instructions that act on the screen or must wait set done and yield until the
        // next call.
        while (!done)
        {
          short op = TouchInput.readShortLE(offset, script);
          switch (op)
          {
          // Unconditional jump: the four bytes after the opcode are an absolute offset into
          // script, and setActorState takes the new position from there.
          case 1:
            offset = TouchInput.readIntLE(offset + 2, script);
            setActorState(behavior, offset);
            break;

          // Jump if the flag numbered by the unsigned byte operand is set; 7 bytes in all: opcode,
          // flag byte, 4-byte target.
          case 2:
            if (hasFlag(TouchInput.toUnsigned(script[offset + 2])))
            {
              offset = TouchInput.readIntLE(offset + 3, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 7;
              behavior.scriptPos += 7;
            }
            break;

          // Jump if that flag is clear; same 7-byte layout as opcode 2.
          case 3:
            if (!hasFlag(TouchInput.toUnsigned(script[offset + 2])))
            {
              offset = TouchInput.readIntLE(offset + 3, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 7;
              behavior.scriptPos += 7;
            }
            break;

          case 4:
            setFlagValue(TouchInput.toUnsigned(script[offset + 2]));
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 5:
            clearFlag(TouchInput.toUnsigned(script[offset + 2]));
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Opcodes 6 to 9 use the selected actor's count as the flag number. The jump forms are 6
          // bytes: opcode plus a 4-byte target.
          case 6:
            if (hasFlag(player.selected.count))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 7:
            if (!hasFlag(player.selected.count))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 8:
            setFlagValue(player.selected.count);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          case 9:
            clearFlag(player.selected.count);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          // Byte 2 equal to 1 adds the 512 flag; byte 4 picks the kind. Kind 1 keeps mode 3, kind
          // 2 gives mode 0, kind 3 gives mode 1, and any other value gives mode 0 with no extra
          // bits. Byte 3 is passed unsigned. The view then switches to mode 70 and the script
          // yields.
          case 10:
            {
              int scrollMode = 3;
              int scrollFlags;
              if (script[offset + 2] == 1)
              {
                scrollFlags = 512;
              }
              else
              {
                scrollFlags = 0;
              }
              byte kind = script[offset + 4];
              // For a byte this test is true only when kind is 1.
              if (kind > 0 && kind < 2)
              {
                scrollFlags |= 0x20;
              }
              else if (kind == 2)
              {
                scrollFlags |= 0x25000;
                scrollMode = 0;
              }
              else if (kind == 3)
              {
                scrollFlags |= 0x20000;
                scrollMode = 1;
              }
              else
              {
                scrollMode = 0;
              }
              setScroll(scrollMode, TouchInput.toUnsigned(script[offset + 3]), scrollFlags);
              setMode2(GameView.this, 70);
              offset += 5;
              behavior.scriptPos += 5;
              done = true;
            }
            break;

          // Yields every frame and moves on only once bit 0x1000000 of assets.flags is set, so the
          // script holds here until then.
          case 11:
            if ((assets.flags & 0x1000000) != 0)
            {
              offset += 2;
              behavior.scriptPos += 2;
            }
            done = true;
            break;

          // Two-phase wait. On first run the plain opcode arms gameTimer with the frame count and
          // the opcode in the script is rewritten to op + 8000. Later calls see 8012 and keep
          // yielding until the timer stops, then write back 12 so the script can be replayed, and
          // step over the 4-byte instruction. The same pattern is used by 13, 27, 55, 58, 65, 83,
          // 84, 85, 86 and 98.
          case 12:
          case 8012:
            if (op < 8000)
            {
              short frames = TouchInput.readShortLE(offset + 2, script);
              // A count of 0 leaves the timer inactive, so the next call finds it not running and
              // the wait ends after one frame.
              if (frames == 0)
              {
                gameTimer.active = false;
                gameTimer.elapsed = gameTimer.counter = gameTimer.interval;
                gameTimer.target = frames;
              }
              else
              {
                gameTimer.active = true;
                gameTimer.elapsed = gameTimer.counter = gameTimer.interval;
                gameTimer.target = frames;
              }
              // The script array is edited in place, so a script that is reset while in this state
              // restarts with the 8000-range opcode still in it.
              TouchInput.writeShortLE((short) 8012, script, offset);
            }
            else if (!gameTimer.isRunning())
            {
              TouchInput.writeShortLE((short) 12, script, offset);
              offset += 4;
              behavior.scriptPos += 4;
            }
            done = true;
            break;

          case 13:
          case 8013:
            if (op < 8000)
            {
              set_frame(TouchInput.readShortLE(offset + 2, script));
              TouchInput.writeShortLE((short) 8013, script, offset);
            }
            else if (!consumeDelay())
            {
              TouchInput.writeShortLE((short) 13, script, offset);
              offset += 4;
              behavior.scriptPos += 4;
            }
            done = true;
            break;

          // Jump when the selected actor has a flagId of 0; 6 bytes.
          case 14:
            if (player.selected.flagId == 0)
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 15:
            if (hasFlag(player.selected.flagId))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 16:
            if (!hasFlag(player.selected.flagId))
            {
              offset = TouchInput.readIntLE(offset + 2, script);
              setActorState(behavior, offset);
            }
            else
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            break;

          case 17:
            setFlagValue(player.selected.flagId);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          case 18:
            clearFlag(player.selected.flagId);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          // Sets player bit 0x200 and starts effect 20. A positive operand also turns on auto mode
          // with speed 1 and delay 15; opcode 21 clears all of these again.
          case 20:
            player.flags |= 0x200;
            effectType = 20;
            effectFrame = 3;
            if (script[offset + 2] > 0)
            {
              autoSpeed = 1;
              autoDelay = 15;
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          case 21:
            autoSpeed = 0;
            autoDelay = 0;
            player.flags &= ~0x200;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          // Opcodes 22 and 23 switch the HUD between states: from 11 to mode 12 when clearing
          // player bit 0x100, and from 10 to mode 13 when setting it.
          case 22:
            if (hud.state == 11)
            {
              hud.setMode(12);
            }
            player.flags &= ~0x100;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 23:
            if (hud.state == 10)
            {
              hud.setMode(13);
            }
            player.flags |= 0x100;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          // Yields without advancing until the HUD reports done, so the same instruction is read
          // again each frame.
          case 24:
            if (hud.done())
            {
              offset += 2;
              behavior.scriptPos += 2;
              done = true;
            }
            break;

          // Moves the camera to an actor. Byte 4 equal to 1 scrolls there smoothly; any other
          // value jumps at once and keeps the actor as focusBox so later moves are followed.
          // findActor's result is used without a null check here.
          case 25:
            labelOffset = findActor(script[offset + 2]);
            setScrollSpeed(script[offset + 3]);
            if (script[offset + 4] == 1)
            {
              go(labelOffset.x, labelOffset.y, 1);
            }
            else
            {
              go(labelOffset.x, labelOffset.y, 0);
              focusBox = labelOffset;
            }
            offset += 5;
            behavior.scriptPos += 5;
            done = true;
            break;

          // Jumps the camera to a tile; byte operands are tile coordinates and are multiplied by
          // the camera's tile size into pixels.
          case 26:
            {
              int tileSize = camera.tileSize;
              go(script[offset + 2] * tileSize, script[offset + 3] * tileSize, 0);
              offset += 4;
              behavior.scriptPos += 4;
              done = true;
            }
            break;

          case 27:
          case 8027:
            if (op < 8000)
            {
              focusBox = null;
              // Byte 4 is doubled, so a value of 10 gives 20. Any actor being followed is dropped
              // first so the scroll is not overridden.
              startScroll(script[offset + 2], script[offset + 3], script[offset + 4] * 2);
              TouchInput.writeShortLE((short) 8027, script, offset);
            }
            else if (!runCheck())
            {
              TouchInput.writeShortLE((short) 27, script, offset);
              offset += 5;
              behavior.scriptPos += 5;
            }
            done = true;
            break;

          // Smooth scroll to a tile given as two 16-bit coordinates, with speed byte 6 doubled. 7
          // bytes.
          case 28:
            {
              focusBox = null;
              short tileX = TouchInput.readShortLE(offset + 2, script);
              short tileY = TouchInput.readShortLE(offset + 4, script);
              setScrollSpeed(script[offset + 6] * 2);
              int tileSize = camera.tileSize;
              go(tileX * tileSize, tileY * tileSize, 1);
              offset += 7;
              behavior.scriptPos += 7;
              done = true;
            }
            break;

          // Yields without advancing while the scroll check still holds and scroll bit 4 is clear;
          // once either changes, bit 4 is cleared and the instruction is passed.
          case 29:
            if (runCheck() && (scrollState & 4) == 0)
            {
              done = true;
              break;
            }
            scrollState &= ~4;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 30:
            {
              phase = script[offset + 2];
              // An operand byte of -1 (0xFF) selects looping playback; any other value plays once.
              // The track number is also kept in the static phase.
              boolean loop = script[offset + 3] == -1;
              soundPlayer.playMusic(phase, loop);
              offset += 4;
              behavior.scriptPos += 4;
              done = true;
            }
            break;

          // Opens a menu in view mode 30 and ends this script at once: reset clears owner and sets
          // scriptPos to 0, and false is returned without reaching the common exit. Byte 3 equal
          // to 1 clears menuReturn; any other value sets it.
          case 31:
            menuHasItems = false;
            currentMenuXAnim = script[offset + 2];
            if (script[offset + 3] == 1)
            {
              menuReturn = false;
            }
            else
            {
              menuReturn = true;
            }
            setMode2(GameView.this, 30);
            reset(behavior);
            if (delaying)
            {
              delaying = false;
            }
            return false;

          // Waits for animState: the first visit moves it from 0 to 1, and only once it reaches 2
          // or more is the layout built, mode 600 entered and the instruction passed.
          case 32:
            if (animState == 0)
            {
              animState = 1;
            }
            if (animState >= 2)
            {
              initLayout();
              setMode2(GameView.this, 600);
              offset += 2;
              behavior.scriptPos += 2;
            }
            done = true;
            break;

          // Leaves done false and does not move offset, so this opcode is read again at once and
          // the loop never ends; it must not appear in a script.
          case 33:
            break;

          // Operand 0 sets hoverX to 999 and marks bit 0x10000 on every actor without bit 0 in
          // flagsA; any other value clears that bit on the same actors and sets hoverX back to 0.
          case 38:
            if (script[offset + 2] == 0)
            {
              hoverX = 999;
              dirty = true;
              for (int k = 0; k < actorCount; k++)
              {
                Actor actor = actors[k];
                int flags = actor.flagsA;
                if ((flags & 1) == 0)
                {
                  actor.flagsA = flags | 0x10000;
                }
              }
            }
            else
            {
              hoverX = 0;
              dirty = false;
              for (int k = 0; k < actorCount; k++)
              {
                Actor actor = actors[k];
                int flags = actor.flagsA;
                if ((flags & 1) == 0)
                {
                  actor.flagsA = flags & ~0x10000;
                }
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          // Pauses the game, enters mode 9999 and ends the script the same way as opcode 31.
          case 39:
            pauseGame();
            setMode2(GameView.this, 9999);
            hud.setMode(13);
            reset(behavior);
            return false;

          case 51:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.anim;
              if (anim != null)
              {
                anim.animId = script[offset + 3];
                physics.execute(anim);
              }
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          // Sets an actor's pose directly. With byte 4 non-zero, the actor's facing bit is added,
          // so poses come in pairs with the left-facing one first. lastPose of -1 forces the new
          // pose to be applied.
          case 52:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.anim;
              if (anim != null)
              {
                anim.lastPose = -1;
                if (script[offset + 4] == 0)
                {
                  anim.pose = script[offset + 3];
                }
                else
                {
                  anim.pose = script[offset + 3] + (labelOffset.facing & 1);
                }
              }
            }
            offset += 5;
            behavior.scriptPos += 5;
            done = true;
            break;

          case 53:
            labelOffset = player.selected;
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.anim;
              if (anim != null)
              {
                anim.animId = script[offset + 2];
                physics.execute(anim);
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          case 54:
            labelOffset = player.selected;
            if (labelOffset != null)
            {
              AnimState anim = labelOffset.anim;
              if (anim != null)
              {
                anim.lastPose = -1;
                if (script[offset + 3] == 0)
                {
                  anim.pose = script[offset + 2];
                }
                else
                {
                  anim.pose = script[offset + 2] + (labelOffset.facing & 1);
                }
              }
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          // Waits until the named actor's animation sets bit 0 in its flags, then clears that bit
          // and moves on. A missing actor or animation passes the instruction at once.
          case 55:
          case 8055:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset == null)
            {
              offset += 3;
              behavior.scriptPos += 3;
            }
            else
            {
              AnimState anim = labelOffset.anim;
              if (anim == null)
              {
                offset += 3;
                behavior.scriptPos += 3;
              }
              else if (op < 8000)
              {
                TouchInput.writeShortLE((short) 8055, script, offset);
              }
              else
              {
                short animFlags = anim.flags;
                if ((animFlags & 1) != 0)
                {
                  anim.flags = (short) (animFlags & clearBit);
                  TouchInput.writeShortLE((short) 55, script, offset);
                  offset += 3;
                  behavior.scriptPos += 3;
                }
              }
            }
            done = true;
            break;

          // Yields while any of bits 0x460000 are set on the actor's flagsB; a missing actor
          // passes at once.
          case 56:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset == null)
            {
              offset += 3;
              behavior.scriptPos += 3;
            }
            else if ((labelOffset.flagsB & 0x460000) == 0)
            {
              offset += 3;
              behavior.scriptPos += 3;
            }
            done = true;
            break;

          // Looks the actor up but sets the facing on the script's own actor.
          case 57:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              behavior.facing = script[offset + 3];
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          case 58:
          case 8058:
            labelOffset = player.selected;
            if (labelOffset == null)
            {
              offset += 2;
              behavior.scriptPos += 2;
            }
            else
            {
              AnimState anim = labelOffset.anim;
              if (anim == null)
              {
                offset += 2;
                behavior.scriptPos += 2;
              }
              else if (op < 8000)
              {
                TouchInput.writeShortLE((short) 8058, script, offset);
              }
              else
              {
                short animFlags = anim.flags;
                if ((animFlags & 1) != 0)
                {
                  anim.flags = (short) (animFlags & clearBit);
                  TouchInput.writeShortLE((short) 58, script, offset);
                  offset += 2;
                  behavior.scriptPos += 2;
                }
              }
            }
            done = true;
            break;

          // Moves an actor by a fixed velocity for a number of steps. Byte velocities are doubled;
          // targetX and targetY of -1 tell opcode 65 not to recompute the velocity. Opcode 71 adds
          // a byte 6 that chooses the walking pose; 61 uses pose 2 and is one byte shorter.
          case 61:
          case 71:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              labelOffset.targetX = labelOffset.targetY = -1;
              labelOffset.velX = script[offset + 3] * 2;
              labelOffset.velY = script[offset + 4] * 2;
              labelOffset.stepsLeft = script[offset + 5];
              if (op != 71)
                labelOffset.moveType = 2;
              else
                labelOffset.moveType = script[offset + 6];
              labelOffset.flagsB |= 1 << 19;
              labelOffset.flagsC |= 0x100;
            }
            if (op != 71)
            {
              offset += 6;
              behavior.scriptPos += 6;
            }
            else
            {
              offset += 7;
              behavior.scriptPos += 7;
            }
            done = true;
            break;

          // Moves an actor to a tile in a given number of steps. The step count is the larger axis
          // distance divided by the doubled byte 7, plus one. For example, 64 pixels across with
          // byte 7 of 4 gives 64 / 8 = 8, then 9 steps. A byte 7 of 0 divides by zero. Opcode 72
          // adds a pose byte like 71.
          case 62:
          case 72:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              int steps = script[offset + 7] * 2;
              short tileX = TouchInput.readShortLE(offset + 3, script);
              short tileY = TouchInput.readShortLE(offset + 5, script);
              int tileSize = camera.tileSize;
              int destX = labelOffset.targetX = tileX * tileSize;
              int destY = labelOffset.targetY = tileY * tileSize;
              int dx = Math.abs((destX - labelOffset.x) / steps);
              int dy = Math.abs((destY - labelOffset.y) / steps);
              labelOffset.stepsLeft = dx;
              if (dy > dx)
              {
                labelOffset.stepsLeft = dy;
              }
              labelOffset.stepsLeft++;
              labelOffset.velX = 0;
              labelOffset.velY = 0;
              // The velocity is left at 0 here; opcode 65 derives it from the target each step.
              if (op != 72)
                labelOffset.moveType = 2;
              else
                labelOffset.moveType = script[offset + 8];
              labelOffset.flagsB |= (1 << 19);
              labelOffset.flagsC |= 0x100;
            }
            if (op != 72)
            {
              offset += 8;
              behavior.scriptPos += 8;
            }
            else
            {
              offset += 9;
              behavior.scriptPos += 9;
            }
            done = true;
            break;

          // Operand 0 sets bit 0x1000000 on every actor; any other value sets it on the one
          // matching actor.
          case 63:
            {
              byte target = script[offset + 2];
              if (target == 0)
              {
                for (int k = actorCount - 1; k >= 0; k--)
                {
                  labelOffset = actors[k];
                  labelOffset.flagsA |= 0x1000000;
                }
              }
              else
              {
                labelOffset = findActor(target);
                if (labelOffset != null)
                {
                  labelOffset.flagsA |= 0x1000000;
                }
              }
              needRedraw = false;
              offset += 3;
              behavior.scriptPos += 3;
            }
            break;

          // The reverse of 63. After the loop, labelOffset is the actor that was changed (index 0
          // when all are cleared) and flagsB and flagsD are also cleared on it. With no actors, or
          // an unknown id, labelOffset is null here.
          case 64:
            {
              byte target = script[offset + 2];
              if (target == 0)
              {
                for (int k = actorCount - 1; k >= 0; k--)
                {
                  labelOffset = actors[k];
                  labelOffset.flagsA &= 0xFEFFFFFF;
                }
              }
              else
              {
                labelOffset = findActor(target);
                if (labelOffset != null)
                {
                  labelOffset.flagsA &= TouchInput.bitwiseNot(0x1000000);
                }
              }
              needRedraw = true;
              labelOffset.flagsB &= 0xF7FFFFFF;
              labelOffset.flagsD &= ~0x1000;
              offset += 3;
              behavior.scriptPos += 3;
            }
            break;

          // Runs one step of every actor marked by bit 0x100 in flagsC each frame. An actor with a
          // target gets a velocity of the remaining distance over the remaining steps, cut to a
          // byte, and faces the way its x velocity points. When an actor's steps run out its marks
          // are cleared, its pose goes back to standing and the instruction is passed.
          case 65:
          case 8065:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8065, script, offset);
              done = true;
              break;
            }
            for (int k = actorCount - 1; k >= 0; k--)
            {
              labelOffset = actors[k];
              if ((labelOffset.flagsC & 0x100) != 0)
              {
                int steps = labelOffset.stepsLeft - 1;
                labelOffset.stepsLeft = steps;
                if (steps > 0)
                {
                  int destX = labelOffset.targetX;
                  if (destX >= 0)
                  {
                    int destY = labelOffset.targetY;
                    if (destY >= 0)
                    {
                      // Multiplying and then dividing by 1000 gives the same result as the plain
                      // division; the byte cast wraps any value outside -128 to 127.
                      labelOffset.velX = (byte) ((destX - labelOffset.x) * 1000 / steps / 1000);
                      labelOffset.velY = (byte) ((destY - labelOffset.y) * 1000 / steps / 1000);
                    }
                  }
                  int speedX = labelOffset.velX;
                  if (speedX < 0)
                    labelOffset.facing = 0;
                  else
                    labelOffset.facing = 1;
                  moveActorBy(speedX, labelOffset.velY, labelOffset);
                  labelOffset.flagsB |= 1 << 19;
                  labelOffset.anim.pose = labelOffset.moveType + (labelOffset.facing & 1);
                  Actor followed = focusBox;
                  if (followed != null)
                  {
                    goToActor(followed, 0);
                  }
                }
                else
                {
                  labelOffset.flagsB &= TouchInput.bitwiseNot(1 << 19);
                  labelOffset.flagsC &= ~0x100;
                  labelOffset.anim.pose = (labelOffset.facing & 1);
                  // This runs once for each actor that finishes in this frame, so offset can
                  // advance by 2 more than once if several actors end on the same frame.
                  TouchInput.writeShortLE((short) 65, script, offset);
                  offset += 2;
                  behavior.scriptPos += 2;
                }
              }
            }
            done = true;
            break;

          case 66:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              // Clears bit 16 on the actor. Actors with a positive maxCount and without bit 4 also
              // get their count reset to maxCount and two flagsB bits cleared.
              int flags = labelOffset.flagsA = labelOffset.flagsA & TouchInput.bitwiseNot(16);
              int max = labelOffset.maxCount;
              if (max > 0 && (flags & 4) == 0)
              {
                labelOffset.flagsB = labelOffset.flagsB & ~0x100000 & ~0x200000;
                labelOffset.count = max;
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Sets bit 16 on the actor. Actors with a positive maxCount and without bit 4 are also
          // moved back to their home position.
          case 67:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              int flags = labelOffset.flagsA |= 0x10;
              if (labelOffset.maxCount > 0 && (flags & 4) == 0)
              {
                labelOffset.x = labelOffset.homeX;
                labelOffset.y = labelOffset.homeY;
              }
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 68:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              byte facing = labelOffset.facing = script[offset + 3];
              AnimState anim = labelOffset.anim;
              // Keeps the even part of the pose and sets its low bit from the new facing, for
              // example pose 5 with facing 0 becomes 4.
              anim.pose = anim.pose / 2 * 2 + (facing & 1);
              physics.execute(anim);
            }
            offset += 4;
            behavior.scriptPos += 4;
            break;

          // Operand 1 clears player bit 4; any other value sets it.
          case 69:
            if (script[offset + 2] == 1)
            {
              player.flags &= ~4;
            }
            else
            {
              player.flags |= 4;
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Byte 3 and byte 4 each set their flagsD bits when 0 and clear the same bits when not
          // 0.
          case 70:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              if (script[offset + 3] == 0)
              {
                labelOffset.flagsD |= 0x2000000;
              }
              else
              {
                labelOffset.flagsD &= 0xFDFFFFFF;
              }
              if (script[offset + 4] == 0)
              {
                labelOffset.flagsD |= 0x4001000;
              }
              else
              {
                labelOffset.flagsD &= 0xFBFFEFFF;
              }
            }
            offset += 5;
            behavior.scriptPos += 5;
            break;

          // Draws a sprite at an offset from the script's actor and gives the effect just added
          // the lifetime in byte 10. This assumes drawSprite appends to effects, so effectCount is
          // at least 1.
          case 73:
            {
              short spriteX = TouchInput.readShortLE(offset + 2, script);
              short spriteY = TouchInput.readShortLE(offset + 4, script);
              short dx = TouchInput.readShortLE(offset + 6, script);
              short dy = TouchInput.readShortLE(offset + 8, script);
              drawSprite(behavior, spriteX, spriteY, 9, behavior.x + dx, behavior.y + dy, (byte) 0);
              effects[effectCount - 1].lifetime = script[offset + 10];
              behavior.scriptPos += 11;
              offset += 11;
              done = true;
            }
            break;

          case 74:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              labelOffset.mood = script[offset + 3];
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          case 75:
            {
              byte type = script[offset + 2];
              byte dir = script[offset + 3];
              short dx = TouchInput.readShortLE(offset + 4, script);
              short dy = TouchInput.readShortLE(offset + 6, script);
              // The effect sprite table is indexed by type * 3 + dir, so each type has three
              // directions; for example type 2, direction 1 reads entry 7.
              short[] sprite = Config.effectSprites[type * 3 + dir];
              drawSprite(behavior, sprite[0], sprite[1], 12, behavior.x + dx, behavior.y + dy, (byte) 20);
              Effect effect = effects[effectCount - 1];
              effect.direction = dir;
              effect.kind = type;
              effects[effectCount - 1].flags &= 0xFEFFFFFF;
              offset += 8;
              behavior.scriptPos += 8;
              done = true;
            }
            break;

          case 76:
            if (script[offset + 2] == 0)
            {
              behavior.flagsD |= 2;
            }
            else
            {
              behavior.flagsD &= ~2;
            }
            offset += 3;
            behavior.scriptPos += 3;
            done = true;
            break;

          // Looks the actor up but changes the sprite type of the script's own actor.
          case 77:
            labelOffset = findActor(script[offset + 2]);
            if (labelOffset != null)
            {
              setSpriteType(behavior, script[offset + 3]);
            }
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          case 78:
            spawnObject(behavior, 102, 30, 18, behavior.x, behavior.y, (byte) 10, 48, 1);
            spawnObject(behavior, 102, 13, 17, behavior.x, behavior.y, (byte) 9, 48, 1);
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 80:
            {
              Actor selected = player.selected;
              sendCoordinates(selected.layer, selected.x, selected.y - selected.anim.offsetY);
              offset += 2;
              behavior.scriptPos += 2;
            }
            break;

          case 81:
            {
              byte addType = script[offset + 2];
              byte overlap = script[offset + 3];
              addLayer(addType, overlap);
              offset += 4;
              behavior.scriptPos += 4;
            }
            break;

          // Assigns a layer to a player slot. First every slot that has this layer's bit set in
          // its low half has the shifted copy of those bits removed. Then the first slot whose id
          // matches gets the shifted bits, and is recorded as the first, second, third or fourth
          // slot according to the lowest of bits 1, 2, 8 and 16 that is set.
          case 82:
            {
              byte layerId = script[offset + 2];
              short bits = Config.layerBits[layerId][0];
              int shifted = bits << 16;
              for (int k = 0; k < player.slotCount; k++)
              {
                int[] slot = player.slots[k];
                int value = slot[1];
                if ((value & bits) != 0)
                {
                  slot[1] = value & ~shifted;
                }
              }
              for (int k = 0; k < player.slotCount; k++)
              {
                int[] slot = player.slots[k];
                if (slot[0] != layerId)
                {
                  continue;
                }
                slot[1] = shifted | slot[1];
                if ((bits & 1) != 0)
                {
                  player.firstSlot = (byte) k;
                  player.firstLayer = layerId;
                }
                else if ((bits & 2) != 0)
                {
                  player.secondSlot = (byte) k;
                  player.secondLayer = layerId;
                }
                else if ((bits & 8) != 0)
                {
                  player.thirdSlot = (byte) k;
                  player.thirdLayer = layerId;
                }
                else if ((bits & 0x10) != 0)
                {
                  player.fourthSlot = (byte) k;
                  player.fourthLayer = layerId;
                }
                break;
              }
              rebuildLayout();
              offset += 3;
              behavior.scriptPos += 3;
            }
            break;

          // Starts a stage and waits for the title screen. Once it is active, the instruction
          // jumps to the 4-byte target unless the battle is over, in which case it moves on by 7.
          case 83:
          case 8083:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8083, script, offset);
              setStage(script[offset + 2]);
            }
            else if (isTitleActive())
            {
              buildTitleLayout();
              TouchInput.writeShortLE((short) 83, script, offset);
              if (!battleOver)
              {
                offset = TouchInput.readIntLE(offset + 3, script);
                setActorState(behavior, offset);
                break;
              }
              offset += 7;
              behavior.scriptPos += 7;
            }
            done = true;
            break;

          case 84:
          case 8084:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8084, script, offset);
              startLevel(1, player.selected.layer);
            }
            else if (isMenuActive())
            {
              addLayer(player.selected.layer, 1);
              TouchInput.writeShortLE((short) 84, script, offset);
              offset += 2;
              behavior.scriptPos += 2;
            }
            done = true;
            break;

          // Starts level 0 and waits for the menu. On return, battle round 1 jumps to the target
          // at byte 2; any other round moves on by 6.
          case 85:
          case 8085:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8085, script, offset);
              startLevel(0, 0);
              needRedraw = true;
            }
            else if (isMenuActive())
            {
              TouchInput.writeShortLE((short) 85, script, offset);
              if (battleRound == 1)
              {
                offset = TouchInput.readIntLE(offset + 2, script);
                setActorState(behavior, offset);
                break;
              }
              offset += 6;
              behavior.scriptPos += 6;
            }
            done = true;
            break;

          case 86:
          case 8086:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8086, script, offset);
              startLevel(1, script[offset + 2]);
            }
            else if (isMenuActive())
            {
              addLayer(script[offset + 2], 1);
              TouchInput.writeShortLE((short) 86, script, offset);
              offset += 3;
              behavior.scriptPos += 3;
            }
            done = true;
            break;

          // Marks a rectangle of half tiles as set. With setting 1 on, the rectangle is also
          // pushed onto the clip stack in pixels, 8 per unit: x 3 becomes 24.
          case 90:
            {
              GameConstants tilemap = gameConstants;
              int x2 = TouchInput.readShortLE(offset + 2, script);
              int y2 = TouchInput.readShortLE(offset + 4, script);
              int cx2 = TouchInput.readShortLE(offset + 6, script);
              int cy2 = TouchInput.readShortLE(offset + 8, script);
              if (Config.settings[1] == 1)
              {
                clipX[timer]       = (int) (x2 * 8);
                clipY[timer]       = (int) (y2 * 8);

                clipWidth[timer]   = (int) (cx2 * 8);
                clipHeight[timer]  = (int) (cy2 * 8);

                timer++;
              }

              for (int j1 = 0; j1 < cy2; j1++)
              {
                for (int k1 = 0; k1 < cx2; k1++)
                {
                  camera.setHalfTile(k1 + x2, j1 + y2, 1);
                }
              }
              offset += 10;
              behavior.scriptPos += 10;
            }
            break;

          // Clears bit 0 of every half tile in the rectangle and, with setting 1 on, pops the clip
          // stack. The depth never drops below 0.
          case 91:
            {
              GameConstants tilemap = gameConstants;
              int x2 = TouchInput.readShortLE(offset + 2, script);
              int y2 = TouchInput.readShortLE(offset + 4, script);
              int cx2 = TouchInput.readShortLE(offset + 6, script);
              int cy2 = TouchInput.readShortLE(offset + 8, script);
              if (Config.settings[1] == 1)
              {
                --timer;
              }
              if (timer < 0)
              {
                timer = 0;
              }

              for (int j1 = 0; j1 < cy2; j1++)
              {
                for (int k1 = 0; k1 < cx2; k1++)
                {
                  camera.setHalfTile(k1 + x2, j1 + y2,
                      camera.getHalfTile(k1 + x2, j1 + y2) & -2);
                }
              }
              offset += 10;
              behavior.scriptPos += 10;
            }
            break;

          // Opcodes 94 and 95 set or clear player bit 64 and 128 respectively; the negative masks
          // are those bits inverted.
          case 94:
            if (script[offset + 2] == 0)
            {
              player.flags &= -65;
            }
            else
            {
              player.flags |= 64;
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 95:
            if (script[offset + 2] == 0)
            {
              player.flags &= -129;
            }
            else
            {
              player.flags |= 128;
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // A non-zero byte 2 arms a level end that loads slot byte 4 after a countdown. The
          // countdown is given in seconds and stored in frames, so 5 becomes 300 at 60 frames per
          // second. 7 bytes in all.
          case 96:
            if (script[offset + 2] == 0)
            {
              hasLevelEnd = false;
              loadSlot = 0;
              countdown = 0;
            }
            else
            {
              hasLevelEnd = true;
              loadSlot = script[offset + 4];
              countdown = (int) TouchInput.readShortLE(offset + 5, script)
                  * 60;
            }
            resetDelay = script[offset + 3];
            optionValue = 0;
            offset += 7;
            behavior.scriptPos += 7;
            break;

          case 97:
            player.posX = TouchInput.readShortLE(offset + 2, script);
            player.posY = TouchInput.readShortLE(offset + 4, script);
            drawSprite(behavior, 8, 12, 9, player.posX, player.posY, (byte) 0);
            effects[effectCount - 1].lifetime = 30;
            offset += 6;
            behavior.scriptPos += 6;
            done = true;
            break;

          // Advances the actor's timer by 10 each frame until it reaches timerMax, then clamps it
          // to timerMax and moves on.
          case 98:
          case 8098:
            if (op < 8000)
            {
              TouchInput.writeShortLE((short) 8098, script, offset);
            }
            else
            {
              short elapsed = behavior.timer += 10;
              short limit = behavior.timerMax;
              if (elapsed >= limit)
              {
                behavior.timer = limit;
                TouchInput.writeShortLE((short) 98, script, offset);
                offset += 2;
                behavior.scriptPos += 2;
              }
            }
            done = true;
            break;

          // The overlay target is measured up from the bottom of the map: byte 2 of 0 turns the
          // night overlay off, otherwise the 16-bit operand is doubled and subtracted from the
          // full height.
          case 100:
            scrollTarget = camera.fullHeight;
            if (script[offset + 2] == 0)
            {
              isNight = false;
              hitCount = 0;
            }
            else
            {
              cursor.animId = 101;
              cursor.pose = 0;
              physics.execute(cursor);
              overlayHeight = cursor.frameCount;
              isNight = true;
              scrollTarget -= TouchInput.readShortLE(offset + 3, script) * 2;
            }
            overlayPhase = 0;
            overlayTick = 0;
            overlayOffset = scrollTarget - camera.cameraY;
            offset += 5;
            behavior.scriptPos += 5;
            break;

          // A count byte of 0 turns the overlay off; otherwise the end point is set one map plus
          // one view height above the top.
          case 101:
            hitCount = script[offset + 2] * 2;
            floorY = 0;
            pathStart = 0;
            overlayPhase = 0;
            overlayTick = 0;
            if (hitCount == 0)
            {
              isNight = false;
            }
            else
            {
              isNight = true;
              scrollEndX = -(camera.rows * camera.tileSize + Renderer.viewHeight);
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 102:
            floorY = 0;
            pathStart = 0;
            scrollEndX = camera.fullHeight - TouchInput.readShortLE(offset + 2, script) * 2;
            overlayPhase = 0;
            overlayTick = 0;
            offset += 4;
            behavior.scriptPos += 4;
            break;

          // Of the two positions, the larger is kept in scrollTicks and the smaller in scrollEndX,
          // so the pair is always ordered.
          case 103:
            {
              int destX = camera.fullHeight - TouchInput.readShortLE(offset + 2, script) * 2;
              int destY = camera.fullHeight - TouchInput.readShortLE(offset + 4, script) * 2;
              if (destX > destY)
              {
                scrollTicks = destX;
                scrollEndX = destY;
              }
              else
              {
                scrollTicks = destY;
                scrollEndX = destX;
              }
              pathStart = script[offset + 6];
              floorY = script[offset + 7];
              overlayPhase = 0;
              overlayTick = 0;
              offset += 8;
              behavior.scriptPos += 8;
            }
            break;

          case 130:
            lastFlag = TouchInput.readShortLE(offset + 2, script);
            offset += 4;
            behavior.scriptPos += 4;
            done = true;
            break;

          // End of script: the actor is reset and true is returned, as if no script were running.
          case 32767:
            reset(behavior);
            return true;

          // Unknown opcodes are treated as 2 bytes long and yield for one frame.
          default:
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;
          }
        }
        return false;
      }
      return true;
    }

    /**
     * Mode 0 jumps both cameras to center on the point at once. Odd modes start a smooth scroll
     * instead: the target is clamped to half a screen inside the map so the view never shows past
     * an edge, and the per-step offset is scaled by scrollSpeed.
     */
    public final void go(int x, int y, int mode)
    {
      // Mode 0 changes this to 5; other even modes leave scrollState at 1 without moving the
      // camera.
      scrollState = 1;
      if (mode == 0)
      {
        scrollState = 5;
        camera.centerOn(x, y);
        backCamera.centerOn(x, y);
      }
      else if ((mode & 1) != 0)
      {
        this.targetX = x;
        this.targetY = y;
        Camera view = camera;
        int startX = displayWidth / 2 + view.cameraX;
        int startY = displayHeight / 2 + view.cameraY;
        int halfWidth = displayWidth / 2;
        if (x < halfWidth)
        {
          this.targetX = halfWidth;
        }
        else
        {
          int maxX = view.mapWidth - halfWidth;
          if (x > maxX)
          {
            this.targetX = maxX;
          }
        }
        int halfHeight = displayHeight / 2;
        if (y < halfHeight)
        {
          this.targetY = halfHeight;
        }
        else
        {
          int maxY = view.mapHeight - halfHeight;
          if (y > maxY)
          {
            this.targetY = maxY;
          }
        }
        computeStep(startX, startY, this.targetX, this.targetY, offsets);
        int[] step = offsets;
        int stepX = step[0];
        int speed = this.scrollSpeed;
        step[0] = stepX * speed;
        step[1] *= speed;
        // positions are kept in 8-bit fixed point
        scrollPosX = startX << 8;
        scrollPosY = startY << 8;
      }
    }

    public final void goToActor(Actor actor, int mode)
    {
      go(actor.x, actor.y, mode);
    }

    public final void setScrollSpeed(int scrollSpeed)
    {
      this.scrollSpeed = scrollSpeed;
    }

    /**
     * Ends the actor's script: clears the effect and auto mode, sets scriptPos to 0, and frees the
     * selected actor, also disabling it when it has flagsC bit 0x40. The camera then scrolls back
     * to the leader, and player bits 1, 2, 4 and 8 are cleared.
     */
    public final void reset(Actor actor)
    {
      effectType = 0;
      effectFrame = 0;
      autoSpeed = 0;
      actor.scriptPos = 0;
      actor.flagsB &= 0xFDFFFFFF;
      PlayerState state = player;
      state.leader.flagsB &= 0xFDFFFFFF;
      Actor selected = state.selected;
      if (selected != null)
      {
        if ((selected.flagsC & 0x40) != 0)
        {
          Log.d("disable", "disable box");
          Actor box = player.selected;
          box.flagsC &= ~8;
          box.flagsA |= 0x10;
        }
        PlayerState current = player;
        current.selected.flagsC &= 0xDFFFFFFF;
        current.selected = null;
      }
      PlayerState current = player;
      int flags = current.flags & ~2;
      owner = null;
      focusBox = null;
      current.flags = flags & ~4;
      Actor leader = current.leader;
      // scrollSpeed is not changed here, so the return scroll uses the last speed set by a script.
      go(leader.x, leader.y, 1);
      PlayerState last = player;
      last.flags = last.flags & ~8 & ~1;
    }
  }
}
