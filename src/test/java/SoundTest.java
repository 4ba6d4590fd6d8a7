/*
 * Checks the volume screen, reached with FIRE on the third menu item. sound reads the private
 * volume and soundOn as one string, so each step checks both fields.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

    private static String sound() throws Exception {
        return Phone.get("volume") + " " + Phone.get("soundOn");
    }

    @Test
    public void fourAndSixSetTheVolumeFromZeroToFiveAndZeroTurnsTheSoundOff() throws Exception {
        GameScreen s = Phone.title();
        s.keyPressed(Phone.DOWN);
        s.keyPressed(Phone.DOWN);
        s.keyPressed(Phone.FIRE);
        assertEquals(GameScreen2.VOLUME, s.screenState);
        // 6 takes the volume to 5, its top. Four presses of 4 bring it to 1, LEFT then takes it to
        // 0 with sound off, and 4 at 0 changes nothing.
        s.keyPressed(54);
        assertEquals("5 true", sound());
        for (int i = 0; i < 4; i++) {
            s.keyPressed(52);
        }
        assertEquals("1 true", sound());
        s.keyPressed(Phone.LEFT);
        assertEquals("0 false", sound());
        s.keyPressed(52);
        assertEquals("0 false", sound());
        s.keyPressed(Phone.RIGHT);
        assertEquals("1 true", sound());
        // A touch at the right edge (x 230) raises the volume by one, and one at the left edge
        // lowers it by one.
        s.pointerPressed(230, 160);
        assertEquals("2 true", sound());
        s.pointerPressed(10, 160);
        assertEquals("1 true", sound());
        s.keyPressed(35);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);
    }
}
