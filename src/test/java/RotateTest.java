/*
 * Checks turning the block with keys and touches. right and left give the expected zone colours,
 * read top left, top right, bottom right, bottom left. Turning right moves the last colour to the
 * front, and turning left moves the first colour to the end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RotateTest {

    private static String right(String z) {
        return z.charAt(3) + z.substring(0, 3);
    }

    private static String left(String z) {
        return z.substring(1) + z.charAt(0);
    }

    @BeforeClass
    public static void play() throws Exception {
        Phone.title();
        Phone.playStepwise();
    }

    @Test
    public void sixRightAndATouchOnTheRightHalfTurnRightFourLeftAndTheLeftHalfTurnLeft() throws Exception {
        GameScreen s = Phone.screen;
        // Each row is a key code, or -1 and the x of a touch at y 100. The first three rows (6,
        // RIGHT and a touch at x 200) turn right. The last three (4, LEFT and a touch at x 40)
        // turn left.
        int[][] presses = {{54}, {Phone.RIGHT}, {-1, 200}, {52}, {Phone.LEFT}, {-1, 40}};
        for (int i = 0; i < presses.length; i++) {
            String before = Phone.zones();
            if (presses[i][0] == -1) {
                s.pointerPressed(presses[i][1], 100);
            } else {
                s.keyPressed(presses[i][0]);
            }
            // the picture turns on the next frame, the colours two frames later
            Phone.frames(3);
            assertEquals(i < 3 ? right(before) : left(before), Phone.zones());
        }
    }

    @Test
    public void aPressWhileATurnIsPendingCompletesItFirst() throws Exception {
        GameScreen s = Phone.screen;
        String before = Phone.zones();
        // A second 6 one frame later, before the colours have changed, still adds its own turn,
        // giving two right turns. After that, 4 followed by 6 must cancel out.
        s.keyPressed(54);
        Phone.frame();
        s.keyPressed(54);
        Phone.frames(3);
        assertEquals(right(right(before)), Phone.zones());
        s.keyPressed(52);
        Phone.frame();
        s.keyPressed(54);
        Phone.frames(3);
        assertEquals(right(right(before)), Phone.zones());
    }
}
