import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BestScoreTest {

    private static String stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BestScore", false);
        StringBuilder records = new StringBuilder();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                records.append('[').append(new String(store.getRecord(id))).append(']');
            } catch (Exception deleted) {
            }
        }
        store.closeRecordStore();
        return records.toString();
    }

    /** plays a game that scores the given points and then loses */
    private static void play(int points) throws Exception {
        Phone.playStepwise();
        for (int i = 0; i < points; i++) {
            Phone.aim(0, "blueZone", Phone.zones().charAt(0));
            Phone.frame();
        }
        Phone.aim(1, "blueZone", Phone.zones().charAt(1));
        Phone.frame();
        Phone.frames(6);
        Phone.screen.keyPressed(35);
    }

    @Test
    public void theBestScoreIsKeptAsOneRecordAndLoadedAtStart() throws Exception {
        GameScreen s = Phone.title();
        assertEquals(0, s.score);
        play(3);
        assertEquals("[3]", stored());
        play(1);
        assertEquals("[3]", stored());
        play(4);
        assertEquals("[4]", stored());

        // what the start does: GameScreen2's constructor has the record store loaded
        s.score = 0;
        s.loadResources();
        assertEquals(4, s.score);
    }
}
