/*
 * Boots a Handset through the sound prompt and checks the main menu screen, sound setting, version
 * and about text.
 */
package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsThroughTheSoundPromptToTheMainMenu() {
        Handset h = Handset.boot();
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, h.screen());
        assertTrue(h.<Boolean>app("soundOn"));
        assertEquals("1.0.0", h.app("version"));
        String[] about = h.app("aboutLines");
        assertTrue(about[about.length - 1].endsWith("Version : 1.0.0"));
        // The strings-table check only applies when the build part is 2.
        if (Handset.PART == 2) {
            assertEquals("texts from /strings.txt", "Select start level", Resources.strings[59]);
        }
    }
}
