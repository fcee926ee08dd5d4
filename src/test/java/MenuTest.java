/*
 * Drives the running MIDlet through the GameDriver helpers to check each main-menu job: the
 * startup screens, menu wrapping, sound, help and story text, contact, level select, a refused
 * purchase, the ranking, the key queue and reading text resources. Every test starts from
 * GameDriver.atMainMenu, so all of them share one MIDlet and its static GameCanvas fields for the
 * whole test JVM. Each test that leaves the menu presses right soft until subState 12 returns, so
 * the next test finds the menu. After each test, any line of the game's output that contains "err"
 * fails it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs, each through the running MIDlet from the main menu and back to it.
 */
public class MenuTest {

    /**
     * Runs after every test, so an error printed during a menu job fails that test even when its
     * own checks passed.
     */
    @After
    public void noErrorsLogged() {
        GameDriver.assertNoErrors();
    }

    @Test
    public void startShowsLogosThenLoadingThenSevenItemMenu() {
        GameCanvas g = GameDriver.atMainMenu();
        // The watcher thread polls every 2 ms, so the menu's entry in screens can lag behind the
        // canvas state that atMainMenu already saw.
        GameDriver.waitFor("the watcher to record the menu", 2000, () -> GameDriver.screens.contains("1/12"));
        String seen = GameDriver.screens.toString();
        // screens holds each distinct state/subState pair in the order seen since launch, so this
        // prefix pins the order: 1/11 first, then 1/3, then the menu at 1/12.
        assertTrue(seen, seen.startsWith("[1/11, 1/3, 1/12"));
        // menuItems holds item codes, not positions: code 9 sits at position 5 and code 5 is last,
        // which is why chooseMenuItem searches by code.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 9, 5}, GameCanvas.menuItems);
        assertNotNull(g.uiImages[0]);
    }

    @Test
    public void aResumeAfterAPauseKeepsTheRunningCanvas() throws Exception {
        GameCanvas g = GameDriver.atMainMenu();
        // Calling startApp on a MIDlet that is already running must reuse the same canvas object,
        // so the check compares references.
        GameMidlet.instance.startApp();
        assertSame(g, GameMidlet.view);
    }

    @Test
    public void upAndDownWrapAroundTheMenu() {
        GameDriver.atMainMenu();
        // Brings the cursor to index 0 first, pausing between presses so that each press is
        // handled once.
        while (GameCanvas.menuIndex != 0) {
            GameDriver.press(GameDriver.UP);
            GameDriver.sleep(200);
        }
        // From index 0, UP must wrap to index 6, the last of the seven items, and DOWN from there
        // must wrap back to 0.
        GameDriver.pressUntil(GameDriver.UP, "wrap to the last item", () -> GameCanvas.menuIndex == 6);
        GameDriver.pressUntil(GameDriver.DOWN, "wrap to the first item", () -> GameCanvas.menuIndex == 0);
    }

    @Test
    public void soundSwitchesOnAndOff() throws Exception {
        GameCanvas g = GameDriver.atMainMenu();
        GameDriver.chooseMenuItem(1);
        GameDriver.waitForScreen(1, 14, 2000);
        // UP switches sound on and DOWN switches it off; the waits allow the first player, the
        // menu theme, to change state some time after the key.
        GameDriver.pressUntil(GameDriver.UP, "sound on", () -> g.isSoundOn());
        GameDriver.waitFor("menu theme playing", 3000, () -> g.sounds[0].getState() == Player.STARTED);
        GameDriver.pressUntil(GameDriver.DOWN, "sound off", () -> !g.isSoundOn());
        GameDriver.waitFor("menu theme stopped", 3000, () -> g.sounds[0].getState() != Player.STARTED);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void helpAndStoryLoadScrollAndGoBack() {
        GameCanvas g = GameDriver.atMainMenu();
        // Each pair is a menu code (2 for help, 3 for story) and the expected start of the first
        // wrapped line.
        String[][] firstLines = {{"2", "\u64cd\u4f5c\u8bf4\u660e"}, {"3", "\u516c\u5143"}};
        for (String[] item : firstLines) {
            GameDriver.chooseMenuItem(Integer.parseInt(item[0]));
            GameDriver.waitForText(g, item[1], 2000);
            // lineIndex passing 1 with no key pressed shows that the text scrolls by itself, hence
            // the long wait.
            GameDriver.waitFor("text scrolls", 15000, () -> g.lineIndex > 1);
            GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
            // Going back to the menu must release the wrapped lines.
            assertEquals(null, g.textLines);
        }
    }

    @Test
    public void contactOpensAndGoesBack() {
        GameCanvas g = GameDriver.atMainMenu();
        GameDriver.chooseMenuItem(9);
        GameDriver.waitForScreen(1, 20, 2000);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void levelSelectMovesAcrossChaptersAndStopsAtTheEnds() {
        GameCanvas g = GameDriver.atMainMenu();
        GameDriver.chooseMenuItem(0);
        GameDriver.waitForScreen(1, 13, 2000);
        assertEquals(0, GameCanvas.chapter);
        // Chapters run from 0 to 4, and each RIGHT must move exactly one chapter.
        for (int c = 1; c <= 4; c++) {
            final int want = c;
            GameDriver.pressUntil(GameDriver.RIGHT, "chapter " + c, () -> GameCanvas.chapter == want);
        }
        // A RIGHT at chapter 4 must not wrap around; the pause gives the press time to be handled
        // before the check. LEFT at chapter 0 is checked the same way below.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.sleep(500);
        assertEquals(4, GameCanvas.chapter);
        for (int c = 3; c >= 0; c--) {
            final int want = c;
            GameDriver.pressUntil(GameDriver.LEFT, "chapter " + c, () -> GameCanvas.chapter == want);
        }
        GameDriver.press(GameDriver.LEFT);
        GameDriver.sleep(500);
        assertEquals(0, GameCanvas.chapter);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void buyingALifeIsRefusedAndPlayStaysLocked() {
        GameCanvas g = GameDriver.atMainMenu();
        GameDriver.chooseMenuItem(0);
        GameDriver.waitForScreen(1, 13, 2000);
        // With nothing bought, left soft on level select opens the purchase prompt (subState 30),
        // and right soft cancels straight back to the menu.
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "purchase prompt", () -> g.subState == 30);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "cancel goes back", () -> g.subState == 12);

        GameDriver.chooseMenuItem(0);
        GameDriver.waitForScreen(1, 13, 2000);
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "purchase prompt", () -> g.subState == 30);
        // Confirming sends the request (subState 31). Without the paid answer that PlayTest
        // installs, the refusal shows when dialogLines becomes the purchaseLines array itself,
        // which is compared by reference.
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "request sent", () -> g.subState == 31);
        GameDriver.waitFor("refusal", 5000, () -> g.dialogLines == GameResources.purchaseLines);
        assertFalse(GameCanvas.purchased);
        // Acknowledging the refusal returns to the menu in state 1 with purchased still false, so
        // play stays locked.
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "back to the menu", () -> g.subState == 12);
        assertEquals(1, g.state);
        assertFalse(GameCanvas.purchased);
    }

    @Test
    public void rankingShowsStoredRecordsAndTheRankReachedByTheBest() throws Exception {
        final GameCanvas g = GameDriver.atMainMenu();
        // Writes the records straight into the "RS" store and reloads them, so the ranking shows
        // these values and not whatever earlier tests saved.
        GameDriver.storeRecords("320", "7", "1600");
        g.loadRecords();
        GameDriver.chooseMenuItem(4);
        GameDriver.waitForScreen(1, 17, 2000);
        assertEquals(320, GameCanvas.savedScore);
        assertEquals(7, GameCanvas.savedStreak);
        assertEquals(1600, GameCanvas.bestRecord);
        // best score -> rank drawn: one rank per unlock score reached, 3 for none
        int[][] ranks = {{1600, 1}, {0, 3}, {800, 0}, {799, 3}, {2500, 2}};
        for (final int[] r : ranks) {
            // rankIndex follows bestRecord while the ranking is open. The pairs bracket the
            // thresholds: 799 gives 3 while 800 gives 0, 1600 gives 1 and 2500 gives 2.
            GameCanvas.bestRecord = r[0];
            GameDriver.waitFor("rank for " + r[0], 2000, () -> g.rankIndex == r[1]);
        }
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void keyQueueKeepsOrderDropsWhenFullAndWraps() {
        final GameCanvas g = GameDriver.atMainMenu();
        GameDriver.chooseMenuItem(0);
        GameDriver.waitForScreen(1, 13, 2000);
        // The purchase prompt reads only the soft-key flags, so the queue is left to this test.
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "purchase prompt", () -> g.subState == 30);
        // Empties the queue so that the keys queued below are its only entries.
        g.clearKeys();
        // Queues seventeen keys into sixteen places. Codes 1 to 16 must come out in order, with
        // even codes marked as pressed, and the 17th must be dropped rather than written over the
        // oldest.
        for (int k = 1; k <= 17; k++) {
            g.queueKey(k, k % 2 == 0);
        }
        for (int k = 1; k <= 16; k++) {
            assertTrue(g.hasInput());
            assertEquals(k, g.currentKeyCode());
            assertEquals(k % 2 == 0, g.currentKeyPressed());
            g.consumeKey();
        }
        assertFalse("the 17th key was dropped", g.hasInput());
        // A consume on the empty queue must leave it usable for the keys that follow.
        g.consumeKey();
        // Ten more keys after sixteen were consumed carry the positions past the end of the
        // storage, so reading 20 to 29 in order shows that the indices wrap.
        for (int k = 20; k < 30; k++) {
            g.queueKey(k, true);
        }
        for (int k = 20; k < 30; k++) {
            assertEquals(k, g.currentKeyCode());
            g.consumeKey();
        }
        assertFalse(g.hasInput());
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void readTextLineSkipsEarlierGroupsAndCountsReplyPages() {
        GameCanvas g = GameDriver.atMainMenu();
        String[] all = new String[15];
        // Reads /hr_game directly for the expected strings: an int group count (5), five group
        // sizes, then fifteen modified-UTF-8 strings.
        java.io.DataInputStream in = new java.io.DataInputStream(getClass().getResourceAsStream("/hr_game"));
        try {
            assertEquals(5, in.readInt());
            for (int i = 0; i < 5; i++) {
                in.readInt();
            }
            for (int i = 0; i < all.length; i++) {
                all[i] = in.readUTF();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // group sizes 3, 3, 4, 4, 1: chapter 2's line 3 is string 3 + 3 + 3
        assertEquals(all[9], g.readTextLine("/hr_game", 2, 3, -1));
        assertEquals(4, g.pageCount);
        assertEquals(all[14], g.readTextLine("/hr_game", 4, 0, 1));
        assertEquals("left-side reads keep the page count", 4, g.pageCount);
        assertEquals(all[1], g.readTextLine("/hr_game", 0, 1, -1));
        assertEquals(3, g.pageCount);
    }
}
