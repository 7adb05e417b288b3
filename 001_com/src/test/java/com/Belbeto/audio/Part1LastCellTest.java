package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Part1LastCellTest {
    @Test
    public void aWildcardFillsTheLastCellThenNoMoreNumbersEndsTheMatch() {
        GameApp m = Part1.boot();
        GameState g = Part1TurnOverTest.startMatch(m);
        Part1.fillAllButOne(g);
        g.firstFound[6] = g.secondFound[8] = g.thirdFound[0] = false;
        // no one holds another wildcard
        g.players[0].slots = new int[] { 10, 1, 2, 3, 4, 5 };
        g.players[1].slots = new int[] { 1, 2, 3, 4, 5, 6 };
        g.players[2].slots = new int[] { 1, 2, 3, 4, 5, 6 };
        Part1TurnOverTest.drop(m, g, 0);
        assertEquals(10, g.cells[0][8].digit);
        assertEquals("its row, column and box", 3, g.players[0].count);
        for (int blink = 0; blink < 3; blink++) {
            Phone.await("a blink", () -> g.popup.isShowing());
            Phone.press(m, Phone.FIRE);
        }
        Phone.await("No more numbers", () -> g.popup.isShowing() && g.popup.getLines().length > 0 && g.popup.getLines()[0].equals("No more"));
        Phone.await("results, as the next player cannot play", () -> m.screen == 7);
        assertEquals("ranked first", 3, g.players[0].count);
    }
}
