/*
 * Drives a three-player versus match with key presses and checks turn handover. startMatch sets up
 * the players and drop places a digit; both share the Handset with the test. Each player's slots
 * start full. A drop empties slot 0 and choosing pick index 6 ends the turn. A clashing drop also
 * ends the turn.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnOverTest {
    /**
     * From the main menu to the first player's turn, three players named ABA, YYY and AAA.
     */
    static void startMatch(Handset h) {
        // DOWN selects the second main-menu entry, whose FIRE opens the versus menu.
        h.press(Phone.DOWN, Phone.FIRE);
        assertEquals(SCREEN_VERSUS_MENU, h.screen());
        h.press(Phone.FIRE);
        assertEquals(SCREEN_PLAYER_COUNT, h.screen());
        // The count cycles 2 to 4: LEFT from 2 gives 4, and two RIGHTs go 4 to 2 to 3.
        h.press(Phone.LEFT);
        assertEquals("2 wraps to 4", 4, (int) h.app("playerCount"));
        h.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("4 wraps to 2, then 3", 3, (int) h.app("playerCount"));
        h.press(Phone.FIRE);
        assertEquals(SCREEN_NAME_INPUT, h.screen());
        // The key sequence enters the three names, with each LEFT_SOFT confirming a name; the loop
        // below only checks that all three appear, in any order.
        h.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE,
                Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.LEFT_SOFT,
                Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE,
                Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(SCREEN_NEXT_PLAYER, h.screen());
        String names = "";
        for (int i = 0; i < 3; i++) {
            names += h.player(i).label;
            assertEquals(6, h.player(i).firstFreeSlot());
            // Players must be sorted by descending digit total, whatever their names.
            assertTrue("ordered by their digits", i == 0 || h.player(i - 1).total() >= h.player(i).total());
        }
        for (String name : new String[] { "ABA", "YYY", "AAA" }) {
            assertTrue(names.contains(name));
        }
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_GAME, h.screen());
    }

    /**
     * Takes the digit of slot 0, aims at the column and drops it.
     */
    static void drop(Handset h, int column) {
        // Pick index is moved to slot 0 because the test has forced that slot's digit.
        while (h.<Integer>game("pickIndex") != 0) {
            h.press(Phone.LEFT);
        }
        h.press(Phone.FIRE);
        // Nine LEFT presses park the aim at the left edge so the RIGHT count below equals the
        // column.
        for (int i = 0; i < 9; i++) {
            h.press(Phone.LEFT);
        }
        for (int i = 0; i < column; i++) {
            h.press(Phone.RIGHT);
        }
        h.press(Phone.FIRE);
        // The drop is done when the falling pieces array is non-null and empty.
        Phone.await("landing", () -> h.<Cell[]>game("pieces") != null && h.<Cell[]>game("pieces").length == 0);
    }

    @Test
    public void aTurnTakesAimsAndDropsThenTheNextPlayerPlays() {
        Handset h = Handset.boot();
        startMatch(h);
        SlotBuffer first = h.player(0);
        // Forcing slot 0 to 4 makes the landed digit known.
        first.slots[0] = 4;
        drop(h, 2);
        assertEquals(4, h.cells()[2][0].digit);
        assertEquals(5, first.firstFreeSlot());
        // Index 6 is past the six digit slots and asks to end the turn.
        while (h.<Integer>game("pickIndex") != 6) {
            h.press(Phone.LEFT);
        }
        h.press(Phone.FIRE);
        assertEquals("end turn?", SCREEN_DIALOG, h.screen());
        h.press(Phone.LEFT_SOFT);
        assertEquals("next player screen", SCREEN_NEXT_PLAYER, h.screen());
        assertEquals(1, (int) h.game("currentPlayer"));
        // Ending a turn refills the used slot, back to six filled.
        assertEquals("topped up", 6, first.firstFreeSlot());

        // a clashing digit goes back to the player and ends the turn
        h.press(Phone.LEFT_SOFT);
        SlotBuffer second = h.player(1);
        // Another 4 on column 2 lands on the first one, at row 1, and clashes. The cell is marked
        // -1, the digit returns and play passes to player 2 without a dialog.
        second.slots[0] = 4;
        drop(h, 2);
        h.awaitScreen("next player", SCREEN_NEXT_PLAYER);
        assertEquals(-1, h.cells()[2][1].state);
        assertEquals(2, (int) h.game("currentPlayer"));
        assertEquals(6, second.firstFreeSlot());
    }
}
