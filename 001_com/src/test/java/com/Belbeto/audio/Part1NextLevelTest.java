package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1NextLevelTest {
    @Test
    public void targetReachedEarlyOffersNextLevelAndResumePlaysOn() {
        GameApp m = Part1.boot();
        GameState g = Part1.play(m);
        g.levelScore = GameState.LEVEL_VALUES[0] - 10;
        Part1.set(g, 0, Part1.solved(0, 0));
        Phone.press(m, Phone.FIRE);
        Phone.await("game menu", () -> m.screen == 6);
        assertTrue(m.menuWrap);
        Phone.press(m, Phone.FIRE);
        assertEquals("Resume", 2, m.screen);
        Part1.awaitPiece(g);
        Part1.fillAllButOne(g);
        Part1.set(g, 0, Part1.solved(0, 8));
        Phone.press(m, Phone.FIRE);
        Phone.await("score screen", () -> m.screen == 7);
        assertFalse(g.gameOver);

        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(1, g.level);
        Part1.awaitPiece(g);
        g.levelScore = GameState.LEVEL_VALUES[1] - 10;
        int reserve = g.reserve;
        Part1.set(g, 0, Part1.solved(0, 0));
        Phone.press(m, Phone.FIRE);
        Phone.await("game menu", () -> m.screen == 6);
        Phone.press(m, Phone.UP);
        Phone.press(m, Phone.FIRE);
        assertEquals("Next level", 7, m.screen);
        assertEquals(GameState.LEVEL_VALUES[1] + reserve * 20, g.levelScore);
    }
}
