import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts GameMidlet in MicroEmulator's headless mode (once per test JVM, as the phone starts it),
 * sends the phone's key codes to the running GameCanvas and polls what the game holds.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    /** Every line the game printed, for checks that no error was logged. */
    public static final List<String> log = new ArrayList<String>();
    /** Every distinct (state, subState) pair seen since start, in order. */
    public static final List<String> screens = new ArrayList<String>();

    private GameDriver() {
    }

    public interface Condition {
        boolean holds();
    }

    public static synchronized GameCanvas start() {
        if (GameMidlet.view == null) {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new ByteArrayOutputStream() {
                public synchronized void flush() {
                    String text = toString();
                    reset();
                    out.print(text);
                    synchronized (log) {
                        for (String line : text.split("\n")) {
                            if (line.trim().length() > 0) {
                                log.add(line);
                            }
                        }
                    }
                }
            }, true));
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "GameMidlet"});
            Thread watcher = new Thread() {
                public void run() {
                    String last = "";
                    while (true) {
                        GameCanvas g = GameMidlet.view;
                        if (g != null) {
                            String now = g.state + "/" + g.subState;
                            if (!now.equals(last)) {
                                synchronized (screens) {
                                    screens.add(now);
                                }
                                last = now;
                            }
                        }
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            watcher.setDaemon(true);
            watcher.start();
        }
        waitFor("the MIDlet's canvas", 10000, new Condition() {
            public boolean holds() {
                return GameMidlet.view != null;
            }
        });
        return GameMidlet.view;
    }

    public static GameCanvas game() {
        return GameMidlet.view;
    }

    public static void waitFor(String what, long millis, Condition c) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** The text is wrapped on the paint thread, so its first line may still be empty when the array appears. */
    public static void waitForText(GameCanvas g, String firstLineStart, long millis) {
        waitFor("text starting " + firstLineStart, millis, () -> {
            String[] lines = g.textLines;
            return lines != null && lines.length > 0 && lines[0] != null && lines[0].startsWith(firstLineStart);
        });
    }

    /** Writes the three records the game keeps in "RS": score, hit count and best session. */
    public static void storeRecords(String score, String hits, String best) throws Exception {
        SaveStore store = new SaveStore();
        store.openStore("RS");
        store.writeRecord(1, score.getBytes());
        store.writeRecord(2, hits.getBytes());
        store.writeRecord(3, best.getBytes());
        store.closeStore();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds the key for a moment, as a thumb does, so screens that poll key flags see it. */
    public static void press(int key) {
        game().keyPressed(key);
        sleep(80);
        game().keyReleased(key);
    }

    /** Presses the key until the condition holds, for screens that drop keys while busy. */
    public static void pressUntil(int key, String what, final Condition c) {
        for (int i = 0; i < 20 && !c.holds(); i++) {
            press(key);
            long end = System.currentTimeMillis() + 600;
            while (!c.holds() && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
        waitFor(what, 100, c);
    }

    public static void waitForScreen(final int state, final int subState, long millis) {
        waitFor("screen " + state + "/" + subState, millis, new Condition() {
            public boolean holds() {
                return game().state == state && game().subState == subState;
            }
        });
    }

    /** Starts the game if needed and waits for the main menu. */
    public static GameCanvas atMainMenu() {
        start();
        waitForScreen(1, 12, 20000);
        return game();
    }

    /** Right soft until the main menu (or the in-game menu) shows, from wherever a test ended. */
    public static void backToMenu() {
        for (int i = 0; i < 100 && !(game().state == 1 && game().subState == 12); i++) {
            press(RIGHT_SOFT);
            sleep(200);
        }
    }

    /** From the main menu, moves the cursor to the item with this code and selects it. */
    public static void chooseMenuItem(int code) {
        final GameCanvas g = game();
        int target = -1;
        for (int i = 0; i < GameCanvas.menuItems.length; i++) {
            if (GameCanvas.menuItems[i] == code) {
                target = i;
            }
        }
        assertTrue("menu has item " + code, target >= 0);
        final int t = target;
        while (GameCanvas.menuIndex != t) {
            final int before = GameCanvas.menuIndex;
            pressUntil(DOWN, "cursor move", new Condition() {
                public boolean holds() {
                    return GameCanvas.menuIndex != before;
                }
            });
        }
        pressUntil(LEFT_SOFT, "item " + code + " opens", new Condition() {
            public boolean holds() {
                return g.subState != 12 || g.state != 1;
            }
        });
    }

    /** Fails when the game's own code logged a line with "err" in it. */
    public static void assertNoErrors() {
        List<String> found = errors();
        if (!found.isEmpty()) {
            fail(found.size() + " error lines, first: " + found.subList(0, Math.min(3, found.size())));
        }
    }

    public static List<String> errors() {
        List<String> found = new ArrayList<String>();
        synchronized (log) {
            for (String line : log) {
                if (line.toLowerCase().contains("err")) {
                    found.add(line);
                }
            }
        }
        return found;
    }
}
