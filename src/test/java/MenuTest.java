import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs, each through the running MIDlet from the main menu and back to it.
 */
public class MenuTest {

    @After
    public void noErrorsLogged() {
        assertEquals("[]", GameDriver.errors().toString());
    }

    @Test
    public void startShowsLogosThenLoadingThenSevenItemMenu() {
        GameCanvas g = GameDriver.atMainMenu();
        String seen = GameDriver.screens.toString();
        assertTrue(seen, seen.startsWith("[1/11, 1/3, 1/12"));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 9, 5}, GameCanvas.menuItems);
        assertNotNull(g.uiImages[0]);
    }
}
