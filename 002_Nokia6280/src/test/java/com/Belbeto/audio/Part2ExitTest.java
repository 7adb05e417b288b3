package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class Part2ExitTest {
    @Test
    public void exitAsksNoReturnsYesEnds() {
        GameMidlet m = Part2.boot();
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(GameMidlet.SCREEN_SCROLL_TEXT, m.screen);
        Phone.press(m, Phone.RIGHT_SOFT);
        assertEquals(GameMidlet.SCREEN_MAIN_MENU, m.screen);
        Phone.press(m, Phone.RIGHT_SOFT);
        Phone.call(m, "keyPressed", Phone.LEFT_SOFT);
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != m);
    }
}
