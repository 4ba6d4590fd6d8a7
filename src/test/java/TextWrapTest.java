/*
 * Checks how the help screen wraps its text. Each test writes texts[20] and repaints, so the
 * private wrappedLines holds the new lines. The help screen is opened once for the whole class.
 * Widths are checked with the small bold system font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapTest {

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    @BeforeClass
    public static void help() throws Exception {
        Phone.title();
        Phone.screen.keyPressed(Phone.DOWN);
        Phone.screen.keyPressed(53);
    }

    /** the help screen's lines for the given help text, 30 px narrower than the screen */
    private static String[] wrap(String text) throws Exception {
        // texts[20] is the help text. serviceRepaints makes the paint, and with it the wrap,
        // happen before wrappedLines is read.
        GameScreen2.texts[20] = text;
        Phone.screen.repaint();
        Phone.screen.serviceRepaints();
        return (String[]) Phone.get("wrappedLines");
    }

    @Test
    public void anAmpersandBreaksTheLine() throws Exception {
        assertArrayEquals(new String[] {"One", "Two three"}, wrap("One&Two three"));
        // Every ampersand starts a new line, even when the pieces would fit together.
        assertArrayEquals(new String[] {"A b", "c", "d"}, wrap("A b&c&d"));
    }

    @Test
    public void wordsFillEachLineUpToTheWidth() throws Exception {
        String text = "";
        for (int i = 0; i < 40; i++) {
            text += (i == 0 ? "" : " ") + "word" + i;
        }
        String[] lines = wrap(text);
        assertTrue(lines.length > 2);
        // Joining the lines with single spaces must give the text back, so no word is lost or
        // split. Each line must fit in 210 px, 30 less than the 240-px screen. The next line's
        // first word must not fit after it.
        assertEquals(text, String.join(" ", lines));
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], FONT.stringWidth(lines[i]) <= 210);
            if (i + 1 < lines.length) {
                String next = lines[i + 1].split(" ")[0];
                assertTrue(lines[i], FONT.stringWidth(lines[i] + " " + next) > 210);
            }
        }
    }

    @Test
    public void aWordTooWideForTheLineIsCutWithAHyphen() throws Exception {
        String word = "";
        for (int i = 0; i < 60; i++) {
            word += "x";
        }
        // Sixty x's are wider than a line, so the word must be cut. Every piece but the last ends
        // in a hyphen, fits in 200 px without it, and would not fit with one more x.
        String[] lines = wrap(word);
        assertTrue(lines.length > 1);
        String joined = "";
        for (int i = 0; i < lines.length - 1; i++) {
            assertTrue(lines[i], lines[i].endsWith("-"));
            String part = lines[i].substring(0, lines[i].length() - 1);
            assertTrue(FONT.stringWidth(part) <= 200);
            assertTrue(FONT.stringWidth(part + "x") > 200);
            joined += part;
        }
        assertEquals(word, joined + lines[lines.length - 1]);
    }
}
