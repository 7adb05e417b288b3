package com.Belbeto.audio;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Part 2's timed popups inside play: queued, shown one at a time for durations[kind] ms, drawn by
 * the owner's drawPopup, and reported to its popupFinished(kind) when they expire.
 */
public final class Ticker {
    private SudokuGame owner;

    /**
     * -1 means no popup is on screen.
     */
    private long elapsed = -1L;

    private long startTime = 0L;

    private int kind = 0;

    private final int[] durations = { 2000, 2000, 3000, 2000, 2000, 3000, 1200 };

    private Stack queue = new Stack();

    /**
     * Text ids of the popup on screen; only kinds 0 and 1 set them.
     */
    private int[] lines = new int[0];

    Ticker(SudokuGame owner) {
        this.owner = owner;
    }

    private void showNext() {
        if (elapsed >= 0L || queue.empty()) {
            return;
        }
        kind = ((Integer) queue.pop()).intValue();
        startTime = System.currentTimeMillis();
        elapsed = 0L;
        switch (kind) {
        case 0:
            Gfx.loadImage(Gfx.menu2Image);
            lines = Resources.wrongNumberLines;
            break;
        case 1:
            Gfx.loadImage(Gfx.menu2Image);
            lines = Resources.noMoreLines;
            break;
        case 3:
            Gfx.loadImage(Gfx.startImage);
            break;
        case 4:
            Gfx.loadImage(Gfx.clearImage);
            break;
        default:
            break;
        }
    }

    final void showMessage(int kind) {
        // New popups go to the bottom so pop() returns the oldest one.
        queue.insertElementAt(new Integer(kind), 0);
    }

    private void expire() {
        elapsed = -1L;
        owner.popupFinished(kind);
    }

    /**
     * Ends the popup on screen early; false when none was showing.
     */
    final boolean halt() {
        if (!isShown()) {
            return false;
        }
        expire();
        return true;
    }

    final void draw(Graphics g) {
        if (isShown()) {
            owner.drawPopup(g, kind);
        }
    }

    final int[] getLines() {
        return lines;
    }

    /**
     * Counts from the last start even after the popup has expired.
     */
    final long getTime() {
        return System.currentTimeMillis() - startTime;
    }

    final void tick() {
        showNext();
        if (elapsed < 0L) {
            return;
        }
        elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= durations[kind]) {
            expire();
        }
    }

    final boolean isShown() {
        return elapsed < durations[kind] && elapsed >= 0L;
    }

    /**
     * False while kinds 0 to 4 show; true for kinds 5 and 6 and when nothing shows.
     */
    final boolean isReady() {
        return !isShown() || kind >= 5;
    }
}
