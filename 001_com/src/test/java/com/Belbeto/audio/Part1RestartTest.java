package com.Belbeto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A first run in its own JVM wins level 1 and quits; this JVM is the restart, on the same record
 * stores.
 */
public class Part1RestartTest {
    public static void main(String[] args) {
        GameApp m = Part1.boot("file");
        GameState g = Part1.play(m);
        g.levelScore = GameState.LEVEL_VALUES[0];
        Part1.fillAllButOne(g);
        Part1.set(g, 0, Part1.solved(0, 8));
        Phone.press(m, Phone.FIRE);
        Phone.await("score screen", () -> m.screen == 7);
        Phone.press(m, Phone.LEFT_SOFT);
        System.out.println("best " + g.levelBest[0]);
        System.exit(0);
    }

    @Test
    public void unlockedLevelsAndBestScoresSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djava.awt.headless=true", Part1RestartTest.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(first.getInputStream().readAllBytes());
        assertEquals(out, 0, first.waitFor());
        int best = Integer.parseInt(out.replaceAll("(?s).*best (\\d+).*", "$1"));
        assertTrue(best >= GameState.LEVEL_VALUES[0]);

        System.setProperty("user.home", home.getPath());
        GameApp m = Part1.boot("file");
        assertTrue(m.game.unlocked[1]);
        assertEquals(best, m.game.levelBest[0]);
        Phone.press(m, Phone.FIRE);
        assertEquals("the level select starts on the highest unlocked level", 1, m.startLevel);
    }
}
