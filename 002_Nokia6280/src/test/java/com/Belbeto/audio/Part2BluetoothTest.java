package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class Part2BluetoothTest {
    static final int F = Phone.FIRE, L = Phone.LEFT, R = Phone.RIGHT, D = Phone.DOWN;
    Process server;
    RemotePhone host, joiner;

    /**
     * Both phones go Multiplayer, Bluetooth and enter a name; the host creates, the joiner
     * joins, and the host starts the game once it has the joiner's name.
     */
    void connect(String midlet, String linkScreen, String game) throws Exception {
        int port = RemotePhone.freePort();
        server = RemotePhone.server(port);
        host = new RemotePhone(midlet, port);
        joiner = new RemotePhone(midlet, port);
        host.press(D, F, D, F, F, F, F, F, F);
        joiner.press(D, F, D, F, R, F, F, F, F, D, F);
        host.await("the joiner", s -> s.contains("linked=true") && s.contains("names=AAA,BBB"));
        joiner.await("the host's name", s -> s.contains("linked=true") && s.contains("names=AAA,BBB"));
        assertTrue(joiner.state().contains("screen=" + linkScreen));
        host.press(Phone.LEFT_SOFT);
        host.await("play", s -> s.contains("screen=" + game));
        joiner.await("play", s -> s.contains("screen=" + game));
    }

    static String field(String state, String name) {
        return state.replaceAll(".*" + name + "=(\\S*).*", "$1");
    }

    /**
     * The host, then the joiner, takes a digit, drops it where it was aimed and ends the turn
     * (or loses it, when it clashes);
     * after each turn both phones hold the same board and points, and the player who ended it
     * has six digits again.
     */
    void playATurn(String game) throws Exception {
        assertTrue(host.state().contains("current=0"));
        turn(host, joiner, "current=1", game);
        turn(joiner, host, "current=0", game);
    }

    private void turn(RemotePhone player, RemotePhone other, String next, String game) throws Exception {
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
        String seen = other.await("its turn", s -> s.contains(next) && s.contains("screen=" + game)
                && field(s, "board").equals(field(after, "board")));
        assertEquals(field(after, "points"), field(seen, "points"));
    }

    /**
     * The joiner leaves from its game menu; both phones end the match on their result screens,
     * and Game complete closes the link. Then Menu on either waiting screen disconnects.
     */
    void leave(String stats) throws Exception {
        joiner.press(Phone.RIGHT_SOFT, D, F, Phone.LEFT_SOFT);
        joiner.await("results", s -> s.contains("screen=" + stats) && s.contains("finished=true"));
        host.await("results", s -> s.contains("screen=" + stats) && s.contains("finished=true"));
        host.press(Phone.LEFT_SOFT);
        joiner.press(Phone.LEFT_SOFT);
        host.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));
        joiner.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));

        host.press(D, F, D, F, F, F, F, F, F);
        joiner.press(D, F, D, F, R, F, F, F, F, D, F);
        assertTrue(host.state().contains("screen=18 link=true"));
        assertTrue(joiner.state().contains("screen=17 link=true"));
        host.press(Phone.RIGHT_SOFT);
        joiner.press(Phone.RIGHT_SOFT);
        host.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));
        joiner.await("the menu, unlinked", s -> s.contains("screen=0 link=false"));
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

    @Test
    public void twoPhonesConnectAndPlayATurn() throws Exception {
        connect("Nokia6280Midlet", "" + GameMidlet.SCREEN_LINK_SETUP, "" + GameMidlet.SCREEN_GAME);
        playATurn("" + GameMidlet.SCREEN_GAME);
    }

    @Test
    public void leavingEndsTheMatchOnBothPhones() throws Exception {
        connect("Nokia6280Midlet", "" + GameMidlet.SCREEN_LINK_SETUP, "" + GameMidlet.SCREEN_GAME);
        leave("" + GameMidlet.SCREEN_STATS);
    }
}
