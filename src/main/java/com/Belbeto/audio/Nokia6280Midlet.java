package com.Belbeto.audio;

/**
 * Part 2's MIDlet, as the JAD names it.
 */
public final class Nokia6280Midlet extends GameMidlet {
}
