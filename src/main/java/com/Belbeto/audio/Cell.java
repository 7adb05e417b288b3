package com.Belbeto.audio;

/**
 * One board cell, or the falling piece. state -1 is empty, 0 falling, 1 settled, 100 blinking
 * after a completion.
 */
public final class Cell {
    /**
     * Cell pitch in pixels; sprites are SIZE - 1 wide.
     */
    static final int SIZE = 20;

    int state = -1;

    int digit;

    int column;

    /**
     * y pixel of a falling piece.
     */
    int offset;

    /**
     * 0 a digit, 100 a bomb, 101 a bonus piece, 103 the ghost left by a bomb.
     */
    int kind;
}
