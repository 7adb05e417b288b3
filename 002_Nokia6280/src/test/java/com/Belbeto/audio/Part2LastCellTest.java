package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Part2LastCellTest {
    @Test
    public void aWildcardFillsTheLastCellThenNoMoreNumbersEndsTheMatch() {
        GameMidlet m = Part2.boot();
        SudokuGame g = Part2TurnOverTest.startMatch(m);
        Part2.fillAllButOne(g);
        g.boxDone[6] = g.colDone[8] = g.rowDone[0] = false;
        // no one holds another wildcard
        g.players[0].slots = new int[] { 10, 1, 2, 3, 4, 5 };
        g.players[1].slots = new int[] { 1, 2, 3, 4, 5, 6 };
        g.players[2].slots = new int[] { 1, 2, 3, 4, 5, 6 };
        Part2TurnOverTest.drop(m, g, 0);
        assertEquals(10, g.cells[0][8].digit);
        assertEquals("its row, column and box", 3, g.players[0].count);
        for (int blink = 0; blink < 3; blink++) {
            Phone.await("a blink", () -> g.ticker.isShown());
            Phone.press(m, Phone.FIRE);
        }
        Phone.await("No more numbers", () -> g.ticker.isShown() && g.ticker.getOptions() == Resources.noMoreLines);
        Phone.await("results, as the next player cannot play", () -> m.screen == GameMidlet.SCREEN_STATS);
        assertEquals("ranked first", 3, g.players[0].count);
    }
}
