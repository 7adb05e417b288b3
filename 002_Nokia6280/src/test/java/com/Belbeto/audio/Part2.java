package com.Belbeto.audio;

/**
 * Boots part 2's MIDlet to its main menu, sound on.
 */
final class Part2 {
    static GameMidlet boot() {
        return boot("memory");
    }

    static GameMidlet boot(String rms) {
        GameMidlet.SPLASH_DUR = 0;
        GameMidlet.INTRO_DUR = 0;
        GameMidlet m = (GameMidlet) Phone.start("Nokia6280Midlet", rms);
        Phone.await("sound prompt", () -> m.screen == GameMidlet.SCREEN_INTRO);
        Phone.press(m, Phone.LEFT_SOFT);
        return m;
    }

    /**
     * A solved grid, indexed [column][row] as the game's cells are.
     */
    static int solved(int column, int row) {
        return (row * 3 + row / 3 + column) % 9 + 1;
    }

    /**
     * Fills the 9x9 grid with the solved digits, except the cells the filter leaves out.
     */
    static void fill(Cell[][] cells, java.util.function.BiPredicate<Integer, Integer> keep) {
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (keep.test(c, r)) {
                    cells[c][r].state = 1;
                    cells[c][r].digit = solved(c, r);
                }
            }
        }
    }

    /**
     * From the main menu: New game, level 1, intro popup waited out.
     */
    static SudokuGame play(GameMidlet m) {
        Phone.press(m, Phone.FIRE);
        Phone.press(m, Phone.LEFT_SOFT);
        SudokuGame g = m.g;
        awaitPiece(g);
        return g;
    }

    static void awaitPiece(SudokuGame g) {
        Phone.await("a falling piece", () -> g.pieces != null && g.pieces.length == 1);
    }

    /**
     * Makes the falling piece the given digit in the given column.
     */
    static void set(SudokuGame g, int column, int digit) {
        g.pieces[0].kind = 0;
        g.pieces[0].column = column;
        g.pieces[0].digit = digit;
    }

    /**
     * Fills all of the grid but its top left cell, with every region already scored.
     */
    static void fillAllButOne(SudokuGame g) {
        fill(g.cells, (c, r) -> c != 0 || r != 8);
        java.util.Arrays.fill(g.boxDone, true);
        java.util.Arrays.fill(g.colDone, true);
        java.util.Arrays.fill(g.rowDone, true);
    }
}
