/*
 * Plays chapters in the running MIDlet. startChapter walks level select to a chapter and, when no
 * life is bought, puts in a GameResources whose purchase answer of 0 counts as paid; play then
 * skips the talk before the level and waits out the talk inside it. The tests then set the
 * canvas's static fields directly (the player sprite, enemies, scroll, records, bullets) to reach
 * level ends, deaths and hits without real play, and watch the game thread react. After each test,
 * backToMenu presses right soft until the main menu shows, then the error check runs, so the next
 * test starts from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs behind the purchase. Only this test makes the billing answer "paid", with a
 * GameResources of its own handed to the canvas before the purchase is asked for.
 */
public class PlayTest {

    @After
    public void noErrorsLogged() {
        // Comes before the error check because a test may end in the middle of a level, and the
        // next test's atMainMenu waits for the main menu.
        GameDriver.backToMenu();
        GameDriver.assertNoErrors();
    }

    /** From the main menu: level select, move to the chapter, buy if needed, and wait for the talk. */
    static GameCanvas startChapter(final int chapter) {
        final GameCanvas g = GameDriver.atMainMenu();
        GameDriver.chooseMenuItem(0);
        GameDriver.waitForScreen(1, 13, 2000);
        // Steps one chapter at a time toward the target and waits for each change, since the
        // screen may drop keys while busy.
        while (GameCanvas.chapter != chapter) {
            final int before = GameCanvas.chapter;
            GameDriver.pressUntil(before < chapter ? GameDriver.RIGHT : GameDriver.LEFT, "next chapter",
                    () -> GameCanvas.chapter != before);
        }
        // purchased is static and may still be true from an earlier test; in that case left soft
        // goes straight on to the talk.
        if (!GameCanvas.purchased) {
            // Must be in place before the prompt is confirmed so that the request gets this
            // answer.
            g.smsHelper = new GameResources() {
                public byte fetchPurchaseResult(byte type) {
                    return 0;
                }
            };
            GameDriver.pressUntil(GameDriver.LEFT_SOFT, "purchase prompt", () -> g.subState == 30);
            // The purchase counts as done once purchased is true and a dialog is up; the next left
            // soft dismisses it and starts the talk in state 2, subState 21.
            GameDriver.pressUntil(GameDriver.LEFT_SOFT, "paid", () -> GameCanvas.purchased && g.dialogLines != null);
        }
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "talk before the level", () -> g.state == 2);
        GameDriver.waitForScreen(2, 21, 1000);
        return g;
    }

    /** Skips the talk and waits until play runs with the in-level talk over. */
    static GameCanvas play(int chapter) {
        final GameCanvas g = startChapter(chapter);
        // Left soft skips the talk; subState 23 is play, reached once loading ends.
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "loading", () -> g.subState != 21);
        GameDriver.waitForScreen(2, 23, 20000);
        GameDriver.waitFor("in-level talk", 5000, () -> g.dialogueActive);
        GameDriver.waitFor("in-level talk to end", 20000, () -> !g.dialogueActive);
        GameDriver.sleep(500); // the game pauses for five frames after the talk
        return g;
    }

    /** Puts the player at the level's end with every enemy gone, as if all were shot. */
    static void reachLevelEnd(GameCanvas g) {
        // Width of the current sub-level in world pixels.
        int width = g.levelWidth[GameCanvas.chapter][GameCanvas.subLevel];
        // Zero hp and active on every enemy, so none is left when the game checks for the level's
        // end.
        for (Sprite s : GameCanvas.enemySprites) {
            if (s != null) {
                s.hp = 0;
                s.active = 0;
            }
        }
        // scrollX is negative once the view has moved right. For example, a width of 1000 on a 240
        // px screen gives -760, which puts the view's right edge on the level's end. The player
        // goes 40 px into that last screen, and hp 1000 keeps it alive.
        GameCanvas.scrollX = -(width - GameCanvas.screenWidth);
        GameCanvas.focusSprite.x = width - GameCanvas.screenWidth + 40;
        GameCanvas.focusSprite.hp = 1000;
    }

    @Test
    public void paidPlayTalksLoadsMovesFiresAndScores() {
        final GameCanvas g = startChapter(0);
        assertEquals(g.readTextLine("/hd_menu", 0, 0, 1), g.leftDialogue);
        GameDriver.waitFor("the reply in the talk", 10000, () -> g.rightDialogue != null);
        // Key code 53 skips the talk, as left soft does in play.
        GameDriver.pressUntil(53, "talk skipped", () -> g.subState != 21);
        GameDriver.waitForScreen(2, 23, 20000);
        GameDriver.waitFor("in-level talk", 5000, () -> g.dialogueActive);
        GameDriver.waitFor("in-level talk to end", 20000, () -> !g.dialogueActive);

        final int y = GameCanvas.focusSprite.y;
        // The key is held rather than pressed, so the game sees it down across frames until the
        // player has risen more than 10 px.
        g.keyPressed(GameDriver.UP);
        GameDriver.waitFor("the player moves up", 3000, () -> GameCanvas.focusSprite.y < y - 10);
        g.keyReleased(GameDriver.UP);
        // Tail counts shots ever added to the ring; passing it by more than one with no fire key
        // pressed shows that the player keeps firing.
        final int shots = g.playerBulletTail;
        GameDriver.waitFor("the player fires", 3000, () -> g.playerBulletTail > shots + 1);
        // A hit must raise both the score and the session record.
        GameDriver.waitFor("a hit scores", 30000, () -> GameCanvas.score > 0 && GameCanvas.sessionRecord > 0);
    }

    @Test
    public void rightSoftOpensTheInGameMenuAndResumeReturnsToTheSamePlace() {
        final GameCanvas g = play(0);
        // Waits until the view has scrolled more than 20 px, so a restore to 0 can be told apart
        // from the right place.
        GameDriver.waitFor("scrolling", 5000, () -> GameCanvas.scrollX < -20);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "in-game menu", () -> g.state == 1);
        GameDriver.waitForScreen(1, 12, 1000);
        // The in-game menu puts code 8 first, where the main menu has 0.
        assertEquals(8, GameCanvas.menuItems[0]);
        // savedScrollX keeps the place the game held when the menu opened.
        int scroll = GameCanvas.savedScrollX;
        int x = GameCanvas.focusSprite.x;
        assertTrue(scroll < -20);
        GameDriver.sleep(500);
        int speed = GameCanvas.scrollSpeed;
        GameCanvas.scrollSpeed = 0; // the view holds still after resume, so the place compares exactly
        try {
            // Zeroing both scroll and player position shows that resume writes them back from the
            // saved values.
            GameCanvas.scrollX = 0;
            GameCanvas.focusSprite.x = 0;
            GameDriver.pressUntil(GameDriver.LEFT_SOFT, "resume to play", () -> g.state == 2 && g.subState == 23);
            // The scroll must come back exactly and the player within 30 px.
            assertEquals(scroll, GameCanvas.scrollX);
            assertTrue(Math.abs(GameCanvas.focusSprite.x - x) < 30);
        } finally {
            // scrollSpeed is static, so it is put back even when a check fails, and later tests
            // still scroll.
            GameCanvas.scrollSpeed = speed;
        }
    }

    @Test
    public void noHpMeansGameOverAndTheMenuOffersANewLife() {
        final GameCanvas g = play(0);
        // Zero hp ends play, and game over also spends the bought life, so purchased turns false.
        GameCanvas.focusSprite.hp = 0;
        GameDriver.waitFor("game over with the bought life spent", 3000,
                () -> GameCanvas.gameOver && !GameCanvas.purchased);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "in-game menu", () -> g.state == 1);
        // After game over, the in-game menu's first item is code 7, which asks to buy a new life
        // before play continues.
        assertEquals(7, GameCanvas.menuItems[0]);
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "continue asks to buy a life", () -> g.subState == 30);
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "paid", () -> GameCanvas.purchased && g.dialogLines != null);
        GameDriver.pressUntil(GameDriver.LEFT_SOFT, "a new life's talk", () -> g.state == 2 && g.subState == 21);
        assertFalse(GameCanvas.gameOver);
    }

    @Test
    public void finishedSubLevelsLeadToTheNextChapter() {
        final GameCanvas g = play(1);
        // Chapter 1 has three sub-levels. The first two ends move subLevel on within chapter 1
        // with play back at subState 23, and the third moves to chapter 2, sub-level 0, at its
        // talk (2/21).
        for (int sub = 1; sub <= 2; sub++) {
            final int next = sub;
            reachLevelEnd(g);
            GameDriver.waitFor("sub-level " + sub, 30000, () -> GameCanvas.subLevel == next && !g.dialogueActive);
            assertEquals(1, GameCanvas.chapter);
            assertEquals(23, g.subState);
        }
        reachLevelEnd(g);
        GameDriver.waitFor("next chapter", 30000, () -> GameCanvas.chapter == 2);
        assertEquals(0, GameCanvas.subLevel);
        GameDriver.waitForScreen(2, 21, 1000);
        final String talk = g.readTextLine("/hd_menu", 2, 0, 1); // read after the screen is set
        GameDriver.waitFor("the next chapter's talk", 1000, () -> talk.equals(g.leftDialogue));
    }

    @Test
    public void chapterZeroEndsWithSuppliesThatLeadToChapterOneOnceAllAreTaken() {
        final GameCanvas g = play(0);
        // Chapter 0's second sub-level ends with supplies placed instead of a move to the next
        // chapter.
        reachLevelEnd(g);
        GameDriver.waitFor("sub-level 1", 30000, () -> GameCanvas.subLevel == 1 && !g.dialogueActive);
        reachLevelEnd(g);
        // The test uses each baoWuList row as x at 0, y at 1, a nonzero value at 2 once placed
        // (the last row, so all are placed) and 1 at 5 once taken.
        GameDriver.waitFor("supplies placed", 30000, () -> {
            int[][] placed = g.baoWuList;
            return g.finishedLevel && placed != null && placed[placed.length - 1][2] != 0;
        });
        int[][] items = g.baoWuList;
        assertTrue(items.length >= 5);
        final int[] sunk = items[0];
        // A supply put 5 px above the screen's bottom must be moved back to at least 20 px above
        // it and stay left of the right edge.
        sunk[1] = GameCanvas.screenHeight - 5;
        GameDriver.waitFor("supplies drift", 2000, () -> sunk[1] != GameCanvas.screenHeight - 5);
        assertTrue("a supply at the bottom is held on screen",
                sunk[1] <= GameCanvas.screenHeight - 20 && sunk[0] < GameCanvas.screenWidth);
        // The player is moved onto the supply on every poll, since supplies drift; the chapter
        // must stay 0 until the last one is taken.
        for (final int[] item : items) {
            assertEquals(0, GameCanvas.chapter);
            GameDriver.waitFor("supply taken", 3000, () -> {
                GameCanvas.focusSprite.x = item[0] - GameCanvas.scrollX;
                GameCanvas.focusSprite.y = item[1];
                return item[5] == 1;
            });
        }
        GameDriver.waitFor("chapter 1", 3000, () -> GameCanvas.chapter == 1);
        GameDriver.waitForScreen(2, 21, 1000);
        assertEquals(0, GameCanvas.subLevel);
    }

    @Test
    public void lastChapterShowsTheFinishScreenTheEndingAndThenTheRanking() {
        // Chapter 4 is the last: one level end shows the finish screen with its image, then the
        // ending text at 2/24, then the ranking at 1/17, all without keys.
        final GameCanvas g = play(4);
        reachLevelEnd(g);
        GameDriver.waitFor("finish screen", 30000, () -> g.showDetail);
        assertNotNull(g.finishImage1);
        GameDriver.waitForScreen(2, 24, 30000);
        GameDriver.waitForText(g, "\u6df1\u6d77", 5000);
        GameDriver.waitForScreen(1, 17, 30000);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void aSessionThatBeatsTheBestIsSavedAndReadBackAtStart() throws Exception {
        final GameCanvas g = play(0);
        // Holding hp at 100 or more on each poll keeps the player alive while hits raise
        // sessionRecord past the best from the start, which can take long.
        final int best = GameCanvas.bestRecord;
        GameDriver.waitFor("hits beat the best", 90000, () -> {
            GameCanvas.focusSprite.hp = Math.max(GameCanvas.focusSprite.hp, 100); // stay alive to keep scoring
            return GameCanvas.sessionRecord > best;
        });
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "in-game menu", () -> g.state == 1);
        int session = GameCanvas.sessionRecord;
        // Opening the ranking (code 4) must have saved the session, as decimal text in record 3.
        GameDriver.chooseMenuItem(4);
        GameDriver.waitForScreen(1, 17, 2000);
        SaveStore store = new SaveStore();
        store.openStore("RS");
        assertEquals("" + session, store.readString(3));
        store.closeStore();

        // Clearing bestRecord before loadRecords shows that the value comes back from the store.
        GameCanvas.bestRecord = 0;
        g.loadRecords();
        assertEquals(session, GameCanvas.bestRecord);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, "back to the menu", () -> g.subState == 12);
    }

    @Test
    public void bulletRingsRetireShotsAndNeverHoldMoreThanTheirSlots() {
        final GameCanvas g = play(0);
        // The rings have 16 player and 12 enemy slots. Head and tail are counters whose slot is
        // taken modulo the ring length, so tail minus head is the number in flight, and a negative
        // enemy head means an empty ring.
        assertEquals(16, g.playerBullets.length);
        assertEquals(12, g.enemyBullets.length);
        int firstHead = g.playerBulletHead;
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            int inFlight = g.playerBulletTail - g.playerBulletHead;
            assertTrue("player bullets in flight: " + inFlight, inFlight >= 0 && inFlight <= 16);
            int enemyHead = g.enemyBulletHead;
            if (enemyHead >= 0) {
                int enemy = g.enemyBulletTail - enemyHead;
                assertTrue("enemy bullets in flight: " + enemy, enemy >= 0 && enemy <= 12);
            }
            GameDriver.sleep(5);
        }
        // The head moving by more than 3 within four seconds shows that finished shots leave the
        // ring.
        assertTrue("finished shots are retired", g.playerBulletHead > firstHead + 3);
    }

    @Test
    public void aidIsRefusedInChapterZeroAndOnceUsedUp() {
        final GameCanvas g = play(0);
        // -1 means no aid asked for yet. In chapter 0 the aid key (code 42) is refused, and both
        // counts become -2.
        assertEquals(-1, g.supplyAids);
        assertEquals(-1, g.medkitAids);
        GameDriver.pressUntil(42, "chapter 0 refuses", () -> g.supplyAids == -2);
        assertEquals(-2, g.medkitAids);
        GameDriver.backToMenu();

        // play returns the same canvas, so g still applies after the restart in chapter 1.
        play(1);
        // Zero counts make the next request find the aid used up: both become -2, and the first
        // message line is the used-up text.
        g.supplyAids = 0;
        g.medkitAids = 0;
        GameDriver.pressUntil(42, "aid used up", () -> g.supplyAids == -2);
        assertEquals("\u5feb\u901f\u63f4\u52a9\u5df2\u7ecf\u8017\u5c3d,", g.aidMessage[0]);
        assertEquals(-2, g.medkitAids);
        GameDriver.waitFor("the aid to end", 5000, () -> !g.aidActive);
        // Each further refused request lowers supplyAids by one, to -3, -4 and then -5; one more
        // press after that must change nothing.
        for (int left = -3; left >= -5; left--) {
            final int want = left;
            GameDriver.pressUntil(42, "refused again", () -> g.supplyAids == want);
            GameDriver.press(42); // released while the aid shows, so nothing is kept for later
            GameDriver.waitFor("the aid to end", 5000, () -> !g.aidActive);
            GameDriver.sleep(500);
            assertEquals(want, g.supplyAids);
        }
        GameDriver.press(42);
        GameDriver.sleep(500);
        assertEquals("no more requests once both are below -4", -5, g.supplyAids);
        assertEquals(-5, g.medkitAids);
    }

    @Test
    public void anEnemyShotFliesItsRangeThenEnds() {
        final GameCanvas g = play(0);
        for (Sprite e : GameCanvas.enemySprites) {
            if (e != null) {
                e.active = 0; // no enemy fires while the shot is watched
            }
        }
        GameCanvas.focusSprite.hp = 1000;
        // a dolphin's shot (type 5: 8 px a frame for 90 px), flying left above the player
        int slot = g.enemyBulletTail % g.enemyBullets.length;
        // The next free slot is tail modulo the ring length, and resetBullet clears whatever the
        // slot held before.
        final Bullet shot = g.enemyBullets[slot];
        g.scene.resetBullet(shot);
        shot.type = 5;
        shot.kind = 5;
        shot.dir = g.scene.dirLeft;
        shot.speed = 8;
        shot.range = 90;
        shot.width = 10;
        shot.height = 8;
        shot.y = GameData.topLimits[0] + 20;
        // scrollX is negative, so this world x puts the shot 10 px inside the view's right edge.
        shot.x = GameCanvas.screenWidth - 10 - GameCanvas.scrollX;
        int start = shot.x;
        // A negative head marks an empty ring, so it must point at the new slot before tail grows
        // to cover it.
        if (g.enemyBulletHead < 0) {
            g.enemyBulletHead = g.enemyBulletTail;
        }
        g.enemyBulletTail++;
        GameDriver.waitFor("the shot to end", 5000, () -> shot.done);
        // At 8 px a frame the shot needs 12 steps, 96 px, to pass 90, which is why up to 100 px is
        // allowed.
        assertTrue("flew " + (start - shot.x) + " px", start - shot.x >= 90 && start - shot.x <= 100);
    }

    @Test
    public void aRisingShooterStopsAtItsFrameHeight() throws Exception {
        GameCanvas g = GameDriver.atMainMenu();
        Sprite shooter = new Sprite();
        shooter.frameCols = 1;
        shooter.frameHeight = 30;
        shooter.speedY = 8; // steps of 8, 8 and 8, then the 6 px left
        shooter.maxTicks = 2;
        shooter.tick = 2;
        shooter.y = 200;
        Sprite far = new Sprite();
        far.x = -500;
        // The method is not accessible from the test, so it is looked up and opened by reflection.
        Method update = GameScene.class.getDeclaredMethod("updateShooterSprite", Sprite[].class, Sprite.class,
                int.class, int.class);
        update.setAccessible(true);
        // Calls keep going while tick stays at maxTicks, up to 10 frames. The sprite far away at x
        // -500 takes no part in the move.
        for (int frame = 0; frame < 10 && shooter.tick == shooter.maxTicks; frame++) {
            update.invoke(g.scene, new Sprite[] {shooter}, far, 7, 0);
        }
        // Rising from 200 by the frame height of 30 must stop at 170, not at 168 after four full
        // steps.
        assertEquals(170, shooter.y);
    }

    @Test
    public void aShotHitsAnEnemyItCrossesAboveTheEnemysMiddle() {
        final GameCanvas g = play(0);
        for (Sprite e : GameCanvas.enemySprites) {
            if (e != null) {
                e.active = 0;
                e.hp = 0;
            }
        }
        GameCanvas.focusSprite.hp = 1000;
        GameDriver.waitFor("a shot in flight", 3000, () -> g.playerBulletTail > g.playerBulletHead + 1);
        Bullet b = g.playerBullets[(g.playerBulletTail - 1) % g.playerBullets.length];
        // The height of the shots' line is the middle of the newest shot.
        int lineY = b.y + b.height / 2;
        // a mine that holds still (tier 4), 200 px ahead, its middle 5 px below the shots' line
        final Sprite mine = GameCanvas.enemySprites[g.firstSpriteIndex];
        mine.kind = 3;
        mine.tier = 4;
        mine.frameCols = 1;
        mine.frameRows = 1;
        mine.frameCol = 0;
        mine.frameRow = 0;
        mine.frameWidth = 20;
        mine.frameHeight = 20;
        // With a frame height of 20 the mine's middle is 10 px below its top, so this y puts the
        // middle 5 px below the shots' line.
        mine.y = lineY + 5 - 10;
        mine.x = GameCanvas.focusSprite.x + 200;
        mine.hp = 20;
        mine.active = 1;
        // hp falling below 20 shows that the shot hit.
        GameDriver.waitFor("the shot to hit", 5000, () -> mine.hp < 20);
    }
}
