package com.Belbeto.audio;

import org.junit.After;
import org.junit.Test;

public class Part1BluetoothTest {
    final Part2BluetoothTest link = new Part2BluetoothTest();

    @After
    public void stop() {
        link.stop();
    }

    @Test
    public void twoPhonesConnectAndPlayATurn() throws Exception {
        link.connect("ComMidlet", "17", "2");
        link.playATurn("2");
    }

    @Test
    public void leavingEndsTheMatchOnBothPhones() throws Exception {
        link.connect("ComMidlet", "17", "2");
        link.leave("7");
    }
}
