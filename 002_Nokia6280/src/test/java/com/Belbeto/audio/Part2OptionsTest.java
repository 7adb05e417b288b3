package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class Part2OptionsTest {
    @Test
    public void leftAndRightTurnTheSoundAndItsMusicOnAndOff() {
        GameMidlet m = Part2.boot();
        Player music = ((Player[]) Phone.field(m.music, MusicPlayer.class, "players"))[0];
        for (int i = 0; i < 3; i++) {
            Phone.press(m, Phone.DOWN);
        }
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_WAIT, m.screen);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(m, Phone.RIGHT);
        assertFalse(m.soundOn);
        assertTrue(music.getState() != Player.STARTED);
        Phone.press(m, Phone.LEFT);
        assertTrue(m.soundOn);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
        assertTrue(m.soundOn);
    }
}
