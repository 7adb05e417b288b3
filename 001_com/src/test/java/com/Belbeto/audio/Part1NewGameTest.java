package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Part1NewGameTest {
    @Test
    public void levelSelectPlayScoringCompletionsAndTheNextLevel() {
        GameApp m = Part1.boot();
        GameState g = m.game;
        g.unlocked[0] = true;
        g.unlocked[1] = true;
        Phone.press(m, Phone.FIRE);
        assertEquals(1, m.screen);
        Phone.press(m, Phone.RIGHT);
        Phone.press(m, Phone.RIGHT);
        assertEquals("level 3 is locked", 1, m.startLevel);
        Phone.press(m, Phone.LEFT);
        assertEquals(0, m.startLevel);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(2, m.screen);
        Phone.await("level intro", () -> g.popup.isShowing());
        Phone.await("a falling piece", () -> g.pieces != null && g.pieces.length == 1);

        // move, bomb and back, fast drop
        g.pieces[0].kind = 0;
        g.pieces[0].column = 4;
        g.pieces[0].digit = Part1.solved(4, 0);
        Phone.press(m, Phone.LEFT);
        assertEquals(3, g.pieces[0].column);
        Phone.press(m, Phone.RIGHT);
        assertEquals(4, g.pieces[0].column);
        Phone.press(m, Phone.UP);
        assertEquals(100, g.pieces[0].kind);
        assertEquals(4, g.reserve);
        Phone.press(m, Phone.UP);
        assertEquals(0, g.pieces[0].kind);
        assertEquals(5, g.reserve);
        Phone.call(m, "keyPressed", Phone.DOWN);
        assertTrue(g.fastDrop);
        Phone.call(m, "keyReleased", Phone.DOWN);
        assertFalse(g.fastDrop);

        // a digit that fits lands at the bottom and scores 10
        Phone.press(m, Phone.FIRE);
        assertEquals(1, g.cells[4][0].state);
        assertEquals(Part1.solved(4, 0), g.cells[4][0].digit);
        assertEquals(10, g.levelScore);

        // a clashing digit costs 50 (not below 0)
        Phone.await("next piece", () -> g.pieces != null && g.pieces.length == 1);
        g.pieces[0].kind = 0;
        g.pieces[0].column = 5;
        g.pieces[0].digit = Part1.solved(4, 0);
        Phone.press(m, Phone.FIRE);
        assertEquals(0, g.levelScore);
        assertEquals(1, g.correctCount);
        Phone.await("its red outline", () -> Phone.pixel(m, "backBuffer", 96, 305) == 0xFF0000);
        g.cells[5][0].state = -1;

        // the last cell of the bottom line completes it: 100 points, a bomb, and a blink
        Phone.await("next piece", () -> g.pieces != null && g.pieces.length == 1);
        Part1.fill(g.cells, (c, r) -> r == 0 && c != 8);
        g.pieces[0].kind = 0;
        g.pieces[0].column = 8;
        g.pieces[0].digit = Part1.solved(8, 0);
        Phone.press(m, Phone.FIRE);
        assertEquals(110, g.levelScore);
        assertEquals(6, g.reserve);
        assertEquals(100, g.cells[0][0].state);
        Phone.await("blink end", () -> g.cells[0][0].state == 1);

        // the last cell of a full grid, with the target reached, wins the level
        Phone.await("next piece", () -> g.pieces != null && g.pieces.length == 1);
        Part1.fill(g.cells, (c, r) -> c != 0 || r != 8);
        java.util.Arrays.fill(g.firstFound, true);
        java.util.Arrays.fill(g.secondFound, true);
        java.util.Arrays.fill(g.thirdFound, true);
        g.levelScore = GameState.LEVEL_VALUES[0];
        g.pieces[0].kind = 0;
        g.pieces[0].column = 0;
        g.pieces[0].digit = Part1.solved(0, 8);
        Phone.press(m, Phone.FIRE);
        assertTrue(g.levelComplete);
        Phone.await("result popup", () -> g.popup.isShowing());
        Phone.await("score screen", () -> m.screen == 7);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(2, m.screen);
        assertEquals(1, g.level);
        assertTrue(g.unlocked[1]);
    }
}
