package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Part2PiecesTest {
    @Test
    public void aBombClearsTheTopCellAndABonusPieceTakesADigitThatFits() {
        GameMidlet m = Part2.boot();
        SudokuGame g = Part2.play(m);
        Part2.fill(g.cells, (c, r) -> (c == 0 || c == 2) && r < 8);

        // a bomb on column 0 clears its top digit, which goes back to the pool
        Part2.set(g, 0, 3);
        Phone.press(m, Phone.UP);
        int top = g.cells[0][7].digit;
        int pool = g.digitCounts[top - 1];
        Phone.press(m, Phone.FIRE);
        assertEquals(-1, g.cells[0][7].state);
        assertEquals(103, g.cells[0][7].kind);
        Part2.awaitPiece(g);
        assertEquals("back in the pool, unless the next piece took it",
                pool + (g.pieces[0].digit == top ? 0 : 1), g.digitCounts[top - 1]);
        assertEquals(4, g.reserve);

        // moved onto column 2, a bonus piece becomes the one digit that fits there
        g.pieces[0].kind = 101;
        g.pieces[0].column = 1;
        g.pieces[0].digit = 0;
        Phone.press(m, Phone.RIGHT);
        assertEquals(Part2.solved(2, 8), g.pieces[0].digit);
        Phone.press(m, Phone.FIRE);
        assertEquals(Part2.solved(2, 8), g.cells[2][8].digit);
        assertEquals("10, and 100 for the column it completes", 110, g.score);
        assertEquals(1, g.bonusCount);
    }
}
