package app.game2;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;
import app.game.FrameTimer;
import app.game.Renderer;
import app.game.TouchInput;
import gfx.Sprite;
import java.util.Random;

/**
 * Game surface view whose per-frame drawing, play-time counting and link-status handling run in
 * drawFrame; most state is public fields read and written by the rest of the game.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    public static int frameCounter;
    public static int screenWidth2;
    public static int screenHeight2;
    public static final int[] sideColors = {
        0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF,
    };
    public static boolean drawSuspended = false;
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static FrameTimer gameTimer = new FrameTimer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();
    public static int[] clipX;
    public static int[] clipY;
    public static int[] clipWidth;
    public static int[] clipHeight;
    public static int cellWidth;
    public static int pageCount;
    public static int pageIndex;
    public static long connectStartTime;
    public int cursorX2;
    public int cameraX;
    public int count;
    public int cameraW;
    public SaveData battle;
    public ProgressDialog progressDialog;
    public String statusText;
    public String[] helpText;
    public int blocker;
    public int deltaY;
    public int bottomLine;
    public String hintText;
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
    public boolean running = false;
    public boolean busy = false;
    public int level = 0;
    public TileMap camera = new TileMap();
    public TileMap spareTileMap = new TileMap();
    public SaveData player = new SaveData();
    public int stageId = 0;
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public final int[] keyFlags = {0, 131072, 262144, 524288, 0, 262144, 524288, 131072};
    public final int[] bitShiftTable = {32, 32, 32, 32, 31, 31, 31, 31};
    public final int[] deltaX = {-1, 1, 1, -1, 0, 0, -1, 1};
    public final int[] dirDeltaY = {-1, -1, 1, 1, -1, 1, 0, 0};
    public boolean needRedraw = false;
    public int pathLength = 0;
    public int animFrame3 = 0;
    public int animFrame4 = 0;
    public boolean soundOn = true;
    public int bulletX = 0;
    public int animCounter = 0;
    public int bulletY = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public int gap = 2;
    public int lineHeight = 12;
    public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int keyHeld = 0;
    public float zoom = 1.0F;
    public int animFrame2 = 0;
    public int countdown2 = 0;
    public int choice2 = 0;
    public boolean autoScroll = false;
    public int score = 0;
    public int flashFlags = 0;
    public int combo2 = 0;
    public int dragStartY2 = 0;
    public int fadeAlpha = 0;
    public AnimState tracker2 = new AnimState();
    public int helpPage = 0;
    public int cheatCode = 0;
    public int bottomMargin = 48;
    public boolean cancelled = false;
    public boolean confirmed = false;
    public int exitCode = 0;
    public Sengoku activity;
    public AdManager adManager;
    public SurfaceHolder holder;

    public final void drawFrame()
    {
        if (drawSuspended)
        {
            return;
        }

        // キャンバス取得
        Renderer renderer = graphics;
        SurfaceHolder holder = this.holder;
        Canvas canvas;
        // No frame canvas means nothing can be drawn yet; the frame is skipped entirely, including
        // the play-time update and frame counter.
        if (Renderer.drawCanvas == null)
        {
            canvas = null;
        }
        else
        {
            renderer.surfaceHolder = holder;
            try
            {
                // lockCanvas may fail or return null while the surface is being created or
                // destroyed; either case skips the frame without posting.
                renderer.lockedCanvas = holder.lockCanvas(null);
            }
            catch (Exception e)
            {
            }
            Canvas locked = renderer.lockedCanvas;
            if (locked != null)
            {
                int width = locked.getWidth();
                int height = renderer.lockedCanvas.getHeight();
                Renderer.initialized = true;
                (Renderer.screenCanvas = renderer.lockedCanvas).clipRect(0, 0, width, height);
                canvas = renderer.lockedCanvas;
            }
            else
            {
                canvas = null;
            }
        }
        if (canvas == null)
        {
            return;
        }

        // State 2 restores the frame saved when state 1 ran, so the scene draws over that captured
        // image.
        if (helpPage == 2)
        {
            Renderer.drawCanvas.drawBitmap(Renderer.auxBuffer, 0.0F, 0.0F, null);
        }

        if (running)
        {
            frame:
            {
                if (busy)
                {
                    if (bulletX == 40)
                    {
                        loadStage();
                        assets.update();
                        assets.draw();
                    }
                    else if (bulletX == 75)
                    {
                        drawOpening();
                    }
                    else if (bulletX == 90)
                    {
                        Sprite background = SpriteCache.getImage(20);
                        graphics.drawSpriteAt(background, 0, 0);

                        Sprite button;
                        if (zoom > 1.0F && choice2 == 1)
                        {
                            button = SpriteCache.getImage(24);
                        }
                        else
                        {
                            button = SpriteCache.getImage(23);
                        }

                        int sx = Renderer.viewWidth - 45 - button.getWidth() / 2;
                        int sy = Renderer.viewHeight - 46 - button.getHeight() / 2;

                        if (choice2 == 1)
                        {
                            Renderer.drawSpriteScaled(button, sx, sy, zoom, zoom);
                        }
                        else
                        {
                            graphics.drawSpriteAt(button, sx, sy);
                        }

                        if (animFrame2 == 20)
                        {
                            int y = (Renderer.viewHeight - 96) / 2;
                            int x = (Renderer.viewWidth - Renderer.measureText("\u6b63\u5728\u9023\u7dda...")) / 2;
                            int fcd = Renderer.makeColor(255, 255, 255);
                            Renderer.drawTextOutline("\u6b63\u5728\u9023\u7dda...", x, y + 12, fcd, Renderer.makeColor(0, 0, 0));
                        }
                    }
                    else if (bulletX == 50)
                    {
                        // Window side in pixels is animCounter tiles of 24 pixels, centred on the
                        // screen; e.g. 14 tiles gives 336 pixels.
                        int size = animCounter;
                        int len = size * 24;
                        int x = (Renderer.viewWidth - len) >> 1;
                        int y = (Renderer.viewHeight - len) >> 1;

                        DialogBox.drawFrame(x, y, size, size, 2);

                        int textWidth = len - 48;
                        if (animCounter == 14)
                        {
                            int page = pageIndex;
                            int start = cellWidth * page;
                            int dx = x + 24;
                            if (keyHeld == 1)
                            {
                                y += 14;
                                String title = helpText[page];
                                int col0 = Renderer.makeColor(245, 98, 138);
                                Renderer.drawTextOutline(title, dx, y, col0, Renderer.makeColor(92, 0, 43));
                            }
                            int dy = y + 3;
                            int outline = Renderer.makeColor(119, 0, 0);
                            Renderer.outlineStyle = 3;
                            Renderer.outlineColor = outline;

                            int lineHeight = Renderer.fontHeight;
                            Renderer.drawWrappedText(statusText, lineHeight - 1, textWidth,
                                start, cellWidth, screenHeight2,
                                dx, dy + lineHeight, Renderer.makeColor(248, 174, 0), 0);
                        }
                        else
                        {
                            if (animCounter == 1)
                            {
                                // Lines per page depend on the current font height; with a
                                // 20-pixel font this gives 12. A font taller than 240 would make
                                // cellWidth 0 and the divisions below would throw.
                                cellWidth = 240 / Renderer.fontHeight;
                                int totalLines = Renderer.countTextLines(288, statusText);
                                int lines = cellWidth;
                                // Page count is the ceiling of totalLines / cellWidth; e.g. 25
                                // lines at 8 per page gives 3 pages plus a remainder, so 4 pages.
                                int pages = pageCount = totalLines / lines;
                                if (totalLines % lines > 0)
                                {
                                    pageCount = pages + 1;
                                }

                                helpText = new String[pageCount];

                                for (int h = 0; h < pageCount; h++)
                                {
                                    if (keyHeld == 1)
                                    {
                                        helpText[h] = "\u64cd\u4f5c\u8aaa\u660e <" + (h + 1) + "/" + pageCount + ">";
                                    }
                                    else
                                    {
                                        helpText[h] = "";
                                    }
                                }
                            }

                            // The help window grows by 4 tiles per frame and is capped at 14; text
                            // is only drawn once it reaches exactly 14, so this cap must stay
                            // equal to that check.
                            if ((animCounter += 4) > 14)
                            {
                                animCounter = 14;
                            }
                        }
                    }
                    else if (bulletX >= 60 && bulletX <= 62)
                    {
                        drawMap();
                    }
                    else if (bulletX >= 80 && bulletX < 90)
                    {
                        if (bulletX < 85)
                        {
                            hud.render();
                        }
                        else
                        {
                            Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
                        }
                    }
                    else if (bulletX >= 1)
                    {
                        if (soundOn)
                        {
                            drawMenu();
                            if (bulletX == 21)
                            {
                                if (bulletY == 0)
                                {
                                    bulletX = 80;
                                }
                                else if (bulletY == 1)
                                {
                                    prepareLoad();
                                    flashFlags = 0;
                                    SaveData data = new SaveData();
                                    battle = data;
                                    data.stage = stageId;
                                    data.level = level;
                                    score = 0;
                                    setState(8, false);
                                    gameMode = 300;
                                    // Leaving the labelled block skips the remaining menu drawing
                                    // for this frame, after switching to the load screen with a
                                    // fresh preview record.
                                    break frame;
                                }
                            }
                        }
                        else
                        {
                            int s_ce[] = { 6, 7, 8 };
                            // The menu box shrinks or grows 2 per frame toward 10 and is marked
                            // opened only when it reaches 10; item sprites and cursor are drawn
                            // only after that.
                            int next = lineHeight + 2;
                            if (next >= 10)
                            {
                                lineHeight = 10;
                                paused = true;
                            }
                            else if (next < 10)
                            {
                                lineHeight = next;
                            }

                            int scale = lineHeight;
                            int len = scale * 24;
                            int dw = (Renderer.viewWidth - len) >> 1;
                            int dh = (Renderer.viewHeight - len) >> 1;

                            int cw = (screenWidth2 - 240) / 24;
                            int ch = (screenHeight2 - 240) / 24;

                            int itemX = dw + 67;
                            int itemY = dh + 60;
                            int tmpy = itemY + 1;

                            drawTiledFrame(133, dw, dh, scale, scale);
                            int inner = lineHeight - 1;
                            drawTiledFrame(134, dw + 12, dh + 12, inner, inner);

                            if (paused)
                            {
                                // s_ce holds three sprite indices, so lives must not
                                // exceed 3 here or this loop indexes past the end.
                                for (int i = 0; i < lives; i++, itemY += 40)
                                {
                                    SpriteCache.drawSprite(4, s_ce[i], itemX, itemY);
                                }

                                itemX -= 32;
                                drawCursor(itemX, (selectedRow * 40) + tmpy, 3);
                            }
                        }
                    }
                    else if (bulletX == 10)
                    {
                        if (animCounter == 0)
                        {
                            Renderer.fillRect(0, 0, screenWidth2, screenHeight2, 0);
                            if (GameDataLoader.settingBytes[9] == 1)
                            {
                                animCounter++;
                            }
                            else
                            {
                                animCounter = 2;
                            }
                        }
                        else if (animCounter == 1)
                        {
                            drawMenu();
                            if (hud.update())
                            {
                                animCounter++;
                            }
                        }
                        else if (animCounter == 2)
                        {
                            bulletX = 20;
                            animCounter = 1;
                        }
                        hud.render();
                    }

                    // paused is cleared after every busy frame, so the box must re-reach size
                    // 10 each frame to show its items; with lineHeight already at 10 this happens
                    // immediately.
                    paused = false;
                }
                else
                {
                    if (gameMode == 300)
                    {
                        Sprite hBOXs[] = { null, null };

                        Sprite button = SpriteCache.getImage(112);

                        if (keyState.isDown(13))
                        {
                            Renderer.drawSpriteScaled(button, Renderer.viewWidth - 60, 6, 1.2f, 1.2f);
                        }
                        else
                        {
                            graphics.drawSpriteAt(button, Renderer.viewWidth - 60, 6);
                        }

                        drawTiledFrame(133, 84, -20, 13, 15);
                        drawTiledFrame(134, 96, 6, 12, 4);
                        drawTiledFrame(134, 96, 102, 12, 9);

                        if (score < 100)
                        {
                            // The low bit of flashFlags alternates between two sprites, giving a
                            // blink.
                            if ((flashFlags & 0x01) != 0)
                            {
                                SpriteCache.drawSprite(4, 9, 213, 2);
                            }
                            else
                            {
                                SpriteCache.drawSprite(4, 10, 213, 2);
                            }

                            for (int i = 0; i < 3; i++)
                            {
                                Sprite slot = hBOXs[0] = SpriteCache.getImage(155);

                                if (selectedRow == i)
                                {
                                    int offset = i * 80;
                                    int sx = 130 + offset;
                                    Renderer.pushScale(zoom, zoom, sx + 25, 50);

                                    graphics.drawSpriteAt(hBOXs[0], sx, 22);
                                    drawDigits(offset + 148, 38, i + 1, 3, 0, 1);

                                    Renderer.restoreCanvas();
                                }
                                else
                                {
                                    int offset = i * 80;
                                    graphics.drawSpriteAt(slot, offset + 130, 22);
                                    drawDigits(offset + 148, 38, i + 1, 3, 0, 1);
                                }
                            }

                            drawCursor(selectedRow * 80 + 122, 40, 3);
                        }

                        if (combo2 == 0)
                        {
                            int w = Renderer.measureText("NO DATA");

                            if (score < 80)
                            {
                                drawText(((480 - w) >> 1) - 40, 158, "NO DATA");
                            }
                        }
                        else
                        {
                            drawInfoPanel(battle, 107, 130, true);

                            SpriteCache.drawSprite(2, 4, 141, 224);

                            SpriteCache.drawSprite(4, GameDataLoader.limitValues[battle.level], 211, 200);

                            SpriteCache.drawSprite(4, 40, 211, 236);

                            // Hours and minutes below 10 get a leading zero drawn one digit to the
                            // left, giving a fixed two-digit display.
                            if (battle.playTime[2] < 10)
                            {
                                drawDigits(275, 240, 0, 0, 0, 2);
                            }
                            drawDigits(287, 240, battle.playTime[2], 0, 0, 2);

                            Sprite colon = hBOXs[0] = SpriteCache.getImage(169);
                            graphics.drawSpriteFrame(colon, 14, 12, 18, 301, 240);
                            if (battle.playTime[1] < 10)
                            {
                                drawDigits(313, 240, 0, 0, 0, 2);
                            }
                            drawDigits(325, 240, battle.playTime[1], 0, 0, 2);

                            SpriteCache.drawSprite(2, 6, 211, 272);

                            drawDigits(275, 279, battle.killCount, 0, 0, 1);
                        }

                        if (score >= 30 && score <= 35)
                        {
                            drawTiledFrame(134, 72, 64, 14, 8);

                            if ((flashFlags & 0x01) != 0)
                            {
                                SpriteCache.drawSprite(4, 47, 174, 88);
                            }
                            else
                            {
                                SpriteCache.drawSprite(4, 48, 174, 88);
                            }

                            if (keyState.isDown(7))
                            {
                                Sprite left = hBOXs[0] = SpriteCache.getImage(42);
                                Renderer.drawSpriteScaled(left, 81, 144, 1.2f, 1.2f);
                            }
                            else
                            {
                                Sprite left = hBOXs[0] = SpriteCache.getImage(41);
                                graphics.drawSpriteAt(left, 81, 144);
                            }

                            if (keyState.isDown(8))
                            {
                                Sprite right = hBOXs[1] = SpriteCache.getImage(38);
                                Renderer.drawSpriteScaled(right, 297, 144, 1.2f, 1.2f);
                            }
                            else
                            {
                                Sprite right = hBOXs[1] = SpriteCache.getImage(37);
                                graphics.drawSpriteAt(right, 297, 144);
                            }
                        }
                    }
                    else if (gameMode == 400)
                    {
                        assets.draw();
                    }
                    else if (gameMode == 500)
                    {
                        drawShop();
                    }
                    else if (gameMode == 600)
                    {
                        drawRanking();
                    }
                    else if (gameMode != 700)
                    {
                        if (gameMode == 800)
                        {
                            drawEndDialog();
                        }
                        else if (gameMode == 1000)
                        {
                            drawOverlay();
                        }
                        else if (gameMode == 2000)
                        {
                            drawConfirmDialog();
                        }
                        else if (gameMode == 40)
                        {
                            drawResults();
                        }
                        else if (gameMode == 70)
                        {
                            drawMessage();
                        }
                        else if (gameMode >= 18)
                        {
                            drawField();
                            assets.draw();
                            hud.render();
                        }
                    }
                }
            }

            // These gameMode checks run after the labelled block, so they also run when the block was
            // left early.
            if (gameMode == 16)
            {
                drawMap();
            }
            else if (gameMode == 18)
            {
                drawStage();
            }
            else if (gameMode == 5)
            {
                drawFade();
            }
            else if (gameMode == 200)
            {
                hud.render();
            }
            else if (gameMode == 9999)
            {
                drawScene();
            }
        }
        else
        {
            Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
        }

        if (GameDataLoader.settingBytes[8] == 1)
        {
            long cur = 0;

            cur = System.currentTimeMillis() - 0;

            // The measured interval is clamped to at least 62 ms (1000 / 16), so the displayed
            // rate never exceeds 16 and the division below never divides by zero.
            if (cur < (1000 / 16))
            {
                cur = 1000 / 16;
            }

            int fps = (int) (1000 / cur);

            drawNumber(40, 10, fps, 0x01);
        }

        // 位置
        if (GameDataLoader.settingBytes[1] == 1)
        {
            if (player.playerActor != null)
            {
                // Debug position is shown in 8-pixel units of the player's coordinates.
                String h2 = "X:" + player.playerActor.posX / 8
                    + ",Y:" + player.playerActor.posY / 8;
                Renderer.drawTextLine((screenWidth2 - h2.length())
                    / 2, 10,
                    sideColors[GameDataLoader.settingBytes[6]],
                    h2);

                String h3 = "stg:" + stageId;
                Renderer.drawTextLine((screenWidth2 - h3.length())
                    / 2, 20,
                    sideColors[GameDataLoader.settingBytes[6]],
                    h3);
            }
        }

        // 当たり定義
        if (GameDataLoader.settingBytes[1] == 1)
        {
            // Debug hit boxes are drawn in screen space by subtracting the camera position; clipX,
            // clipY, clipWidth and clipHeight must hold at least timer entries.
            for (int i = 0; i < timer; i++)
            {
                int x = clipX[i] - camera.cameraX;
                int y = clipY[i] - camera.cameraY;
                int w = clipWidth[i];
                int h = clipHeight[i];

                Renderer.strokeRectClamped(x, y, w, h, Renderer.makeColor(0, 255, 0));
            }
        }

        // 時間経過
        byte[] time = player.playTime;
        // Play time is kept as {seconds, minutes, hours, sub-second ticks}: index 3 counts frames
        // and rolls into seconds after 17 frames (it must exceed 16), seconds and minutes roll
        // over past 59, and hours stop at 99 so the clock never wraps.
        if (++time[3] > 16)
        {
            time[3] = 0;
            time[0]++;
        }
        if (time[0] > 59)
        {
            time[0] = 0;
            time[1]++;
        }
        if (time[1] > 59)
        {
            time[1] = 0;
            time[2]++;
        }
        if (time[2] > 99)
        {
            time[2] = 99;
        }

        // State 1 captures the finished frame once and moves to state 2, where it is redrawn at
        // the start of later frames.
        if (helpPage == 1)
        {
            Renderer.auxCanvas.drawBitmap(Renderer.drawBuffer, 0.0F, 0.0F, null);
            helpPage = 2;
        }

        // タッチ入力
        if (needRedraw && hud.mode == 10)
        {
            int x0 = Renderer.slotX[0];
            int y0 = Renderer.slotY[0];
            int save_ox = Renderer.offsetX;
            int save_width = Renderer.viewWidth;
            Renderer.offsetX = 0;
            Renderer.viewWidth = Renderer.logicalWidth;

            Sprite img = SpriteCache.getImage(28);
            graphics.drawSpriteAt(img, x0 - (img.getWidth() / 2), y0 - (img.getHeight() / 2));
            int tx = 0, ty = 0, i2 = -1;
            // The low four bits of hitFlags are a direction bitmask matched against
            // directionCodes; the matching index selects the stick sprite, flip flags and a
            // 2-pixel nudge from deltaX and dirDeltaY.
            if ((TouchInput.hitFlags & 0x0f) != 0)
            {
                for (int i = 0; i < directionCodes.length; i++)
                {
                    if ((TouchInput.hitFlags & 0x0f)
                       == directionCodes[i])
                    {
                        Sprite stk = SpriteCache.getImage(bitShiftTable[i]);
                        graphics.drawSpriteIndexed(stk, 0, stk.getWidth(), stk.getHeight(),
                            x0 - (stk.getWidth() / 2), y0 - (stk.getHeight() / 2),
                            keyFlags[i]
                           );

                        tx = deltaX[i] * 2;
                        ty = dirDeltaY[i] * 2;
                        i2 = i;

                        break;
                    }
                }
            }

            // With no direction pressed the neutral stick sprite is drawn; otherwise the diagonal
            // or straight pressed sprite is picked by the stick id at the matched index.
            if (i2 == -1)
            {
                Sprite stk = SpriteCache.getImage(27);
                graphics.drawSpriteAt(stk,
                    x0 + tx - (stk.getWidth() / 2), y0 + ty - (stk.getHeight() / 2)
                   );
            }
            else
            {
                Sprite stk;
                if (bitShiftTable[i2] == 31)
                {
                    stk = SpriteCache.getImage(29);
                }
                else
                {
                    stk = SpriteCache.getImage(30);
                }

                graphics.drawSpriteIndexed(stk,
                    0, stk.getWidth(), stk.getHeight(),
                    x0 - (stk.getWidth() / 2), y0 - (stk.getHeight() / 2),
                    keyFlags[i2]
                   );
            }

            int bx = Renderer.slotX[1];
            int by = Renderer.slotY[1];
            int x1 = Renderer.slotX[2];
            int y1 = Renderer.slotY[2];
            int x2 = Renderer.slotX[4];
            int y2 = Renderer.slotY[4];

            if (autoScroll)
            {
                if (keyState.isDown(12))
                {
                    Sprite stk = SpriteCache.getImage(42);
                    Renderer.drawSpriteScaled(stk,
                        bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2),
                        1.2f, 1.2f
                       );
                }
                else
                {
                    Sprite stk = SpriteCache.getImage(41);
                    graphics.drawSpriteAt(stk,
                        bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2)
                       );
                }
            }
            else
            {
                if ((player.flags & 1) != 0)
                {
                    if (keyState.isDown(12))
                    {
                        Sprite stk = SpriteCache.getImage(44);
                        Renderer.drawSpriteScaled(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(43);
                        graphics.drawSpriteAt(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2)
                           );
                    }
                }
                else
                {
                    if (keyState.isDown(12))
                    {
                        Sprite stk = SpriteCache.getImage(36);
                        Renderer.drawSpriteScaled(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(35);
                        graphics.drawSpriteAt(stk,
                            bx - (stk.getWidth() / 2), by - (stk.getHeight() / 2)
                           );
                    }
                }

                SaveData data = player;
                ProgressData player = data.playerActor;
                // While either of these player state bits is set, button slot 2 shows a different
                // sprite; otherwise it appears only when a sub-weapon is selected and has ammo.
                if ((player.stateFlags & 0x48000000) != 0)
                {
                    if (keyState.isDown(7))
                    {
                        Sprite stk = SpriteCache.getImage(40);
                        Renderer.drawSpriteScaled(stk,
                            x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(39);
                        graphics.drawSpriteAt(stk,
                            x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2)
                           );
                    }
                }
                else
                {
                    if (data.charmIndex >= 0
                       && player.energy > 0)
                    {
                        if (keyState.isDown(7))
                        {
                            Sprite stk = SpriteCache.getImage(34);
                            Renderer.drawSpriteScaled(stk,
                                x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2),
                                1.2f, 1.2f
                               );
                        }
                        else
                        {
                            Sprite stk = SpriteCache.getImage(33);
                            graphics.drawSpriteAt(stk,
                                x1 - (stk.getWidth() / 2), y1 - (stk.getHeight() / 2)
                               );
                        }
                    }
                }

                if (keyState.isDown(17))
                {
                    Sprite stk = SpriteCache.getImage(26);
                    Renderer.drawSpriteScaled(stk,
                        x2 - (stk.getWidth() / 2), y2 - (stk.getHeight() / 2),
                        1.2f, 1.2f
                       );
                }
                else
                {
                    Sprite stk = SpriteCache.getImage(25);
                    graphics.drawSpriteAt(stk,
                        x2 - (stk.getWidth() / 2), y2 - (stk.getHeight() / 2)
                       );
                }
            }

            Renderer.offsetX = save_ox;
            Renderer.viewWidth = save_width;
        }

        // 画面転送
        Renderer output = graphics;
        // The off-screen frame is scaled from screen size into the display rectangle, offset
        // vertically by displayY, over a black clear, and then posted.
        if (Renderer.drawCanvas != null && output.lockedCanvas != null)
        {
            output.srcRect.set(0, 0, Renderer.viewWidth, Renderer.viewHeight);
            int width = Renderer.realWidth;
            int height = Renderer.rightWidth;
            int top = Renderer.splitX;
            output.dstRect.set(0, top, width + 0, height + top);
            if (Renderer.drawBuffer != null)
            {
                Renderer.screenCanvas.drawRGB(0, 0, 0);
                Renderer.screenCanvas.drawBitmap(Renderer.drawBuffer, output.srcRect, output.dstRect, null);
            }
            output.surfaceHolder.unlockCanvasAndPost(output.lockedCanvas);
            Renderer.initialized = false;
        }

        // frameCounter advances only for frames that got past the canvas checks at the top.
        frameCounter++;

        if (cheatCode != 0)
        {
            bottomMargin = adManager.bannerHeight;
            // Reconnect checks run only when the elapsed seconds since connectStartTime, taken
            // modulo 60, exceed 10; e.g. 12 s after the start qualifies, 65 s (5 mod 60) does not.
            // Resetting connectStartTime after each attempt restarts that window.
            if (((System.currentTimeMillis() - connectStartTime) / 1000L) % 60L > 10L)
            {
                AdManager thread = adManager;
                boolean is_conn = (thread.active
                    && thread.bannerVisible) ? true : false;

                if (!is_conn)
                {
                    // At most three connect attempts are made, and none after cancelled is set;
                    // otherwise the link is dropped and the split is cleared to 0.
                    if (thread.bannerState < 3 && !cancelled)
                    {
                        thread.showBannerAsync();

                        Renderer.setSplit(bottomMargin);
                    }
                    else
                    {
                        thread.hideBannerAsync();
                        Renderer.setSplit(0);
                    }
                    connectStartTime = System.currentTimeMillis();
                }
            }

            AdManager thread = adManager;
            boolean is_joined = (thread.active
                && thread.bannerEnabled
                && thread.bannerState != 0
                && thread.ready) ? true : false;
            if (is_joined)
            {
                // Frames where the gameTimer's totalFrames is below 8 are counted as slow; more than 30
                // of them set confirmed, which then latches cancelled, so the split stays off
                // from then on.
                if (gameTimer.totalFrames < 8)
                {
                    exitCode++;
                }
                if (exitCode > 30)
                {
                    confirmed = true;
                    exitCode = 0;
                }
                if (confirmed)
                {
                    cancelled = true;
                }
                if (thread.bannerState < 3 && !cancelled)
                {
                    Renderer.setSplit(bottomMargin);
                }
                else
                {
                    thread.hideBannerAsync();
                    Renderer.setSplit(0);
                }
            }
            else
            {
                Renderer.setSplit(0);
            }
        }
    }

}
