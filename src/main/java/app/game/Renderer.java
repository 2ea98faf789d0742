/*
 * Draws text, rectangles and sprite bitmaps onto an off-screen 480x320 canvas, almost entirely
 * through static state shared by every caller. initialize must run first: it creates both paints
 * and the bitmaps with their canvases, and resets offsets and sizes. Most drawing methods add
 * offsetX and offsetY, and the text methods also add textOffset, which setFontSize derives from a
 * measured glyph. drawWrappedText, countTextLines and measureTextFit share one split rule: "%Q"
 * forces a break and a segment wider than maxWidth is cut by character.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import gfx.Sprite;

public final class Renderer {
    public SurfaceHolder surfaceHolder;
    public Rect srcRect = null;
    public Rect dstRect = null;
    public Canvas lockedCanvas;
    public static boolean initialized = false;
    public static int logicalWidth;
    public static int logicalHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int realWidth;
    public static int realHeight;
    public static int screenHeight;
    public static int splitY;
    public static float scaleX = 1.0f;
    public static float scaleY = 1.0f;
    /**
     * ORed into each color the drawing methods set, after the caller's value is masked to
     * 0xFFFFFF, so callers pass only RGB; initialize resets it to 0xFF000000.
     */
    public static int alphaMask = 0xFF000000;
    /**
     * Added to y by the offset-aware text methods because Canvas.drawText takes a baseline;
     * setFontSize stores the glyph height + 1 here, and initialize stores 0.
     */
    public static int textOffset = 20;
    /**
     * Used by initialize as the starting text size; setFontSize replaces it with the measured
     * glyph width.
     */
    public static int fontWidth = 20;
    public static int fontHeight = 20;
    public static Paint textPaint;
    public static Paint shapePaint;
    public static Bitmap auxBuffer;
    public static Bitmap drawBuffer;
    public static Canvas screenCanvas;
    public static Canvas auxCanvas;
    public static Canvas drawCanvas;
    /**
     * Global translation added by most drawing methods; drawChar, drawTextAt and pushScale use raw
     * coordinates instead.
     */
    public static int offsetX;
    public static int offsetY;
    public static int[] slotX = new int[10];
    public static int[] slotY = new int[10];
    public static int[] slotWidth = new int[10];
    public static int[] slotHeight = new int[10];
    /**
     * Read only by drawWrappedText: outlineStyle 3 draws outlineColor one pixel down and
     * down-right, 6 draws it at five neighbours, any other value draws plain text.
     */
    public static int outlineColor;
    public static int outlineStyle;

    /**
     * Packs 8-bit channels with alphaMask as the alpha byte; e.g. (255, 128, 0) gives 0xFFFF8000.
     * Values above 255 are not masked and spill into the next channel.
     */
    public static int makeColor(int r, int g, int b) {
        return alphaMask | r << 16 | g << 8 | b;
    }

    /**
     * Uses raw coordinates and the current textPaint color, so y is the baseline and neither
     * offset nor textOffset is applied.
     */
    public static void drawChar(char c, int x, int y) {
        drawCanvas.drawText(String.valueOf(c), (float)x, (float)y, textPaint);
    }

    /**
     * Draws the characters from start to start + length at a raw baseline; drawWrappedText calls
     * it after applying offsets and textOffset itself.
     */
    public static void drawTextAt(String text, int start, int length, int x, int y) {
        drawCanvas.drawText(text, start, start + length, (float)x, (float)y, textPaint);
    }

    /**
     * The shadow is drawn first, one pixel down and one down-right, so the main copy sits on top;
     * textPaint keeps the main color afterwards.
     */
    public static void drawTextShadow(String text, int x, int y, int color, int shadowColor) {
        int renderX = x + offsetX;
        int renderY = y + offsetY;
        int drawX = renderX + 0;
        int drawY = renderY + textOffset;
        textPaint.setColor(alphaMask | shadowColor & 0xFFFFFF);
        drawCanvas.drawText(text, (float)drawX, (float)(drawY + 1), textPaint);
        drawCanvas.drawText(text, (float)(drawX + 1), (float)(drawY + 1), textPaint);
        textPaint.setColor(alphaMask | color & 0xFFFFFF);
        drawCanvas.drawText(text, (float)drawX, (float)drawY, textPaint);
    }

    /**
     * Draws the outline color at five one-pixel neighbours before the fill, leaving textPaint set
     * to fillColor; the outlineColor parameter shadows the static field.
     */
    public static void drawTextOutline(String text, int x, int y, int fillColor, int outlineColor) {
        int renderX = x + offsetX;
        int renderY = y + offsetY;
        int drawX = renderX + 0;
        int drawY = renderY + textOffset;
        textPaint.setColor(alphaMask | outlineColor & 0xFFFFFF);
        drawCanvas.drawText(text, (float)drawX, (float)(drawY - 1), textPaint);
        drawCanvas.drawText(text, (float)(drawX - 1), (float)drawY, textPaint);
        drawCanvas.drawText(text, (float)(drawX - 1), (float)(drawY + 1), textPaint);
        drawCanvas.drawText(text, (float)drawX, (float)(drawY + 1), textPaint);
        drawCanvas.drawText(text, (float)(drawX + 1), (float)(drawY + 1), textPaint);
        textPaint.setColor(alphaMask | fillColor & 0xFFFFFF);
        drawCanvas.drawText(text, (float)drawX, (float)drawY, textPaint);
    }

    /**
     * Takes two corners, not a size, and swaps them so either order works; e.g. corners (10, 5)
     * and (2, 20) with zero offset fill x 2..10 and y 5..20.
     */
    public static void fillRect(int startX, int startY, int endX, int endY, int color) {
        int actualStartX = startX + offsetX;
        int actualEndX = endX + offsetX;
        int actualStartY = startY + offsetY;
        int actualEndY = endY + offsetY;
        if (actualEndX < actualStartX) { int tmp = actualEndX; actualEndX = actualStartX; actualStartX = tmp; }
        if (actualEndY < actualStartY) { int tmp = actualEndY; actualEndY = actualStartY; actualStartY = tmp; }
        shapePaint.setColor(alphaMask | color & 0xFFFFFF);
        shapePaint.setStyle(Paint.Style.FILL);
        drawCanvas.drawRect(actualStartX, actualStartY, actualStartX + actualEndX - actualStartX, actualStartY + actualEndY - actualStartY, shapePaint);
    }

    /**
     * Scales about the centre of the unscaled sprite so it grows or shrinks in place; the scaleX
     * and scaleY parameters shadow the static fields and are what is used.
     */
    public static void drawSpriteScaled(Sprite sprite, int x, int y, float scaleX, float scaleY) {
        if (sprite == null) return;
        int renderX = x + offsetX;
        int renderY = y + offsetY;
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        drawCanvas.save();
        drawCanvas.scale(scaleX, scaleY, renderX + width / 2, renderY + height / 2);
        drawCanvas.drawBitmap((Bitmap) sprite.image, (float)renderX, (float)renderY, shapePaint);
        drawCanvas.restore();
    }

    /**
     * Same corner swap as fillRect, but a zero-width or zero-height rectangle is widened by one
     * pixel so the stroke still shows.
     */
    public static void strokeRect(int startX, int startY, int endX, int endY, int color) {
        int actualStartX = startX + offsetX;
        int actualEndX = endX + offsetX;
        int actualStartY = startY + offsetY;
        int actualEndY = endY + offsetY;
        if (actualEndX < actualStartX) { int tmp = actualEndX; actualEndX = actualStartX; actualStartX = tmp; }
        if (actualEndY < actualStartY) { int tmp = actualEndY; actualEndY = actualStartY; actualStartY = tmp; }
        if (actualStartX == actualEndX) actualEndX++;
        if (actualStartY == actualEndY) actualEndY++;
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setColor(alphaMask | color & 0xFFFFFF);
        shapePaint.setStyle(Paint.Style.STROKE);
        drawCanvas.drawRect(actualStartX, actualStartY, actualStartX + actualEndX - actualStartX, actualStartY + actualEndY - actualStartY, shapePaint);
    }

    /**
     * Size is capped at viewWidth and viewHeight, and a negative start moves to 0 without
     * shrinking the size, so the rectangle shifts rather than being cut; a non-positive size draws
     * nothing.
     */
    public static void strokeRectClamped(int x, int y, int width, int height, int color) {
        int startX = x + offsetX;
        int startY = y + offsetY;
        if (width > viewWidth) width = viewWidth;
        if (height > viewHeight) height = viewHeight;
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        if (width <= 0 || height <= 0) return;
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setColor(alphaMask | color & 0xFFFFFF);
        shapePaint.setStyle(Paint.Style.STROKE);
        drawCanvas.drawRect(startX, startY, startX + width, startY + height, shapePaint);
    }

    /**
     * Position-and-size fill with no clamping; a width or height of zero or less draws nothing.
     */
    public static void fillRectSized(int x, int y, int width, int height, int color) {
        int startX = x + offsetX;
        int startY = y + offsetY;
        if (width <= 0 || height <= 0) return;
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(alphaMask | color & 0xFFFFFF);
        shapePaint.setStyle(Paint.Style.FILL);
        drawCanvas.drawRect(startX, startY, startX + width, startY + height, shapePaint);
    }

    /**
     * Returns how many lines were drawn. Lines before startLine are only measured to advance
     * lineStart, up to maxLines lines are drawn, and the loop stops past that window or at the
     * last segment. The viewHeight parameter shadows the static field.
     */
    public static int drawWrappedText(String text, int lineHeight, int maxWidth, int startLine, int maxLines, int viewHeight, int originX, int originY, int color, int alignMode) {
        if (text == null) return 0;
        int renderX = originX + offsetX;
        int renderY = originY + offsetY;
        int baseX = renderX + 0;
        int writeY = renderY + textOffset;
        int writeX = baseX;
        int line = 0;
        int drawn = 0;
        int lineStart = 0;
        int endOfLine;
        // "%Q" marks a forced line break; longer lines are wrapped at maxWidth
        do {
            // A cut sets endOfLine two short of it so lineStart = endOfLine + 2 lands on the cut,
            // as the step past "%Q" does; e.g. lineStart 0 and a 12-character cut give next
            // lineStart 12.
            if (startLine > line) {
                endOfLine = text.indexOf("%Q", lineStart);
                int charIndex = measureTextFit(lineStart, (endOfLine != -1 ? endOfLine : text.length()) - lineStart, maxWidth, text);
                if (charIndex > 0) endOfLine = lineStart + charIndex - 2;
                lineStart = endOfLine + 2;
            } else if (line - startLine < maxLines) {
                endOfLine = text.indexOf("%Q", lineStart);
                int lineLength = (endOfLine != -1 ? endOfLine : text.length()) - lineStart;
                int charIndex = measureTextFit(lineStart, lineLength, maxWidth, text);
                if (charIndex > 0) {
                    endOfLine = lineStart + charIndex - 2;
                    lineLength = charIndex;
                }
                // Empty lines and lines outside -lineHeight to viewHeight + 2 * lineHeight are
                // neither drawn nor counted, but still advance writeY so later lines keep their
                // places.
                if (lineLength > 0 && writeY >= 0 - lineHeight && writeY < viewHeight + (lineHeight << 1)) {
                    int lineWidth;
                    // Bit 0 of alignMode centres the line: maxWidth 200 and a 120-pixel line give
                    // writeX = baseX + 40.
                    if ((alignMode & 1) != 0) {
                        lineWidth = measureText(text.substring(lineStart, lineStart + lineLength));
                        writeX = ((maxWidth - lineWidth) >> 1) + baseX;
                    }
                    drawn++;
                    if (outlineStyle == 3) {
                        textPaint.setColor(alphaMask | outlineColor & 0xFFFFFF);
                        drawTextAt(text, lineStart, lineLength, writeX, writeY + 1);
                        drawTextAt(text, lineStart, lineLength, writeX + 1, writeY + 1);
                        textPaint.setColor(alphaMask | color & 0xFFFFFF);
                        drawTextAt(text, lineStart, lineLength, writeX, writeY);
                    } else if (outlineStyle == 6) {
                        textPaint.setColor(alphaMask | outlineColor & 0xFFFFFF);
                        drawTextAt(text, lineStart, lineLength, writeX, writeY - 1);
                        drawTextAt(text, lineStart, lineLength, writeX - 1, writeY);
                        drawTextAt(text, lineStart, lineLength, writeX - 1, writeY + 1);
                        drawTextAt(text, lineStart, lineLength, writeX, writeY + 1);
                        drawTextAt(text, lineStart, lineLength, writeX + 1, writeY + 1);
                        textPaint.setColor(alphaMask | color & 0xFFFFFF);
                        drawTextAt(text, lineStart, lineLength, writeX, writeY);
                    } else {
                        textPaint.setColor(alphaMask | color & 0xFFFFFF);
                        drawTextAt(text, lineStart, lineLength, writeX, writeY);
                    }
                }
                // If neither a "%Q" nor a cut ended this line, endOfLine is -1 and the loop ends
                // after it.
                lineStart = endOfLine + 2;
                writeY += lineHeight;
            } else { endOfLine = -1; }
            line++;
        } while (endOfLine != -1);
        return drawn;
    }

    public static void drawTextLine(int x, int y, int color, String text) {
        int renderX = x + offsetX;
        int renderY = y + offsetY + textOffset;
        textPaint.setColor(alphaMask | color & 0xFFFFFF);
        drawCanvas.drawText(text, (float)(renderX + 0), (float)renderY, textPaint);
    }

    public static int measureText(String text) {
        return (int) textPaint.measureText(text);
    }

    /**
     * Same split as drawWrappedText without window or culling; empty segments, such as the one
     * after a trailing "%Q", still count, and null text gives 0.
     */
    public static int countTextLines(int maxWidth, String text) {
        int lines = 0;
        if (text == null) return lines;
        int startOfLine = 0;
        int endOfLine;
        do {
            endOfLine = text.indexOf("%Q", startOfLine);
            int length = (endOfLine != -1 ? endOfLine : text.length()) - startOfLine;
            int fitLength = measureTextFit(startOfLine, length, maxWidth, text);
            if (fitLength > 0) {
                endOfLine = startOfLine + fitLength - 2;
                length = fitLength;
            }
            if (length >= 0) {
                startOfLine = endOfLine + 2;
                lines++;
            }
        } while (endOfLine != -1);
        return lines;
    }

    /**
     * Undoes the save made by pushScale, so each call must follow one pushScale.
     */
    public static void restoreCanvas() {
        drawCanvas.restore();
    }

    /**
     * Takes y pixels out of the usable height and recomputes the scale factors; e.g. screenHeight
     * 800, y 80 and viewHeight 360 give realHeight 720 and scaleY 0.5.
     */
    public static void setSplit(int y) {
        splitY = (int)((float)y * 1.0f);
        realHeight = screenHeight - splitY;
        scaleX = (float)viewWidth / (float)realWidth;
        scaleY = (float)viewHeight / (float)realHeight;
    }

    /**
     * Saves canvas state before scaling so restoreCanvas can undo it; the pivot is used as given,
     * without offsets.
     */
    public static void pushScale(float scaleX, float scaleY, float pivotX, float pivotY) {
        drawCanvas.save();
        drawCanvas.scale(scaleX, scaleY, pivotX, pivotY);
    }

    /**
     * Copies at most ten entries, bounded by width.length, so x, y and height must be at least
     * that long.
     */
    public static void setSlots(int[] x, int[] y, int[] width, int[] height) {
        for (int i = 0; i < width.length && i < 10; i++) {
            slotX[i] = x[i];
            slotY[i] = y[i];
            slotWidth[i] = width[i];
            slotHeight[i] = height[i];
        }
    }

    /**
     * Returns -1 when the whole span fits within maxWidth. Otherwise it returns the number of
     * characters up to the first one that reaches maxWidth, or up to just past a "%Q" marker.
     */
    public static int measureTextFit(int start, int length, int maxWidth, String text) {
        // The per-character walk runs only for overflowing spans: with maxWidth 100 and 12-pixel
        // glyphs, the ninth brings the sum to 108, so 8 is returned.
        if (length > 0 && measureText(text.substring(start, start + length)) >= maxWidth) {
            int width = 0;
            int i;
            for (i = start; i < start + length; i++) {
                char ch = text.charAt(i);
                if (text.startsWith("%Q", i)) {
                    i += 2;
                    break;
                }
                width += (int) textPaint.measureText("" + ch);
                if (width >= maxWidth) break;
            }
            return i - start;
        }
        return -1;
    }

    /**
     * Must run before the static drawing methods, which use the paints and drawCanvas made here;
     * width and height are kept as the real screen size while the logical canvas stays 480x320.
     */
    public final void initialize(int width, int height) {
        textPaint = new Paint();
        textPaint.setTextSize((float) fontWidth);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textOffset = 0;
        srcRect = new Rect();
        dstRect = new Rect();
        new RectF();
        shapePaint = new Paint();
        shapePaint.setARGB(255, 255, 255, 255);
        shapePaint.setAntiAlias(true);
        shapePaint.setFilterBitmap(true);
        alphaMask = 0xFF000000;
        // srcRect is scratch for these logged glyph measurements; drawSpriteClipped sets it afresh
        // before each blit.
        textPaint.getTextBounds("A", 0, 1, srcRect);
        System.out.println("word t:" + srcRect.top + "," + "w:" + srcRect.width() + ",h:" + srcRect.height());
        textPaint.getTextBounds("測", 0, 1, srcRect);
        System.out.println("word t:" + srcRect.top + "," + "w:" + srcRect.width() + ",h:" + srcRect.height());
        offsetX = 0;
        offsetY = 0;
        splitY = 0;
        initialized = false;
        realWidth = width;
        realHeight = height;
        screenHeight = height;
        System.out.println("real:" + realWidth + "," + realHeight);
        logicalWidth = 480;
        logicalHeight = 320;
        drawBuffer = Bitmap.createBitmap(logicalWidth, logicalHeight, Bitmap.Config.RGB_565);
        auxBuffer = Bitmap.createBitmap(logicalWidth, logicalHeight, Bitmap.Config.RGB_565);
        drawCanvas = new Canvas(drawBuffer);
        auxCanvas = new Canvas(auxBuffer);
    }

    /**
     * Picks a frame from a horizontal strip on row 0: frame 3 of 16-pixel frames starts at source
     * x 48.
     */
    public final void drawSpriteIndexed(Sprite sprite, int index, int frameWidth, int frameHeight, int x, int y, int rotation) {
        if (sprite == null) return;
        drawSpriteClipped(sprite, index * frameWidth, 0, frameWidth, frameHeight, x, y, rotation);
    }

    /**
     * Shared blit behind the other sprite methods: returns when the destination lies wholly
     * outside the logical area, clamps the source to the bitmap and draws unscaled. rotation 1
     * mirrors, 0 draws plainly, 0x20000, 0x40000 and 0x80000 turn 90, 180 and 270 degrees, and
     * other values are degrees, negative becoming 0, about the destination centre.
     */
    public final void drawSpriteClipped(Sprite sprite, int sx, int sy, int sw, int sh, int dx, int dy, int rotation) {
        if (sprite == null) return;
        int renderX = dx + offsetX;
        int renderY = dy + offsetY;
        if (renderX + sw <= 0 || renderY + sh <= 0 || renderX >= logicalWidth | renderY >= logicalHeight) return;
        int spriteWidth = sprite.getWidth();
        int spriteHeight = sprite.getHeight();
        int clippedWidth, clippedHeight;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        // Example: a 64-pixel-wide bitmap with sx 48 and sw 32 overflows by 16, so sw becomes 16
        // and the following check sets sx to 64 - 16, leaving it at 48.
        if ((clippedWidth = sx + sw - spriteWidth) > 0) {
            sw -= clippedWidth;
            if (sw <= 0) sw = 0;
        }
        if ((clippedHeight = sy + sh - spriteHeight) > 0) {
            sh -= clippedHeight;
            if (sh <= 0) sh = 0;
        }
        if (sx + sw >= spriteWidth) sx = spriteWidth - sw;
        if (sy + sh >= spriteHeight) sy = spriteHeight - sh;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (sw > spriteWidth) sw = spriteWidth;
        if (sh > spriteHeight) sh = spriteHeight;
        srcRect.set(sx, sy, sx + sw, sy + sh);
        if (rotation == 1) {
            // horizontal mirror
            int mirroredX = viewWidth - sw + -viewWidth - renderX;
            // mirroredX reduces to -renderX - sw, which scale(-1, 1) maps back to renderX ..
            // renderX + sw; e.g. renderX 100 and sw 20 give -120..-100, shown at 100..120.
            dstRect.set(mirroredX, renderY, mirroredX + sw, renderY + sh);
            drawCanvas.save();
            drawCanvas.scale(-1.0f, 1.0f);
            drawCanvas.drawBitmap((Bitmap) sprite.image, srcRect, dstRect, shapePaint);
            drawCanvas.restore();
        } else {
            dstRect.set(renderX, renderY, renderX + sw, renderY + sh);
            if (rotation == 0) {
                drawCanvas.drawBitmap((Bitmap) sprite.image, srcRect, dstRect, shapePaint);
            } else {
                drawCanvas.save();
                if (rotation == 0x20000) {
                    drawCanvas.rotate(90.0f, renderX + sw / 2, renderY + sh / 2);
                } else if (rotation == 0x40000) {
                    drawCanvas.rotate(180.0f, renderX + sw / 2, renderY + sh / 2);
                } else if (rotation == 0x80000) {
                    drawCanvas.rotate(270.0f, renderX + sw / 2, renderY + sh / 2);
                } else {
                    int angle = rotation < 0 ? 0 : rotation;
                    drawCanvas.rotate(angle, renderX + sw / 2, renderY + sh / 2);
                }
                drawCanvas.drawBitmap((Bitmap) sprite.image, srcRect, dstRect, shapePaint);
                drawCanvas.restore();
            }
        }
    }

    public final void drawSpriteAt(Sprite sprite, int x, int y) {
        if (sprite == null) return;
        drawSpriteClipped(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), x, y, 0);
    }

    public final void drawSpriteFrame(Sprite sprite, int index, int frameWidth, int frameHeight, int dx, int dy) {
        if (sprite == null) return;
        drawSpriteClipped(sprite, index * frameWidth, 0, frameWidth, frameHeight, dx, dy, 0);
    }

    public final void drawSpriteRect(Sprite sprite, int sx, int sy, int sw, int sh, int dx, int dy) {
        if (sprite == null) return;
        drawSpriteClipped(sprite, sx, sy, sw, sh, dx, dy, 0);
    }

    /**
     * Measures "A" when english is true and "測" otherwise, setting textOffset to height + 1 and
     * fontHeight to height + 4; e.g. a 20-pixel glyph gives 21 and 24. Needs initialize first.
     */
    public final void setFontSize(int size, boolean english) {
        textPaint.setTextSize((float) size);
        textOffset = 0;
        if (english) {
            textPaint.getTextBounds("A", 0, 1, srcRect);
            System.out.println("word eng:" + srcRect.top + ",l:" + srcRect.left + ",w:" + srcRect.width() + ",h:" + srcRect.height());
        } else {
            textPaint.getTextBounds("測", 0, 1, srcRect);
            System.out.println("word chn:" + srcRect.top + ",l:" + srcRect.left + ",w:" + srcRect.width() + ",h:" + srcRect.height());
        }
        fontWidth = srcRect.width() + 0;
        int height = srcRect.height();
        textOffset = height + 1;
        fontHeight = height + 4;
    }
}
