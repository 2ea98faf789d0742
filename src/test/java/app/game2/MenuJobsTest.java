package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.game.Renderer;
import app.game.TouchInput;

/** The jobs of the party menu, the save point and Mia's talk on the first stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenuJobsTest {
    private ScreenHost host;
    private GameView game;

    @Before
    public void startAtTitle() {
        // The flags are static and outlive a test, so they are cleared to let file state from an
        // earlier test go unseen.
        TouchInput.fileStatusFlags = 0; // as in a new process
        host = new ScreenHost();
        game = host.game;
        assertTrue("title menu reached", host.until(host::onTitle));
    }

    @After
    public void stopLoop() throws InterruptedException {
        host.stop();
    }

    // A box that opens from the middle stays centred, and its text is drawn through an unknown tag
    // and the last colour to its end.
    @Test
    public void aMessageBoxOpensCentredAndDrawsItsTextThroughEveryTag() throws InterruptedException {
        // The box is drawn here without the game loop, which is stopped first so it does not draw
        // into the same buffer.
        host.stop();
        DialogBox box = new DialogBox();
        box.setup("Hi %Xthere %C9friend", 100, 200, 72, 0L, 0x40);
        // Clears the buffer to 0, so the box's extent on row 112 can be told from the background.
        Renderer.fillRect(0, 0, 480, 320, 0);
        int clear = Renderer.drawBuffer.getPixel(0, 112);
        // Draws on a daemon thread joined for at most 2 s, so a draw that never returns fails the
        // test instead of hanging it. Ten passes let the box open and its text run to the end.
        Thread draw = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                box.draw();
            }
        });
        draw.setDaemon(true);
        draw.start();
        draw.join(2000);
        assertFalse("drawn", draw.isAlive());
        assertTrue("to the end of the text", (box.flags & 0x10000000) != 0);
        int left = 0;
        int right = 479;
        while (Renderer.drawBuffer.getPixel(left, 112) == clear) left++;
        while (Renderer.drawBuffer.getPixel(right, 112) == clear) right--;
        assertEquals("as much room on each side", left, 479 - right);
    }

    // Presses the key until the condition holds: a press can be lost when a loop pass takes longer
    // than the key is held, so each step presses again until its effect is seen.
    private boolean pressUntil(int key, BooleanSupplier condition) {
        return host.until(condition, 150, () -> host.key(key));
    }

    private ProgressData actor(int type) {
        for (int i = 0; i < game.spriteCount2; i++) {
            if (game.sprites[i].typeId == type) {
                return game.sprites[i];
            }
        }
        // Throws instead of returning null, so a missing actor fails at the lookup with its type
        // named.
        throw new AssertionError("no actor of type " + type);
    }

    // New game, through the prologue and the opening talk, until play on the first stage with Mia's gifts.
    private void playFirstStage() {
        assertTrue("title row 0 chosen", host.chooseOnTitle(0));
        // Five items and no owner of the input mean Mia's gifts were given and her talk has let go
        // of the keys.
        assertTrue("first stage in play after the opening talk", pressUntil(12, () -> game.stageId == GameDataLoader.settingBytes[15]
                && game.gameMode == 20 && game.input.owner == null && game.player.itemCount == 5));
    }

    private void openPartyMenu() {
        assertTrue(pressUntil(23, () -> game.gameMode == 500));
        // Waits without pressing, so an extra press does not act inside the menu once mode 500 is
        // reached.
        assertTrue("party menu", host.until(() -> game.partyMenuState == 0));
    }

    // Walks right up to Mia and attacks next to her: her talk starts with its first message.
    private void talkToMia() {
        ProgressData mia = actor(3);
        // The walk is capped at 20 steps, so a blocked path cannot loop for ever. Each step holds
        // right for 150 ms and stops within 40 px of Mia.
        for (int i = 0; i < 20 && Math.abs(mia.posX - game.player.playerActor.posX) >= 40; i++) {
            game.onKeyDown(22, new KeyEvent(KeyEvent.ACTION_DOWN, 22));
            host.run(150);
            game.onKeyUp(22, new KeyEvent(KeyEvent.ACTION_UP, 22));
            host.run(100);
        }
        assertTrue("talk started", pressUntil(12, () -> game.gameMode == 70));
    }

    private void reachSavePoint() {
        talkToMia();
        assertTrue("save point menu", pressUntil(12, () -> game.gameMode == 600 && game.menuNext == 20));
    }

    // Row SAVE (already highlighted, so one press confirms), slot 1, yes.
    private void saveInFirstSlot() {
        // Either state counts, because one press may already have passed on to the slot screen.
        // The wait below presses no more, so no slot is picked by accident.
        assertTrue(pressUntil(7, () -> game.menuNext == 21 || game.gameMode == 300));
        assertTrue("slot screen", host.until(() -> game.gameMode == 300 && game.saveMenuPhase == 20));
        answerYesOnSlot1();
        assertTrue("back in play", host.until(() -> game.gameMode != 300));
    }

    // On the slot screen: slot 1 (highlighted, so one press confirms), then yes.
    private void answerYesOnSlot1() {
        // As on the save point menu, the press stops as soon as either state is seen, and the
        // yes/no is then awaited without a press.
        assertTrue(pressUntil(7, () -> game.saveMenuPhase == 21 || game.saveMenuPhase == 30));
        assertTrue("yes/no", host.until(() -> game.saveMenuPhase == 30));
        assertTrue(pressUntil(7, () -> game.saveMenuPhase != 30));
    }

    // At the save point: row LEAVE, then Mia's next message, until her puzzle's board is up.
    private void openPuzzle() {
        assertTrue(pressUntil(9, () -> game.attackCount == 2)); // LEAVE highlighted
        assertTrue(pressUntil(9, () -> game.menuNext != 20));
        assertTrue("board up", pressUntil(12, () -> game.puzzleState == 20));
    }

    private String message() {
        return DialogBox.readMessage(game.cursorX);
    }

    // Hurts the hero by 40 of 60 and drinks the first potion from the ITEM tab: 20 + 30 = 50.
    private void drinkPotion() {
        ProgressData hero = game.player.playerActor;
        game.moveSprite(hero, -40, false);
        openPartyMenu();
        assertTrue("ITEM", pressUntil(8, () -> game.partyMenuState == 1));
        assertTrue("asked", pressUntil(7, () -> game.partyMenuState == 40));
        assertTrue("yes", pressUntil(7, () -> game.partyMenuState == 45));
        assertEquals(50, hero.health);
        // Either state counts: the ITEM list stays while potions remain, and the categories come
        // back once the last one is drunk.
        assertTrue("back to the list", pressUntil(12, () -> game.partyMenuState == 1 || game.partyMenuState == 0));
    }

    @Test
    public void menuKeyOpensThePartyMenuAndItsBackKeyResumesPlay() {
        playFirstStage();
        openPartyMenu();
        host.run(300);
        int tab = host.frame.getPixel(48, 74); // the EQUIP tab
        assertTrue("category tabs drawn", Color.blue(tab) > 150 && Color.red(tab) < 100);
        assertTrue("play resumes", pressUntil(17, () -> game.gameMode == 20));
    }

    // The shield's value is a bonus on top of the hero's own defence, as the talk's equip does for the sword.
    @Test
    public void equippingTheShieldFromTheMenuWearsIt() {
        playFirstStage();
        openPartyMenu();
        // Here game.stage holds the number of rows in the open tab: 3 for EQUIP, and 1 when a
        // single potion is left in ITEM.
        assertTrue("EQUIP: Sword, Shield, Ring", pressUntil(7, () -> game.partyMenuState == 1 && game.stage == 3));
        assertTrue("asked", pressUntil(8, () -> game.partyMenuState == 40)); // first press highlights the Shield
        assertTrue("yes", pressUntil(7, () -> game.partyMenuState == 45));
        assertTrue("message read", pressUntil(12, () -> game.partyMenuState == 1));
        assertTrue(pressUntil(17, () -> game.partyMenuState == 0));
        assertTrue(pressUntil(17, () -> game.gameMode == 20));
        SaveData player = game.player;
        assertEquals(11, player.items[player.armorIndex][0]);
        // Bit 0x20000 of the entry's second word is the mark that the test checks for a worn item.
        assertTrue((player.items[player.armorIndex][1] & 0x20000) != 0);
        assertEquals("shield's defence bonus", 4, player.playerActor.defenseBonus);
        assertEquals("the hero's own defence is kept", 2, player.defense);
        assertEquals(2, player.playerActor.defense);
        assertEquals("sword still worn", 1, player.items[player.weaponIndex][0]);
    }

    @Test
    public void potionHealsHalfTheMaximumAndIsUsedUp() {
        playFirstStage();
        drinkPotion();
        // One potion fewer: 5 items become 4, and the ITEM tab lists one row.
        assertEquals("one potion left", 4, game.player.itemCount);
        assertEquals("and listed", 1, game.stage);
    }

    @Test
    public void helpPagesFromTheSystemMenu() {
        playFirstStage();
        openPartyMenu();
        assertTrue("SYS", pressUntil(9, () -> game.partyMenuState == 3));
        assertTrue("HELP", pressUntil(8, () -> game.partyMenuState == 10));
        int pages = GameView.pageCount;
        assertTrue(pages > 1);
        assertEquals("操作說明 <1/" + pages + ">", game.helpText[0]);
        host.run(200);
        Bitmap frame = host.frame;
        // A pixel counts as the orange text only if red > 200, green lies between 131 and 209, and
        // blue < 60. Every second pixel is sampled.
        int lit = 0; // the page's orange text inside the help window
        for (int x = 96; x < 400; x += 2) {
            for (int y = 60; y < 290; y += 2) {
                int c = frame.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 130 && Color.green(c) < 210 && Color.blue(c) < 60) lit++;
            }
        }
        assertTrue("page text drawn", lit > 50);
        int turned = 0;
        // The cap of pages + 1 turns ends the loop even if a page never changes.
        while (game.partyMenuState == 10 && turned <= pages) {
            int page = GameView.pageIndex;
            // The condition also accepts leaving the help, because the press on the last page
            // closes it. That is why the count equals the number of pages.
            assertTrue(pressUntil(12, () -> GameView.pageIndex != page || game.partyMenuState != 10));
            turned++;
        }
        assertEquals("every page shown once, then the system menu", pages, turned);
        assertEquals(3, game.partyMenuState);
        // The page index is back at 0, so the help opens on page 1 again.
        assertEquals(0, GameView.pageIndex);
    }

    @Test
    public void attackingNextToMiaShowsHerMessage() {
        playFirstStage();
        talkToMia();
        assertTrue(message().startsWith("Mia: You may save here."));
        // Per the assertion message, bit 0x20000000 of her attributes marks the actor who is
        // talking.
        assertTrue("she is the one talking", (actor(3).attrFlags & 0x20000000) != 0);
    }

    // The save holds the hero's hit points as they are, here after a potion.
    @Test
    public void savingAtMiaWritesTheSlotFileAndHerTalkGoesOn() throws Exception {
        playFirstStage();
        drinkPotion();
        assertTrue(pressUntil(17, () -> game.partyMenuState == 0));
        assertTrue(pressUntil(17, () -> game.gameMode == 20));
        reachSavePoint();
        saveInFirstSlot();
        // Slot 1 is written to the file ending in 0. The fields are little-endian: the record
        // length at offset 0, the stage at 4, the HP as a short at 33, and the item count as a
        // byte at 45.
        byte[] save = Files.readAllBytes(new File(host.activity.getFilesDir(), "sengokusave0").toPath());
        assertEquals("record length", save.length, TouchInput.readIntLE(0, save));
        assertEquals("stage", 1, TouchInput.readIntLE(4, save));
        assertEquals("item count", 4, save[45]);
        // 60 - 40 = 20, and the potion's 30 makes 50.
        assertEquals("hp after the potion", 50, TouchInput.readShortLE(33, save));
        assertTrue(host.until(() -> game.gameMode == 70));
        assertTrue(message().startsWith("Mia: Now try my puzzle."));
    }

    @Test
    public void continueRestoresTheSavedStageItemsAndPlace() throws Exception {
        playFirstStage();
        reachSavePoint();
        int x = game.player.playerActor.posX;
        saveInFirstSlot();
        // The loop is stopped and the title restarted as in a new launch. The slot file written
        // above stays, so LOAD finds it.
        stopLoop();
        TouchInput.fileStatusFlags = 0; // a new process
        startAtTitle();
        assertTrue("title row 1 chosen", host.chooseOnTitle(1)); // LOAD
        assertTrue("slot screen", host.until(() -> game.gameMode == 300 && game.saveMenuPhase == 20));
        answerYesOnSlot1();
        assertTrue("in play", host.until(() -> game.gameMode == 20));
        SaveData player = game.player;
        assertEquals(1, game.stageId);
        // Five items, because the save was made before any potion was drunk.
        assertEquals(5, player.itemCount);
        assertEquals(1, player.items[player.weaponIndex][0]);
        assertEquals(x, player.playerActor.posX);
    }

    // Game over after a save: "yes" at the continue prompt resumes from slot 1 (stage, place, HP).
    @Test
    public void yesAtTheContinuePromptResumesFromTheSave() {
        playFirstStage();
        // The hero is at 20 HP when saving, so the resume can be told from a full 60 and from the
        // 1 HP held before death.
        game.moveSprite(game.player.playerActor, -40, false);
        reachSavePoint();
        int x = game.player.playerActor.posX;
        saveInFirstSlot();
        assertTrue("her talk ends with the warp, the castle's talk waits for its slime", host.until(() -> game.stageId == 2
                && game.gameMode == 20 && game.cursorX == 38, 100, () -> host.key(game.puzzleState > 0 && game.puzzleState < 100 ? 13 : 12)));
        ProgressData hero = game.player.playerActor;
        ProgressData slime = actor(2);
        game.onKeyDown(22, new KeyEvent(KeyEvent.ACTION_DOWN, 22));
        // The return value is not checked, so the death wait below is the one that fails.
        host.until(() -> hero.posX >= slime.posX, 100, () -> host.run(50));
        game.onKeyUp(22, new KeyEvent(KeyEvent.ACTION_UP, 22));
        assertTrue("killed by the castle's slime", host.until(() -> game.gameMode == 1000, 200, () -> {
            // Health is held at 1 on every pass, so the slime's next hit that lands kills the
            // hero.
            hero.health = 1;
            host.run(100);
        }));
        assertTrue("game-over picture open", host.until(() -> game.attackerIndex >= 80));
        assertTrue("continue prompt", host.until(() -> game.goldEarned == 20, 5, () -> host.tap(240, 160)));
        // The prompt starts on yes (choice 0), so one confirming press answers it.
        assertTrue("yes", pressUntil(12, () -> game.gameMode != 2000));
        assertTrue("in play", host.until(() -> game.gameMode == 20));
        assertEquals(1, game.stageId);
        assertEquals(x, game.player.playerActor.posX);
        // The HP of 20 comes from the save, not the 1 the hero had before dying.
        assertEquals(20, game.player.playerActor.health);
    }

    @Test
    public void solvingMiasPuzzleContinuesHerTalk() {
        playFirstStage();
        reachSavePoint();
        openPuzzle();
        // bonusCount holds the moves left, and it starts at 3.
        assertEquals("no move used yet", 3, game.bonusCount);
        assertTrue(pressUntil(22, () -> game.cursorCol == 1));
        assertTrue(pressUntil(20, () -> game.cursorCol2 == 1));
        // flips the centre and its four neighbours, the cross of 1s: every cell 0 wins
        assertTrue(pressUntil(12, () -> game.bonusCount < 3));
        // One move is used: 3 becomes 2.
        assertEquals(2, game.bonusCount);
        assertTrue(host.until(() -> game.gameMode == 70));
        assertTrue(game.battleOver);
        assertTrue(message().startsWith("Mia: You solved it!"));
    }

    // After the last potion, the empty ITEM tab shows its notice and then gives the category menu back.
    @Test
    public void theEmptyItemTabShowsItsNoticeAndReturnsToTheCategories() {
        playFirstStage();
        drinkPotion();
        assertTrue("asked", pressUntil(7, () -> game.partyMenuState == 40));
        assertTrue("yes", pressUntil(7, () -> game.partyMenuState == 45));
        assertTrue("no potion left", pressUntil(12, () -> game.partyMenuState == 0));
        // Two potions drunk: 5 items become 3, which leaves the ITEM tab empty.
        assertEquals(3, game.player.itemCount);
        // Either state counts, since the notice may pass within one poll.
        assertTrue("notice", pressUntil(8, () -> game.partyMenuState == 2 || game.partyMenuState == 30)); // ITEM again
        assertTrue("back to the categories", host.until(() -> game.partyMenuState == 0));
        assertTrue("and the menu can be left", pressUntil(17, () -> game.gameMode == 20));
    }

    // Points (the money that drops pay into) raise the sword one level at the save point.
    @Test
    public void upgradingTheSwordAtTheSavePointRaisesItsLevel() {
        playFirstStage();
        reachSavePoint();
        // The upgrade costs 20 points, which leaves 10 of these 30.
        game.player.money = 30; // as from one slime
        assertTrue(pressUntil(8, () -> game.attackCount == 1)); // UP highlighted
        assertTrue(pressUntil(8, () -> game.menuNext != 20));
        assertTrue("equipment screen", host.until(() -> game.menuNext == 50 && game.battlePhase == 2));
        assertEquals(30, game.energy);
        assertEquals("the sword's row", 0, game.activeUnits[game.selectedRow]);
        // The level in unitStats rises on the screen before the confirmation is asked.
        assertTrue("level 2 reached", pressUntil(8, () -> game.unitStats[0][0] == 2));
        assertTrue(host.until(() -> game.battlePhase == 2));
        assertTrue("asked", pressUntil(13, () -> game.battlePhase >= 14));
        assertTrue(host.until(() -> game.battlePhase == 15));
        assertTrue(pressUntil(7, () -> game.gameMode != 600));
        SaveData player = game.player;
        assertEquals("sword level", 2, player.items[0][3]);
        assertEquals("20 points spent", 10, player.money);
        assertEquals("level 2 attack", 16, player.playerActor.attackBonus);
        assertTrue(host.until(() -> game.gameMode == 70));
        assertTrue(message().startsWith("Mia: Now try my puzzle."));
    }

    // While the board is up (the hero frozen by Mia's talk), 23 flips without opening the party menu
    // and the arrows do not walk the hero under the board.
    @Test
    public void puzzleKeysStayOnTheBoard() {
        playFirstStage();
        reachSavePoint();
        openPuzzle();
        // Kept to check that the arrow press does not walk the hero.
        int x = game.player.playerActor.posX;
        assertTrue(pressUntil(22, () -> game.cursorCol == 1));
        // The result is not checked. The condition also stops the presses if the mode changes, and
        // the assertions below then catch it.
        pressUntil(23, () -> game.bonusCount == 2 || game.gameMode != 20);
        host.run(300);
        assertEquals("no party menu", 20, game.gameMode);
        assertEquals("flipped once", 2, game.bonusCount);
        assertEquals("the hero stays", x, game.player.playerActor.posX);
    }
}
