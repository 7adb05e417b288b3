package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class Part1PauseTest {
    @Test
    public void hidingTheAppInPlayPausesItAndContinueResumes() {
        GameApp m = Part1.boot();
        GameState g = Part1.play(m);
        int column = g.pieces[0].column;
        Displayable canvas = Display.getDisplay(m).getCurrent();
        Phone.onEventThread(m, () -> Display.getDisplay(m).setCurrent(new Form("Call")));
        Phone.await("paused", () -> m.screen == 8);
        assertEquals(0, g.speed);
        Phone.onEventThread(m, () -> Display.getDisplay(m).setCurrent(canvas));
        Phone.sleep(200);
        Phone.press(m, Phone.LEFT_SOFT);
        assertEquals(2, m.screen);
        assertEquals(1, g.speed);
        assertEquals(column, g.pieces[0].column);
        int offset = g.pieces[0].offset;
        Phone.await("the piece falls again", () -> g.pieces[0].offset > offset);
    }
}
