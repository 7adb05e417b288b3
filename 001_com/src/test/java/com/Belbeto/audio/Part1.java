package com.Belbeto.audio;

/**
 * Boots part 1's MIDlet to its main menu, sound on, and reaches its play.
 */
final class Part1 {
    static GameApp boot() {
        return boot("memory");
    }

    static GameApp boot(String rms) {
        GameApp.SPLASH_DELAY = 0;
        GameApp.INTRO_DELAY = 0;
        GameApp m = (GameApp) Phone.start("ComMidlet", rms);
        Phone.await("sound prompt", () -> m.screen == 19);
        Phone.press(m, Phone.LEFT_SOFT);
        return m;
    }

    static int solved(int column, int row) {
        return Part2.solved(column, row);
    }

    static void fill(Cell[][] cells, java.util.function.BiPredicate<Integer, Integer> keep) {
        Part2.fill(cells, keep);
    }

    /**
     * From the main menu: New game, level 1, intro popup waited out.
     */
    static GameState play(GameApp m) {
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.LEFT_SOFT);
        GameState g = m.game;
        awaitPiece(g);
        return g;
    }

    static void awaitPiece(GameState g) {
        Phone.await("a falling piece", () -> g.pieces != null && g.pieces.length == 1);
    }

    static void set(GameState g, int column, int digit) {
        g.pieces[0].kind = 0;
        g.pieces[0].column = column;
        g.pieces[0].digit = digit;
    }

    /**
     * Fills all of the grid but its top left cell, with every region already scored.
     */
    static void fillAllButOne(GameState g) {
        fill(g.cells, (c, r) -> c != 0 || r != 8);
        java.util.Arrays.fill(g.firstFound, true);
        java.util.Arrays.fill(g.secondFound, true);
        java.util.Arrays.fill(g.thirdFound, true);
    }
}
