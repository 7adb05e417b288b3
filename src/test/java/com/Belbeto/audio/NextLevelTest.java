/*
 * Reaching a level's target before the grid is full opens the game menu with a finish option.
 * Resume plays on, and filling the grid then ends the level without ending the game. On level 2,
 * the menu's Next level goes straight to the score screen and adds 20 points for each piece left
 * in reserve.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NextLevelTest {
    @Test
    public void targetReachedEarlyOffersNextLevelAndResumePlaysOn() {
        Handset h = Handset.boot();
        h.play();
        // The score is set 10 short of the target, so one fitting digit reaches it.
        h.set("score", h.target(0) - 10);
        h.setPiece(0, Handset.solved(0, 0));
        h.press(Phone.FIRE);
        h.awaitScreen("game menu", SCREEN_GAME_MENU);
        assertTrue(h.<Boolean>app("showFinish"));
        h.press(Phone.FIRE);
        assertEquals("Resume", SCREEN_GAME, h.screen());
        h.awaitPiece();
        h.fillAllButOne();
        h.setPiece(0, Handset.solved(0, 8));
        h.press(Phone.FIRE);
        h.awaitScreen("score screen", SCREEN_STATS);
        assertFalse(h.<Boolean>game("finished"));

        h.press(Phone.LEFT_SOFT);
        assertEquals(1, (int) h.game("level"));
        h.awaitPiece();
        h.set("score", h.target(1) - 10);
        int reserve = h.game("reserve");
        h.setPiece(0, Handset.solved(0, 0));
        h.press(Phone.FIRE);
        h.awaitScreen("game menu", SCREEN_GAME_MENU);
        h.press(Phone.UP, Phone.FIRE);
        assertEquals("Next level", SCREEN_STATS, h.screen());
        // For example, with target T and 5 pieces in reserve, the final score is T + 5 × 20 = T +
        // 100.
        assertEquals(h.target(1) + reserve * 20, (int) h.game("score"));
    }
}
