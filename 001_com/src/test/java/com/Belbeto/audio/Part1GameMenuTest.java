package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1GameMenuTest {
    @Test
    public void resumeRestartSaveAndContinue() {
        GameApp m = Part1.boot();
        GameState g = Part1.play(m);
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(6, m.screen);
        Phone.press(m, Phone.FIRE);
        assertEquals(2, m.screen);

        Part1.set(g, 2, 7);
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        assertEquals(10, m.screen);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(2, m.screen);
        assertEquals("restarted", -1, g.cells[2][0].state);
        assertEquals(0, g.levelScore);
        Part1.awaitPiece(g);

        Part1.set(g, 2, 7);
        Phone.press(m, Phone.FIRE);
        Part1.awaitPiece(g);
        int column = g.pieces[0].column, digit = g.pieces[0].digit, kind = g.pieces[0].kind;
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(0, m.screen);
        assertTrue("CONTINUE shown", m.hasSave);

        g.loadLevel(0, false);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals(2, m.screen);
        assertEquals(7, g.cells[2][0].digit);
        assertEquals(10, g.levelScore);
        assertEquals(column, g.pieces[0].column);
        assertEquals(kind == 101 ? 0 : digit, kind == 101 ? 0 : g.pieces[0].digit);
    }
}
