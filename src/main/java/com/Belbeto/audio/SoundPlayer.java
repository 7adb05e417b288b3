/*
 * Plays MIDI tracks picked by an index into a fixed path table, in one of two modes set at
 * construction. With preload, a player is created and prefetched for every track up front, and
 * play and stop act on that track's player. Without it, one slot holds a player rebuilt on each
 * play, so stop ignores its index. Play does nothing while the host's sound flag is off.
 */
package com.Belbeto.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	
	private boolean preload = false;
	
	private String[] trackPaths = { "/Music.mid", "/Victory.mid", "/Lose.mid", "/Complete.mid", "/Bomb.mid", "/Error.mid" };
	/**
	 * The constructor replaces this with six slots when preloading and one slot otherwise.
	 */
	private Player[] players = { null, null, null, null, null, null };
	private GameApp host;
	
	SoundPlayer(GameApp host, boolean preload) {
			this.preload = preload;
			this.host = host;
					
		if(preload) { // preload all
			players = new Player[trackPaths.length];
			preloadAll();	
		}else {
			players = new Player[1];
		}
	}
	
	private void preloadAll() {
		for (int i = 0; i < trackPaths.length; i++) {
			players[i] = createPlayer(trackPaths[i]);
		}
	}
	
	private Player createPlayer(String path) {
		Player p = null;
		try {
			// Tracks are read as resources through the host's class.
			p = Manager.createPlayer(host.getClass().getResourceAsStream(path), "audio/midi");
			p.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
	
	/**
	 * The sound index must lie within trackPaths, 0 to 5.
	 */
	final void play(int sound, boolean repeat) {
		if(!host.soundOn) return;
		
		if(preload) { // preload all
		
		// Stopping first rewinds a playing track, so a repeat call restarts it from the beginning.
		if(players[sound].getState() == Player.STARTED)
			stop(sound);
		
		// A loop count of -1 repeats without end, and 1 plays once.
		players[sound].setLoopCount(repeat ? -1 : 1);
		
		try {
			players[sound].start();
		} catch (Exception e) {  }
		
		} else { // single player, created on demand
			try {
				if (players[0] != null) {
					players[0].close();
				}
				// A new player is built for each call, so only one sound plays at a time and any
				// new sound closes the current one.
				players[0] = Manager.createPlayer(host.getClass().getResourceAsStream(trackPaths[sound]), "audio/midi");
				players[0].realize();
				players[0].setLoopCount(repeat ? -1 : 1);
				players[0].start();
				
			} catch (Exception e) { }
		}
	}
	
	final void stop(int sound) { 	
		
		if(!preload) // single player, created on demand
		{
			try {
				if(players[0] != null && players[0].getState() == Player.STARTED) {
					players[0].stop();
					// Rewinding here means a later start begins from the beginning.
					players[0].setMediaTime(0);
				}
			} catch (Exception e) { } 
			return;
		}
		
		// preload all
		
			if(players[sound].getState() == Player.STARTED) {
				try {
					players[sound].stop();
					players[sound].setMediaTime(0);
				} catch (Exception e) {   } 
			}	
		}
}
