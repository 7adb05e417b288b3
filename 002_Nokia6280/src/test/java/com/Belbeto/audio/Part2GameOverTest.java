package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2GameOverTest {
    @Test
    public void aPieceSpawningOnAFullColumnEndsTheLevel() {
        GameMidlet m = Part2.boot();
        SudokuGame g = Part2.play(m);
        int free = g.pieces[0].column;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < g.rows && c != free; r++) {
                g.cells[c][r].state = 1;
                g.cells[c][r].digit = r < 9 ? 1 : 0;
            }
        }
        while (!g.finished) {
            Part2.awaitPiece(g);
            Phone.press(m, Phone.FIRE);
        }
        Phone.await("score screen", () -> m.screen == GameMidlet.SCREEN_STATS);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
        assertFalse("no game to continue", m.hasSave);
        assertTrue(g.finished);
    }
}
