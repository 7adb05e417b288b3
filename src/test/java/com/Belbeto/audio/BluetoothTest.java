package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two phones on BlueCove's emulated stack, each in a JVM of its own, and the emulator server.
 * Screen numbers are the same in both parts.
 */
public class BluetoothTest {
    static final int F = Phone.FIRE, L = Phone.LEFT, R = Phone.RIGHT, D = Phone.DOWN;
    Process server;
    RemotePhone host, joiner;

    /**
     * Both phones go Multiplayer, Bluetooth and enter a name; the host creates, the joiner
     * joins, and the host starts the game once it has the joiner's name.
     */
    @Before
    public void connect() throws Exception {
        int port = RemotePhone.freePort();
        server = RemotePhone.server(port);
        host = new RemotePhone(port);
        joiner = new RemotePhone(port);
        host.press(D, F, D, F, F, F, F, F, F);
        joiner.press(D, F, D, F, R, F, F, F, F, D, F);
        host.await("the joiner", s -> s.contains("linked=true") && s.contains("names=AAA,BBB"));
        joiner.await("the host's name", s -> s.contains("linked=true") && s.contains("names=AAA,BBB"));
        assertTrue(joiner.state().contains("screen=" + GameMidlet.SCREEN_LINK_CONNECTING));
        host.press(Phone.LEFT_SOFT);
        host.await("play", s -> s.contains("screen=" + GameMidlet.SCREEN_GAME));
        joiner.await("play", s -> s.contains("screen=" + GameMidlet.SCREEN_GAME));
    }

    @After
    public void stop() {
        for (RemotePhone phone : new RemotePhone[] { host, joiner }) {
            if (phone != null) {
                phone.stop();
            }
        }
        if (server != null) {
            server.destroyForcibly();
        }
    }

    static String field(String state, String name) {
        return state.replaceAll(".*" + name + "=(\\S*).*", "$1");
    }

    /**
     * The host, then the joiner, takes a digit, drops it where it was aimed and ends the turn
     * (or loses it, when it clashes); after each turn both phones hold the same board and
     * points, and the player who ended it has six digits again.
     */
    @Test
    public void eachPhonePlaysATurnAndBothHoldTheSameBoard() throws Exception {
        assertTrue(host.state().contains("current=0"));
        turn(host, joiner, "current=1");
        turn(joiner, host, "current=0");
    }

    private void turn(RemotePhone player, RemotePhone other, String next) throws Exception {
        String before = field(player.state(), "board");
        player.press(F, F);
        String landed = player.await("the landing", s -> s.contains(next)
                || s.contains("turn=0") && !field(s, "board").equals(before));
        // a digit that clashes has already ended the turn
        if (!landed.contains(next)) {
            while (!player.state().contains("pick=6")) {
                player.press(L);
            }
            player.press(F, Phone.LEFT_SOFT);
        }
        String after = player.await("the other's turn", s -> s.contains(next) && s.contains("slots=6"));
        String seen = other.await("its turn", s -> s.contains(next)
                && s.contains("screen=" + GameMidlet.SCREEN_GAME) && field(s, "board").equals(field(after, "board")));
        assertEquals(field(after, "points"), field(seen, "points"));
    }

    /**
     * The joiner leaves from its game menu; both phones end the match on their result screens,
     * and Game complete closes the link. Then Menu on either waiting screen disconnects, also on
     * a phone whose search fails at once because it has no Bluetooth stack (no emulator server).
     */
    @Test
    public void leavingEndsTheMatchOnBothPhones() throws Exception {
        String results = "screen=" + GameMidlet.SCREEN_STATS;
        joiner.press(Phone.RIGHT_SOFT, D, F, Phone.LEFT_SOFT);
        joiner.await("results", s -> s.contains(results) && s.contains("finished=true"));
        host.await("results", s -> s.contains(results) && s.contains("finished=true"));
        host.press(Phone.LEFT_SOFT);
        joiner.press(Phone.LEFT_SOFT);
        host.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));
        joiner.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));

        host.press(D, F, D, F, F, F, F, F, F);
        joiner.press(D, F, D, F, R, F, F, F, F, D, F);
        assertTrue(host.state().contains("screen=" + GameMidlet.SCREEN_LINK_WAITING + " link=true"));
        assertTrue(joiner.state().contains("screen=" + GameMidlet.SCREEN_LINK_CONNECTING + " link=true"));
        host.press(Phone.RIGHT_SOFT);
        joiner.press(Phone.RIGHT_SOFT);
        host.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));
        joiner.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));

        RemotePhone alone = new RemotePhone(RemotePhone.freePort());
        try {
            alone.press(D, F, D, F, R, F, F, F, F, D, F);
            assertTrue(alone.state().contains("screen=" + GameMidlet.SCREEN_LINK_CONNECTING + " link=true"));
            alone.press(Phone.RIGHT_SOFT);
            alone.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));
        } finally {
            alone.stop();
        }
    }
}
