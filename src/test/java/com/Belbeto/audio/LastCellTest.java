/*
 * Builds a match with one empty cell whose row, column and box are all unscored, and gives the
 * first player a wildcard (10) that no one else holds. Dropping it fills the cell and scores all
 * three regions, and with no number left to play the match goes straight to the results.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastCellTest {
    @Test
    public void aWildcardFillsTheLastCellThenNoMoreNumbersEndsTheMatch() {
        Handset h = Handset.boot();
        TurnOverTest.startMatch(h);
        h.fillAllButOne();
        h.<boolean[]>game("boxDone")[6] = false;
        h.<boolean[]>game("rowDone")[8] = false;
        h.<boolean[]>game("colDone")[0] = false;
        // no one holds another wildcard
        h.player(0).slots = new int[] { 10, 1, 2, 3, 4, 5 };
        h.player(1).slots = new int[] { 1, 2, 3, 4, 5, 6 };
        h.player(2).slots = new int[] { 1, 2, 3, 4, 5, 6 };
        TurnOverTest.drop(h, 0);
        assertEquals(10, h.cells()[0][8].digit);
        assertEquals("its row, column and box", 3, h.player(0).count);
        // Each of the three completed regions blinks with a popup that FIRE moves past.
        for (int blink = 0; blink < 3; blink++) {
            Phone.await("a blink", h::popupShown);
            h.press(Phone.FIRE);
        }
        Phone.await("No more numbers", h::noMoreNumbersShown);
        h.awaitScreen("results, as the next player cannot play", SCREEN_STATS);
        assertEquals("ranked first", 3, h.player(0).count);
    }
}
