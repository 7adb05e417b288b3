package com.Belbeto.audio;

/**
 * Boots part 1's MIDlet to its main menu, sound on.
 */
final class Part1 {
    static GameApp boot() {
        GameApp.SPLASH_DELAY = 0;
        GameApp.INTRO_DELAY = 0;
        GameApp m = (GameApp) Phone.start("ComMidlet");
        Phone.await("sound prompt", () -> m.screen == 19);
        Phone.press(m, Phone.LEFT_SOFT);
        return m;
    }
}
