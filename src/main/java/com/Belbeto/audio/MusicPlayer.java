package com.Belbeto.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Part 2's sound: the six tracks, preloaded, played only while the host's sound is on.
 */
public final class MusicPlayer {
	private String[] trackPaths = { "/Music.mid", "/Victory.mid", "/Lose.mid", "/Complete.mid", "/Bomb.mid", "/Error.mid" };
	private Player[] players = new Player[trackPaths.length];
	private GameMidlet host;

	MusicPlayer(GameMidlet host) {
		this.host = host;
		for (int i = 0; i < trackPaths.length; i++) {
			try {
				players[i] = Manager.createPlayer(host.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
				players[i].prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final void play(int track, boolean repeat) {
		if (!host.soundOn) {
			return;
		}
		try {
			// Stopping first rewinds, so a replay starts from the beginning.
			if (players[track].getState() == Player.STARTED) {
				players[track].stop();
				players[track].setMediaTime(0);
			}
			players[track].setLoopCount(repeat ? -1 : 1);
			players[track].start();
		} catch (Exception e) {
		}
	}

	final void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i].getState() == Player.STARTED) {
					players[i].stop();
					players[i].setMediaTime(0);
				}
			} catch (Exception e) {
			}
		}
	}
}
