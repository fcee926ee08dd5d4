/*
 * Checks that quitting from the main menu saves a session that beats the stored best: the
 * selection is stepped up to the entry valued 5, the left soft key ends the MIDlet, and store "RS"
 * then holds score, hit count and session record as decimal text in records 1 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitSavesABetterSessionAndEndsTheMidlet() throws Exception {
        GameCanvas g = GameDriver.atMainMenu();
        // a session with hits, at a fresh start where nothing has been stored yet
        GameCanvas.score = 240;
        GameCanvas.hitCount = 3;
        GameCanvas.sessionRecord = 12;
        // Loops until the entry with value 5 is selected, so menuItems must contain one; the pause
        // gives the game time to handle each key press.
        while (GameCanvas.menuItems[GameCanvas.menuIndex] != 5) {
            GameDriver.press(GameDriver.UP);
            GameDriver.sleep(100);
        }
        g.keyPressed(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the MIDlet to end", 5000, () -> GameMidlet.instance == null);
        assertNull(GameMidlet.view);
        SaveStore store = new SaveStore();
        store.openStore("RS");
        assertEquals("240", store.readString(1));
        assertEquals("3", store.readString(2));
        assertEquals("12", store.readString(3));
        store.closeStore();
    }
}
