import javax.microedition.rms.RecordStore;

/**
 * Keeps the local top-score record, the text that NameEntryForm builds, as record 1 of its own
 * record store.
 */
public class ScoreStorage {

    static final String STORE_NAME = "topscores";

    // null while nothing is saved
    public static String load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return record == null ? null : new String(record);
        } catch (Exception e) {
            return null;
        }
    }

    public static void save(String record) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] bytes = record.getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error in saving scores=" + e.toString());
        }
    }
}
