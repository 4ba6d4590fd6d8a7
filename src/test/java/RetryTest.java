/*
 * Checks how the game-over screen answers 5, a touch on the retry button and pound. Each game is
 * lost with a ball of the wrong colour. Both tests begin stepwise play with 5 from the title menu
 * and end back on it, so they may run in either order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RetryTest {

    /** a ball of the wrong colour ends the game, then six game-over frames pass */
    private static void lose() throws Exception {
        Phone.miss(0);
        assertTrue(Phone.screen.gameOver);
        Phone.frames(5);
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.title();
    }

    @Test
    public void afterAGameOverFiveOrTheRetryButtonPlaysAgainAndPoundGoesBackToTheMenu() throws Exception {
        GameScreen s = Phone.screen;
        Phone.playStepwise();
        Phone.hit(1);
        assertEquals(1, Phone.get("score"));

        lose();
        s.keyPressed(53);
        assertFalse(s.gameOver);
        assertEquals(0, Phone.get("score"));

        lose();
        // (10, 310) is the bottom-left corner of the 240x320 screen, where this touch retries.
        s.pointerPressed(10, 310);
        assertFalse(s.gameOver);
        assertEquals(GameScreen2.GAME, s.screenState);

        lose();
        s.keyPressed(35);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);
    }

    @Test
    public void keysOnTheGameOverScreenWaitForMoreThanFiveFrames() throws Exception {
        GameScreen s = Phone.screen;
        Phone.playStepwise();
        Phone.miss(0);
        s.keyPressed(53);
        s.pointerPressed(10, 310);
        assertTrue(s.gameOver);
        Phone.frames(4);
        // The losing frame and four more make 5. Keys and touches are ignored until the sixth
        // frame has passed.
        assertEquals(5, s.gameOverFrames);
        s.keyPressed(53);
        assertTrue(s.gameOver);
        Phone.frame();
        s.keyPressed(53);
        assertFalse(s.gameOver);
        s.keyPressed(35);
    }
}
