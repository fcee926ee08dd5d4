/*
 * Each test first brings the game to its main menu so record stores can be opened, then checks how
 * the two store wrappers number, read and reject records, how GameCanvas parses score text, and
 * that saveRecords writes only when the session record strictly beats the loaded best.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The phone's record store as the game and RecordStoreManager use it, inside the running MIDlet.
 */
public class StorageTest {

    @Test
    public void recordStoreManagerAddsOverwritesAndReadsRecords() throws Exception {
        GameDriver.atMainMenu();
        RecordStoreManager rms = new RecordStoreManager();
        rms.openStore("manager");
        assertEquals(1, rms.addRecord("first".getBytes()));
        rms.saveRecord(1, "changed".getBytes());
        // Id 7 does not exist in a one-record store, so the record is appended and takes the next
        // id, 2.
        rms.saveRecord(7, "appended".getBytes());
        assertEquals("changed", rms.getRecordString(1));
        assertEquals("appended", rms.getRecordString(2));
        assertNull(rms.getRecord(3));
        assertFalse(rms.isValidRecord(0));
        rms.closeStore();
        // After closing, calls fail without throwing: ids read as invalid and addRecord gives -1.
        assertFalse(rms.isValidRecord(1));
        assertEquals(-1, rms.addRecord("closed".getBytes()));
    }

    @Test
    public void saveStoreAddsUnknownIdsUpdatesKnownOnesAndReadsNullForMissing() throws Exception {
        GameDriver.atMainMenu();
        SaveStore store = new SaveStore();
        // With no store open, adding reports -1 and reading gives null rather than throwing.
        assertEquals(-1, store.addRecord(new byte[1], 0, 1));
        assertNull(store.readRecord(1));
        store.openStore("save");
        // Unknown id 3 is added as a new record, which takes id 1 in the empty store.
        store.writeRecord(3, "a".getBytes());
        assertTrue(store.hasRecord(1));
        assertFalse(store.hasRecord(2));
        store.writeRecord(1, "b".getBytes());
        assertEquals("b", store.readString(1));
        // Offset 1 and length 2 of "xyz" store "yz" under the next id, 2.
        assertEquals(2, store.addRecord("xyz".getBytes(), 1, 2));
        assertArrayEquals("yz".getBytes(), store.readRecord(2));
        assertFalse(store.updateRecord(0, "c".getBytes(), 0, 1));
        assertNull(store.readString(5));
        store.closeStore();
    }

    @Test
    public void parseScoreReadsDecimalTextAndTreatsNothingAsZero() {
        GameCanvas g = GameDriver.atMainMenu();
        assertEquals(0, g.parseScore(null));
        assertEquals(0, g.parseScore(""));
        assertEquals(1500, g.parseScore("1500"));
        try {
            g.parseScore("high");
            assertTrue("non-numeric text throws", false);
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void recordsAreWrittenOnlyWhenTheSessionBeatsTheBest() throws Exception {
        GameCanvas g = GameDriver.atMainMenu();
        // Seeds score 0, hits 0 and a best of 10, which loadRecords reads back as the best to
        // beat.
        GameDriver.storeRecords("0", "0", "10");
        g.loadRecords();
        SaveStore store = new SaveStore();
        GameCanvas.score = 99;
        GameCanvas.sessionRecord = 10;
        // A session record of 10 only ties the best of 10, so nothing is written and record 1
        // stays "0".
        g.saveRecords();
        store.openStore("RS");
        assertEquals("0", store.readString(1));
        store.closeStore();

        GameCanvas.sessionRecord = 11;
        GameCanvas.hitCount = 4;
        // 11 beats 10, so score, hits and session record are all written and bestRecord becomes
        // 11.
        g.saveRecords();
        store.openStore("RS");
        assertEquals("99", store.readString(1));
        assertEquals("4", store.readString(2));
        assertEquals("11", store.readString(3));
        store.closeStore();
        assertEquals(11, GameCanvas.bestRecord);
    }
}
