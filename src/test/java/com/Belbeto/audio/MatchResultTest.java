/*
 * Plays a three-player match where the first drop completes column 0 for one point, then two
 * players leave through the game menu. The results screen shows the players' points ordered from
 * highest to lowest.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatchResultTest {
    @Test
    public void pointsForLinesLeavingAndTheRankedResult() {
        Handset h = Handset.boot();
        TurnOverTest.startMatch(h);
        // Rows 0 to 7 of column 0 are filled, and the solved row-8 digit goes into player 0's
        // first slot, so that drop completes the column.
        h.fill((c, r) -> c == 0 && r < 8);
        h.player(0).slots[0] = Handset.solved(0, 8);
        h.player(1).count = 3;
        h.player(2).count = 2;
        TurnOverTest.drop(h, 0);
        assertEquals("a line is a point", 1, h.player(0).count);

        h.press(Phone.RIGHT_SOFT);
        assertEquals(SCREEN_GAME_MENU, h.screen());
        h.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals("a player left, two play on", SCREEN_NEXT_PLAYER, h.screen());
        assertEquals(2, h.call("activeCount"));
        h.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals("results", SCREEN_STATS, h.screen());
        // Before the results the points were 1, 3 and 2; the results list them as 3, 2 and 1.
        assertEquals(3, h.player(0).count);
        assertEquals(2, h.player(1).count);
        assertEquals(1, h.player(2).count);
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, h.screen());
    }
}
