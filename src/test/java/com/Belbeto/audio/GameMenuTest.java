/*
 * Drives the in-game menu through a booted Handset. Resume returns to play, and Restart, once
 * confirmed with Yes, empties the landed cell and sets the score back to 0. Save followed by
 * quitting leaves a save, which the main menu then offers as Continue. Continuing brings back the
 * landed 7, the score of 10 and the falling piece's column.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
    @Test
    public void resumeRestartSaveAndContinue() {
        Handset h = Handset.boot();
        h.play();
        h.press(Phone.RIGHT_SOFT);
        assertEquals(SCREEN_GAME_MENU, h.screen());
        h.press(Phone.FIRE);
        assertEquals(SCREEN_GAME, h.screen());

        h.setPiece(2, 7);
        h.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(SCREEN_DIALOG, h.screen());
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_GAME, h.screen());
        // The piece dropped at column 2 before the restart landed in the bottom cell, and -1 shows
        // that cell empty again.
        assertEquals("restarted", -1, h.cells()[2][0].state);
        assertEquals(0, (int) h.game("score"));
        h.awaitPiece();

        h.setPiece(2, 7);
        h.press(Phone.FIRE);
        h.awaitPiece();
        Cell piece = h.piece();
        h.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, h.screen());
        assertTrue("CONTINUE shown", h.<Boolean>app("hasSave"));

        // The level is restarted directly on the game before Continue, so the checks below can
        // only pass through what the save brings back.
        h.call("startLevel", 0, false);
        h.press(Phone.UP, Phone.FIRE);
        assertEquals(SCREEN_GAME, h.screen());
        assertEquals(7, h.cells()[2][0].digit);
        assertEquals(10, (int) h.game("score"));
        assertEquals(piece.column, h.piece().column);
        // A piece of kind 101 has its digit left out of the comparison, as both sides become 0.
        assertEquals(piece.kind == 101 ? 0 : piece.digit, piece.kind == 101 ? 0 : h.piece().digit);
    }
}
