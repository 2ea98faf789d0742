package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Renderer;
import app.game.TouchInput;
import com.wagame.SengokuLite.Sengoku;
import graphics.Sprite;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int frameCounter;
    public static int textProgress;
    public static TouchInput touch = new TouchInput();
    public static Renderer renderer = new Renderer();
    public static SpriteCache sprites = new SpriteCache();
    public static DialogBox dialog = new DialogBox();
    public static Attachment[] attachments;
    public static int linesPerPage;
    public static int pageIndex;
    public static int[][] tintColors;
    public int marqueeOffset;
    public int gameState;
    public int dragX;
    public int dragY;
    public ProgressDialog progressDialog;
    public String helpText;
    public String[] helpTitles;
    public int cursorX;
    public int cursorY;
    public int cursorState;
    public int[] itemIndices;
    public int itemCount;
    public String description;
    public int stepSize = 1;
    public byte facing = 3;
    public byte prevFacing = 3;
    public int posX = 0;
    public int posY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public boolean moving = false;
    public int moveTimer = 0;
    public int moveCount = 0;
    public int moveDelay = 0;
    public InputMapper input = new InputMapper();
    public GameThread thread = new GameThread();
    public Random random = new Random();
    public int touchX = 0;
    public int touchY = 0;
    public boolean touching = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public boolean paused = false;
    public int[] buttonX = new int[5];
    public int[] buttonY = new int[5];
    public Camera camera = new Camera();
    public Player player = new Player();
    // Diagonal and straight direction bit masks.
    public final int[] directionMasks = {5, 9, 10, 6, 1, 2, 4, 8};
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollTargetX = 0;
    public int scrollTargetY = 0;
    public int menuMode = 5;
    public int menuCursor = 0;
    public int activeTab = 0;
    public int fontSize = 12;
    public int animFrame = 0;
    public float highlightScale = 1.0F;
    public int menuState = 0;
    public int menuTimer = 0;
    public int[] menuParams = new int[4];
    public int slideProgress = 0;
    public int dialogWait = 0;
    public int firstLine = 0;
    public int resultScore = 0;
    public int resultBonus = 0;
    public int resultRank = 0;
    public SpritePart cursorSprite = new SpritePart();
    public Sengoku activity;
    public SaveData saveData;
    public SurfaceHolder holder;

    public final void drawMenu() {
        // Nothing is drawn until a leader exists, because the status and list code reads it.
        if (this.player.leader == null) {
            return;
        }
        int state = this.menuState;
        if (state == 45) {
            dialog.draw();
            return;
        }
        if (state >= 40 && state < 45) {
            // This centres a 336 by 192 panel. For example, a 480-wide view gives x = 72.
            drawPanel(133, (Renderer.viewWidth - 336) / 2, (Renderer.viewHeight - 192) / 2, 14, 8);
            if (this.menuParams[0] > 0) {
                SpriteCache.drawIcon(2, 14, 172, 100);
            } else {
                SpriteCache.drawIcon(2, 13, 172, 100);
            }
            if (touch.isPressed(7)) {
                Sprite button = SpriteCache.get(42);
                Renderer.drawScaled(button, 81, 144, 1.2F, 1.2F);
            } else {
                Sprite button = SpriteCache.get(41);
                renderer.draw(button, 81, 144);
            }
            if (touch.isPressed(8)) {
                Sprite button = SpriteCache.get(38);
                Renderer.drawScaled(button, 297, 144, 1.2F, 1.2F);
            } else {
                Sprite button = SpriteCache.get(37);
                renderer.draw(button, 297, 144);
            }
            return;
        }
        if (state == 50) {
            drawSubMenu();
            return;
        }
        drawBackground();
        // The slide-in advances by one step per frame until it reaches an eighth of sprite 129's
        // height, then stops.
        int slideMax = SpriteCache.get(129).getHeight() / 8;
        int slide = this.slideProgress;
        if (slide < slideMax) {
            this.slideProgress = slide + 1;
        }
        if (this.menuState == 0) {
            drawCursor(16, this.menuCursor * 48 + 85, 0);
        } else {
            drawCursor(16, this.menuParams[0] * 48 + 85, 0);
        }
        Sprite tabs = SpriteCache.get(132);
        int[] tabRows = {0, 1, 4, 5};
        // In state 0 the active tab is highlighted. In the sub-states, the open category is
        // highlighted and the other tabs are drawn dimmed.
        int highlighted = this.menuState == 0 ? activeTab : this.menuParams[0];
        for (int tab = 0; tab < 4; tab++) {
            if (tab == highlighted) {
                float scale = this.highlightScale;
                float pivotX = tabs.getWidth() / 2 + 45;
                int tabY = tab * 48 + 70;
                // Scaling pivots on the tab's centre, 15 pixels below its top edge, so the
                // enlarged tab grows in place.
                Renderer.pushScale(scale, scale, pivotX, tabY + 15);
                tabs = SpriteCache.get(132);
                renderer.drawClip(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tabY);
                Renderer.popTransform();
            } else if (this.menuState == 0) {
                tabs = SpriteCache.get(132);
                renderer.drawClip(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tab * 48 + 70);
            } else {
                SpriteCache.setTint(50, 50, 50);
                tabs = SpriteCache.getTinted(132, 4);
                renderer.drawClip(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tab * 48 + 70);
            }
        }
        int mode = this.menuState;
        // Mode 0 and mode 30 both fall out of this block to draw the status panel below. Any mode
        // not handled here skips it.
        content: {
            if (mode != 0) {
                if (mode == 1) {
                    drawPanel(133, 119, 59, 14, 8);
                    // The cursor is capped at 4 when the item list opens.
                    if (this.menuCursor > 4) {
                        this.menuCursor = 4;
                    }
                    int count = this.itemCount;
                    // The scroll track and arrows appear only when there are at least 4 items.
                    if (count >= 4) {
                        int pageCount = count / 4;
                        Sprite track = SpriteCache.get(54);
                        int trackX = Renderer.viewWidth - 62 + 9;
                        for (int row = 0; row < 8; row++) {
                            renderer.draw(track, trackX, track.getHeight() * row + 94);
                        }
                        Sprite upArrow = SpriteCache.get(50);
                        int upX = Renderer.viewWidth - 60;
                        if (touch.isPressed(11)) {
                            Sprite upPressed = SpriteCache.get(51);
                            float pivotX = upPressed.getWidth() / 2 + upX;
                            float pivotY = upPressed.getHeight() / 2 + 79;
                            Renderer.pushScale(1.2F, 1.2F, pivotX, pivotY);
                            renderer.draw(upPressed, upX, 79);
                            Renderer.popTransform();
                        } else {
                            // (frameCounter & 2) >> 1 is 0 or 1 and flips every 2 frames, so the
                            // idle arrow bobs by one pixel.
                            renderer.draw(upArrow, upX, ((frameCounter & 2) >> 1) + 79);
                        }
                        Sprite downArrow = SpriteCache.get(52);
                        int downX = Renderer.viewWidth - 60;
                        if (touch.isPressed(12)) {
                            Sprite downPressed = SpriteCache.get(53);
                            float pivotX = downPressed.getWidth() / 2 + downX;
                            float pivotY = downPressed.getHeight() / 2 + 213;
                            Renderer.pushScale(1.2F, 1.2F, pivotX, pivotY);
                            renderer.draw(downPressed, downX, 213);
                            Renderer.popTransform();
                        } else {
                            renderer.draw(downArrow, downX, ((frameCounter & 2) >> 1) + 213);
                        }
                    }
                    int visible = this.itemCount;
                    // At most 4 rows are drawn. Fewer are drawn when the list is shorter, and none
                    // when it is empty.
                    if (visible - 4 >= 0) {
                        visible = 4;
                    }
                    for (int row = 0; row < visible; row++) {
                        int[] indices = this.itemIndices;
                        int[] params = this.menuParams;
                        int item = indices[params[3] + row];
                        // The highlighted frame is chosen from the 0x1b0000 bits only in category
                        // 0. Other categories always use the plain frame.
                        if (params[0] <= 0) {
                            if ((this.player.items[item][1] & 0x1b0000) != 0) {
                                Sprite frame = SpriteCache.get(185);
                                renderer.drawClip(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                            } else {
                                Sprite frame = SpriteCache.get(184);
                                renderer.drawClip(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                            }
                        } else {
                            Sprite frame = SpriteCache.get(184);
                            renderer.drawClip(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                        }
                        int category = this.menuParams[0];
                        if (category != 0) {
                            if (category == 2) {
                                int[] entry = this.player.items[item];
                                if ((entry[1] & 0x2000) != 0 && entry[2] == 0) {
                                    SpriteCache.drawIcon(3, 19, 149, row * 45 + 75);
                                }
                            }
                        } else {
                            int[] entry = this.player.items[item];
                            if ((entry[1] & 0x1b) != 0) {
                                int amount = entry[3];
                                Sprite badge;
                                // A count badge with a number is shown while the stored amount is
                                // below the table limit in column 4. At the limit, the other badge
                                // is shown with no number.
                                if (amount < Data.itemTable[entry[0]][4]) {
                                    badge = SpriteCache.get(173);
                                    drawNumber(385, row * 45 + 83, amount, 0, 0, 1);
                                } else {
                                    badge = SpriteCache.get(174);
                                }
                                renderer.draw(badge, 355, row * 45 + 85);
                            }
                        }
                        short icon = Data.itemTable[this.player.items[item][0]][2];
                        SpriteCache.drawIcon(3, icon, 149, row * 45 + 75);
                    }
                    if (this.itemCount > 0) {
                        // The cursor is drawn only when at least one item is listed.
                        drawCursor(108, this.menuCursor * 45 + 80, 1);
                    }
                    int[] params = this.menuParams;
                    if (params[1] != 0) {
                        break content;
                    }
                    // The item under the cursor is at menuCursor plus menuParams[3], because
                    // menuParams[3] is the list index of the first visible row. The sum must stay
                    // inside itemIndices.
                    int type = this.player.items[this.itemIndices[this.menuCursor + params[3]]][0];
                    // Types below 41 only change the description for 1, 11, 21 and 31. Every other
                    // type leaves the old text in place.
                    if (type < 41) {
                        if (type != 1) {
                            if (type != 11) {
                                if (type != 21) {
                                    if (type == 31) {
                                        this.description = Data.descriptions31[0];
                                    }
                                } else {
                                    this.description = Data.descriptions21[0];
                                }
                            } else {
                                this.description = Data.descriptions11[0];
                            }
                        } else {
                            this.description = Data.descriptions1[0];
                        }
                    } else if (type > 40 && type < 51) {
                        // Types 41 to 50 index their table by type % 40, so 41 maps to 1 and 50
                        // maps to 10. The table needs at least 11 entries.
                        this.description = Data.descriptions41[type % 40];
                    } else if (type > 50 && type < 61) {
                        // Types 51 to 60 use type % 50 in the same way, so 60 maps to 10.
                        this.description = Data.descriptions51[type % 50];
                    } else if (type > 60 && type < 81) {
                        // This range uses % 61 instead, so 61 maps to 0 and 80 maps to 19. Any
                        // other type keeps the previous description.
                        this.description = Data.descriptions61[type % 61];
                    }
                    // Scroll the description across the bottom of the screen.
                    int textWidth = Renderer.textWidth(this.description);
                    // The marquee moves 6 pixels per frame and restarts once the text has fully
                    // left the screen. For example, with a view width of 480 and text 200 wide, it
                    // resets when the offset reaches 680, about 114 frames later.
                    int offset = marqueeOffset += 6;
                    int viewWidth = Renderer.viewWidth;
                    if (offset >= textWidth + viewWidth) {
                        marqueeOffset = 0;
                    }
                    int textX = viewWidth - marqueeOffset;
                    int textY = Renderer.viewHeight - 72 + 24;
                    Renderer.drawText(this.description, textX, textY, Renderer.rgb(255, 255, 255), 0);
                    // This marks the item under the cursor as seen by setting field 2 to 1. That
                    // is what stops the marker drawn for category 2 entries whose field 2 is still
                    // 0.
                    this.player.items[this.itemIndices[this.menuCursor + this.menuParams[3]]][2] = 1;
                    break content;
                }
                if (mode == 2) {
                    dialog.draw();
                    DialogBox box = dialog;
                    // Once the dialog sets flag 0x4000000, the menu waits more than 10 more frames
                    // before closing. It then returns to state 0 with the cursor on the category
                    // that was open.
                    if ((box.flags & 0x4000000) != 0 && ++dialogWait > 10) {
                        box.close();
                        this.menuState = 0;
                        this.menuCursor = this.menuParams[0];
                        this.menuMode = 4;
                        refreshMenu();
                    }
                    break content;
                }
                if (mode == 3 || mode == 4) {
                    drawPanel(133, 119, 39, 13, 11);
                    for (int row = 0; row < 3; row++) {
                        Sprite option = SpriteCache.get(row + 60);
                        if (touch.isPressed(row + 7)) {
                            Renderer.drawScaled(option, 179, row * 45 + 75, 1.2F, 1.2F);
                        } else {
                            renderer.draw(option, 179, row * 45 + 75);
                        }
                    }
                    break content;
                }
                if (mode == 10) {
                    // Subtraction binds tighter than the shift, so this is (width - 336) / 2.
                    int boxX = Renderer.viewWidth - 336 >> 1;
                    int boxY = Renderer.viewHeight - 288 >> 1;
                    DialogBox.drawFrame(boxX, boxY, 14, 12, 2);
                    int lines = linesPerPage;
                    int page = pageIndex;
                    // The first help line shown is lines per page times the page index. For
                    // example, 6 lines per page on page 2 starts at line 12.
                    this.firstLine = lines * page;
                    int textX = boxX + 24;
                    int textY = boxY + 14;
                    String title = helpTitles[page];
                    int titleColor = Renderer.rgb(245, 98, 138);
                    Renderer.drawOutlinedText(title, textX, textY, titleColor, Renderer.rgb(92, 0, 43));
                    int effectColor = Renderer.rgb(119, 0, 0);
                    // The text effect settings are static and stay set for later text calls.
                    Renderer.textEffect = 3;
                    Renderer.textEffectColor = effectColor;
                    int lineHeight = Renderer.lineHeight;
                    Renderer.drawTextBox(this.helpText, lineHeight - 1, 288, this.firstLine, linesPerPage, textProgress,
                            textX, textY + 3 + lineHeight, Renderer.rgb(248, 174, 0), 0);
                    break content;
                }
                // Modes with no branch of their own leave the content area empty.
                if (mode != 30) {
                    break content;
                }
            }
            Commander leader = this.player.leader;
            drawPanel(133, 119, 39, 13, 11);
            SpriteCache.drawIcon(2, 4, 145, 59);
            Sprite portrait = SpriteCache.get(64);
            renderer.draw(portrait, 145, 125);
            SpriteCache.drawIcon(2, 6, 213, 59);
            drawNumber(319, 63, this.player.level, 0, 0, 2);
            SpriteCache.drawIcon(2, 7, 213, 99);
            drawNumber(305, 103, this.player.leader.hp, 0, 0, 2);
            Sprite hpSlash = SpriteCache.get(169);
            renderer.drawCell(hpSlash, 13, 12, 18, 319, 103);
            drawNumber(369, 103, this.player.leader.maxHp, 0, 0, 2);
            SpriteCache.drawIcon(2, 8, 213, 139);
            drawNumber(305, 143, this.player.leader.mp, 0, 0, 2);
            Sprite mpSlash = SpriteCache.get(169);
            renderer.drawCell(mpSlash, 13, 12, 18, 319, 143);
            drawNumber(369, 143, this.player.leader.maxMp, 0, 0, 2);
            SpriteCache.drawIcon(2, 9, 213, 179);
            Player attacker = this.player;
            drawNumber(319, 183, attacker.attack + attacker.attackBonus, 0, 0, 2);
            SpriteCache.drawIcon(2, 10, 213, 219);
            Player defender = this.player;
            drawNumber(319, 223, defender.defense + defender.defenseBonus, 0, 0, 2);
            SpriteCache.drawIcon(2, 11, 149, 259);
            drawNumber(275, 263, this.player.gold, 0, 0, 1);
            SpriteCache.drawIcon(2, 12, 229, 292);
            drawGauge(this.player.exp, 339, 294, 44, 1, 0);
        }
        int current = this.menuState;
        // The status strip is drawn for every state below 10 and for state 30.
        if (current < 10 || current == 30) {
            drawStatus(this.player, 105, 0, false);
        }
        Sprite backButton = SpriteCache.get(112);
        // The back button is drawn enlarged while pressed and always in state 20.
        if (!touch.isPressed(13) && this.menuState != 20) {
            renderer.draw(backButton, Renderer.viewWidth - 60, 6);
        } else {
            int buttonLeft = Renderer.viewWidth - 60;
            Renderer.drawScaled(backButton, buttonLeft, 6, 1.2F, 1.2F);
        }
    }

    /**
     * Draws a part, its attachments and its child chain. Attachments and the child are drawn
     * before the part itself, so the part ends up on top.
     */
    public final void drawSpritePart(SpritePart part, int x, int y, int effect, int palette) {
        if (part == null) {
            return;
        }
        if ((part.flags & 0x400) != 0) {
            Camera view = camera;
            int offsetX = 0 - view.scrollX;
            int offsetY = 0 - view.scrollY;
            // This scans all 64 attachment slots, so the array must hold at least 64 entries.
            for (int index = 63; index >= 0; index--) {
                Attachment attachment = attachments[index];
                if (attachment != null && attachment.owner == part) {
                    // Attachments are placed at their own world position minus the camera scroll.
                    // They ignore the x and y passed in.
                    int attachedX = attachment.x + offsetX;
                    int attachedY = attachment.y + offsetY;
                    SpritePart attached = attachment.sprite;
                    // Clearing the attached part's flags means it will not draw its own
                    // attachments, which keeps this recursion to one level.
                    attached.flags = 0;
                    drawSpritePart(attached, attachedX, attachedY, 1, 4);
                }
            }
        }
        SpritePart child = part.child;
        if (child != null) {
            // Child offsets add up along the chain, and the child inherits the same effect and
            // palette.
            drawSpritePart(child, x + child.offsetX, y + child.offsetY, effect, palette);
        }
        int green;
        int red;
        int blue;
        // Effect bits 1 and 4 take a tint from tintColors[palette - 1]. Palette 0 turns the effect
        // off.
        if ((effect & 5) != 0) {
            if (palette != 0) {
                int[] tint = tintColors[palette - 1];
                red = tint[0];
                green = tint[1];
                blue = tint[2];
            } else {
                effect = 0;
                blue = 0;
                red = 0;
                green = 0;
            }
        } else {
            blue = 0;
            red = 0;
            green = 0;
        }
        // The tint is set on every call, so a tint left by an earlier part does not leak into this
        // one.
        SpriteCache.setTint(red, green, blue);
        // Effect bits 2 and 8 switch to the part's palette. With palette 0 the effect is cleared
        // instead.
        if ((effect & 0xa) != 0) {
            if (palette == 0) {
                effect = 0;
            } else {
                SpriteCache.palette = Data.palettes[palette];
            }
        }
        short imageId = part.imageId;
        // Ids above 1000 are animations numbered from 1000, so 1005 draws animation 5.
        if (imageId > 1000) {
            SpriteCache.drawAnimation(imageId - 1000, part.frame, x + part.drawX, y + part.drawY, part.transform, effect, palette);
        } else {
            short flags = part.flags;
            // Flag 8 means the part carries its own source rectangle.
            if ((flags & 8) != 0) {
                SpriteCache.drawRegion(imageId, part.srcX, part.srcY, part.width, part.height,
                        x + part.drawX, y + part.drawY, part.transform, effect);
                return;
            }
            // Without flag 2, the frame is handed to drawFrame to locate.
            if ((flags & 2) == 0) {
                SpriteCache.drawFrame(imageId, part.frame, part.width, part.height,
                        x + part.drawX, y + part.drawY, part.transform, effect);
            } else {
                // With flag 2, frames are stacked vertically. For example, frame 3 at height 32
                // starts at source y = 96.
                short frame = part.frame;
                short height = part.height;
                short width = part.width;
                SpriteCache.drawRegion(imageId, 0, frame * height, width, height,
                        x + part.drawX, y + part.drawY, part.transform, effect);
            }
        }
    }
}
