package app.game2;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.game.Renderer;

public final class GameView extends SurfaceView
        implements SurfaceHolder.Callback {

    // =================================================================
    // Fields
    // =================================================================
    public static Renderer graphics = new Renderer();
    public byte effectVolume = 3;
    public int cameraX3 = 0;
    public Effect hud = new Effect();
    public int screenWidth = Renderer.viewWidth;
    public int screenHeight = Renderer.viewHeight;

    public boolean running2 = true;
    public int stageId = 0;
    public int gap = 2;
    public int stage;
    public int slotCount = 0;
    public int lives = 5;

    public final int[] keyCodes = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    public int hitCount      = 0;
    public AnimState tracker2  = new AnimState();
    public ProgressDialog progressDialog;
    public static int screenWidth2;

    // Blank screen for the first frames, then the stage title banner for a while.
    public final void drawStage() {
        // For the first five frames only the screen is cleared, and the early return skips the HUD
        // too.
        if (slotCount < 5) {
            Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
            return;
        }
        else {
            if (slotCount >= 20 && slotCount < 80) {
                short sectionIdx = GameDataLoader.unitData[stageId][1];
                String str = GameDataLoader.messages3[sectionIdx];
                int w = Renderer.measureText(str);
                // Centres the banner by text width, then shifts it 8 px left so the text at x + 10
                // sits inside the frame. Example: screen 240, text 96 wide gives x = 64.
                int x = ((screenWidth - w) / 2) - 8;
                int y = (screenHeight - 36) / 3;
                // The frame width is counted in 12-pixel cells, and the 2 extra cells cover the
                // borders. Example: 96 px of text gives 8 + 2 = 10 cells.
                DialogBox.drawFrame(x, y, (w / 12) + 2, 3, 0);
                Renderer.drawTextShadow(
                    GameDataLoader.messages3[sectionIdx],
                    x + 10, y + 6,
                    Renderer.makeColor(253, 250, 5),
                    Renderer.makeColor(253, 120, 1));
            }
        }
        // This also runs in the gaps before and after the banner (frames 5–19 and from 80 on).
        hud.render();
    }
}
