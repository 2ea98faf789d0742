/*
 * Draws a message box made of 24-pixel tiles and types out a string one character at a time. It
 * interprets %-prefixed markup for line and page breaks, colors and two sliding speaker portraits.
 * setup sizes the box and resets the reading state. update turns key presses and an optional frame
 * timeout into state bits in flags. draw, called each frame, redraws the current page from readPos
 * and reveals more characters as delayCounter runs out. The static renderer, sprite cache, script
 * runner and input fields are shared by every box and must be assigned before these methods run.
 */
package app.game2;

import android.content.res.AssetManager;

import java.io.InputStream;

import app.game.FrameTimer;
import app.game.Renderer;
import app.game.TouchInput;
import gfx.Sprite;

public final class DialogBox {
    public static Renderer screen;
    public static SpriteCache spriteCache;
    public static ScriptRunner scriptRunner;
    public static TouchInput keys;
    /**
     * fillColor and strokeColor are the glyph fill and outline colors. readPos is where each
     * frame's redraw starts, and endPos is the furthest character revealed so far.
     */
    public int fillColor, strokeColor, columnOffset, maxCols, readPos, endPos;
    /**
     * visibleCols is the box's current width in tiles and grows toward maxCols while the box
     * opens. rows is its height in tiles. delayCounter counts frames down to the next revealed
     * character and is refilled from delay.
     */
    public int visibleCols, rows, delayCounter, originX, originY, lineSpacing, outlineStyle, delay;
    public short width, height, paddingX, paddingY;
    public String text;
    /**
     * flags holds setup's style bits plus these state bits: 0x20000 reveal at once, 0x1000000
     * closed, 0x2000000 end of text reached, 0x4000000 waiting at a page end, 0x8000000 advance
     * requested, and 0x10000000 whole text shown.
     */
    public int flags, pressCount, pressTimer;
    /**
     * duration is a timeout counted in update calls, where 0 means no timeout; elapsed counts up
     * to it.
     */
    public long duration, elapsed;
    /**
     * Both palettes are indexed by the digit after %C or %T. The primary entry colors the glyph
     * fill and the secondary entry colors its outline. Entry 0 is the default pair that setup
     * applies.
     */
    public static int[] palettePrimary = {0xF0E200, 0x0, 0xF00000, 0xF0F0F0, 0xF0F0F0, 0x0, 0xFFFFFF, 0x0, 0x0, 0x0};
    public static int[] paletteSecondary = {0xCC7C00, 0x0, 0x0, 0x0C8500, 0x6F0, 0xCC0000, 0x7F7F7F, 0x0, 0x0, 0x0};
    /**
     * These rows are RGB shifts for drawSprite; a tint index n selects row n - 1.
     */
    public static int[][] tintTable = {{100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}};
    /**
     * This offset is added to each portrait's x when its marker is drawn: 8 for the left portrait
     * and -8 for the right one.
     */
    public final int[] offsetDelta = {8, -8};
    /**
     * Each of these arrays holds one entry per portrait, 0 for the left and 1 for the right.
     * flipped marks the side that is not speaking, which is drawn mirrored and tinted. waitFlags
     * is 1 while that portrait is on screen. positions holds its x.
     */
    public int[] flipped = new int[2];
    public int[] waitFlags = new int[2];
    public int[] positions = new int[2];
    public AnimState[] sprites = new AnimState[2];

    /**
     * This buffer is shared by all boxes and collects the text of a %T tag.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Messages are grouped 128 per asset file. For example, index 130 opens msg2.bin (130 >> 7 =
     * 1, plus 1) and takes entry 2 (130 & 0x7F). Each file starts with a 2-byte count n, followed
     * by n 2-byte offsets measured from the end of that table. A message spans from its offset to
     * the next one. Any exception, including one for an entry with no following offset, returns
     * null.
     */
    public static String readMessage(int index) {
        String result = null;
        byte[] buffer = null;
        try {
            AssetManager assets = GameView.appContext.getAssets();
            int bank = (index >> 7) + 1;
            InputStream stream = assets.open("msg" + bank + ".bin");
            buffer = new byte[2];
            TouchInput.readFully(stream, buffer);
            short msgCount = TouchInput.readShortLE(0, buffer);
            short[] offsets = new short[msgCount];
            int tableSize = msgCount * 2;
            buffer = new byte[tableSize];
            TouchInput.readFully(stream, buffer);
            int pos = 0;
            while (pos < msgCount) {
                offsets[pos] = TouchInput.readShortLE(pos * 2, buffer);
                pos++;
            }
            stream.close();
            // The file is opened again so that skipping counts from its first byte.
            stream = GameView.appContext.getAssets().open("msg" + bank + ".bin");
            index &= 0x7F;
            // The skip covers the 2 count bytes and the offset table, then the message's own
            // offset.
            long skipCount = (short) (tableSize + 2) + offsets[index];
            try {
                // skip may move fewer bytes than asked, so it repeats on the remainder. An
                // exception here is ignored, and reading starts wherever the stream stands.
                do {
                    long skipped = stream.skip(skipCount);
                    if (skipped >= skipCount) {
                        break;
                    }
                    skipCount -= skipped;
                } while (skipCount > 0);
            } catch (Exception e) {
            }
            buffer = new byte[offsets[index + 1] - offsets[index]];
            TouchInput.readFully(stream, buffer);
            stream.close();
            // The message bytes are decoded as modified UTF-8.
            result = TouchInput.decodeModifiedUtf8(buffer);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * When mirrorMode has bit 0x1 or 0x4, a tint index of 0 cancels the mirror and a tint index n
     * applies tintTable row n - 1. For example, draw passes (4, 5) for a silent speaker, which
     * shifts each channel by 50. The color shift is set on every call, so a call without a tint
     * sets it back to zero. imageId and the sprite's flags then choose how the image is cut.
     */
    public static void drawSprite(AnimState sprite, int screenX, int screenY, int mirrorMode, int frameIndex) {
        if (sprite == null) return;
        boolean useMirror = (mirrorMode & 0x5) != 0;
        int tintR = 0, tintG = 0, tintB = 0;
        if (useMirror) {
            if (frameIndex == 0) {
                mirrorMode = 0;
            } else {
                tintR = tintTable[frameIndex - 1][0];
                tintG = tintTable[frameIndex - 1][1];
                tintB = tintTable[frameIndex - 1][2];
            }
        }
        spriteCache.getClass();
        spriteCache.setColorShift(tintR, tintG, tintB);
        // Ids above 1000 name a sprite set, which is passed as imageId - 1000 together with the
        // tint index.
        if (sprite.imageId > 1000) { // composite sprite
            spriteCache.drawSpriteSet(sprite.imageId - 1000, sprite.frameIndex, screenX + sprite.offsetX, screenY + sprite.offsetY, sprite.direction, mirrorMode, frameIndex);
        } else if ((sprite.flags & 8) != 0) { // sub-region
            spriteCache.drawImageAt(sprite.imageId, sprite.srcX, sprite.srcY, sprite.frameWidth, sprite.frameHeight, screenX + sprite.offsetX, screenY + sprite.offsetY, sprite.direction, mirrorMode);
        } else if ((sprite.flags & 2) == 0) { // normal
            spriteCache.drawImage(sprite.imageId, sprite.frameIndex, sprite.frameWidth, sprite.frameHeight, screenX + sprite.offsetX, screenY + sprite.offsetY, sprite.direction, mirrorMode);
        } else { // vertical strip
            // Here frames are stacked vertically, so frame 3 of 32-pixel-high frames is cut from y
            // = 96.
            spriteCache.drawImageAt(sprite.imageId, 0, sprite.frameIndex * sprite.frameHeight, sprite.frameWidth, sprite.frameHeight, screenX + sprite.offsetX, screenY + sprite.offsetY, sprite.direction, mirrorMode);
        }
    }

    /**
     * Bit 0x2 of gridCols selects which of two tile images, 134 or 140, builds the box; gridCols
     * then goes to drawBox unchanged.
     */
    public static void drawFrame(int boxLeft, int boxTop, int boxWidth, int boxHeight, int gridCols) {
        if ((gridCols & 0x2) != 0) {
            drawBox(boxLeft, boxTop, boxWidth, boxHeight, gridCols, 134);
        } else {
            drawBox(boxLeft, boxTop, boxWidth, boxHeight, gridCols, 140);
        }
    }

    /**
     * The box is built from nine 24-pixel cells of the image whose id is gridRows, numbered as a
     * 3x3 grid read row by row. Bit 0x8 hides the box entirely, and a missing image draws nothing.
     */
    public static void drawBox(int left, int top, int widthTiles, int heightTiles, int gridCols, int gridRows) {
        if ((gridCols & 0x8) != 0) return;
        spriteCache.getClass();
        Sprite tiles = spriteCache.getImage(gridRows);
        if (tiles == null) return;
        // With left 0 and widthTiles 5, rightX is 96 and the top edge is drawn at 24, 48 and 72.
        // With one tile across, both corners land on the same x.
        int rightX = left + (widthTiles - 1) * 24;
        int bottomY = top + (heightTiles - 1) * 24;
        screen.drawSpriteIndexed(tiles, 0, 24, 24, left, top, 0);           // top-left
        screen.drawSpriteIndexed(tiles, 2, 24, 24, rightX, top, 0);         // top-right
        screen.drawSpriteIndexed(tiles, 6, 24, 24, left, bottomY, 0);       // bottom-left
        screen.drawSpriteIndexed(tiles, 8, 24, 24, rightX, bottomY, 0);     // bottom-right
        int midX = left + 24;
        for (int col = 1; col < widthTiles - 1; col++) {
            screen.drawSpriteIndexed(tiles, 1, 24, 24, midX, top, 0);       // top edge
            screen.drawSpriteIndexed(tiles, 7, 24, 24, midX, bottomY, 0);   // bottom edge
            midX += 24;
        }
        int midY = top + 24;
        for (int row = 1; row < heightTiles - 1; row++) {
            screen.drawSpriteIndexed(tiles, 3, 24, 24, left, midY, 0);      // left edge
            screen.drawSpriteIndexed(tiles, 5, 24, 24, rightX, midY, 0);    // right edge
            midY += 24;
        }
        // Fill cells cover every interior tile, so a box that is 2 tiles wide or high has no fill.
        midY = top + 24;
        for (int row = 1; row < heightTiles - 1; row++) {
            midX = left + 24;
            for (int col = 1; col < widthTiles - 1; col++) {
                screen.drawSpriteIndexed(tiles, 4, 24, 24, midX, midY, 0);  // fill
                midX += 24;
            }
            midY += 24;
        }
    }

    /**
     * This counts the characters from start to the end that are not tab, backspace or U+FEFF, the
     * three that draw skips without drawing. Markup such as %O1 counts, so the result is 0 only
     * when nothing but those three characters follows.
     */
    public static int countVisibleChars(char[] chars, int start) {
        int len = chars.length;
        int count = 0;
        for (int i = 0; start + i < len; i++) {
            char ch = chars[start + i];
            if (ch != '\t' && ch != '\b' && ch != 0xFEFF) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sizes are rounded up to whole tiles, so pixW 100 gives 5 columns and a width of 120. flags
     * is replaced by style, which drops every state bit of the previous message. Colors and
     * padding get their defaults only when both values of the pair are zero, so values set by an
     * earlier message's %C or assigned before the call are kept. delay and delayCounter are left
     * untouched.
     */
    public final void setup(String str, int y, int pixW, int pixH, long duration, int style) {
        // Style bit 0x4000 enables the two portraits, which start 120 pixels beyond the left and
        // right screen edges.
        if ((style & 0x4000) != 0) {
            for (int i = 0; i < 2; i++) {
                sprites[i] = new AnimState();
                sprites[i].type = 80;
                waitFlags[i] = 0;
            }
            positions[0] = -120;
            positions[1] = screen.viewWidth + 120;
        }
        text = str;
        flags = style;
        outlineStyle = 1;
        lineSpacing = screen.fontHeight + 1;
        visibleCols = pixW / 24;
        if (pixW % 24 != 0) {
            visibleCols++;
        }
        rows = pixH / 24;
        if (pixH % 24 != 0) {
            rows++;
        }
        width = (short) (24 * visibleCols);
        height = (short) (24 * rows);
        maxCols = visibleCols;
        // Any of style bits 0x20, 0x40 or 0x80 (mask 224) makes the box start zero tiles wide and
        // open up in draw.
        if ((style & 224) != 0) {
            visibleCols = 0;
        }
        this.duration = duration;
        this.elapsed = 0;
        originX = 0;
        originY = y;
        if (fillColor == 0 && strokeColor == 0) {
            fillColor = palettePrimary[0];
            strokeColor = paletteSecondary[0];
        }
        if (paddingX == 0 && paddingY == 0) {
            paddingX = 20;
            paddingY = 20;
        }
        readPos = 0;
        endPos = 0;
    }

    /**
     * Once the box is closed, this does nothing. Keys 19-22 and 9, 11, 13 and 15 set 0x20000 so
     * that draw reveals the rest of the page at once. A just-pressed key 12 or 7, or
     * GameView.isKeyPressed(), also counts as a press. That press sets 0x8000000 when the box is
     * waiting at a page end or has shown all its text, which makes draw turn the page or close.
     */
    public final void update() {
        if ((flags & 0x1000000) != 0) return;
        // Each counted press refills pressTimer to 10, and the count drops to 0 when the timer
        // runs out. So two presses within 10 updates close the box.
        pressTimer--;
        if (pressTimer <= 0) {
            pressCount = 0;
            pressTimer = 0;
        }
        boolean skip = false;
        if (keys.isPressStart(19) || keys.isPressStart(9)) skip = true;
        if (keys.isPressStart(20) || keys.isPressStart(15)) skip = true;
        if (keys.isPressStart(21) || keys.isPressStart(11)) skip = true;
        if (keys.isPressStart(22) || keys.isPressStart(13)) skip = true;
        boolean forceClose = false;
        if (keys.isJustPressed(12) || keys.isJustPressed(7) || GameView.isKeyPressed()) {
            pressCount++;
            pressTimer = 10;
            skip = true;
            forceClose = true;
        }
        // The box closes at once on the pressCount and downState condition for key 12 or 7, or on
        // a second counted press.
        if ((keys.pressCount[12] == 1 && keys.downState[12] == 2) || (keys.pressCount[7] == 1 && keys.downState[7] == 2) || pressCount >= 2) {
            flags |= 0x1000000;
            pressCount = 0;
        }
        // Reaching the timeout acts like a counted press without adding to pressCount.
        if (duration > 0) {
            if (elapsed >= duration) {
                skip = true;
                forceClose = true;
            } else {
                elapsed++;
            }
        }
        if (skip) flags |= 0x20000;
        if (((flags & 0x4000000) != 0) && forceClose) flags |= 0x8000000;
        if (((flags & 0x10000000) != 0) && forceClose) flags |= 0x8000000;
    }

    /**
     * This closes the box and drops its text and portraits. The mask 0xE5FDFFF7 clears 0x10000000,
     * 0x8000000, 0x2000000, 0x20000 and 0x8 and leaves the closed bit 0x1000000 set.
     */
    public final void finish() {
        flags |= 0x1000000;
        text = null;
        elapsed = duration;
        if ((flags & 0x4000) != 0) {
            for (int i = 0; i < 2; i++) {
                sprites[i] = null;
            }
        }
        flags &= 0xE5FDFFF7;
        System.gc();
    }

    /**
     * Each frame restarts at readPos with the saved colors and redraws everything up to endPos
     * without delay. It then reveals one more character whenever delayCounter runs out. It returns
     * early while the box is still opening, while it waits for the next character, while a
     * portrait slides, or at a page end. It breaks out of the loop only when the end of the text
     * is reached.
     */
    public final void draw() {
        int style = flags;
        if ((style & 0x1000000) != 0) return;
        String str = text;
        int color1 = fillColor;
        int color2 = strokeColor;
        int pos = readPos;
        int posX = originX;
        int posY = originY;
        // Bit 0x2 centers the box horizontally by adding half the spare width. Bit 0x4 replaces
        // posY, so with viewHeight 480, y 0 and height 120 the box top is 180.
        if ((style & 0x2) != 0) posX += (screen.viewWidth - width) >> 1;
        if ((style & 0x4) != 0) posY = (screen.viewHeight - (posY + height)) >> 1;
        int textX = posX + paddingX;
        int textY = posY + paddingY;
        // Text wraps before marginRight, which leaves paddingX on the right after the left
        // padding, and the page ends one line before marginBottom.
        int marginRight = (width + posX) - (paddingX << 1);
        int marginBottom = (height + posY) - paddingY;
        // scriptRunner.interpret advances each portrait before it is drawn at the bottom edge. The
        // silent side is drawn with mirror 4 and tint index 5.
        if ((style & 0x4000) != 0 && sprites[0] != null && sprites[1] != null) {
            for (int i = 0; i < 2; i++) {
                scriptRunner.interpret(sprites[i], null);
                if (flipped[i] == 0) {
                    drawSprite(sprites[i], positions[i], screen.viewHeight, 0, 0);
                } else {
                    drawSprite(sprites[i], positions[i], screen.viewHeight, 4, 5);
                }
            }
        }
        // While the box is opening, bits 0x40 and 0xA0 each widen it by 2 tiles per frame, and
        // 0x40 also re-centers it. Bit 0x20000 opens it fully at once.
        if ((style & 0x20000) != 0) visibleCols = maxCols;
        if ((style & 0x40) != 0) {
            if ((visibleCols += 2) >= maxCols) visibleCols = maxCols;
            posX = (screen.viewWidth - (visibleCols * 24)) >> 1;
        }
        if ((style & 0xA0) != 0 && (visibleCols += 2) >= maxCols) {
            visibleCols = maxCols;
        }
        // Style 0x200 hides the frame through drawBox bit 0x8, and 0x2000 picks the other tile
        // image. Portrait mode always uses box style 0.
        int boxStyle = 0;
        if ((style & 0x200) != 0) boxStyle = 0x8;
        if ((style & 0x1000) != 0) boxStyle |= 0x10;
        if ((style & 0x2000) != 0) boxStyle |= 0x2;
        if ((style & 0x4000) != 0) {
            drawFrame(posX, posY, visibleCols, rows, 0);
        } else if (((style & 0x8000000) != 0) || ((style & 0x100) != 0)) {
            drawFrame(posX, posY, visibleCols, rows, boxStyle);
        } else {
            drawFrame(posX, posY, visibleCols, rows, boxStyle);
        }
        // No text or marker is drawn until the box reaches its full width.
        if (visibleCols < maxCols) return;
        int revealLimit = visibleCols * 24;
        // The marker shows unless an advance is pending or style bit 0x100 is set. (frameCount &
        // 3) >> 1 runs 0, 0, 1, 1, so the marker bobs by one pixel every two frames.
        if ((flags & 0x8000100) == 0) {
            spriteCache.getClass();
            Sprite cursorSprite = spriteCache.getImage(253 - 78);
            screen.drawSpriteRect(cursorSprite, 0, 24, 22, 24, ((posX + visibleCols * 24) - 20), (posY + rows * 24) - 36 + ((FrameTimer.frameCount & 3) >> 1));
        }
        if ((flags & 0x4000) != 0 && sprites[0] != null && sprites[1] != null) {
            for (int i = 0; i < 2; i++) {
                // Each portrait's marker frame is its sequence divided by 10.
                spriteCache.drawSprite(4, sprites[i].sequence / 10, (positions[i] - 13) + offsetDelta[i], screen.viewHeight - 18);
            }
        }
        screen.getClass();
        char[] chars = str.toCharArray();
        int len = str.length();
        int current;
        while (true) {
            // reveal one more character each time the delay runs out
            if (pos > endPos) {
                // With delay 3 the counter goes 3, 2, 1, so this check returns twice and shows a
                // character on the third frame. Bit 0x20000 zeroes the counter, so every remaining
                // character of the page appears in the same frame.
                if ((flags & 0x20000) != 0) delayCounter = 0;
                if (--delayCounter > 0) return;
                delayCounter = delay;
                endPos = pos;
            }
            int state = flags;
            // At a page end, the reveal-all bit is cleared so the next page types out normally. A
            // pending advance starts the next page at endPos and clears both the page-end and
            // advance bits. elapsed is set to duration, so when a timeout is set, update sees it
            // reached on its next call.
            if ((state & 0x4000000) != 0) {
                state &= ~0x20000;
                flags = state;
                if ((state & 0x8000000) != 0) {
                    // continue with the next page
                    pos = endPos;
                    readPos = pos;
                    textX = paddingX + posX;
                    textY = paddingY + posY;
                    elapsed = duration;
                    flags = state & 0xF3FFFFFF;
                }
            }
            current = flags;
            // The end-of-text bit is set further down when the string runs out, and it ends the
            // loop on a later pass.
            if ((current & 0x2000000) != 0) break;
            // Once all text has been shown, later frames reveal at once. An advance then closes
            // the box unless bit 0x200000 or 0x800 is set.
            if ((current & 0x10000000) != 0) {
                int closing = current | 0x20000;
                flags = closing;
                if ((closing & 0x8000000) != 0 && (closing & 0x200000) == 0 && (closing & 0x800) == 0) {
                    finish();
                    return;
                }
            }
            // Reading past the end of the string gives '\0', which marks the end of the text
            // instead of drawing anything.
            char ch = pos < len ? chars[pos] : '\0';
            if (ch == '\0') {
                flags |= 0x2000000;
            } else if (ch != '\t' && ch != '\b' && ch != '\uFEFF') {
                if (ch == '%') {
                    delayCounter = 0;
                    int tagPos = pos + 1;
                    if (tagPos >= len) return;
                    char tag = chars[tagPos];
                    if (tag == 'N' || tag == 'Q') {
                        // line break
                        textX = posX + paddingX;
                        int step = lineSpacing;
                        textY += step;
                        pos += 2;
                        if (textY >= marginBottom - step) {
                            endPos = pos;
                            flags |= 0x4000000;
                            return;
                        }
                    } else if (tag == 'A') {
                        // active speaker
                        int side = chars[pos + 2] - '0';
                        // %A followed by a digit d makes side d the speaker: side 0 sets
                        // flipped[1] to 1 and flipped[0] to 0. Digits of 2 or more change nothing.
                        if (side < 2) {
                            flipped[side + 1 & 1] = 1;
                            flipped[side] = 0;
                        }
                        pos += 3;
                    } else if (tag == 'L') {
                        // %Lnn and %Rnn set a portrait's two-digit sequence, so %L12 gives 12.
                        // readPos moves past the tag, so the next frame's redraw starts after it.
                        sprites[0].sequence = chars[pos + 3] - '0' + (chars[pos + 2] - '0') * 10;
                        pos += 4;
                        readPos = pos;
                    } else if (tag == 'R') {
                        sprites[1].sequence = chars[pos + 3] - '0' + (chars[pos + 2] - '0') * 10;
                        pos += 4;
                        readPos = pos;
                    } else if (tag == 'G') {
                        // slide a portrait in
                        int side = chars[pos + 2] - '0';
                        // The portrait moves 40 pixels per frame and returns until it arrives,
                        // which holds the text back. The left one goes -120, -80, -40, 0, 40, then
                        // the 80 of the fifth frame is clamped to 40; the right one stops at
                        // viewWidth - 40. Once waitFlags is 1, the tag is skipped as three
                        // characters.
                        if (waitFlags[side] == 1) {
                            pos += 3;
                        } else {
                            boolean arrived;
                            if (side == 1) {
                                positions[side] -= 40;
                                int target = screen.viewWidth - 40;
                                if (positions[side] >= target) {
                                    arrived = false;
                                } else {
                                    positions[side] = target;
                                    waitFlags[side] = 1;
                                    arrived = true;
                                }
                            } else {
                                positions[side] += 40;
                                if (positions[side] <= 40) {
                                    arrived = false;
                                } else {
                                    positions[side] = 40;
                                    waitFlags[side] = 1;
                                    arrived = true;
                                }
                            }
                            if (!arrived) return;
                            chars[tagPos] = 'g';
                            pos += 3;
                            readPos = pos;
                        }
                    } else if (tag == 'O') {
                        // slide a portrait out
                        int side = chars[pos + 2] - '0';
                        // The portrait slides off by 40 pixels per frame toward -120 or viewWidth
                        // + 120, and if it is already off the tag is just skipped. When nothing
                        // visible follows the tag, the box closes through finish.
                        if (waitFlags[side] == 0) {
                            pos += 3;
                            if (countVisibleChars(chars, pos) == 0) {
                                finish();
                                return;
                            }
                        } else {
                            boolean arrived;
                            if (side == 1) {
                                positions[side] += 40;
                                int target = screen.viewWidth + 120;
                                if (positions[side] <= target) {
                                    arrived = false;
                                } else {
                                    positions[side] = target;
                                    waitFlags[side] = 0;
                                    arrived = true;
                                }
                            } else {
                                positions[side] -= 40;
                                if (positions[side] >= -120) {
                                    arrived = false;
                                } else {
                                    positions[side] = -120;
                                    waitFlags[side] = 0;
                                    arrived = true;
                                }
                            }
                            if (!arrived) return;
                            chars[tagPos] = 'o';
                            pos += 3;
                            if (countVisibleChars(chars, pos) == 0) {
                                finish();
                                return;
                            }
                            readPos = pos;
                        }
                    } else if (tag == 'T') {
                        // This consumes %T, an optional U+FEFF, a color digit and the text up to
                        // the next '.', which is then measured with the renderer.
                        chars[tagPos] = 't';
                        pos += 2;
                        if (chars[pos] == '\uFEFF') {
                            pos++;
                        }
                        int colorIndex = chars[pos] - '0';
                        int tagColor1 = palettePrimary[colorIndex];
                        int tagColor2 = paletteSecondary[colorIndex];
                        pos++;
                        textBuffer.delete(0, 32);
                        while (chars[pos] != '.') {
                            textBuffer.append(chars[pos]);
                            pos++;
                        }
                        String toastText = textBuffer.toString();
                        screen.getClass();
                        int measured = screen.measureText(toastText);
                        int toastLen = 24 + measured;
                        int numRows = toastLen / 12;
                        int remainder = toastLen % 12;
                        pos++;
                    } else if (tag == 't') {
                        // This skips from the '%' to just past the next '.'.
                        for (; chars[pos] != '.'; pos++) {
                        }
                        pos++;
                    } else if (tag == 'I') {
                        chars[tagPos] = 'i';
                        pos += 2;
                        textX = posX + paddingX;
                        flags |= 8;
                        pos++;
                    } else if (tag == 'i') {
                        pos += 3;
                    } else if (tag == 'S') {
                        pos += 2;
                    } else if (tag == 'C') {
                        // text color change
                        int colorPos = pos + 2;
                        if (colorPos >= len) return;
                        int colorIndex = chars[colorPos] - '0';
                        color1 = palettePrimary[colorIndex];
                        color2 = paletteSecondary[colorIndex];
                        // The colors are stored in the fields too, so they stay in effect for
                        // later frames and later setup calls.
                        fillColor = color1;
                        strokeColor = color2;
                        pos += 3;
                    } else if (tag == 'P') {
                        // page break
                        if ((flags & 0x4000000) == 0) {
                            // The first time %P is reached, endPos moves past it and the box
                            // waits. On later frames the redraw stops here until an advance starts
                            // the next page.
                            endPos = pos + 2;
                            flags |= 0x4000000;
                        }
                        return;
                    } else {
                        // an unknown tag letter is skipped with its '%'
                        pos += 2;
                    }
                } else {
                    Renderer currentRenderer = screen;
                    char characterCode = ch;
                    currentRenderer.getClass();
                    int drawX = currentRenderer.offsetX + textX;
                    int drawY = currentRenderer.offsetY + textY;
                    int curX = drawX + 0;
                    int curY = drawY + currentRenderer.textOffset;
                    int currentOutline = outlineStyle;
                    // outlineStyle picks an outline, drawn in the secondary color under the fill
                    // glyph. Style 3 adds copies one pixel down and down-right. Style 6 adds
                    // copies on five sides. Style 8 uses seven offsets and draws the fill twice,
                    // one pixel apart. setup's value of 1 falls through to the plain default.
                    switch (currentOutline) {
                        case 3:
                            // Each color keeps its RGB bits and takes the renderer's alphaMask as
                            // its alpha.
                            currentRenderer.textPaint.setColor(currentRenderer.alphaMask | (color2 & 0xFFFFFF));
                            currentRenderer.drawChar(characterCode, curX, curY + 1);
                            currentRenderer.drawChar(characterCode, curX + 1, curY + 1);
                            currentRenderer.textPaint.setColor(color1 & 0xFFFFFF | currentRenderer.alphaMask);
                            currentRenderer.drawChar(characterCode, curX, curY);
                            break;
                        case 6:
                            currentRenderer.textPaint.setColor(currentRenderer.alphaMask | (color2 & 0xFFFFFF));
                            currentRenderer.drawChar(characterCode, curX, curY - 1);
                            currentRenderer.drawChar(characterCode, curX - 1, curY);
                            currentRenderer.drawChar(characterCode, curX - 1, curY + 1);
                            currentRenderer.drawChar(characterCode, curX, curY + 1);
                            currentRenderer.drawChar(characterCode, curX + 1, curY + 1);
                            currentRenderer.textPaint.setColor(color1 & 0xFFFFFF | currentRenderer.alphaMask);
                            currentRenderer.drawChar(characterCode, curX, curY);
                            break;
                        case 8:
                            currentRenderer.textPaint.setColor(currentRenderer.alphaMask | color2 & 0xFFFFFF);
                            currentRenderer.drawChar(characterCode, curX + 1, curY);
                            currentRenderer.drawChar(characterCode, curX - 1, curY);
                            currentRenderer.drawChar(characterCode, curX - 1, curY - 1);
                            currentRenderer.drawChar(characterCode, curX, curY - 1);
                            currentRenderer.drawChar(characterCode, curX + 2, curY);
                            currentRenderer.drawChar(characterCode, curX, curY + 1);
                            currentRenderer.drawChar(characterCode, curX + 1, curY + 1);
                            currentRenderer.textPaint.setColor(currentRenderer.alphaMask | color1 & 0xFFFFFF);
                            currentRenderer.drawChar(characterCode, curX, curY);
                            currentRenderer.drawChar(characterCode, curX + 1, curY);
                            break;
                        default:
                            currentRenderer.textPaint.setColor(color1 & 0xFFFFFF | currentRenderer.alphaMask);
                            currentRenderer.drawChar(characterCode, curX, curY);
                            break;
                    }
                    pos++;
                    screen.getClass();
                    int charWidth = (int) screen.textPaint.measureText("" + ch);
                    int lineFlags = flags;
                    // A glyph drawn past the limit wraps the pen instead of advancing it. With
                    // flag 0x10 the limit is revealLimit - 20; otherwise it is marginRight minus
                    // this glyph's width.
                    if (textX > ((lineFlags & 0x10) != 0 ? revealLimit - 20 : marginRight - charWidth)) {
                        // wrap to the next line
                        textX = posX + paddingX;
                        int step = lineSpacing;
                        textY += step;
                        // A wrap past the last line sets the page-end bit and stops, and endPos
                        // marks where the next page starts.
                        if (textY >= marginBottom - step) {
                            endPos = pos;
                            flags = 0x4000000 | lineFlags;
                            return;
                        }
                    } else {
                        textX += charWidth;
                    }
                }
            } else {
                // Tab, backspace and U+FEFF take no space.
                pos++;
            }
        }
        // Unless bit 0x800 is set, endPos falls back to readPos. Each later frame then reaches
        // characters beyond endPos with reveal-all on, so it shows the page in full at once.
        if ((current & 0x800) == 0) {
            endPos = readPos;
        }
        // This clears the end-of-text bit and sets 0x10000000 (all shown) and 0x20000 (reveal at
        // once).
        flags = 0xFDFFFFFF & current | 0x10020000;
    }
}
