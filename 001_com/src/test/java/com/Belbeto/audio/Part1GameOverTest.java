package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1GameOverTest {
    @Test
    public void aPieceSpawningOnAFullColumnEndsTheLevel() {
        GameApp m = Part1.boot();
        GameState g = Part1.play(m);
        int free = g.pieces[0].column;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < g.rows && c != free; r++) {
                g.cells[c][r].state = 1;
                g.cells[c][r].digit = r < 9 ? 1 : 0;
            }
        }
        while (!g.gameOver) {
            Part1.awaitPiece(g);
            Phone.press(m, Phone.FIRE);
        }
        Phone.await("score screen", () -> m.screen == 7);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(0, m.screen);
        assertFalse("no game to continue", m.hasSave);
        assertTrue(g.gameOver);
    }
}
