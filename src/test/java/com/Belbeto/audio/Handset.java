package com.Belbeto.audio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * One of the suite's MIDlets booted to its main menu with the sound on: part 1's (GameApp with
 * GameState) or part 2's (GameMidlet with SudokuGame), chosen by the system property "part".
 * The jobs' tests read and lay out both through part 2's names; the screens have the same
 * numbers in both parts.
 */
final class Handset {
    static final int PART = Integer.getInteger("part", 2);
    static final String MIDLET = PART == 1 ? "ComMidlet" : "Nokia6280Midlet";

    /**
     * Part 1's name for each of part 2's names that differ.
     */
    private static final Map<String, String> PART1 = new HashMap<String, String>();
    static {
        String[] names = { "music", "sound", "aboutLines", "creditsLines", "aboutScroll",
                "creditsScroll", "connection", "bt", "score", "levelScore", "SCORE_TARGETS",
                "LEVEL_VALUES", "bestScores", "levelBest", "finished", "gameOver", "practiceMode",
                "practice", "localFirst", "isHost", "linked", "joined", "startLevel(", "loadLevel",
                "activeCount(", "countAlive", "ticker", "popup", "correctCount", "moveCount" };
        for (int i = 0; i < names.length; i += 2) {
            PART1.put(names[i], names[i + 1]);
        }
    }

    final MIDlet midlet;

    Handset(String rms) {
        if (PART == 1) {
            GameApp.SPLASH_DELAY = 0;
            GameApp.INTRO_DELAY = 0;
        } else {
            GameMidlet.SPLASH_DUR = 0;
            GameMidlet.INTRO_DUR = 0;
        }
        midlet = Phone.start(MIDLET, rms);
        Phone.await("sound prompt", () -> screen() == GameMidlet.SCREEN_INTRO);
        press(Phone.LEFT_SOFT);
    }

    static Handset boot() {
        return new Handset("memory");
    }

    void press(int... keys) {
        for (int key : keys) {
            Phone.press(midlet, key);
        }
    }

    int screen() {
        return app("screen");
    }

    void awaitScreen(String what, int screen) {
        Phone.await(what, () -> screen() == screen);
    }

    private static String name(String name) {
        return PART == 1 && PART1.containsKey(name) ? PART1.get(name) : name;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name(name));
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A field of the MIDlet.
     */
    <T> T app(String name) {
        return get(midlet, name);
    }

    Object game() {
        return app("game");
    }

    /**
     * A field of the game.
     */
    <T> T game(String name) {
        return get(game(), name);
    }

    void set(String name, Object value) {
        try {
            field(game().getClass(), name).set(game(), value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a method of the game that takes ints and booleans.
     */
    Object call(String method, Object... args) {
        try {
            String name = PART == 1 && PART1.containsKey(method + "(") ? PART1.get(method + "(") : method;
            for (Method m : game().getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(game(), args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no method " + method);
    }

    int target(int level) {
        return ((int[]) get(game(), "SCORE_TARGETS"))[level];
    }

    Cell[][] cells() {
        return game("cells");
    }

    Cell piece() {
        return ((Cell[]) game("pieces"))[0];
    }

    SlotBuffer player(int index) {
        return ((SlotBuffer[]) game("players"))[index];
    }

    boolean popupShown() {
        Object popup = game("ticker");
        return PART == 1 ? ((MessagePopup) popup).isShowing() : ((Ticker) popup).isShown();
    }

    boolean noMoreNumbersShown() {
        Object popup = game("ticker");
        return popupShown() && (PART == 1 ? Arrays.asList(((MessagePopup) popup).getLines()).contains("No more")
                : ((Ticker) popup).getLines() == Resources.noMoreLines);
    }

    Player music() {
        return ((Player[]) get(app("music"), "players"))[0];
    }

    int pixel(int x, int y) {
        return Phone.pixel(midlet, "backBuffer", x, y);
    }

    /**
     * Text lines that fit on the help and about screens.
     */
    int helpRows() {
        return PART == 1 ? 17 : 10;
    }

    int aboutRows() {
        return PART == 1 ? 11 : 10;
    }

    /**
     * From the main menu: New game, level 1, intro popup waited out.
     */
    void play() {
        press(Phone.FIRE, Phone.LEFT_SOFT);
        awaitPiece();
    }

    void awaitPiece() {
        Phone.await("a falling piece", () -> {
            Cell[] pieces = game("pieces");
            return pieces != null && pieces.length == 1;
        });
    }

    /**
     * Makes the falling piece the given digit in the given column.
     */
    void setPiece(int column, int digit) {
        piece().kind = 0;
        piece().column = column;
        piece().digit = digit;
    }

    /**
     * A solved grid, indexed [column][row] as the game's cells are.
     */
    static int solved(int column, int row) {
        return (row * 3 + row / 3 + column) % 9 + 1;
    }

    /**
     * Fills the 9x9 grid with the solved digits, in the cells the filter keeps.
     */
    void fill(BiPredicate<Integer, Integer> keep) {
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (keep.test(c, r)) {
                    cells()[c][r].state = 1;
                    cells()[c][r].digit = solved(c, r);
                }
            }
        }
    }

    /**
     * Fills all of the grid but its top left cell, with every region already scored.
     */
    void fillAllButOne() {
        fill((c, r) -> c != 0 || r != 8);
        for (String done : new String[] { "boxDone", "colDone", "rowDone" }) {
            Arrays.fill((boolean[]) game(done), true);
        }
    }
}
