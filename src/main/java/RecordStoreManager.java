/*
 * Wraps one MIDP record store, opened by name, so callers can read and write records by 1-based
 * id. Saving either overwrites an existing id or appends a new record. The read and write methods
 * check the shared store field first, so openStore must run before them and closeStore releases
 * the store.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {

    public final void openStore(String recordName) throws Exception {
        // Closing the previous store first means only one store is held at a time.
        if (recordStore != null) {
            recordStore.closeRecordStore();
        }
        recordStore = RecordStore.openRecordStore(recordName, true);
    }

    public final void closeStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            // Clearing the field makes the other methods treat the store as closed.
            recordStore = null;
        } catch (Exception e) {
        }
    }

    public final boolean isValidRecord(int recordId) throws Exception {
        if (recordStore == null) {
            return false;
        }
        // Assumes ids run from 1 to the record count; with 3 records, id 3 is valid and id 4 is
        // not.
        return recordId > 0 && recordId <= recordStore.getNumRecords();
    }

    public final void saveRecord(int recordId, byte data[]) throws Exception {
        saveRecordRange(recordId, data, 0, data.length);
    }

    public final void saveRecordRange(int recordId, byte data[], int offset, int length) throws Exception {
        if (isValidRecord(recordId)) {
            setRecord(recordId, data, offset, length);
        } else {
            // When the id is invalid, the data is appended instead and may get a different id.
            addRecordRange(data, offset, length);
        }
    }

    public final int addRecord(byte data[]) throws Exception {
        return addRecordRange(data, 0, data.length);
    }

    public final int addRecordRange(byte data[], int offset, int length) throws Exception {
        if (recordStore == null) {
            return -1;
        }
        int count = recordStore.getNumRecords();
        if (count < 0) {
            count = 0;
        }
        recordStore.addRecord(data, offset, length);
        // The id returned is the old count plus one, so 3 records give 4.
        return count + 1;
    }

    public final boolean setRecord(int recordId, byte data[], int offset, int length) throws Exception {
        if (recordStore == null || recordId <= 0 || data == null) {
            return false;
        }
        recordStore.setRecord(recordId, data, offset, length);
        return true;
    }

    public final byte[] getRecord(int recordId) throws Exception {
        if (isValidRecord(recordId)) {
            return recordStore.getRecord(recordId);
        }
        return null;
    }

    public final String getRecordString(int recordId) throws Exception {
        if (getRecord(recordId) == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        return new String(getRecord(recordId));
    }
    private RecordStore recordStore;
}
