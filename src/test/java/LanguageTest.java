/*
 * Checks the language chooser. Moving the highlight loads that language's texts straight away, and
 * a touch on a row chooses it and goes on to the splash screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void keysLoadEachLanguageInTurnAndATouchOnARowChoosesIt() throws Exception {
        GameScreen s = Phone.start();
        s.keyPressed(Phone.DOWN);
        // UP and DOWN, like 2 and 8, fill the static texts array for the highlighted row, so
        // texts[0] shows which language is loaded.
        assertEquals("Spielen", GameScreen2.texts[0]);
        s.keyPressed(56);
        assertEquals("Jugar", GameScreen2.texts[0]);
        s.keyPressed(Phone.UP);
        s.keyPressed(50);
        s.keyPressed(Phone.UP);
        assertEquals("Gioca", GameScreen2.texts[0]);
        s.keyPressed(Phone.DOWN);
        assertEquals("Play", GameScreen2.texts[0]);
        assertEquals(GameScreen2.LANGUAGE, s.screenState);

        // the fifth row, Français, is 4 rows of 26 px below a fifth of the screen
        s.pointerPressed(120, 64 + 4 * 26 + 10);
        assertEquals(GameScreen2.SPLASH_SCREEN, s.screenState);
        assertEquals("Jouer", GameScreen2.texts[0]);
        assertEquals("Choisir la langue", GameScreen2.texts[15]);
        // The chosen language must supply all 21 texts; index 15 is the chooser's own heading.
        assertEquals(21, GameScreen2.texts.length);
    }
}
