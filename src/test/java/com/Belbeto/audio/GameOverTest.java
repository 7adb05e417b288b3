/*
 * Fills every column except the falling piece's with landed cells, then drops pieces until the
 * game reports finished. The level ends on the score screen, and leaving it shows no saved game to
 * continue.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void aPieceSpawningOnAFullColumnEndsTheLevel() {
        Handset h = Handset.boot();
        h.play();
        int free = h.piece().column;
        int rows = h.game("rows");
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < rows && c != free; r++) {
                h.cells()[c][r].state = 1;
                // Every cell is marked landed with state 1, holding digit 1 in rows 0 to 8 and 0
                // in any higher row.
                h.cells()[c][r].digit = r < 9 ? 1 : 0;
            }
        }
        while (!h.<Boolean>game("finished")) {
            h.awaitPiece();
            h.press(Phone.FIRE);
        }
        h.awaitScreen("score screen", SCREEN_STATS);
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, h.screen());
        assertFalse("no game to continue", h.<Boolean>app("hasSave"));
    }
}
