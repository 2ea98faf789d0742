package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.SengokuLite.Sengoku;

import app.game.Renderer;
import app.game.TouchInput;
import gfx.Sprite;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

  public static TouchInput keyState = new TouchInput();
  public static Renderer graphics = new Renderer();
  public static SpriteCache spriteBank = new SpriteCache();
  public static DialogBox assets = new DialogBox();
  public static int highlightColor;
  public static boolean debugMode;
  public int cursorX2;
  public int cameraX;
  public int count;
  public int cameraW;
  public ProgressDialog progressDialog;
  public int blocker;
  public byte musicVolume = 3;
  public byte effectVolume = 3;
  public int autoSpeed3 = 0;
  public int cameraX3 = 0;
  public int animPhase = 0;
  public boolean locked = false;
  public int merchantType = 0;
  public int maxVolume = 0;
  public int cheatCode2 = 0;
  public Effect hud = new Effect();
  public int timer = 0;
  public int gameMode = 0;
  public boolean dirty = false;
  public int screenWidth = Renderer.viewWidth;
  public int screenHeight = Renderer.viewHeight;
  public boolean running2 = true;
  public boolean busy = false;
  public int[] bestScores = new int[5];
  public int[] cooldowns = new int[5];
  public TileMap camera = new TileMap();
  public int spriteCount2 = 0;
  public ProgressData[] sprites = new ProgressData[128];
  public SaveData player = new SaveData();
  public boolean needRedraw = false;
  public int pathLength = 0;
  public int animFrame3 = 0;
  public int[] bonusTimes = new int[4];
  public int combo = 0;
  public ProgressData targetUnit = null;
  public int attackerIndex = 0;
  public int damageDealt = 0;
  public int dragStartX = 0;
  public int expGained = 0;
  public int dragStartY = 0;
  public int goldEarned = 0;
  public int choice = 0;
  public int lineHeight = 12;
  public final int[] keyCodes = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  public int[] partyInfo = new int[4];
  public int score = 0;
  public int combo2 = 0;
  public int hitCount = 0;
  public Sengoku activity;
  public AdManager adManager;
  public SurfaceHolder holder;

  public final void buildMainLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    // Copies the shared key codes, then replaces entry 6 with 17 for this screen only. keyCodes
    // itself is never altered.
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    keys[6] = 17;
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[11];
    int[] ys = new int[11];
    int[] ws = new int[11];
    int[] hs = new int[11];

    // slot 0 is parked off-screen
    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 4; n++) {
      xs[n + 1] = Renderer.offsetX + 240;
      // The four rows are 46 apart, which puts them at offsetY + 88, 134, 180 and 226.
      ys[n + 1] = Renderer.offsetY + 88 + n * 46;
      ws[n + 1] = 100; hs[n + 1] = 20;
    }

    int rt = Renderer.offsetX + Renderer.viewWidth;
    xs[5] = rt - 32 - 12; ys[5] = Renderer.offsetY + 89; ws[5] = 40; hs[5] = 30;

    xs[6] = rt - 30 - 14; ys[6] = Renderer.offsetY + 219; ws[6] = 40; hs[6] = 30;

    xs[7] = rt - 40; ys[7] = Renderer.offsetY + 23; ws[7] = 40; hs[7] = 20;

    // Slot 10 has half-view sizes and is centred on the view.
    xs[10] = Renderer.offsetX + Renderer.viewWidth / 2; ys[10] = Renderer.offsetY + Renderer.viewHeight / 2;
    ws[10] = Renderer.viewWidth / 2; hs[10] = Renderer.viewHeight / 2;

    this.graphics.setSlots(xs, ys, ws, hs);
    // Regions are read back from graphics after setSlots, so touch areas always match the stored
    // slots.
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }

  public final void updateMenuTimer() {
    // Only 0, 80 and 100 are handled, and any other value is left unchanged. Both outcomes of case
    // 0 move to 20.
    switch (this.goldEarned) {

      case 0:
        this.combo2 = loadSave(0);
        if (this.combo2 != 0) {
          this.goldEarned = 20;
        } else {
          this.goldEarned = 20;
        }
        break;
      case 80:
        this.goldEarned = 100;
        break;
      case 100:
        this.goldEarned = 0;
        // When no save was found, choice is forced to 1. Any nonzero choice then resets gameMode.
        if (this.combo2 == 0) this.choice = 1;
        if (this.choice != 0) this.gameMode = 0;
        break;
    }
  }

  public final void buildPauseLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    keys[6] = 17;
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 4; n++) {
      xs[n + 1] = Renderer.offsetX + 78;
      ys[n + 1] = Renderer.offsetY + 85 + n * 48;
      ws[n + 1] = 60; hs[n + 1] = 24;
    }

    int rt = Renderer.offsetX + Renderer.viewWidth;
    xs[7] = rt - 40; ys[7] = Renderer.offsetY + 23; ws[7] = 40; hs[7] = 20;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }

  public final void drawConfirmDialog() {
    int w = 120;
    int h = 72;
    // The shift binds looser than the minus, so this is (screenWidth - w) / 2. A 480-wide screen
    // gives x = 180.
    int x = this.screenWidth - w >> 1;
    int y = this.screenHeight - h >> 1;

    drawFrame(x, y, 10, 6);

    int tx1 = x + (w - this.graphics.measureText("是否接關 ?") >> 1);
    this.graphics.drawTextOutline("是否接關 ?", tx1, y + 15, Renderer.makeColor(253, 250, 5), Renderer.makeColor(253, 120, 1));

    String opt = "是    /    否";
    int optW = this.graphics.measureText(opt);
    int tx2 = x + (w - optW >> 1);
    int ty = y + 40;

    // 16777215 is 0xFFFFFF, plain white. The selected word is drawn over it afterwards.
    this.graphics.drawTextLine(tx2, ty, 16777215, opt);

    // highlight the selected option
    if (this.choice == 0) {
      this.graphics.drawTextShadow("是", tx2, ty, Renderer.makeColor(253, 250, 5), Renderer.makeColor(253, 120, 1));
    } else {
      String sub = "是    /    ";
      int subW = this.graphics.measureText(sub);
      // The "否" overlay is offset by the measured width of the text before it, so it lands on the
      // "否" already drawn in the full line.
      this.graphics.drawTextShadow("否", tx2 + subW, ty, Renderer.makeColor(253, 250, 5), Renderer.makeColor(253, 120, 1));
    }
  }

  public final void buildResultLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    keys[6] = 17;
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 3; n++) {
      xs[n + 1] = Renderer.offsetX + 207;
      ys[n + 1] = Renderer.offsetY + 85 + n * 48;
      ws[n + 1] = 100; hs[n + 1] = 20;
    }

    int rt = Renderer.offsetX + Renderer.viewWidth;
    xs[7] = rt - 40; ys[7] = Renderer.offsetY + 23; ws[7] = 40; hs[7] = 20;

    xs[8] = Renderer.offsetX + Renderer.viewWidth / 2; ys[8] = Renderer.offsetY + Renderer.viewHeight / 2;
    ws[8] = Renderer.viewWidth / 2; hs[8] = Renderer.viewHeight / 2;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }

  /**
   * Copies all six entries of each later row one place up and then shrinks rowCount. With rowCount
   * 4 and row 1, rows 2 and 3 move into 1 and 2 and the count becomes 3. With a single row the
   * copy is skipped and the count drops to 0.
   */
  public final void removeBoardRow(int row) {
    int i = row;
    // shift the following rows up by one
    if (this.player.itemCount > 1)
      for (; i < this.player.itemCount - 1; i++) {
        for (int j = 0; j < 6; j++) {
          (this.player.items[i])[j] = (this.player.items[i + 1])[j];
        }
      }
    this.player.itemCount--;
    refreshBoard();
  }

  public final void buildTitleLayout() {
    this.needRedraw = true;

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    int by = Renderer.logicalHeight;
    int rbx = Renderer.logicalWidth - 83;

    // This layout uses raw logical coordinates with no offsetX or offsetY, unlike the in-game
    // layouts. Its y values are the game-over positions plus 27.
    xs[0] = 78; ys[0] = by - 100 + 27; hs[0] = 130; ws[0] = 130;
    xs[1] = rbx + 28; ys[1] = by - 143 + 27; hs[1] = 40; ws[1] = 40;

    xs[2] = Renderer.logicalWidth - 154; ys[2] = by - 68 + 27; hs[2] = 40; ws[2] = 40;

    xs[4] = rbx + 46; ys[4] = 32; hs[4] = 50; ws[4] = 50;

    xs[7] = 20; ys[7] = 20; hs[7] = 30; ws[7] = 30;
    xs[6] = Renderer.logicalWidth / 2; ys[6] = Renderer.logicalHeight / 2;

    // Both sizes of slot 6 use logicalWidth, so the slot is square.
    hs[6] = Renderer.logicalWidth; ws[6] = Renderer.logicalWidth;

    this.keyState.setExtraKeyCodes(new int[] { 12, 7, 7, 17, 10, 16, 14, 0, 0, 0 });

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }

  /**
   * Removes the actor by swapping the last live entry into its slot, so the order of sprites is
   * not kept. The search runs from the end and stops at the first match. An actor that is not in
   * the array leaves every field unchanged.
   */
  public final void removeActor(ProgressData m) {
    int i = this.spriteCount2 - 1;
    while (i >= 0) {
      if (m != this.sprites[i]) {
        i--; continue;
      }
      // A defeat is counted only for actors with flag bit 0x2 set and health at or below zero.
      // This check runs before the slot is reused.
      if ((m.typeFlags & 0x2) != 0 && m.health <= 0) {
        this.player.killCount++;
      }
      // move the last actor into the freed slot
      if (i >= 0 && i != this.spriteCount2 - 1) {
        // Moving the last entry into the freed slot keeps sprites[0..spriteCount2-1] packed with no
        // null gaps.
        this.sprites[i] = this.sprites[this.spriteCount2 - 1];
      }
      // Clearing the old last slot drops the duplicate reference left by the swap.
      this.sprites[this.spriteCount2 - 1] = null;
      this.spriteCount2--;
      // Set on every successful removal. Nothing is set when no actor matched.
      debugMode = true;

      break;
    }
  }

  public final void buildGameOverLayout() {
    this.keyState.setExtraKeyCodes(new int[] {
          12, 7, 7, 17, 10, 16, 13, 0, 0, 0 });

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    int by = Renderer.logicalHeight;
    int rbx = Renderer.logicalWidth - 83;

    xs[0] = 89; ys[0] = by - 100; hs[0] = 130; ws[0] = 130;
    xs[1] = rbx + 28; ys[1] = by - 143; hs[1] = 40; ws[1] = 40;
    xs[2] = Renderer.logicalWidth - 154; ys[2] = by - 68; hs[2] = 40; ws[2] = 40;
    xs[4] = rbx + 46; ys[4] = 32; hs[4] = 50; ws[4] = 50;
    xs[6] = Renderer.logicalWidth / 2; ys[6] = Renderer.logicalHeight / 2;
    hs[6] = Renderer.logicalWidth; ws[6] = Renderer.logicalWidth;

    xs[7] = Renderer.offsetX + Renderer.viewWidth - 40; ys[7] = Renderer.offsetY + 23;
    ws[7] = 40; hs[7] = 20;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
    this.needRedraw = true;
  }

  public final void buildStageLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 3; n++) {
      // (n << 6) + (n << 4) is n * 80, so the three cards sit at offsetX + 160, 240 and 320.
      xs[n + 1] = Renderer.offsetX + (n << 6) + (n << 4) + 160;
      ys[n + 1] = Renderer.offsetY + 51; ws[n + 1] = 45; hs[n + 1] = 60;
    }

    xs[7] = Renderer.offsetX + Renderer.viewWidth - 40; ys[7] = Renderer.offsetY + 23;
    ws[7] = 40; hs[7] = 40;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }

  public final void updateCountdown() {
    // dragStartX runs 0 → 1 → 2, with 10 as a separate state that returns to 0 once hud.update()
    // reports true. In state 0 the counter advances only while bestScores[0] is 0, and the state
    // changes once the counter passes 8, which happens on the 9th such tick.
    switch (this.dragStartX) {

      case 0:
        if (this.bestScores[0] == 0) this.bestScores[1] = this.bestScores[1] + 1;
        if (this.bestScores[1] > 8) {
          this.dragStartX = 1;
          this.bestScores[1] = 0;
          this.bestScores[0] = 0;
        }
        break;

      case 1:
        this.bestScores[1] = this.bestScores[1] + 1;
        if (getEnter()) {
          this.dragStartX = 2;
        }
        break;

      case 2:
        // Leaving state 2 sets gameMode to 10. dragStartX is not changed here.
        setState(1, true);
        this.gameMode = 10;
        break;
      case 10:
        if (this.hud.update()) this.dragStartX = 0;
        break;
    }
  }

  public final void buildHelpLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    // Only the first five key codes are copied, and entries 5 to 9 stay 0.
    for (int i = 0; i < 5; ) { keys[i] = this.keyCodes[i]; i++; }
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    for (int n = 0; n < 5; n++) {
      // The five rows are 58 apart, starting at y = 52, which places the last one at 284.
      xs[n + 1] = Renderer.viewWidth - 82; ys[n + 1] = 52 + n * 58;
      ws[n + 1] = 123; hs[n + 1] = 30;
    }

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }

  public final void drawScene() {
    Sprite[] barrels = new Sprite[4];

    if (this.dragStartX == 10) {
      this.hud.render();

      return;
    }
    this.graphics.fillRect(0, 0, this.graphics.viewWidth, this.graphics.viewHeight, 0);

    switch (this.dragStartX) {

      case 0:
        // The returned value is stored in bestScores[0], and updateCountdown reads it to decide
        // whether the counter in bestScores[1] advances.
        this.bestScores[0] = this.graphics.drawWrappedText(GameDataLoader.message2, this.graphics.fontHeight, this.damageDealt, 0, this.dragStartY, this.graphics.viewHeight, (this.graphics.viewWidth - this.damageDealt) / 2, this.expGained + this.graphics.viewHeight, highlightColor, 1);

        // scroll faster while a key is held
        if (this.keyState.isDown(12) || this.keyState.isDown(23) || this.keyState.isDown(23) || this.keyState.isDown(23)) {
          // expGained falls every frame, which moves the text up. It falls by 9 while a key is
          // held and by 1 otherwise.
          this.expGained -= 9;
        } else {
          this.expGained--;
        }
        break;

      case 1:
        // Each setColorShift applies to the getImageVariant call after it, so the order of these
        // pairs sets which barrel gets which shift. barrels[3] is the plain image, and
        // barrels[0..2] get shifts of 30, 50 and 70.
        this.spriteBank.getClass(); barrels[3] = SpriteCache.getImage(7);
        this.spriteBank.getClass(); SpriteCache.setColorShift(70, 70, 70);
        this.spriteBank.getClass(); barrels[2] = SpriteCache.getImageVariant(7, 4);
        this.spriteBank.getClass(); SpriteCache.setColorShift(50, 50, 50);
        this.spriteBank.getClass(); barrels[1] = SpriteCache.getImageVariant(7, 4);
        this.spriteBank.getClass(); SpriteCache.setColorShift(30, 30, 30);
        this.spriteBank.getClass(); barrels[0] = SpriteCache.getImageVariant(7, 4);

        // bestScores[1] goes up once per tick in state 1, so % 4 cycles through the four barrel
        // frames. The frame is anchored to the bottom-right corner using barrels[0]'s size.
        this.graphics.drawSpriteAt(barrels[this.bestScores[1] % 4], Renderer.viewWidth - barrels[0].getWidth(), Renderer.viewHeight - barrels[0].getHeight());
        break;
    }

  }

  public final void buildSelectLayout() {
    this.needRedraw = false;

    int[] keys = new int[10];
    for (int i = 0; i < 10; ) { keys[i] = this.keyCodes[i]; i++; }
    this.keyState.setExtraKeyCodes(keys);

    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] ws = new int[10];
    int[] hs = new int[10];

    xs[0] = -Renderer.logicalWidth; ys[0] = Renderer.logicalHeight; hs[0] = 0; ws[0] = 0;

    int cx = Renderer.offsetX + Renderer.viewWidth / 2;
    // Both buttons sit 31 below the view centre, a quarter of the view width to each side of it.
    int by = Renderer.offsetY + Renderer.viewHeight / 2 + 31;

    xs[1] = cx - Renderer.viewWidth / 4; ys[1] = by; ws[1] = 60; hs[1] = 60;

    xs[2] = cx + Renderer.viewWidth / 4; ys[2] = by; ws[2] = 60; hs[2] = 60;

    this.graphics.setSlots(xs, ys, ws, hs);
    this.keyState.setRegions(this.graphics.slotX, this.graphics.slotY, this.graphics.slotWidth, this.graphics.slotHeight);
  }
}
