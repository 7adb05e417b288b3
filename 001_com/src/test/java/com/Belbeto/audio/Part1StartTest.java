package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1StartTest {
    @Test
    public void bootsThroughTheSoundPromptToTheMainMenu() {
        GameApp m = Part1.boot();
        assertEquals(0, m.screen);
        assertTrue(m.soundOn);
        assertEquals("1.0.0", m.version);
        assertTrue(m.creditsLines[m.creditsLines.length - 1].endsWith("Version : 1.0.0"));
    }
}
