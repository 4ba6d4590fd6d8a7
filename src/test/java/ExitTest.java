/*
 * Checks that Exit ends the program. UP from the first menu item wraps to index 4, and 5 (key code
 * 53) then destroys the MIDlet and leaves the private running flag false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitOnTheMenuDestroysTheMidletAndEndsTheGameLoop() throws Exception {
        GameScreen s = Phone.title();
        s.keyPressed(Phone.UP);
        assertEquals(4, s.menuIndex);
        s.keyPressed(53);
        // notifyDestroyed hands the phone back to the emulator's launcher
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof EMidlet), 3000);
        assertFalse((Boolean) Phone.get("running"));
    }
}
