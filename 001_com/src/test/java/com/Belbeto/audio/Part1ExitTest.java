package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class Part1ExitTest {
    @Test
    public void exitAsksNoReturnsYesEnds() {
        GameApp m = Part1.boot();
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(10, m.screen);
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(0, m.screen);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.call(m, "keyPressed", Phone.LEFT_SOFT);
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != m);
    }
}
