package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class Part1OptionsTest {
    @Test
    public void leftAndRightTurnTheSoundAndItsMusicOnAndOff() {
        GameApp m = Part1.boot();
        Player music = ((Player[]) Phone.field(m.sound, SoundPlayer.class, "players"))[0];
        for (int i = 0; i < 3; i++) {
            Phone.press(m, Phone.DOWN);
        }
        Phone.press(m, Phone.FIRE);
        assertEquals(5, m.screen);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(m, Phone.RIGHT);
        assertFalse(m.soundOn);
        assertTrue(music.getState() != Player.STARTED);
        Phone.press(m, Phone.LEFT);
        assertTrue(m.soundOn);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(m, Phone.RIGHT);
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(0, m.screen);
        assertFalse(m.soundOn);
        Phone.onEventThread(m, () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("sdtdx set", false);
                assertEquals("the setting is stored", 0, store.getRecord(1)[0]);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
