/*
 * Checks that the help list and the about screen scroll three text lines per key press, counted in
 * pixels of the font's line height, and that both stop at their ends.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpAndAboutScrollInStepsOfThreeLinesAndStopAtTheEnds() {
        Handset h = Handset.boot();
        int line = (Handset.PART == 1 ? GameGraphics.smallFont : GameGraphics.boldFont).getHeight();
        h.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(SCREEN_HELP_LIST, h.screen());
        h.press(Phone.DOWN);
        // Scroll is kept in pixels: with a 15-pixel line height, one DOWN gives 3 × 15 = 45, and
        // two UPs bring it back to 0, not below.
        assertEquals(3 * line, (int) h.app("helpScroll"));
        h.press(Phone.UP, Phone.UP);
        assertEquals(0, (int) h.app("helpScroll"));
        // These presses run the list well past its end, so the scroll must rest at its last stop.
        for (int i = 0; i < 80; i++) {
            h.press(Phone.DOWN);
        }
        int top = h.<Integer>app("helpScroll") / line;
        int lines = h.<String[]>app("helpLines").length;
        // The last stop shows the final line with fewer than three spare rows: with 40 lines and
        // 10 rows, top must be 30, 31 or 32.
        assertTrue(top + h.helpRows() >= lines && top + h.helpRows() < lines + 3);

        h.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(SCREEN_ABOUT, h.screen());
        String[] about = h.app("aboutLines");
        assertTrue(about[about.length - 1].endsWith("Version : 1.0.0"));
        h.press(Phone.DOWN, Phone.DOWN);
        // When every about line fits, DOWN leaves the scroll at 0.
        int step = about.length > h.aboutRows() ? 3 * line : 0;
        assertEquals("one step, if the lines do not all fit", step, (int) h.app("aboutScroll"));
        h.press(Phone.UP);
        assertEquals(0, (int) h.app("aboutScroll"));
    }
}
