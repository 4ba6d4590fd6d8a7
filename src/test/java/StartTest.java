/*
 * Checks the start sequence: the language chooser with six languages, FIRE to choose English, then
 * both splash screens and the title menu. Each splash must last at least 1900 ms, a small margin
 * under its two seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLanguageChooserThenBothSplashScreensThenTheTitleMenu() throws Exception {
        GameScreen s = Phone.start();
        assertEquals(GameScreen2.LANGUAGE, s.screenState);
        assertEquals(6, Phone.get("languageCount"));
        s.keyPressed(Phone.FIRE);
        assertEquals(GameScreen2.SPLASH_SCREEN, s.screenState);
        // each splash screen stays for two seconds
        long start = System.currentTimeMillis();
        Phone.waitFor(() -> s.screenState == GameScreen2.SECOND_SPLASH, 3000);
        long second = System.currentTimeMillis();
        Phone.waitFor(() -> s.screenState == GameScreen2.TITLE_SCREEN, 3000);
        assertTrue(second - start >= 1900 && System.currentTimeMillis() - second >= 1900);
        assertEquals("Play", GameScreen2.texts[0]);
    }
}
