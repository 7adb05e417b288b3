package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheAppInPlayPausesItAndContinueResumes() {
        Handset h = Handset.boot();
        h.play();
        int column = h.piece().column;
        Display display = Display.getDisplay(h.midlet);
        Displayable canvas = display.getCurrent();
        Phone.onEventThread(h.midlet, () -> display.setCurrent(new Form("Call")));
        h.awaitScreen("paused", SCREEN_EXIT_CONFIRM);
        assertEquals(0, (int) h.game("speed"));
        Phone.onEventThread(h.midlet, () -> display.setCurrent(canvas));
        Phone.sleep(200);
        h.press(Phone.LEFT_SOFT);
        assertEquals(SCREEN_GAME, h.screen());
        assertEquals(1, (int) h.game("speed"));
        assertEquals(column, h.piece().column);
        int offset = h.piece().offset;
        Phone.await("the piece falls again", () -> h.piece().offset > offset);
    }
}
