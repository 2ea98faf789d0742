package app.game2;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;
import app.game.FrameTimer;
import app.game.Renderer;
import app.game.TouchInput;
import image.Sprite;
import java.util.Random;

/**
 * Game surface view whose per-frame drawing, play-time counting and link-status handling run in
 * renderFrame; most state is public fields read and written by the rest of the game.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    public static int frameCount;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] colorPalette = {
        0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF,
    };
    public static boolean sopCheck = false;
    public static TouchInput key = new TouchInput();
    public static Renderer gfx = new Renderer();
    public static FrameTimer timer = new FrameTimer();
    public static SpriteCache imgcut = new SpriteCache();
    public static Assets act = new Assets();
    public static int[] hitX;
    public static int[] hitY;
    public static int[] hitW;
    public static int[] hitH;
    public static int linesPerPage;
    public static int pageCount;
    public static int currentPage;
    public static long connectStartTime;
    public int pendingState;
    public int cursorX;
    public int cursorY;
    public int scrollX;
    public SaveData previewData;
    public ProgressDialog dialog;
    public String helpText;
    public String[] pageTitles;
    public int rankIndex;
    public int rankCount;
    public int subState;
    public String message;
    public int gameSpeed = 1;
    public byte bgmVolume = 3;
    public byte seVolume = 3;
    public int touchX = 0;
    public int touchY = 0;
    public int pressX = 0;
    public int pressY = 0;
    public boolean touchDown = false;
    public int moveX = 0;
    public int moveY = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public float[] scales = {1.0F, 1.0F};
    public ScreenOverlay overlay = new ScreenOverlay();
    public Session session = new Session();
    public Random random = new Random();
    public int hitCount = 0;
    public int delay = 0;
    public boolean boxOpened = false;
    public boolean paused = false;
    public int clearWidth = Renderer.screenW;
    public int clearHeight = Renderer.screenH;
    public StringBuffer sb = new StringBuffer(32);
    public boolean drawEnabled = false;
    public boolean wasBusy = false;
    public int level = 0;
    public Camera camera = new Camera();
    public Camera auxCamera = new Camera();
    public SaveData playData = new SaveData();
    public int mapId = 0;
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public final int[] keyFlags = {0, 131072, 262144, 524288, 0, 262144, 524288, 131072};
    public final int[] stickIds = {32, 32, 32, 32, 31, 31, 31, 31};
    public final int[] deltaX = {-1, 1, 1, -1, 0, 0, -1, 1};
    public final int[] dirDeltaY = {-1, -1, 1, 1, -1, 1, 0, 0};
    public boolean showPad = false;
    public int fadeCounter = 0;
    public int blinkCounter = 0;
    public int waitCounter = 0;
    public boolean soundOn = true;
    public int scene = 0;
    public int animStep = 0;
    public int menuChoice = 0;
    public int menuItemCount = 5;
    public int selIndex = 0;
    public int rankPage = 0;
    public int difficulty = 2;
    public int boxScale = 12;
    public final int[] levelTable = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public int helpMode = 0;
    public float zoom = 1.0F;
    public int loadStep = 0;
    public int optionIndex = 0;
    public int lock = 0;
    public boolean autoScroll = false;
    public int totalScore = 0;
    public int dialogDelay2 = 0;
    public int buttonDelay = 0;
    public int itemIndex = 0;
    public int itemCount = 0;
    public MessageBox messageBox = new MessageBox();
    public int animState = 0;
    public int linkMode = 0;
    public int linkChannel = 48;
    public boolean linkFailed = false;
    public boolean linkTimeout = false;
    public int slowFrameCount = 0;
    public Sengoku activity;
    public GameThread gameThread2;
    public SurfaceHolder surfaceHolder;

    public final void renderFrame()
    {
        if (sopCheck)
        {
            return;
        }

        // キャンバス取得
        Renderer renderer = gfx;
        SurfaceHolder holder = this.surfaceHolder;
        Canvas canvas;
        // No frame canvas means nothing can be drawn yet; the frame is skipped entirely, including
        // the play-time update and frame counter.
        if (Renderer.frameCanvas == null)
        {
            canvas = null;
        }
        else
        {
            renderer.holder = holder;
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
                Renderer.drawing = true;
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
        if (animState == 2)
        {
            Renderer.frameCanvas.drawBitmap(Renderer.savedBitmap, 0.0F, 0.0F, null);
        }

        if (drawEnabled)
        {
            frame:
            {
                if (wasBusy)
                {
                    if (scene == 40)
                    {
                        loadStage();
                        act.prepare();
                        act.draw();
                    }
                    else if (scene == 75)
                    {
                        drawOpening();
                    }
                    else if (scene == 90)
                    {
                        Sprite background = SpriteCache.getImage(20);
                        gfx.drawSpriteAt(background, 0, 0);

                        Sprite button;
                        if (zoom > 1.0F && lock == 1)
                        {
                            button = SpriteCache.getImage(24);
                        }
                        else
                        {
                            button = SpriteCache.getImage(23);
                        }

                        int sx = Renderer.screenW - 45 - button.width() / 2;
                        int sy = Renderer.screenH - 46 - button.height() / 2;

                        if (lock == 1)
                        {
                            Renderer.drawSpriteScaled(button, sx, sy, zoom, zoom);
                        }
                        else
                        {
                            gfx.drawSpriteAt(button, sx, sy);
                        }

                        if (loadStep == 20)
                        {
                            int y = (Renderer.screenH - 96) / 2;
                            int x = (Renderer.screenW - Renderer.measureText("\u6b63\u5728\u9023\u7dda...")) / 2;
                            int fcd = Renderer.makeColor(255, 255, 255);
                            Renderer.drawTextOutline("\u6b63\u5728\u9023\u7dda...", x, y + 12, fcd, Renderer.makeColor(0, 0, 0));
                        }
                    }
                    else if (scene == 50)
                    {
                        // Window side in pixels is animStep tiles of 24 pixels, centred on the
                        // screen; e.g. 14 tiles gives 336 pixels.
                        int size = animStep;
                        int len = size * 24;
                        int x = (Renderer.screenW - len) >> 1;
                        int y = (Renderer.screenH - len) >> 1;

                        Assets.drawWindow(x, y, size, size, 2);

                        int textWidth = len - 48;
                        if (animStep == 14)
                        {
                            int page = currentPage;
                            int start = linesPerPage * page;
                            int dx = x + 24;
                            if (helpMode == 1)
                            {
                                y += 14;
                                String title = pageTitles[page];
                                int col0 = Renderer.makeColor(245, 98, 138);
                                Renderer.drawTextOutline(title, dx, y, col0, Renderer.makeColor(92, 0, 43));
                            }
                            int dy = y + 3;
                            int outline = Renderer.makeColor(119, 0, 0);
                            Renderer.outlineWidth = 3;
                            Renderer.outlineColor = outline;

                            int lineHeight = Renderer.fontHeight;
                            Renderer.drawWrappedText(helpText, lineHeight - 1, textWidth,
                                start, linesPerPage, viewHeight,
                                dx, dy + lineHeight, Renderer.makeColor(248, 174, 0), 0);
                        }
                        else
                        {
                            if (animStep == 1)
                            {
                                // Lines per page depend on the current font height; with a
                                // 20-pixel font this gives 12. A font taller than 240 would make
                                // linesPerPage 0 and the divisions below would throw.
                                linesPerPage = 240 / Renderer.fontHeight;
                                int totalLines = Renderer.countTextLines(288, helpText);
                                int lines = linesPerPage;
                                // Page count is the ceiling of totalLines / linesPerPage; e.g. 25
                                // lines at 8 per page gives 3 pages plus a remainder, so 4 pages.
                                int pages = pageCount = totalLines / lines;
                                if (totalLines % lines > 0)
                                {
                                    pageCount = pages + 1;
                                }

                                pageTitles = new String[pageCount];

                                for (int h = 0; h < pageCount; h++)
                                {
                                    if (helpMode == 1)
                                    {
                                        pageTitles[h] = "\u64cd\u4f5c\u8aaa\u660e <" + (h + 1) + "/" + pageCount + ">";
                                    }
                                    else
                                    {
                                        pageTitles[h] = "";
                                    }
                                }
                            }

                            // The help window grows by 4 tiles per frame and is capped at 14; text
                            // is only drawn once it reaches exactly 14, so this cap must stay
                            // equal to that check.
                            if ((animStep += 4) > 14)
                            {
                                animStep = 14;
                            }
                        }
                    }
                    else if (scene >= 60 && scene <= 62)
                    {
                        drawMap();
                    }
                    else if (scene >= 80 && scene < 90)
                    {
                        if (scene < 85)
                        {
                            overlay.draw();
                        }
                        else
                        {
                            Renderer.fillRect(0, 0, clearWidth, clearHeight, 0);
                        }
                    }
                    else if (scene >= 1)
                    {
                        if (soundOn)
                        {
                            drawMenu();
                            if (scene == 21)
                            {
                                if (menuChoice == 0)
                                {
                                    scene = 80;
                                }
                                else if (menuChoice == 1)
                                {
                                    prepareLoad();
                                    dialogDelay2 = 0;
                                    SaveData data = new SaveData();
                                    previewData = data;
                                    data.stage = mapId;
                                    data.level = level;
                                    totalScore = 0;
                                    setState(8, false);
                                    delay = 300;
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
                            int next = boxScale + 2;
                            if (next >= 10)
                            {
                                boxScale = 10;
                                boxOpened = true;
                            }
                            else if (next < 10)
                            {
                                boxScale = next;
                            }

                            int scale = boxScale;
                            int len = scale * 24;
                            int dw = (Renderer.screenW - len) >> 1;
                            int dh = (Renderer.screenH - len) >> 1;

                            int cw = (viewWidth - 240) / 24;
                            int ch = (viewHeight - 240) / 24;

                            int itemX = dw + 67;
                            int itemY = dh + 60;
                            int tmpy = itemY + 1;

                            drawTiledFrame(133, dw, dh, scale, scale);
                            int inner = boxScale - 1;
                            drawTiledFrame(134, dw + 12, dh + 12, inner, inner);

                            if (boxOpened)
                            {
                                // s_ce holds three sprite indices, so menuItemCount must not
                                // exceed 3 here or this loop indexes past the end.
                                for (int i = 0; i < menuItemCount; i++, itemY += 40)
                                {
                                    SpriteCache.drawSprite(4, s_ce[i], itemX, itemY);
                                }

                                itemX -= 32;
                                drawCursor(itemX, (selIndex * 40) + tmpy, 3);
                            }
                        }
                    }
                    else if (scene == 10)
                    {
                        if (animStep == 0)
                        {
                            Renderer.fillRect(0, 0, viewWidth, viewHeight, 0);
                            if (GameData.options[9] == 1)
                            {
                                animStep++;
                            }
                            else
                            {
                                animStep = 2;
                            }
                        }
                        else if (animStep == 1)
                        {
                            drawMenu();
                            if (overlay.isDone())
                            {
                                animStep++;
                            }
                        }
                        else if (animStep == 2)
                        {
                            scene = 20;
                            animStep = 1;
                        }
                        overlay.draw();
                    }

                    // boxOpened is cleared after every busy frame, so the box must re-reach size
                    // 10 each frame to show its items; with boxScale already at 10 this happens
                    // immediately.
                    boxOpened = false;
                }
                else
                {
                    if (delay == 300)
                    {
                        Sprite hBOXs[] = { null, null };

                        Sprite button = SpriteCache.getImage(112);

                        if (key.isDown(13))
                        {
                            Renderer.drawSpriteScaled(button, Renderer.screenW - 60, 6, 1.2f, 1.2f);
                        }
                        else
                        {
                            gfx.drawSpriteAt(button, Renderer.screenW - 60, 6);
                        }

                        drawTiledFrame(133, 84, -20, 13, 15);
                        drawTiledFrame(134, 96, 6, 12, 4);
                        drawTiledFrame(134, 96, 102, 12, 9);

                        if (totalScore < 100)
                        {
                            // The low bit of dialogDelay2 alternates between two sprites, giving a
                            // blink.
                            if ((dialogDelay2 & 0x01) != 0)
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

                                if (selIndex == i)
                                {
                                    int offset = i * 80;
                                    int sx = 130 + offset;
                                    Renderer.pushScale(zoom, zoom, sx + 25, 50);

                                    gfx.drawSpriteAt(hBOXs[0], sx, 22);
                                    drawDigits(offset + 148, 38, i + 1, 3, 0, 1);

                                    Renderer.restoreCanvas();
                                }
                                else
                                {
                                    int offset = i * 80;
                                    gfx.drawSpriteAt(slot, offset + 130, 22);
                                    drawDigits(offset + 148, 38, i + 1, 3, 0, 1);
                                }
                            }

                            drawCursor(selIndex * 80 + 122, 40, 3);
                        }

                        if (buttonDelay == 0)
                        {
                            int w = Renderer.measureText("NO DATA");

                            if (totalScore < 80)
                            {
                                drawText(((480 - w) >> 1) - 40, 158, "NO DATA");
                            }
                        }
                        else
                        {
                            drawInfoPanel(previewData, 107, 130, true);

                            SpriteCache.drawSprite(2, 4, 141, 224);

                            SpriteCache.drawSprite(4, GameData.levelIcons[previewData.level], 211, 200);

                            SpriteCache.drawSprite(4, 40, 211, 236);

                            // Hours and minutes below 10 get a leading zero drawn one digit to the
                            // left, giving a fixed two-digit display.
                            if (previewData.playTime[2] < 10)
                            {
                                drawDigits(275, 240, 0, 0, 0, 2);
                            }
                            drawDigits(287, 240, previewData.playTime[2], 0, 0, 2);

                            Sprite colon = hBOXs[0] = SpriteCache.getImage(169);
                            gfx.drawSpriteFrame(colon, 14, 12, 18, 301, 240);
                            if (previewData.playTime[1] < 10)
                            {
                                drawDigits(313, 240, 0, 0, 0, 2);
                            }
                            drawDigits(325, 240, previewData.playTime[1], 0, 0, 2);

                            SpriteCache.drawSprite(2, 6, 211, 272);

                            drawDigits(275, 279, previewData.score, 0, 0, 1);
                        }

                        if (totalScore >= 30 && totalScore <= 35)
                        {
                            drawTiledFrame(134, 72, 64, 14, 8);

                            if ((dialogDelay2 & 0x01) != 0)
                            {
                                SpriteCache.drawSprite(4, 47, 174, 88);
                            }
                            else
                            {
                                SpriteCache.drawSprite(4, 48, 174, 88);
                            }

                            if (key.isDown(7))
                            {
                                Sprite left = hBOXs[0] = SpriteCache.getImage(42);
                                Renderer.drawSpriteScaled(left, 81, 144, 1.2f, 1.2f);
                            }
                            else
                            {
                                Sprite left = hBOXs[0] = SpriteCache.getImage(41);
                                gfx.drawSpriteAt(left, 81, 144);
                            }

                            if (key.isDown(8))
                            {
                                Sprite right = hBOXs[1] = SpriteCache.getImage(38);
                                Renderer.drawSpriteScaled(right, 297, 144, 1.2f, 1.2f);
                            }
                            else
                            {
                                Sprite right = hBOXs[1] = SpriteCache.getImage(37);
                                gfx.drawSpriteAt(right, 297, 144);
                            }
                        }
                    }
                    else if (delay == 400)
                    {
                        act.draw();
                    }
                    else if (delay == 500)
                    {
                        drawShop();
                    }
                    else if (delay == 600)
                    {
                        drawRanking();
                    }
                    else if (delay != 700)
                    {
                        if (delay == 800)
                        {
                            drawEndDialog();
                        }
                        else if (delay == 1000)
                        {
                            drawOverlay();
                        }
                        else if (delay == 2000)
                        {
                            drawConfirmDialog();
                        }
                        else if (delay == 40)
                        {
                            drawResults();
                        }
                        else if (delay == 70)
                        {
                            updateDialog();
                        }
                        else if (delay >= 18)
                        {
                            drawField();
                            act.draw();
                            overlay.draw();
                        }
                    }
                }
            }

            // These delay checks run after the labelled block, so they also run when the block was
            // left early.
            if (delay == 16)
            {
                drawMap();
            }
            else if (delay == 18)
            {
                drawStage();
            }
            else if (delay == 5)
            {
                drawFade();
            }
            else if (delay == 200)
            {
                overlay.draw();
            }
            else if (delay == 9999)
            {
                drawScene();
            }
        }
        else
        {
            Renderer.fillRect(0, 0, clearWidth, clearHeight, 0);
        }

        if (GameData.options[8] == 1)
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
        if (GameData.options[1] == 1)
        {
            if (playData.player != null)
            {
                // Debug position is shown in 8-pixel units of the player's coordinates.
                String h2 = "X:" + playData.player.x / 8
                    + ",Y:" + playData.player.y / 8;
                Renderer.drawTextLine((viewWidth - h2.length())
                    / 2, 10,
                    colorPalette[GameData.options[6]],
                    h2);

                String h3 = "stg:" + mapId;
                Renderer.drawTextLine((viewWidth - h3.length())
                    / 2, 20,
                    colorPalette[GameData.options[6]],
                    h3);
            }
        }

        // 当たり定義
        if (GameData.options[1] == 1)
        {
            // Debug hit boxes are drawn in screen space by subtracting the camera position; hitX,
            // hitY, hitW and hitH must hold at least hitCount entries.
            for (int i = 0; i < hitCount; i++)
            {
                int x = hitX[i] - camera.cameraX;
                int y = hitY[i] - camera.cameraY;
                int w = hitW[i];
                int h = hitH[i];

                Renderer.strokeRectClamped(x, y, w, h, Renderer.makeColor(0, 255, 0));
            }
        }

        // 時間経過
        byte[] time = playData.playTime;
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
        if (animState == 1)
        {
            Renderer.savedCanvas.drawBitmap(Renderer.frameBitmap, 0.0F, 0.0F, null);
            animState = 2;
        }

        // タッチ入力
        if (showPad && overlay.mode == 10)
        {
            int x0 = Renderer.slotX[0];
            int y0 = Renderer.slotY[0];
            int save_ox = Renderer.offsetX;
            int save_width = Renderer.screenW;
            Renderer.offsetX = 0;
            Renderer.screenW = Renderer.bufW;

            Sprite img = SpriteCache.getImage(28);
            gfx.drawSpriteAt(img, x0 - (img.width() / 2), y0 - (img.height() / 2));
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
                        Sprite stk = SpriteCache.getImage(stickIds[i]);
                        gfx.drawSpriteIndexed(stk, 0, stk.width(), stk.height(),
                            x0 - (stk.width() / 2), y0 - (stk.height() / 2),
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
                gfx.drawSpriteAt(stk,
                    x0 + tx - (stk.width() / 2), y0 + ty - (stk.height() / 2)
                   );
            }
            else
            {
                Sprite stk;
                if (stickIds[i2] == 31)
                {
                    stk = SpriteCache.getImage(29);
                }
                else
                {
                    stk = SpriteCache.getImage(30);
                }

                gfx.drawSpriteIndexed(stk,
                    0, stk.width(), stk.height(),
                    x0 - (stk.width() / 2), y0 - (stk.height() / 2),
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
                if (key.isDown(12))
                {
                    Sprite stk = SpriteCache.getImage(42);
                    Renderer.drawSpriteScaled(stk,
                        bx - (stk.width() / 2), by - (stk.height() / 2),
                        1.2f, 1.2f
                       );
                }
                else
                {
                    Sprite stk = SpriteCache.getImage(41);
                    gfx.drawSpriteAt(stk,
                        bx - (stk.width() / 2), by - (stk.height() / 2)
                       );
                }
            }
            else
            {
                if ((playData.attackMode & 1) != 0)
                {
                    if (key.isDown(12))
                    {
                        Sprite stk = SpriteCache.getImage(44);
                        Renderer.drawSpriteScaled(stk,
                            bx - (stk.width() / 2), by - (stk.height() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(43);
                        gfx.drawSpriteAt(stk,
                            bx - (stk.width() / 2), by - (stk.height() / 2)
                           );
                    }
                }
                else
                {
                    if (key.isDown(12))
                    {
                        Sprite stk = SpriteCache.getImage(36);
                        Renderer.drawSpriteScaled(stk,
                            bx - (stk.width() / 2), by - (stk.height() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(35);
                        gfx.drawSpriteAt(stk,
                            bx - (stk.width() / 2), by - (stk.height() / 2)
                           );
                    }
                }

                SaveData data = playData;
                Player player = data.player;
                // While either of these player state bits is set, button slot 2 shows a different
                // sprite; otherwise it appears only when a sub-weapon is selected and has ammo.
                if ((player.stateFlags & 0x48000000) != 0)
                {
                    if (key.isDown(7))
                    {
                        Sprite stk = SpriteCache.getImage(40);
                        Renderer.drawSpriteScaled(stk,
                            x1 - (stk.width() / 2), y1 - (stk.height() / 2),
                            1.2f, 1.2f
                           );
                    }
                    else
                    {
                        Sprite stk = SpriteCache.getImage(39);
                        gfx.drawSpriteAt(stk,
                            x1 - (stk.width() / 2), y1 - (stk.height() / 2)
                           );
                    }
                }
                else
                {
                    if (data.subWeapon >= 0
                       && player.subWeaponAmmo > 0)
                    {
                        if (key.isDown(7))
                        {
                            Sprite stk = SpriteCache.getImage(34);
                            Renderer.drawSpriteScaled(stk,
                                x1 - (stk.width() / 2), y1 - (stk.height() / 2),
                                1.2f, 1.2f
                               );
                        }
                        else
                        {
                            Sprite stk = SpriteCache.getImage(33);
                            gfx.drawSpriteAt(stk,
                                x1 - (stk.width() / 2), y1 - (stk.height() / 2)
                               );
                        }
                    }
                }

                if (key.isDown(17))
                {
                    Sprite stk = SpriteCache.getImage(26);
                    Renderer.drawSpriteScaled(stk,
                        x2 - (stk.width() / 2), y2 - (stk.height() / 2),
                        1.2f, 1.2f
                       );
                }
                else
                {
                    Sprite stk = SpriteCache.getImage(25);
                    gfx.drawSpriteAt(stk,
                        x2 - (stk.width() / 2), y2 - (stk.height() / 2)
                       );
                }
            }

            Renderer.offsetX = save_ox;
            Renderer.screenW = save_width;
        }

        // 画面転送
        Renderer output = gfx;
        // The off-screen frame is scaled from screen size into the display rectangle, offset
        // vertically by displayY, over a black clear, and then posted.
        if (Renderer.frameCanvas != null && output.lockedCanvas != null)
        {
            output.srcRect.set(0, 0, Renderer.screenW, Renderer.screenH);
            int width = Renderer.displayW;
            int height = Renderer.displayH;
            int top = Renderer.displayY;
            output.dstRect.set(0, top, width + 0, height + top);
            if (Renderer.frameBitmap != null)
            {
                Renderer.screenCanvas.drawRGB(0, 0, 0);
                Renderer.screenCanvas.drawBitmap(Renderer.frameBitmap, output.srcRect, output.dstRect, null);
            }
            output.holder.unlockCanvasAndPost(output.lockedCanvas);
            Renderer.drawing = false;
        }

        // frameCount advances only for frames that got past the canvas checks at the top.
        frameCount++;

        if (linkMode != 0)
        {
            linkChannel = gameThread2.channel;
            // Reconnect checks run only when the elapsed seconds since connectStartTime, taken
            // modulo 60, exceed 10; e.g. 12 s after the start qualifies, 65 s (5 mod 60) does not.
            // Resetting connectStartTime after each attempt restarts that window.
            if (((System.currentTimeMillis() - connectStartTime) / 1000L) % 60L > 10L)
            {
                GameThread thread = gameThread2;
                boolean is_conn = (thread.enabled
                    && thread.connected) ? true : false;

                if (!is_conn)
                {
                    // At most three connect attempts are made, and none after linkFailed is set;
                    // otherwise the link is dropped and the split is cleared to 0.
                    if (thread.retryCount < 3 && !linkFailed)
                    {
                        thread.connect();

                        Renderer.setSplit(linkChannel);
                    }
                    else
                    {
                        thread.disconnect();
                        Renderer.setSplit(0);
                    }
                    connectStartTime = System.currentTimeMillis();
                }
            }

            GameThread thread = gameThread2;
            boolean is_joined = (thread.enabled
                && thread.joined
                && thread.retryCount != 0
                && thread.ready) ? true : false;
            if (is_joined)
            {
                // Frames where the timer's totalCount is below 8 are counted as slow; more than 30
                // of them set linkTimeout, which then latches linkFailed, so the split stays off
                // from then on.
                if (timer.totalCount < 8)
                {
                    slowFrameCount++;
                }
                if (slowFrameCount > 30)
                {
                    linkTimeout = true;
                    slowFrameCount = 0;
                }
                if (linkTimeout)
                {
                    linkFailed = true;
                }
                if (thread.retryCount < 3 && !linkFailed)
                {
                    Renderer.setSplit(linkChannel);
                }
                else
                {
                    thread.disconnect();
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
