package app.game2;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import config.GameConstants;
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
  public static int				screenWidth2;
  public static int				screenHeight2;
  public static GameConstants		gameConstants		= new GameConstants();
  public static SoundPlayer		soundPlayer			= new SoundPlayer();
  public static FrameTimer		gameTimer			= new FrameTimer();
  public static ScriptRunner		physics				= new ScriptRunner();
  public static DialogBox			assets				= new DialogBox();
  public static int			highlightColor;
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

  public int             cursorX2;
  public int             cameraX;
  public ProgressDialog  progressDialog;
  public int             blocker;
  public int             deltaY;
  public int             bottomLine;
  public String          hintText;
  public int             speed         = 1;
  /**
   * Starts at 3.
   */
  public byte            musicVolume      = 2 + 1;
  public byte            effectVolume    = 3;
  public int             autoSpeed3       = 0;
  public int             cameraX3       = 0;
  public int             animPhase      = 0;
  public int             blinkTick      = 0;
  public boolean         locked       = false;
  public int             merchantType      = 0;
  public int             maxVolume     = 0;
  public int             cheatCode2     = 0;
  public int             recordState        = 0;
  public float[]         scale         = {1.0F, 1.0F};
  public Effect   hud           = new Effect();
  public InputMapper     input         = new InputMapper();
  public int             timer         = 0;
  public int             gameMode         = 0;
  public boolean         dirty         = false;
  public int             screenWidth   = Renderer.viewWidth;
  public int             screenHeight  = Renderer.viewHeight;
  public StringBuffer    textBuffer    = new StringBuffer(32);
  public byte[]          colorFlags    = {1, 0, 0};
  public int[]           cooldowns     = new int[5];
  public int             level      = 0;
  public TileMap          camera        = new TileMap();
  public TileMap          spareTileMap    = new TileMap();
  public short[]         spriteIds    = new short[4];
  public int             spriteCount2    = 0;
  public ProgressData[]         sprites        = new ProgressData[128];
  public SaveData     player        = new SaveData();
  public int             effectCount   = 0;
  public ScriptState[]        effects       = new ScriptState[64];
  public int             stageId = 0;
  public boolean         spawnPending  = false;
  public boolean         directMode    = false;
  public boolean         needRedraw    = false;
  public int[]           bounds   = null;
  public int             pathLength  = 0;
  public int[]           slotX         = new int[8];
  public int[]           slotY         = new int[8];
  public byte[]          bulletType      = new byte[8];
  public int             slotCount     = 0;
  public boolean         gameOver      = false;
  /**
   * Four ints in the order the name gives: x1, x2, y1, y2.
   */
  public int[]           bonusTimes      = new int[4];
  public int             lives     = 5;
  public int             selectedRow = 0;
  public int             attackCount   = 0;
  public int             lineHeight    = 12;
  public final int[]     keyCodes      = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  public int             keyHeld     = 0;
  public boolean         battleOver    = false;
  public int             score         = 0;
  public int             scrollTarget  = 0;
  public int             hitCount      = 0;
  public int             scrollEndX    = 0;
  public int             hoverX   = 0;
  public int             hoverY     = 0;
  public int             moveRange        = 0;
  public int             attackRangeValue   = 0;
  public int             scrollTicks  = 0;
  public int             pathStart = 0;
  public int             floorY = 0;
  public boolean         isNight       = false;
  public AnimState       tracker2        = new AnimState();
  public int             autoSpeed     = 0;
  public int             autoDelay     = 0;
  public int             battleRound   = 0;
  public int             actionTimer        = 0;
  public boolean         hasLevelEnd   = false;
  public int             resetDelay    = 0;
  public int             loadSlot      = 0;
  public int             countdown     = 0;
  public int             optionValue   = 0;
  public int             helpPage     = 0;
  public Sengoku         activity;
  public AdManager      adManager;
  public SurfaceHolder   holder;

  /**
   * Reads the script bytes of one actor and drives the camera, actors, flags and effects from it.
   * owner is the actor whose script runs; script is the shared byte array; focusBox, when set, is
   * an actor the camera keeps following while opcode 65 moves actors.
   */
  public final class InputMapper
  {
    public int     remaining;
    public int     scrollSpeed;
    public int     scrollPosX;
    public int     scrollPosY;
    public int     targetX;
    public int     targetY;
    public int     scrollState;
    public ProgressData   owner     = null;
    public byte[]  script    = null;
    public ProgressData   focusBox  = null;
    public int[]   offsets   = new int[2];
    /**
     * Single-bit masks for bit positions 0 to 7, for example bitMasks[3] is 8.
     */
    public final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * 32 bytes hold 256 one-bit flags.
     */
    public byte[]  bits = new byte[32];

        InputMapper() {
            this.owner = null;
            this.script = null;
            this.focusBox = null;
            this.offsets = new int[2];
            this.bits = new byte[32];
        }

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
      ProgressData behavior = owner;
      // Mask with every bit set except bit 0; used to clear the finished bit of an AnimState once
      // a wait on its animation ends.
      int clearBit = TouchInput.bitwiseNot(1);
      if (behavior != null && script != null)
      {
        // Opcodes are 16-bit little-endian values at offset; operands follow at offset + 2.
        int offset = behavior.scriptId + behavior.scriptPos;
        ProgressData labelOffset = null;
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
            if (isFlagSet(TouchInput.unsignedByte(script[offset + 2])))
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
            if (!isFlagSet(TouchInput.unsignedByte(script[offset + 2])))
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
            setFlag(TouchInput.unsignedByte(script[offset + 2]));
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 5:
            clearFlag(TouchInput.unsignedByte(script[offset + 2]));
            offset += 3;
            behavior.scriptPos += 3;
            break;

          // Opcodes 6 to 9 use the selected actor's count as the flag number. The jump forms are 6
          // bytes: opcode plus a 4-byte target.
          case 6:
            if (isFlagSet(player.selected.power))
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
            if (!isFlagSet(player.selected.power))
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
            setFlag(player.selected.power);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          case 9:
            clearFlag(player.selected.power);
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
              setScroll(scrollMode, TouchInput.unsignedByte(script[offset + 3]), scrollFlags);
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
                gameTimer.timingEnabled = false;
                gameTimer.elapsedTime = gameTimer.startTime = gameTimer.currentTime;
                gameTimer.timeout = frames;
              }
              else
              {
                gameTimer.timingEnabled = true;
                gameTimer.elapsedTime = gameTimer.startTime = gameTimer.currentTime;
                gameTimer.timeout = frames;
              }
              // The script array is edited in place, so a script that is reset while in this state
              // restarts with the 8000-range opcode still in it.
              TouchInput.writeShortLE((short) 8012, script, offset);
            }
            else if (!gameTimer.isWithinTimeout())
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
            if (player.selected.lifeTime == 0)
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
            if (isFlagSet(player.selected.lifeTime))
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
            if (!isFlagSet(player.selected.lifeTime))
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
            setFlag(player.selected.lifeTime);
            offset += 2;
            behavior.scriptPos += 2;
            break;

          case 18:
            clearFlag(player.selected.lifeTime);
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
            if (hud.mode == 11)
            {
              hud.setMode(12);
            }
            player.flags &= ~0x100;
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 23:
            if (hud.mode == 10)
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
            if (hud.update())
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
              go(labelOffset.posX, labelOffset.posY, 1);
            }
            else
            {
              go(labelOffset.posX, labelOffset.posY, 0);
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
              setTarget(script[offset + 2], script[offset + 3], script[offset + 4] * 2);
              TouchInput.writeShortLE((short) 8027, script, offset);
            }
            else if (!stepMovement())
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
            if (stepMovement() && (scrollState & 4) == 0)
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
          // to 1 clears directMode; any other value sets it.
          case 31:
            spawnPending = false;
            stageId = script[offset + 2];
            if (script[offset + 3] == 1)
            {
              directMode = false;
            }
            else
            {
              directMode = true;
            }
            setMode2(GameView.this, 30);
            reset(behavior);
            if (gameOver)
            {
              gameOver = false;
            }
            return false;

          // Waits for helpPage: the first visit moves it from 0 to 1, and only once it reaches 2
          // or more is the layout built, mode 600 entered and the instruction passed.
          case 32:
            if (helpPage == 0)
            {
              helpPage = 1;
            }
            if (helpPage >= 2)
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

          // Operand 0 sets actionTimer to 999 and marks bit 0x10000 on every actor without bit 0 in
          // flagsA; any other value clears that bit on the same actors and sets actionTimer back to 0.
          case 38:
            if (script[offset + 2] == 0)
            {
              actionTimer = 999;
              dirty = true;
              for (int k = 0; k < spriteCount2; k++)
              {
                ProgressData actor = sprites[k];
                int flags = actor.typeFlags;
                if ((flags & 1) == 0)
                {
                  actor.typeFlags = flags | 0x10000;
                }
              }
            }
            else
            {
              actionTimer = 0;
              dirty = false;
              for (int k = 0; k < spriteCount2; k++)
              {
                ProgressData actor = sprites[k];
                int flags = actor.typeFlags;
                if ((flags & 1) == 0)
                {
                  actor.typeFlags = flags & ~0x10000;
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
              AnimState anim = labelOffset.animState;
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
              AnimState anim = labelOffset.animState;
              if (anim != null)
              {
                anim.lastSequence = -1;
                if (script[offset + 4] == 0)
                {
                  anim.sequence = script[offset + 3];
                }
                else
                {
                  anim.sequence = script[offset + 3] + (labelOffset.facing & 1);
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
              AnimState anim = labelOffset.animState;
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
              AnimState anim = labelOffset.animState;
              if (anim != null)
              {
                anim.lastSequence = -1;
                if (script[offset + 3] == 0)
                {
                  anim.sequence = script[offset + 2];
                }
                else
                {
                  anim.sequence = script[offset + 2] + (labelOffset.facing & 1);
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
              AnimState anim = labelOffset.animState;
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
            else if ((labelOffset.stateFlags & 0x460000) == 0)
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
              AnimState anim = labelOffset.animState;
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
              labelOffset.moveSteps = script[offset + 5];
              if (op != 71)
                labelOffset.moveType = 2;
              else
                labelOffset.moveType = script[offset + 6];
              labelOffset.stateFlags |= 1 << 19;
              labelOffset.attrFlags |= 0x100;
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
              int dx = Math.abs((destX - labelOffset.posX) / steps);
              int dy = Math.abs((destY - labelOffset.posY) / steps);
              labelOffset.moveSteps = dx;
              if (dy > dx)
              {
                labelOffset.moveSteps = dy;
              }
              labelOffset.moveSteps++;
              labelOffset.velX = 0;
              labelOffset.velY = 0;
              // The velocity is left at 0 here; opcode 65 derives it from the target each step.
              if (op != 72)
                labelOffset.moveType = 2;
              else
                labelOffset.moveType = script[offset + 8];
              labelOffset.stateFlags |= (1 << 19);
              labelOffset.attrFlags |= 0x100;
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
                for (int k = spriteCount2 - 1; k >= 0; k--)
                {
                  labelOffset = sprites[k];
                  labelOffset.typeFlags |= 0x1000000;
                }
              }
              else
              {
                labelOffset = findActor(target);
                if (labelOffset != null)
                {
                  labelOffset.typeFlags |= 0x1000000;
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
                for (int k = spriteCount2 - 1; k >= 0; k--)
                {
                  labelOffset = sprites[k];
                  labelOffset.typeFlags &= 0xFEFFFFFF;
                }
              }
              else
              {
                labelOffset = findActor(target);
                if (labelOffset != null)
                {
                  labelOffset.typeFlags &= TouchInput.bitwiseNot(0x1000000);
                }
              }
              needRedraw = true;
              labelOffset.stateFlags &= 0xF7FFFFFF;
              labelOffset.statusFlags &= ~0x1000;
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
            for (int k = spriteCount2 - 1; k >= 0; k--)
            {
              labelOffset = sprites[k];
              if ((labelOffset.attrFlags & 0x100) != 0)
              {
                int steps = labelOffset.moveSteps - 1;
                labelOffset.moveSteps = steps;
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
                      labelOffset.velX = (byte) ((destX - labelOffset.posX) * 1000 / steps / 1000);
                      labelOffset.velY = (byte) ((destY - labelOffset.posY) * 1000 / steps / 1000);
                    }
                  }
                  int speedX = labelOffset.velX;
                  if (speedX < 0)
                    labelOffset.facing = 0;
                  else
                    labelOffset.facing = 1;
                  moveActorBy(speedX, labelOffset.velY, labelOffset);
                  labelOffset.stateFlags |= 1 << 19;
                  labelOffset.animState.sequence = labelOffset.moveType + (labelOffset.facing & 1);
                  ProgressData followed = focusBox;
                  if (followed != null)
                  {
                    goToActor(followed, 0);
                  }
                }
                else
                {
                  labelOffset.stateFlags &= TouchInput.bitwiseNot(1 << 19);
                  labelOffset.attrFlags &= ~0x100;
                  labelOffset.animState.sequence = (labelOffset.facing & 1);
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
              int flags = labelOffset.typeFlags = labelOffset.typeFlags & TouchInput.bitwiseNot(16);
              int max = labelOffset.powerBase;
              if (max > 0 && (flags & 4) == 0)
              {
                labelOffset.stateFlags = labelOffset.stateFlags & ~0x100000 & ~0x200000;
                labelOffset.power = max;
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
              int flags = labelOffset.typeFlags |= 0x10;
              if (labelOffset.powerBase > 0 && (flags & 4) == 0)
              {
                labelOffset.posX = labelOffset.homeX;
                labelOffset.posY = labelOffset.homeY;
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
              AnimState anim = labelOffset.animState;
              // Keeps the even part of the pose and sets its low bit from the new facing, for
              // example pose 5 with facing 0 becomes 4.
              anim.sequence = anim.sequence / 2 * 2 + (facing & 1);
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
                labelOffset.statusFlags |= 0x2000000;
              }
              else
              {
                labelOffset.statusFlags &= 0xFDFFFFFF;
              }
              if (script[offset + 4] == 0)
              {
                labelOffset.statusFlags |= 0x4001000;
              }
              else
              {
                labelOffset.statusFlags &= 0xFBFFEFFF;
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
              drawSprite(behavior, spriteX, spriteY, 9, behavior.posX + dx, behavior.posY + dy, (byte) 0);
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
              labelOffset.side = script[offset + 3];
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
              short[] sprite = GameDataLoader.effectData[type * 3 + dir];
              drawSprite(behavior, sprite[0], sprite[1], 12, behavior.posX + dx, behavior.posY + dy, (byte) 20);
              ScriptState effect = effects[effectCount - 1];
              effect.variant = dir;
              effect.category = type;
              effects[effectCount - 1].flags &= 0xFEFFFFFF;
              offset += 8;
              behavior.scriptPos += 8;
              done = true;
            }
            break;

          case 76:
            if (script[offset + 2] == 0)
            {
              behavior.statusFlags |= 2;
            }
            else
            {
              behavior.statusFlags &= ~2;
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
            spawnObject(behavior, 102, 30, 18, behavior.posX, behavior.posY, (byte) 10, 48, 1);
            spawnObject(behavior, 102, 13, 17, behavior.posX, behavior.posY, (byte) 9, 48, 1);
            offset += 2;
            behavior.scriptPos += 2;
            done = true;
            break;

          case 80:
            {
              ProgressData selected = player.selected;
              sendCoordinates(selected.level, selected.posX, selected.posY - selected.animState.offsetY);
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
              short bits = GameDataLoader.itemData[layerId][0];
              int shifted = bits << 16;
              for (int k = 0; k < player.itemCount; k++)
              {
                int[] slot = player.items[k];
                int value = slot[1];
                if ((value & bits) != 0)
                {
                  slot[1] = value & ~shifted;
                }
              }
              for (int k = 0; k < player.itemCount; k++)
              {
                int[] slot = player.items[k];
                if (slot[0] != layerId)
                {
                  continue;
                }
                slot[1] = shifted | slot[1];
                if ((bits & 1) != 0)
                {
                  player.weaponIndex = (byte) k;
                  player.weaponId = layerId;
                }
                else if ((bits & 2) != 0)
                {
                  player.armorIndex = (byte) k;
                  player.armorId = layerId;
                }
                else if ((bits & 8) != 0)
                {
                  player.accessoryIndex = (byte) k;
                  player.accessoryId = layerId;
                }
                else if ((bits & 0x10) != 0)
                {
                  player.charmIndex = (byte) k;
                  player.charmId = layerId;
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
              startLevel(1, player.selected.level);
            }
            else if (isMenuActive())
            {
              addLayer(player.selected.level, 1);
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
              if (GameDataLoader.settingBytes[1] == 1)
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
              if (GameDataLoader.settingBytes[1] == 1)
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
              short limit = behavior.maxJumpHeight;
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
              tracker2.animId = 101;
              tracker2.sequence = 0;
              physics.execute(tracker2);
              pathStart = tracker2.frameCount;
              isNight = true;
              scrollTarget -= TouchInput.readShortLE(offset + 3, script) * 2;
            }
            scrollTicks = 0;
            attackRangeValue = 0;
            floorY = scrollTarget - camera.cameraY;
            offset += 5;
            behavior.scriptPos += 5;
            break;

          // A count byte of 0 turns the overlay off; otherwise the end point is set one map plus
          // one view height above the top.
          case 101:
            hitCount = script[offset + 2] * 2;
            moveRange = 0;
            hoverY = 0;
            scrollTicks = 0;
            attackRangeValue = 0;
            if (hitCount == 0)
            {
              isNight = false;
            }
            else
            {
              isNight = true;
              scrollEndX = -(camera.heightTiles * camera.tileSize + Renderer.viewHeight);
            }
            offset += 3;
            behavior.scriptPos += 3;
            break;

          case 102:
            moveRange = 0;
            hoverY = 0;
            scrollEndX = camera.fullHeight - TouchInput.readShortLE(offset + 2, script) * 2;
            scrollTicks = 0;
            attackRangeValue = 0;
            offset += 4;
            behavior.scriptPos += 4;
            break;

          // Of the two positions, the larger is kept in hoverX and the smaller in scrollEndX,
          // so the pair is always ordered.
          case 103:
            {
              int destX = camera.fullHeight - TouchInput.readShortLE(offset + 2, script) * 2;
              int destY = camera.fullHeight - TouchInput.readShortLE(offset + 4, script) * 2;
              if (destX > destY)
              {
                hoverX = destX;
                scrollEndX = destY;
              }
              else
              {
                hoverX = destY;
                scrollEndX = destX;
              }
              hoverY = script[offset + 6];
              moveRange = script[offset + 7];
              scrollTicks = 0;
              attackRangeValue = 0;
              offset += 8;
              behavior.scriptPos += 8;
            }
            break;

          case 130:
            level = TouchInput.readShortLE(offset + 2, script);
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
        camera.updateCamera(x, y);
        spareTileMap.updateCamera(x, y);
      }
      else if ((mode & 1) != 0)
      {
        this.targetX = x;
        this.targetY = y;
        TileMap view = camera;
        int startX = screenWidth2 / 2 + view.cameraX;
        int startY = screenHeight2 / 2 + view.cameraY;
        int halfWidth = screenWidth2 / 2;
        if (x < halfWidth)
        {
          this.targetX = halfWidth;
        }
        else
        {
          int maxX = view.pixelWidth - halfWidth;
          if (x > maxX)
          {
            this.targetX = maxX;
          }
        }
        int halfHeight = screenHeight2 / 2;
        if (y < halfHeight)
        {
          this.targetY = halfHeight;
        }
        else
        {
          int maxY = view.pixelHeight - halfHeight;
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

    public final void goToActor(ProgressData actor, int mode)
    {
      go(actor.posX, actor.posY, mode);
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
    public final void reset(ProgressData actor)
    {
      effectType = 0;
      effectFrame = 0;
      autoSpeed = 0;
      actor.scriptPos = 0;
      actor.stateFlags &= 0xFDFFFFFF;
      SaveData state = player;
      state.playerActor.stateFlags &= 0xFDFFFFFF;
      ProgressData selected = state.selected;
      if (selected != null)
      {
        if ((selected.attrFlags & 0x40) != 0)
        {
          Log.d("disable", "disable box");
          ProgressData box = player.selected;
          box.attrFlags &= ~8;
          box.typeFlags |= 0x10;
        }
        SaveData current = player;
        current.selected.attrFlags &= 0xDFFFFFFF;
        current.selected = null;
      }
      SaveData current = player;
      int flags = current.flags & ~2;
      owner = null;
      focusBox = null;
      current.flags = flags & ~4;
      ProgressData leader = current.playerActor;
      // scrollSpeed is not changed here, so the return scroll uses the last speed set by a script.
      go(leader.posX, leader.posY, 1);
      SaveData last = player;
      last.flags = last.flags & ~8 & ~1;
    }

        public static void setActorState(ProgressData actor, int state) {
            actor.scriptId = state;
            actor.scriptPos = 0;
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
                    actor.scriptId = TouchInput.readShortLE(talkId * 2, this.script);
                    this.owner.scriptPos = 0;
                }
            }
        }

        /**
         * Mode 2 pans the camera by a fixed step for the given number of frames, starting from the
         * centre of the current view.
         */
        public final void setTarget(int dx, int dy, int steps) {
            this.scrollState = 2;
            this.remaining = steps;
            this.offsets[0] = dx;
            this.offsets[1] = dy;
            TileMap map = GameView.this.camera;
            int base = map.cameraX;
            this.scrollPosX = GameView.screenWidth2 / 2 + base;
            base = map.cameraY;
            this.scrollPosY = GameView.screenHeight2 / 2 + base;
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
            if ((this.scrollState & 2) != 0) {
                int[] step = this.offsets;
                this.scrollPosX += step[0];
                this.scrollPosY += step[1];
                GameView.this.camera.updateCamera(this.scrollPosX, this.scrollPosY);
                GameView.this.spareTileMap.updateCamera(this.scrollPosX, this.scrollPosY);
                // Clearing scrollState bit 2 ends the pan once the step count runs out.
                if (--this.remaining <= 0) {
                    this.scrollState &= -3;
                    return false;
                } else {
                    return true;
                }
            } else {
                int target = this.offsets[0];
                int speed = this.targetX;
                int current = this.scrollPosX;
                this.scrollPosX = GameView.moveTowards(target, (short)speed, current, 0, reached);
                target = this.offsets[1];
                speed = this.targetY;
                current = this.scrollPosY;
                this.scrollPosY = GameView.moveTowards(target, (short)speed, current, 1, reached);
                target = this.scrollPosX >> 8;
                speed = this.scrollPosY >> 8;
                GameView.this.camera.updateCamera(target, speed);
                GameView.this.spareTileMap.updateCamera(target, speed);
                int done = reached[0];
                // The glide is done only after both axes report that they have reached the target,
                // using bits 1 and 2 of the result.
                if ((done & 1) != 0 && (done & 2) != 0) {
                    this.scrollState &= -2;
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
