package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1PracticeTest {
    @Test
    public void noTargetADropGuideAndAFullGridEndsIt() {
        GameApp m = Part1.boot();
        GameState g = m.game;
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        assertEquals(2, m.screen);
        assertTrue(g.practice);
        Part1.awaitPiece(g);
        Part1.set(g, 4, 5);
        Phone.sleep(400);
        // the guide's white outline around the lowest free cell of the piece's column
        assertEquals(0xFFFFFF, Phone.pixel(m, "backBuffer", 19 * 4 + 2 - 1, 320 - 19 + 5));
        // where the target stands in a level
        assertNotEquals(0xFFFFFF, Phone.pixel(m, "backBuffer", 205, 125));

        Part1.fillAllButOne(g);
        Part1.set(g, 0, Part1.solved(0, 8));
        Phone.press(m, Phone.FIRE);
        Phone.await("score screen", () -> m.screen == 7);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(0, m.screen);
    }
}
