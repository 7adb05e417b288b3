package com.Belbeto.audio;

/**
 * Boots part 2's MIDlet to its main menu, sound on.
 */
final class Part2 {
    static GameMidlet boot() {
        GameMidlet.SPLASH_DUR = 0;
        GameMidlet.INTRO_DUR = 0;
        GameMidlet m = (GameMidlet) Phone.start("Nokia6280Midlet");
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
}
