/*
 * Checks that pound (35) during play, after two hits, returns to the title menu and saves 2 as
 * bestScore. It also checks that 2 is the one record in the BestScore store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PoundTest {

    @Test
    public void poundDuringPlaySavesTheBestScoreAndGoesBackToTheMenu() throws Exception {
        GameScreen s = Phone.title();
        Phone.playStepwise();
        Phone.hit(0);
        Phone.hit(1);
        s.keyPressed(35);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);
        assertEquals(2, s.bestScore);
        assertEquals("[2]", Phone.stored());
    }
}
