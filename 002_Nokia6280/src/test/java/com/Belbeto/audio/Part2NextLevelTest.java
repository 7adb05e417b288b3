package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part2NextLevelTest {
    @Test
    public void targetReachedEarlyOffersNextLevelAndResumePlaysOn() {
        GameMidlet m = Part2.boot();
        SudokuGame g = Part2.play(m);
        g.score = SudokuGame.SCORE_TARGETS[0] - 10;
        Part2.set(g, 0, Part2.solved(0, 0));
        Phone.press(m, Phone.FIRE);
        Phone.await("game menu", () -> m.screen == GameMidlet.SCREEN_PAUSE);
        assertTrue(m.showFinish);
        Phone.press(m, Phone.FIRE);
        assertEquals("Resume", GameMidlet.SCREEN_GAME, m.screen);
        Part2.awaitPiece(g);
        Part2.fillAllButOne(g);
        Part2.set(g, 0, Part2.solved(0, 8));
        Phone.press(m, Phone.FIRE);
        Phone.await("score screen", () -> m.screen == GameMidlet.SCREEN_STATS);
        assertFalse(g.finished);

        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(1, g.difficulty);
        Part2.awaitPiece(g);
        g.score = SudokuGame.SCORE_TARGETS[1] - 10;
        int reserve = g.reserve;
        Part2.set(g, 0, Part2.solved(0, 0));
        Phone.press(m, Phone.FIRE);
        Phone.await("game menu", () -> m.screen == GameMidlet.SCREEN_PAUSE);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals("Next level", GameMidlet.SCREEN_STATS, m.screen);
        assertEquals(SudokuGame.SCORE_TARGETS[1] + reserve * 20, g.score);
    }
}
