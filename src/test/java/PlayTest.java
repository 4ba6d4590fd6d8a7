/*
 * Checks one scoring ball and one losing ball in stepwise play. A ball in the top-left colour that
 * lands on blueZone adds a point and is hidden. The same colour landing on greenZone ends the game
 * and leaves the score at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aBallOnTheZoneOfItsColourScoresAndOneOnAnotherColourEndsTheGame() throws Exception {
        GameScreen s = Phone.title();
        Phone.playStepwise();
        char topLeft = Phone.zones().charAt(0);

        Phone.aim(0, "blueZone", topLeft);
        Phone.frame();
        assertEquals(1, Phone.get("score"));
        assertFalse(Phone.ball(0).isVisible());
        assertFalse(s.gameOver);

        Phone.aim(1, "greenZone", topLeft);
        Phone.frame();
        assertTrue(s.gameOver);
        assertEquals(1, Phone.get("score"));
    }
}
