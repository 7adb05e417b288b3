/*
 * Walks the exit dialog from the main menu: the right soft key opens it, the right soft key again
 * answers No and returns to the menu, and a second dialog answered with the left soft key (Yes)
 * ends the MIDlet.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksNoReturnsYesEnds() {
        Handset h = Handset.boot();
        h.press(Phone.RIGHT_SOFT);
        assertEquals(SCREEN_DIALOG, h.screen());
        h.press(Phone.RIGHT_SOFT);
        assertEquals(SCREEN_MAIN_MENU, h.screen());
        h.press(Phone.RIGHT_SOFT);
        Phone.call(h.midlet, "keyPressed", Phone.LEFT_SOFT);
        // The MIDlet counts as ended once the emulator's current MIDlet is no longer this one.
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != h.midlet);
    }
}
