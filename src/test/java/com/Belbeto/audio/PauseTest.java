/*
 * Two tests of pausing. In the first, showing another screen over the game canvas pauses the game
 * with speed 0. LEFT_SOFT then resumes with the piece in its column and falling again. The second
 * test holds the pause lock so that the hide and the show both arrive while the game thread is
 * blocked on its way into the pause, and it checks that the thread still resumes.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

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
        // Setting another Displayable hides the canvas, much as an incoming call would.
        Phone.onEventThread(h.midlet, () -> display.setCurrent(new Form("Call")));
        h.awaitScreen("paused", SCREEN_PAUSED);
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

    /**
     * The app is shown again after the game thread has seen the pause but before it waits: the
     * thread must not wait for a wake-up that has already come.
     */
    @Test
    public void showingItAgainJustBeforeTheGameThreadWaitsResumes() throws Exception {
        Handset h = Handset.boot();
        h.play();
        Object canvas = Display.getDisplay(h.midlet).getCurrent();
        Thread game = h.app("gameThread");
        // While the test holds pauseLock, the game thread blocks when it tries to enter the pause,
        // so showNotify arrives after it has seen the pause but before it can wait.
        synchronized (h.<Object>app("pauseLock")) {
            notify(canvas, "hideNotify");
            // The top frame being run shows the block is in the thread's own loop, not in a method
            // it called.
            Phone.await("the game thread at the pause", () -> game.getState() == Thread.State.BLOCKED
                    && game.getStackTrace()[0].getMethodName().equals("run"));
            notify(canvas, "showNotify");
        }
        h.awaitScreen("paused", SCREEN_PAUSED);
        h.press(Phone.LEFT_SOFT);
        int offset = h.piece().offset;
        Phone.await("the piece falls again", () -> h.piece().offset > offset);
    }

    /**
     * Calls the canvas class's own hideNotify or showNotify directly, bypassing the display.
     */
    private static void notify(Object canvas, String method) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas);
    }
}
