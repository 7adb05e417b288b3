package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2HelpAboutTest {
    @Test
    public void helpScrollsInStepsOfThreeLinesAndStopsAtTheEnds() {
        GameMidlet m = Part2.boot();
        int line = Gfx.smallFont.getHeight();
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_HELP_LIST, m.screen);
        Phone.press(m, Phone.DOWN);
        assertEquals(3 * line, m.helpScroll);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.UP);
        assertEquals(0, m.helpScroll);
        for (int i = 0; i < 80; i++) {
            Phone.press(m, Phone.DOWN);
        }
        int top = m.helpScroll / line;
        assertTrue(top + 10 >= m.helpLines.length && top + 10 < m.helpLines.length + 3);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_TEXT_LIST, m.screen);
        assertTrue(m.aboutLines[m.aboutLines.length - 1].endsWith("Version : 1.0.0"));
        Phone.press(m, Phone.DOWN);
        assertEquals("three lines fit", 0, m.aboutScroll);
    }
}
