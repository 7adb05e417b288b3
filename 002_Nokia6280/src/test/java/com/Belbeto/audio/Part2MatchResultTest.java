package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Part2MatchResultTest {
    @Test
    public void pointsForLinesAndTheRankedResult() {
        GameMidlet m = Part2.boot();
        SudokuGame g = Part2TurnOverTest.startMatch(m);
        Part2.fill(g.cells, (c, r) -> c == 0 && r < 8);
        g.players[0].slots[0] = Part2.solved(0, 8);
        g.players[1].count = 3;
        g.players[2].count = 2;
        Part2TurnOverTest.drop(m, g, 0);
        assertEquals("a line is a point", 1, g.players[0].count);

        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(GameMidlet.SCREEN_PAUSE, m.screen);
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals("a player left, two play on", GameMidlet.SCREEN_SAVE_SLOT, m.screen);
        assertEquals(2, g.activeCount());
        Phone.press(m, Phone.LEFT_SOFT);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals("results", GameMidlet.SCREEN_STATS, m.screen);
        assertEquals(3, g.players[0].count);
        assertEquals(2, g.players[1].count);
        assertEquals(1, g.players[2].count);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
    }
}
