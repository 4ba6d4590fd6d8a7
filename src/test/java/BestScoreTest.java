import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BestScoreTest {

    /** plays a game that scores the given points and then loses */
    private static void play(int points) throws Exception {
        Phone.playStepwise();
        for (int i = 0; i < points; i++) {
            Phone.hit(0);
        }
        // A ball on the wrong colour ends the game, and the later frames let the game-over screen
        // take keys, so pound goes back to the menu.
        Phone.miss(1);
        Phone.frames(6);
        Phone.screen.keyPressed(35);
    }

    @Test
    public void theBestScoreIsKeptAsOneRecordAndLoadedAtStart() throws Exception {
        GameScreen s = Phone.title();
        assertEquals(0, s.bestScore);
        play(3);
        assertEquals("[3]", Phone.stored());
        play(1);
        // A lower score leaves the stored record as it is.
        assertEquals("[3]", Phone.stored());
        play(4);
        // A higher score replaces the record instead of adding a second one.
        assertEquals("[4]", Phone.stored());

        // what the start does: GameScreen2's constructor has the record store loaded
        s.bestScore = 0;
        s.loadResources();
        assertEquals(4, s.bestScore);
    }
}
