package app.game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player's jobs in a stage: play, travel, die, leave to the title, finish the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayJobsTest {
    private ScreenHost host;
    private GameView game;
    private ProgressData hero;

    @Before
    public void newGameInPlay() {
        host = new ScreenHost();
        game = host.game;
        assertTrue("title", host.until(host::onTitle));
        // The result is not checked, so the wait below fails if no new game started.
        host.chooseOnTitle(0); // NEW
        // read the opening talk: Mia's gifts are given and the talk has ended
        assertTrue("first stage in play", host.until(() -> game.stageId == 1 && game.gameMode == 20
                && game.input.owner == null && game.player.itemCount == 5, 150, () -> host.key(12)));
        hero = game.player.playerActor;
    }

    @After
    public void stopLoop() throws InterruptedException {
        host.stop();
    }

    private void down(int code) {
        game.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    // A press within 150 ms of a release counts as a double press, so the release is given time.
    private void up(int code) {
        game.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        host.run(200);
    }

    private ProgressData actor(int type) {
        for (int i = 0; i < game.spriteCount2; i++) {
            if (game.sprites[i].typeId == type) {
                return game.sprites[i];
            }
        }
        // Callers use the result directly, so a missing actor shows up as a NullPointerException.
        return null;
    }

    // Walks up to the slime and swings the sword at it until it falls (death bit 0x100000): a blow
    // that lands as its lunge ends can leave it at 0 HP on its feet, and then the next one fells it.
    private void beat(ProgressData slime) {
        assertTrue("the slime falls", host.until(() -> (slime.stateFlags & 0x100000) != 0, 100, () -> {
            int dx = slime.posX - hero.posX;
            // Facing 0 is left. The hero walks when more than 30 px away or when facing away from
            // the slime, and swings otherwise.
            if (Math.abs(dx) > 30 || (dx < 0) != (hero.facing == 0)) {
                int code = dx < 0 ? 21 : 22;
                down(code);
                // A 70 ms hold makes a short step, so the hero does not overshoot the slime.
                host.run(70);
                up(code);
            } else {
                host.key(12);
            }
        }));
    }

    // Walks to Mia, talks to her and answers her talk (leave the save point, quit the puzzle) until the warp.
    private void warpToCastle() {
        down(22);
        // The result is not checked, so the warp wait fails if Mia was not reached.
        host.until(() -> hero.posX >= 180, 200, () -> host.run(30));
        up(22);
        assertTrue("warped", host.until(() -> game.tileMap.mapId == 2 && game.gameMode == 20, 100, () -> {
            // Each screen gets its own answer: 9 on the save point menu, 13 on the puzzle board,
            // 12 for messages, and otherwise time passes.
            if (game.gameMode == 600) {
                host.key(9);
            } else if (game.puzzleState > 0 && game.puzzleState < 100) {
                host.key(13);
            } else if (game.gameMode == 70 || game.input.owner == null) {
                host.key(12);
            } else {
                host.run(150);
            }
        }));
        // Read again after the warp, so the helpers follow the actor the player holds now.
        hero = game.player.playerActor;
    }

    @Test
    public void jumpCrouchClimbAndBeatTheSlimeForGoldAndExp() {
        int floor = hero.posY;
        // Kept in an array so the lambda can record the highest point reached, which is the
        // smallest y.
        int[] top = {floor};
        down(19);
        // Y grows downward, so the hero rose at least 32 px, is back on the floor, and has bits
        // 0x60000 clear.
        boolean landed = host.until(() -> top[0] <= floor - 32 && hero.posY == floor
                && (hero.stateFlags & 0x60000) == 0, 100, () -> {
                    host.run(50);
                    top[0] = Math.min(top[0], hero.posY);
                    // Up is released only once the hero has left the floor.
                    if (top[0] < floor) {
                        game.onKeyUp(19, new KeyEvent(KeyEvent.ACTION_UP, 19));
                    }
                });
        assertTrue("the jump rises to " + top[0] + " and lands", landed);
        host.run(200);

        int standing = hero.animState.frameHeight;
        down(20);
        host.run(300);
        // Bit 0x40000000 marks the crouch, which also shortens the frame.
        assertTrue("crouched", (hero.stateFlags & 0x40000000) != 0 && hero.animState.frameHeight < standing);
        up(20);

        // the block with vines is too high to jump: walking into it climbs it
        down(22);
        // At least 64 px up, within x 256 to 320, means the hero is standing on the block.
        assertTrue("on the block", host.until(() -> hero.posY <= floor - 64 && hero.posX >= 256 && hero.posX <= 320,
                200, () -> host.run(50)));
        host.until(() -> hero.posX > 340 && hero.posY == floor, 200, () -> host.run(50));
        up(22);

        ProgressData slime = actor(2);
        beat(slime);
        // One slime gives 15 gold and 25 exp. Its coin adds 30 money, and the exp brings level 2.
        assertTrue("gold and exp dropped", host.until(() -> game.player.gold == 15, 20, () -> host.run(100)));
        assertEquals(25, game.player.exp);
        assertTrue("its coin picked up (the Ring draws it)", host.until(() -> game.player.money == 30, 20,
                () -> host.run(100)));
        assertEquals("level up", 2, game.player.level);
    }

    @Test
    public void jumpingIntoAWallTurnsAwayFromItAndLands() {
        down(21);
        int[] x = {-1};
        // The expression compares the last x with the current one and stores the current one. It
        // is true once a 200 ms pass leaves x unchanged, such as 37 then 37. The start value -1
        // makes the first pass false.
        host.until(() -> hero.posX < 100 && x[0] == (x[0] = hero.posX), 40, () -> host.run(200)); // until the wall stops it
        up(21);
        int floor = hero.posY;
        assertEquals("facing the left wall", 0, hero.facing);
        down(19); // held over two passes: the second press of up turns in the air
        host.run(150);
        up(19);
        assertTrue("turned and landed", host.until(() -> hero.facing == 1 && hero.posY == floor
                && (hero.stateFlags & 0x60001) == 0, 30, () -> host.run(100)));
    }

    // A move of no steps ends, and aiming at a sprite that is not there or stepping to the stored
    // target goes on with the script instead of running it for ever.
    @Test
    public void enemyScriptStepsEnd() throws InterruptedException {
        host.stop();
        ProgressData slime = actor(2);
        // Snapping x to a multiple of 16 makes the move's target the slime's own spot, so the move
        // has no steps: 307 >> 4 = 19, and 19 << 4 = 304.
        short x = (short) (slime.posX >> 4);
        slime.posX = x << 4;
        for (short[] script : new short[][] {{31, x, 32, 0x7FFF}, {39, 99, 1, 0, 0x7FFF}, {40, 0x7FFF}}) {
            slime.script = script;
            slime.scriptPos = 0;
            // Each script starts at its first op with no wait pending.
            slime.waitTimer = 0;
            // Run on a daemon thread joined for at most 2 s, so an endless step fails instead of
            // hanging.
            Thread step = new Thread(() -> game.updateSprite(slime));
            step.setDaemon(true);
            step.start();
            step.join(2000);
            assertFalse("op " + script[0] + " ends the step", step.isAlive());
            assertEquals("op " + script[0] + " leaves no move running", 0, slime.stateFlags & 0x80000);
        }
    }

    @Test
    public void aJumpStopsAtTheCeilingsBottomAndAStepToTheSamePointIsNone() throws InterruptedException {
        host.stop();
        game.loadLevel(2); // the castle: its top row of tiles is solid down to y 32
        hero = game.player.playerActor;
        hero.posX = 100;
        // The ceiling's bottom is at 32 and the head at 36, so a rise of 10 is clipped to 4.
        hero.posY = 36 + hero.animState.frameHeight; // the head 4 px below the ceiling
        assertEquals(-4, game.clipVertical(hero, -10));
        int[] step = {1, 1};
        // The array is filled with 1s first, so an untouched array would fail.
        GameView.computeStep(50, 60, 50, 60, step);
        assertArrayEquals(new int[] {0, 0}, step);
    }

    @Test
    public void miasTalkWarpsToTheCastle() {
        warpToCastle();
        assertEquals(2, game.stageId);
        assertEquals("at the castle's start", 144, hero.posX);
    }

    @Test
    public void deathShowsGameOverThenTheContinuePromptAndNoLeadsToTheTitle() {
        down(22);
        host.until(() -> hero.posX >= 400, 200, () -> host.run(50));
        up(22);
        assertTrue("killed by the slime", host.until(() -> game.gameMode == 1000, 200, () -> {
            if (hero.health > 1) {
                hero.health = 1;
            }
            host.run(100);
        }));
        assertTrue("game-over picture open", host.until(() -> game.attackerIndex >= 80, 100, () -> host.run(100)));
        assertTrue("tapped away", host.until(() -> game.gameMode == 2000, 5, () -> host.tap(240, 160)));
        assertTrue("continue prompt", host.until(() -> game.goldEarned == 20, 20, () -> host.run(100)));
        // Key 22 moves the choice to 1, which is no.
        assertTrue("no", host.until(() -> game.choice == 1, 5, () -> host.key(22)));
        assertTrue("answered", host.until(() -> game.goldEarned != 20, 5, () -> host.key(12)));
        assertTrue("back on the title", host.until(() -> host.onTitle() && game.gameMode == 10, 50, () -> host.run(100)));
    }

    @Test
    public void partyMenuSystemTitleReturnsToTheTitle() {
        assertTrue("party menu", host.until(() -> game.gameMode == 500, 5, () -> host.key(23)));
        assertTrue("system rows", host.until(() -> game.partyMenuState == 3, 5, () -> host.key(9)));
        // Either state counts, since one press may go straight on towards the title.
        assertTrue("TITLE", host.until(() -> game.partyMenuState != 3 || game.gameMode != 500, 5, () -> host.key(9)));
        assertTrue("title", host.until(() -> host.onTitle() && game.gameMode == 10, 20, () -> host.run(100)));
    }

    @Test
    public void beatingTheCastleSlimeEndsTheGameWithResultsCreditsThenTheTitle() {
        warpToCastle();
        assertTrue("castle talk waits for the slime", host.until(() -> game.gameMode == 20 && game.cursorX == 38
                && game.input.owner != null, 40, () -> host.key(12)));
        beat(actor(2));
        assertTrue("ending talk, then the results", host.until(() -> game.gameMode == 40, 20, () -> host.key(12)));
        assertTrue("rank shown", host.until(() -> game.effectTick >= 60));
        assertEquals("within the hour: the time rank", 4, game.effectPhase);
        assertTrue("then the credits", host.until(() -> game.gameMode == 9999));
        down(12); // holding the button scrolls the credits faster
        // Only reached while the button is held.
        boolean scrolled = host.until(() -> game.countdownState == 1, 200, () -> host.run(100));
        up(12);
        assertTrue("credits scrolled by", scrolled);
        assertTrue("left", host.until(() -> game.countdownState != 1, 5, () -> host.key(12)));
        assertTrue("title", host.until(() -> host.onTitle() && game.gameMode == 10, 20, () -> host.run(100)));
    }

    @Test
    public void subUsesTheWornRingItsMpPaysAndItsPowerHurtsTheSlime() {
        int floor = hero.posY;
        down(22); // over the block with vines, towards the slime
        host.until(() -> hero.posX > 340 && hero.posY == floor, 200, () -> host.run(50));
        up(22);
        ProgressData slime = actor(2);
        int hp = slime.health;
        assertEquals("the Ring worn", 31, game.player.charmId);
        // SUB is pressed with the slime in the power's reach (96 px to each side) and the hero free:
        // not busy, and not blinking after a lunge (that would end the cast's shield too early)
        assertTrue("SUB spends the Ring's 64 MP", host.until(() -> hero.energy == 0, 60, () -> {
            // Bit 0x10000 in either set of flags marks the hero as busy or blinking. Key 7 is SUB,
            // which spends 64 MP, leaving 0.
            if (Math.abs(slime.posX - hero.posX) <= 96 && ((hero.stateFlags | hero.statusFlags) & 0x10000) == 0) {
                host.key(7);
            } else {
                host.run(100);
            }
        }));
        assertTrue("its power hurts the slime", host.until(() -> slime.health < hp, 30, () -> host.run(100)));
    }
}
