/*
 * Checks the title menu. UP from item 0 wraps to 4 and DOWN wraps back to 0, while 8 and 2 move
 * down and up. FIRE, 5 or a touch opens the chosen item. After 8, 8 and 2 the index is 1, which is
 * Help.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void upAndDownWrapRoundTheFiveItemsAndFireOrATouchOpensOne() throws Exception {
        GameScreen s = Phone.title();
        s.keyPressed(Phone.UP);
        assertEquals(4, s.menuIndex);
        s.keyPressed(Phone.DOWN);
        assertEquals(0, s.menuIndex);
        s.keyPressed(56);
        s.keyPressed(56);
        s.keyPressed(50);
        assertEquals(1, s.menuIndex);

        s.keyPressed(Phone.FIRE);
        assertEquals(GameScreen2.HELP, s.screenState);
        s.keyPressed(35);
        assertEquals(GameScreen2.TITLE_SCREEN, s.screenState);

        // the rows stand 27 px apart from y = 150: the fourth is About
        s.pointerPressed(120, 150 + 3 * 27 + 5);
        assertEquals(GameScreen2.ABOUT, s.screenState);
        s.keyPressed(53);
        // 5 goes back from About. The third row, at 150 + 2 × 27, opens the volume screen, and a
        // touch at y 155, inside the first row, starts a game.
        s.pointerPressed(120, 150 + 2 * 27 + 5);
        assertEquals(GameScreen2.VOLUME, s.screenState);
        s.keyPressed(35);
        s.pointerPressed(120, 155);
        assertEquals(GameScreen2.GAME, s.screenState);
    }
}
