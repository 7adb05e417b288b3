/*
 * Checks that level unlocks and best scores persist across a restart. The test launches this
 * class's main in a child JVM whose user.home is a fresh temp directory. The child wins level 1,
 * prints its best score and exits. The test then points this JVM's user.home at the same directory
 * and opens a new Handset. It checks that the new Handset sees level 2 unlocked and the same best
 * score.
 */
package com.Belbeto.audio;

import static com.Belbeto.audio.GameMidlet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A first run in its own JVM wins level 1 and quits; this JVM is the restart, on the same record
 * stores.
 */
public class RestartTest {
    public static void main(String[] args) {
        Handset h = new Handset("file");
        h.play();
        // The score is preset to level 0's target and every piece but one is filled, with that one
        // set to its solved value, so one FIRE ends the level.
        h.set("score", h.target(0));
        h.fillAllButOne();
        h.setPiece(0, Handset.solved(0, 8));
        h.press(Phone.FIRE);
        h.awaitScreen("score screen", SCREEN_STATS);
        h.press(Phone.LEFT_SOFT);
        // The parent parses this line, so its "best N" form must match the regex there.
        System.out.println("best " + h.<int[]>game("bestScores")[0]);
        System.exit(0);
    }

    @Test
    public void unlockedLevelsAndBestScoresSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Process first = RemotePhone.java("-Duser.home=" + home, "-Dpart=" + Handset.PART,
                RestartTest.class.getName());
        // The output is read fully before waitFor so a full pipe cannot stall the child; it
        // doubles as the failure message.
        String out = new String(first.getInputStream().readAllBytes());
        assertEquals(out, 0, first.waitFor());
        // With (?s) the dot spans newlines and the greedy prefix keeps the last match: "boot\nbest
        // 350\n" gives "350".
        int best = Integer.parseInt(out.replaceAll("(?s).*best (\\d+).*", "$1"));
        assertTrue("at least the target", best >= 300);

        // The new Handset must read the record stores the child wrote.
        System.setProperty("user.home", home.getPath());
        Handset h = new Handset("file");
        assertTrue(h.<boolean[]>game("unlocked")[1]);
        assertEquals(best, h.<int[]>game("bestScores")[0]);
        h.press(Phone.FIRE);
        assertEquals("the level select starts on the highest unlocked level", 1, (int) h.app("startLevel"));
    }
}
