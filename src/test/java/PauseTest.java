/*
 * Checks that star (42) and a touch in the bottom-left corner both pause and resume the game. Ball
 * 0 is aimed at blueZone and moved to the top of the screen. Its height then shows whether frames
 * are running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    private static int y;

    /**
     * The first sleep lets any frame already under way finish before y is taken. The ball must
     * then keep that height for 250 ms with no timer.
     */
    private static void standsStill() throws Exception {
        GameScreen s = Phone.screen;
        assertTrue(s.paused);
        assertNull(s.timer);
        Thread.sleep(100);
        y = Phone.ball(0).getY();
        Thread.sleep(250);
        assertEquals(y, Phone.ball(0).getY());
    }

    private static void moves() throws Exception {
        GameScreen s = Phone.screen;
        assertTrue(!s.paused && !s.suspended);
        assertNotNull(s.timer);
        // moves compares against the y saved by the last standsStill, so it must come after one.
        Phone.waitFor(() -> Phone.ball(0).getY() > y, 1000);
    }

    @Test
    public void starOrTheBottomLeftButtonPausesAndResumesTheGame() throws Exception {
        GameScreen s = Phone.title();
        s.keyPressed(53);
        Phone.aim(0, "blueZone", 'B');
        Phone.ball(0).setPosition(Phone.ball(0).getX(), 0);

        s.keyPressed(42);
        standsStill();
        s.keyPressed(42);
        moves();

        s.pointerPressed(10, 300);
        standsStill();
        s.pointerPressed(10, 300);
        moves();
    }
}
