package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2PracticeTest {
    @Test
    public void noTargetADropGuideAndAFullGridEndsIt() {
        GameMidlet m = Part2.boot();
        SudokuGame g = m.g;
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_GAME, m.screen);
        assertTrue(g.practiceMode);
        Part2.awaitPiece(g);
        Part2.set(g, 4, 5);
        Phone.sleep(400);
        // the guide's white outline around the lowest free cell of the piece's column
        assertEquals(0xFFFFFF, Phone.pixel(m, "backBuffer", 19 * 4 + 2 - 1, 320 - 19 + 5));
        // where the target stands in a level
        assertNotEquals(0xFFFFFF, Phone.pixel(m, "backBuffer", 205, 125));

        Part2.fillAllButOne(g);
        Part2.set(g, 0, Part2.solved(0, 8));
        Phone.press(m, Phone.FIRE);
        Phone.await("score screen", () -> m.screen == GameMidlet.SCREEN_STATS);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
    }
}
