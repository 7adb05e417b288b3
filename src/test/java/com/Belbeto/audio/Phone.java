package com.Belbeto.audio;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts one MIDlet of the suite in MicroEmulator, headless and in this JVM, and presses its
 * canvas keys as a phone sends them.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * rms "memory" keeps the record stores in memory; "file" keeps them under user.home, as the
     * window does.
     */
    static MIDlet start(String className, String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
                "--propertiesjad", "target/suite.jad", "com.Belbeto.audio." + className });
        return MIDletBridge.getCurrentMIDlet();
    }

    static void press(MIDlet midlet, int key) {
        call(midlet, "keyPressed", key);
        call(midlet, "keyReleased", key);
    }

    /**
     * Runs the canvas' key method on the emulator's event thread, as a real key is, so that it
     * never overlaps a paint.
     */
    static void call(MIDlet midlet, String method, int key) {
        onEventThread(midlet, () -> {
            try {
                Object canvas = Display.getDisplay(midlet).getCurrent();
                Method m = canvas.getClass().getMethod(method, int.class);
                m.setAccessible(true);
                m.invoke(canvas, key);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void onEventThread(MIDlet midlet, Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("event thread busy", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /**
     * The colour of a pixel of the MIDlet's back buffer, the frame the player sees.
     */
    static int pixel(MIDlet midlet, String bufferField, int x, int y) {
        try {
            java.lang.reflect.Field f = midlet.getClass().getSuperclass().getDeclaredField(bufferField);
            f.setAccessible(true);
            int[] rgb = new int[1];
            ((javax.microedition.lcdui.Image) f.get(midlet)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }
}
