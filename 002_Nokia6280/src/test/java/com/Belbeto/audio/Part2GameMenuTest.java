package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2GameMenuTest {
    @Test
    public void resumeRestartSaveAndContinue() {
        GameMidlet m = Part2.boot();
        SudokuGame g = Part2.play(m);
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(GameMidlet.SCREEN_PAUSE, m.screen);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_GAME, m.screen);

        Part2.set(g, 2, 7);
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_SCROLL_TEXT, m.screen);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(GameMidlet.SCREEN_GAME, m.screen);
        assertEquals("restarted", -1, g.cells[2][0].state);
        assertEquals(0, g.score);
        Part2.awaitPiece(g);

        Part2.set(g, 2, 7);
        Phone.press(m, Phone.FIRE);
        Part2.awaitPiece(g);
        int column = g.pieces[0].column, digit = g.pieces[0].digit, kind = g.pieces[0].kind;
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
        assertTrue("CONTINUE shown", m.hasSave);

        g.startLevel(0, false);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_GAME, m.screen);
        assertEquals(7, g.cells[2][0].digit);
        assertEquals(10, g.score);
        assertEquals(column, g.pieces[0].column);
        assertEquals(kind == 101 ? 0 : digit, kind == 101 ? 0 : g.pieces[0].digit);
    }
}
