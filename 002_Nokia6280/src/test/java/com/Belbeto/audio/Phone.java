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

    static MIDlet start(String className) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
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
        Display display = Display.getDisplay(midlet);
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                Object canvas = display.getCurrent();
                Method m = canvas.getClass().getMethod(method, int.class);
                m.setAccessible(true);
                m.invoke(canvas, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            done.countDown();
        });
        try {
            assertTrue("key " + key + " not handled", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
