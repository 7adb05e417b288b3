package com.Belbeto.audio;

/**
 * Part 1's MIDlet, as the JAD names it.
 */
public final class ComMidlet extends GameApp {
}
