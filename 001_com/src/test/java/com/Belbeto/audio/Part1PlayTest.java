package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Part1PlayTest {
    @Test
    public void aDroppedDigitLandsInTheBottomRowAndScores() {
        GameApp m = Part1.boot();
        Phone.press(m, Phone.FIRE);
        assertEquals(1, m.screen);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(2, m.screen);
        GameState g = m.game;
        Phone.await("the intro popup to end and a piece to fall", () -> g.pieces != null);
        int column = g.pieces[0].column;
        int digit = g.pieces[0].digit;
        Phone.press(m, Phone.FIRE);
        assertEquals(1, g.cells[column][0].state);
        assertEquals(digit, g.cells[column][0].digit);
        assertEquals(10, g.levelScore);
        assertEquals(1, g.moveCount);
    }
}
