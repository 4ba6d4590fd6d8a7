/*
 * Drives the Help and About screens with keys and touches and reads the private scroll position.
 * The last position on Help is the line count minus the visible lines. That value is read after a
 * repaint has laid out the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    private static int scroll() throws Exception {
        return (Integer) Phone.get("scrollpos");
    }

    @Test
    public void eightAndTwoOrTouchesAtTheBottomAndTopScrollAndPoundOrFiveGoBack() throws Exception {
        GameScreen s = Phone.title();
        s.keyPressed(Phone.DOWN);
        s.keyPressed(53);
        assertEquals(GameScreen2.HELP, s.screenState);
        s.serviceRepaints();
        // serviceRepaints just before this line makes the paint happen first, so both counts
        // describe the help text now on screen.
        int last = (Integer) Phone.get("lineCount") - (Integer) Phone.get("visibleLines");
        assertTrue("the help text is longer than the screen", last > 0);

        // The loop gives one more 8 than the lines to scroll, which shows the position stops at
        // last.
        for (int i = 0; i <= last; i++) {
            s.keyPressed(56);
        }
        assertEquals(last, scroll());
        s.keyPressed(50);
        assertEquals(last - 1, scroll());
        // A touch at y 300, near the bottom of the 320-px screen, scrolls down one line; at y 40,
        // near the top, it scrolls up one.
        s.pointerPressed(120, 300);
        assertEquals(last, scroll());
        s.pointerPressed(120, 40);
        s.pointerPressed(120, 40);
        s.keyPressed(Phone.UP);
        // From last, two touches at the top and one UP take off three lines, never going below 0.
        assertEquals(Math.max(0, last - 3), scroll());
        s.keyPressed(56);
        s.keyPressed(35);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);

        // Help was left scrolled down; a touch on About opens it at its first line
        s.pointerPressed(120, 150 + 3 * 27 + 5);
        assertEquals(GameScreen2.ABOUT, s.screenState);
        assertEquals(0, scroll());
        s.serviceRepaints();
        // the about text fits on one page, so there is nothing to scroll
        s.keyPressed(56);
        s.pointerPressed(120, 300);
        assertEquals(0, scroll());
        s.keyPressed(53);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);
    }
}
