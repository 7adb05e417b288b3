package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2TurnOverTest {
    /**
     * From the main menu to the first player's turn, three players named ABA, YYY and AAA.
     */
    static SudokuGame startMatch(GameMidlet m) {
        Phone.press(m, Phone.DOWN);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_DENSITY_SELECT, m.screen);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_HARD_SELECT, m.screen);
        Phone.press(m, Phone.LEFT);
        assertEquals("2 wraps to 4", 4, m.SlotCount);
        Phone.press(m, Phone.RIGHT);
        Phone.press(m, Phone.RIGHT);
        assertEquals("4 wraps to 2, then 3", 3, m.SlotCount);
        Phone.press(m, Phone.FIRE);
        assertEquals(GameMidlet.SCREEN_NAME_INPUT, m.screen);
        SudokuGame g = m.g;
        int[] keys = { Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE,
                Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.LEFT_SOFT,
                Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE,
                Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT };
        for (int key : keys) {
            Phone.press(m, key);
        }
        assertEquals(GameMidlet.SCREEN_SAVE_SLOT, m.screen);
        String names = "";
        for (int i = 0; i < 3; i++) {
            names += g.players[i].label;
            assertEquals(6, g.players[i].firstFreeSlot());
            assertTrue("ordered by their digits", i == 0 || g.players[i - 1].total() >= g.players[i].total());
        }
        for (String name : new String[] { "ABA", "YYY", "AAA" }) {
            assertTrue(names.contains(name));
        }
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(GameMidlet.SCREEN_GAME, m.screen);
        return g;
    }

    /**
     * Takes the digit of slot 0, aims at the column and drops it.
     */
    static void drop(GameMidlet m, SudokuGame g, int column) {
        while (g.pickIndex != 0) {
            Phone.press(m, Phone.LEFT);
        }
        Phone.press(m, Phone.FIRE);
        for (int i = 0; i < 9; i++) {
            Phone.press(m, Phone.LEFT);
        }
        for (int i = 0; i < column; i++) {
            Phone.press(m, Phone.RIGHT);
        }
        Phone.press(m, Phone.FIRE);
        Phone.await("landing", () -> g.pieces != null && g.pieces.length == 0);
    }

    @Test
    public void aTurnTakesAimsAndDropsThenTheNextPlayerPlays() {
        GameMidlet m = Part2.boot();
        SudokuGame g = startMatch(m);
        SlotBuffer first = g.players[0];
        first.slots[0] = 4;
        drop(m, g, 2);
        assertEquals(4, g.cells[2][0].digit);
        assertEquals(5, first.firstFreeSlot());
        while (g.pickIndex != 6) {
            Phone.press(m, Phone.LEFT);
        }
        Phone.press(m, Phone.FIRE);
        assertEquals("end turn?", GameMidlet.SCREEN_SCROLL_TEXT, m.screen);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals("next player screen", GameMidlet.SCREEN_SAVE_SLOT, m.screen);
        assertEquals(1, g.currentPlayer);
        assertEquals("topped up", 6, first.firstFreeSlot());

        // a clashing digit goes back to the player and ends the turn
        Phone.press(m, Phone.LEFT_SOFT);
        SlotBuffer second = g.players[1];
        second.slots[0] = 4;
        drop(m, g, 2);
        Phone.await("next player", () -> m.screen == GameMidlet.SCREEN_SAVE_SLOT);
        assertEquals(-1, g.cells[2][1].state);
        assertEquals(2, g.currentPlayer);
        assertEquals(6, second.firstFreeSlot());
    }
}
