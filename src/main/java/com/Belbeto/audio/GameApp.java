/*
 * Runs a MIDlet game shell in which a full-screen canvas receives keys and paints, while one game
 * thread, started on the first showNotify, shows two timed splash images and then loops, calling
 * update and repainting once every frameDelay milliseconds until gameThread no longer refers to
 * it. The current screen is a single int: setScreen loads that screen's images and resets its
 * selection before switching, render draws the matching screen into a 240x320 back buffer, and
 * handleKey with handleScreenKey routes keys screen by screen. updateLock keeps key handling, hide
 * handling and update from overlapping, and paused together with pauseLock parks the loop while
 * the canvas is hidden. Each frame, Bluetooth input is polled and turned into onBluetoothEvent
 * calls that drive the shared GameState.
 */
package com.Belbeto.audio;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the MIDlet that the platform drives through startApp, pauseApp and destroyApp and
 * as the Runnable of the game thread. The fields below are read and written from the event thread
 * (keys, paint, show and hide callbacks) and from the game thread.
 */
public abstract class GameApp extends MIDlet implements Runnable {
	/** Application version as defined in jad file */
	String version = "";

	/**
	 * Created in the GameCanvas constructor and held only around serviceRepaints in repaintNow.
	 */
	private Object paintLock;
	/**
	 * Held around update in the game loop and around every key callback and onHidden, so a screen
	 * change made by input never lands in the middle of a frame's update. showNotify and
	 * destroyApp take it with an empty block, which only waits for an update already in progress
	 * to finish.
	 */
	private Object updateLock;
	/**
	 * Monitor the game loop waits on while paused; showNotify calls notifyAll on it to wake the
	 * loop.
	 */
	private Object pauseLock = new Object();
	/**
	 * Set by hideNotify and pauseApp and cleared by showNotify and startApp; the run loop tests it
	 * at the top of each iteration.
	 */
	private boolean paused = false; // set while game paused so that render/update 
						// loop is stopped and does not use processor time

	int frameDelay = 108;
	/**
	 * Created once, in the first showNotify, at the fixed 240x320 size that every draw method
	 * assumes; paint draws nothing while bufferGraphics is still null.
	 */
	private Image backBuffer;
	private Graphics bufferGraphics;
	/**
	 * Raw key codes compared directly with the codes the canvas receives; the constructor sets
	 * them to -6 and -7, and handleKey checks them before any game-action mapping.
	 */
	public static int LEFT_SOFT,
		RIGHT_SOFT;
	/**
	 * Event kinds passed to handleKey; keyRepeated reuses PRESS, so a held key acts like repeated
	 * presses.
	 */
	public static int PRESS = 0, RELEASE = 2;
	/**
	 * Selects the splash image: 0 for the first and 1 for the second. Both setScreen(11) and the
	 * splash branch of render read it.
	 */
	int loadPhase = 0;
	/**
	 * Minimum on-screen time of each splash in milliseconds; run sleeps only for what remains
	 * after loading. For example, if loadVersion takes 1200 ms, the first splash sleeps a further
	 * 1800 ms.
	 */
	public static int SPLASH_DELAY = 3000;
	public static int INTRO_DELAY = 4000;

	private GameCanvas canvas;
	private Thread gameThread;

	/**
	 * Pixel offset of the credits view. The first visible line is creditsScroll divided by the
	 * small font height, and the remainder is the sub-line shift; key handling changes it only in
	 * steps of three lines.
	 */
	int creditsScroll = 0;
	/**
	 * Absolute indices into creditsLines that drawCredits renders in the bold font.
	 */
	int[] boldCreditLines = {
		0};
	String[] creditsLines=Texts.creditsLines;
	
	int helpScroll = 0;
	/**
	 * Absolute indices into helpLines that drawHelp renders in bold; each is compared with the
	 * line index, not the row on screen.
	 */
	int[] boldHelpLines = {
		0, 10, 34, 80, 83, 86, 89, 92, 97, 105, 114, 120, 141};
	String[] helpLines=Texts.helpLines;

	// Misc variables
	int screen = 0, previousScreen;
	/**
	 * modeChoice is 0 for turn-over play and 1 for Bluetooth, mirrored from menuIndex on the
	 * multiplayer menu. playerCount stays within 2 to 4.
	 */
	int modeChoice = 0, menuIndex = 0, playerCount = 2;
	
	// Timers
	long lastBlink = 0;
	/**
	 * Blinking draws show their arrows or brackets once at least half an interval has passed since
	 * lastBlink, and reset lastBlink after a full interval. lastBlink is shared by every screen
	 * that blinks.
	 */
	static long BLINK_INTERVAL = 1000;

	/**
	 * Entry 0 is drawn and selectable only when hasSave is set.
	 */
	private String[] mainMenu=Texts.menuItems;

	/**
	 * Refreshed from game.loadState(true) every time the main menu is entered.
	 */
	boolean hasSave = false;
	/**
	 * Reset to 1 on each entry to the main menu, so the highlight never starts on the entry that a
	 * missing save hides.
	 */
	private int mainMenuSel = 1;

	/**
	 * Holds the same array object as Texts.levelMenuItems, so the label that openGameMenu writes
	 * into entry 3 changes that shared array.
	 */
	private String[] gameMenu=Texts.levelMenuItems;
	private int gameMenuSel = 0;
	/**
	 * When set, entry 0 of the in-game menu is drawn and can be selected. It is copied from
	 * game.canFinish in openGameMenu and cleared after finishing, restarting or quitting.
	 */
	boolean showFinish = false;

	private String[] pauseMenu=Texts.pauseMenuItems;

	/**
	 * All entries except the last two are body lines; the last two are the left and right soft key
	 * labels. messageKind chooses the branch of handleMessageKey that acts on the answer.
	 */
	String[] messageLines;
	int messageKind;

	/**
	 * One GameState, created lazily the first time the main menu is entered and reused for every
	 * later game.
	 */
	GameState game = null;
	/**
	 * Level index from 0 to 16, chosen on the level select screen and passed to loadLevel.
	 */
	int startLevel = 0;
	
	// Name entry
	String[] letters = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
		"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "-", " ", " ", " "};
	/**
	 * Index into letters, laid out six per row. Movement keeps it between 0 and 26, and index 26
	 * ("-") acts as backspace.
	 */
	int cursor = 0;
	/**
	 * Up to three letters; three is the length that lets the name be submitted.
	 */
	String name = "";
	/**
	 * Pixel offsets that make the cursor box slide into place after a move. Each velocity starts
	 * at plus or minus 5 and decays in drawNameEntry, so the offset reaches 0.
	 */
	int offX = 0, offY = 0,
		offXVel = 0, offYVel = 0;
	
	/**
	 * Chosen on the sound prompt screen and toggled on the sound settings screen; saveSettings
	 * writes it.
	 */
	boolean soundOn = false;
	/**
	 * Created in loadVersion on the game thread. Until then setScreen skips every sound call.
	 */
	SoundPlayer sound = null;

	/**
	 * Non-null only while a Bluetooth session exists; pollBluetooth does nothing while it is null,
	 * and closeBluetooth clears it.
	 */
	BluetoothConnection bt = null;
	/**
	 * With canLeave false, the next hide does not switch to the pause screen; setScreen makes it
	 * true again, except on screens 17 and 18. waitingReply marks a client waiting on connect.
	 * closePending defers closeBluetooth to the start of the next game-loop iteration.
	 */
	boolean canLeave = true, waitingReply = false, closePending = false;
	
	/**
	 * The soft key codes are set before the canvas is built, because the GameCanvas constructor
	 * already calls setScreen, while sound is still null.
	 */
	public GameApp() {
		LEFT_SOFT = -6;
		RIGHT_SOFT = -7;
		canvas = new GameCanvas();
	}

	/**
	 * Full-screen canvas that passes input, painting and show and hide events to the enclosing
	 * MIDlet. Its constructor creates both locks, so they exist before any callback can use them.
	 */
	private class GameCanvas extends Canvas {
		GameCanvas() {
			setFullScreenMode(true);
			paintLock = new Object();
			updateLock = new Object();

			GameGraphics.initImages();
			loadPhase = 0;
			// screen is still 0 and sound is null here, so setScreen skips the music calls and
			// loads only the first splash image, because loadPhase is 0.
			setScreen(11);
		}

		public final void showNotify() {
			if (gameThread == null) {
				// Runs only on the first show, while gameThread is still null; later shows resume
				// the existing loop instead of starting a second thread.
				backBuffer = Image.createImage(240, 320);
				bufferGraphics = backBuffer.getGraphics();
				bufferGraphics.setFont( GameGraphics.boldFont );
				startThread();
			} else {
				paused = false; // unpause game
				// Empty block: it returns once any update holding updateLock has finished, before
				// the parked loop is woken.
				synchronized (updateLock) {
				}
				
				try {
					synchronized (pauseLock) {
						pauseLock.notifyAll();
					}
				} catch (Exception e) {
				}
			}
		}

		public final void keyPressed(int keyCode) {
			synchronized (updateLock) {
				handleKey(PRESS, keyCode);
			}
		}

		public final void keyReleased(int keyCode) {
			synchronized (updateLock) {
				handleKey(RELEASE, keyCode);
			}
		}

		public final void keyRepeated(int keyCode) {
			// Auto-repeat is honoured only on help and credits, so holding up or down keeps
			// scrolling; every other screen ignores repeats.
			if (screen != 3 && screen != 4) {
				return;
			}

			synchronized (updateLock) {
				handleKey(PRESS, keyCode);
			}
		}

		public final void repaintNow() {
			// repaint only queues a paint request. serviceRepaints blocks until paint has run, so
			// the game thread measures the frame time only after the frame is on screen.
			repaint();
			synchronized (paintLock) {
				serviceRepaints(); // force repaint NOW
			}
		}

		public final void paint(Graphics gc) {
			synchronized (gc) {
				// The whole frame is rendered into the back buffer and copied in a single draw;
				// before the first showNotify creates the buffer, nothing is drawn.
				if (bufferGraphics != null) {
					render();

					// now copy buffer to actual display...
					gc.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		protected final void hideNotify() {
			// paused is set before onHidden runs, so the loop parks at its next check even while
			// onHidden is waiting for updateLock.
			paused = true;
			synchronized (updateLock) {
				onHidden();
			}

			super.hideNotify();
		}
	}

	/**
	 * The canvas becoming current triggers showNotify, which starts the game thread on first
	 * display. Clearing paused here does not notify pauseLock, so a parked loop resumes only when
	 * showNotify wakes it.
	 */
	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		paused = false;
	}

	private void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Only raises the flag; the loop parks on pauseLock at its next iteration.
	 */
	public final void pauseApp() {
		paused = true; // stop game
	}

	/**
	 * Runs its teardown once, because gameThread is cleared at the start. When exit is reached
	 * from a key press, the calling thread already holds updateLock through keyPressed, and since
	 * Java monitors are reentrant the empty block below does not block it.
	 */
	public final void destroyApp(boolean flag) {
		// The game thread calls exit() once its loop has ended, after a destroy has cleared gameThread.
		if (gameThread == null) {
			return;
		}
		// Clearing gameThread ends the run loop, whose condition compares it with the running
		// thread.
		gameThread = null;
		synchronized (updateLock) {
		}

		if (game != null) {
			game.release();
		}
		
		game = null;
		backBuffer = null;
		bufferGraphics = null;
		canvas = null;
		// Requests collection after the game, buffer and canvas references are dropped.
		System.gc();

		notifyDestroyed();
	}

	/**
	 * Loads the version and settings while the first splash is up, swaps to the second splash,
	 * opens the sound prompt, then runs the fixed-rate loop until destroyApp clears gameThread.
	 */
	public final void run() {
		Thread thisThread = Thread.currentThread();
		try {
			long startTime = System.currentTimeMillis();

			loadVersion();

			// sleep so splash screen shows for longer
			try {
				// Sleeps only the remainder of SPLASH_DELAY, and never a negative amount when
				// loading took longer than the delay.
				Thread.sleep(Math.max(0, SPLASH_DELAY - (System.currentTimeMillis() - startTime)));
			} catch (InterruptedException ie) {}
	
			// Drops the first splash image before loading the second; loadPhase 1 makes render
			// pick the second image.
			GameGraphics.clearImages(); // remove old images
			GameGraphics.loadImage(GameGraphics.splash1Image);
			loadPhase = 1;
			startTime = System.currentTimeMillis();
			canvas.repaintNow();

			// sleep so the second splash screen stays visible
			try {
				Thread.sleep(Math.max(0, INTRO_DELAY - (System.currentTimeMillis() - startTime)));
			} catch (InterruptedException ie) {}
	
			// The sound prompt is the first screen that accepts keys, because handleKey ignores
			// all input on screen 11.
			setScreen(19);
			while (thisThread == gameThread) {
				if (paused) {
					// stop CPU hogging
					synchronized (pauseLock) {
						// Woken by notifyAll in showNotify; paused is read again under the lock, so a
						// showNotify in between is not missed.
						if (paused) {
							// InterruptedException from this wait is not caught inside the loop;
							// it reaches the outer catch and the thread ends.
							pauseLock.wait();
						}
					}
				} else {
					startTime = System.currentTimeMillis();
					// Runs on the game thread before updateLock is taken, so a close requested by
					// a key or a message during the previous frame happens before the next update.
					checkPendingClose();
					
					// update game logic
					synchronized (updateLock) {
						update();
					}

					// re-draw
					canvas.repaintNow();

					// calculate time passed to see how long thread needs to sleep
					long timePassed = (System.currentTimeMillis() - startTime);
					// For example, with frameDelay 54 and 20 ms spent on update and paint, the
					// thread sleeps 34 ms; a frame that takes longer than frameDelay is followed
					// at once by the next.
					if (timePassed < frameDelay) {
						try {
							Thread.sleep(frameDelay - timePassed);
						} catch (InterruptedException ie) {}
					}
				}
			}

			// Reached when destroyApp has cleared gameThread; exit then finds gameThread null and
			// returns without a second teardown.
			exit();
		} catch (InterruptedException ie) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void exit() {
		destroyApp(false);
	}

	// -----------------------------------------------------------------
	// game code
	// -----------------------------------------------------------------
	
	protected final void update() {
		// Bluetooth messages are applied before the game logic, so an update already sees state
		// changes received this frame; game logic advances only on screen 2.
		pollBluetooth();
		if (screen == 2 && game != null) {
			game.update();
		}
	}

	/**
	 * Key handlers and onBluetoothEvent only raise closePending; the disconnect itself runs here
	 * on the game thread.
	 */
	final void checkPendingClose() {
		if (closePending) {
			closePending = false;
			closeBluetooth();
		}
	}
	
	/**
	 * Runs once per frame, in this order: detect that a joined session has dropped, finish a
	 * client's pending connect, then read at most one incoming message.
	 */
	final void pollBluetooth() {
		if (bt == null) {
			return;
		}

		// Any connection state other than 3 while joined ends the session locally, with false
		// passed to leaveGame.
		if (game.joined && bt.getState() != 3) {
			game.joined = false;
			game.leaveGame(false);
			return;
		}

		// Ends the client's wait once the state reaches 3 or 4. Only state 3 goes on to the
		// handler for action 0, which sends the join message; with 4 the flag is simply cleared.
		if (waitingReply && (bt.getState() == 3
		|| bt.getState() == 4)) {
			waitingReply = false;
			if (bt.getState() == 3) {
				onBluetoothEvent(0, "NONE");
			}
			return;
		}

		if (!bt.hasIncoming()) {
			return;
		}

		DataInputStream dis = bt.getIncomingStream();
		int type = bt.getIncomingType();

		byte[] data = null;
		try {
			// Reads every byte available at this moment. If none are available, data is empty and
			// no event is raised; if an exception is thrown before allocation, data stays null.
			int numBytes = dis.available();
			data = new byte[numBytes];
			int bytesRead = dis.read(data, 0, numBytes);
			System.out.println("DigGame.onSample read " + bytesRead + " bytes");
		} catch (Exception e) {}

		// The message is cleared whether or not the read succeeded, so a failed read drops that
		// message.
		bt.clearIncoming();

		if (data != null && data.length > 0) {
			// The bytes are decoded with the platform default charset, and the message type picks
			// the branch in onBluetoothEvent.
			onBluetoothEvent(type, new String(data));
		}
	}

	/**
	 * Copies the prompt into a new array. text needs at least two entries, because drawMessage
	 * takes the last two as soft key labels; kind selects how handleMessageKey answers.
	 */
	final void showMessage(String[] text, int kind) {
		int len = text.length;
		messageLines = new String[len];
		System.arraycopy(text, 0, messageLines, 0, len);
		messageKind = kind;
		setScreen(10);
	}

	/**
	 * Pauses play if it was running, then shows the in-game menu. In mode 0 it also relabels entry
	 * 3 according to practice and takes showFinish from canFinish; in modes 1 and 2 the menu is
	 * left unchanged.
	 */
	final void openGameMenu() {
		if (screen == 2) {
			game.pause();
		}

		setScreen(6);
		if (game.mode == 0) {
			if (game.practice) {
				gameMenu[3] = "Quit to menu";
			} else {
				gameMenu[3] = "Save and quit";
			}

			showFinish=game.canFinish;
			gameMenuSel = 1;
		}
	}
	
	// -----------------------------------------------------------------
	// rendering code
	// -----------------------------------------------------------------
	
	protected final void render() {
		// The clip is reset to the full screen on every frame because several draw methods narrow
		// it to draw brackets and leave it narrowed.
		Graphics gc = bufferGraphics;
		gc.setColor(0);
		gc.setClip(0, 0, 240, 320);
		gc.fillRect(0, 0, 240, 320);

		// menu scroll animation
		if (game != null && game.scroll != 0) {
			// Moves game.scroll toward 0 by scrollSpeed, which shrinks by one per frame down to 1.
			// For example, scroll 16 with speed 5 goes 11, 7, 4, 2, 1, 0.
			game.scroll += game.scrollSpeed * (game.scroll > 0 ? -1 : 1);
			if (game.scrollSpeed > 1) {
				game.scrollSpeed--;
			}
		}

		// Screen numbers without a case, such as 9, leave the frame black.
		switch (screen) {
			case 0: {
				drawMainMenu();
				break;
			}
			case 1: {
				drawLevelSelect();
				break;
			}
			case 2: {
				drawGame();
				break;
			}
			case 3: {
				drawHelp();
				break;
			}
			case 4: {
				drawCredits();
				break;
			}
			case 5: {
				drawSounds();
				break;
			}
			case 6: {
				drawGameMenu();
				break;
			}
			case 7: {
				drawLevelComplete();
				break;
			}
			case 8: {
				drawPaused();
				break;
			}
			case 10: {
				drawMessage();
				break;
			}
			// Screen 11 has no draw method; it shows the first or second splash image according to
			// loadPhase.
			case 11: {
				// splash screen
				GameGraphics.drawImage(gc, loadPhase > 0 ? GameGraphics.splash1Image : GameGraphics.splash0Image, 120, 0, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 12: {
				drawMultiplayerMenu();
				break;
			}
			case 13: {
				drawPlayerCount();
				break;
			}
			case 14: {
				drawNextPlayer();
				break;
			}
			case 15: {
				drawNameEntry();
				break;
			}
			case 16: {
				drawCreateJoin();
				break;
			}
			case 17: {
				drawBluetoothWait();
				break;
			}
			case 18: {
				drawWaitingForOpponent();
				break;
			}
			case 19: {
				drawSoundPrompt();
				break;
			}
		}
	}

	/**
	 * Runs on the game thread during the first splash. The MIDlet-Version value is appended to the
	 * last credits line, and if the attribute is missing, string concatenation appends "null".
	 * Settings are then loaded and the SoundPlayer is created.
	 */
	protected final void loadVersion() {
		// Retrieve the version number from JAD file
		version = getAppProperty("MIDlet-Version");

		// Display it in the credits screen
		creditsLines[creditsLines.length - 1] = creditsLines[creditsLines.length - 1] + version;
		System.out.println("Loaded version : " + version);

		loadSettings();
		sound = new SoundPlayer(this, true);
	}

	protected final void onHidden() {
		// Called under updateLock from hideNotify. On the pause screen, or while canLeave is false
		// on screens 17 and 18, the hide is ignored and canLeave is set back to true, so a second
		// hide on those screens does open the pause screen.
		if (screen == 8 || !canLeave) {
			canLeave = true;
			return;
		}

		setScreen(8);
		// setScreen(8) has just stored the screen that was showing in previousScreen, so the game
		// is paused only if it was being played.
		if (game != null && previousScreen == 2) {
			game.pause();
		}
	}

	/**
	 * Does each screen's preparation first and assigns screen last, so the preparation can still
	 * read the old screen, as the pause case and the main menu music check do.
	 */
	final void setScreen(int value) {
		// Leaving the main menu stops music track 0, except when going to sound settings, where it
		// keeps playing so the toggle can be heard.
		if (sound != null && screen == 0
		&& value != 5) {
			sound.stop(0);
		}

		// Every screen change makes the game leavable again; only the waiting screens 17 and 18
		// turn this off.
		canLeave = true;
		switch (value) {
			case 11: { // splash
				GameGraphics.clearImages();
				if (loadPhase == 0) {
					GameGraphics.loadImage(GameGraphics.splash0Image);
				} else if (loadPhase == 1) {
					GameGraphics.loadImage(GameGraphics.splash1Image);
				}
				break;
			}
			case 19: { // sound prompt
				GameGraphics.loadMenuImages();
				break;
			}
			case 0: { // main menu
				// Music starts on arrival at the main menu unless the player is coming back from
				// sound settings, where it was already started or stopped by the toggle.
				if (screen != 5 && sound != null) {
					sound.play(0, true);
				}
				GameGraphics.loadMenuImages();
				// Need to create a game here to check for unfinished games
				if (game == null) {
					createGame();
				}
				
				// The menu's first entry depends on whether a saved game exists, checked again on
				// every return to the menu; game was created just above if it did not exist yet.
				hasSave = game.loadState(true);
				frameDelay = 108;
				mainMenuSel = 1;
				break;
			}
			case 1: { // level select
				GameGraphics.loadImage(GameGraphics.startImage);
				break;
			}
			case 3: { // help
				break;
			}
			case 4: { // credits
				break;
			}
			case 5: { // sound settings
				GameGraphics.loadImage(GameGraphics.menu2Image);
				break;
			}
			// Play uses the images for the current mode, adds menu2Image if a popup is showing,
			// and halves frameDelay to 54 ms for a faster update rate than the menus' 108 ms.
			case 2: { // playing
				GameGraphics.loadGameImages(game.mode);
				if (game.popup.isShowing()) {
					GameGraphics.loadImage(GameGraphics.menu2Image);
				}
				frameDelay = 54;
				break;
			}
			case 6: { // in-game menu
				GameGraphics.loadMenuImages();
				// Mode 0 starts on entry 1, because entry 0 may be hidden when showFinish is
				// false; modes 1 and 2 start on entry 0.
				if (game.mode == 0) {
					gameMenuSel = 1;
				} else if (game.mode == 1 || game.mode == 2) {
					gameMenuSel = 0;
				}

				frameDelay = 108;
				break;
			}
			case 7: { // level complete
				GameGraphics.loadMenuImages();
				if (game.mode == 0) {
					GameGraphics.loadImage(GameGraphics.scoreImage);
				}

				frameDelay = 108;
				break;
			}
			case 8: { // paused
				// Only the first entry into pause records previousScreen. A repeated setScreen(8)
				// returns before reaching the assignment, so previousScreen is never overwritten
				// with 8.
				if (screen != 8) {
					previousScreen = screen;
					GameGraphics.loadMenuImages();
					GameGraphics.loadImage(GameGraphics.menu2Image);
					frameDelay = 108;
					break;
				}

				return;
			}
			case 10: { // message
				GameGraphics.loadMenuImages();
				GameGraphics.loadImage(GameGraphics.menu2Image);
				break;
			}
			case 12: { // multiplayer menu
				GameGraphics.loadImage(GameGraphics.menu2Image);
				modeChoice = 0;
				menuIndex = 0;
				break;
			}
			case 13: { // player count
				GameGraphics.loadImage(GameGraphics.menu2Image);
				GameGraphics.loadImage(GameGraphics.menu2Image);
				playerCount = 2;
				break;
			}
			case 14: { // next player
				GameGraphics.loadMenuImages();
				break;
			}
			case 15: { // name entry
				GameGraphics.loadImage(GameGraphics.menu2Image);
				break;
			}
			case 16: { // bluetooth create or join
				menuIndex = 0;
				break;
			}
			case 18: { // waiting for opponent
				// canLeave false keeps a hide from opening the pause screen while a Bluetooth
				// connection is set up.
				canLeave = false;
				break;
			}
			case 17: { // waiting for bluetooth connection
				canLeave = false;
				break;
			}
		}

		screen = value;
	}

	// -----------------------------------------------------------------
	// input handling
	// -----------------------------------------------------------------

	final void handleMessageKey(int eventType, int keyCode) {
		// Receives only soft key events on the message screen, because handleKey sends nothing
		// else to screen 10. In every kind, a left soft key press confirms and a right soft key
		// press cancels, except that the exit prompt cancels to the main menu instead of the game
		// menu.
		switch (messageKind) {
			case 0: { // exit prompt
				if (eventType == PRESS) {
					if (keyCode == LEFT_SOFT) {
						exit();
						return;
					} else if (keyCode == RIGHT_SOFT) {
						setScreen(0);
						return;
					}
				}
				break;
			}
			case 1: { // restart level query
				if (eventType == PRESS) {
					if (keyCode == LEFT_SOFT) {
						// Reloads the current level with true as the second argument and resumes
						// play.
						setScreen(2);
						showFinish = false;
						game.loadLevel(game.level, true);
						game.resume();
						return;
					} else if (keyCode == RIGHT_SOFT) {
						openGameMenu();
						return;
					}
				}

				break;
			}
			case 2: { // leave turn game
				if (eventType == PRESS) {
					if (keyCode == LEFT_SOFT) {
						// In mode 2 leaving goes through leaveGame(true). In turn-over mode the
						// current player is marked inactive; with fewer than two still active the
						// game ends and is stopped, otherwise play resumes with the next turn.
						if (game.mode == 2) {
							game.leaveGame(true);
							return;
						}

						game.playerActive[game.currentPlayer] = false;
						if (game.countAlive() < 2) {
							game.gameOver = true;
							game.stop();
							return;
						}
						game.resume();
						game.startTurn();
						return;
					} else if (keyCode == RIGHT_SOFT) {
						openGameMenu();
						return;
					}
				}
				break;
			}
			case 3: { // new turn query
				if (eventType == PRESS) {
					if (keyCode == LEFT_SOFT) {
						game.startTurn();
						return;
					} else if (keyCode == RIGHT_SOFT) {
						setScreen(2);
						return;
					}
				}
				break;
			}
			case 4: { // stop game
				if (eventType == PRESS) {
					if (keyCode == LEFT_SOFT) {
						if (game.mode == 2) {
							game.leaveGame(true);
							return;
						}
						
						game.gameOver = true;
						game.stop();

						return;
					} else if (keyCode == RIGHT_SOFT) {
						openGameMenu();
						return;
					}
				}
				break;
			}
			case 5: { // quit or save and quit
				if (eventType == PRESS) {
					if (keyCode == LEFT_SOFT) {
						// When a finish is available or keepGoing is set, the level is advanced
						// before saving, so the saved game resumes on the next level; for example,
						// from level 4 loadLevel(5, false) runs before saveGame.
						if (showFinish || game.keepGoing) {
							game.loadLevel(++game.level, false);
						}
						
						game.saveGame();
						showFinish = false;
						setScreen(0);
						return;
					} else if (keyCode == RIGHT_SOFT) {
						openGameMenu();
						return;
					}
				}

				break;
			}
		}
	}

	final void handleScreenKey(int eventType, int keyCode) {
		if (screen == 2) {
			// During play, soft keys go to the game with action -5000, a value no Canvas
			// game-action constant has, alongside the raw key code.
			game.handleKey(keyCode, -5000, eventType);
		} else if (screen == 3) {
			if (eventType == PRESS && keyCode == RIGHT_SOFT) {
				setScreen(0);
				return;
			}
		} else if (screen == 10) {
			handleMessageKey(eventType, keyCode);
			return;
		} else if (screen == 0) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					// The left soft key on menus re-enters handleKey as KEY_NUM5, which maps to
					// FIRE, so it reuses each menu's select logic.
					handleKey(PRESS, Canvas.KEY_NUM5);
					return;
				} else if (keyCode == RIGHT_SOFT) {
					showMessage(Texts.exitPrompt,  0);
					return;
				}
			}
		} else if (screen == 1) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					// Starts a fresh non-practice single-player game from the chosen level.
					game.mode = 0;
					setScreen(2);
					game.practice = false;
					game.loadLevel(startLevel, true, 0);
					return;
				} else if (keyCode == RIGHT_SOFT) {
					setScreen(0);
					return;
				}
			}
		} else if (screen == 4) {
			if (eventType == PRESS && keyCode == RIGHT_SOFT) {
				setScreen(0);
				return;
			}
		} else if (screen == 5) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					// KEY_NUM4 maps to LEFT, which toggles sound on screen 5; the right soft key
					// stores the setting and returns to the main menu.
					handleKey(PRESS, Canvas.KEY_NUM4);
				}
				
				if (keyCode == RIGHT_SOFT) {
					saveSettings();
					setScreen(0);
					return;
				}
			}
		} else if (screen == 6) {
			if (eventType == PRESS && keyCode == LEFT_SOFT) {
				handleKey(PRESS, Canvas.KEY_NUM5);
				return;
			}
		} else if (screen == 7) {
			if (eventType == PRESS && keyCode == LEFT_SOFT) {
				if (game.mode == 0) {
					// Play continues only while more levels remain (levels 0 to 16), the run is
					// not practice and the game is not over; otherwise the run is marked over,
					// saved, and the menu shown. These are the same conditions drawLevelComplete
					// uses to pick the soft key label.
					if (game.level < 16 && !game.practice && !game.gameOver) {
						setScreen(2);
						showFinish = false;
						game.loadLevel(++game.level, true);
						game.resume();
						return;
					}

					game.gameOver = true;
					game.saveGame();
					setScreen(0);
					return;
				} else if (game.mode == 1 || game.mode == 2) {
					// Multiplayer games end here; the Bluetooth close is deferred to the game
					// thread.
					closePending = true;
					setScreen(0);
					return;
				}
			}
		} else if (screen == 8) {
			if (eventType == PRESS && keyCode == LEFT_SOFT) {
				// When returning to play while the game cannot act, confirm is called before the
				// game resumes.
				if (previousScreen == 2 && !game.canAct()) {
					game.confirm();
				}

				setScreen(previousScreen);
				if (screen == 2) {
					game.resume();
				}
				
				return;
			}
		} else if (screen == 12) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					handleKey(PRESS, Canvas.KEY_NUM5);
					return;
				} else if (keyCode == RIGHT_SOFT) {
					setScreen(0);
					return;
				}
			}
		} else if (screen == 13) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					handleKey(PRESS, Canvas.KEY_NUM5);
					return;
				} else if (keyCode == RIGHT_SOFT) {
					setScreen(12);
					return;
				}
			}
		} else if (screen == 14) {
			if (eventType == PRESS && keyCode == LEFT_SOFT) {
				game.pickIndex = 0;
				setScreen(2);
				return;
			}
		} else if (screen == 15) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					// With fewer than three letters, the left soft key behaves like FIRE and adds
					// or removes a letter. With three letters, turn-over mode stores the name for
					// the current player and moves on, while Bluetooth mode goes to the create or
					// join screen.
					if (name.length() < 3) {
						handleKey(PRESS, Canvas.KEY_NUM5);
						return;
					}

					if (modeChoice == 0) {
						// Assign name to player
						game.players[game.currentPlayer].label = name;

						// Check if need to ask for more player names
						if (game.currentPlayer == playerCount - 1) {
							// Finished entering names - set up players and start game
							game.setupPlayers(false);
							// Once the last player's name is in, play starts from player 0 with
							// the next-player screen.
							game.currentPlayer = 0;
							setScreen(14);
							return;
						}

						// Moves to the next player and pre-fills that player's existing label,
						// which can be accepted as it is.
						game.currentPlayer++;

						// Show defaults
						name = game.players[game.currentPlayer].label;
						return;
					} else if (modeChoice == 1) {
						setScreen(16);
						return;
					}
				} else if (keyCode == RIGHT_SOFT) {
					setScreen(0);
					return;
				}
			}
		} else if (screen == 16) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					// Emulate pressing the centre button
					handleKey(PRESS, Canvas.KEY_NUM5);
					return;
				} else if (keyCode == RIGHT_SOFT) {
					setScreen(0);
					return;
				}
			}
		} else if (screen == 17) {
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
				} else if (keyCode == RIGHT_SOFT) {
					closePending = true;
					setScreen(0);
					return;
				}
			}
		} else if (screen == 18) {
			if (eventType == PRESS) {
				// The host can start only after a client has joined, the same condition under
				// which drawWaitingForOpponent shows the start key.
				if (keyCode == LEFT_SOFT && game.joined) {
					setScreen(2);
					sendTurnReady();
				} else if (keyCode == RIGHT_SOFT) {
					// Disconnect bluetooth and go to main menu
					sendBluetooth(14, "NONE");
					// The leave message is sent before the close is scheduled, so it goes out
					// while the connection still exists.
					closePending = true;
					setScreen(0);
					return;
				}
			}
		} else if (screen == 19) {
			// Only soft keys reach this screen: left turns sound on and right turns it off.
			// setScreen(0) then starts the menu music, because the previous screen is not 5.
			if (eventType == PRESS) {
				if (keyCode == LEFT_SOFT) {
					soundOn = true;
				} else {
					soundOn = false;
				}

				setScreen(0);
			}
		}
	}

	/**
	 * All keys are ignored on the splash screen. Soft keys go to handleScreenKey; number keys 2,
	 * 8, 4, 6 and 5 map to UP, DOWN, LEFT, RIGHT and FIRE, and any other key goes through
	 * getGameAction. Outside play only PRESS events have an effect; releases reach only the game.
	 */
	protected final void handleKey(int eventType, int keyCode) {
		if (screen == 11) {
			return;
		}

		if (keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT) {
			handleScreenKey(eventType, keyCode);
			return;
		}

		int action = 0;
		switch (keyCode) {
			case Canvas.KEY_NUM2: {
				action = Canvas.UP;
				break;
			}
			case Canvas.KEY_NUM8: {
				action = Canvas.DOWN;
				break;
			}
			case Canvas.KEY_NUM4: {
				action = Canvas.LEFT;
				break;
			}
			case Canvas.KEY_NUM6: {
				action = Canvas.RIGHT;
				break;
			}
			case Canvas.KEY_NUM5: {
				action = Canvas.FIRE;
				break;
			}
			default: {
				// getGameAction returns 0 for a key with no game action, and 0 matches no case
				// below.
				action = canvas.getGameAction(keyCode);
			}
		}

		if (screen == 0) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.UP: {
						// Moving up sets a scroll of -16 that render animates back to 0. Below the
						// lowest allowed index (0 with a save, 1 without), the selection wraps to
						// the last entry and the scroll direction flips; for example, without a
						// save, moving up from 1 jumps to the last entry with scroll 16.
						mainMenuSel--;
						game.scroll = -16;
						game.scrollSpeed = GameState.DEFAULT_SCROLL;

						if (mainMenuSel < (hasSave ? 0 : 1)) {
							mainMenuSel = mainMenu.length - 1;
							game.scroll *= -1;
						}
						break;
					}
					case Canvas.DOWN: {
						mainMenuSel++;
						game.scroll = 16;
						game.scrollSpeed = GameState.DEFAULT_SCROLL;

						if (mainMenuSel == mainMenu.length) {
							mainMenuSel = hasSave ? 0 : 1;
							game.scroll *= -1;
						}
						break;
					}
					case Canvas.FIRE: {
						// Entry 0 starts play with loadLevel(0, false, 0) and practice off, entry
						// 3 starts a practice run, and the other entries open level select, the
						// multiplayer menu, sound settings, help or credits with their scroll
						// reset.
						switch (mainMenuSel) {
							case 0: {
								game.practice = false;
								game.loadLevel(0, false, 0);
								setScreen(2);
								break;
							}
							case 1: {
								startLevel = 0;
								game.mode = 0;
								// Leaves startLevel on the highest unlocked index; unlocked needs
								// at least 17 entries.
								for (int a = 0; a <= 16; a++) {
									if (game.unlocked[a]) {
										startLevel = a;
									}
								}

								setScreen(1);
								break;
							}
							case 2: {
								setScreen(12);
								break;
							}
							case 3: {
								game.practice = true;
								game.loadLevel(0, true, 0);
								setScreen(2);
								break;
							}
							case 4: {
								setScreen(5);
								break;
							}
							case 5: {
								helpScroll = 0;
								setScreen(3);
								break;
							}
							case 6: {
								creditsScroll = 0;
								setScreen(4);
								break;
							}
						}
						
						break;
					}
				}
			}

			return;
		} else if (screen == 2) {
			if (game != null) {
				game.handleKey(keyCode, action, eventType);
			}

			return;
		} else if (screen == 1) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.RIGHT: {
						// Level selection wraps from 16 to 0 and back, but moves only onto an
						// unlocked neighbour; a locked neighbour blocks the move even if a later
						// level is unlocked.
						int check = startLevel == 16 ? 0 : startLevel + 1;
						if (game.unlocked[check]) {
							startLevel = check;
						}
						break;
					}
					case Canvas.LEFT: {
						int check = startLevel == 0 ? 16 : startLevel - 1;
						if (game.unlocked[check]) {
							startLevel = check;
						}
						break;
					}
				}

				return;
			}
		} else if (screen == 3) {
			if (eventType == PRESS) {
				int lineSpacing = GameGraphics.smallFont.getHeight();
				switch (action) {
					case Canvas.UP: {
						if ((helpScroll / lineSpacing) > 0) {
							helpScroll -= (lineSpacing * 3);
						}

						if (helpScroll < (lineSpacing * 3)) {
							helpScroll = 0;
						}

						break;
					}
					case Canvas.DOWN: {
						if (((helpScroll / lineSpacing) + 17) < helpLines.length) {
							helpScroll += (lineSpacing * 3);
						}
						break;
					}
				}

				return;
			}
		} else if (screen == 4) {
			if (eventType == PRESS) {
				int lineSpacing = GameGraphics.smallFont.getHeight();
				switch (action) {
					case Canvas.UP: {
						// No clamp is needed here, because creditsScroll changes only by whole
						// three-line steps from 0, so it cannot go negative; 11 lines are visible.
						if ((creditsScroll / lineSpacing) > 0) {
							creditsScroll -= (lineSpacing * 3);
						}

						break;
					}
					case Canvas.DOWN: {
						if (((creditsScroll / lineSpacing) + 11) < creditsLines.length) {
							creditsScroll += (lineSpacing * 3);
						}

						break;
					}
				}

				return;
			}
		} else if (screen == 6) {
			if (eventType == PRESS) {
				if (game.mode == 0) {
					switch (action) {
						case Canvas.UP: {
							gameMenuSel--;
							// The first entry can be reached only when showFinish is set, both when
							// moving and when wrapping.
							if (gameMenuSel < (showFinish ? 0 : 1)) {
								gameMenuSel = gameMenu.length - 1;
							}
							break;
						}
						case Canvas.DOWN: {
							gameMenuSel++;
							if (gameMenuSel > gameMenu.length - 1) {
								gameMenuSel = showFinish ? 0 : 1;
							}
							break;
						}
						case Canvas.FIRE: {
							switch (gameMenuSel) {
								// Entry 0 is selectable only when showFinish is set; it stops the
								// game. Entry 1 resumes, entry 2 asks before restarting the level,
								// and entry 3 asks before quitting, with the save prompt shown
								// outside practice.
								case 0: {
									showFinish = false;
									game.stop();
									break;
								}
								case 1: {
									setScreen(2);
									game.resume();
									break;
								}
								case 2: {
									showMessage(Texts.yesNoPrompt,  1);
									break;
								}
								case 3: {
									if (game.practice) {
										showMessage(Texts.quitPrompt,  5);
									} else {
										showMessage(Texts.savePrompt,  5);
									}

									break;
								}
							}
						}
					}
				} else if (game.mode == 1 || game.mode == 2) {
					// The multiplayer pause menu always shows every entry, so its selection wraps
					// over the whole array with no hidden first entry.
					switch (action) {
						case Canvas.UP: {
							gameMenuSel--;
							if (gameMenuSel < 0) {
								gameMenuSel = pauseMenu.length - 1;
							}
							break;
						}
						case Canvas.DOWN: {
							gameMenuSel++;
							if (gameMenuSel > pauseMenu.length - 1) {
								gameMenuSel = 0;
							}
							break;
						}
						case Canvas.FIRE: {
							switch (gameMenuSel) {
								case 0: {
									setScreen(2);
									game.resume();
									break;
								}
								case 1: {
									showMessage(Texts.leavePrompt,  2);
									break;
								}
								case 2: {
									showMessage(Texts.stopPrompt,  4);
									break;
								}
							}
						}
					}
				}
			}

			return;
		} else if (screen == 12) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.UP: {
						// The multiplayer menu has two rows; menuIndex wraps between 0 and 1 and
						// is copied into modeChoice at once.
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = 1;
						}

						modeChoice = menuIndex;
						break;
					}
					case Canvas.DOWN: {
						menuIndex++;
						if (menuIndex > 1) {
							menuIndex = 0;
						}

						modeChoice = menuIndex;
						break;
					}
					case Canvas.FIRE: {
						if (modeChoice == 0) {
							setScreen(13);
						} else if (modeChoice == 1) {
							playerCount = 2;
							name = "";
							setScreen(15);
						}

						break;
					}
				}

				return;
			}
		} else if (screen == 13) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.LEFT: {
						// The player count cycles 2, 3, 4, then back to 2.
						playerCount--;
						if (playerCount < 2) {
							playerCount = 4;
						}

						break;
					}
					case Canvas.RIGHT: {
						playerCount++;
						if (playerCount > 4) {
							playerCount = 2;
						}

						break;
					}
					case Canvas.FIRE: {
						// Sets up the turn-over game with loadLevel(0, true, 1) and pre-fills the
						// name of the current player.
						if (modeChoice == 0) {
							game.loadLevel(0, true, 1);
							name = game.players[game.currentPlayer].label;
							setScreen(15);
						}

						break;
					}
				}

				return;
			}
		} else if (screen == 15) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.FIRE: {
						int length = name.length();
						// FIRE on "-" (index 26) removes the last letter. FIRE on any other letter
						// appends it while the name is under three letters, and with three letters
						// FIRE submits through the left soft key path. On an empty name, FIRE on
						// "-" does nothing.
						if (length > 0 && cursor == 26) {
							// backspace
							name = name.substring(0, length - 1);
						} else if (length < 3 && cursor != 26) {
							// normal letter
							name += letters[cursor];
						} else if (length == 3) {
							handleKey(PRESS, LEFT_SOFT);
						}

						break;
					}
					case Canvas.UP: {
						// The last grid row holds only indices 24 to 26. Moving up from the top
						// row wraps to the same column at the bottom: from 0, -6 becomes -1 and
						// then 24; from 4, -2 becomes -3 and then 22, one row higher, because row
						// 4 has no column 4.
						cursor -= 6;
						offY = -18;
						offYVel = 5;

						if (cursor < 0) {
							offY = 0;
							offYVel = 0;

							// wrap round to the bottom line
							if (cursor >= -3) {
								cursor--;
							} else if (cursor < -3) {
								cursor += 5;
							}

							cursor += 25;
						}

						break;
					}
					case Canvas.DOWN: {
						cursor += 6;
						offY = 16;
						offYVel = -5;

						// Moving down past the bottom wraps to the same column in the top row:
						// from 21, 27 becomes 28 and then 3; from 25, 31 becomes 26 and then 1.
						if (cursor > 26) {
							offY = 0;
							offYVel = 0;

							// wrap round to the top line
							if (cursor >= 30) {
								cursor -= 5;
							} else if (cursor >= 27 && cursor <= 29) {
								cursor++;
							}

							cursor -= 25;
						}

						break;
					}
					case Canvas.RIGHT: {
						offX = 16;
						offXVel = -5;
						// Left and right move through all indices in order, wrapping between 26
						// and 0, and the slide animation is skipped when the move changes row.
						if (cursor % 6 == 5 || cursor == 26) {
							// Next line
							offX = 0;
							offXVel = 0;
						}

						if (cursor < 26) {
							cursor++;
						} else {
							cursor = 0;
						}

						break;
					}
					case Canvas.LEFT: {
						offX = -16;
						offXVel = 5;
						if (cursor % 6 == 0) {
							// Previous line
							offX = 0;
							offXVel = 0;
						}

						if (cursor > 0) {
							cursor--;
						} else {
							cursor = 26;
						}

						break;
					}
				}

				return;
			}
		} else if (screen == 5) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.LEFT:
					case Canvas.RIGHT: {
						// Music starts or stops at once, so the change is heard before
						// saveSettings runs.
						soundOn = !soundOn;
						if (soundOn) {
							sound.play(0, true);
						} else {
							sound.stop(0);
						}

						break;
					}
				}

				return;
			}
		} else if (screen == 16) {
			if (eventType == PRESS) {
				switch (action) {
					case Canvas.UP:
					case Canvas.DOWN: {
						if (menuIndex == 0) {
							menuIndex = 1;
						} else {
							menuIndex = 0;
						}
						break;
					}
					case Canvas.FIRE: {
						// The game is set up with loadLevel(0, true, 2), and a new connection is
						// created with a fixed service identifier. The host waits on screen 18 and
						// listens; the client raises waitingReply, goes to screen 17 and connects,
						// and pollBluetooth then watches the connect result.
						game.loadLevel(0, true, 2);
						bt = new BluetoothConnection("1647F68A914047659E6F7FCCDFD2DADA");
						game.isHost = (menuIndex == 0);

						// Bluetooth host is always player 1 and client is player 2
						game.players[game.isHost ? 0 : 1].label = name;
						if (game.isHost) {
							// Disallow backing out
							setScreen(18);
							
							// Wait for opponent to connect
							bt.listen();
						} else {
							waitingReply = true;
							setScreen(17);
							bt.connect();
						}

						break;
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------
	// various menu screens
	// -----------------------------------------------------------------
	
	protected final void drawSoundPrompt() {
		// Draws soundPrompt entries 0 to 3 and 4 to 7 as two centred blocks 16 px apart, with an
		// extra 20 px gap between blocks; the first block starts at y 90 and the second at y 174.
		Graphics gc=bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menuImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		int y=70;
		for(int a=0;a<4;++a){
			GameGraphics.drawText(gc, Texts.soundPrompt[a], 120, 20+y, Graphics.HCENTER);
			y+=16;
		}
		y+=20;
		for(int a=4;a<8;++a){
			GameGraphics.drawText(gc, Texts.soundPrompt[a], 120, 20+y, Graphics.HCENTER);
			y+=16;
		}

		GameGraphics.drawSoftkey(gc, "Yes",true);
		GameGraphics.drawSoftkey(gc, "No",false);
		
	}

	protected final void drawMainMenu() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menuImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		// The bracket clip is one cell minus a pixel square.
		int size = Cell.SIZE - 1;

		int rows = 10;
		GameGraphics.drawGridRange(gc, 80, 9, rows, hasSave?0:1);
		
		for (int a = (hasSave ? 0 : 1); a < mainMenu.length; a++) {
			// Draw side brackets
			if (a == mainMenuSel && ((System.currentTimeMillis() - lastBlink >= (BLINK_INTERVAL / 2)) || game.scroll > 0)) {
				// Brackets are shown in the second half of each blink interval, and for the whole
				// time a downward scroll is still animating. They sit one cell plus a pixel
				// outside the centred text and are offset by game.scroll, so they slide to the new
				// entry; entry a is drawn at y 80 + 24a, for example 128 for entry 2.
				int itemWidth = GameGraphics.textWidth(mainMenu[a]);

				// Left
				int left = 120 - itemWidth / 2 - Cell.SIZE - 1,
					top = 80 + 24 * a - 1 - game.scroll;
				// The clip limits the board image to a one-cell square, so only one piece of
				// it appears as each bracket.
				gc.setClip(left, top, size, size);
				// The board image is drawn shifted left by two cells and up by one, so the part
				// that starts size*2 pixels across and size pixels down is what shows inside the
				// clip.
				GameGraphics.drawImage(gc, GameGraphics.boardImage, left - size * 2, top - size, Graphics.TOP | Graphics.LEFT);

				// Right
				int right = 120 + itemWidth / 2 + 1;
				gc.setClip(right, top, size, size);
				GameGraphics.drawImage(gc, GameGraphics.boardImage, right - size * 2, top - size, Graphics.TOP | Graphics.LEFT);

				// Resetting lastBlink after a full interval restarts the hidden half of the blink.
				if (System.currentTimeMillis() - lastBlink >= BLINK_INTERVAL) {
					// Reset timer
					lastBlink = System.currentTimeMillis();
				}
			}

			GameGraphics.drawText(gc, mainMenu[a], 120, 80 + 24 * a, Graphics.HCENTER);
		}

		GameGraphics.drawSoftkey(gc, "Select",true);
		GameGraphics.drawSoftkey(gc, "Exit",false);
	}

	final void drawMessage() {
		if (messageLines == null) {
			return;
		}

		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		// The body is centred on y 160 using 18 px lines. For example, five entries give three
		// body lines, so y = 160 - 27 = 133, and the lines sit at 133, 151 and 169; the last two
		// entries become the soft key labels.
		int y = 0, lineHeight = 18,
			count = messageLines.length - 2;

		y = (160 - (count * lineHeight) / 2);
		for (int a = 0; a < messageLines.length - 2; a++) {
			GameGraphics.drawText(gc, messageLines[a], 120, y + (a * lineHeight), Graphics.HCENTER);
		}

		GameGraphics.drawSoftkey(gc, messageLines[messageLines.length - 2],true);
		GameGraphics.drawSoftkey(gc, messageLines[messageLines.length - 1],false);
	}

	final void drawCreateJoin() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		int lineSpacing = 40;

		// The marker drawn by drawNumber(-2) sits at 130 or 170, next to the text row at 131 or
		// 171 that menuIndex selects.
		int top = 130 + (menuIndex * lineSpacing);
		GameGraphics.drawNumber(gc, -2, 65, top);

		GameGraphics.drawText(gc, "Create game", 80, 131, Graphics.LEFT);
		GameGraphics.drawText(gc, "Join game", 80, 171, Graphics.LEFT);
		GameGraphics.drawSoftkey(gc, "Next",true);
		GameGraphics.drawSoftkey(gc, "Menu",false);
	}

	final void drawWaitingForOpponent() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		int y = 160;
		GameGraphics.drawText(gc, "Waiting for opponent", 120, y, Graphics.HCENTER);
		// The start key and the joined player's name appear only after joined is set, which
		// happens when the host receives the join message.
		if (game.joined) {
			GameGraphics.drawText(gc, game.players[1].label + " " + "Joined", 120, y + 16, Graphics.HCENTER);
			GameGraphics.drawSoftkey(gc, "Start game",true);
		}
		
		GameGraphics.drawSoftkey(gc, "Menu",false);
	}

	final void drawBluetoothWait() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		int y = 160;
		if (bt != null) {
			// Shows the connection's status text until the session is joined, then a wait message
			// until the host starts the game.
			if (!game.joined) {
				GameGraphics.drawShadowText(gc, bt.statusText, 120, y - 54, Graphics.TOP | Graphics.HCENTER);
			} else {
				GameGraphics.drawText(gc, "Wait for game start", 120, y, Graphics.HCENTER);
			}
		} else {
			GameGraphics.drawText(gc, "---", 120, y, Graphics.HCENTER);
		}

		GameGraphics.drawSoftkey(gc, "Menu",false);
	}

	protected final void drawNameEntry() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		gc.setColor(0xFFFFFF);
		int cursorHeight = 17;

		// Scroll animation
		if (offX != 0) {
			// Each offset moves by its velocity, and the velocity's size drops by one per frame
			// down to 1. For example, RIGHT sets offX 16 with velocity -5, giving 11, 7, 4, 2, 1,
			// 0; UP gives -18, -13, -9, -6, -4, -3, -2, -1, 0.
			offX += offXVel;
		}

		if (offY != 0) {
			offY += offYVel;
		}

		if (Math.abs(offXVel) > 1) {
			offXVel = (Math.abs(offXVel) - 1) * (offXVel > 0 ? 1 : -1);
		}

		if (Math.abs(offYVel) > 1) {
			offYVel = (Math.abs(offYVel) - 1) * (offYVel > 0 ? 1 : -1);
		}

		int startX = 70, startY = 29, spacing = 22;
		int curX = 100, curY = 32;

		// Player box
		drawPlayerBox(gc, startX, startY, 100, spacing, game.currentPlayer);

		// Draw name so far
		for (int a = 0; a < 3; a++) {
			// Three slots are centred at x 107, 122 and 137; a dot stands in for each letter not
			// yet entered.
			curX += 15;
			if (name.length() >= a + 1) {
				GameGraphics.drawText(gc, name.substring(a, a + 1), curX - 8, curY, Graphics.HCENTER);
			} else {
				GameGraphics.drawText(gc, ".", curX - 8, curY, Graphics.HCENTER);
			}
		}

		startX = 63;
		startY = 112;
		spacing = 23;

		// The cursor cell is column cursor % 6 and row cursor / 6, with columns 23 px and rows 21
		// px apart. For example, cursor 8 gives column 2, row 1, so boxX = 63 + 46 - 9 = 100 and
		// boxY = 112 + 21 - 2 = 131; subtracting the offset starts the box back toward the
		// previous cell.
		int boxX = startX + (cursor % 6) * spacing - 9, boxY = startY + (cursor / 6) * 21 - 2,
			boxSize = cursorHeight + 2;

		// Draw cursor box
		gc.setClip(0, 0, 240, 320);
		gc.setColor(0xFFEE00);
		gc.fillRoundRect(boxX - 1 - offX, boxY - 1 - offY, boxSize, boxSize, 3, 3);
		gc.setColor(0x606060);
		gc.fillRoundRect(boxX - offX, boxY - offY, boxSize - 2, boxSize - 2, 3, 3);
		// Draws every entry of letters, including the trailing blanks that the cursor never
		// reaches.
		for (int a = 0; a < letters.length; a++) {
			// Draw letters
			int a_x = startX + (a % 6) * spacing;
			int a_y = startY + (a / 6) * 21;

			GameGraphics.drawText(gc, letters[a], a_x, a_y, Graphics.HCENTER);
		}

		GameGraphics.drawSoftkey(gc, "" + (name.length() < 3 ? "Select" : "Ok"),true);
		GameGraphics.drawSoftkey(gc, "Menu",false);
	}

	protected final void drawPlayerCount() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		int y = 160;
		GameGraphics.drawText(gc, "Players", 120, y - 32, Graphics.HCENTER);
		GameGraphics.drawNumber(gc, playerCount, 120, y - 7);
		if (System.currentTimeMillis() - lastBlink >= BLINK_INTERVAL) {
			GameGraphics.drawNumber(gc, -1, 97, y - 7);
			GameGraphics.drawNumber(gc, -2, 135, y - 7);
			// Reset timer
			lastBlink = System.currentTimeMillis();
		}

		// One small 16x6 box per player, 8 px apart, coloured by player index, because
		// drawPlayerBox uses the palette index directly on screen 13.
		for (int a = 0; a < playerCount; a++) {
			drawPlayerBox(gc, 112, 183 + a * 8, 16, 6, a);
		}

		GameGraphics.drawSoftkey(gc, "Next",true);
		GameGraphics.drawSoftkey(gc, "Back",false);
	}

	protected final void drawMultiplayerMenu() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		int lineSpacing = 40;

		// Same layout as the create or join screen: the marker at 130 or 170 follows menuIndex.
		int top = 130 + (menuIndex * lineSpacing);
		GameGraphics.drawNumber(gc, -2, 65, top);
		GameGraphics.drawText(gc, "Turn over", 80, 131, Graphics.LEFT);
		GameGraphics.drawText(gc, "Bluetooth", 80, 171, Graphics.LEFT);
		GameGraphics.drawSoftkey(gc, "Next",true);
		GameGraphics.drawSoftkey(gc, "Back",false);
	}

	protected final void drawNextPlayer() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		int textY = 144;

		GameGraphics.drawText(gc, "Next player:", 120, textY, Graphics.HCENTER);
		// The colour box is drawn first, and the player's label is then centred over it.
		drawPlayerBox(gc, 90, 184, 60, 26, game.currentPlayer);
		GameGraphics.drawText(gc, game.players[game.currentPlayer].label, 120, 192, Graphics.HCENTER);
		GameGraphics.drawSoftkey(gc, "Play",true);
	}

	protected final void drawSounds() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		int y = 160;
		GameGraphics.drawText(gc, "Sounds", 120, y - 18, Graphics.HCENTER);
		// The current state is drawn between two blinking arrows at x 99 and 133.
		GameGraphics.drawText(gc, "" + (soundOn ? "On" : "Off"), 120, y + 2, Graphics.HCENTER);

		if (System.currentTimeMillis() - lastBlink >= (BLINK_INTERVAL / 2)) {
			GameGraphics.drawNumber(gc, -1, 99, y + 2);
			GameGraphics.drawNumber(gc, -2, 133, y + 2);

			if (System.currentTimeMillis() - lastBlink >= BLINK_INTERVAL) {
				// Reset timer
				lastBlink = System.currentTimeMillis();
			}
		}

		GameGraphics.drawSoftkey(gc, "Change",true);
		GameGraphics.drawSoftkey(gc, "Back",false);
	}

	protected final void drawCredits() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		gc.setFont(GameGraphics.boldFont);
		int lineSpacing = GameGraphics.smallFont.getHeight(),
			firstLine = creditsScroll / lineSpacing,
			lineOffset = creditsScroll % lineSpacing;

		// Eleven rows are drawn from y 25, each in the small font unless its absolute index is
		// listed as bold; the font is set back to bold after each row.
		for (int a = 0; a < 11; a++) {
			if ((a + firstLine) < creditsLines.length) {
				gc.setFont(GameGraphics.smallFont);
				// Check if this line should be bold
				for (int b = 0; b < boldCreditLines.length; b++) {
					if ((a + firstLine) == boldCreditLines[b]) {
						gc.setFont(GameGraphics.boldFont);
						break;
					}
				}

				GameGraphics.drawShadowText(gc, creditsLines[a + firstLine], 120, a * lineSpacing + 25 - lineOffset, Graphics.TOP | Graphics.HCENTER);
				gc.setFont(GameGraphics.boldFont);
			}
		}

		GameGraphics.drawSoftkey(gc, "Back",false);

		// Scroll arrows appear only when the credits are longer than the 11 visible rows.
		if (creditsLines.length > 11) {
			GameGraphics.drawNumber(gc, -4, 116, 7);
			GameGraphics.drawNumber(gc, -3, 116, 305);
		}
	}

	protected final void drawHelp() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		gc.setFont(GameGraphics.boldFont);
		int lineSpacing = GameGraphics.smallFont.getHeight(),
			firstLine = helpScroll / lineSpacing, lineOffset = helpScroll % lineSpacing;

		// Seventeen rows are drawn here, against eleven on the credits screen, and the arrows are
		// always shown.
		for (int a = 0; a < 17; a++) {
			if ((a + firstLine) < helpLines.length) {
				gc.setFont(GameGraphics.smallFont);
				// Check if this line should be bold
				for (int b = 0; b < boldHelpLines.length; b++) {
					if ((a + firstLine) == boldHelpLines[b]) {
						gc.setFont(GameGraphics.boldFont);
						break;
					}
				}

				GameGraphics.drawShadowText(gc, helpLines[a + firstLine], 120, a * lineSpacing + 25 - lineOffset, Graphics.TOP | Graphics.HCENTER);
				gc.setFont(GameGraphics.boldFont);
			}
		}

		GameGraphics.drawSoftkey(gc, "Back",false);
		GameGraphics.drawNumber(gc, -4, 116, 7);
		GameGraphics.drawNumber(gc, -3, 116, 305);
	}

	protected final void drawLevelSelect() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		int y = 160, x = 120;
		// The start image is centred on the screen, and the level number and value are placed at
		// fixed offsets inside it.
		x -= GameGraphics.getImageWidth(GameGraphics.startImage) / 2;
		y -= GameGraphics.getImageHeight(GameGraphics.startImage) / 2;

		int[] offsetsX = {
			116, 81
		}, offsetsY = {
			11, 83
		};
		
		GameGraphics.drawImage(gc, GameGraphics.startImage, x, y, Graphics.TOP | Graphics.LEFT);
		GameGraphics.drawText(gc, "Select start level", 120, y - 16 - 2, Graphics.HCENTER);

		// Levels are shown 1-based, so index 0 appears as 1; LEVEL_VALUES needs an entry for each
		// of the 17 indices.
		GameGraphics.drawNumber(gc, startLevel + 1, x + offsetsX[0], y + offsetsY[0]);
 		if (System.currentTimeMillis() - lastBlink >= (BLINK_INTERVAL / 2)) {
			// Left
			GameGraphics.drawNumber(gc, -1, x + offsetsX[0] - 20, y + offsetsY[0]);

			// Right
			GameGraphics.drawNumber(gc, -2, x + offsetsX[0] + 12, y + offsetsY[0]);

			if (System.currentTimeMillis() - lastBlink >= BLINK_INTERVAL) {
				// Reset timer
				lastBlink = System.currentTimeMillis();
			}
		}

		GameGraphics.drawNumber(gc, GameState.LEVEL_VALUES[startLevel], x + offsetsX[1], y + offsetsY[1]);

		GameGraphics.drawSoftkey(gc, "Select",true);
		GameGraphics.drawSoftkey(gc, "Back",false);
	}

	protected final void drawPaused() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		GameGraphics.drawImage(gc, GameGraphics.menu2Image, 120, 160 - GameGraphics.getImageHeight(GameGraphics.menu2Image) / 2, Graphics.TOP | Graphics.HCENTER);

		GameGraphics.drawText(gc, "Paused", 120, 154, Graphics.HCENTER);
		GameGraphics.drawSoftkey(gc, "Continue",true);
	}

	protected final void drawLevelComplete() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		if (game.mode == 0) {
			int x = 120 - GameGraphics.getImageWidth(GameGraphics.scoreImage) / 2;
			int y = 160 - GameGraphics.getImageHeight(GameGraphics.scoreImage) / 2;
			GameGraphics.drawImage(gc, GameGraphics.scoreImage, x, y, Graphics.TOP | Graphics.LEFT);

			// Row offsets inside the score image
			int[] rowY = {21, 54, 86, 119, 152, 193};
			GameGraphics.drawNumber(gc, game.levelScore, 132 + x, rowY[0] + y);
			GameGraphics.drawNumber(gc, game.bonusScore, 132 + x, rowY[1] + y);
			GameGraphics.drawNumber(gc, game.moveCount, 132 + x, rowY[2] + y);

			// Counts finished regions: each index up to regionCount can add one each for its box,
			// column and row, so the count is at most three times regionCount.
			int found = 0;
			// Each index can add up to three finds: its box, column and row.
			for (int a = 0; a < game.regionCount; a++) {
				if (game.boxDone[a]) {
					found++;
				}

				if (game.colDone[a]) {
					found++;
				}

				if (game.rowDone[a]) {
					found++;
				}
			}

			GameGraphics.drawNumber(gc, found, 132 + x, rowY[3] + y);
			GameGraphics.drawNumber(gc, game.totalScore, 132 + x, rowY[4] + y);
			GameGraphics.drawNumber(gc, game.levelBest[game.level], 132 + x, rowY[5] + y);

			// The label follows the same order as the continue rule in handleScreenKey: practice
			// first, then game over, then the last level, otherwise next level.
			gc.setClip(0, 0, 240, 320);
			String label = "Next level";
			if (game.practice) {
				label = "End practice";
			} else if (game.gameOver) {
				label = "Game over";
			} else if (game.level == 16) {
				label = "Game complete";
			}

			GameGraphics.drawSoftkey(gc, label, true);
			return;
		}

		if (game.mode == 1 || game.mode == 2) {
			// In multiplayer, each player takes a 38 px block: a number, a colour box with the
			// name, then the points line.
			int y = 64;
			GameGraphics.drawGrid(gc, 64, 9, 10);
			y += 5;
			for (int a = 0; a < game.players.length; a++) {
				GameGraphics.drawNumber(gc, a + 1, 60, y);
				drawPlayerBox(gc, 84, y - 2, 45, 16, a);
				GameGraphics.drawText(gc, game.players[a].label, 92, y, Graphics.LEFT);
				y += 18;
				GameGraphics.drawText(gc, "with   points", 68, y, Graphics.LEFT);
				GameGraphics.drawNumber(gc, game.players[a].count, 123, y - 2);
				y += 20;
			}

			GameGraphics.drawSoftkey(gc, "Game complete", true);
		}
	}

	protected final void drawGameMenu() {
		Graphics gc = bufferGraphics;
		GameGraphics.drawImage(gc, GameGraphics.headerImage, 0, 0, Graphics.TOP|Graphics.LEFT);

		int paddedTop = 120,
			size = Cell.SIZE - 1;
		
		int rows = 6;
		GameGraphics.drawGrid(gc, 120, 10, rows);
		
		// The bracket y depends on mode and showFinish. In mode 0 without finish, entry 1's
		// bracket top is 138 - Cell.SIZE / 2 and its text is at 130; with finish, entry 0's
		// bracket top is 132 - Cell.SIZE / 2 and its text is at 124, with entries 23 px apart
		// instead of 28.
		if ((System.currentTimeMillis() - lastBlink >= (BLINK_INTERVAL / 2))) {
			// Draw side brackets
			int itemWidth = GameGraphics.textWidth(game.mode == 0 ? gameMenu[gameMenuSel] : pauseMenu[gameMenuSel]);

			// Left
			int
				left = 120 - itemWidth / 2 - Cell.SIZE - 2,
				top = (game.mode == 0
				? paddedTop - (showFinish ? -12 : 10) + (16 + (showFinish ? 7 : 12)) * gameMenuSel - Cell.SIZE / 2
				: paddedTop + 22 + 28 * gameMenuSel - 8 - Cell.SIZE
				/ 2);
			
			// The same clipped board cell as on the main menu forms each bracket, here one pixel
			// further out on each side.
			gc.setClip(left, top, size, size);
			GameGraphics.drawImage(gc, GameGraphics.boardImage, left - size * 2, top - size, Graphics.TOP | Graphics.LEFT);

			// Right
			int right = 120 + itemWidth / 2 + 3;
			gc.setClip(right, top, size, size);
			GameGraphics.drawImage(gc, GameGraphics.boardImage, right - size * 2, top - size, Graphics.TOP | Graphics.LEFT);

			if (System.currentTimeMillis() - lastBlink >= BLINK_INTERVAL) {
				// Reset timer
				lastBlink = System.currentTimeMillis();
			}
		}

		gc.setClip(0, 0, 240, 320);
		if (game.mode == 0) {
			// With showFinish the list starts 22 px lower and packs entries 23 px apart, so four
			// entries fit where three stood at 28 px.
			int yOffset = 120 - (showFinish ? -12 : 10);
			for (int a = showFinish ? 0 : 1; a < gameMenu.length; a++) {
				GameGraphics.drawText(gc, gameMenu[a], 120, yOffset + (16 + (showFinish ? 7 : 12)) * a - 8, Graphics.HCENTER);
			}
		} else if (game.mode == 1 || game.mode == 2) {
			// Multiplayer menus show whose turn it is in a 60x26 box above a fixed three-row list
			// spaced 28 px apart.
			drawPlayerBox(gc, 240 / 2 - 60 / 2, paddedTop - 60, 60, 26, game.currentPlayer);
			GameGraphics.drawText(gc, game.players[game.currentPlayer].label, 120, paddedTop - 53, Graphics.HCENTER);
			for (int a = 0; a < pauseMenu.length; a++) {
				GameGraphics.drawText(gc, pauseMenu[a], 120, 136 + 28 * a - 8, Graphics.HCENTER);
			}
		}

		GameGraphics.drawSoftkey(gc, "Select",true);
	}

	protected final void drawGame() {
		game.draw(bufferGraphics);
	}

	/**
	 * Draws a one-pixel white border around a filled colour.
	 */
	final void drawPlayerBox(Graphics gc, int x, int y, int width, int height, int playerIndex) {
		gc.setClip(0, 0, 240, 320);
		gc.setColor(0xFFFFFF);
		gc.fillRect(x, y, width, height);

		// Bluetooth name entry fills black; the player count screen uses palette[playerIndex];
		// every other screen uses the colour index stored on the player.
		if (modeChoice == 1 && screen == 15) {
			gc.setColor(0);
		} else if (screen == 13) {
			gc.setColor(SlotBuffer.palette[playerIndex]);
		} else {
			gc.setColor(SlotBuffer.palette[game.players[playerIndex].colorIndex]);
		}

		gc.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	// -----------------------------------------------------------------
	// bluetooth listeners;
	// -----------------------------------------------------------------
	
	public final void onBluetoothEvent(int action, String data) {
		// Message types: the client's connect result (0) sends its name and marks the session
		// joined, the host's join handler (1) sends the host's name back and sets up the match,
		// and 14 ends the session. The other types update players, scores, drops or turns in the
		// shared game.
		switch (action) {
			case 9: {
				System.out.println("btCallback ACTION_DATA_PACKET data = " + data);
				game.receiveData(data);
				break;
			}
			case 0: {
				System.out.println("btCallback ACTION_CONNECTED data = " + data);
				sendBluetooth(1, name);
				game.joined = true;
				canLeave = true;
				break;
			}
			case 3: {
				System.out.println("btCallback ACTION_START data = " + data);
				setScreen(2);
				break;
			}
			case 6: {
				System.out.println("btCallback ACTION_END_TURN data = " + data);
				game.syncTurn();
				setScreen(2);
				break;
			}
			case 4: {
				System.out.println("btCallback ACTION_PLAY data = " + data);
				game.syncTurn();
				setScreen(2);
				break;
			}
			case 1: {
				System.out.println("btCallback ACTION_JOIN data = " + data);
				game.players[1].label = data;
				sendBluetooth(2, name);

				game.refillAll(6);
				game.prepareGame();
				// The player with the larger total goes first and a tie goes to the host; for
				// example, totals 10 and 12 make player 1 start.
				game.currentPlayer = game.players[0].total() >= game.players[1].total() ? 0 : 1;
				game.joined = true;
				break;
			}
			case 13: {
				System.out.println("btCallback ACTION_LEAVE data = " + data);
				game.leaveGame(false);
				break;
			}
			case 2: {
				System.out.println("btCallback ACTION_NAMESYNC data = " + data);
				game.players[0].label = data;
				break;
			}
			case 7: {
				System.out.println("btCallback ACTION_ASK_REFILL data = " + data);
				game.refillAll(Integer.parseInt(data));
				break;
			}
			case 8: {
				System.out.println("btCallback ACTION_ITEM_REFILL data = " + data);
				game.players[1].add(Integer.parseInt(data));
				break;
			}
			case 12: {
				System.out.println("btCallback ACTION_SCORE_SYNC data = " + data);
				// The received score always belongs to the other side: the host writes players[1]
				// and the client writes players[0].
				game.players[game.isHost ? 1 : 0].count = Integer.parseInt(data);
				break;
			}
			case 10: {
				System.out.println("btCallback ACTION_DROP_ITEM data = " + data);
				game.dropItem(data);
				break;
			}
			case 11: {
				System.out.println("btCallback ACTION_DROP_CONFIRM data = " + data);
				game.confirmDrop(data);
				break;
			}
			case 14: {
				// The remote side left; the close is deferred to the game thread as for local
				// leaves.
				closePending = true;
				setScreen(0);
				break;
			}
		}
	}

	final void sendBluetooth(int type, String msg) {
		OutputStream os = bt.beginMessage(type);

		try {
			// The payload is the string's bytes in the platform default charset; a write failure
			// is ignored, and sendMessage still runs.
			os.write(msg.getBytes());
		} catch (Exception e) {}

		bt.sendMessage();
	}

	final void sendTurnReady() {
		// Player 0's turn sends type 3, which the other side handles as start; any other player's
		// sends type 4, handled as play. Both switch to the play screen and clear moveLog.
		if (game.currentPlayer == 0) {
			sendBluetooth(3, "NONE");
			setScreen(2);
		} else {
			sendBluetooth(4, "NONE");
			setScreen(2);
		}

		game.moveLog = "";
	}

	final void closeBluetooth() {
		if (bt != null) {
			// Clearing bt stops pollBluetooth from touching the connection on later frames.
			bt.disconnect();
			bt = null;
		}
	}
	
	// -----------------------------------------------------------------
	// loading, saving and binding
	// -----------------------------------------------------------------
	
	protected final void createGame() {
		// The game is sized to the fixed 240x320 screen, and best scores are loaded once when it
		// is created.
		game = new GameState(240, 320, this);
		game.loadBest();
	}

	final void loadSettings() {
		// Sound always starts off; the sound prompt screen sets the value for the session.
		soundOn = false;
	}

	final void saveSettings() {
		RecordStore rs = null;
		try {
			try {
				// Deleting the store first leaves exactly one record after the add; a delete
				// failure, such as when no store exists yet, is ignored.
				RecordStore.deleteRecordStore("sdtdx set");
			} catch (Exception e) {
			}

			try {
				rs = RecordStore.openRecordStore("sdtdx set", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeBoolean(soundOn);

				// The record holds a single boolean, the sound setting; any failure is printed and
				// the setting is not stored.
				rs.addRecord(baos.toByteArray(), 0, baos.size());

				dos.close();
				baos.close();
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
