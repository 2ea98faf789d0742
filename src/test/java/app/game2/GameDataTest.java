/*
 * Loads the shipped data files through GameDataLoader, SpriteCache, TileMap and the dialogue
 * runner. It checks the values a new game depends on: the stage rows, enemy and AI data, colour
 * variants, the first map and the first stage's opening talk.
 */
package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.game.TouchInput;

/** The shipped data files parse through the game's own readers and hold what a new game needs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameDataTest {
    @Before
    public void assets() {
        // Both static contexts must point at the test application before any loader runs.
        GameView.appContext = TouchInput.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startUpFilesLoadWithEveryStageARunReaches() {
        new GameDataLoader().load(null, null);
        // settingBytes[15] is the first stage a run enters.
        int first = GameDataLoader.settingBytes[15];
        // the prologue, the first stage and the stage its talk warps to
        for (int stage : new int[] {0, first, 2}) {
            short[] row = GameDataLoader.unitData[stage];
            // In a stage row, index 5 holds the map, 9 the opening talk and 1 the message index of
            // the stage name.
            assertTrue("stage " + stage + " map", row[5] > 0);
            assertTrue("stage " + stage + " opening talk", row[9] > 0);
            assertNotNull("stage " + stage + " name", GameDataLoader.messages3[row[1]]);
        }
        assertTrue("player type has hp", GameDataLoader.enemyData[1][0] > 0);
        // The check treats 32767 in an AI script's first slot as no script; enemyData[2][23] picks
        // the slime's script.
        assertNotEquals("the slime has an AI script", 32767, GameDataLoader.aiScripts[GameDataLoader.enemyData[2][23]][0]);
        assertEquals("puzzle board 0 has 3 columns", 3, GameDataLoader.miniRecords[0][2]);
    }

    // A fourth set of colour shifts for one sprite set or image takes the third one's place.
    @Test
    public void aFourthColourVariantIsLoadedInTheThirdsPlace() {
        // Shifts of 10, 20, 30 and 40 make four distinct variants, yet set 2 must end up with a
        // count of 3.
        for (int shift = 10; shift <= 40; shift += 10) {
            SpriteCache.setColorShift(shift, shift, shift);
            assertNotNull(SpriteCache.loadSpriteSet(2, 4, 0));
            assertNotNull(SpriteCache.getImageVariant(7, 4));
        }
        assertEquals(3, SpriteCache.variantCount[2]);
    }

    @Test
    public void firstMapLoadsItsTilesFloorAndObjects() {
        TileMap map = new TileMap();
        map.loadMap(1);
        assertEquals(15, map.widthTiles);
        assertEquals(32, map.tileSize);
        assertNotNull("tile sheet 1.pak", map.sprites[0]);
        // The two points differ by 16 in y, half a tile, and read floor and air.
        assertEquals("floor under the actors' feet", 1, map.getTile(64, 256));
        assertEquals("air above it", 0, map.getTile(64, 240));
        assertEquals(1, map.entityCount);
    }

    @Test
    public void openingTalkOfTheFirstStageGreetsAndEquipsThePlayer() throws InterruptedException {
        ScreenHost host = new ScreenHost();
        // The loop is stopped and running is cleared, so only the test's calls advance the talk
        // script.
        host.stop();
        host.run(300);
        GameView game = host.game;
        game.running = false;
        int first = GameDataLoader.settingBytes[15];
        game.loadLevel(first);
        game.input.playDialogue(game.player.playerActor, GameDataLoader.unitData[first][9]);
        int message = -1;
        // each call runs the talk up to its next yield; a message box (state 70) is taken as read
        for (int i = 0; i < 200; i++) {
            game.input.runScript();
            if (game.gameMode == 70) {
                if (message < 0) {
                    // cursorX holds the id of the message box being shown; only the first one is
                    // kept.
                    message = game.cursorX;
                }
                // Setting gameMode back to 20 lets the next runScript call continue the talk.
                game.gameMode = 20;
            }
        }
        // The first message opens with the speaker's name.
        assertTrue(DialogBox.readMessage(message).startsWith("Mia:"));
        assertEquals("sword, two potions, shield, ring", 5, game.player.itemCount);
        assertEquals("sword equipped", 0, game.player.weaponIndex);
        assertEquals("ring worn", 4, game.player.charmIndex);
        // A null owner means no talk script is left running.
        assertNull("the talk has ended", game.input.owner);
    }
}
