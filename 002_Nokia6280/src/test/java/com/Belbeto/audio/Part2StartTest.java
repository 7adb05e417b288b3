package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2StartTest {
    @Test
    public void bootsThroughTheSoundPromptToTheMainMenu() {
        GameMidlet m = Part2.boot();
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
        assertTrue(m.soundOn);
        assertEquals("Select start level", Resources.strings[59]);
        assertEquals("1.0.0", m.version);
        assertTrue(m.aboutLines[m.aboutLines.length - 1].endsWith("Version : 1.0.0"));
    }
}
