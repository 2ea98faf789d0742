package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Renderer;
import app.game.TouchInput;
import com.wagame.SengokuLite.Sengoku;
import gfx.Sprite;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int frameCounter;
    public static int screenHeight2;
    public static TouchInput keyState = new TouchInput();
    public static Renderer graphics = new Renderer();
    public static SpriteCache spriteBank = new SpriteCache();
    public static DialogBox assets = new DialogBox();
    public static PairState[] effects2;
    public static int cellWidth;
    public static int pageIndex;
    public static int[][] colorTable;
    public int cursorX2;
    public int cameraX;
    public int count;
    public int cameraW;
    public ProgressDialog progressDialog;
    public String statusText;
    public String[] helpText;
    public int blocker;
    public int deltaY;
    public int bottomLine;
    public int[] activeUnits;
    public int stage;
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
    public Effect hud = new Effect();
    public InputMapper input = new InputMapper();
    public Random random = new Random();
    public int timer = 0;
    public int gameMode = 0;
    public boolean paused = false;
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;
    public StringBuffer textBuffer = new StringBuffer(32);
    public boolean running = false;
    public int[] bestScores = new int[5];
    public int[] cooldowns = new int[5];
    public TileMap camera = new TileMap();
    public SaveData player = new SaveData();
    // Diagonal and straight direction bit masks.
    public final int[] directionCodes = {5, 9, 10, 6, 1, 2, 4, 8};
    public int pathLength = 0;
    public int animFrame3 = 0;
    public int animFrame4 = 0;
    public int slotCount = 0;
    public int lives = 5;
    public int selectedRow = 0;
    public int attackCount = 0;
    public int lineHeight = 12;
    public int keyHeld = 0;
    public float zoom = 1.0F;
    public int cameraY3 = 0;
    public int countdown2 = 0;
    public int[] partyInfo = new int[4];
    public int animStep = 0;
    public int bgmTrack = 0;
    public int effectCount2 = 0;
    public int menuIndex = 0;
    public int battlePhase = 0;
    public int energy = 0;
    public AnimState tracker2 = new AnimState();
    public Sengoku activity;
    public AdManager adManager;
    public SurfaceHolder holder;

    public final void drawShop() {
        // Nothing is drawn until a leader exists, because the status and list code reads it.
        if (this.player.playerActor == null) {
            return;
        }
        int state = this.cameraY3;
        if (state == 45) {
            assets.draw();
            return;
        }
        if (state >= 40 && state < 45) {
            // This centres a 336 by 192 panel. For example, a 480-wide view gives x = 72.
            drawPanel(133, (Renderer.viewWidth - 336) / 2, (Renderer.viewHeight - 192) / 2, 14, 8);
            if (this.partyInfo[0] > 0) {
                SpriteCache.drawSprite(2, 14, 172, 100);
            } else {
                SpriteCache.drawSprite(2, 13, 172, 100);
            }
            if (keyState.isDown(7)) {
                Sprite button = SpriteCache.getImage(42);
                Renderer.drawSpriteScaled(button, 81, 144, 1.2F, 1.2F);
            } else {
                Sprite button = SpriteCache.getImage(41);
                graphics.drawSpriteAt(button, 81, 144);
            }
            if (keyState.isDown(8)) {
                Sprite button = SpriteCache.getImage(38);
                Renderer.drawSpriteScaled(button, 297, 144, 1.2F, 1.2F);
            } else {
                Sprite button = SpriteCache.getImage(37);
                graphics.drawSpriteAt(button, 297, 144);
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
        int slideMax = SpriteCache.getImage(129).getHeight() / 8;
        int slide = this.animStep;
        if (slide < slideMax) {
            this.animStep = slide + 1;
        }
        if (this.cameraY3 == 0) {
            drawCursor(16, this.selectedRow * 48 + 85, 0);
        } else {
            drawCursor(16, this.partyInfo[0] * 48 + 85, 0);
        }
        Sprite tabs = SpriteCache.getImage(132);
        int[] tabRows = {0, 1, 4, 5};
        // In state 0 the active tab is highlighted. In the sub-states, the open category is
        // highlighted and the other tabs are drawn dimmed.
        int highlighted = this.cameraY3 == 0 ? attackCount : this.partyInfo[0];
        for (int tab = 0; tab < 4; tab++) {
            if (tab == highlighted) {
                float scale = this.zoom;
                float pivotX = tabs.getWidth() / 2 + 45;
                int tabY = tab * 48 + 70;
                // Scaling pivots on the tab's centre, 15 pixels below its top edge, so the
                // enlarged tab grows in place.
                Renderer.pushScale(scale, scale, pivotX, tabY + 15);
                tabs = SpriteCache.getImage(132);
                graphics.drawSpriteRect(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tabY);
                Renderer.restoreCanvas();
            } else if (this.cameraY3 == 0) {
                tabs = SpriteCache.getImage(132);
                graphics.drawSpriteRect(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tab * 48 + 70);
            } else {
                SpriteCache.setColorShift(50, 50, 50);
                tabs = SpriteCache.getImageVariant(132, 4);
                graphics.drawSpriteRect(tabs, 0, tabRows[tab] * 30, 56, 30, 45, tab * 48 + 70);
            }
        }
        int mode = this.cameraY3;
        // Mode 0 and mode 30 both fall out of this block to draw the status panel below. Any mode
        // not handled here skips it.
        content: {
            if (mode != 0) {
                if (mode == 1) {
                    drawPanel(133, 119, 59, 14, 8);
                    // The cursor is capped at 4 when the item list opens.
                    if (this.selectedRow > 4) {
                        this.selectedRow = 4;
                    }
                    int count = this.stage;
                    // The scroll track and arrows appear only when there are at least 4 items.
                    if (count >= 4) {
                        int pageCount = count / 4;
                        Sprite track = SpriteCache.getImage(54);
                        int trackX = Renderer.viewWidth - 62 + 9;
                        for (int row = 0; row < 8; row++) {
                            graphics.drawSpriteAt(track, trackX, track.getHeight() * row + 94);
                        }
                        Sprite upArrow = SpriteCache.getImage(50);
                        int upX = Renderer.viewWidth - 60;
                        if (keyState.isDown(11)) {
                            Sprite upPressed = SpriteCache.getImage(51);
                            float pivotX = upPressed.getWidth() / 2 + upX;
                            float pivotY = upPressed.getHeight() / 2 + 79;
                            Renderer.pushScale(1.2F, 1.2F, pivotX, pivotY);
                            graphics.drawSpriteAt(upPressed, upX, 79);
                            Renderer.restoreCanvas();
                        } else {
                            // (frameCounter & 2) >> 1 is 0 or 1 and flips every 2 frames, so the
                            // idle arrow bobs by one pixel.
                            graphics.drawSpriteAt(upArrow, upX, ((frameCounter & 2) >> 1) + 79);
                        }
                        Sprite downArrow = SpriteCache.getImage(52);
                        int downX = Renderer.viewWidth - 60;
                        if (keyState.isDown(12)) {
                            Sprite downPressed = SpriteCache.getImage(53);
                            float pivotX = downPressed.getWidth() / 2 + downX;
                            float pivotY = downPressed.getHeight() / 2 + 213;
                            Renderer.pushScale(1.2F, 1.2F, pivotX, pivotY);
                            graphics.drawSpriteAt(downPressed, downX, 213);
                            Renderer.restoreCanvas();
                        } else {
                            graphics.drawSpriteAt(downArrow, downX, ((frameCounter & 2) >> 1) + 213);
                        }
                    }
                    int visible = this.stage;
                    // At most 4 rows are drawn. Fewer are drawn when the list is shorter, and none
                    // when it is empty.
                    if (visible - 4 >= 0) {
                        visible = 4;
                    }
                    for (int row = 0; row < visible; row++) {
                        int[] indices = this.activeUnits;
                        int[] params = this.partyInfo;
                        int item = indices[params[3] + row];
                        // The highlighted frame is chosen from the 0x1b0000 bits only in category
                        // 0. Other categories always use the plain frame.
                        if (params[0] <= 0) {
                            if ((this.player.items[item][1] & 0x1b0000) != 0) {
                                Sprite frame = SpriteCache.getImage(185);
                                graphics.drawSpriteRect(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                            } else {
                                Sprite frame = SpriteCache.getImage(184);
                                graphics.drawSpriteRect(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                            }
                        } else {
                            Sprite frame = SpriteCache.getImage(184);
                            graphics.drawSpriteRect(frame, 0, 0, 210, 42, 139, row * 45 + 71);
                        }
                        int category = this.partyInfo[0];
                        if (category != 0) {
                            if (category == 2) {
                                int[] entry = this.player.items[item];
                                if ((entry[1] & 0x2000) != 0 && entry[2] == 0) {
                                    SpriteCache.drawSprite(3, 19, 149, row * 45 + 75);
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
                                if (amount < GameDataLoader.itemData[entry[0]][4]) {
                                    badge = SpriteCache.getImage(173);
                                    drawNumber(385, row * 45 + 83, amount, 0, 0, 1);
                                } else {
                                    badge = SpriteCache.getImage(174);
                                }
                                graphics.drawSpriteAt(badge, 355, row * 45 + 85);
                            }
                        }
                        short icon = GameDataLoader.itemData[this.player.items[item][0]][2];
                        SpriteCache.drawSprite(3, icon, 149, row * 45 + 75);
                    }
                    if (this.stage > 0) {
                        // The cursor is drawn only when at least one item is listed.
                        drawCursor(108, this.selectedRow * 45 + 80, 1);
                    }
                    int[] params = this.partyInfo;
                    if (params[1] != 0) {
                        break content;
                    }
                    // The item under the cursor is at selectedRow plus partyInfo[3], because
                    // partyInfo[3] is the list index of the first visible row. The sum must stay
                    // inside activeUnits.
                    int type = this.player.items[this.activeUnits[this.selectedRow + params[3]]][0];
                    // Types below 41 only change the description for 1, 11, 21 and 31. Every other
                    // type leaves the old text in place.
                    if (type < 41) {
                        if (type != 1) {
                            if (type != 11) {
                                if (type != 21) {
                                    if (type == 31) {
                                        this.hintText = GameDataLoader.messages14[0];
                                    }
                                } else {
                                    this.hintText = GameDataLoader.messages13[0];
                                }
                            } else {
                                this.hintText = GameDataLoader.messages12[0];
                            }
                        } else {
                            this.hintText = GameDataLoader.messages11[0];
                        }
                    } else if (type > 40 && type < 51) {
                        // Types 41 to 50 index their table by type % 40, so 41 maps to 1 and 50
                        // maps to 10. The table needs at least 11 entries.
                        this.hintText = GameDataLoader.messages15[type % 40];
                    } else if (type > 50 && type < 61) {
                        // Types 51 to 60 use type % 50 in the same way, so 60 maps to 10.
                        this.hintText = GameDataLoader.messages16[type % 50];
                    } else if (type > 60 && type < 81) {
                        // This range uses % 61 instead, so 61 maps to 0 and 80 maps to 19. Any
                        // other type keeps the previous description.
                        this.hintText = GameDataLoader.messages17[type % 61];
                    }
                    // Scroll the description across the bottom of the screen.
                    int textWidth = Renderer.measureText(this.hintText);
                    // The marquee moves 6 pixels per frame and restarts once the text has fully
                    // left the screen. For example, with a view width of 480 and text 200 wide, it
                    // resets when the offset reaches 680, about 114 frames later.
                    int offset = cursorX2 += 6;
                    int viewWidth = Renderer.viewWidth;
                    if (offset >= textWidth + viewWidth) {
                        cursorX2 = 0;
                    }
                    int textX = viewWidth - cursorX2;
                    int textY = Renderer.viewHeight - 72 + 24;
                    Renderer.drawTextShadow(this.hintText, textX, textY, Renderer.makeColor(255, 255, 255), 0);
                    // This marks the item under the cursor as seen by setting field 2 to 1. That
                    // is what stops the marker drawn for category 2 entries whose field 2 is still
                    // 0.
                    this.player.items[this.activeUnits[this.selectedRow + this.partyInfo[3]]][2] = 1;
                    break content;
                }
                if (mode == 2) {
                    assets.draw();
                    DialogBox box = assets;
                    // Once the dialog sets flag 0x4000000, the menu waits more than 10 more frames
                    // before closing. It then returns to state 0 with the cursor on the category
                    // that was open.
                    if ((box.flags & 0x4000000) != 0 && ++bgmTrack > 10) {
                        box.finish();
                        this.cameraY3 = 0;
                        this.selectedRow = this.partyInfo[0];
                        this.lives = 4;
                        refreshMenu();
                    }
                    break content;
                }
                if (mode == 3 || mode == 4) {
                    drawPanel(133, 119, 39, 13, 11);
                    for (int row = 0; row < 3; row++) {
                        Sprite option = SpriteCache.getImage(row + 60);
                        if (keyState.isDown(row + 7)) {
                            Renderer.drawSpriteScaled(option, 179, row * 45 + 75, 1.2F, 1.2F);
                        } else {
                            graphics.drawSpriteAt(option, 179, row * 45 + 75);
                        }
                    }
                    break content;
                }
                if (mode == 10) {
                    // Subtraction binds tighter than the shift, so this is (width - 336) / 2.
                    int boxX = Renderer.viewWidth - 336 >> 1;
                    int boxY = Renderer.viewHeight - 288 >> 1;
                    DialogBox.drawFrame(boxX, boxY, 14, 12, 2);
                    int lines = cellWidth;
                    int page = pageIndex;
                    // The first help line shown is lines per page times the page index. For
                    // example, 6 lines per page on page 2 starts at line 12.
                    this.effectCount2 = lines * page;
                    int textX = boxX + 24;
                    int textY = boxY + 14;
                    String title = helpText[page];
                    int titleColor = Renderer.makeColor(245, 98, 138);
                    Renderer.drawTextOutline(title, textX, textY, titleColor, Renderer.makeColor(92, 0, 43));
                    int effectColor = Renderer.makeColor(119, 0, 0);
                    // The text effect settings are static and stay set for later text calls.
                    Renderer.outlineStyle = 3;
                    Renderer.outlineColor = effectColor;
                    int lineHeight = Renderer.fontHeight;
                    Renderer.drawWrappedText(this.statusText, lineHeight - 1, 288, this.effectCount2, cellWidth, screenHeight2,
                            textX, textY + 3 + lineHeight, Renderer.makeColor(248, 174, 0), 0);
                    break content;
                }
                // Modes with no branch of their own leave the content area empty.
                if (mode != 30) {
                    break content;
                }
            }
            ProgressData leader = this.player.playerActor;
            drawPanel(133, 119, 39, 13, 11);
            SpriteCache.drawSprite(2, 4, 145, 59);
            Sprite portrait = SpriteCache.getImage(64);
            graphics.drawSpriteAt(portrait, 145, 125);
            SpriteCache.drawSprite(2, 6, 213, 59);
            drawNumber(319, 63, this.player.level, 0, 0, 2);
            SpriteCache.drawSprite(2, 7, 213, 99);
            drawNumber(305, 103, this.player.playerActor.health, 0, 0, 2);
            Sprite hpSlash = SpriteCache.getImage(169);
            graphics.drawSpriteFrame(hpSlash, 13, 12, 18, 319, 103);
            drawNumber(369, 103, this.player.playerActor.maxHealth, 0, 0, 2);
            SpriteCache.drawSprite(2, 8, 213, 139);
            drawNumber(305, 143, this.player.playerActor.energy, 0, 0, 2);
            Sprite mpSlash = SpriteCache.getImage(169);
            graphics.drawSpriteFrame(mpSlash, 13, 12, 18, 319, 143);
            drawNumber(369, 143, this.player.playerActor.maxEnergy, 0, 0, 2);
            SpriteCache.drawSprite(2, 9, 213, 179);
            SaveData attacker = this.player;
            drawNumber(319, 183, attacker.attack + attacker.attackBonus, 0, 0, 2);
            SpriteCache.drawSprite(2, 10, 213, 219);
            SaveData defender = this.player;
            drawNumber(319, 223, defender.defense + defender.defenseBonus, 0, 0, 2);
            SpriteCache.drawSprite(2, 11, 149, 259);
            drawNumber(275, 263, this.player.gold, 0, 0, 1);
            SpriteCache.drawSprite(2, 12, 229, 292);
            drawGauge(this.player.exp, 339, 294, 44, 1, 0);
        }
        int current = this.cameraY3;
        // The status strip is drawn for every state below 10 and for state 30.
        if (current < 10 || current == 30) {
            drawStatus(this.player, 105, 0, false);
        }
        Sprite backButton = SpriteCache.getImage(112);
        // The back button is drawn enlarged while pressed and always in state 20.
        if (!keyState.isDown(13) && this.cameraY3 != 20) {
            graphics.drawSpriteAt(backButton, Renderer.viewWidth - 60, 6);
        } else {
            int buttonLeft = Renderer.viewWidth - 60;
            Renderer.drawSpriteScaled(backButton, buttonLeft, 6, 1.2F, 1.2F);
        }
    }

    /**
     * Draws a part, its attachments and its child chain. Attachments and the child are drawn
     * before the part itself, so the part ends up on top.
     */
    public final void drawSpritePart(AnimState part, int x, int y, int effect, int palette) {
        if (part == null) {
            return;
        }
        if ((part.flags & 0x400) != 0) {
            TileMap view = camera;
            int offsetX = 0 - view.cameraX;
            int offsetY = 0 - view.cameraY;
            // This scans all 64 attachment slots, so the array must hold at least 64 entries.
            for (int index = 63; index >= 0; index--) {
                PairState attachment = effects2[index];
                if (attachment != null && attachment.source == part) {
                    // Attachments are placed at their own world position minus the camera scroll.
                    // They ignore the x and y passed in.
                    int attachedX = attachment.x + offsetX;
                    int attachedY = attachment.y + offsetY;
                    AnimState attached = attachment.snapshot;
                    // Clearing the attached part's flags means it will not draw its own
                    // attachments, which keeps this recursion to one level.
                    attached.flags = 0;
                    drawSpritePart(attached, attachedX, attachedY, 1, 4);
                }
            }
        }
        AnimState child = part.child;
        if (child != null) {
            // Child offsets add up along the chain, and the child inherits the same effect and
            // palette.
            drawSpritePart(child, x + child.offsetX, y + child.offsetY, effect, palette);
        }
        int green;
        int red;
        int blue;
        // Effect bits 1 and 4 take a tint from colorTable[palette - 1]. Palette 0 turns the effect
        // off.
        if ((effect & 5) != 0) {
            if (palette != 0) {
                int[] tint = colorTable[palette - 1];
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
        SpriteCache.setColorShift(red, green, blue);
        // Effect bits 2 and 8 switch to the part's palette. With palette 0 the effect is cleared
        // instead.
        if ((effect & 0xa) != 0) {
            if (palette == 0) {
                effect = 0;
            } else {
                SpriteCache.colorReplaceTable = GameDataLoader.colorPairs[palette];
            }
        }
        short imageId = part.imageId;
        // Ids above 1000 are animations numbered from 1000, so 1005 draws animation 5.
        if (imageId > 1000) {
            SpriteCache.drawSpriteSet(imageId - 1000, part.frameIndex, x + part.drawX, y + part.drawY, part.transform, effect, palette);
        } else {
            short flags = part.flags;
            // Flag 8 means the part carries its own source rectangle.
            if ((flags & 8) != 0) {
                SpriteCache.drawImageAt(imageId, part.srcX, part.srcY, part.frameWidth, part.frameHeight,
                        x + part.drawX, y + part.drawY, part.transform, effect);
                return;
            }
            // Without flag 2, the frame is handed to drawFrame to locate.
            if ((flags & 2) == 0) {
                SpriteCache.drawImage(imageId, part.frameIndex, part.frameWidth, part.frameHeight,
                        x + part.drawX, y + part.drawY, part.transform, effect);
            } else {
                // With flag 2, frames are stacked vertically. For example, frame 3 at height 32
                // starts at source y = 96.
                short frame = part.frameIndex;
                short height = part.frameHeight;
                short width = part.frameWidth;
                SpriteCache.drawImageAt(imageId, 0, frame * height, width, height,
                        x + part.drawX, y + part.drawY, part.transform, effect);
            }
        }
    }
}
