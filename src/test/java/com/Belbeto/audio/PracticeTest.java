package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void noTargetADropGuideAndAFullGridEndsIt() {
        Handset h = Handset.boot();
        h.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(SCREEN_GAME, h.screen());
        assertTrue(h.<Boolean>game("practiceMode"));
        h.awaitPiece();
        h.setPiece(4, 5);
        Phone.sleep(400);
        // the guide's white outline around the lowest free cell of the piece's column
        assertEquals(0xFFFFFF, h.pixel(19 * 4 + 2 - 1, 320 - 19 + 5));
        // where the target stands in a level
        assertNotEquals(0xFFFFFF, h.pixel(205, 125));

        h.fillAllButOne();
        h.setPiece(0, Handset.solved(0, 8));
        h.press(Phone.FIRE);
        h.awaitScreen("score screen", SCREEN_STATS);
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, h.screen());
    }
}
