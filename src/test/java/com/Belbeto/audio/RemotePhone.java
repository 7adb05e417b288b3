/*
 * Runs a phone in a child JVM and drives it through pipes. Each RemotePhone starts a java process
 * whose main boots a Handset and answers line commands on standard input. Every command gets
 * exactly one reply line starting with "S ", which reply picks out from any other output. server
 * starts the BlueCove emulator server that the phones' stacks reach through the same port number
 * given to the constructor. await polls state until a condition holds.
 */
package com.Belbeto.audio;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;

/**
 * One phone with the Bluetooth stand-in, in a JVM of its own: its main boots the Handset and then
 * takes "k CODE" (press a key) and "s" (print the state) from standard input. The test side
 * starts BlueCove's emulator server and the phones, on loopback.
 */
final class RemotePhone {
    private final Process process;
    /**
     * Writes commands to the child's standard input and flushes after each line.
     */
    private final PrintStream in;
    /**
     * Reads the child's output, with its error output merged in.
     */
    private final BufferedReader out;

    public static void main(String[] args) throws Exception {
        Handset h = Handset.boot();
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        // Commands are read until the test closes the pipe; end of input exits the JVM.
        for (String line; (line = commands.readLine()) != null;) {
            if (line.startsWith("k ")) {
                h.press(Integer.parseInt(line.substring(2)));
                // The reply is printed only after the press returns, so the test side knows the
                // key has been handled.
                System.out.println("S ok");
            } else {
                System.out.println("S " + state(h));
            }
        }
        System.exit(0);
    }

    static String state(Handset h) {
        // slots reports this phone's own player: index 0 when localFirst is true, index 1
        // otherwise.
        boolean host = h.game("localFirst");
        return "screen=" + h.screen() + " link=" + (h.app("connection") != null) + " linked="
                + h.game("linked") + " current=" + h.game("currentPlayer") + " names="
                + h.player(0).label + "," + h.player(1).label + " points=" + h.player(0).count + ","
                + h.player(1).count + " finished=" + h.game("finished") + " turn="
                + h.game("turnPhase") + " pick=" + h.game("pickIndex") + " slots="
                + h.player(host ? 0 : 1).firstFreeSlot() + " board=" + board(h.cells());
    }

    static String board(Cell[][] cells) {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                // Cells are written row by row from row 0, each as its digit or "." when empty,
                // giving 81 characters.
                b.append(cells[c][r].state == -1 ? "." : "" + cells[c][r].digit);
            }
        }
        return b.toString();
    }

    RemotePhone(int port) throws Exception {
        process = java("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "-Dpart=" + Handset.PART,
                RemotePhone.class.getName());
        in = new PrintStream(process.getOutputStream(), true);
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    static Process java(String... args) throws Exception {
        // Four fixed arguments come first: this JVM's java binary, headless mode, and this JVM's
        // classpath, so the child loads the same classes.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging the error output lets one reader drain both streams, so the child cannot stall
        // on a full error pipe.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.PIPE).start();
    }

    /**
     * BlueCove's emulator server, with the project's settings, on a free port of loopback.
     */
    static Process server(int port) throws Exception {
        Process server = java("-Djava.rmi.server.hostname=127.0.0.1",
                "-Dbluecove.emulator.properties=" + new File("bluetooth.properties").getAbsolutePath(),
                "com.intel.bluetooth.emu.EmuServer", "--port", "" + port);
        // Polls for up to 20 seconds; a successful connection to the port means the server is
        // listening.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return server;
            } catch (Exception e) {
                assertTrue("emulator server did not start", System.currentTimeMillis() < end);
                Phone.sleep(200);
            }
        }
    }

    static int freePort() throws Exception {
        // Port 0 makes the system choose a free port, which is released again when the socket
        // closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private String reply(String command) throws Exception {
        in.println(command);
        // Lines not starting with "S " are skipped, and a null from readLine means the child
        // closed its output.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("S ")) {
                return line.substring(2);
            }
        }
        throw new AssertionError("phone ended");
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            reply("k " + key);
        }
    }

    String state() throws Exception {
        return reply("s");
    }

    /**
     * Polls every 100 ms for up to 60 seconds and returns the state that met the condition; on a
     * timeout, the failure message includes the last state.
     */
    String await(String what, Predicate<String> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        String state;
        while (!condition.test(state = state())) {
            assertTrue("timed out waiting for " + what + ": " + state, System.currentTimeMillis() < end);
            Phone.sleep(100);
        }
        return state;
    }

    void stop() {
        // The child only exits on end of input, so stopping it ends the process directly.
        process.destroyForcibly();
    }
}
