/*
 * Checks that ten hits end the first stage and that the next stage begins with the block moved.
 * After the tenth point, stage reads 1 for one frame and then 2, with levelTarget 20 and
 * roundTransition set. Up to ten more frames are allowed for the transition to finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class StageTest {

    @Test
    public void aStageEndsAfterItsTenPointsAndTheNextBeginsElsewhere() throws Exception {
        Phone.title();
        Phone.playStepwise();
        Sprite block = (Sprite) Phone.get("roundSprite");
        int y = block.getY();
        for (int i = 0; i < 10; i++) {
            Phone.hit(0);
        }
        assertEquals(10, Phone.get("score"));
        Phone.frame();
        assertEquals(1, Phone.get("stage"));
        Phone.frame();
        assertEquals(2, Phone.get("stage"));
        assertEquals(20, Phone.get("levelTarget"));
        assertEquals(true, Phone.get("roundTransition"));
        for (int i = 0; i < 10 && (Boolean) Phone.get("roundTransition"); i++) {
            Phone.frame();
        }
        assertEquals(false, Phone.get("roundTransition"));
        assertNotEquals(y, block.getY());
        assertEquals(false, Phone.screen.gameOver);
    }
}
