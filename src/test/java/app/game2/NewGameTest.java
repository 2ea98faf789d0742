package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Renderer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NewGameTest {
    @Test
    public void newGameReachesTheFirstStageWithPlayerSlimeAndVillagerDrawn() throws InterruptedException {
        ScreenHost host = new ScreenHost();
        GameView game = host.game;
        try {
            // These results are not checked, so the wait for the first stage is the one that
            // fails.
            host.until(host::onTitle);
            host.chooseOnTitle(0); // NEW
            // skip the prologue pictures, then read the opening talk until it hands over play
            assertTrue("first stage in play", host.until(() -> game.stageId == GameDataLoader.settingBytes[15]
                    && game.gameMode == 20, 150, () -> host.key(12)));
            assertEquals("no bonus from the logo's secret sequence", 0, game.player.gold);
            // stop the loop and draw the field once more, so the frame holds only the field
            host.stop();
            host.run(300);
            game.drawField();
            for (int type = 1; type <= 3; type++) {
                ProgressData actor = null;
                // This loop keeps the last actor of each type, while the helpers in the other
                // tests return the first.
                for (int i = 0; i < game.spriteCount2; i++) {
                    if (game.sprites[i].typeId == type) {
                        actor = game.sprites[i];
                    }
                }
                assertNotNull("actor of type " + type, actor);
                // The world position minus the camera gives the spot on the screen. Six px above
                // the feet falls inside the sprite.
                int x = actor.posX - game.tileMap.cameraX;
                int y = actor.posY - 6 - game.tileMap.cameraY;
                // the same column higher up shows the sky behind the actors
                int sky = Renderer.drawBuffer.getPixel(x, 120);
                assertNotEquals("type " + type + " drawn at its feet", sky, Renderer.drawBuffer.getPixel(x, y));
            }
        } finally {
            host.stop();
        }
    }
}
