/*
 * Runs a 240 by 320 phone puzzle game with menus, local multiplayer and a two-phone link mode. The
 * constructor builds a full-screen canvas, and the canvas's first showNotify creates the back
 * buffer and starts one game thread. run shows two timed splash screens, then loops once per
 * frame: it handles any deferred connection close, updates under updateLock, paints through
 * canvas.flush and sleeps out the rest of frameDelay. Key events enter handleKey under the same
 * lock; number and game keys drive per-screen navigation, and soft keys go to handleScreenKey.
 * setState switches screens and loads their images, and link messages are polled each frame and
 * dispatched by type in handleCommand.
 */
package com.Belbeto.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet: one game thread updates and paints a 240 by 320 back buffer. screen selects drawing
 * and key handling, and updates and key events are serialised on updateLock.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
	/**
	 * Filled from the MIDlet-Version property in loadResources and appended to the last line of
	 * the about text.
	 */
	String version = "";
	/**
	 * Set in the constructor, so it refers to the most recently constructed midlet.
	 */
	public static GameMidlet instance = null;

	/**
	 * These values equal the MIDP Canvas game action codes (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
	 * 8), so a result of canvas.getGameAction can be compared with them directly.
	 */
	protected static final int ACTION_SELECT = 8;
	protected static final int ACTION_UP = 1;
	protected static final int ACTION_LEFT = 2;
	protected static final int ACTION_DOWN = 6;
	protected static final int ACTION_RIGHT = 5;
	/**
	 * Screen ids are stored in screen and drive the switches in setState, paintFrame, handleKey
	 * and handleScreenKey.
	 */
	public static final int SCREEN_MAIN_MENU = 0;
	public static final int SCREEN_LEVEL_SELECT = 1;
	public static final int SCREEN_GAME = 2;
	public static final int SCREEN_HELP_LIST = 3;
	public static final int SCREEN_ABOUT = 4;
	public static final int SCREEN_SOUND_SETTINGS = 5;
	public static final int SCREEN_GAME_MENU = 6;
	public static final int SCREEN_STATS = 7;
	public static final int SCREEN_PAUSED = 8;
	public static final int SCREEN_DIALOG = 10;
	public static final int SCREEN_LOADING = 11;
	public static final int SCREEN_VERSUS_MENU = 12;
	public static final int SCREEN_PLAYER_COUNT = 13;
	public static final int SCREEN_NEXT_PLAYER = 14;
	public static final int SCREEN_NAME_INPUT = 15;
	public static final int SCREEN_LINK_SELECT = 16;
	public static final int SCREEN_LINK_CONNECTING = 17;
	public static final int SCREEN_LINK_WAITING = 18;
	public static final int SCREEN_INTRO = 19;

	/**
	 * Raw soft key codes; the constructor copies them into the public fields below, and every soft
	 * key comparison uses those fields.
	 */
	private static final int SOFTKEY_LEFT_EVT = -6;
	private static final int SOFTKEY_RIGHT_EVT = -7;
	public static int SOFTKEY_LEFT_VAL;
	public static int SOFTKEY_RIGHT_VAL;
	/**
	 * Event kinds passed to handleKey; keyRepeated reuses KEY_PRESS so a held key scrolls like
	 * repeated presses.
	 */
	public static int KEY_PRESS = 0;
	public static int KEY_RELEASE = 2;

	/**
	 * Created in the canvas constructor and held around serviceRepaints in flush.
	 */
	private Object paintLock;
	/**
	 * Created in the canvas constructor. updateFrame, every key handler and pauseGame run while
	 * holding it, and empty synchronized blocks on it act as barriers that wait for a running
	 * handler to finish.
	 */
	private Object updateLock;
	/**
	 * The game thread waits on this monitor while paused, and showNotify notifies it.
	 */
	private Object pauseLock = new Object();
	/**
	 * Set by pauseApp and hideNotify, cleared by startApp and showNotify, and read by the game
	 * loop both outside and inside pauseLock.
	 */
	private boolean paused;

	/**
	 * Target frame length in milliseconds; setState sets 108 for menu screens and 54 for the game
	 * screen.
	 */
	int frameDelay = 108;

	/**
	 * Created on the first showNotify; paint draws nothing until backGraphics exists.
	 */
	private Image backBuffer;
	private Graphics backGraphics;

	/**
	 * 0 while the first splash image is shown and 1 after it; paintFrame and
	 * setState(SCREEN_LOADING) use it to pick the splash image.
	 */
	int loadPhase = 0;
	/**
	 * Minimum milliseconds for the first splash, counting resource loading time; INTRO_DUR is the
	 * time the second splash is held.
	 */
	public static int SPLASH_DUR = 3000;
	public static int INTRO_DUR = 4000;

	private GameCanvas canvas;
	private Thread gameThread;

	/**
	 * Pixel scroll offsets of the about and help texts; one key press moves three font lines.
	 */
	int aboutScroll = 0;
	String[] aboutLines = null;
	int helpScroll = 0;
	String[] helpLines = null;
	int screen = 0;
	/**
	 * Recorded when the paused screen is entered and restored by its left soft key.
	 */
	int previousScreen;
	/**
	 * Choice made in the versus menu: 0 for a local game, 1 for the link game. It follows
	 * cursorIndex there and later selects the name input and player box behaviour.
	 */
	int menuSelection = 0;
	/**
	 * Two-entry cursor shared by the versus menu and link select screens; setState resets it to 0
	 * on entering either.
	 */
	int cursorIndex = 0;
	/**
	 * Number of local players, kept between 2 and 4 by the player count screen.
	 */
	int playerCount = 2;
	/**
	 * Time of the last blink reset, shared by every screen that draws blinking arrows or cursors.
	 */
	long lastBlink = 0L;
	static long blinkPeriod = 1000L;

	/**
	 * Text ids of the main menu entries. Entry 0 is only shown and reachable when hasSave is true.
	 */
	private int[] menuItems = Resources.mainMenuItems;
	boolean hasSave = false;
	/**
	 * Selected main menu entry; setState resets it to 1 each time the main menu opens.
	 */
	private int menuIndex = 1;
	private int[] pauseItems = Resources.levelMenuItems;
	private int pauseIndex = 0;
	/**
	 * Whether entry 0 of the single-player pause menu is shown and selectable; openGameMenu copies
	 * it from game.canFinish.
	 */
	boolean showFinish = false;
	private int[] versusItems = Resources.versusMenuItems;

	/**
	 * Text ids of the open dialog; the last two are soft key labels. dialogKind selects the
	 * handleDialogKey branch.
	 */
	int[] dialogLines;
	int dialogKind;

	/**
	 * Created on the first entry to the main menu and reused afterwards.
	 */
	SudokuGame game = null;

	/**
	 * Level chosen on the level select screen, in the range 0 to 16.
	 */
	int startLevel = 0;
	/**
	 * Keyboard labels laid out six per row. keyIndex only moves within 0 to 26, so entry 26 is the
	 * delete key and entries 27 to 29 are blanks that fill the last row when drawn.
	 */
	String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z", "-", " ", " ", " " };

	/**
	 * Keyboard cursor on the name input screen. The offsets and speeds animate the highlight
	 * sliding from the previous key and are decayed in drawNameInput.
	 */
	int keyIndex = 0;
	String enteredName = "";
	int keyOffsetX = 0;
	int keyOffsetY = 0;
	int keySpeedX = 0;
	int keySpeedY = 0;

	/**
	 * Sound setting; the intro's left soft key turns it on, the right one off, and the sound
	 * settings screen toggles it.
	 */
	boolean soundOn = false;
	MusicPlayer music = null;

	/**
	 * Created when a link game is chosen and set back to null by closeConnection.
	 */
	BluetoothConnection connection = null;
	/**
	 * When false, the next hideNotify leaves the screen unchanged and only re-arms the flag.
	 */
	boolean pauseOnHide = true;
	/**
	 * True while a joining phone waits for its connection; pollConnection clears it.
	 */
	boolean connecting = false;
	/**
	 * Close request raised from key and message handlers. The game thread acts on it at the start
	 * of the next frame, before taking updateLock.
	 */
	boolean pendingClose = false;

	/**
	 * Full-screen canvas that forwards lifecycle, key and paint events to the midlet. Its
	 * constructor must create the locks before any key event or the game thread can use them.
	 */
	private final class GameCanvas extends Canvas {
		GameCanvas() {
			setFullScreenMode(true);
			// The locks are created here rather than in field initialisers, so they exist before
			// showNotify can start the thread.
			paintLock = new Object();
			updateLock = new Object();
			// With loadPhase 0, setState(SCREEN_LOADING) clears images and loads the first splash;
			// music is still null, so setState does not touch it.
			Gfx.initImages();
			loadPhase = 0;
			setState(SCREEN_LOADING);
		}

		public final void showNotify() {
			// The first show creates the buffer and starts the thread; each later show resumes a
			// paused loop.
			if (gameThread == null) {
				backBuffer = Image.createImage(240, 320);
				backGraphics = backBuffer.getGraphics();
				backGraphics.setFont(Gfx.boldFont);
				startThread();
				return;
			}
			// Cleared before the notify so the woken thread sees paused false when it re-checks
			// the flag.
			paused = false;
			// This empty block waits until any update or key handler holding updateLock has
			// finished before the game thread is woken.
			synchronized (updateLock) {
			}
			// notifyAll releases the game thread if it is blocked in pauseLock.wait.
			try {
				synchronized (pauseLock) {
					pauseLock.notifyAll();
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Key events arrive on the event thread; holding updateLock keeps handleKey from running
		 * in the middle of updateFrame.
		 */
		public final void keyPressed(int keyValue) {
			synchronized (updateLock) {
				handleKey(KEY_PRESS, keyValue);
			}
		}

		public final void keyReleased(int keyValue) {
			synchronized (updateLock) {
				handleKey(KEY_RELEASE, keyValue);
			}
		}

		public final void keyRepeated(int keyValue) {
			// only the scrolling text screens react to held keys
			if (screen != SCREEN_HELP_LIST && screen != SCREEN_ABOUT) {
				return;
			}
			synchronized (updateLock) {
				handleKey(KEY_PRESS, keyValue);
			}
		}

		/**
		 * Blocks until the frame is painted, so frameDelay pacing includes paint time.
		 */
		public final void flush() {
			// repaint only queues a paint; serviceRepaints then runs paint on this call while
			// paintLock is held.
			repaint();
			synchronized (paintLock) {
				serviceRepaints();
			}
		}

		public final void paint(Graphics graphics) {
			// Locks the Graphics object passed to paint while the back buffer is rendered and
			// copied.
			synchronized (graphics) {
				if (backGraphics != null) {
					// paintFrame also advances the slide animation, so that animation steps once
					// per painted frame.
					paintFrame();
					graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/**
		 * paused is set before taking the lock so the loop waits on its next iteration; pauseGame
		 * runs under the lock so it cannot interleave with an update.
		 */
		protected final void hideNotify() {
			paused = true;
			synchronized (updateLock) {
				pauseGame();
			}
			super.hideNotify();
		}
	}

	/**
	 * instance and the soft key values are set before the canvas is built, because the canvas
	 * constructor calls setState.
	 */
	public GameMidlet() {
		instance = this;
		SOFTKEY_LEFT_VAL = SOFTKEY_LEFT_EVT;
		SOFTKEY_RIGHT_VAL = SOFTKEY_RIGHT_EVT;
		canvas = new GameCanvas();
	}

	/**
	 * Showing the canvas leads to showNotify, which starts the game thread on the first call.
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
	 * Only raises the flag; the game loop starts waiting on its next iteration.
	 */
	public final void pauseApp() {
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		// The game thread calls quit() once its loop has ended, after a destroy has cleared gameThread.
		if (gameThread == null) {
			return;
		}
		// Clearing gameThread ends the run loop, which compares the current thread with this
		// field.
		gameThread = null;
		// The empty block waits until any update or key handler holding updateLock has returned
		// before the game is released.
		synchronized (updateLock) {
		}
		if (game != null) {
			game.release();
		}
		System.gc();
		notifyDestroyed();
	}

	/**
	 * Loads resources, holds the first splash for SPLASH_DUR counted from the start, shows the
	 * second splash for INTRO_DUR, enters the intro screen and then runs the frame loop until
	 * gameThread no longer refers to this thread.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();
		try {
			// The start time is taken before loading so loading counts toward the splash time: a
			// 1200 ms load leaves a 1800 ms sleep.
			long startTime = System.currentTimeMillis();
			loadResources();
			long remaining;
			if ((remaining = SPLASH_DUR - (System.currentTimeMillis() - startTime)) > 0L) {
				try {
					Thread.sleep(remaining);
				} catch (InterruptedException ex) {
				}
			}
			// Images are cleared and the second splash loaded before loadPhase becomes 1, so the
			// SCREEN_LOADING case of paintFrame draws splash1 on the flush below.
			Gfx.clearImages();
			Gfx.loadImage(Gfx.splash1Image);
			loadPhase = 1;
			long introStart = System.currentTimeMillis();
			canvas.flush();
			try {
				// Math.max keeps the sleep argument from going negative, which Thread.sleep
				// rejects with IllegalArgumentException.
				Thread.sleep(Math.max(0, INTRO_DUR - (System.currentTimeMillis() - introStart)));
			} catch (InterruptedException ex) {
			}
			setState(SCREEN_INTRO);
			// The loop ends after destroyApp has set gameThread to null.
			while (currentThread == gameThread) {
				// While paused, the thread waits on pauseLock until showNotify calls notifyAll;
				// paused is read again under the lock, so a showNotify in between is not missed.
				// continue re-checks both the exit and the pause condition.
				if (paused) {
					synchronized (pauseLock) {
						if (paused) {
							pauseLock.wait();
						}
						continue;
					}
				}
				long frameStart = System.currentTimeMillis();
				// Runs before updateLock is taken, so closing the connection never happens inside
				// an update or key handler.
				checkPendingClose();
				synchronized (updateLock) {
					updateFrame();
				}
				canvas.flush();
				long elapsed;
				// frameDelay is 108 ms on menus and 54 ms in game. A frame that took 30 ms of a
				// 108 ms budget sleeps 78 ms; a slower frame does not sleep.
				if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
					try {
						Thread.sleep(frameDelay - elapsed);
					} catch (InterruptedException ex) {
					}
				}
			}
			// By this point destroyApp has already cleared gameThread, so quit reaches
			// destroyApp's early return.
			quit();
			return;
		} catch (InterruptedException ie) {
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void quit() {
		destroyApp(false);
	}

	/**
	 * The link is polled on every screen; the game itself only updates while the game screen is
	 * showing and a game exists.
	 */
	protected final void updateFrame() {
		pollConnection();
		if (screen == SCREEN_GAME && game != null) {
			game.update();
		}
	}

	/**
	 * Clears the flag before closing, so one request closes the connection at most once.
	 */
	final void checkPendingClose() {
		if (pendingClose) {
			pendingClose = false;
			closeConnection();
		}
	}

	/**
	 * Performs at most one of three steps per frame, in order: it ends a linked game once the
	 * connection state is no longer 3; while joining, it waits for state 3 or 4 and starts the
	 * handshake on 3; otherwise it reads and dispatches one pending message.
	 */
	final void pollConnection() {
		if (connection != null) {
			// game exists here, because a connection is only created from the link select screen
			// after the main menu has built it.
			if (game.linked && connection.getState() != 3) {
				game.linked = false;
				game.endNetworkGame(false);
				return;
			}
			if (connecting && (connection.getState() == 3 || connection.getState() == 4)) {
				connecting = false;
				if (connection.getState() == 3) {
					// handleCommand(0) sends this phone's name as a type 1 message and marks the
					// game as linked.
					handleCommand(0, "NONE");
				}
				return;
			}
			if (connection.hasIncoming()) {
				DataInputStream dataInputStream = connection.getIncomingStream();
				int messageType = connection.getIncomingType();
				byte[] data = null;
				try {
					int availableSize;
					// Reads all bytes currently available as one message; zero available bytes
					// give an empty array, which is not dispatched.
					data = new byte[availableSize = dataInputStream.available()];
					dataInputStream.read(data, 0, availableSize);
				} catch (Exception ex) {
				}
				// The incoming message is cleared even when reading failed, so that message is
				// dropped rather than read again.
				connection.clearIncoming();
				if (data != null && data.length > 0) {
					// Decoded with the platform default encoding, the same encoding sendBluetooth
					// uses when writing.
					handleCommand(messageType, new String(data));
				}
			}
		}
	}

	/**
	 * Copies the ids into dialogLines. The last two entries are the soft key labels, and kind selects
	 * the branch in handleDialogKey.
	 */
	final void showDialog(int[] data, int kind) {
		// The ids are copied, so the open dialog keeps its content even if the source array
		// changes later.
		int length = data.length;
		dialogLines = new int[length];
		System.arraycopy(data, 0, dialogLines, 0, length);
		dialogKind = kind;
		setState(SCREEN_DIALOG);
	}

	final void openGameMenu() {
		// openGameMenu is also reached from dialogs; the game is only paused when leaving the game
		// screen itself.
		if (screen == SCREEN_GAME) {
			game.pause();
		}
		setState(SCREEN_GAME_MENU);
		if (game.gameMode == 0) {
			// Entry 3 gets text id 44 in practice mode and 42 otherwise; selecting it opens the
			// leave dialog or the quit dialog to match.
			if (game.practiceMode) {
				// pauseItems is the shared Resources.levelMenuItems array, so this rewrites its
				// entry 3 for every later pause menu.
				pauseItems[3] = 44;
			} else {
				pauseItems[3] = 42;
			}
			// When canFinish is false, entry 0 is hidden and the cursor starts at entry 1.
			showFinish = game.canFinish;
			pauseIndex = 1;
		}
	}

	protected final void paintFrame() {
		Graphics graphics = backGraphics;
		// Draw methods leave small clips set for cursor sprites, so the full clip is restored
		// before each frame.
		graphics.setClip(0, 0, 240, 320);
		// Moves slideOffset toward zero by slideSpeed and slows the slide by one per frame down to
		// 1. With a speed of 4, an offset of 16 goes 12, 9, 7, 6, 5 and so on to 0.
		if (game != null && game.slideOffset != 0) {
			game.slideOffset += game.slideSpeed * (game.slideOffset > 0 ? -1 : 1);
			if (game.slideSpeed > 1) {
				game.slideSpeed--;
			}
		}

		switch (screen) {
			case SCREEN_MAIN_MENU:
				drawMainMenu();
				return;
			case SCREEN_LEVEL_SELECT:
				drawLevelSelect();
				return;
			case SCREEN_GAME:
				drawGame();
				return;
			case SCREEN_HELP_LIST:
				drawHelp();
				return;
			case SCREEN_ABOUT:
				drawAbout();
				return;
			case SCREEN_SOUND_SETTINGS:
				drawSoundSettings();
				return;
			case SCREEN_GAME_MENU:
				drawGameMenu();
				return;
			case SCREEN_STATS:
				drawStats();
				return;
			case SCREEN_PAUSED:
				drawPaused();
				return;
			case SCREEN_DIALOG:
				drawDialog();
				return;
			case SCREEN_LOADING:
				Gfx.drawImage(graphics, loadPhase > 0 ? Gfx.splash1Image : Gfx.splash0Image, 120, 0,
						Graphics.TOP | Graphics.HCENTER);
				return;
			case SCREEN_VERSUS_MENU:
				drawVersusMenu();
				return;
			case SCREEN_PLAYER_COUNT:
				drawPlayerCount();
				return;
			case SCREEN_NEXT_PLAYER:
				drawNextPlayer();
				return;
			case SCREEN_NAME_INPUT:
				drawNameInput();
				return;
			case SCREEN_LINK_SELECT:
				drawLinkSelect();
				return;
			case SCREEN_LINK_CONNECTING:
				drawConnecting();
				return;
			case SCREEN_LINK_WAITING:
				drawWaitingForOpponent();
				return;
			case SCREEN_INTRO:
				drawIntro();
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the about, help and string tables, initialises graphics, appends the version, resets
	 * settings and creates the music player.
	 */
	protected final void loadResources() {
		aboutLines = Resources.load("/a.txt", 0);
		helpLines = Resources.load("/h.txt", 0);
		Resources.strings = Resources.load("/strings.txt", 0);
		System.out.println("strings loaded : " + Resources.strings.length);
		Gfx.init();

		version = getAppProperty("MIDlet-Version");
		// Appends the version to the last line of the about text, so that file must contain at
		// least one line.
		aboutLines[aboutLines.length - 1] = aboutLines[aboutLines.length - 1] + version;
		resetSettings();
		// The music player is created last; until then setState skips every music call because
		// music is null.
		music = new MusicPlayer(this);
	}

	/**
	 * Called from hideNotify while updateLock is held.
	 */
	protected final void pauseGame() {
		// Hiding the canvas jumps to the paused screen. Link screens clear pauseOnHide so one
		// hide is ignored, and the flag is re-armed here.
		if (screen != SCREEN_PAUSED && pauseOnHide) {
			setState(SCREEN_PAUSED);
			// The game is only paused if it was the active screen when the pause began.
			if (game != null && previousScreen == SCREEN_GAME) {
				game.pause();
			}
			return;
		}
		pauseOnHide = true;
	}

	/**
	 * Reads screen as the old screen throughout and assigns the new value only at the end. This
	 * lets cases such as the main menu and the paused screen act on where the player came from.
	 */
	final void setState(int value) {
		// leaving the main menu stops the music, except for the sound settings
		if (music != null && screen == SCREEN_MAIN_MENU && value != SCREEN_SOUND_SETTINGS) {
			music.stop();
		}

		// Every screen change re-arms pauseOnHide; only the two link screens below clear it.
		pauseOnHide = true;
		switch (value) {
			case SCREEN_MAIN_MENU:
				if (screen != SCREEN_SOUND_SETTINGS && music != null) {
					music.play(0, true);
				}
				Gfx.loadMenuImages();
				// The game object is created on first menu entry and then reused; loadGame
				// needs it.
				if (game == null) {
					createGame();
				}
				// hasSave decides whether the first main menu entry is shown.
				hasSave = game.loadGame(true);
				frameDelay = 108;
				menuIndex = 1;
				break;
			case SCREEN_LEVEL_SELECT:
				Gfx.loadImage(Gfx.startImage);
				break;
			case SCREEN_GAME:
				// The image set depends on game.gameMode, so callers set the mode before entering
				// the game screen.
				Gfx.loadGameImages(game.gameMode);
				if (game.ticker.isShown()) {
					Gfx.loadImage(Gfx.menu2Image);
				}
				frameDelay = 54;
				break;
			case SCREEN_SOUND_SETTINGS:
				Gfx.loadImage(Gfx.menu2Image);
				break;
			case SCREEN_GAME_MENU:
				Gfx.loadMenuImages();
				if (game.gameMode == 0) {
					pauseIndex = 1;
				} else if (game.gameMode == 1 || game.gameMode == 2) {
					pauseIndex = 0;
				}
				frameDelay = 108;
				break;
			case SCREEN_STATS:
				Gfx.loadMenuImages();
				if (game.gameMode == 0) {
					Gfx.loadImage(Gfx.scoreImage);
				}
				frameDelay = 108;
				break;
			case SCREEN_PAUSED:
				// A second pause request returns early without assigning screen, so previousScreen
				// is never overwritten with SCREEN_PAUSED.
				if (screen != SCREEN_PAUSED) {
					previousScreen = screen;
					Gfx.loadMenuImages();
					Gfx.loadImage(Gfx.menu2Image);
					frameDelay = 108;
					break;
				}
				return;
			case SCREEN_DIALOG:
				Gfx.loadMenuImages();
				Gfx.loadImage(Gfx.menu2Image);
				break;
			case SCREEN_LOADING:
				Gfx.clearImages();
				if (loadPhase == 0) {
					Gfx.loadImage(Gfx.splash0Image);
					break;
				}
				if (loadPhase == 1) {
					Gfx.loadImage(Gfx.splash1Image);
				}
				break;
			case SCREEN_VERSUS_MENU:
				Gfx.loadImage(Gfx.menu2Image);
				menuSelection = 0;
				cursorIndex = 0;
				break;
			case SCREEN_PLAYER_COUNT:
				Gfx.loadImage(Gfx.menu2Image);
				Gfx.loadImage(Gfx.menu2Image);
				playerCount = 2;
				break;
			case SCREEN_NEXT_PLAYER:
				Gfx.loadMenuImages();
				break;
			case SCREEN_NAME_INPUT:
				Gfx.loadImage(Gfx.menu2Image);
				break;
			case SCREEN_LINK_SELECT:
				cursorIndex = 0;
				break;
			case SCREEN_LINK_CONNECTING:
				// While a link is being made, one hideNotify is ignored instead of switching to
				// the paused screen.
				pauseOnHide = false;
				break;
			case SCREEN_LINK_WAITING:
				pauseOnHide = false;
				break;
			case SCREEN_INTRO:
				Gfx.loadMenuImages();
				break;
			default:
				break;
		}

		// The new screen is assigned only after its images are loaded, so the next paint finds
		// them ready.
		screen = value;
	}

	/**
	 * Soft keys for dialogs opened by showDialog. dialogKind is the kind passed there: 0 exit, 1
	 * restart, 2 surrender, 4 end match, 5 quit or leave.
	 */
	final void handleDialogKey(int eventType, int keyCode) {
		switch (dialogKind) {
			case 0:
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						quit();
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						setState(SCREEN_MAIN_MENU);
						return;
					}
				}
				break;

			// Restart: the game screen is entered first, then the current level starts again and
			// play resumes.
			case 1:
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						setState(SCREEN_GAME);
						showFinish = false;
						game.startLevel(game.level, true);
						game.resume();
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						openGameMenu();
						return;
					}
				}
				break;

			// Surrender in a link game ends the network game; in a local game the current player
			// is marked inactive. If fewer than two players remain active the round finishes,
			// otherwise play resumes with the next turn.
			case 2:
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						if (game.gameMode == 2) {
							game.endNetworkGame(true);
							return;
						}
						game.playerActive[game.currentPlayer] = false;
						if (game.activeCount() < 2) {
							game.finished = true;
							game.finishRound();
							return;
						}
						game.resume();
						game.nextTurn();
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						openGameMenu();
						return;
					}
				}
				break;

			// The left soft key advances the turn and the right one returns to the game screen.
			case 3:
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						game.nextTurn();
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						setState(SCREEN_GAME);
						return;
					}
				}
				break;

			case 4:
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						if (game.gameMode == 2) {
							game.endNetworkGame(true);
							return;
						}
						game.finished = true;
						game.finishRound();
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						openGameMenu();
						return;
					}
				}
				break;

			case 5:
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						// When finishing is allowed or keepGoing is set, the level is advanced
						// before saving, so the saved game resumes at the next level.
						if (showFinish || game.keepGoing) {
							game.startLevel(++game.level, false);
						}
						game.saveGame();
						showFinish = false;
						setState(SCREEN_MAIN_MENU);
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						openGameMenu();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Handles soft keys for every screen except the game. Branches that do not return fall through
	 * to the final setState(SCREEN_MAIN_MENU). That happens for the right key on help, about,
	 * level select, sound settings, versus menu, name input and link select; for either key on the
	 * intro; for the left key on stats when no next level starts; and for the right key while
	 * connecting or waiting.
	 */
	final void handleScreenKey(int eventType, int keyCode) {
		if (screen == SCREEN_GAME) {
			// On the game screen soft keys go to the game with action -5000, a value equal to none
			// of the ACTION_ constants.
			game.handleKey(keyCode, -5000, eventType);
			return;
		}
		if (screen == SCREEN_HELP_LIST) {
			if (eventType != KEY_PRESS || keyCode != SOFTKEY_RIGHT_VAL) {
				return;
			}
		} else {
			if (screen == SCREEN_DIALOG) {
				handleDialogKey(eventType, keyCode);
				return;
			}
			if (screen == SCREEN_MAIN_MENU) {
				if (eventType == KEY_PRESS) {
					if (keyCode == SOFTKEY_LEFT_VAL) {
						// The left soft key re-enters handleKey as key 5, which maps to
						// ACTION_SELECT, so it acts like the select key.
						handleKey(KEY_PRESS, Canvas.KEY_NUM5);
						return;
					}
					if (keyCode == SOFTKEY_RIGHT_VAL) {
						showDialog(Resources.exitDialog, 0);
						return;
					}
				}
				return;
			}
			if (screen == SCREEN_LEVEL_SELECT) {
				if (eventType != KEY_PRESS) {
					return;
				}
				if (keyCode == SOFTKEY_LEFT_VAL) {
					// gameMode is set before setState(SCREEN_GAME), because setState loads images
					// for the current mode.
					game.gameMode = 0;
					setState(SCREEN_GAME);
					game.practiceMode = false;
					game.newGame(startLevel, true, 0);
					return;
				}
				if (keyCode != SOFTKEY_RIGHT_VAL) {
					return;
				}
			} else if (screen == SCREEN_ABOUT) {
				if (eventType != KEY_PRESS || keyCode != SOFTKEY_RIGHT_VAL) {
					return;
				}
			} else if (screen == SCREEN_SOUND_SETTINGS) {
				if (eventType != KEY_PRESS) {
					return;
				}
				if (keyCode == SOFTKEY_LEFT_VAL) {
					// The left soft key toggles sound through the ACTION_LEFT path; because it is
					// not the right key, the next check returns without leaving the screen.
					handleKey(KEY_PRESS, Canvas.KEY_NUM4);
				}
				if (keyCode != SOFTKEY_RIGHT_VAL) {
					return;
				}
			} else {
				if (screen == SCREEN_GAME_MENU) {
					if (eventType == KEY_PRESS && keyCode == SOFTKEY_LEFT_VAL) {
						handleKey(KEY_PRESS, Canvas.KEY_NUM5);
						return;
					}
					return;
				}
				if (screen == SCREEN_STATS) {
					if (eventType != KEY_PRESS || keyCode != SOFTKEY_LEFT_VAL) {
						return;
					}
					if (game.gameMode == 0) {
						// In single-player mode the left key continues to the next level while the
						// level is below 16, not practice and not finished. Otherwise the game is
						// marked finished, saved, and the main menu opens.
						if (game.level < 16 && !game.practiceMode && !game.finished) {
							setState(SCREEN_GAME);
							showFinish = false;
							game.startLevel(++game.level, true);
							game.resume();
							return;
						}
						game.finished = true;
						game.saveGame();
					} else {
						if (game.gameMode != 1 && game.gameMode != 2) {
							return;
						}
						// In versus modes the connection close is requested and the main menu
						// opens; in a local game connection is null, so the close does nothing.
						pendingClose = true;
					}
				} else {
					if (screen == SCREEN_PAUSED) {
						if (eventType == KEY_PRESS && keyCode == SOFTKEY_LEFT_VAL) {
							if (previousScreen == SCREEN_GAME && !game.canAct()) {
								game.confirm();
							}
							// previousScreen may be any screen; play resumes only when it was the
							// game.
							setState(previousScreen);
							if (screen == SCREEN_GAME) {
								game.resume();
								return;
							}
						}
						return;
					}
					if (screen == SCREEN_VERSUS_MENU) {
						if (eventType != KEY_PRESS) {
							return;
						}
						if (keyCode == SOFTKEY_LEFT_VAL) {
							handleKey(KEY_PRESS, Canvas.KEY_NUM5);
							return;
						}
						if (keyCode != SOFTKEY_RIGHT_VAL) {
							return;
						}
					} else {
						if (screen == SCREEN_PLAYER_COUNT) {
							if (eventType == KEY_PRESS) {
								if (keyCode == SOFTKEY_LEFT_VAL) {
									handleKey(KEY_PRESS, Canvas.KEY_NUM5);
									return;
								}
								if (keyCode == SOFTKEY_RIGHT_VAL) {
									setState(SCREEN_VERSUS_MENU);
									return;
								}
							}
							return;
						}
						if (screen == SCREEN_NEXT_PLAYER) {
							if (eventType == KEY_PRESS && keyCode == SOFTKEY_LEFT_VAL) {
								game.pickIndex = 0;
								setState(SCREEN_GAME);
								return;
							}
							return;
						}
						if (screen == SCREEN_NAME_INPUT) {
							if (eventType != KEY_PRESS) {
								return;
							}
							if (keyCode == SOFTKEY_LEFT_VAL) {
								// With fewer than three letters the left soft key acts as select.
								// With three letters it confirms the name: for a local game it
								// stores it and moves to the next player, for a link game it opens
								// the link selection.
								if (enteredName.length() < 3) {
									handleKey(KEY_PRESS, Canvas.KEY_NUM5);
									return;
								}
								if (menuSelection == 0) {
									game.players[game.currentPlayer].label = enteredName;
									// In a local game each player enters a name in turn. After the
									// last of playerCount players, the turn screen opens for player
									// 0.
									if (game.currentPlayer == playerCount - 1) {
										game.sortPlayers(false);
										game.currentPlayer = 0;
										setState(SCREEN_NEXT_PLAYER);
										return;
									}
									game.currentPlayer++;
									// The next player's existing label is loaded as the starting
									// text for their entry.
									enteredName = game.players[game.currentPlayer].label;
									return;
								}
								if (menuSelection == 1) {
									setState(SCREEN_LINK_SELECT);
									return;
								}
								return;
							}
							if (keyCode != SOFTKEY_RIGHT_VAL) {
								return;
							}
						} else if (screen == SCREEN_LINK_SELECT) {
							if (eventType != KEY_PRESS) {
								return;
							}
							if (keyCode == SOFTKEY_LEFT_VAL) {
								handleKey(KEY_PRESS, Canvas.KEY_NUM5);
								return;
							}
							if (keyCode != SOFTKEY_RIGHT_VAL) {
								return;
							}
						} else if (screen == SCREEN_LINK_CONNECTING) {
							if (eventType != KEY_PRESS) {
								return;
							}
							// While connecting the left soft key does nothing; the right one
							// requests a close and returns to the main menu.
							if (keyCode == SOFTKEY_LEFT_VAL) {
								return;
							}
							if (keyCode != SOFTKEY_RIGHT_VAL) {
								return;
							}
							pendingClose = true;
						} else if (screen == SCREEN_LINK_WAITING) {
							if (eventType != KEY_PRESS) {
								return;
							}
							// Only a linked host can start the game, and sendTurnReady moves the peer
							// into it too.
							if (keyCode == SOFTKEY_LEFT_VAL && game.linked) {
								setState(SCREEN_GAME);
								sendTurnReady();
								return;
							}
							if (keyCode != SOFTKEY_RIGHT_VAL) {
								return;
							}
							// Message type 14 makes the peer's handleCommand request its own close
							// and return to its main menu.
							sendBluetooth(14, "NONE");
							pendingClose = true;
						} else {
							if (screen != SCREEN_INTRO || eventType != KEY_PRESS) {
								return;
							}
							if (keyCode == SOFTKEY_LEFT_VAL) {
								// Leaving the intro with the left soft key turns sound on, and any
								// other soft key turns it off.
								soundOn = true;
							} else {
								soundOn = false;
							}
						}
					}
				}
			}
		}
		setState(SCREEN_MAIN_MENU);
	}

	/**
	 * Ignores all keys on the loading screen. Soft keys go to handleScreenKey; other keys are
	 * mapped to an action and handled per screen.
	 */
	protected final void handleKey(int eventType, int keyCode) {
		if (screen == SCREEN_LOADING) {
			return;
		}
		if (keyCode != SOFTKEY_LEFT_VAL && keyCode != SOFTKEY_RIGHT_VAL) {
			// number keys map to directions and fire
			int action;
			switch (keyCode) {
				case Canvas.KEY_NUM2:
					action = ACTION_UP;
					break;
				case Canvas.KEY_NUM4:
					action = ACTION_LEFT;
					break;
				case Canvas.KEY_NUM5:
					action = ACTION_SELECT;
					break;
				case Canvas.KEY_NUM6:
					action = ACTION_RIGHT;
					break;
				case Canvas.KEY_NUM8:
					action = ACTION_DOWN;
					break;
				default:
					// Keys other than 2, 4, 5, 6 and 8 are mapped by the platform, such as a
					// joystick, and match the ACTION_ values directly.
					action = canvas.getGameAction(keyCode);
					break;
			}

			if (screen == SCREEN_MAIN_MENU) {
				if (eventType == KEY_PRESS) {
					switch (action) {
						case ACTION_UP:
							menuIndex--;
							// The cursor is drawn at its row minus slideOffset, so -16 starts it
							// 16 px below the new entry and slides it up; on a wrap the sign flips
							// so it slides in from the other side.
							game.slideOffset = -16;
							game.slideSpeed = SudokuGame.defaultSlideSpeed;
							// The lowest entry is 0 when a save exists and 1 otherwise; without a
							// save, moving up from entry 1 wraps to the last entry.
							if (menuIndex < (hasSave ? 0 : 1)) {
								menuIndex = menuItems.length - 1;
								game.slideOffset *= -1;
								return;
							}
							break;
						case ACTION_DOWN:
							menuIndex++;
							game.slideOffset = 16;
							game.slideSpeed = SudokuGame.defaultSlideSpeed;
							if (menuIndex == menuItems.length) {
								menuIndex = hasSave ? 0 : 1;
								game.slideOffset *= -1;
								return;
							}
							break;
						case ACTION_SELECT:
							switch (menuIndex) {
								case 0:
									game.practiceMode = false;
									game.newGame(0, false, 0);
									setState(SCREEN_GAME);
									return;
								case 1:
									startLevel = 0;
									game.gameMode = 0;
									// Preselects the highest unlocked level; unlocked covers
									// 0 to 16.
									for (int level = 0; level <= 16; level++) {
										if (game.unlocked[level]) {
											startLevel = level;
										}
									}
									setState(SCREEN_LEVEL_SELECT);
									return;
								case 2:
									setState(SCREEN_VERSUS_MENU);
									return;
								case 3:
									game.practiceMode = true;
									game.newGame(0, true, 0);
									setState(SCREEN_GAME);
									return;
								case 4:
									setState(SCREEN_SOUND_SETTINGS);
									return;
								case 5:
									helpScroll = 0;
									setState(SCREEN_HELP_LIST);
									return;
								case 6:
									aboutScroll = 0;
									setState(SCREEN_ABOUT);
									return;
								default:
									return;
							}
						default:
							break;
					}
					return;
				}
			} else {
				if (screen == SCREEN_GAME && game != null) {
					game.handleKey(keyCode, action, eventType);
					return;
				}
				if (screen == SCREEN_LEVEL_SELECT) {
					if (eventType == KEY_PRESS) {
						switch (action) {
							case ACTION_LEFT: {
								// Left and right wrap around 0 to 16 but only move onto an
								// unlocked level. With levels 0 to 3 unlocked, right from 3 finds
								// 4 locked and stays put.
								int previous = startLevel == 0 ? 16 : startLevel - 1;
								if (game.unlocked[previous]) {
									startLevel = previous;
								}
								break;
							}
							case ACTION_RIGHT: {
								int next = startLevel == 16 ? 0 : startLevel + 1;
								if (game.unlocked[next]) {
									startLevel = next;
									return;
								}
								break;
							}
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_HELP_LIST) {
					if (eventType == KEY_PRESS) {
						// One press moves three font lines. Up only moves once at least one line
						// is scrolled and snaps to 0 below three lines: with height 16, 32 becomes
						// -16 and then 0.
						int height = Gfx.boldFont.getHeight();
						switch (action) {
							case ACTION_UP:
								if (helpScroll / height > 0) {
									helpScroll -= height * 3;
								}
								if (helpScroll < height * 3) {
									helpScroll = 0;
								}
								break;
							case ACTION_DOWN:
								if (helpScroll / height + 10 < helpLines.length) {
									helpScroll += height * 3;
									return;
								}
								break;
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_ABOUT) {
					if (eventType == KEY_PRESS) {
						int height = Gfx.boldFont.getHeight();
						switch (action) {
							case ACTION_UP:
								if (aboutScroll / height > 0) {
									aboutScroll -= height * 3;
								}
								break;
							case ACTION_DOWN:
								// Uses the same ten-line rule as the help screen, against the
								// about text length.
								if (aboutScroll / height + 10 < aboutLines.length) {
									aboutScroll += height * 3;
									return;
								}
								break;
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_GAME_MENU) {
					if (eventType == KEY_PRESS) {
						// In single-player mode the cursor wraps within showFinish ? 0 : 1 up to
						// the last entry. Entries select finish, resume, the restart dialog, and
						// the quit or leave dialog.
						if (game.gameMode == 0) {
							switch (action) {
								case ACTION_UP:
									pauseIndex--;
									if (pauseIndex < (showFinish ? 0 : 1)) {
										pauseIndex = pauseItems.length - 1;
										return;
									}
									break;
								case ACTION_DOWN:
									pauseIndex++;
									if (pauseIndex > pauseItems.length - 1) {
										pauseIndex = showFinish ? 0 : 1;
										return;
									}
									break;
								case ACTION_SELECT:
									switch (pauseIndex) {
										case 0:
											showFinish = false;
											game.finishRound();
											return;
										case 1:
											setState(SCREEN_GAME);
											game.resume();
											return;
										case 2:
											showDialog(Resources.restartDialog, 1);
											return;
										case 3:
											if (game.practiceMode) {
												showDialog(Resources.leaveDialog, 5);
												return;
											}
											showDialog(Resources.quitDialog, 5);
											return;
										default:
											return;
									}
								default:
									break;
							}
							return;
						}
						// In both versus modes the cursor wraps through all versusItems; entries
						// select resume, the surrender dialog and the end match dialog.
						if (game.gameMode == 1 || game.gameMode == 2) {
							switch (action) {
								case ACTION_UP:
									pauseIndex--;
									if (pauseIndex < 0) {
										pauseIndex = versusItems.length - 1;
										return;
									}
									break;
								case ACTION_DOWN:
									pauseIndex++;
									if (pauseIndex > versusItems.length - 1) {
										pauseIndex = 0;
										return;
									}
									break;
								case ACTION_SELECT:
									switch (pauseIndex) {
										case 0:
											setState(SCREEN_GAME);
											game.resume();
											return;
										case 1:
											showDialog(Resources.surrenderDialog, 2);
											return;
										case 2:
											showDialog(Resources.endMatchDialog, 4);
											return;
										default:
											return;
									}
								default:
									break;
							}
							return;
						}
					}
				} else if (screen == SCREEN_VERSUS_MENU) {
					if (eventType == KEY_PRESS) {
						switch (action) {
							case ACTION_UP:
								// The cursor toggles between 0 and 1, and menuSelection follows
								// it.
								cursorIndex--;
								if (cursorIndex < 0) {
									cursorIndex = 1;
								}
								menuSelection = cursorIndex;
								return;
							case ACTION_DOWN:
								cursorIndex++;
								if (cursorIndex > 1) {
									cursorIndex = 0;
								}
								menuSelection = cursorIndex;
								return;
							case ACTION_SELECT:
								if (menuSelection == 0) {
									setState(SCREEN_PLAYER_COUNT);
									return;
								}
								if (menuSelection == 1) {
									// The link path fixes two players and starts with an empty
									// name.
									playerCount = 2;
									enteredName = "";
									setState(SCREEN_NAME_INPUT);
								}
								break;
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_PLAYER_COUNT) {
					if (eventType == KEY_PRESS) {
						switch (action) {
							case ACTION_LEFT:
								// The count wraps within 2 to 4: left from 2 gives 4, right from 4
								// gives 2.
								playerCount--;
								if (playerCount < 2) {
									playerCount = 4;
									return;
								}
								break;
							case ACTION_RIGHT:
								playerCount++;
								if (playerCount > 4) {
									playerCount = 2;
									return;
								}
								break;
							case ACTION_SELECT:
								// Starts a local game in mode 1 and preloads the first player's
								// label as the name to edit.
								if (menuSelection == 0) {
									game.newGame(0, true, 1);
									enteredName = game.players[game.currentPlayer].label;
									setState(SCREEN_NAME_INPUT);
								}
								break;
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_NAME_INPUT) {
					if (eventType == KEY_PRESS) {
						// on-screen keyboard: 6 keys per row, index 26 deletes
						switch (action) {
							// Moving up from the top row wraps to the same column of the bottom
							// row, or of row 3 where row 4 has no key: index 1 gives -5, then 0,
							// then 25, and index 4 gives -2, then -3, then 22. Wrapping moves do
							// not slide.
							case ACTION_UP:
								keyIndex -= 6;
								keyOffsetY = -18;
								keySpeedY = 5;
								if (keyIndex < 0) {
									keyOffsetY = 0;
									keySpeedY = 0;
									if (keyIndex >= -3) {
										keyIndex--;
									} else if (keyIndex < -3) {
										keyIndex += 5;
									}
									keyIndex += 25;
									return;
								}
								break;
							case ACTION_LEFT:
								keyOffsetX = -16;
								keySpeedX = 5;
								// From column 0 the move wraps to the end of the previous row, so
								// the highlight jumps without sliding; index 0 wraps to the delete
								// key 26.
								if (keyIndex % 6 == 0) {
									keyOffsetX = 0;
									keySpeedX = 0;
								}
								if (keyIndex > 0) {
									keyIndex--;
									return;
								}
								keyIndex = 26;
								return;
							case ACTION_RIGHT:
								keyOffsetX = 16;
								keySpeedX = -5;
								// Column 5 and the delete key wrap to the start of a row, so no
								// slide; index 26 wraps to 0.
								if (keyIndex % 6 == 5 || keyIndex == 26) {
									keyOffsetX = 0;
									keySpeedX = 0;
								}
								if (keyIndex < 26) {
									keyIndex++;
									return;
								}
								keyIndex = 0;
								return;
							case ACTION_DOWN:
								// Moving down past index 26 wraps to the top row in the same
								// column: index 21 gives 27, then 28, then 3, and index 24 gives
								// 30, then 25, then 0.
								keyIndex += 6;
								keyOffsetY = 16;
								keySpeedY = -5;
								if (keyIndex > 26) {
									keyOffsetY = 0;
									keySpeedY = 0;
									if (keyIndex >= 30) {
										keyIndex -= 5;
									} else if (keyIndex >= 27 && keyIndex <= 29) {
										keyIndex++;
									}
									keyIndex -= 25;
									return;
								}
								break;
							case ACTION_SELECT: {
								int length;
								// The delete key removes the last letter, or does nothing on an
								// empty name. Other keys append a letter while fewer than three
								// are entered, and select on a three-letter name acts as the left
								// soft key.
								if ((length = enteredName.length()) > 0 && keyIndex == 26) {
									enteredName = enteredName.substring(0, length - 1);
									return;
								}
								if (length < 3 && keyIndex != 26) {
									enteredName += letters[keyIndex];
									return;
								}
								if (length == 3) {
									handleKey(KEY_PRESS, SOFTKEY_LEFT_VAL);
								}
								break;
							}
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_SOUND_SETTINGS) {
					if (eventType == KEY_PRESS) {
						switch (action) {
							case ACTION_LEFT:
							case ACTION_RIGHT:
								// Both directions toggle sound, starting or stopping the music at
								// once.
								soundOn = !soundOn;
								if (soundOn) {
									music.play(0, true);
									return;
								}
								music.stop();
								break;
							default:
								break;
						}
						return;
					}
				} else if (screen == SCREEN_LINK_SELECT && eventType == KEY_PRESS) {
					switch (action) {
						case ACTION_UP:
						case ACTION_DOWN:
							if (cursorIndex == 0) {
								cursorIndex = 1;
								return;
							}
							cursorIndex = 0;
							return;
						case ACTION_SELECT:
							// The host takes slot 0 and waits for the peer on the waiting screen.
							// The joiner takes slot 1 and shows the connecting screen until
							// pollConnection clears connecting.
							game.newGame(0, true, 2);
							connection = new BluetoothConnection("1647F68A914047659E6F7FCCDFD2DADA");
							game.localFirst = cursorIndex == 0;
							// The local name goes into the slot for this phone's role;
							// handleCommand fills the other slot with the peer's name.
							game.players[game.localFirst ? 0 : 1].label = enteredName;
							if (game.localFirst) {
								setState(SCREEN_LINK_WAITING);
								connection.listen();
								return;
							}
							connecting = true;
							setState(SCREEN_LINK_CONNECTING);
							connection.connect();
							break;
						default:
							break;
					}
				}
			}
			return;
		}
		handleScreenKey(eventType, keyCode);
	}

	/**
	 * In single-player mode draws a centred score panel with six values in a column at x 132 of
	 * the panel. In versus modes it lists each player's number, coloured box, label and count.
	 */
	protected final void drawStats() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (game.gameMode == 0) {
			int winx = 120 - Gfx.getImageWidth(Gfx.scoreImage) / 2;
			int winy = 160 - Gfx.getImageHeight(Gfx.scoreImage) / 2;
			Gfx.drawImage(graphics, Gfx.scoreImage, winx, winy, Graphics.TOP | Graphics.LEFT);

			int[] rows = { 21, 54, 86, 119, 152, 193 };

			Gfx.drawNumber(graphics, game.score, 132 + winx, rows[0] + winy);
			Gfx.drawNumber(graphics, game.correctCount, 132 + winx, rows[1] + winy);
			if (game.keepGoing || game.levelComplete) {
				Gfx.drawNumber(graphics, game.reserve, 132 + winx, rows[2] + winy);
			}

			int completed = 0;
			// Counts completed rows, columns and boxes together, so with 9 columns the total is at
			// most 27.
			for (int i = 0; i < game.cols; i++) {
				if (game.rowDone[i]) {
					completed++;
				}
				if (game.colDone[i]) {
					completed++;
				}
				if (game.boxDone[i]) {
					completed++;
				}
			}

			Gfx.drawNumber(graphics, completed, 132 + winx, rows[3] + winy);
			Gfx.drawNumber(graphics, game.totalScore, 132 + winx, rows[4] + winy);
			Gfx.drawNumber(graphics, game.bestScores[game.level], 132 + winx, rows[5] + winy);

			graphics.setClip(0, 0, 240, 320);

			// The left soft key label follows the stats left key: continue, practice, finished, or
			// the last level 16.
			int message = 65;
			if (game.practiceMode) {
				message = 66;
			} else if (game.finished) {
				message = 67;
			} else if (game.level == 16) {
				message = 68;
			}

			Gfx.drawSoftkey(graphics, message, true);
			return;
		}
		if (game.gameMode == 1 || game.gameMode == 2) {
			int ypos = 64;
			Gfx.drawGrid(graphics, 64, 9, 10);
			ypos += 5;

			// Each player takes 38 px: 18 for the name row and 20 for the count row, so player 0
			// starts at y 69 and player 1 at 107.
			for (int i = 0; i < game.players.length; i++) {
				Gfx.drawNumber(graphics, i + 1, 60, ypos);
				drawPlayerBox(graphics, 84, ypos - 2, 45, 16, i);
				Gfx.drawText(graphics, game.players[i].label, 92, ypos, Graphics.LEFT);
				ypos += 18;

				Gfx.drawTextId(graphics, 62, 68, ypos, Graphics.LEFT);
				Gfx.drawNumber(graphics, game.players[i].count, 123, ypos - 2);
				ypos += 20;
			}

			Gfx.drawSoftkey(graphics, 68, true);
		}
	}

	final void drawConnecting() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (connection != null) {
			// The connection's status text is shown until the link is made, then text 7.
			if (!game.linked) {
				Gfx.drawShadowText(graphics, connection.statusText, 120, 106, Graphics.TOP | Graphics.HCENTER);
			} else {
				Gfx.drawTextId(graphics, 7, 120, 160, Graphics.HCENTER);
			}
		} else {
			Gfx.drawText(graphics, "---", 120, 160, Graphics.HCENTER);
		}

		Gfx.drawSoftkey(graphics, 69, false);
	}

	final void drawLinkSelect() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// The marker's y follows cursorIndex in 40 px steps, beside text rows at 131 and 171.
		Gfx.drawNumber(graphics, -2, 40, 130 + cursorIndex * 40);
		Gfx.drawTextId(graphics, 47, 120, 131, Graphics.HCENTER);
		Gfx.drawTextId(graphics, 48, 120, 171, Graphics.HCENTER);

		Gfx.drawSoftkey(graphics, 70, true);
		Gfx.drawSoftkey(graphics, 69, false);
	}

	final void drawWaitingForOpponent() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		Gfx.drawTextId(graphics, 8, 120, 160, Graphics.HCENTER);

		// The peer's name and the left soft key appear once linked, matching the key handler,
		// which starts a game only when game.linked is true.
		if (game.linked) {
			Gfx.drawText(graphics, game.players[1].label + " " + Resources.strings[9], 120, 176, Graphics.HCENTER);
			Gfx.drawSoftkey(graphics, 72, true);
		}

		Gfx.drawSoftkey(graphics, 69, false);
	}

	final void drawNameInput() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menu2Image, 120, 160 - Gfx.getImageHeight(Gfx.menu2Image) / 2,
				Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16777215);

		// slide the key highlight back into place
		if (keyOffsetX != 0) {
			keyOffsetX += keySpeedX;
		}
		if (keyOffsetY != 0) {
			keyOffsetY += keySpeedY;
		}
		if (Math.abs(keySpeedX) > 1) {
			keySpeedX = (Math.abs(keySpeedX) - 1) * (keySpeedX > 0 ? 1 : -1);
		}
		if (Math.abs(keySpeedY) > 1) {
			keySpeedY = (Math.abs(keySpeedY) - 1) * (keySpeedY > 0 ? 1 : -1);
		}

		// Three name slots are drawn at x 107, 122 and 137, with a dot for each letter not yet
		// entered.
		int xpos = 100;
		drawPlayerBox(graphics, 70, 29, 100, 22, game.currentPlayer);
		for (int i = 0; i < 3; i++) {
			xpos += 15;
			if (enteredName.length() >= i + 1) {
				Gfx.drawText(graphics, enteredName.substring(i, i + 1), xpos - 8, 32, Graphics.HCENTER);
			} else {
				Gfx.drawText(graphics, ".", xpos - 8, 32, Graphics.HCENTER);
			}
		}

		// Keys sit 23 px apart in six columns from x 63 and 21 px apart in rows from y 112. Index
		// 14 is column 2, row 2, so the highlight is at x 109 and y 152.
		int keyX = 63 + keyIndex % 6 * 23;
		int keyY = 112 + 21 * (keyIndex / 6) - 2;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16772608);
		graphics.fillRoundRect(keyX - 9 - 1 - keyOffsetX, keyY - 1 - keyOffsetY, 19, 19, 3, 3);
		graphics.setColor(6316128);
		graphics.fillRoundRect(keyX - 9 - keyOffsetX, keyY - keyOffsetY, 17, 17, 3, 3);

		for (int i = 0; i < letters.length; i++) {
			int cellX = 63 + i % 6 * 23;
			int cellY = 112 + 21 * (i / 6);
			Gfx.drawText(graphics, letters[i], cellX, cellY, Graphics.HCENTER);
		}

		// The left soft key reads label 73 until three letters are entered, then 74.
		Gfx.drawSoftkey(graphics, enteredName.length() < 3 ? 73 : 74, true);
		Gfx.drawSoftkey(graphics, 69, false);
	}

	protected final void drawPlayerCount() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menu2Image, 120, 160 - Gfx.getImageHeight(Gfx.menu2Image) / 2,
				Graphics.TOP | Graphics.HCENTER);

		Gfx.drawTextId(graphics, 49, 120, 128, Graphics.HCENTER);
		Gfx.drawNumber(graphics, playerCount, 120, 153);
		// lastBlink resets in the same frame the arrows are drawn, so they appear only on frames
		// where a full period has passed.
		if (System.currentTimeMillis() - lastBlink >= blinkPeriod) {
			Gfx.drawNumber(graphics, -1, 97, 153);
			Gfx.drawNumber(graphics, -2, 135, 153);
			lastBlink = System.currentTimeMillis();
		}
		// One small box per player, 8 px apart vertically.
		for (int i = 0; i < playerCount; i++) {
			drawPlayerBox(graphics, 112, 183 + i * 8, 16, 6, i);
		}

		Gfx.drawSoftkey(graphics, 70, true);
		Gfx.drawSoftkey(graphics, 71, false);
	}

	protected final void drawVersusMenu() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menu2Image, 120, 160 - Gfx.getImageHeight(Gfx.menu2Image) / 2,
				Graphics.TOP | Graphics.HCENTER);

		// The marker moves 40 px per cursor step, matching the two text rows.
		Gfx.drawNumber(graphics, -2, 65, 130 + cursorIndex * 40);
		Gfx.drawTextId(graphics, 51, 80, 131, Graphics.LEFT);
		Gfx.drawTextId(graphics, 52, 80, 171, Graphics.LEFT);

		Gfx.drawSoftkey(graphics, 70, true);
		Gfx.drawSoftkey(graphics, 71, false);
	}

	protected final void drawNextPlayer() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		Gfx.drawTextId(graphics, 53, 120, 144, Graphics.HCENTER);
		drawPlayerBox(graphics, 90, 184, 60, 26, game.currentPlayer);
		Gfx.drawText(graphics, game.players[game.currentPlayer].label, 120, 192, Graphics.HCENTER);

		Gfx.drawSoftkey(graphics, 75, true);
	}

	protected final void drawSoundSettings() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menu2Image, 120, 160 - Gfx.getImageHeight(Gfx.menu2Image) / 2,
				Graphics.TOP | Graphics.HCENTER);

		Gfx.drawTextId(graphics, 54, 120, 142, Graphics.HCENTER);
		Gfx.drawTextId(graphics, soundOn ? 55 : 56, 120, 162, Graphics.HCENTER);

		// The arrows show in the second half of each blink period. lastBlink is shared by all
		// blinking screens.
		if (System.currentTimeMillis() - lastBlink >= blinkPeriod / 2L) {
			Gfx.drawNumber(graphics, -1, 99, 162);
			Gfx.drawNumber(graphics, -2, 133, 162);
			if (System.currentTimeMillis() - lastBlink >= blinkPeriod) {
				lastBlink = System.currentTimeMillis();
			}
		}

		Gfx.drawSoftkey(graphics, 76, true);
		Gfx.drawSoftkey(graphics, 71, false);
	}

	protected final void drawAbout() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.setFont(Gfx.boldFont);

		int lineSpacing = Gfx.boldFont.getHeight();

		// firstLine is the first visible line and lineOffset the pixel offset into it. Ten lines
		// are shown, starting at y 25.
		int firstLine = aboutScroll / lineSpacing;
		int lineOffset = aboutScroll % lineSpacing;

		for (int i = 0; i < 10; i++) {
			if (i + firstLine < aboutLines.length) {
				Gfx.drawShadowText(graphics, aboutLines[i + firstLine], 120, i * lineSpacing + 25 - lineOffset,
						Graphics.TOP | Graphics.HCENTER);
			}
		}

		Gfx.drawSoftkey(graphics, 71, false);

		// The scroll arrows are only considered when the text is longer than the ten visible
		// lines.
		if (aboutLines.length > 10) {
			if (firstLine > 0) {
				Gfx.drawNumber(graphics, -4, 116, 7);
			}
			if (firstLine + 10 < aboutLines.length) {
				Gfx.drawNumber(graphics, -3, 116, 305);
			}
		}
	}

	protected final void drawHelp() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.setFont(Gfx.boldFont);

		int lineSpacing = Gfx.boldFont.getHeight();

		int firstLine = helpScroll / lineSpacing;
		int lineOffset = helpScroll % lineSpacing;

		for (int i = 0; i < 10; i++) {
			if (i + firstLine < helpLines.length) {
				Gfx.drawShadowText(graphics, helpLines[i + firstLine], 120, i * lineSpacing + 25 - lineOffset,
						Graphics.TOP | Graphics.HCENTER);
			}
		}

		Gfx.drawSoftkey(graphics, 71, false);

		if (firstLine > 0) {
			Gfx.drawNumber(graphics, -4, 116, 7);
		}
		if (firstLine + 10 < helpLines.length) {
			Gfx.drawNumber(graphics, -3, 116, 305);
		}
	}

	protected final void drawLevelSelect() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		int winx = 120 - Gfx.getImageWidth(Gfx.startImage) / 2;
		int winy = 160 - Gfx.getImageHeight(Gfx.startImage) / 2;

		int[] offsetsX = { 116, 81 };
		int[] offsetsY = { 11, 83 };

		Gfx.drawImage(graphics, Gfx.startImage, winx, winy, Graphics.TOP | Graphics.LEFT);

		Gfx.drawTextId(graphics, 59, 120, winy - 16 - 2, Graphics.HCENTER);

		// The level number is shown counting from 1, and its score target is read at the same
		// index.
		Gfx.drawNumber(graphics, startLevel + 1, winx + offsetsX[0], winy + offsetsY[0]);

		if (System.currentTimeMillis() - lastBlink >= blinkPeriod / 2L) {
			Gfx.drawNumber(graphics, -1, winx + offsetsX[0] - 20 - 8, winy + offsetsY[0]);
			Gfx.drawNumber(graphics, -2, winx + offsetsX[0] + 12 + 8, winy + offsetsY[0]);
			if (System.currentTimeMillis() - lastBlink >= blinkPeriod) {
				lastBlink = System.currentTimeMillis();
			}
		}

		Gfx.drawNumber(graphics, SudokuGame.SCORE_TARGETS[startLevel], winx + offsetsX[1], winy + offsetsY[1]);

		Gfx.drawSoftkey(graphics, 73, true);
		Gfx.drawSoftkey(graphics, 71, false);
	}

	protected final void drawPaused() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menu2Image, 120, 160 - Gfx.getImageHeight(Gfx.menu2Image) / 2,
				Graphics.TOP | Graphics.HCENTER);

		Gfx.drawTextId(graphics, 60, 120, 154, Graphics.HCENTER);

		Gfx.drawSoftkey(graphics, 77, true);
	}

	protected final void drawGameMenu() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// The cursor is one size by size cell of the board image. Because the image is shifted
		// 2 * size left and size up, the clip shows its pixels starting at x 2 * size and y size.
		int size = Cell.SIZE - 1;
		// Worked placement: in single-player mode without the finish row, pauseIndex 1 puts the
		// text at y 130 and the cursor top at 138 minus half of Cell.SIZE. With the finish row the
		// spacing is 23 instead of 28.
		Gfx.drawGrid(graphics, 120, 10, 6);

		if (System.currentTimeMillis() - lastBlink >= blinkPeriod / 2L) {
			int itemWidth = Gfx.textWidth(game.gameMode == 0 ? pauseItems[pauseIndex] : versusItems[pauseIndex]);
			int ypos = game.gameMode == 0
					? 120 - (showFinish ? -12 : 10) + (16 + (showFinish ? 7 : 12)) * pauseIndex - Cell.SIZE / 2
					: 142 + 28 * pauseIndex - 8 - Cell.SIZE / 2;
			int leftX = 120 - itemWidth / 2 - Cell.SIZE - 2;
			graphics.setClip(leftX, ypos, size, size);
			Gfx.drawImage(graphics, Gfx.boardImage, leftX - size * 2, ypos - size, Graphics.TOP | Graphics.LEFT);
			int rightX = 120 + itemWidth / 2 + 3;
			graphics.setClip(rightX, ypos, size, size);
			Gfx.drawImage(graphics, Gfx.boardImage, rightX - size * 2, ypos - size, Graphics.TOP | Graphics.LEFT);
			if (System.currentTimeMillis() - lastBlink >= blinkPeriod) {
				lastBlink = System.currentTimeMillis();
			}
		}

		graphics.setClip(0, 0, 240, 320);

		if (game.gameMode == 0) {
			int top = 120 - (showFinish ? -12 : 10);
			// Hidden entry 0 is skipped, but the remaining rows keep their index-based positions.
			for (int i = showFinish ? 0 : 1; i < pauseItems.length; i++) {
				Gfx.drawTextId(graphics, pauseItems[i], 120, top + (16 + (showFinish ? 7 : 12)) * i - 8,
						Graphics.HCENTER);
			}
		} else if (game.gameMode == 1 || game.gameMode == 2) {
			drawPlayerBox(graphics, 90, 60, 60, 26, game.currentPlayer);
			Gfx.drawText(graphics, game.players[game.currentPlayer].label, 120, 67, Graphics.HCENTER);
			for (int i = 0; i < versusItems.length; i++) {
				Gfx.drawTextId(graphics, versusItems[i], 120, 136 + 28 * i - 8, Graphics.HCENTER);
			}
		}

		Gfx.drawSoftkey(graphics, 73, true);
	}

	protected final void drawIntro() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		int y = 80;
		// Draws the inclusive range of text ids from introLines[0] to introLines[1], 16 px apart
		// from y 100.
		for (int i = 0; i <= Resources.introLines[1] - Resources.introLines[0]; i++) {
			Gfx.drawTextId(graphics, Resources.introLines[0] + i, 120, 20 + y, Graphics.HCENTER);
			y += 16;
		}

		Gfx.drawSoftkey(graphics, 57, true);
		Gfx.drawSoftkey(graphics, 58, false);
	}

	protected final void drawMainMenu() {
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		int size = Cell.SIZE - 1;

		// The grid and the loop start at entry 0 only when a save exists.
		Gfx.drawGridRange(graphics, 80, 9, 10, hasSave ? 0 : 1);

		for (int i = hasSave ? 0 : 1; i < menuItems.length; i++) {
			// blinking cursor beside the selected item, always shown while scrolling
			if (i == menuIndex && (System.currentTimeMillis() - lastBlink >= blinkPeriod / 2L || game.slideOffset > 0)) {
				int itemWidth = Gfx.textWidth(menuItems[i]);
				// Items sit 24 px apart from y 80. The cursor is offset by slideOffset so it slides
				// into place.
				int ypos = 80 + 24 * i - 1 - game.slideOffset;

				int leftX = 120 - itemWidth / 2 - Cell.SIZE - 1;
				graphics.setClip(leftX, ypos, size, size);
				Gfx.drawImage(graphics, Gfx.boardImage, leftX - size * 2, ypos - size, Graphics.TOP | Graphics.LEFT);

				int rightX = 120 + itemWidth / 2 + 1;
				graphics.setClip(rightX, ypos, size, size);
				Gfx.drawImage(graphics, Gfx.boardImage, rightX - size * 2, ypos - size, Graphics.TOP | Graphics.LEFT);

				if (System.currentTimeMillis() - lastBlink >= blinkPeriod) {
					lastBlink = System.currentTimeMillis();
				}
			}
			Gfx.drawTextId(graphics, menuItems[i], 120, 80 + 24 * i, Graphics.HCENTER);
		}
		Gfx.drawSoftkey(graphics, 73, true);
		Gfx.drawSoftkey(graphics, 78, false);
	}

	final void drawDialog() {
		if (dialogLines == null) {
			return;
		}
		Graphics graphics = backGraphics;
		Gfx.drawImage(graphics, Gfx.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Gfx.drawImage(graphics, Gfx.menu2Image, 120, 160 - Gfx.getImageHeight(Gfx.menu2Image) / 2,
				Graphics.TOP | Graphics.HCENTER);

		// the last two entries are the soft key labels
		int lines = dialogLines.length - 2;
		// The text lines are centred on y 160 in 18 px rows: two lines are drawn at 142 and 160.
		for (int i = 0; i < dialogLines.length - 2; i++) {
			Gfx.drawTextId(graphics, dialogLines[i], 120, 160 - lines * 18 / 2 + 18 * i, Graphics.HCENTER);
		}

		Gfx.drawSoftkey(graphics, dialogLines[dialogLines.length - 2], true);
		Gfx.drawSoftkey(graphics, dialogLines[dialogLines.length - 1], false);
	}

	protected final void drawGame() {
		game.paint(backGraphics);
	}

	protected final void createGame() {
		// The game is sized to the back buffer and loads its best scores once at creation.
		game = new SudokuGame(240, 320, this);
		game.loadBest();
	}

	final void resetSettings() {
		soundOn = false;
	}

	/**
	 * Fills a white rectangle, then an inner one 1 px smaller on each side. The inner colour is
	 * black for link name entry, the slot's palette colour on the player count screen, and the
	 * player's own colour otherwise.
	 */
	final void drawPlayerBox(Graphics graphics, int x, int y, int width, int height, int index) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);
		if (menuSelection == 1 && screen == SCREEN_NAME_INPUT) {
			graphics.setColor(0);
		} else if (screen == SCREEN_PLAYER_COUNT) {
			graphics.setColor(SlotBuffer.palette[index]);
		} else {
			graphics.setColor(SlotBuffer.palette[game.players[index].colorIndex]);
		}
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * Dispatches link messages by type. In the handshake, type 0 is raised locally when a join
	 * succeeds and sends this phone's name as type 1. The host answers type 1 by storing the peer
	 * name, replying with its own name as type 2 and preparing the game. Types 3, 4 and 6 enter
	 * the game screen, and 7 to 14 carry game data, results and the close.
	 */
	public final void handleCommand(int type, String data) {
		switch (type) {
			case 0:
				sendBluetooth(1, enteredName);
				game.linked = true;
				// The connecting screen had cleared pauseOnHide, so it is re-armed once linked.
				pauseOnHide = true;
				return;
			case 1:
				game.players[1].label = data;
				sendBluetooth(2, enteredName);
				game.refillAll(6);
				game.prepareGame();
				// The player with the higher total starts, and a tie goes to player 0: totals of
				// 20 and 20 give player 0.
				game.currentPlayer = game.players[0].total() >= game.players[1].total() ? 0 : 1;
				game.linked = true;
				return;
			case 2:
				game.players[0].label = data;
				return;
			case 3:
				setState(SCREEN_GAME);
				return;
			case 4:
				game.syncTurn();
				setState(SCREEN_GAME);
				return;
			case 6:
				game.syncTurn();
				setState(SCREEN_GAME);
				return;
			case 7:
				// The payload is parsed as a decimal integer, and parseInt throws
				// NumberFormatException on other text.
				game.refillAll(Integer.parseInt(data));
				return;
			case 8:
				game.players[1].add(Integer.parseInt(data));
				return;
			case 9:
				game.applyBoardString(data);
				return;
			case 10:
				game.applyRemoteMove(data);
				return;
			case 11:
				game.applyRemoteResult(data);
				return;
			case 12:
				// The count is stored in the opponent's slot: slot 1 when this phone took slot 0,
				// otherwise slot 0.
				game.players[game.localFirst ? 1 : 0].count = Integer.parseInt(data);
				return;
			case 13:
				game.endNetworkGame(false);
				return;
			case 14:
				pendingClose = true;
				setState(SCREEN_MAIN_MENU);
				break;
			default:
				break;
		}
	}

	/**
	 * Needs a non-null connection. A failed write is ignored and the message is still sent.
	 */
	final void sendBluetooth(int type, String s) {
		DataOutputStream stream = connection.beginMessage(type);
		try {
			stream.write(s.getBytes());
		} catch (Exception e) {
		}
		connection.sendMessage();
	}

	final void sendTurnReady() {
		// Sends type 3 when player 0 starts and type 4 otherwise; the peer syncs the turn only on
		// type 4. Both sides enter the game screen, and the move log starts empty.
		if (game.currentPlayer == 0) {
			sendBluetooth(3, "NONE");
			setState(SCREEN_GAME);
		} else {
			sendBluetooth(4, "NONE");
			setState(SCREEN_GAME);
		}
		game.moveLog = "";
	}

	final void closeConnection() {
		if (connection != null) {
			// The field is cleared after disconnecting, so later calls and polls do nothing.
			connection.disconnect();
			connection = null;
		}
	}
}
