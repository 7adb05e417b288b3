package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PiecesTest {
    @Test
    public void aBombClearsTheTopCellAndABonusPieceTakesADigitThatFits() {
        Handset h = Handset.boot();
        h.play();
        h.fill((c, r) -> (c == 0 || c == 2) && r < 8);

        // a bomb on column 0 clears its top digit, which goes back to the pool
        h.setPiece(0, 3);
        h.press(Phone.UP);
        int top = h.cells()[0][7].digit;
        int[] pool = h.game("digitCounts");
        int left = pool[top - 1];
        h.press(Phone.FIRE);
        assertEquals(-1, h.cells()[0][7].state);
        assertEquals(103, h.cells()[0][7].kind);
        h.awaitPiece();
        assertEquals("back in the pool, unless the next piece took it",
                left + (h.piece().digit == top ? 0 : 1), pool[top - 1]);
        assertEquals(4, (int) h.game("reserve"));

        // moved onto column 2, a bonus piece becomes the one digit that fits there
        h.piece().kind = 101;
        h.piece().column = 1;
        h.piece().digit = 0;
        h.press(Phone.RIGHT);
        assertEquals(Handset.solved(2, 8), h.piece().digit);
        h.press(Phone.FIRE);
        assertEquals(Handset.solved(2, 8), h.cells()[2][8].digit);
        assertEquals("10, and 100 for the column it completes", 110, (int) h.game("score"));
        assertEquals(1, (int) h.game("bonusCount"));
    }
}
