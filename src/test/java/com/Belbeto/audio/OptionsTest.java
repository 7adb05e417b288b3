/*
 * Opens the sound settings from the main menu and checks that RIGHT turns the sound and its music
 * off and LEFT turns them back on. The test then leaves with the sound off. In part 1, the setting
 * is also read back from the record store.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void leftAndRightTurnTheSoundAndItsMusicOnAndOff() {
        Handset h = Handset.boot();
        Player music = h.music();
        h.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(SCREEN_SOUND_SETTINGS, h.screen());
        // Booting answered the sound prompt with the left soft key, so the music is already
        // playing.
        assertEquals(Player.STARTED, music.getState());
        h.press(Phone.RIGHT);
        assertFalse(h.<Boolean>app("soundOn"));
        // Only not-STARTED is required, as the exact state the player is left in is not fixed.
        assertNotEquals(Player.STARTED, music.getState());
        h.press(Phone.LEFT);
        assertTrue(h.<Boolean>app("soundOn"));
        assertEquals(Player.STARTED, music.getState());
        h.press(Phone.RIGHT, Phone.RIGHT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, h.screen());
        assertFalse(h.<Boolean>app("soundOn"));
        if (Handset.PART == 1) {
            // The store is read on the event thread, so it never runs at the same time as the
            // MIDlet's key handling.
            Phone.onEventThread(h.midlet, () -> {
                try {
                    RecordStore store = RecordStore.openRecordStore("sdtdx set", false);
                    // The first byte of record 1 is 0 because the sound was left off.
                    assertEquals("the setting is stored", 0, store.getRecord(1)[0]);
                    store.closeRecordStore();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }
}
