import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PoundTest {

    @Test
    public void poundDuringPlaySavesTheBestScoreAndGoesBackToTheMenu() throws Exception {
        GameScreen s = Phone.title();
        Phone.playStepwise();
        for (int i = 0; i < 2; i++) {
            Phone.aim(i, "greenZone", Phone.zones().charAt(1));
            Phone.frame();
        }
        s.keyPressed(35);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);
        assertEquals(2, s.score);
        s.model.open("BestScore");
        assertEquals("[2]", s.model.readAll().toString());
        s.model.close();
    }
}
