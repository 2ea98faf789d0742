/*
 * Draws full-screen transition overlays on the shared canvas, chosen by mode. setMode must run
 * first: it resets the common fields and then builds a square grid of 32-pixel cells (modes 1 to
 * 4, 12, 13), a per-scanline jitter table (14, 15) or a bar layout through configure (5 to 8).
 * Each tick, update advances the grid and sweep counters and returns true once the effect has
 * finished. render draws the frame and also drives the bar state machine and the grid's switch to
 * an end state. Mode 11 fills the whole view every frame and mode 10 draws nothing.
 */
package app.game2;

import app.game.Renderer;
import gfx.Sprite;
import java.util.Random;

public final class Effect
{
    public static Renderer canvas;
    public static Random random;
    public static SpriteCache resources;
    /**
     * Selects the branch in setMode, update and render; both update and render rewrite it to 10 or
     * 11 when an effect completes.
     */
    public int mode;
    public int rows;
    public int cols;
    public int rate;
    public int offsetX;
    public int offsetY;
    public int cellSize;
    public int counter;
    public int stepSize;
    public int width;
    public int height;
    /**
     * Bar state in render: 1, 3, 7, 10 and 12 set scroll and step once to the next state; 2, 4, 6,
     * 8, 11 and 13 animate; 0, 9, 14 and 15 leave everything unchanged.
     */
    public int state;
    public int scroll;
    public int maxScroll;
    /**
     * Overloaded: rows currently growing in modes 1 and 2, sprite frame in modes 12 and 13, and x
     * of the sweep edge in modes 14 and 15.
     */
    public int activeRows;
    public int slope;
    public int posY;
    public int color;
    /**
     * Bit 0x1 adds edge lines to the bars, bit 0x2 is set by render when a bar pass ends and makes
     * update report completion, and bit 0x4 freezes scroll.
     */
    public int flags;
    public int[][] cells;
    /**
     * Grid modes: how many cells of each row have started growing. Modes 14 and 15: one jitter of
     * 0 to 19 pixels per scanline.
     */
    public int[] columnHeights;
    public int[] positions;
    
    public Effect() {
        this.rate = 8;
    }
    
    public final void setupLayout(final int n, final int n2, final int n3) {
        this.flags = 0;
        // e.g. n = 240 gives (240 / 32 - 1) * 22 = 132 as the bar travel.
        this.maxScroll = (n / 32 - 1) * 22;
        this.cellSize = 32;
        // n2 becomes posY, the height of each segment fill, and n3 the start state; segments move
        // 6 pixels per render with a 10-pixel stagger.
        this.configure(n, n2, n3, 6, 10, this.maxScroll, 0, 0, 0);
    }
    
    public final void setMode(final int mode) {
        this.mode = mode;
        this.activeRows = 1;
        this.offsetY = (this.offsetX = 0);
        this.cellSize = 22;
        this.slope = 2;
        this.stepSize = 2;
        this.state = 0;
        switch (mode) {
            case 5: {
                this.setupLayout(Renderer.viewWidth, Renderer.viewHeight, 3);
                return;
            }
            case 6: {
                this.setupLayout(Renderer.viewWidth, Renderer.viewHeight, 1);
                return;
            }
            case 7: {
                final int viewWidth = Renderer.viewWidth;
                final int viewHeight = Renderer.viewHeight;
                // Bars open from the middle: state 7 sets scroll to posY = 3 + viewHeight / 2 and
                // state 8 subtracts 24 per render, so with viewHeight 320 the bars measure 163,
                // 139, ..., 19, then scroll is clamped to 0 and flag 0x2 is set.
                this.configure(viewWidth, 3 + (viewHeight >> 1), 7, 24, 0, 0, 1, 16777215, viewHeight);
                return;
            }
            case 8: {
                final int viewWidth2 = Renderer.viewWidth;
                final int viewHeight2 = Renderer.viewHeight;
                // Bars close from the edges: state 6 adds 24 per render until scroll passes 3 +
                // viewHeight / 2, then state 9 keeps drawing them at that height.
                this.configure(viewWidth2, viewHeight2, 6, 24, 0, 3 + (viewHeight2 >> 1), 1, 16777215, viewHeight2);
                return;
            }
            case 12:
            case 13: {
                // Mode 12 counts its sprite frame down from 4, mode 13 up from 0; both fall
                // through to the grid setup for the tile positions.
                if (mode == 12) {
                    this.activeRows = 4;
                    break;
                }
                this.activeRows = 0;
                break;
            }
            case 14:
            case 15: {
                this.activeRows = 0;
                this.columnHeights = new int[Renderer.viewHeight];
                for (int i = 0; i < Renderer.viewHeight; ++i) {
                    this.columnHeights[i] = (Effect.random.nextInt() & Integer.MAX_VALUE) % 20;
                }
                this.rate = 24;
                return;
            }
        }
        // Counts round up so a partial cell is covered: width 240 is 7 columns plus 16 pixels, so
        // 8.
        this.cols = Renderer.viewWidth / 32;
        if (Renderer.viewWidth % 32 > 0) {
            ++this.cols;
        }
        this.rows = Renderer.viewHeight / 32;
        if (Renderer.viewHeight % 32 > 0) {
            ++this.rows;
        }
        final int gridSize = (this.cols > this.rows) ? this.cols : this.rows;
        this.columnHeights = new int[gridSize];
        this.cells = new int[gridSize][gridSize];
        this.positions = new int[gridSize];
        for (int j = 0; j < gridSize; ++j) {
            this.columnHeights[j] = 1;
            this.positions[j] = j * 32;
            for (int k = 0; k < gridSize; ++k) {
                this.cells[j][k] = 0;
            }
        }
    }
    
    /**
     * Stores a bar layout and zeroes counter and the offsets; mode, cellSize and scroll are left
     * as they are.
     */
    public final void configure(final int width, final int posY, final int state, final int stepSize, final int slope, final int maxScroll, final int flags, final int color, final int height) {
        this.counter = 0;
        this.state = state;
        this.maxScroll = maxScroll;
        this.width = width;
        this.posY = posY;
        this.stepSize = stepSize;
        this.offsetY = (this.offsetX = 0);
        this.slope = slope;
        this.flags = flags;
        this.color = color;
        this.height = height;
    }
    
    /**
     * Returns true only once the effect is finished; modes 1 to 4 never do so here, because render
     * detects their completion and switches to 10 or 11.
     */
    public final boolean update() {
        switch (this.mode) {
            case 1:
            case 2: {
                for (int i = 0; i < this.activeRows; ++i) {
                    for (int j = 0; j < this.columnHeights[i]; ++j) {
                        final int[] cellRow = this.cells[i];
                        final int col = j;
                        cellRow[col] += this.rate;
                        if (this.cells[i][j] > 32) {
                            this.cells[i][j] = 32;
                        }
                    }
                    // once the last growing cell is half grown, the next one starts
                    if (this.cells[i][this.columnHeights[i] - 1] >= 16) {
                        if (this.columnHeights[i] < this.cols) {
                            // A row's first extension activates the next row: at rate 8, cell 0 of
                            // row 0 reaches 16 on the second update, so row 0 gets a second cell
                            // and row 1 starts, and the loop bound is re-read so row 1 grows in
                            // the same update.
                            if (this.columnHeights[i] == 1) {
                                if (++this.activeRows >= this.rows) {
                                    this.activeRows = this.rows;
                                }
                            }
                            final int[] columnHeights = this.columnHeights;
                            final int row = i;
                            ++columnHeights[row];
                        }
                    }
                }
                return false;
            }
            case 3:
            case 4: {
                // All cells grow together with no cap; at rate 8 render ends the effect after 4
                // updates, when the value reaches 32.
                for (int k = 0; k < this.rows; ++k) {
                    for (int l = 0; l < this.cols; ++l) {
                        final int[] cellRow = this.cells[k];
                        final int col = l;
                        cellRow[col] += this.rate;
                    }
                }
                return false;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                if ((this.flags & 0x2) != 0x0) {
                    this.clearGrid();
                    return true;
                }
                return false;
            }
            case 10:
            case 11: {
                return true;
            }
            case 12: {
                // From 4, the fifth call brings the frame to -1 and ends in mode 10; mode 13 below
                // mirrors this upwards to 5.
                if (--this.activeRows < 0) {
                    this.clearGrid();
                    this.mode = 10;
                    return true;
                }
                return false;
            }
            case 13: {
                if (++this.activeRows > 4) {
                    this.clearGrid();
                    this.mode = 11;
                    return true;
                }
                return false;
            }
            case 14: {
                // render also adds 3, so the edge moves 27 pixels per update plus render at rate
                // 24; the 30-pixel margin lets the jitter, at most 19, leave the view too.
                this.activeRows += this.rate;
                if (this.activeRows > Renderer.viewWidth + 30) {
                    this.clearGrid();
                    this.mode = 10;
                    return true;
                }
                break;
            }
            case 15: {
                this.activeRows += this.rate;
                if (this.activeRows > Renderer.viewWidth + 30) {
                    this.clearGrid();
                    this.mode = 11;
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    public final void clearGrid() {
        this.columnHeights = null;
        this.cells = null;
        this.positions = null;
    }
    
    /**
     * Draws the frame and also changes state: it advances the sweep edge, runs the bar state
     * machine and switches finished grid modes to an end state.
     */
    public final void render() {
        if (this.mode == 14) {
            this.activeRows += 3;
            Effect.canvas.fillRect(this.activeRows, 0, Renderer.viewWidth, Renderer.viewHeight, 0);
            for (int i = 0; i < Renderer.viewHeight; ++i) {
                this.columnHeights[i] = (Effect.random.nextInt() & Integer.MAX_VALUE) % 20;
                // Each scanline gets a fresh random overhang left of the edge, so the border is
                // ragged and changes every frame.
                Effect.canvas.fillRect(this.activeRows - this.columnHeights[i], i, Renderer.viewWidth, i + 1, 0);
            }
            return;
        }
        if (this.mode == 15) {
            this.activeRows += 3;
            Effect.canvas.fillRect(0, 0, this.activeRows, Renderer.viewHeight, 0);
            for (int j = 0; j < Renderer.viewHeight; ++j) {
                this.columnHeights[j] = (Effect.random.nextInt() & Integer.MAX_VALUE) % 20;
                Effect.canvas.fillRect(this.activeRows, j, this.activeRows + this.columnHeights[j], j + 1, 0);
            }
            return;
        }
        if (this.mode == 12 || this.mode == 13) {
            final Sprite image = SpriteCache.getImage(18);
            for (int k = this.cols - 1; k >= 0; --k) {
                for (int l = this.rows - 1; l >= 0; --l) {
                    Effect.canvas.drawSpriteFrame(image, this.activeRows, 32, 32, this.positions[k], this.positions[l]);
                }
            }
            return;
        }
        if (this.mode >= 5 && this.mode <= 8) {
            int segmentCount;
            // The count comes from the state before the first switch, so the render that turns
            // state 2 into 15 still draws every segment.
            if (this.state >= 5) {
                segmentCount = 0;
            } else if (this.state == 0 || this.cellSize == 0) {
                // State 0 means no bar pass is active, and cellSize 0 would divide by zero below.
                return;
            }
            else {
                segmentCount = this.width / this.cellSize + 1;
            }
            switch (this.state) {
                case 7:
                case 10:
                case 12: {
                    this.scroll = this.posY;
                    ++this.state;
                    break;
                }
                case 2: {
                    // While flag 0x4 is set the short-circuit skips the addition, so scroll stays
                    // put; once scroll passes maxScroll it is clamped and flag 0x2 lets update
                    // finish.
                    if ((this.flags & 0x4) == 0x0 && (this.scroll += this.stepSize) > this.maxScroll) {
                        this.scroll = this.maxScroll;
                        this.state = 15;
                        this.flags |= 0x2;
                        break;
                    }
                    break;
                }
                case 4: {
                    if ((this.flags & 0x4) == 0x0 && (this.scroll += this.stepSize) > this.maxScroll) {
                        this.scroll = this.maxScroll;
                        this.state = 0;
                        this.flags |= 0x2;
                        break;
                    }
                    break;
                }
                case 6: {
                    if ((this.flags & 0x4) == 0x0 && (this.scroll += this.stepSize) > this.maxScroll) {
                        this.scroll = this.maxScroll;
                        this.state = 9;
                        this.flags |= 0x2;
                        break;
                    }
                    break;
                }
                case 11: {
                    if ((this.flags & 0x4) == 0x0 && (this.scroll += this.stepSize) > this.maxScroll) {
                        this.scroll = this.maxScroll;
                        this.state = 14;
                        this.flags |= 0x2;
                        break;
                    }
                    break;
                }
                case 8:
                case 13: {
                    if ((this.flags & 0x4) == 0x0 && (this.scroll -= this.stepSize) < 0) {
                        this.scroll = 0;
                        this.state = 0;
                        this.flags |= 0x2;
                        break;
                    }
                    break;
                }
                case 1:
                case 3: {
                    this.scroll = 0;
                    ++this.state;
                    break;
                }
            }
            switch (this.state) {
                case 2:
                case 15: {
                    for (int seg = 0; seg < segmentCount; ++seg) {
                        int segX = this.cellSize * seg;
                        // With cellSize 32, slope 10 and scroll 40, segment 2 gets 32 / 3 - 20 +
                        // 40 = 30 pixels, capped at 32.
                        int segWidth = this.cellSize / 3 - this.slope * seg + this.scroll;
                        if (segWidth >= this.cellSize) {
                            segWidth = this.cellSize;
                        }
                        Effect.canvas.fillRectSized(this.offsetX + segX, this.offsetY, segWidth, this.posY, this.counter);
                    }
                    break;
                }
                case 4: {
                    for (int seg = 0; seg < segmentCount; ++seg) {
                        int segWidth = this.cellSize * seg;
                        final int slant = this.slope * seg;
                        // With scroll 12, segment 2 starts at 64 - 20 + 12 = 56 and is 20 + 32 -
                        // 12 = 40 wide; its width is clamped at 0 once scroll outgrows it.
                        final int segX = segWidth - slant + this.scroll;
                        segWidth = slant + this.cellSize - this.scroll;
                        if (segWidth <= 0) {
                            segWidth = 0;
                        }
                        Effect.canvas.fillRectSized(segX + this.offsetX, this.offsetY, segWidth, this.posY, this.counter);
                    }
                    break;
                }
                case 6:
                case 8:
                case 9: {
                    Effect.canvas.fillRectSized(this.offsetX, this.offsetY, this.width, this.scroll, this.counter);
                    if ((this.flags & 0x1) != 0x0) {
                        final int lineEnd = this.offsetX + this.width;
                        final int lineY = this.offsetY + this.scroll - 3;
                        Renderer.strokeRect(this.offsetX, lineY, lineEnd, lineY, this.color);
                    }
                    Effect.canvas.fillRectSized(this.offsetX, this.height - this.scroll, this.width, this.scroll, this.counter);
                    if ((this.flags & 0x1) != 0x0) {
                        final int lowerLineY = this.height - this.scroll + 3;
                        Renderer.strokeRect(this.offsetX, lowerLineY, this.width, lowerLineY, this.color);
                    }
                    break;
                }
                case 11:
                case 13:
                case 14: {
                    // The shift applies to height - scroll, centring the band: height 320 and
                    // scroll 100 put it at y = 110.
                    Effect.canvas.fillRectSized(this.offsetX, this.height - this.scroll >> 1, this.width, this.scroll, this.counter);
                    break;
                }
            }
        }
        else if (this.mode == 11) {
            Effect.canvas.fillRect(0, 0, Renderer.viewWidth, Renderer.viewHeight, 0);
        }
        else if (this.columnHeights != null && this.mode != 10) {
            for (int row = 0; row < this.rows; ++row) {
                final int rowY = this.positions[row];
                for (int col = 0; col < this.cols; ++col) {
                    final int colX = this.positions[col];
                    int size;
                    // Modes 2 and 4 draw squares that grow with the cell value; modes 1 and 3 draw
                    // the complement, so squares start full and shrink.
                    if (this.mode == 2 || this.mode == 4) {
                        size = this.cells[row][col];
                    }
                    else if (this.mode == 1 || this.mode == 3) {
                        size = 32 - this.cells[row][col];
                    }
                    else {
                        size = 0;
                    }
                    // centre the square inside its 32x32 cell
                    final int inset = 32 - size >> 1;
                    Effect.canvas.fillRect(colX + inset, rowY + inset, colX + inset + size, rowY + inset + size, 0);
                }
            }
            // The bottom-right cell starts growing last in modes 1 and 2 and with the rest in 3
            // and 4; once it is full, growing modes end covered in 11 and shrinking ones in 10.
            if (this.cells[this.rows - 1][this.cols - 1] >= 32) {
                if (this.mode == 2 || this.mode == 4) {
                    this.mode = 11;
                }
                else {
                    this.mode = 10;
                }
                this.clearGrid();
            }
        }
    }
    
    static {
        // Feeds the scanline jitter of modes 14 and 15.
        Effect.random = new Random();
    }
}
