/*
 * Holds the board, the falling piece, the scores and the turn order of a falling-digit Sudoku, and
 * runs its rules and drawing. loadLevel(int, boolean, int) builds the grid for the chosen mode.
 * Each frame, update moves the piece, and afterMove lands it through dropPiece. checkCompletions
 * then scores finished boxes, rows and columns and decides when a level ends. Key presses enter
 * through handleKey, and popup messages come back through popupFinished, which resumes turns,
 * spawns pieces or ends the level. Mode 0 keeps its running game and best scores in record stores,
 * and versus modes keep each player's digits in SlotBuffer slots and pass turns through startTurn.
 */
package com.Belbeto.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Part 1's copy of SudokuGame's rules and state, under the names GameApp and MessagePopup use.
 * Runs the falling-digit Sudoku. mode 0 is the single-player level game. Modes 1 and 2 are
 * versus games in which players take turns placing digits from their own slots. Mode 2 exchanges
 * moves through midlet.sendBluetooth.
 */
public final class GameState {

    /**
     * Grid indexed [column][row], with row 0 at the bottom, drawn just above boardBottom. Only
     * rows 0 to 8 form the Sudoku; mode 0 adds rows above them, where a landing scores nothing and
     * counts as overflow.
     */
    Cell[][] cells = null;

    /**
     * Every place that fills this array creates it with one element. It is null when nothing falls
     * and becomes empty once withoutIndex removes the landed piece, which is why afterMove tests
     * pieces.length == 0.
     */
    Cell[] pieces = null;

    /**
     * Screen size in pixels, used to reset the clip after drawing clipped sprites.
     */
    int screenWidth = 0;

    int screenHeight = 0;

    Random random;

    /**
     * Pixels a piece falls per step. It is 0 while paused, which also stops drawPiece from showing
     * the piece. It is 1 normally and 3 with fast drop in mode 0, and 5 in versus.
     */
    int speed = 1;

    /**
     * Pixel offset added to the piece's x while it slides sideways. update eases it back to 0, and
     * the piece does not fall until it gets there.
     */
    int scroll = 0;

    int scrollSpeed = 1;

    /**
     * First step of a slide. Each update lowers scrollSpeed by one until it reaches 1.
     */
    static int DEFAULT_SCROLL = 5;

    /**
     * Set only while the down key is held in mode 0. update then moves the piece on every frame
     * instead of every 200 ms.
     */
    boolean fastDrop = false;

    /**
     * Start of the current one-second blink cycle, in milliseconds.
     */
    long lastBlink = 0;

    /**
     * Nine in every mode. Loops also use it as the number of digits, boxes and Sudoku rows, so
     * digitCounts, boxDone, rowDone and colDone are walked with it too.
     */
    int cols = 9;

    /**
     * 17 rows in mode 0 and 10 in versus, set by loadLevel.
     */
    int rows = 15;

    /**
     * Board width in pixels, used to centre popup images and wait messages.
     */
    int boardWidth = 0;

    /**
     * Pixel y of the board floor. rowFor and every draw method measure rows upward from it.
     */
    int boardBottom = 0;

    /**
     * Result of pickNextDigit. It holds 1 to 9 for a digit, 10 for a versus wildcard, 101 for a
     * mode 0 bonus piece, or -1 when the versus pool is empty.
     */
    int nextDigit;

    /**
     * Copies of digits 1 to 9, at index digit - 1, still in the pool. A copy is taken when dealt,
     * and given back when a piece becomes a bomb, a bomb clears a cell, or a landing above row 8
     * drops its digit.
     */
    int[] digitCounts = { 9, 9, 9, 9, 9, 9, 9, 9, 9 };

    /**
     * Spent in toggleBomb to turn a piece into a clearing piece, and worth 20 points each in
     * stop.
     */
    int reserve = 0;

    /**
     * The end bonus that stop() paid.
     */
    int bonusScore = 0;

    /**
     * Bombs spent. It is saved and restored with the game.
     */
    int removedCount = 0;

    /**
     * Landings that repeated a digit in their box, row or column, each costing 50 points.
     */
    int wrongCount = 0;

    /**
     * Valid placements, shown as the first statistic.
     */
    int moveCount = 0;

    /**
     * Bonus pieces landed.
     */
    int bonusCount = 0;

    /**
     * Score of the current level. It is never lowered below 0.
     */
    int levelScore = 0;

    /**
     * Sum of level scores, added by stop. The fresh-level path of loadLevel(int, boolean, int)
     * resets it to 0.
     */
    int totalScore = 0;

    /**
     * Index into LEVEL_VALUES, levelBest and unlocked, so it must stay within 0 to 16.
     */
    int level = 0;

    /**
     * Once set, spawnPiece returns at once and canAct turns false, so nothing more lands.
     */
    boolean levelComplete = false;

    /**
     * Practice play has no score target and is never saved. drawPiece shows the drop guide for it.
     */
    boolean practice = false;

    /**
     * Set when the target is reached before the grid fills. handleEnd then opens the game menu
     * instead of calling stop.
     */
    boolean canFinish = false;

    /**
     * Set by resume when midlet.showFinish is on. checkCompletions then skips the early finish,
     * and stop pays the reserve bonus.
     */
    boolean keepGoing = false;

    /**
     * Ends play. update calls stop on the next frame, draw shows nothing, and isRunning blocks
     * game keys.
     */
    boolean gameOver = false;

    /**
     * Number of 3x3 boxes checked by checkCompletions.
     */
    int regionCount = 9;

    /**
     * Regions already scored. Each box, row and column is paid once per level, however often it
     * stays complete.
     */
    boolean[] boxDone = { false, false, false, false, false, false, false,
            false, false };

    boolean[] rowDone = { false, false, false, false, false, false, false,
            false, false };

    boolean[] colDone = { false, false, false, false, false, false, false,
            false, false };

    // Bounds of the 3x3 boxes as {minX, minY, maxX, maxY}
    int[][] boxBounds = { { 0, 0, 2, 2 }, { 3, 0, 5, 2 }, { 6, 0, 8, 2 },
            { 0, 3, 2, 5 }, { 3, 3, 5, 5 }, { 6, 3, 8, 5 }, { 0, 6, 2, 8 },
            { 3, 6, 5, 8 }, { 6, 6, 8, 8 } };

    /**
     * Owning MIDlet, used for sound, screen changes, frame delay, messages and Bluetooth sends.
     */
    GameApp midlet;

    /**
     * Target score per level, indexed 0 to 16. levelBest and unlocked have one entry per
     * target.
     */
    static final int[] LEVEL_VALUES = { 300, 500, 700, 900, 1100, 1300, 1500,
            1700, 1900, 2100, 2300, 2500, 2700, 2900, 3100, 3300, 3500 };

    /**
     * Best levelScore per level, persisted by saveBest and raised by stop.
     */
    int[] levelBest = new int[17];

    /**
     * Levels opened so far, persisted with levelBest. The two-argument loadLevel sets an entry.
     */
    boolean[] unlocked = new boolean[17];

    /**
     * 0 single player, 1 local versus, 2 versus over Bluetooth.
     */
    int mode = 0;

    /**
     * In mode 2, true when the local side plays player 0. drawQueue, markCompleted and syncTurn
     * use it to pick the local player.
     */
    boolean isHost = false;

    /**
     * One SlotBuffer per player. Its slots hold the digits in hand, and count holds completed
     * regions, used as the versus score. setupPlayers may reorder the array.
     */
    SlotBuffer[] players;

    /**
     * Index into players and playerActive of the side whose turn it is.
     */
    int currentPlayer = 0;

    /**
     * Inactive players are skipped by nextPlayerIndex and left out of countAlive.
     */
    boolean[] playerActive;

    /**
     * A shuffled permutation of 0 to 8 from shuffledDigits. For each digit, pickNextDigit turns
     * the one draw that leaves exactly this many copies into a wildcard. For example, if
     * startCounts[2] is 4, the draw of digit 3 that leaves 4 copies is dealt as 10.
     */
    int[] startCounts;

    /**
     * Versus turn step: 0 choose a slot, 1 choose a column, 2 the piece falls.
     */
    int turnPhase = 0;

    /**
     * Selected slot from 0 to 5, or 6 for the end-turn entry drawn after the slots.
     */
    int pickIndex = 0;

    /**
     * Queue of messages. popupFinished is called back when each message closes.
     */
    MessagePopup popup = null;

    /**
     * Cell of a rejected versus landing, kept until popupFinished(2) clears it.
     */
    int pendingCol;

    int pendingRow;

    /**
     * A rejected versus landing waits here until popupFinished(2) returns its digit to the player's
     * slots.
     */
    boolean pendingPlacement = false;

    /**
     * Reset for every versus game.
     */
    boolean joined = false;

    /**
     * This turn's successful placements as "digit:column:row:;" entries, the format
     * receiveData reads.
     */
    String moveLog = "";

    /**
     * Time of the last automatic fall step in mode 0, spacing steps 200 ms apart.
     */
    long lastAutoTime = 0;

    /**
     * Only wires up the owner, screen size, a time-seeded random source and the popup. The board
     * is built later by loadLevel.
     */
    GameState(int width, int height, GameApp midlet) {
        this.midlet = midlet;
        screenWidth = width;
        screenHeight = height;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        popup = new MessagePopup(this);
    }

    /**
     * Resets the falling and animation state, then builds a grid for the mode. When loadSaved is
     * false, mode 0 first tries to continue the stored game. A stored game can replace the level
     * argument with its own level. Otherwise it starts the level afresh and clears totalScore.
     * Versus creates players and a full pool. Every path ends in resume, which sets the fall speed
     * for the mode.
     */
    final void loadLevel(int level, boolean loadSaved, int mode) {
        scroll = 0;
        scrollSpeed = 1;
        fastDrop = false;
        this.mode = mode;
        pieces = null;
        lastBlink = 0;
        lastAutoTime = 0;
        gameOver = false;
        if (mode == 0) {
            cols = 9;
            rows = 17;
            boardWidth = cols * Cell.SIZE;
            boardBottom = 320;
            // A new grid is made on every call, so loadState and the fresh start both write into
            // clean cells.
            cells = new Cell[cols][rows];
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    cells[i][j] = new Cell();
                }
            }
            this.level = level;
            // Best scores and unlocks are read before a possible saveBest in the fresh start,
            // which rewrites the whole record.
            loadBest();
            // loadState runs only when loadSaved is false. It returns true only if a running game
            // was restored, including its score, level, pool and board.
            if (!loadSaved && loadState(false)) {
                // The saved record had no falling piece (column -1), so a new one is dealt.
                if (pieces == null) {
                    spawnPiece();
                }
                // The done flags were restored, so only regions finished since the save are
                // scored. The end-of-level test also runs again.
                checkCompletions();
            } else {
                // The two-argument loadLevel clears the board, pool and counters for this.level.
                loadLevel(level, true);
                totalScore = 0;
            }
        } else if (mode == 1 || mode == 2) {
            joined = false;
            cols = 9;
            rows = 10;
            boardWidth = cols * Cell.SIZE;
            boardBottom = 262;
            cells = new Cell[cols][rows];
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    cells[i][j] = new Cell();
                }
            }
            // One SlotBuffer per player, as many as midlet.playerCount.
            players = new SlotBuffer[midlet.playerCount];
            playerActive = new boolean[midlet.playerCount];
            for (int i = 0; i < players.length; i++) {
                players[i] = new SlotBuffer("");
                players[i].count = 0;
                // colorIndex keeps the player's starting index, so the colour drawPlayers takes
                // from it stays with the player after setupPlayers reorders the array.
                players[i].colorIndex = i;
                playerActive[i] = true;
            }
            currentPlayer = 0;
            // Clears the done flags so that regions of a previous game are not treated as already
            // scored.
            for (int i = 0; i < cols; i++) {
                boxDone[i] = false;
                rowDone[i] = false;
                colDone[i] = false;
            }
            // Chooses again which draw of each digit becomes a wildcard in this game.
            startCounts = shuffledDigits();
            // Each versus game starts with nine copies of every digit.
            for (int i = 0; i < cols; i++) {
                digitCounts[i] = 9;
            }
            // Only local versus deals six digits to every player up front. Mode 2 fills slots
            // through startTurn and prepareGame.
            if (mode == 1) {
                for (int i = 0; i < players.length; i++) {
                    for (int j = 0; j < 6; j++) {
                        pickNextDigit();
                        players[i].add(nextDigit);
                    }
                }
            }
        }
        resume();
    }

    final void pause() {
        // With speed 0 the piece's offset stops growing, and drawPiece hides it.
        speed = 0;
        if (mode == 0) {
            popup.dismiss();
        }
    }

    final void resume() {
        // With the option flag set the game keeps going. checkCompletions then ignores the
        // score target, and stop pays out the reserve.
        if (mode == 0 && midlet.showFinish) {
            keepGoing = true;
            levelComplete = false;
        }
        // Mode 0 falls 1 pixel per step, and versus falls 5.
        if (mode == 0) {
            speed = 1;
        } else if (mode == 1 || mode == 2) {
            speed = 5;
        }
    }

    private void setFastDrop(boolean fast) {
        // Fast drop exists only in mode 0. It sets speed 3 and a frameDelay of 20 instead of 54,
        // and both are restored on release.
        if (mode == 0) {
            fastDrop = fast;
            speed = fast ? 3 : 1;
            midlet.frameDelay = fast ? 20 : 54;
        }
    }

    final void release() {
        // Drops the board and piece. Any later update or draw returns early because draw tests
        // cells for null.
        cells = null;
        pieces = null;
        random = null;
        GameGraphics.clearImages();
    }

    // Returns the indices 0..8 in a random order
    private int[] shuffledDigits() {
        // Makes 20 swaps of two positions picked at random. Math.abs of a remainder by 9 is always
        // 0 to 8, so the result is always a permutation of 0 to 8, with some orders more likely
        // than others.
        int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        for (int i = 0; i < 20; i++) {
            int first = Math.abs(random.nextInt() % cols);
            int second = Math.abs(random.nextInt() % cols);
            int tmp = order[first];
            order[first] = order[second];
            order[second] = tmp;
        }
        return order;
    }

    private void pickNextDigit() {
        // Mode 0 deals a bonus piece about 9% of the time. Otherwise it deals the first digit, in
        // random order, that is still in stock and fits the lowest free cell of some column. If
        // none fits, any stocked digit is dealt.
        if (mode == 0) {
            nextDigit = -1;
            boolean found = false;
            int bonusKind = -1;
            int[] order = shuffledDigits();
            // Occasionally hand out a bonus piece instead of a digit
            if (Math.abs(random.nextInt() % 1000) < 90) {
                bonusKind = 101;
            }
            if (bonusKind < 0) {
                for (int i = 0; i < cols; i++) {
                    int d = order[i] + 1;
                    nextDigit = d;
                    if (digitCounts[d - 1] > 0 && canPlaceDigit(d)) {
                        found = true;
                        digitCounts[d - 1]--;
                        break;
                    }
                }
                // The loop below ends because countRemaining shows that at least one digit still
                // has a copy.
                if (!found && countRemaining() > 0) {
                    int d;
                    do {
                        d = Math.abs(random.nextInt() % 9);
                    } while (digitCounts[d] == 0);
                    nextDigit = d + 1;
                    digitCounts[d]--;
                }
            } else {
                nextDigit = bonusKind;
            }
        } else if (mode == 1 || mode == 2) {
            // Versus deals the first stocked digit in random order, with no fit test. nextDigit
            // stays -1 when the pool is empty, which stops the refill loops in prepareGame and
            // startTurn.
            nextDigit = -1;
            boolean found = false;
            int[] order = shuffledDigits();
            for (int i = 0; i < cols; i++) {
                int d = order[i] + 1;
                if (digitCounts[d - 1] > 0) {
                    nextDigit = d;
                    digitCounts[d - 1]--;
                    // This digit's remaining count has just reached its startCounts entry, so this
                    // copy is dealt as a wildcard. The count was already lowered, so the digit's
                    // copy is used up.
                    if (digitCounts[d - 1] == startCounts[d - 1]) {
                        nextDigit = 10;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                nextDigit = -1;
            }
        }
    }

    private int countRemaining() {
        // Total copies left in the pool across all nine digits.
        int total = 0;
        for (int i = 0; i < cols; i++) {
            total += digitCounts[i];
        }
        return total;
    }

    private void spawnPiece() {
        // Nothing is dealt after the level is won.
        if (levelComplete) {
            return;
        }
        pieces = new Cell[1];
        // A column chosen at random. If its top row is settled, the board is full there: the game
        // ends and saveGame stores only the finished flag.
        int col = Math.abs(random.nextInt() % 9);
        if (cells[col][rows - 1].state == 1) {
            pieces = null;
            gameOver = true;
            saveGame();
        } else {
            pickNextDigit();
            pieces[0] = new Cell();
            pieces[0].state = 0;
            pieces[0].column = col;
            pieces[0].offset = 0;
            pieces[0].digit = nextDigit;
            // Values above 9 (the bonus kind 101) move into kind, and the piece starts with digit
            // 0.
            if (pieces[0].digit > 9) {
                pieces[0].kind = pieces[0].digit;
                pieces[0].digit = 0;
            }
            scroll = 0;
            if (pieces[0].kind == 101) {
                // A bonus piece takes a digit that fits the lowest free cell of its column, if the
                // pool has one.
                rerollValue();
            }
        }
    }

    final void handleKey(int key, int keyCode, int type) {
        // During the other side's turn in mode 2, only the right soft key, which opens the game
        // menu, gets through.
        if (mode == 2 && !isMyTurn() && key != GameApp.RIGHT_SOFT) {
            return;
        }
        // Soft keys count only when keyCode is -5000 on a press. The left soft key acts like fire.
        if (keyCode == -5000 && type == GameApp.PRESS) {
            if (key == GameApp.RIGHT_SOFT) {
                midlet.openGameMenu();
                return;
            }
            if (key == GameApp.LEFT_SOFT) {
                confirm();
                return;
            }
        }
        // Game keys do nothing while the popup is not ready or the game is over.
        if (!isRunning()) {
            return;
        }
        if (type == GameApp.PRESS) {
            // Up toggles the bomb, left and right move, fire drops, and down holds fast drop until
            // released.
            switch (keyCode) {
            case Canvas.UP:
                toggleBomb();
                return;
            case Canvas.LEFT:
                moveSelected(0);
                return;
            case Canvas.FIRE:
                confirm();
                return;
            case Canvas.RIGHT:
                moveSelected(1);
                return;
            case Canvas.DOWN:
                setFastDrop(true);
                return;
            default:
                return;
            }
        }
        if (type == GameApp.RELEASE) {
            switch (keyCode) {
            case Canvas.DOWN:
                setFastDrop(false);
                return;
            default:
                return;
            }
        }
    }

    private void moveSelected(int dir) {
        // dir 0 moves left and 1 moves right. In mode 0 the whole piece shifts one column if
        // canMove allows it. scroll starts one cell back toward the old column, so the piece
        // slides into place instead of jumping.
        if (mode == 0) {
            if (pieces.length >= 1 && canMove(dir)) {
                int count = pieces.length;
                switch (dir) {
                case 0:
                    for (int i = 0; i < count; i++) {
                        pieces[i].column--;
                    }
                    scroll = Cell.SIZE;
                    scrollSpeed = DEFAULT_SCROLL;
                    break;
                case 1:
                    for (int i = 0; i < count; i++) {
                        pieces[i].column++;
                    }
                    scroll = -Cell.SIZE;
                    scrollSpeed = DEFAULT_SCROLL;
                    break;
                default:
                    break;
                }
                // A bonus piece picks a digit again, to fit the new column.
                if (pieces[0].kind == 101) {
                    rerollValue();
                }
            }
        } else if (mode == 1 || mode == 2) {
            // In phase 0 the cursor moves across the slots, and in phase 1 the piece moves over
            // the columns. Phase 2 ignores sideways moves.
            switch (turnPhase) {
            case 0:
                // Moving past either end of the slots wraps between 0 and 6. The sign of
                // scroll flips so the slide comes from the other side.
                pickIndex = pickIndex + (dir == 0 ? -1 : 1);
                scroll = Cell.SIZE * (dir == 0 ? -1 : 1);
                scrollSpeed = DEFAULT_SCROLL;
                if (pickIndex < 0) {
                    pickIndex = 6;
                    scroll = scroll * -1;
                } else if (pickIndex > 6) {
                    pickIndex = 0;
                    scroll = scroll * -1;
                } else if (pickIndex > (players[currentPlayer].firstFreeSlot() - 1)) {
                    if (dir == 0) {
                        pickIndex = players[currentPlayer].firstFreeSlot() - 1;
                    } else if (dir == 1) {
                        pickIndex = 6;
                    }
                }
                break;
            case 1:
                // The piece is held above the board in phase 1, so only the board edges limit it.
                // Settled cells do not.
                switch (dir) {
                case 0:
                    if (pieces[0].column > 0) {
                        pieces[0].column--;
                        scroll = Cell.SIZE;
                        scrollSpeed = DEFAULT_SCROLL;
                    }
                    break;
                case 1:
                    if (pieces[0].column < (cols - 1)) {
                        pieces[0].column++;
                        scroll = -Cell.SIZE;
                        scrollSpeed = DEFAULT_SCROLL;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    // Gives a bonus piece a digit that fits the first free cell of its column
    private void rerollValue() {
        // Scans rows 0 to 8 of the piece's column from the bottom. At the first empty cell, it
        // tries the shuffled candidates and takes the first one with a copy in the pool, giving
        // any earlier digit back.
        if (pieces[0].kind == 101) {
            for (int r = 0; r < cols; r++) {
                if (cells[pieces[0].column][r].state == -1) {
                    Vector vector = shuffleVector(
                            candidateDigits(pieces[0].column, r));
                    for (int i = 0; i < vector.size(); i++) {
                        int[] order = shuffledDigits();
                        for (int j = 0; j < cols; j++) {
                            int value = ((Integer) vector.elementAt(i))
                                    .intValue();
                            int d = order[j] + 1;
                            if (digitCounts[d - 1] > 0 && value == d) {
                                int old = pieces[0].digit;
                                pieces[0].digit = d;
                                digitCounts[d - 1]--;
                                if (old > 0) {
                                    digitCounts[old - 1]++;
                                }
                                return;
                            }
                        }
                    }
                    // Only the lowest free cell is tried. If no candidate is in stock, the loop
                    // stops here.
                    break;
                }
            }
        }
        // With no digit found, including a column full up to row 8, the piece goes back to digit
        // 0. dropPiece then gives it a random stocked digit on landing.
        int old;
        if ((old = pieces[0].digit) > 0) {
            digitCounts[old - 1]++;
        }
        pieces[0].digit = 0;
    }

    final void update() {
        // The popup advances on every frame, even off the game screen. Game logic runs only while
        // midlet.screen is 2.
        popup.update();
        if (midlet.screen != 2) {
            return;
        }
        // lastBlink advances in whole seconds here. The draw code uses the first 500 ms of each
        // second for blinking.
        if (System.currentTimeMillis() - lastBlink >= 1000) {
            lastBlink = System.currentTimeMillis();
        }
        if (gameOver) {
            stop();
            return;
        }
        if (scroll != 0) {
            // Steps toward 0 by scrollSpeed, which shrinks to 1. An offset of 15 at speed 5 goes
            // 10, 6, 3, 1, 0. The sign is tested each step, so an overshoot turns back.
            scroll += scrollSpeed * (scroll > 0 ? -1 : 1);
            if (scrollSpeed > 1) {
                scrollSpeed--;
            }
        } else if (mode == 0) {
            if (pieces == null || gameOver) {
                return;
            }
            // Falls speed pixels every 200 ms, or on every frame during fast drop, then afterMove
            // tests for a landing.
            if ((System.currentTimeMillis() - lastAutoTime >= 200) || fastDrop) {
                int count = pieces.length;
                for (int i = 0; i < count; i++) {
                    pieces[i].offset += speed;
                }
                afterMove();
                lastAutoTime = System.currentTimeMillis();
            }
        } else if (mode == 1 || mode == 2) {
            if (pieces == null || pieces.length < 1 || gameOver) {
                return;
            }
            // Versus pieces fall only after confirm has moved the turn to phase 2, one step per
            // frame.
            if (turnPhase == 2) {
                pieces[0].offset += speed;
                afterMove();
            }
        }
    }

    private boolean canMove(int dir) {
        // Blocks a move at the board edge, or when the neighbouring cell at the row under the
        // piece's centre is settled. Cells still blinking (state 100) do not block.
        int count = pieces.length;
        boolean ok = true;
        switch (dir) {
        case 0:
            for (int i = 0; i < count; i++) {
                if ((pieces[i].column == 0)
                        || (pieces[i].column > 0)
                        && (cells[pieces[i].column - 1][rowFor(
                                pieces[i].offset + Cell.SIZE / 2)].state == 1)) {
                    ok = false;
                    break;
                }
            }
            break;
        case 1:
            for (int i = 0; i < count; i++) {
                if ((pieces[i].column == cols - 1)
                        || (pieces[i].column < cols - 1)
                        && (cells[pieces[i].column + 1][rowFor(
                                pieces[i].offset + Cell.SIZE / 2)].state == 1)) {
                    ok = false;
                    break;
                }
            }
            break;
        default:
            break;
        }
        return ok;
    }

    private int rowFor(int pixel) {
        // Turns a pixel y into the row under it. With boardBottom 320, pixel 310 gives (320 - 310
        // - 10) / 20 = 0, and pixel 290 gives 1. Integer division rounds toward zero, so results
        // from -19 to 19 all give 0.
        return (boardBottom - pixel - Cell.SIZE / 2) / Cell.SIZE;
    }

    /**
     * Starts the current level afresh and marks it unlocked in the best-score store. Outside
     * practice no piece is spawned here; spawnNext, reached from popupFinished(3), does that.
     */
    final void loadLevel(int level, boolean fromMenu) {
        // Message 3 is the level start popup, which drawPopup draws with the level number and
        // target. When it closes, popupFinished(3) deals the first piece.
        if (fromMenu && !practice) {
            notifyEvent(3);
        }
        levelScore = 0;
        wrongCount = 0;
        // Each level starts with five reserves for bombs.
        reserve = 5;
        removedCount = 0;
        moveCount = 0;
        bonusCount = 0;
        canFinish = false;
        keepGoing = false;
        levelComplete = false;
        pieces = null;
        // Clears every cell, including rows above the Sudoku, and resets any explosion marks.
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                cells[i][j].state = -1;
                cells[i][j].kind = 0;
            }
        }
        for (int i = 0; i < cols; i++) {
            boxDone[i] = false;
            rowDone[i] = false;
            colDone[i] = false;
        }
        for (int i = 0; i < cols; i++) {
            digitCounts[i] = 9;
        }
        // Playing a level unlocks it. The record is rewritten at once, so the unlock holds even if
        // the level is never finished.
        unlocked[level] = true;
        saveBest();
        // Practice has no start popup, so it deals its first piece here.
        if (practice) {
            spawnPiece();
        }
    }

    private Vector shuffleVector(Vector vector) {
        // Moves a randomly chosen element to the end, 2 × size times. The vector is changed in
        // place and returned. An empty vector skips the loop, so no remainder by zero is taken.
        int size = vector.size();
        for (int i = 0; i < size * 2; i++) {
            int pos = Math.abs(random.nextInt() % size);
            Object value = vector.elementAt(pos);
            vector.removeElementAt(pos);
            vector.addElement(value);
        }
        return vector;
    }

    // Digits that do not yet appear in the box, row or column of the cell
    private Vector candidateDigits(int col, int row) {
        // Candidates are added as Integer objects in ascending order, from 1 to 9.
        Vector vector = new Vector();
        for (int i = 0; i < cols; i++) {
            if (!hasDigitAtLeast(col, row, i + 1, 1)) {
                vector.addElement(new Integer(i + 1));
            }
        }
        return vector;
    }

    private void dropPiece(int row, int index) {
        // row is the highest occupied row under the piece, or -1 when it hits the floor, and the
        // piece settles at row + 1. A bomb settles nothing. It empties the cell it hit and marks
        // it with kind 103, so drawBoard can play the explosion.
        if (mode == 0) {
            if (pieces[index].kind == 100) {
                midlet.sound.play(4, false);
                if (row >= 0) {
                    cells[pieces[index].column][row].state = -1;
                    cells[pieces[index].column][row].kind = 103;
                    notifyEvent(6);
                    // The cleared digit returns to the pool only for rows below 8.
                    if (row < cols - 1) {
                        digitCounts[cells[pieces[index].column][row].digit - 1]++;
                    }
                }
                // The bomb leaves the piece array empty, so afterMove checks the board and deals
                // the next piece.
                pieces = withoutIndex(pieces, index);
                removedCount++;
                setFastDrop(false);
                return;
            }

            cells[pieces[index].column][row + 1].state = 1;
            cells[pieces[index].column][row + 1].digit = pieces[index].digit;
            if (pieces[index].kind == 101) {
                bonusCount++;
            }
            // A bonus piece still without a digit takes the first stocked digit, in random order.
            if (pieces[index].kind == 101 && pieces[index].digit == 0) {
                int[] order = shuffledDigits();
                for (int i = 0; i < cols; i++) {
                    if (digitCounts[order[i]] > 0) {
                        digitCounts[order[i]]--;
                        cells[pieces[index].column][row + 1].digit = order[i] + 1;
                        break;
                    }
                }
            }
            // Settling at row 9 or higher is outside the Sudoku. Its digit goes back to the pool,
            // and the cell keeps digit 0, which drawBoard draws with a fixed sprite.
            if (row >= 8) {
                digitCounts[cells[pieces[index].column][row + 1].digit - 1]++;
                cells[pieces[index].column][row + 1].digit = 0;
            } else if (!hasDigitAtLeast(pieces[index].column, row + 1,
                    cells[pieces[index].column][row + 1].digit, 2)) {
                levelScore += 10;
                moveCount++;
            } else {
                midlet.sound.play(5, false);
                levelScore -= 50;
                if (levelScore < 0) {
                    levelScore = 0;
                }
                wrongCount++;
            }
            if (pieces.length > 0) {
                pieces = withoutIndex(pieces, index);
            }
        } else if (mode == 1 || mode == 2) {
            // In versus, a duplicate or a landing above row 8 is held as pending for
            // popupFinished(2) to hand back. On the local turn the other side gets "-1:0:0:" as
            // message 11.
            int col = pieces[index].column;
            int r = row + 1;
            cells[col][r].state = 1;
            cells[col][r].digit = pieces[index].digit;
            // The digit is written into the cell first, so that hasDigitAtLeast sees it and the
            // pending cell can be given back by popupFinished(2).
            if ((row >= 8)
                    || hasDigitAtLeast(col, r, cells[col][r].digit, 2)) {
                midlet.sound.play(5, false);
                pendingCol = col;
                pendingRow = r;
                pendingPlacement = true;
                notifyEvent(2);
                if (mode == 2 && !isMyTurn()) {
                    // A remote landing that is rejected is removed from this board again, since
                    // the remote side sends the outcome.
                    cells[pieces[index].column][row + 1].state = -1;
                }
                pieces = withoutIndex(pieces, index);
                if (mode == 2 && isMyTurn()) {
                    midlet.sendBluetooth(11, "-1:0:0:");
                }
            } else {
                // Only the local turn, or local versus, records the move. It goes into moveLog and
                // is sent as "digit:column:row:", the form confirmDrop reads.
                if (isMyTurn() || mode == 1) {
                    players[currentPlayer].count += 0;
                    if (isMyTurn()) {
                        moveLog = moveLog + "" + pieces[index].digit + ":"
                                + pieces[index].column + ":" + (row + 1) + ":;";
                        midlet.sendBluetooth(11,
                                "" + pieces[index].digit + ":"
                                        + pieces[index].column + ":"
                                        + (row + 1) + ":");
                    }
                }
            }
            if (mode != 1 && !isMyTurn()) {
                turnPhase = 0;
            }
            // After a rejection the array may already be empty. withoutIndex on an empty array
            // would try to allocate length -1, so this check must stay.
            if (pieces.length > 0) {
                pieces = withoutIndex(pieces, index);
            }
        }
    }

    final boolean canAct() {
        // This gate keeps landings, dealing and bombs from happening after a win, during a game
        // over, or while the popup is busy.
        if (isRunning() && !levelComplete) {
            return true;
        }
        return false;
    }

    /**
     * Only mode 2 has a remote side. Player 0 is local when isHost is set, player 1 otherwise.
     * Callers add mode == 1 checks for local versus.
     */
    private boolean isMyTurn() {
        if (mode != 2) {
            return false;
        }
        if ((currentPlayer == 0 && isHost)
                || (currentPlayer == 1 && !isHost)) {
            return true;
        }
        return false;
    }

    final void dropItem(String text) {
        // Reads the "digit:column:" text that confirm sends in mode 2, and starts the remote piece
        // 16 pixels down in the falling phase.
        String[] parts = split(text, ":");
        pieces = new Cell[1];
        pieces[0] = new Cell();
        pieces[0].state = 0;
        pieces[0].column = Integer.parseInt(parts[1]);
        pieces[0].offset = 16;
        pieces[0].digit = Integer.parseInt(parts[0]);
        turnPhase = 2;
        midlet.frameDelay = 10;
    }

    final void confirmDrop(String text) {
        // Reads "digit:column:row:". Digit -1, the form dropPiece sends for a rejected landing,
        // changes no cell. The turn returns to slot choice in both cases, and completions are
        // checked against the updated board.
        String[] parts = split(text, ":");
        int col = Integer.parseInt(parts[1]);
        int row = Integer.parseInt(parts[2]);
        int digit;
        if ((digit = Integer.parseInt(parts[0])) != -1) {
            cells[col][row].state = 1;
            cells[col][row].digit = digit;
        }
        pieces = null;
        turnPhase = 0;
        midlet.frameDelay = 54;
        checkCompletions();
    }

    final void leaveGame(boolean notify) {
        // Marks the game over and clears the turn. With notify set, the other side is sent message
        // 13. stop then sorts players and shows the results screen.
        turnPhase = 0;
        pieces = null;
        gameOver = true;
        joined = false;
        if (notify) {
            midlet.sendBluetooth(13, "NONE");
        }
        stop();
    }

    private boolean isRunning() {
        // False while the game is over or while the popup is not ready, which blocks game keys and
        // canAct.
        if (!gameOver && popup.isReady()) {
            return true;
        }
        return false;
    }

    final void confirm() {
        // A message shown by the popup takes the key first; halt() returning true ends the
        // action.
        if (popup.dismiss()) {
            return;
        }
        if (mode == 0) {
            // Hard drop: the topmost occupied cell in the piece's column decides the landing row.
            // A column filled in rows 0 to 3 gives row 3, and the piece settles at 4. An empty
            // column gives -1, so it settles at row 0.
            int row = -1;
            for (int i = rows - 1; i >= 0; i--) {
                if (cells[pieces[0].column][i].state != -1) {
                    row = i;
                    break;
                }
            }
            dropPiece(row, 0);
            checkCompletions();
            // A level won by this drop does not get a new piece.
            if (canAct()) {
                spawnPiece();
            }
        } else if (mode == 1 || mode == 2) {
            switch (turnPhase) {
            case 0:
                // Slot 6 is the entry after the slots. It opens the end-turn prompt instead of
                // taking a digit.
                if (pickIndex == 6) {
                    midlet.showMessage(Texts.endTurnPrompt, 3);
                    return;
                }
                // Takes the chosen digit out of the player's slots and holds it at a random
                // column, 16 pixels down, for phase 1.
                pieces = new Cell[1];
                int col = Math.abs(random.nextInt() % 9);
                pieces[0] = new Cell();
                pieces[0].state = 0;
                pieces[0].column = col;
                pieces[0].offset = 16;
                pieces[0].digit = players[currentPlayer].removeAt(pickIndex);
                scroll = 0;
                turnPhase = 1;
                break;
            case 1:
                // The drop is committed. Falling runs at speed 5 with a frameDelay of 10 until
                // afterMove restores 54.
                turnPhase = 2;
                speed = 5;
                midlet.frameDelay = 10;
                // Mode 2 sends the digit and column as "digit:column:", the form dropItem
                // reads.
                if (mode == 2) {
                    midlet.sendBluetooth(10, "" + pieces[0].digit + ":"
                            + pieces[0].column + ":");
                }
                break;
            default:
                break;
            }
        }
    }

    // Lands the falling piece once it touches the stack or the floor
    private void afterMove() {
        // A piece touching the floor lands with row -1. Otherwise the scan goes from the top down
        // and takes the first occupied row that matches the row under the piece's centre. The i /
        // 3 term moves the test point down one pixel for every three rows.
        if (!canAct()) {
            return;
        }
        boolean gridReady = false;
        int row = 0;
        if (pieces.length > 0) {
            row = -1;
            if (pieces[0].offset + Cell.SIZE < boardBottom) {
                for (int i = rows - 1; i >= 0; i--) {
                    if (cells[pieces[0].column][i].state != -1
                            && i == rowFor(pieces[0].offset + Cell.SIZE / 2
                                    + i / 3)) {
                        gridReady = true;
                        row = i;
                        break;
                    }
                }
            } else {
                gridReady = true;
            }
            if (gridReady) {
                dropPiece(row, 0);
            }
        }
        if (mode == 0) {
            // Once the piece has landed or exploded, completions are checked, and a new piece is
            // dealt unless the level has ended.
            if (pieces.length == 0) {
                checkCompletions();
                if (canAct()) {
                    spawnPiece();
                }
            }
        } else if (mode == 1 || mode == 2) {
            if (pieces.length == 0) {
                // A rejected landing waits for popupFinished(2) and skips the checks. Otherwise
                // the turn ends through message 1 when the player holds no digits or none of them
                // fits anywhere. In any other case the player chooses again from a random filled
                // slot.
                midlet.frameDelay = 54;
                if (!pendingPlacement && canAct()) {
                    checkCompletions();
                    boolean locked = false;
                    int slots = players[currentPlayer].firstFreeSlot();
                    int blocked = 0;
                    if (slots < 1) {
                        locked = true;
                    } else {
                        for (int i = 0; i < slots; i++) {
                            if (!canPlaceDigit(players[currentPlayer].slots[i])) {
                                blocked++;
                            }
                        }
                        if (slots == blocked) {
                            locked = true;
                        }
                    }
                    if (locked) {
                        notifyEvent(1);
                    } else if (!pendingPlacement && slots > 0) {
                        turnPhase = 0;
                        pickIndex = Math.abs(random.nextInt() % slots);
                    }
                }
            }
        }
    }

    // Versus checks: digit 10 is a wildcard that fills one missing digit
    private boolean colSolvedVs(int col) {
        // A full column passes when no digit 1 to 9 repeats and each missing digit uses up one
        // wildcard. Digits 1 to 8 plus one 10 pass. Digits 1 to 7 plus two 10s pass, but 1 to 7
        // plus one 10 and a repeated 7 fail.
        int[] counts = new int[cols];
        int wildcards = 0;
        for (int i = 0; i < cols; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < cols; i++) {
            if (cells[col][i].state == -1) {
                return false;
            }
            if (cells[col][i].digit < 10) {
                counts[cells[col][i].digit - 1]++;
            } else if (cells[col][i].digit == 10) {
                wildcards++;
            }
        }
        for (int i = 0; i < cols; i++) {
            if (counts[i] > 1) {
                return false;
            }
            if (counts[i] < 1 && wildcards-- < 1) {
                return false;
            }
        }
        return true;
    }

    private boolean rowSolvedVs(int row) {
        // Same test as colSolvedVs, applied along a row.
        int[] counts = new int[cols];
        int wildcards = 0;
        for (int i = 0; i < cols; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < cols; i++) {
            if (cells[i][row].state == -1) {
                return false;
            }
            if (cells[i][row].digit < 10) {
                counts[cells[i][row].digit - 1]++;
            } else if (cells[i][row].digit == 10) {
                wildcards++;
            }
        }
        for (int i = 0; i < cols; i++) {
            if (counts[i] > 1) {
                return false;
            }
            if (counts[i] < 1 && wildcards-- < 1) {
                return false;
            }
        }
        return true;
    }

    private boolean boxSolvedVs(int box) {
        // Same test as colSolvedVs, applied to a 3x3 box through boxBounds.
        int[] counts = new int[cols];
        int wildcards = 0;
        for (int i = 0; i < cols; i++) {
            counts[i] = 0;
        }
        for (int i = boxBounds[box][0]; i <= boxBounds[box][2]; i++) {
            for (int j = boxBounds[box][1]; j <= boxBounds[box][3]; j++) {
                if (cells[i][j].state == -1) {
                    return false;
                }
                if (cells[i][j].digit < 10) {
                    counts[cells[i][j].digit - 1]++;
                } else if (cells[i][j].digit == 10) {
                    wildcards++;
                }
            }
        }
        for (int i = 0; i < cols; i++) {
            if (counts[i] > 1) {
                return false;
            }
            if (counts[i] < 1 && wildcards-- < 1) {
                return false;
            }
        }
        return true;
    }

    private boolean boxComplete(int box) {
        // Mode 0 test with no wildcards: every cell of the box is filled, and each digit 1 to 9
        // appears exactly once.
        int[] counts = new int[cols];
        for (int i = 0; i < cols; i++) {
            counts[i] = 0;
        }
        for (int i = boxBounds[box][0]; i <= boxBounds[box][2]; i++) {
            for (int j = boxBounds[box][1]; j <= boxBounds[box][3]; j++) {
                if (cells[i][j].state == -1) {
                    return false;
                }
                counts[cells[i][j].digit - 1]++;
            }
        }
        for (int i = 0; i < cols; i++) {
            if (counts[i] != 1) {
                return false;
            }
        }
        return true;
    }

    private boolean rowComplete(int row) {
        // Mode 0 test: the row is full and holds each digit 1 to 9 exactly once.
        int[] counts = new int[cols];
        for (int i = 0; i < cols; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < cols; i++) {
            if (cells[i][row].state == -1) {
                return false;
            }
            counts[cells[i][row].digit - 1]++;
        }
        for (int i = 0; i < cols; i++) {
            if (counts[i] != 1) {
                return false;
            }
        }
        return true;
    }

    private boolean colComplete(int col) {
        // Mode 0 test: rows 0 to 8 of the column are full and hold each digit 1 to 9 exactly once.
        int[] counts = new int[cols];
        for (int i = 0; i < cols; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < cols; i++) {
            if (cells[col][i].state == -1) {
                return false;
            }
            counts[cells[col][i].digit - 1]++;
        }
        for (int i = 0; i < cols; i++) {
            if (counts[i] != 1) {
                return false;
            }
        }
        return true;
    }

    private void toggleBomb() {
        // Turns the falling piece into a bomb and back. It works only in mode 0 and never on a
        // bonus piece.
        if (mode != 0) {
            return;
        }
        if (!canAct() || pieces.length < 1) {
            return;
        }
        if (pieces[0].kind == 101) {
            return;
        }
        // Undoing a bomb takes its digit out of the pool again and gives the reserve back. The
        // digit field was kept, so the piece returns unchanged.
        if (pieces[0].kind == 100) {
            pieces[0].kind = 0;
            digitCounts[pieces[0].digit - 1]--;
            reserve++;
        } else if (pieces[0].digit > 0 && reserve > 0) {
            digitCounts[pieces[0].digit - 1]++;
            pieces[0].kind = 100;
            reserve--;
        }
    }

    /**
     * Scores newly completed regions and decides when a level ends. Mode 0 gives 100 per box,
     * column and row, and a row also adds one reserve.
     */
    private void checkCompletions() {
        if (mode == 0) {
            // Only newly finished regions score. markCompleted starts their blink and plays the
            // sound.
            for (int i = 0; i < regionCount; i++) {
                if (!boxDone[i] && boxComplete(i)) {
                    boxDone[i] = true;
                    levelScore += 100;
                    markCompleted(10, i);
                }
            }
            for (int i = 0; i < cols; i++) {
                if (!rowDone[i] && rowComplete(i)) {
                    rowDone[i] = true;
                    levelScore += 100;
                    reserve++;
                    markCompleted(20, i);
                }
                if (!colDone[i] && colComplete(i)) {
                    colDone[i] = true;
                    levelScore += 100;
                    markCompleted(30, i);
                }
            }
            // The grid counts as full once row 8 holds a settled or blinking cell in every column.
            boolean gridFull = true;
            for (int i = 0; i < cols; i++) {
                if (cells[i][8].state == -1) {
                    gridFull = false;
                    break;
                }
            }
            // Scoring pays the same whether or not the level ends. Only the end decision differs
            // between normal and practice play.
            if (!practice) {
                if (gridFull) {
                    // A full grid wins when the target is met or the game keeps going, and
                    // otherwise ends the game. Reaching the target early also ends the level but
                    // sets canFinish, which makes handleEnd open the game menu instead of calling
                    // stop.
                    if (keepGoing || levelScore >= LEVEL_VALUES[level]) {
                        levelComplete = true;
                        canFinish = false;
                    } else {
                        gameOver = true;
                    }
                } else if (!keepGoing && levelScore >= LEVEL_VALUES[level]) {
                    levelComplete = true;
                    canFinish = true;
                }
                // While popup.isShowing() is true, the win sound and result image are not started.
                if (levelComplete && !popup.isShowing()) {
                    midlet.sound.play(1, false);
                    GameGraphics.loadImage(GameGraphics.clearImage);
                    notifyEvent(4);
                }
            } else {
                // Practice ends only when row 8 is full, and then it is both won and over.
                levelComplete = gridFull;
                gameOver = gridFull;
                if (gridFull) {
                    midlet.sound.play(1, false);
                }
            }
        } else if (mode == 1 || mode == 2) {
            for (int i = 0; i < regionCount; i++) {
                // Versus scores with wildcards allowed. The board is never cleared during the
                // game, so each region scores at most once.
                if (!boxDone[i] && boxSolvedVs(i)) {
                    boxDone[i] = true;
                    // The point goes to currentPlayer. In mode 2 it counts only on the local turn,
                    // and markCompleted sends the local count as message 12.
                    if (isMyTurn() || mode == 1) {
                        players[currentPlayer].count++;
                    }
                    markCompleted(10, i);
                }
            }
            for (int i = 0; i < cols; i++) {
                if (!rowDone[i] && rowSolvedVs(i)) {
                    rowDone[i] = true;
                    if (isMyTurn() || mode == 1) {
                        players[currentPlayer].count++;
                    }
                    markCompleted(20, i);
                }
                if (!colDone[i] && colSolvedVs(i)) {
                    colDone[i] = true;
                    if (isMyTurn() || mode == 1) {
                        players[currentPlayer].count++;
                    }
                    markCompleted(30, i);
                }
            }
            // Versus only plays a sound for a full row 8. The game does not end here.
            boolean gridFull = true;
            for (int i = 0; i < cols; i++) {
                if (cells[i][cols - 1].state == -1) {
                    gridFull = false;
                    break;
                }
            }
            if (gridFull) {
                midlet.sound.play(1, false);
            }
        }
    }

    private static Cell[] withoutIndex(Cell[] source, int index) {
        // Returns a new array without the element at index. The source must have at least one
        // element, or the new length would be negative.
        int length;
        Cell[] copy = new Cell[(length = source.length) - 1];
        System.arraycopy(source, 0, copy, 0, index);
        System.arraycopy(source, index + 1, copy, index, length - index - 1);
        return copy;
    }

    private void drawDropGuide(Graphics g) {
        // Practice aid: outlines the lowest free cell of the piece's column within rows 0 to 8.
        // Its sprite shows whether the digit is already in that cell's box, row or column. It
        // stops at the first free cell and draws nothing if the column is full.
        int size = Cell.SIZE - 1;
        for (int i = 0; i < cols; i++) {
            if (cells[pieces[0].column][i].state == -1) {
                int x = size * pieces[0].column + pieces[0].column / 3 * 2;
                int y = boardBottom - (i + 1) * size - i / 3 * 2;
                g.setClip(x, y, size, size);
                if (hasDigitAtLeast(pieces[0].column, i, pieces[0].digit, 1)) {
                    GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 5, y - size,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 4, y - size,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(x - 1, y - 1, size + 1, size + 1);
                g.setColor(16777215);
                g.drawRect(x - 1, y - 1, size, size);
                return;
            }
        }
    }

    private int boxIndex(int row, int col) {
        // Callers pass the column first. boxBounds tests that value against the x bounds, whatever
        // the parameter names say. Positions outside the 9x9 area match no box and get box 0.
        for (int i = 0; i < cols; i++) {
            if (row >= boxBounds[i][0] && row <= boxBounds[i][2]
                    && col >= boxBounds[i][1] && col <= boxBounds[i][3]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Kind 10 is a box, 20 a row, 30 a column. Cells get state 100 and blink until popupFinished(5)
     * sets them back to 1.
     */
    private void markCompleted(int kind, int index) {
        // Sets every cell of the region to state 100, without checking whether it is already
        // blinking, and queues message 5, which clears the blink when it closes.
        midlet.sound.play(3, false);
        switch (kind) {
        case 10:
            for (int i = boxBounds[index][0]; i <= boxBounds[index][2]; i++) {
                for (int j = boxBounds[index][1]; j <= boxBounds[index][3]; j++) {
                    cells[i][j].state = 100;
                }
            }
            break;
        case 20:
            for (int i = 0; i < cols; i++) {
                cells[i][index].state = 100;
            }
            break;
        case 30:
            for (int i = 0; i < cols; i++) {
                cells[index][i].state = 100;
            }
            break;
        default:
            break;
        }
        notifyEvent(5);
        // On the local turn, the local player's region count is sent as message 12 after each
        // completion.
        if (isMyTurn()) {
            midlet.sendBluetooth(12,
                    "" + players[isHost ? 0 : 1].count);
        }
    }

    // True if the digit occurs at least minimum times in the box, row or column
    private boolean hasDigitAtLeast(int col, int row, int digit,
            int minimum) {
        // Wildcards and bonus values above 9 never count. Minimum 1 asks whether the digit is
        // present at all, for candidates and the drop guide. Minimum 2 finds a repeat once the
        // cell already holds the digit. The box, row and column are checked in that order, and the
        // first one that reaches the minimum returns true.
        if (digit > 9) {
            return false;
        }
        int count = 0;
        int box = boxIndex(col, row);
        for (int i = boxBounds[box][0]; i <= boxBounds[box][2]; i++) {
            for (int j = boxBounds[box][1]; j <= boxBounds[box][3]; j++) {
                if (cells[i][j].state != -1 && cells[i][j].digit == digit) {
                    count++;
                }
            }
        }
        if (count >= minimum) {
            return true;
        }
        count = 0;
        for (int i = 0; i < cols; i++) {
            if (cells[i][row].state != -1 && cells[i][row].digit == digit) {
                count++;
            }
        }
        if (count >= minimum) {
            return true;
        }
        count = 0;
        for (int i = 0; i < cols; i++) {
            if (cells[col][i].state != -1 && cells[col][i].digit == digit) {
                count++;
            }
        }
        return count >= minimum;
    }

    // True if the digit fits the lowest free cell of at least one column
    private boolean canPlaceDigit(int digit) {
        // In versus a wildcard always fits.
        boolean valid = true;
        int skip = cols;
        if ((mode == 1 || mode == 2) && digit == 10) {
            return true;
        }
        // The variable named row walks the columns, and col walks rows 0 to 8. Each column is
        // tested only at its lowest empty cell, and a column full up to row 8 is skipped.
        for (int row = 0; row < cols; row++) {
            for (int col = 0; col < cols; col++) {
                if (cells[row][col].state != -1) {
                    continue;
                }
                int r = col;
                // Any column whose lowest free cell lacks the digit in its box, row and column
                // clears valid, and the method then returns true.
                if (!hasDigitAtLeast(row, r, digit, 1) && r < skip) {
                    skip = r;
                    valid = false;
                }
                break;
            }
        }
        if (!valid) {
            return true;
        }
        return false;
    }

    private void spawnNext() {
        // Called when the level start popup closes (message 3), to deal the first piece.
        spawnPiece();
    }

    /**
     * Reached through popupFinished(4).
     */
    private void handleEnd() {
        if (levelComplete || gameOver) {
            // Does nothing while the level is still running.
            if (canFinish) {
                midlet.openGameMenu();
            } else {
                stop();
            }
        }
    }

    private void drawPiece(Graphics g) {
        // Nothing is drawn while paused or without a piece. x is 19 pixels per column plus 2 for
        // each box boundary passed, plus scroll. Column 4 gives 19 × 4 + 1 × 2 = 78.
        if (speed > 0 && (pieces == null ? false : pieces.length > 0)) {
            int size = Cell.SIZE - 1;
            int x = size * pieces[0].column + pieces[0].column / 3 * 2
                    + scroll;
            int y = pieces[0].offset;
            if (practice) {
                drawDropGuide(g);
            }
            g.setClip(x, y, size, size);
            if (pieces[0].kind == 100) {
                GameGraphics.drawImage(g, GameGraphics.numbersImage, x, y - size,
                        Graphics.TOP | Graphics.LEFT);
            } else if (pieces[0].kind == 101) {
                // A bonus piece shows its digit, or a placeholder when it has none, in the first
                // 500 ms of each blink second, and a fixed sprite otherwise. Fast drop always
                // shows the fixed sprite. The frame colour changes at random on every draw.
                if (System.currentTimeMillis() - lastBlink < 500
                        && !fastDrop) {
                    if (pieces[0].digit < 1) {
                        GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 3, y
                                - size, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size
                                * (pieces[0].digit - 1), y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size, y - size,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(x - 1, y - 1, size + 1, size + 1);
                g.setColor(Math.abs(random.nextInt() % 256), Math.abs(random
                        .nextInt() % 256), Math.abs(random.nextInt() % 256));
                g.drawRect(x - 1, y - 1, size, size);
            } else if (pieces[0].digit > 0) {
                GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size
                        * (pieces[0].digit - 1), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawBoard(Graphics g) {
        // Cells are 19 pixels apart, with 2 extra pixels for each box boundary on both axes.
        int size = Cell.SIZE - 1;
        long time = popup.getElapsed();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cells[j][i].kind == 103) {
                    int x = size * j + j / 3 * 2;
                    int y = boardBottom - (i + 1) * Cell.SIZE - i / 3 + 1;
                    g.setClip(x, y, size, size);
                    // Ghost frames advance every 200 ms of popup time, and the mark is dropped
                    // once that time passes 1000 ms.
                    GameGraphics.drawImage(g, GameGraphics.explosionImage, x - size
                            * (int) (time / 200L), y, Graphics.TOP | Graphics.LEFT);
                    // The explosion mark is cleared once the animation time passes one second, so
                    // it plays only once.
                    if (time > 1000L) {
                        cells[j][i].kind = 0;
                    }
                }
                if (cells[j][i].state != -1) {
                    int x = size * j + j / 3 * 2;
                    int y = boardBottom - (i + 1) * size - i / 3 * 2;
                    g.setClip(x, y, size, size);
                    // Rows at and above 9, the overflow rows, use a fixed sprite whatever the
                    // digit.
                    if (i >= cols) {
                        GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 6, y
                                - size, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Cells of a finished region alternate with a blank sprite every 500 ms of
                        // popup time.
                        if (cells[j][i].state == 100 && time / 500L % 2L < 1L) {
                            GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 2,
                                    y - size, Graphics.TOP | Graphics.LEFT);
                        } else {
                            GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size
                                    * (cells[j][i].digit - 1), y, Graphics.TOP | Graphics.LEFT);
                        }
                        // Settled cells that repeat a digit get a frame during the second half of
                        // each blink second, or all the time during fast drop.
                        if (cells[j][i].state == 1
                                && ((System.currentTimeMillis() - lastBlink >= 500) || fastDrop)) {
                            if (hasDigitAtLeast(j, i, cells[j][i].digit, 2)) {
                                g.setClip(x - 1, y - 1, size + 1, size + 1);
                                g.setColor(16711680);
                                g.drawRect(x - 1, y - 1, size, size);
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawStats(Graphics g) {
        // Values are right of the board at x 206, one row each for moves, score, target, level,
        // reserve and best. Practice shows only moves, score and reserve.
        int[] rowY = { 42, 80, 118, 157, 196, 234 };
        GameGraphics.drawNumber(g, moveCount, 206, rowY[0]);
        GameGraphics.drawNumber(g, levelScore, 206, rowY[1]);
        if (!practice) {
            GameGraphics.drawNumber(g, LEVEL_VALUES[level], 206, rowY[2]);
            GameGraphics.drawNumber(g, level + 1, 206, rowY[3]);
            GameGraphics.drawNumber(g, levelBest[level], 206, rowY[5]);
        }
        GameGraphics.drawNumber(g, reserve, 206, rowY[4]);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawPlayers(Graphics g) {
        // The current player's name and count go in the highlighted box, filled with the player's
        // own palette colour. The other players follow in array order, two positions each. Pairs
        // exist for three others, so at most four players fit.
        int[] positions = { 43, 80, 140, 157, 179, 196, 217, 234 };
        g
                .setColor(SlotBuffer.palette[players[currentPlayer].colorIndex]);
        g.fillRect(177, 43, 59, 12);
        g.setColor(16777215);
        g.setFont(GameGraphics.boldFont);
        GameGraphics.drawText(g, players[currentPlayer].label, 206, positions[0], Graphics.HCENTER);
        GameGraphics.drawNumber(g, players[currentPlayer].count, 206, positions[1]);
        g.setClip(0, 0, screenWidth, screenHeight);
        int slot = 0;
        for (int i = 0; i < players.length; i++) {
            if (i == currentPlayer) {
                continue;
            }
            GameGraphics.drawText(g, players[i].label, 206, positions[2 + slot * 2],
                    Graphics.HCENTER);
            GameGraphics.drawNumber(g, players[i].count, 206, positions[2 + slot * 2
                    + 1]);
            g.setClip(0, 0, screenWidth, screenHeight);
            slot++;
        }
    }

    private void drawFixed(Graphics g) {
        // Same layout and blink as drawBoard, for the versus board. Digit 10 uses the wildcard
        // sprite, and larger values draw nothing.
        int size = Cell.SIZE - 1;
        long time = popup.getElapsed();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (cells[j][i].state != -1) {
                    int x = size * j + j / 3 * 2;
                    int y = boardBottom - (i + 1) * size - i / 3 * 2;
                    g.setClip(x, y, size, size);
                    if (cells[j][i].state == 100 && time / 500L % 2L < 1L) {
                        GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 2, y
                                - size, Graphics.TOP | Graphics.LEFT);
                    } else {
                        if (cells[j][i].digit == 10) {
                            GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size, y
                                    - size, Graphics.TOP | Graphics.LEFT);
                        } else if (cells[j][i].digit < 10) {
                            GameGraphics.drawImage(g, GameGraphics.numbersImage, x
                                    - size
                                    * (cells[j][i].digit - 1), y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (cells[j][i].state == 1
                            && ((System.currentTimeMillis() - lastBlink >= 500) || fastDrop)
                            && hasDigitAtLeast(j, i, cells[j][i].digit, 2)) {
                        g.setClip(x - 1, y - 1, size + 1, size + 1);
                        g.setColor(16711680);
                        g.drawRect(x - 1, y - 1, size, size);
                    }
                }
            }
        }
    }

    private void drawSelection(Graphics g) {
        // The piece is only drawn after a slot was chosen. Phase 1 adds a marker under it.
        if (turnPhase == 0 || pieces == null) {
            return;
        }
        if (pieces.length > 0) {
            int size = Cell.SIZE - 1;
            int x = size * pieces[0].column + pieces[0].column / 3 * 2;
            int y = pieces[0].offset;
            if (scroll != 0) {
                x += scroll;
            }
            g.setClip(x, y, size, size);
            if (pieces[0].digit == 10) {
                GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size, y - size,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size
                        * (pieces[0].digit - 1), y, Graphics.TOP | Graphics.LEFT);
            }
            if (turnPhase == 1) {
                GameGraphics.drawNumber(g, -3, x + Cell.SIZE / 2 - 4, y + Cell.SIZE
                        - 2);
            }
        }
    }

    private void drawQueue(Graphics g) {
        // Mode 2 always shows the local player's slots, even during the other side's turn. Slot i
        // is drawn at x = 21 + 19 × i, under the board.
        int who = mode == 2 ? (isHost ? 0 : 1) : currentPlayer;
        int count = players[who].firstFreeSlot();
        int y = boardBottom + 9;
        int size = Cell.SIZE - 1;
        for (int i = 0; i < count; i++) {
            int value = players[who].slots[i];
            int x = 21 + size * i;
            g.setClip(x, y, size, size);
            if (value > 0 && value < 10) {
                GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * (value - 1),
                        y, Graphics.TOP | Graphics.LEFT);
            } else if (value == 10) {
                GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size, y - size,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // The end-turn entry at slot 6 is shown only to the side that may act.
        if (isMyTurn() || mode == 1) {
            int x = 21 + size * 6;
            g.setClip(x, y, size, size);
            GameGraphics.drawImage(g, GameGraphics.numbersImage, x - size * 7, y - size,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTurnInfo(Graphics g) {
        // Shows the slot cursor and the "Select" prompt in phase 0, and "Drop" in phase 1, for the
        // side that may act. The marker's x subtracts scroll, so it follows the slide. During a
        // remote turn in mode 2, a centred wait message names the other player.
        String label;
        if (isMyTurn() || mode == 1) {
            int size = Cell.SIZE - 1;
            int x;
            switch (turnPhase) {
            case 0:
                int y = boardBottom + 9;
                x = 21 + size * pickIndex;
                g.setClip(x - 1, y - 1, size + 1, size + 1);
                g.setColor(16772608);
                g.drawRect(x - 1, y - 1, size, size);
                g.setClip(0, 0, screenWidth, screenHeight);
                GameGraphics.drawText(g, "Select", 2, screenHeight - 2 - 12, Graphics.LEFT);
                GameGraphics.drawNumber(g, -3, x + Cell.SIZE / 2 - 5 - scroll,
                        y - 12);
                break;
            case 1:
                g.setClip(0, 0, screenWidth, screenHeight);
                GameGraphics.drawText(g, "Drop", 2, screenHeight - 2 - 12, Graphics.LEFT);
                break;
            default:
                break;
            }
        }
        if (mode == 2 && !isMyTurn()) {
            label = "Please wait";
            GameGraphics.drawText(g, label, boardWidth / 2 - GameGraphics.textWidth(label) / 2,
                    5, Graphics.LEFT);
            label = "Turn of"
                    + " "
                    + (isHost ? players[1].label : players[0].label);
            GameGraphics.drawText(g, label,
                    boardWidth / 2 - GameGraphics.textWidth(label) / 2, 21, Graphics.LEFT);
        }
    }

    final void draw(Graphics g) {
        // Nothing is drawn after a game over, since stop has already switched screens.
        if (cells == null || gameOver) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (mode == 0) {
            GameGraphics.drawImage(g, GameGraphics.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawStats(g);
            drawBoard(g);
            drawPiece(g);
        } else if (mode == 1 || mode == 2) {
            GameGraphics.drawImage(g, GameGraphics.board2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawPlayers(g);
            drawFixed(g);
            drawSelection(g);
            drawQueue(g);
            drawTurnInfo(g);
        }
        // The popup draws last, so its messages cover the board.
        popup.draw(g);
    }

    final void stop() {
        // Mode 0 adds the reserve bonus only for a won level or a game that kept going. totalScore
        // and the best score are updated, and the best is written only if it improved.
        if (gameOver) {
            midlet.sound.play(2, false);
        }
        if (mode == 0) {
            // Each unused reserve is worth 20 points when paid; 3 left adds 60.
            bonusScore = levelComplete || keepGoing ? reserve * 20 : 0;
            levelScore += bonusScore;
            totalScore += levelScore;
            midlet.setScreen(7);
            if (levelBest[level] < levelScore) {
                levelBest[level] = levelScore;
                saveBest();
            }
        } else if (mode == 1 || mode == 2) {
            // Versus sorts players by region count for the results screen.
            setupPlayers(true);
            midlet.setScreen(7);
        }
    }

    // Stores the running single-player game; a finished game only stores its flag
    final void saveGame() {
        RecordStore store;
        // Practice and versus games are never stored.
        if (practice || mode != 0) {
            return;
        }
        System.out.println("game saving");
        store = null;
        try {
            try {
                try {
                    // Deleting first leaves exactly one record in the store, the one loadState
                    // reads.
                    RecordStore.deleteRecordStore("sdtdx g0");
                } catch (Exception ex1) {
                }
                store = RecordStore.openRecordStore("sdtdx g0", true);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                int flag = 0;
                if (gameOver) {
                    flag = 1;
                }
                // The field order here must match loadState exactly.
                out.writeInt(flag);
                if (!gameOver) {
                    out.writeInt(levelScore);
                    out.writeInt(totalScore);
                    out.writeInt(level);
                    out.writeInt(reserve);
                    out.writeInt(removedCount);
                    out.writeInt(moveCount);
                    out.writeInt(bonusCount);
                    out.writeInt(wrongCount);
                    out.writeBoolean(canFinish);
                    out.writeBoolean(keepGoing);
                    for (int i = 0; i < cols; i++) {
                        out.writeInt(digitCounts[i]);
                    }
                    for (int i = 0; i < cols; i++) {
                        out.writeBoolean(boxDone[i]);
                        out.writeBoolean(colDone[i]);
                        out.writeBoolean(rowDone[i]);
                    }
                    for (int i = 0; i < cols; i++) {
                        for (int j = 0; j < rows; j++) {
                            out.writeInt(cells[i][j].state);
                            out.writeInt(cells[i][j].digit);
                        }
                    }
                    if (pieces == null ? false : pieces.length > 0) {
                        out.writeInt(pieces[0].column);
                        out.writeInt(pieces[0].offset);
                        out.writeInt(pieces[0].digit);
                    } else {
                        // Column -1 tells loadState that no piece was falling.
                        out.writeInt(-1);
                        out.writeInt(-1);
                        out.writeInt(-1);
                    }
                }
                store.addRecord(bout.toByteArray(), 0, bout.size());
                out.close();
                bout.close();
            } finally {
                // If opening the store failed, store is still null here. The exception that
                // follows lands in the outer catch, so the save is skipped with only a stack
                // trace.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveBest() {
        // Rewrites the best-score store as a single record, so loadBest's first record is always
        // the current one.
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("sdtdx LH");
            } catch (Exception ex1) {
            }
            try {
                store = RecordStore.openRecordStore("sdtdx LH", true);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                // 17 pairs of int and boolean, one per entry of LEVEL_VALUES.
                for (int i = 0; i <= 16; i++) {
                    out.writeInt(levelBest[i]);
                    out.writeBoolean(unlocked[i]);
                }
                store.addRecord(bout.toByteArray(), 0, bout.size());
                out.close();
                bout.close();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void loadBest() {
        RecordStore store = null;
        // Everything resets to zero and locked first. A missing store, whose exception is
        // swallowed, then leaves that state.
        for (int i = 0; i <= 16; i++) {
            levelBest[i] = 0;
            unlocked[i] = false;
        }
        try {
            try {
                store = RecordStore.openRecordStore("sdtdx LH", false);
                RecordEnumeration en = store.enumerateRecords(null, null, false);
                if (en.hasNextElement()) {
                    byte[] data = en.nextRecord();
                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bin);
                    for (int i = 0; i <= 16; i++) {
                        // A record shorter than 17 pairs makes the failing entry and each later
                        // one read as zero and locked.
                        try {
                            levelBest[i] = in.readInt();
                            unlocked[i] = in.readBoolean();
                        } catch (Exception ex) {
                            levelBest[i] = 0;
                            unlocked[i] = false;
                        }
                    }
                    in.close();
                    bin.close();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // With newGame set, only reports whether an unfinished game is stored
    final boolean loadState(boolean newGame) {
        // A record with a nonzero flag belongs to a finished game, so nothing is restored and
        // false is returned. The fields are read in saveGame's order into cells already built, so
        // cols and rows must match the sizes used when it was saved.
        RecordStore store = null;
        boolean loadedActive = false;
        try {
            try {
                store = RecordStore.openRecordStore("sdtdx g0", false);
                RecordEnumeration en = store.enumerateRecords(null, null, false);
                if (en.hasNextElement()) {
                    byte[] data = en.nextRecord();
                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bin);
                    int flag;
                    if ((flag = in.readInt()) != 0 || newGame) {
                        if (newGame) {
                            loadedActive = flag == 0;
                        }
                    } else {
                        levelScore = in.readInt();
                        totalScore = in.readInt();
                        level = in.readInt();
                        reserve = in.readInt();
                        removedCount = in.readInt();
                        moveCount = in.readInt();
                        bonusCount = in.readInt();
                        wrongCount = in.readInt();
                        canFinish = in.readBoolean();
                        keepGoing = in.readBoolean();
                        for (int i = 0; i < cols; i++) {
                            digitCounts[i] = in.readInt();
                        }
                        for (int i = 0; i < cols; i++) {
                            boxDone[i] = in.readBoolean();
                            colDone[i] = in.readBoolean();
                            rowDone[i] = in.readBoolean();
                        }
                        for (int i = 0; i < cols; i++) {
                            for (int j = 0; j < rows; j++) {
                                cells[i][j].state = in.readInt();
                                cells[i][j].digit = in.readInt();
                            }
                        }
                        pieces = new Cell[1];
                        pieces[0] = new Cell();
                        pieces[0].column = in.readInt();
                        pieces[0].offset = in.readInt();
                        pieces[0].digit = in.readInt();
                        // Column -1 is saveGame's mark for no falling piece. The restored piece
                        // keeps state and kind at their defaults.
                        if (pieces[0].column == -1) {
                            pieces = null;
                        }
                        loadedActive = true;
                    }
                    in.close();
                    bin.close();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return loadedActive;
    }

    /**
     * Draws count digits from the pool and sends each as message 8.
     */
    final void refillAll(int count) {
        // Each draw uses pickNextDigit, so a value of -1 is also sent once the pool is empty.
        for (int i = 0; i < count; i++) {
            pickNextDigit();
            midlet.sendBluetooth(8, "" + nextDigit);
        }
    }

    final void prepareGame() {
        // Fills player 0 up to six digits, stopping early when the pool runs out.
        while (players[0].firstFreeSlot() < 6) {
            pickNextDigit();
            if (nextDigit == -1) {
                break;
            }
            players[0].add(nextDigit);
        }
    }

    /**
     * Refills the side that draws, then passes the turn. In mode 2 the side that is not first
     * sends the number of digits it lacks as message 7 instead of drawing.
     */
    final void startTurn() {
        if (mode != 2 || isHost) {
            while (players[currentPlayer].firstFreeSlot() < 6) {
                pickNextDigit();
                if (nextDigit == -1) {
                    break;
                }
                players[currentPlayer].add(nextDigit);
            }
        } else {
            midlet.sendBluetooth(7,
                    "" + (6 - players[currentPlayer].firstFreeSlot()));
        }
        // In mode 2 the turn passes to the other side, and this turn's moveLog is sent as message
        // 9 so the other side can copy the placements.
        if (mode == 2) {
            if (!isHost) {
                midlet.sendBluetooth(6, "NONE");
            } else {
                midlet.sendBluetooth(4, "NONE");
            }
            currentPlayer = isHost ? 1 : 0;
            turnPhase = 0;
            midlet.sendBluetooth(9, moveLog);
            if (midlet.screen != 2) {
                midlet.setScreen(2);
            }
            return;
        } else {
            // Local versus passes to the next active player. If that player holds no digit or none
            // fits, the game ends and stop shows the results.
            int next = nextPlayerIndex();
            gameOver = playerDone(next);
            if (!gameOver) {
                midlet.setScreen(14);
                currentPlayer = next;
                turnPhase = 0;
            } else {
                stop();
            }
        }
    }

    final void syncTurn() {
        // Makes the local side the current player and clears what belonged to the previous turn,
        // including the move log and any pending rejection.
        currentPlayer = isHost ? 0 : 1;
        turnPhase = 0;
        moveLog = "";
        pieces = null;
        pendingPlacement = false;
    }

    private int nextPlayerIndex() {
        // Searches forward from the next index, then wraps to 0 and up to the current player. With
        // three active players and player 2 current, it returns 0. It returns 0 when none is
        // active.
        for (int i = currentPlayer + 1; i < playerActive.length; i++) {
            if (playerActive[i]) {
                return i;
            }
        }
        for (int i = 0; i <= currentPlayer; i++) {
            if (playerActive[i]) {
                return i;
            }
        }
        return 0;
    }

    private boolean playerDone(int index) {
        // True when every held digit is blocked. Holding no digits, or being inactive, gives 0 ==
        // 0 and also counts as done.
        int total = 0;
        int blocked = 0;
        if (playerActive[index]) {
            int count = players[index].firstFreeSlot();
            for (int i = 0; i < count; i++) {
                total++;
                if (!canPlaceDigit(players[index].slots[i])) {
                    blocked++;
                }
            }
        }
        if (total == blocked) {
            return true;
        }
        return false;
    }

    private void notifyEvent(int code) {
        // During a remote turn in mode 2, only message 5 reaches the popup, so cells finished by
        // the remote side still stop blinking.
        if (mode == 2 && !isMyTurn() && code != 5) {
            return;
        }
        popup.push(code);
    }

    final void setupPlayers(boolean byScore) {
        // Sorts players from highest to lowest, by region count when byScore is set and by total()
        // otherwise. Each later player who beats the running best is swapped into place i. Counts
        // [1, 3, 2] become [3, 1, 2], then [3, 2, 1].
        int total;
        for (int i = 0; i < players.length; i++) {
            total = byScore ? players[i].count : players[i].total();
            for (int j = i + 1; j < players.length; j++) {
                boolean swapped = false;
                if (byScore && players[j].count > total) {
                    total = players[j].count;
                    swapped = true;
                } else if (!byScore && players[j].total() > total) {
                    total = players[j].total();
                    swapped = true;
                }
                if (swapped) {
                    SlotBuffer swap = players[i];
                    players[i] = players[j];
                    players[j] = swap;
                }
            }
        }
    }

    // Entries are "digit:column:row:" separated by ';'
    final void receiveData(String text) {
        String[] cellData = split(text, ";");
        // Each entry becomes a settled cell with that digit. An empty text gives no entries and
        // changes nothing.
        for (int i = 0; i < cellData.length; i++) {
            String[] parts = split(cellData[i], ":");
            cells[Integer.parseInt(parts[1])][Integer.parseInt(parts[2])].digit = Integer
                    .parseInt(parts[0]);
            cells[Integer.parseInt(parts[1])][Integer.parseInt(parts[2])].state = 1;
        }
    }

    // Expects every part, including the last, to be followed by the separator
    private static String[] split(String text, String separator) {
        int count = 0;
        // Only the first character of separator is used. The array is sized by counting it, then
        // each piece is cut at the next occurrence. "5:3:" gives ["5", "3"], and an empty text
        // gives an empty array.
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == separator.charAt(0)) {
                count++;
            }
        }
        String[] parts = new String[count];
        int index = 0;
        while (text.length() > 0) {
            int pos = text.indexOf(separator.charAt(0));
            parts[index++] = text.substring(0, pos);
            text = text.substring(pos + 1);
        }
        return parts;
    }

    public final void popupFinished(int message) {
        // Runs the follow-up for each popup message as it closes.
        switch (message) {
        case 0:
            startTurn();
            return;
        case 1:
            startTurn();
            return;
        case 2:
            // Gives a rejected versus digit back to the current player's slots and clears its
            // cell. Message 0 then ends the turn through startTurn when it closes.
            players[currentPlayer].add(cells[pendingCol][pendingRow].digit);
            cells[pendingCol][pendingRow].digit = -1;
            cells[pendingCol][pendingRow].state = -1;
            pendingPlacement = false;
            notifyEvent(0);
            return;
        case 3:
            spawnNext();
            return;
        case 4:
            handleEnd();
            return;
        case 5:
            // Ends the blink of finished regions within the 9x9 area, returning their cells to
            // settled.
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < cols; j++) {
                    if (cells[i][j].state == 100) {
                        cells[i][j].state = 1;
                    }
                }
            }
            return;
        default:
            return;
        }
    }

    public final void drawPopup(Graphics g, int menuId) {
        g.setClip(0, 0, 240, 320);
        String[] texts = popup.getLines();
        switch (menuId) {
        case 0:
        case 1:
            int titleY = 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2;
            GameGraphics.drawImage(g, GameGraphics.menu2Image, 120, titleY,
                    Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < texts.length; i++) {
                GameGraphics.drawText(g, texts[i], 120, 160 - texts.length * 18 / 2
                        + 18 * i, Graphics.HCENTER);
            }
            break;
        case 2:
        case 5:
        case 6:
        default:
            break;
        case 3:
            int dialogX = boardWidth / 2 - GameGraphics.getImageWidth(GameGraphics.startImage) / 2;
            int dialogY = 160 - GameGraphics.getImageHeight(GameGraphics.startImage) / 2;
            int[] xOffsets = { 116, 81 };
            int[] yOffsets = { 11, 83 };
            GameGraphics.drawImage(g, GameGraphics.startImage, dialogX, dialogY,
                    Graphics.TOP | Graphics.LEFT);
            GameGraphics.drawNumber(g, level + 1, xOffsets[0] + dialogX, yOffsets[0]
                    + dialogY);
            GameGraphics.drawNumber(g, LEVEL_VALUES[level], xOffsets[1] + dialogX,
                    yOffsets[1] + dialogY);
            break;
        case 4:
            int resultX = boardWidth / 2 - GameGraphics.getImageWidth(GameGraphics.clearImage) / 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            GameGraphics.drawImage(g, GameGraphics.clearImage, resultX, 15,
                    Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    final int countAlive() {
        // Players still active, found by counting down from the total for each inactive one.
        int count = players.length;
        for (int i = 0; i < players.length; i++) {
            if (!playerActive[i]) {
                count--;
            }
        }
        return count;
    }
}
