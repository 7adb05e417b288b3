package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1HelpAboutTest {
    @Test
    public void helpScrollsInStepsOfThreeLinesAndStopsAtTheEnds() {
        GameApp m = Part1.boot();
        int line = GameGraphics.smallFont.getHeight();
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals(3, m.screen);
        Phone.press(m, Phone.DOWN);
        assertEquals(3 * line, m.helpScroll);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.UP);
        assertEquals(0, m.helpScroll);
        for (int i = 0; i < 80; i++) {
            Phone.press(m, Phone.DOWN);
        }
        int top = m.helpScroll / line;
        assertTrue(top + 17 >= m.helpLines.length && top + 17 < m.helpLines.length + 3);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals(4, m.screen);
        assertTrue(m.creditsLines[m.creditsLines.length - 1].endsWith("Version : 1.0.0"));
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.DOWN);
        assertEquals("eleven of thirteen lines fit", 3 * line, m.creditsScroll);
        Phone.press(m, Phone.UP);
        assertEquals(0, m.creditsScroll);
    }
}
