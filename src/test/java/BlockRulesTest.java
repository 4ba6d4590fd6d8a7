/*
 * Checks the block's rules for particular stages, one frame at a time. pass hides and deactivates
 * every ball, then aims ball 0 at blueZone in colour 'B' and moves it to the given height. It
 * returns the zone colours from before the frame. Each test compares those colours with the ones
 * after the frame, read top left, top right, bottom right, bottom left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BlockRulesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.title();
        Phone.playStepwise();
    }

    /** on the given stage, ball 0 passes height y on the next frame */
    private static String pass(int stage, int y) throws Exception {
        // The stage is written straight into the private field, so its rule applies without
        // playing through the earlier stages.
        Phone.set("stage", stage);
        for (int i = 0; i < 4; i++) {
            // With every other ball hidden and inactive, ball 0 is the only ball that can cross
            // the height on the next frame.
            Phone.ball(i).setVisible(false);
            ((boolean[]) Phone.get("ballActive"))[i] = false;
        }
        Phone.aim(0, "blueZone", 'B');
        Phone.ball(0).setPosition(Phone.ball(0).getX(), y);
        String before = Phone.zones();
        Phone.frame();
        return before;
    }

    @Test
    public void onStageEightABallFallingPastAQuarterOfTheScreenSwapsTheTopColoursOnce() throws Exception {
        // The first pass must swap the first two colours. The second pass from the same height
        // must leave them as they are.
        String z = pass(8, 78);
        assertEquals("" + z.charAt(1) + z.charAt(0) + z.substring(2), Phone.zones());
        z = pass(8, 78);
        assertEquals(z, Phone.zones());
    }

    @Test
    public void onStageElevenABallRisingPastTheMiddleSwapsTheBottomColours() throws Exception {
        String z = pass(11, 178);
        // Only the last two characters, bottom right and bottom left, trade places.
        assertEquals(z.substring(0, 2) + z.charAt(3) + z.charAt(2), Phone.zones());
    }

    @Test
    public void onStageFourteenTheBlockTurnsByItselfOnceEitherWay() throws Exception {
        String z = pass(14, 78);
        String now = Phone.zones();
        // A turn either way is accepted. Right moves the last colour to the front, and left moves
        // the first colour to the end. A second pass must then leave that result unchanged.
        assertTrue(now, now.equals(z.charAt(3) + z.substring(0, 3)) || now.equals(z.substring(1) + z.charAt(0)));
        pass(14, 78);
        assertEquals(now, Phone.zones());
    }
}
