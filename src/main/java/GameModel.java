import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// The record store behind the best score: one store is open at a time.
public class GameModel {

    public RecordStore recordStore;

    // opens the named store, creating it when it is missing
    public void open(String name) {
        try {
            // On failure the error is only printed, and recordStore keeps whatever it held before.
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // every record of the open store as text, in record order
    public Vector readAll() {
        Vector records = new Vector();
        try {
            // Record ids start at 1 and stay below getNextRecordID; ids of deleted records throw
            // InvalidRecordIDException and are skipped.
            for (int id = 1; id < recordStore.getNextRecordID(); id++) {
                try {
                    // new String(byte[]) decodes with the platform's default encoding.
                    records.addElement(new String(recordStore.getRecord(id)));
                } catch (InvalidRecordIDException deleted) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty for an empty store; if reading fails part way, the records read so far are kept.
        return records;
    }

    public void close() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
