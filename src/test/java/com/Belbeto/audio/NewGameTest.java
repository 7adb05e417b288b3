/*
 * Plays level 1 from the level select. It covers moving the piece, turning it into a bomb and
 * back, and fast drop while DOWN is held. It then checks scoring for a fitting digit, the penalty
 * for a clashing one, and the reward for completing a line. Last, a nearly full grid is completed
 * to reach the target, which unlocks level 2 and starts it from the score screen.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void levelSelectPlayScoringCompletionsAndTheNextLevel() {
        Handset h = Handset.boot();
        boolean[] unlocked = h.game("unlocked");
        // Only the first two levels are unlocked, so the level select can move no further than
        // index 1.
        unlocked[0] = unlocked[1] = true;
        h.press(Phone.FIRE);
        assertEquals(SCREEN_LEVEL_SELECT, h.screen());
        h.press(Phone.RIGHT, Phone.RIGHT);
        // startLevel counts from 0: two RIGHTs from 0 stop at 1 because index 2 is locked.
        assertEquals("level 3 is locked", 1, (int) h.app("startLevel"));
        h.press(Phone.LEFT);
        assertEquals(0, (int) h.app("startLevel"));
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_GAME, h.screen());
        Phone.await("level intro", h::popupShown);
        h.awaitPiece();

        // move, bomb and back, fast drop
        h.setPiece(4, Handset.solved(4, 0));
        h.press(Phone.LEFT);
        assertEquals(3, h.piece().column);
        h.press(Phone.RIGHT);
        assertEquals(4, h.piece().column);
        h.press(Phone.UP);
        // Turning the piece into a bomb (kind 100) takes one from the reserve, 5 to 4, and turning
        // it back returns it.
        assertEquals(100, h.piece().kind);
        assertEquals(4, (int) h.game("reserve"));
        h.press(Phone.UP);
        assertEquals(0, h.piece().kind);
        assertEquals(5, (int) h.game("reserve"));
        // Press and release are sent separately so the held state can be read between them.
        Phone.call(h.midlet, "keyPressed", Phone.DOWN);
        assertTrue(h.<Boolean>game("fastDrop"));
        Phone.call(h.midlet, "keyReleased", Phone.DOWN);
        assertFalse(h.<Boolean>game("fastDrop"));

        // a digit that fits lands at the bottom and scores 10
        h.press(Phone.FIRE);
        assertEquals(1, h.cells()[4][0].state);
        assertEquals(Handset.solved(4, 0), h.cells()[4][0].digit);
        assertEquals(10, (int) h.game("score"));
        assertEquals(1, (int) h.game("correctCount"));

        // a clashing digit costs 50 (not below 0) and is outlined in red
        h.awaitPiece();
        h.setPiece(5, Handset.solved(4, 0));
        h.press(Phone.FIRE);
        // The score would be 10 − 50 = −40, but it is held at 0, and the clash does not add to the
        // correct count.
        assertEquals(0, (int) h.game("score"));
        assertEquals(1, (int) h.game("correctCount"));
        assertEquals(1, (int) h.game("wrongCount"));
        // The red outline is awaited in the back buffer, the frame the player sees.
        Phone.await("its red outline", () -> h.pixel(96, 305) == 0xFF0000);
        h.cells()[5][0].state = -1;

        // the last cell of the bottom line completes it: 100 points, a bomb, and a blink
        h.awaitPiece();
        h.fill((c, r) -> r == 0 && c != 8);
        h.setPiece(8, Handset.solved(8, 0));
        h.press(Phone.FIRE);
        // Ten for the digit plus 100 for the line takes the score from 0 to 110, and the line also
        // adds a bomb, so the reserve goes from 5 to 6.
        assertEquals(110, (int) h.game("score"));
        assertEquals(6, (int) h.game("reserve"));
        // The line's cells show state 100 while they blink and return to 1 when the blink ends.
        assertEquals(100, h.cells()[0][0].state);
        Phone.await("blink end", () -> h.cells()[0][0].state == 1);

        // the last cell of a full grid completes the top line, meets the target and wins the level
        h.awaitPiece();
        h.fillAllButOne();
        ((boolean[]) h.game("rowDone"))[8] = false;
        // The score is set 110 short of the target, so the last cell's 10 plus the top line's 100
        // lands exactly on it.
        h.set("score", h.target(0) - 110);
        h.setPiece(0, Handset.solved(0, 8));
        h.press(Phone.FIRE);
        assertEquals(h.target(0), (int) h.game("score"));
        assertTrue(h.<Boolean>game("levelComplete"));
        Phone.await("result popup", h::popupShown);
        h.awaitScreen("score screen", SCREEN_STATS);
        h.press(Phone.LEFT_SOFT);
        // LEFT_SOFT on the score screen starts level index 1 directly, and that level is now
        // unlocked.
        assertEquals(SCREEN_GAME, h.screen());
        assertEquals(1, (int) h.game("level"));
        assertTrue(unlocked[1]);
    }
}
