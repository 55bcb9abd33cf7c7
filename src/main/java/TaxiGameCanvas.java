/*
 * Runs a pinball game on a full-screen phone canvas. A single background thread loads the assets,
 * shows a logo and a splash image, then loops over a numbered screen state: it advances the
 * Pinball world, applies queued input actions, ages on-screen messages and repaints. Key events
 * arrive on the UI thread, are turned into bit-flag actions and queued under a lock, and the game
 * thread then applies them to the world's flippers, plunger and nudge handling. When no game is
 * running, the screen alternates between a scrolling high-score table and a self-playing demo
 * steered by checkBumperHits. Options and a ten-entry high-score table persist in record stores.
 * World positions are fixed point with 10 fractional bits, and the table is laid out 280 pixels
 * tall and scrolled vertically under a score bar.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Also serves as the CommandListener for its own menus and text screens, and its run method is the
 * body of the single game thread started by startThread.
 */
public class TaxiGameCanvas extends FullCanvas implements Runnable, CommandListener {
	/**
	 * Counts logic passes during play and demo; it drives sprite blinking, the alternating
	 * top-line text and the demo autopilot's release delay.
	 */
	public static int frameCount = 0;
	/**
	 * Overwritten with the real canvas size in the constructor; the static text helpers centre on
	 * screenWidth.
	 */
	public static int screenWidth = 128, screenHeight = 128;
	public static boolean soundOn = true;
	public static boolean vibraOn = false;
	/**
	 * Drawn by drawSprites in insertion order, so later elements appear on top.
	 */
	private Vector sprites;
	private ImageSprite ballSprite;
	private ImageSprite[] lamps;
	private ImageSprite plunger;
	private static Thread gameThread;
	private static Random random;
	/**
	 * Screen states used below: 0 loading, 1 playing, 5 splash, 12 scrolling high scores, 13 demo,
	 * 20 initials entry; states 2, 3 and 11 are also repainted by the loop, and -1 is held only
	 * until the constructor finishes.
	 */
	private int screenState;
	/**
	 * Decremented once per loop pass while the canvas is visible; its meaning depends on the state
	 * set with it.
	 */
	private int stateTimer;
	/**
	 * True while the launch key is held; each pass then moves the plunger down one pixel, up to
	 * 275.
	 */
	private boolean launchCharging;
	/**
	 * When true and no ball is in play, paint draws the control overlay; the first shoot press
	 * clears it.
	 */
	private boolean tutorialActive;
	/**
	 * Set when a launch starts charging; startNewGame clears it.
	 */
	private boolean launchRequested;
	/**
	 * Plunger position in table pixels; plungerY rests at 265 and goes down to 275 while charging.
	 */
	private int plungerX;
	private int plungerY;
	/**
	 * Actions are bit sets of these flags. As numbers, the codes combine them: 6
	 * and 5 press and release LEFT, 10 and 9 do the same for RIGHT, and 18 and 17 for SHOOT. 33,
	 * 36 and 40 are TILT combined with RELEASE, LEFT or RIGHT.
	 */
	static final int ACTION_RELEASE = 1;
	static final int ACTION_PRESS = 2;
	static final int ACTION_LEFT = 4;
	static final int ACTION_RIGHT = 8;
	static final int ACTION_SHOOT = 16;
	static final int ACTION_TILT = 32;
	/**
	 * Modes 1 and 2 choose a piecewise vertical scroll in paint; any other value centres the ball,
	 * clamped to the table.
	 */
	private int cameraMode;
	private int startingBalls;
	/**
	 * -1 means not yet chosen; otherwise 0 for the upper part and 1 for the lower part of the
	 * table in camera mode 2.
	 */
	private int cameraSide;
	private int lastCameraSide;
	/**
	 * Scales the tutorial camera pan: each of its eight phases lasts 125 * blinkPeriod ticks of 4
	 * ms, which is 5 seconds at 10.
	 */
	private int blinkPeriod;
	/**
	 * Number of loop passes the high-score scroll lasts; the demo that follows lasts four times as
	 * long.
	 */
	private int scrollRange;
	/**
	 * Logic passes per drawn frame during play and demo.
	 */
	private int repaintInterval;
	private int frameSkipCounter;
	/**
	 * Height of the score bar strip at the top; the table is drawn below it, so viewHeight
	 * excludes it.
	 */
	int topMargin;
	int viewWidth;
	int viewHeight;
	/**
	 * While true the run loop only yields; it starts true and showNotify clears it.
	 */
	boolean hidden;
	/**
	 * Ends the run loop after its current pass.
	 */
	boolean quitting;
	boolean restarting;
	Pinball world;
	SpaceTaxi midlet;
	Display display;
	/**
	 * Percentage shown by the loading bar; a key press skips ahead to the splash only once it
	 * reaches 100.
	 */
	int loadProgress;
	/**
	 * Queue of top-line messages with the head at index 0; messageTimers holds each one's
	 * remaining passes at the same index.
	 */
	String[] messages;
	int[] messageTimers;
	int messageCount;
	Font smallFont;
	int lineSpacing;
	int negLineSpacing;
	String[] highScoreNames;
	int[] highScores;
	SoundManager soundPlayer;
	Image logoImage;
	Image splashImage;
	Image tutorialArrow;
	Image[] backgroundImages;
	/**
	 * Frame of the last autopilot hit on each side, or -1 when none is pending.
	 */
	private int lastLeftHit;
	private int lastRightHit;
	/**
	 * Raw key codes compared directly with the keyCode argument, not mapped through game actions.
	 */
	private int keyLeftSoft;
	private int keyRightSoft;
	private int keyUp;
	private int keyLeft;
	private int keyRight;
	private int keyDown;
	private int keyFire;
	/**
	 * The last five pressed keys during play, newest at index 0.
	 */
	int[] keyHistory;
	/**
	 * Written by queueAction from the UI thread and drained by processActions on the game thread;
	 * both methods are synchronized on this canvas.
	 */
	int[] pendingActions;
	int pendingActionCount;
	/**
	 * The list that showMenu and the text screens' Back return to: the pause menu once a game
	 * starts, the main menu otherwise.
	 */
	List currentMenu;
	List mainMenu;
	List pauseMenu;
	TextViewer helpScreen;
	TextViewer aboutScreen;
	String startLabel;
	String scoresLabel;
	String instructionsLabel;
	String aboutLabel;
	String exitLabel;
	String restartLabel;
	String soundLabel;
	String vibraLabel;
	Command backCommand;
	Command continueCommand;
	Command okCommand;
	/**
	 * Which of the three initials is being edited; moving past the third commits the entry.
	 */
	private int initialsIndex;
	char[] initials;
	private static Font scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static int highlightColor = 0xff9f00;
	/**
	 * Set in the static initializer to the score font height plus 2.
	 */
	static final int fontMargin;
	/**
	 * Length of each of the two rows packed into alphabet.
	 */
	static final int alphabetSize = 51;
	/**
	 * The first 51 characters are the row that initials are chosen from; the next 51 are also
	 * accepted when looking up an existing character.
	 */
	private static final String alphabet
			= "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+.!ÜÄÖß'ÀÙ¡ÁÓ abcdefghijklmnñopqrstuvwxyz0123456789-+.!üäößàù¡áó ";
	/**
	 * Row 0 and row 1 of alphabet, filled in the static initializer.
	 */
	private static char[][] alphabetTable;

	/**
	 * Sets every field to its default and measures the canvas, then loads only the logo and enters
	 * state 0; the rest of the loading happens later in initGame on the game thread.
	 */
	public TaxiGameCanvas(SpaceTaxi taxi) {
		this.sprites = new Vector();
		this.screenState = -1;
		this.stateTimer = 0;
		this.launchCharging = false;
		this.tutorialActive = true;
		this.launchRequested = false;
		this.plungerX = 92;
		this.plungerY = 265;
		this.cameraMode = 1;
		this.startingBalls = 3;
		this.cameraSide = -1;
		this.lastCameraSide = -1;
		this.blinkPeriod = 10;
		this.scrollRange = 128;
		this.repaintInterval = 4;
		this.frameSkipCounter = 0;
		this.topMargin = fontMargin;
		// viewWidth and viewHeight depend on the font-based top margin set just above.
		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight() - this.topMargin;
		this.hidden = true;
		this.quitting = false;
		this.restarting = false;
		this.loadProgress = 0;
		this.messages = new String[16];
		this.messageTimers = new int[16];
		this.messageCount = 0;
		this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.lineSpacing = this.smallFont.getHeight() + 1;
		this.negLineSpacing = -this.lineSpacing;
		// Default table used when no saved scores can be read.
		this.highScoreNames = new String[]{"BfS", "BfS", "BfS", "BfS", "BfS", "BfS", "BfS", "BfS", "BfS", "BfS"};
		// Sorted in descending order with 0 last, so until a saved table replaces it, any
		// non-negative score reaches the table.
		this.highScores = new int[]{500000, 300000, 100000, 70000, 60000, 50000, 40000, 30000, 20000, 0};
		this.logoImage = null;
		this.splashImage = null;
		this.backgroundImages = new Image[2];
		// Defaults for the soft keys, arrows and select key as raw negative key codes.
		this.keyLeftSoft = -6;
		this.keyRightSoft = -7;
		this.keyUp = -1;
		this.keyLeft = -3;
		this.keyRight = -4;
		this.keyDown = -2;
		this.keyFire = -5;
		this.keyHistory = new int[]{0, 0, 0, 0, 0};
		this.pendingActions = new int[16];
		this.pendingActionCount = 0;
		this.helpScreen = null;
		this.aboutScreen = null;
		this.startLabel = "Start game";
		this.scoresLabel = "High scores";
		this.instructionsLabel = "Instructions";
		this.aboutLabel = "About";
		this.exitLabel = "Exit";
		this.restartLabel = "Restart";
		this.soundLabel = "Sound: ";
		this.vibraLabel = "Vibra: ";
		this.backCommand = new Command("Back", Command.CANCEL, 0);
		this.continueCommand = new Command("Continue", Command.CANCEL, 0);
		this.okCommand = new Command("OK", Command.OK, 0);
		this.initialsIndex = 0;
		this.initials = new char[]{'A', 'A', 'A'};
		this.midlet = taxi;
		// screenWidth and screenHeight are static, so creating the canvas also updates what the
		// static draw helpers centre on.
		this.display = Display.getDisplay(taxi);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		this.logoImage = loadImage("/logo.png");
		// State 0 paints the logo and loading bar.
		this.setState(0, 0);
	}

	/**
	 * Replaces the state and its timer together; the loop and paint read both on the next pass.
	 */
	public void setState(int state, int timer) {
		this.screenState = state;
		this.stateTimer = timer;
	}

	/**
	 * Loads the options and scores, builds the world, then creates the sprites and images in
	 * drawing order, calling showLoadProgress between steps so the bar repaints during the load.
	 */
	public void initGame() {
		// Turns the display backlight to full brightness.
		DeviceControl.setLights(0, 100);
		this.showLoadProgress(4);
		// Options and scores are read before the world exists, and a read failure keeps the
		// defaults.
		this.loadOptions();
		this.loadHighScores();
		this.showLoadProgress(10);
		// Everything below reads arrays of this world, so it must be built first.
		this.world = new Pinball(this);
		this.showLoadProgress(40);
		System.gc();
		System.gc();

		int i;
		int j;
		for (i = 0; i < this.world.lights.length; ++i) {
			for (j = 0; j < this.world.lights[i].length; ++j) {
				// Drawing follows insertion order: lights first, then lamps and the plunger,
				// with the ball on top.
				this.sprites.addElement(this.world.lights[i][j].sprite);
			}
		}

		// One lamp per flipper zone image, hidden until processActions lights the zones of a
		// pressed flipper.
		this.lamps = new ImageSprite[4];

		for (i = 0; i < 4; ++i) {
			this.lamps[i] = new ImageSprite(this.world.padImages[i]);
			this.sprites.addElement(this.lamps[i]);
			this.lamps[i].setPosition(this.world.padImagePositions[i][0], this.world.padImagePositions[i][1]);
			this.lamps[i].setActive(false);
			System.gc();
			this.showLoadProgress(50 + i * 2);
		}

		Image misc = loadImage("/misc.png");
		// misc.png holds, side by side, the 42 x 13 arrow strip at x 0, the 6 x 15 plunger at 42
		// and the 6 x 6 ball at 48.
		Image[] arrowFrames = splitImages(misc, 1, 0, 0, 42, 13);
		Image[] plungerFrames = splitImages(misc, 1, 42, 0, 6, 15);
		Image[] ballFrames = splitImages(misc, 1, 48, 0, 6, 6);
		System.gc();
		// The plunger is shown at once; the ball stays hidden until the overlay is dismissed or
		// play starts.
		this.plunger = new ImageSprite(plungerFrames[0]);
		this.plunger.setActive(true);
		this.plunger.setPosition(this.plungerX, this.plungerY);
		this.sprites.addElement(this.plunger);
		this.ballSprite = new ImageSprite(ballFrames[0]);
		this.ballSprite.setActive(false);
		this.sprites.addElement(this.ballSprite);
		this.showLoadProgress(60);
		System.gc();
		this.tutorialArrow = arrowFrames[0];
		// back.png holds two 7 x 160 strips side by side, drawn as the left and right borders in
		// paint.
		this.backgroundImages = splitImages(loadImage("/back.png"), 2, 0, 0, 7, 160);
		System.gc();
		this.showLoadProgress(70);
		this.showLoadProgress(75);
		System.gc();
		this.showLoadProgress(80);
		SoundManager.load(this);
		System.gc();
		// The bar is full from here on, which lets a key press move on to the splash.
		this.showLoadProgress(100);
		idleStep();
		System.gc();
		idleStep();
	}

	/**
	 * Resets the world and the per-game UI, switches to the pause menu and enters play; it needs
	 * initGame and buildMenus to have run.
	 */
	public void startNewGame() {
		this.restarting = false;
		this.world.reset();
		this.currentMenu = this.pauseMenu;
		this.tutorialActive = true;
		this.launchCharging = false;
		// Plunger back to rest, so the next charge starts from launch power 60.
		this.plungerY = 265;
		this.lastLeftHit = -1;
		this.lastRightHit = -1;
		this.launchRequested = false;

		// All sixteen slots are cleared, not just the used ones, so stale heads cannot reappear.
		for (int i = 0; i < this.messages.length; ++i) {
			this.messages[i] = null;
			this.messageTimers[i] = 0;
		}

		this.messageCount = 0;
		if (this.display.getCurrent() != this) {
			this.display.setCurrent(this);
		}

		// Stops any menu music before the game track starts.
		SoundManager.stopAll();
		this.setState(1, 0);
		this.startMusic(20);
	}

	/**
	 * Shows the canvas in the high-score scroll with the main menu as the one that key 0 or the
	 * right soft key opens; it does not show the list itself.
	 */
	public void showMainMenu() {
		this.setState(12, this.scrollRange);
		this.currentMenu = this.mainMenu;
		this.display.setCurrent(this);
		this.playMusic(19);
	}

	/**
	 * The flag ends the run loop after its current pass while the MIDlet shuts down.
	 */
	public void quitGame() {
		this.quitting = true;
		this.midlet.destroyApp(false);
	}

	/**
	 * Runs the whole life of the game: load, logo wait, splash wait, menu build, then the state
	 * loop until quitGame.
	 */
	public void run() {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}

		// The logo is released before loading, so from here state 0 paints only the loading bar.
		this.logoImage = null;
		System.gc();
		long startTime = System.currentTimeMillis();
		this.initGame();

		// Waits up to 5 seconds while the state stays 0; a key press after loading finishes
		// switches to state 5 and ends the wait early.
		while (System.currentTimeMillis() - startTime < 5L * 1000L && this.screenState == 0) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}

		this.logoImage = null;
		System.gc();
		this.splashImage = loadImage("/mrg.png");
		// Entered with a timer of 0, so the first pass of the main loop switches straight to the
		// high-score scroll.
		this.setState(5, 0);
		this.playMusic(19);
		this.repaint();
		this.serviceRepaints();
		startTime = System.currentTimeMillis();

		// Up to 4 seconds, ended early when a key press leaves state 5.
		while (System.currentTimeMillis() - startTime < 4L * 1000L && this.screenState == 5) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}

		this.splashImage = null;
		System.gc();
		// Menus exist only from here on; showMenu needs them.
		this.buildMenus();

		while (!this.quitting) {
			if (!this.hidden) {
				switch (this.screenState) {
				case 0:
					Thread.yield();
					break;
				case 1:
					// At game over, remaining messages play out first; the high-score check runs
					// once the queue is empty.
					if (this.world.isGameOver && this.messages[0] == null) {
						this.checkHighScore();
						break;
					} else {
						if (this.world.isPlaying) {
							this.world.tick();
						} else {
							// While charging, the plunger sinks one pixel per pass, and the ball
							// below is kept on top of it.
							if (!this.world.isGameOver && this.launchCharging && this.plungerY < 275) {
								++this.plungerY;
							}

							// The ball sits 2.5 px above the plunger: at plungerY 265 that is 265
							// * 1024 - 2560 = 268800, or 262.5 px.
							this.world.ballY = (this.plungerY << 10) - 2560;
							// + binds tighter than <<, so this is (plungerX + 4) << 10: x = 96 px
							// with plungerX at 92.
							this.world.ballX = this.plungerX + 4 << 10;
						}

						this.processActions();
						this.updateMessages();
						++this.frameSkipCounter;
						// With repaintInterval 4 the world ticks four times per drawn frame, and
						// only the drawing passes sleep 40 ms.
						if (this.frameSkipCounter >= this.repaintInterval) {
							this.frameSkipCounter = 0;
							this.repaint();
							this.serviceRepaints();
							try {
								Thread.sleep(40L);
							} catch (Exception e) {
							}
						}

						++frameCount;
					}

					Thread.yield();
					break;
				case 2:
					this.repaint();
					this.serviceRepaints();
					try {
						Thread.sleep(40L);
					} catch (Exception e) {
					}
					Thread.yield();
					break;
				// After the timer runs out, both states go to the high-score scroll.
				case 3:
				case 11:
					if (this.stateTimer <= 0) {
						this.setState(12, this.scrollRange);
					}

					this.repaint();
					this.serviceRepaints();
					try {
						Thread.sleep(40L);
					} catch (Exception e) {
					}
					Thread.yield();
					break;
				case 5:
					if (this.stateTimer <= 0) {
						this.setState(12, this.scrollRange);
					}

					Thread.yield();
					break;
				// After scrollRange passes, the demo runs for scrollRange << 2 passes: 512 at the
				// default 128.
				case 12:
					if (this.stateTimer <= 0) {
						this.setState(13, this.scrollRange << 2);
					}

					this.repaint();
					this.serviceRepaints();
					try {
						Thread.sleep(40L);
					} catch (Exception e) {
					}
					Thread.yield();
					break;
				case 13:
					if (this.stateTimer <= 0) {
						this.setState(12, this.scrollRange);
					}

					// The demo ticks the world twice per pass and relaunches at full power 100
					// whenever no ball is in play.
					if (this.world.isPlaying) {
						this.world.tick();
						this.world.tick();
					} else {
						this.world.startGame(100);
					}

					// The autopilot queues flipper actions that processActions applies in the same
					// pass.
					this.checkBumperHits();
					this.processActions();
					this.updateMessages();
					++frameCount;
					++this.frameSkipCounter;
					if (this.frameSkipCounter >= this.repaintInterval) {
						this.frameSkipCounter = 0;
						this.repaint();
						this.serviceRepaints();
						try {
							Thread.sleep(40L);
						} catch (Exception e) {
						}
					}

					Thread.yield();
					break;
				case 20:
					this.repaint();
					this.serviceRepaints();
					try {
						Thread.sleep(40L);
					} catch (Exception e) {
					}
					Thread.yield();
					break;
				default:
					Thread.yield();
				}

				// Runs on every visible pass in every state; states that never check it just let
				// it go negative.
				--this.stateTimer;
				continue;
			}

			// While hidden, only yields, so the game stays paused until showNotify.
			Thread.yield();
		}

	}

	public void showNotify() {
		this.hidden = false;
	}

	/**
	 * Hiding the canvas also shows the current menu, so the player returns to a menu and not
	 * straight into play.
	 */
	public void hideNotify() {
		this.hidden = true;
		this.showMenu();
	}

	/**
	 * Demo autopilot: presses a flipper while hitsSlope reports the ball in a zone listed for that
	 * side in flipperZones. It releases the flipper once no hit has been seen for more than 4
	 * frames.
	 */
	public void checkBumperHits() {
		for (int i = 0; i < this.world.flipperZones[0].length; ++i) {
			int zone = this.world.flipperZones[0][i];
			// Tests the ball's fixed-point position against this zone's collision shape.
			if (this.world.hitsSlope(this.world.collisionZones[0][zone], this.world.ballX, this.world.ballY)) {
				this.lastLeftHit = frameCount;
				this.queueAction(ACTION_PRESS | ACTION_LEFT);
			}
		}

		// A press is held until more than 4 frames pass without a hit: a hit at frame 100 is
		// released at frame 105. While lastLeftHit is -1 the condition holds, so a release is
		// queued on every pass.
		if (this.lastLeftHit + 4 < frameCount) {
			this.lastLeftHit = -1;
			this.queueAction(ACTION_RELEASE | ACTION_LEFT);
		}

		for (int i = 0; i < this.world.flipperZones[1].length; ++i) {
			int zone = this.world.flipperZones[1][i];
			if (this.world.hitsSlope(this.world.collisionZones[1][zone], this.world.ballX, this.world.ballY)) {
				this.lastRightHit = frameCount;
				this.queueAction(ACTION_PRESS | ACTION_RIGHT);
			}
		}

		if (this.lastRightHit + 4 < frameCount) {
			this.lastRightHit = -1;
			this.queueAction(ACTION_RELEASE | ACTION_RIGHT);
		}

	}

	/**
	 * Runs on the UI thread and only queues actions or changes state, apart from the bonus
	 * sequence, which adds score directly.
	 */
	public void keyPressed(int keyCode) {
		// During loading, key 4 turns sound off, and once loading is done any key moves on to the
		// splash.
		if (this.screenState <= 0) {
			if (keyCode == Canvas.KEY_NUM4) {
				soundOn = false;
			}

			if (this.loadProgress == 100) {
				this.setState(5, 0);
				this.playMusic(19);
			}
		} else if (this.screenState == 5) {
			this.setState(12, this.scrollRange);
		} else {
			int i;
			if (this.screenState == 1) {
				if (this.world.isPlaying) {
					// Shifts the history so that index 4 holds the oldest of the last five keys.
					for (i = 4; i > 0; --i) {
						this.keyHistory[i] = this.keyHistory[i - 1];
					}

					this.keyHistory[0] = keyCode;
					// Key sequence 7-2-6-7-3 awards bonus points
					if (this.keyHistory[4] == Canvas.KEY_NUM7 && this.keyHistory[3] == Canvas.KEY_NUM2 && this.keyHistory[2] == Canvas.KEY_NUM6
							&& this.keyHistory[1] == Canvas.KEY_NUM7 && this.keyHistory[0] == Canvas.KEY_NUM3)
					{
						this.showMessage("+" + this.world.addScore(10000));
					}

					// Left soft key or 1 raises the left flipper, right soft key or 3 the right
					// one, and 2 raises both.
					if (keyCode != this.keyLeftSoft && keyCode != Canvas.KEY_NUM1) {
						if (keyCode != this.keyRightSoft && keyCode != Canvas.KEY_NUM3) {
							if (keyCode == Canvas.KEY_NUM2) {
								this.queueAction(ACTION_PRESS | ACTION_LEFT);
								this.queueAction(ACTION_PRESS | ACTION_RIGHT);
							} else if (keyCode == this.keyUp) {
								this.queueAction(ACTION_TILT | ACTION_RELEASE);
							} else if (keyCode == this.keyLeft) {
								this.queueAction(ACTION_TILT | ACTION_LEFT);
							} else if (keyCode == this.keyRight) {
								this.queueAction(ACTION_TILT | ACTION_RIGHT);
							} else if (keyCode == Canvas.KEY_NUM0) {
								this.showMenu();
							}
						} else {
							this.queueAction(ACTION_PRESS | ACTION_RIGHT);
						}
					} else {
						this.queueAction(ACTION_PRESS | ACTION_LEFT);
					}
				} else if (keyCode == this.keyUp || keyCode == this.keyDown || keyCode == this.keyLeft
						|| keyCode == this.keyRight || keyCode == this.keyFire || keyCode == Canvas.KEY_NUM5
						|| keyCode == this.keyLeftSoft || keyCode == this.keyRightSoft)
				{
					this.queueAction(ACTION_PRESS | ACTION_SHOOT);
				} else if (keyCode == Canvas.KEY_NUM0) {
					this.showMenu();
				}
			} else if (this.screenState > 10 && this.screenState < 20) {
				if (keyCode != this.keyLeftSoft && keyCode != Canvas.KEY_NUM1) {
					if (keyCode == this.keyRightSoft || keyCode == Canvas.KEY_NUM3) {
						this.showMenu();
					}
				} else {
					this.startNewGame();
				}
			} else if (this.screenState == 20) {
				if (keyCode != this.keyLeftSoft && keyCode != this.keyUp) {
					if (keyCode != this.keyRightSoft && keyCode != this.keyDown) {
						if (keyCode == Canvas.KEY_NUM5 || keyCode == this.keyRight || keyCode == this.keyFire) {
							// Select, 5 or right moves to the next initial; moving past the third
							// saves the entry.
							++this.initialsIndex;
							if (this.initialsIndex > 2) {
								this.addHighScore(new String(this.initials));
							}
						} else if (keyCode == this.keyLeft && this.initialsIndex > 0) {
							--this.initialsIndex;
						}
					} else {
						// Right soft key or down steps forward with wrap-around: index 51 gives 51
						// % 51 + 1 = 1, the first character, and an unknown character (index 0)
						// also gives 1.
						this.initials[this.initialsIndex] = alphabetChar(alphabetIndex(this.initials[this.initialsIndex])
								% alphabetSize + 1);
					}
				} else {
					// Left soft key or up steps back with wrap-around: index 1 gives (1 - 2 + 51)
					// % 51 + 1 = 51, the last character.
					this.initials[this.initialsIndex] = alphabetChar((alphabetIndex(this.initials[this.initialsIndex])
							- 1 - 1 + alphabetSize) % alphabetSize + 1);
				}
			}
		}

	}

	/**
	 * Only acts during play: it lowers flippers when not charging, and while charging it fires on
	 * release of any launch key.
	 */
	public void keyReleased(int keyCode) {
		if (this.screenState == 1) {
			if (!this.launchCharging) {
				if (keyCode != this.keyLeftSoft && keyCode != Canvas.KEY_NUM1) {
					if (keyCode != this.keyRightSoft && keyCode != Canvas.KEY_NUM3) {
						if (keyCode == Canvas.KEY_NUM2) {
							this.queueAction(ACTION_RELEASE | ACTION_LEFT);
							this.queueAction(ACTION_RELEASE | ACTION_RIGHT);
						}
					} else {
						this.queueAction(ACTION_RELEASE | ACTION_RIGHT);
					}
				} else {
					this.queueAction(ACTION_RELEASE | ACTION_LEFT);
				}
			} else if (keyCode == this.keyUp || keyCode == this.keyFire || keyCode == this.keyLeft
					|| keyCode == this.keyRight || keyCode == this.keyDown || keyCode == Canvas.KEY_NUM5
					|| keyCode == this.keyLeftSoft || keyCode == this.keyRightSoft)
			{
				this.queueAction(ACTION_RELEASE | ACTION_SHOOT);
			}
		}

	}

	/**
	 * Keeps at most 15 actions between passes; any further ones are dropped until processActions
	 * empties the queue.
	 */
	public synchronized void queueAction(int action) {
		if (this.pendingActionCount < 15) {
			this.pendingActions[this.pendingActionCount++] = action;
		}

	}

	/**
	 * Applies the queued actions in order on the game thread, then empties the queue; while the
	 * world is tilt-locked all input is thrown away.
	 */
	public synchronized void processActions() {
		if (this.world.tiltLocked) {
			this.pendingActionCount = 0;
		} else {
			for (int i = 0; i < this.pendingActionCount; ++i) {
				int action = this.pendingActions[i];
				int j;
				// Each action handles one direction, checked in the order left, right, shoot.
				if ((action & ACTION_PRESS) != 0) {
					if ((action & ACTION_LEFT) != 0) {
						this.world.raiseFlippers(0);

						for (j = 0; j < this.world.flipperZones[0].length; ++j) {
							// The lamps of this flipper's zones light while it is held.
							this.lamps[this.world.flipperZones[0][j]].setActive(true);
						}
					} else if ((action & ACTION_RIGHT) != 0) {
						this.world.raiseFlippers(1);

						for (j = 0; j < this.world.flipperZones[1].length; ++j) {
							this.lamps[this.world.flipperZones[1][j]].setActive(true);
						}
					} else if ((action & ACTION_SHOOT) != 0) {
						// The first shoot press only dismisses the overlay and shows the ball; the
						// next press starts charging.
						if (this.tutorialActive) {
							this.tutorialActive = false;
							this.ballSprite.setActive(true);
						} else if (!this.world.isPlaying && !this.world.isGameOver) {
							this.launchRequested = true;
							this.launchCharging = true;
						}
					}
				} else if ((action & ACTION_RELEASE) != 0) {
					if ((action & ACTION_LEFT) != 0) {
						this.world.lowerFlippers(0);

						for (j = 0; j < this.world.flipperZones[0].length; ++j) {
							this.lamps[this.world.flipperZones[0][j]].setActive(false);
						}
					} else if ((action & ACTION_RIGHT) != 0) {
						this.world.lowerFlippers(1);

						for (j = 0; j < this.world.flipperZones[1].length; ++j) {
							this.lamps[this.world.flipperZones[1][j]].setActive(false);
						}
					} else if ((action & ACTION_SHOOT) != 0) {
						if (this.launchCharging) {
							this.launchCharging = false;
							// Launch power grows with the pull: plungerY 265 gives 100 - 40 = 60,
							// 270 gives 80, and the maximum 275 gives 100.
							int power = 100 - (275 - this.plungerY) * 4;
							this.plungerY = 265;
							this.world.ballY = (this.plungerY << 10) - 2560;
							this.world.startGame(power);
							// Set again so the overlay returns once the ball is lost, since paint
							// shows it only when no ball is in play.
							this.tutorialActive = true;
						}
					}
				}

				// The tilt bit is checked separately: code 33 also carries RELEASE but no
				// direction, so the release branch above does nothing, and handleNudge gets the
				// whole code.
				if ((action & ACTION_TILT) != 0) {
					this.world.handleNudge(action);
				}
			}

			this.pendingActionCount = 0;
		}
	}

	public void handleExtraAction(int action) {
	}

	/**
	 * Repaints synchronously, so the bar updates during a long load on the same thread.
	 */
	public void showLoadProgress(int progress) {
		this.loadProgress = progress;
		this.repaint();
		this.serviceRepaints();
		System.gc();
	}

	/**
	 * Draws the current state; states 1 and 13 share the table view, and states 2 and 12 share the
	 * score list.
	 */
	public void paint(Graphics graphics) {
		int extent;
		int offsetY;
		int offsetX;
		int value;
		switch (this.screenState) {
		case 0:
			if (this.logoImage != null) {
				graphics.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			if (this.loadProgress >= 0) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, this.getHeight() - 10, this.getWidth(), 10);
				graphics.setColor(0);
				graphics.fillRect(1, this.getHeight() - 9, this.getWidth() - 2, 8);
				graphics.setColor(0xfec03d);
				// Filled width scales with progress: at width 128 and 50 percent, 50 * 124 / 100 =
				// 62 px.
				graphics.fillRect(2, this.getHeight() - 8, this.loadProgress * (this.getWidth() - 4) / 100, 6);
			}
			break;
		case 1:
		case 13:
			if (this.world.isPlaying) {
				if (!this.ballSprite.isActive()) {
					this.ballSprite.setActive(true);
				}

				// Centres a 100-pixel-wide sprite area horizontally: 14 px at width 128.
				offsetX = this.viewWidth - 100 >> 1;
				// The ball's height on the table in pixels.
				value = this.world.ballY >> 10;
				switch (this.cameraMode) {
				case 1:
					// Mode 1 holds the top view until y 40, then scrolls at half speed to -30 at y
					// 100. Below y 140 it jumps to -140, holds until y 180, then scrolls to -170
					// at y 240. For example y 70 gives -15 and y 200 gives -150.
					if (value < 140) {
						if (value < 40) {
							offsetY = 0;
						} else if (value > 100) {
							offsetY = -30;
						} else {
							offsetY = 40 - value >> 1;
						}
					} else if (value < 180) {
						offsetY = -140;
					} else if (value > 240) {
						offsetY = -170;
					} else {
						offsetY = (180 - value >> 1) - 140;
					}
					break;
				case 2:
					// Mode 2 picks the starting half from the ball once, then switches with
					// hysteresis: to the lower half past y 150 and back to the upper half below y
					// 130.
					if (this.cameraSide == -1) {
						this.cameraSide = value / 140;
					}

					if (this.cameraSide == 0 && value > 160 - 10) {
						this.cameraSide = 1;
					} else if (this.cameraSide == 1 && value < 140 - 10) {
						this.cameraSide = 0;
					}

					if (this.cameraSide == 0) {
						if (value < 40) {
							offsetY = 0;
						} else if (value > 110) {
							offsetY = -50;
						} else {
							// Linear from 0 at y 40 to -50 at y 110: y 75 gives 35 * -50 / 70 =
							// -25.
							offsetY = (value - 40) * -50 / 70;
						}
					} else if (value < 140 + 30) {
						offsetY = -120;
					} else if (value > 280 - 40) {
						offsetY = -(120 + 50);
					} else {
						offsetY = (value - 140 - 30) * -50 / 70 - 120;
					}
					break;
				default:
					// Centres the ball vertically, clamped so the view never leaves the 280-pixel
					// table.
					offsetY = Math.min(0, Math.max(this.viewHeight - 280, (this.viewHeight >> 1) - (this.world.ballY
							>> 10)));
				}
			} else if (this.tutorialActive && !this.world.isGameOver) {
				if (this.ballSprite.isActive()) {
					this.ballSprite.setActive(false);
				}

				// Before launch the camera pans on a loop of 10000 ticks of 4 ms at blinkPeriod
				// 10: hold at the top, glide to the middle, hold, glide to the bottom, hold, then
				// back the same way.
				value = (int) (System.currentTimeMillis() / 4L % (8 * 125 * this.blinkPeriod));
				// Negative when the view is shorter than the table, so offsets run from 0 to
				// extent.
				extent = this.viewHeight - 280;
				offsetX = this.viewWidth - 100 >> 1;
				switch (value / (125 * this.blinkPeriod)) {
				case 0:
					offsetY = 0;
					break;
				case 1:
					offsetY = (extent >> 1) * (value - 125 * this.blinkPeriod) / (125 * this.blinkPeriod);
					break;
				case 2:
					offsetY = extent >> 1;
					break;
				case 3:
					offsetY = (extent >> 1) + (extent >> 1) * (value - 375 * this.blinkPeriod) / (125 * this.blinkPeriod);
					break;
				case 4:
					offsetY = extent;
					break;
				case 5:
					offsetY = (extent >> 1) + (extent >> 1) * (2 * 375 * this.blinkPeriod - value) / (125 * this.blinkPeriod);
					break;
				case 6:
					offsetY = extent >> 1;
					break;
				case 7:
					offsetY = (extent >> 1) * (4 * 250 * this.blinkPeriod - value) / (125 * this.blinkPeriod);
					break;
				default:
					offsetY = 0;
				}
			} else {
				if (this.world.isGameOver) {
					this.ballSprite.setActive(false);
				}

				offsetX = this.viewWidth - 100 >> 1;
				// With no ball in play and no overlay, the view rests at the bottom of the table.
				offsetY = this.viewHeight - 280;
			}

			if (this.world.getTiltTimer() > 0) {
				// Shake amplitude falls as the tilt timer runs down: a timer of 10 gives 3, so
				// randomRange(-3, 4) adds -3..3 to each axis.
				value = (this.world.getTiltTimer() >> 2) + 1;
				offsetX += randomRange(-value, value + 1);
				offsetY += randomRange(-value, value + 1);
			}

			// Backgrounds scroll in proportion to the table so both reach their bottoms together:
			// with viewHeight 112 and offsetY -168, -168 * 48 / 168 = -48.
			value = offsetY * (this.backgroundImages[0].getHeight() - this.viewHeight) / (280 - this.viewHeight);
			graphics.drawImage(this.backgroundImages[0], 0, value + this.topMargin, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.backgroundImages[1], this.getWidth(), value + this.topMargin, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(this.world.tableImage, this.viewWidth - this.world.tableImage.getWidth() >> 1, offsetY
					+ this.topMargin, Graphics.TOP | Graphics.LEFT);
			// Converts fixed point to pixels and shifts the ball sprite 2 px up and left of the ball
			// point.
			this.ballSprite.setPosition(this.world.ballX - 2048 >> 10, this.world.ballY - 2048 >> 10);
			this.plunger.setPosition(this.plungerX, this.plungerY);
			this.drawSprites(graphics, offsetX, offsetY + this.topMargin);
			fillScoreBar(graphics, 0, 0);
			// Top line priority: TILT, then the head message, then text that alternates every 80
			// frames between the ball count (or DEMO) and the score.
			if (this.world.tiltLocked) {
				drawCenteredText(graphics, "TILT!");
			} else if (this.messageCount > 0) {
				drawCenteredText(graphics, this.messages[0]);
			} else {
				switch (frameCount % 160 / 80) {
				case 0:
					if (this.screenState == 1) {
						drawCenteredText(graphics, this.world.lives + " " + (this.world.lives == 1 ? "BALL" : "BALLS"));
					} else {
						drawCenteredText(graphics, "DEMO");
					}
					break;
				case 1:
					drawCenteredText(graphics, this.world.score + "");
				}
			}

			// The clip is reset before the overlays, because the overlay code below narrows it
			// many times.
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			if (this.screenState == 13) {
				this.drawSoftKeys(graphics);
			} else if (this.tutorialActive && !this.world.isPlaying && !this.world.isGameOver) {
				// Dims the area with black at alpha 0xa0 through DirectGraphics, since plain
				// Graphics has no alpha.
				DirectUtils.getDirectGraphics(graphics).setARGBColor(0xa0000000);
				graphics.fillRect(3, 43, 121, 81);
				graphics.setColor(0);
				graphics.drawRect(3, 43, 121, 81);
				graphics.setFont(this.smallFont);
				graphics.setColor(0xffffff);
				graphics.drawString("Press 0 for menu", 64, 48, Graphics.TOP | Graphics.HCENTER);
				// Half the widest label plus 6 gives the label centre on the left; the right
				// labels mirror it around x 128.
				value = 6
						+ (Math.max(
							Math.max(this.smallFont.stringWidth("Left"), this.smallFont.stringWidth("flipper")),
								Math.max(this.smallFont.stringWidth("Right"),
										this.smallFont.stringWidth("flipper"))) >> 1);
				graphics.drawString("Left", value, 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("flipper", value, 102, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("Right", 128 - value, 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("flipper", 128 - value, 102, Graphics.TOP | Graphics.HCENTER);
				// Each clip window shows only a 13 x 8 part of the arrow strip; the strip is drawn
				// at a different x to choose which part shows.
				graphics.setClip(value - 6 - 1, 114, 13, 8);
				graphics.drawImage(this.tutorialArrow, value - 6 - 1, 114, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(128 - value - 6 - 1, 114, 13, 8);
				graphics.drawImage(this.tutorialArrow, 128 - value - 6 - 1, 114, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(57, 94, 13, 8);
				graphics.drawImage(this.tutorialArrow, 57, 94, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				// The middle text swaps every second between the two messages.
				if (System.currentTimeMillis() % 2000L < 1000L) {
					graphics.drawString("Push", 64, 72, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("to shoot", 64, 82, Graphics.TOP | Graphics.HCENTER);
				} else {
					extent = Math.max(this.smallFont.stringWidth("Hit the"), this.smallFont.stringWidth("table"));
					graphics.setColor(0xff0000);
					graphics.drawString("Hit the", 64, 72, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("table", 64, 82, Graphics.TOP | Graphics.HCENTER);
					graphics.setClip(57, 60, 13, 8);
					graphics.drawImage(this.tutorialArrow, 36, 60, Graphics.TOP | Graphics.LEFT);
					// The side arrows are placed just outside the measured width of the wider
					// label.
					graphics.setClip(64 - (extent >> 1) - 10 - 1, 74, 8, 13);
					graphics.drawImage(this.tutorialArrow,
							64 - (extent >> 1) - 10 - 13 - 1, 74, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(64 - (extent >> 1) + extent + 1, 74, 8, 13);
					graphics.drawImage(this.tutorialArrow,
							64 - (extent >> 1) + extent + 1 - 34, 74, Graphics.TOP | Graphics.LEFT);
				}

				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			}
			break;
		case 2:
		case 12:
			// The table holds ten entries of two lines each plus a 2-pixel gap, and it scrolls as
			// stateTimer counts down from scrollRange.
			int fontHeight = getFontHeight();
			extent = 10;
			int listHeight = extent * (fontHeight + getFontHeight() + 2) - 4;
			int visibleHeight = 128;
			int scrollSpan = listHeight - visibleHeight + getFontHeight() + 4 + this.lineSpacing + 1;
			int shift = 1;

			int margin;
			// Halves the span until a non-negative hold margin fits: for a span of 300 and range
			// 128, shift 1 gives (128 - 150) >> 1 = -11, and shift 2 gives (128 - 75) >> 1 = 26.
			do {
				margin = this.scrollRange - (scrollSpan >> shift) >> 1;
				++shift;
			} while (margin < 0);

			int rowY;
			// Holds at the top for the first margin passes, scrolls linearly over the middle
			// passes, then holds at the bottom for the last margin passes.
			if (this.stateTimer > this.scrollRange - margin) {
				rowY = getFontHeight() + 2;
			} else if (this.stateTimer < margin) {
				rowY = getFontHeight() + 2 - scrollSpan;
			} else {
				rowY = getFontHeight() + 2 - (this.scrollRange - margin - this.stateTimer) * scrollSpan
						/ (this.scrollRange - margin - margin);
			}

			// Bands are one pixel shorter than the font, so they overlap and leave no gaps.
			for (value = 0; value < this.getHeight(); value += getFontHeight() - 1) {
				fillScoreBar(graphics, 0, value);
			}

			drawCenteredTextAt(graphics, "HIGH SCORES", 0);
			// Rows scroll under the fixed title.
			graphics.setClip(0, getFontHeight() + 2, this.getWidth(), this.getHeight());

			for (value = 0; value < 10; ++value) {
				drawText(graphics, 1 + value + ".", 12, rowY, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, normalizeCase(this.highScoreNames[value]), 34, rowY, Graphics.TOP | Graphics.LEFT);
				rowY += getFontHeight();
				drawText(graphics, "" + this.highScores[value], 112, rowY, Graphics.TOP | Graphics.RIGHT);
				rowY += getFontHeight();
				rowY += 2;
			}

			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			this.drawSoftKeys(graphics);
			break;
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		default:
			break;
		case 5:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (this.splashImage != null) {
				// The splash is centred on a white background.
				graphics.drawImage(this.splashImage, this.getWidth() - this.splashImage.getWidth() >> 1, this.getHeight()
						- this.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 11:
			graphics.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.drawSoftKeys(graphics);
			break;
		// Entry screen: fixed text, then three initials in 12-pixel columns, with the one being
		// edited blinking every 512 ms.
		case 20:
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			drawText(graphics, "HIGH SCORE!", this.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, "", this.getWidth() >> 1, 18, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, "PLEASE", this.getWidth() >> 1, 40, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, "ENTER YOUR", this.getWidth() >> 1, 58, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, "INITIALS", this.getWidth() >> 1, 76, Graphics.TOP | Graphics.HCENTER);
			// Left edge of the three centred columns: 46 at width 128.
			extent = this.getWidth() - 36 >> 1;

			for (value = 0; value < 3; ++value) {
				// The selected initial blinks
				if (this.initialsIndex != value || (System.currentTimeMillis() & 1023L) < 512L) {
					// Indents each character by about half the spare width, rounded down to an
					// even number: a glyph 8 px wide gets (12 - 8) / 4 * 2 = 2.
					offsetX = extent + (12 - stringWidth("" + this.initials[value])) / 4 * 2;
					drawTextAt(graphics, "" + this.initials[value], offsetX, 76 + 30);
				}

				extent += 12;
			}
		}

	}

	/**
	 * Sprites marked on are drawn every frame; blinking ones are drawn in 8 of every 16 frames.
	 */
	public void drawSprites(Graphics graphics, int offsetX, int offsetY) {
		for (int i = 0; i < this.sprites.size(); ++i) {
			ImageSprite sprite = (ImageSprite) this.sprites.elementAt(i);
			if (sprite.getState() == AnimatedEntity.STATE_ON || sprite.getState() == AnimatedEntity.STATE_BLINK && (frameCount & 15) < 8) {
				graphics.drawImage(sprite.getImage(), sprite.getX() + offsetX, sprite.getY() + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Upper-cases the text and appends it with the given lifetime in passes; if it is too wide and
	 * has a space, it recurses on the parts split at the first space.
	 */
	public void queueMessage(String text, int duration) {
		// Holds at most 15 entries, so slot 15 stays null for the left shift in updateMessages.
		if (this.messageCount < this.messages.length - 1) {
			text = normalizeCase(text);
			// Messages too wide for the screen are split at the first space
			if (scoreFont.stringWidth(text) > this.getWidth() && text.indexOf(' ') >= 0) {
				// Each part gets the full duration: a message too wide for the screen, such as
				// "EXTRA BALL", queues "EXTRA" and then "BALL".
				this.queueMessage(text.substring(0, text.indexOf(' ')), duration);
				this.queueMessage(text.substring(text.indexOf(' ') + 1), duration);
			} else {
				this.messages[this.messageCount] = text;
				this.messageTimers[this.messageCount] = duration;
				++this.messageCount;
			}
		}

	}

	public void showMessage(String text) {
		this.queueMessage(text, 64);
	}

	/**
	 * Only the head message ages; when its timer runs out, every entry shifts left one slot and
	 * the next message becomes the head.
	 */
	public void updateMessages() {
		if (this.messages[0] != null) {
			--this.messageTimers[0];
			if (this.messageTimers[0] <= 0) {
				for (int i = 0; i < this.messageCount; ++i) {
					this.messages[i] = this.messages[i + 1];
					this.messageTimers[i] = this.messageTimers[i + 1];
				}

				--this.messageCount;
			}

		}
	}

	/**
	 * The thread is static, so only one game thread ever starts, even if this is called again.
	 */
	public void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}

	}

	/**
	 * Discards skip bytes, then reads length bytes, across short reads. Any failure, a file too
	 * short among them, prints the name and returns null.
	 */
	public static byte[] loadResource(String name, int skip, int length) {
		try {
			byte[] data = new byte[length];
			DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
			stream.readFully(new byte[skip]);
			stream.readFully(data);
			stream.close();
			return data;
		} catch (Exception e) {
			System.out.println("FILE: " + name);
			return null;
		}
	}

	/**
	 * Draws the Start and Menu labels in rounded boxes, both sized to the wider label plus 10.
	 */
	public void drawSoftKeys(Graphics graphics) {
		graphics.setFont(this.smallFont);
		int width = Math.max(this.smallFont.stringWidth("Start"), this.smallFont.stringWidth("Menu")) + 10;
		int height = this.lineSpacing + 1;
		graphics.setColor(0);
		graphics.fillRoundRect(1, this.getHeight() - height - 1, width, height, 3, 3);
		graphics.fillRoundRect(this.getWidth() - width - 1, this.getHeight() - height - 1, width, height, 3, 3);
		graphics.setColor(0xffffff);
		graphics.drawString("Start", 1 + (width >> 1), this.getHeight() - height, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("Menu", this.getWidth() - 1 - (width >> 1), this.getHeight() - height, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Returns a 1 x 1 image on failure, so callers never get null.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("IMAGE: " + path);
			return Image.createImage(1, 1);
		}
	}

	/**
	 * Cuts count tiles of width x height from a row of the source, moving right by width each
	 * time. Each tile starts as a transparent image (ARGB 0) and the source is drawn shifted by
	 * -x, -y; the ball is the 6 x 6 tile at x 48.
	 */
	public static Image[] splitImages(Image source, int count, int x, int y, int width, int height) {
		Image[] frames = new Image[count];

		for (int i = 0; i < count; ++i) {
			frames[i] = DirectUtils.createImage(width, height, 0);
			frames[i].getGraphics().drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
			x += width;
		}

		return frames;
	}

	/**
	 * Returns a value from min up to max - 1, so callers pass max + 1 for an inclusive bound.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min) + min;
	}

	// Square root in 8-bit fixed point by Newton iteration
	public static int fixedSqrt(int value) {
		// Stops when two successive guesses differ by less than 256, one unit in this format, so
		// the result is close but not always exact.
		int tolerance = 256;
		int guess = value;

		while (true) {
			// Keeps the division valid for input 0: guess 1 gives next 0, which is within
			// tolerance, so the result is 0.
			if (guess == 0) {
				guess = 1;
			}

			// Newton's step for the root of value << 8. For 1024 (4.0): 1024 gives 640, then 640
			// gives 524, which is within tolerance, so 524 is returned against an exact 512 (2.0).
			int next = guess + (value << 8) / guess >> 1;
			if (guess - next < tolerance && next - guess < tolerance) {
				return next;
			}

			guess = next;
		}
	}

	/**
	 * Builds both menu lists and both text screens with this canvas as their listener;
	 * commandAction matches the entries by their labels.
	 */
	public void buildMenus() {
		this.mainMenu = new List("Menu", List.IMPLICIT);
		this.mainMenu.append(this.startLabel, null);
		this.mainMenu.append(this.scoresLabel, null);
		// The sound entry shows its current state; commandAction rewrites it when it is toggled.
		this.mainMenu.append(this.soundLabel + (soundOn ? "on" : "off"), null);
		this.mainMenu.append(this.instructionsLabel, null);
		this.mainMenu.append(this.aboutLabel, null);
		this.mainMenu.append(this.exitLabel, null);
		this.mainMenu.addCommand(this.backCommand);
		this.mainMenu.setCommandListener(this);
		this.pauseMenu = new List("Menu", List.IMPLICIT);
		this.pauseMenu.append(this.restartLabel, null);
		this.pauseMenu.append(this.soundLabel + (soundOn ? "on" : "off"), null);
		this.pauseMenu.append(this.instructionsLabel, null);
		this.pauseMenu.append(this.aboutLabel, null);
		this.pauseMenu.append(this.exitLabel, null);
		this.pauseMenu.addCommand(this.continueCommand);
		this.pauseMenu.setCommandListener(this);
		this.currentMenu = this.mainMenu;
		this.helpScreen = new TextViewer(this.instructionsLabel);
		this.helpScreen
				.setText("Your primary mission is to pick up clients and take them to their destinations. Activate \"IN\" to activate the yellow taxi stand light. Pick up clients from the active taxi stand by entering the curve from below. Take the client to the destination indicated by a green light.\n \nRamp scores are indicated by arrows. Light up \"CAR\" to activate the left ramp light. Ramp score is increased with every successful ramp run when the left ramp light is lit. The right ramp doesn't need to be activated first.\n \n\"NITE\" activates Nightshift mode, during which all scores are doubled.\n \n\"SPACE\" increases the multiplier. Active letters can be rotated with flippers. If you manage to light up the blinking light after shooting, a skill shot bonus is awarded.\n \n\"GAS\" and bumpers increase the score.\n \nExtra balls are awarded when the score is high enough, the first one at 100,000 points.\n \nDrive carefully...\n \nControls during the game:\nFlippers: Softkeys or 1, 2 and 3\nShoot: 5 or D-Pad Up\nPush the table: Up, left and right\nMenu: 0\n \nControls during the start loop:\nStart game: Left softkey\nMenu: Right softkey\n");
		this.helpScreen.addCommand(this.backCommand);
		this.helpScreen.setCommandListener(this);
		this.aboutScreen = new TextViewer("About");
		this.aboutScreen
				.setText("Copyright Bluefin Studios 2003. All rights reserved. This game is protected by copyright and is proprietary to Bluefin Studios. Any copying, modification, distribution or public display of this game without the written consent of Bluefin Studios is strictly prohibited.\n");
		this.aboutScreen.addCommand(this.backCommand);
		this.aboutScreen.setCommandListener(this);
	}

	public void startMusic(int track) {
		this.playMusic(track);
	}

	public void playMusic(int track) {
		// Music is muted during the demo, and also during play while the table is tilt-locked.
		if (this.screenState != 13 && (!this.world.tiltLocked || this.screenState != 1)) {
			SoundManager.play(track);
		}

	}

	/**
	 * Needs buildMenus to have run, since currentMenu is set there.
	 */
	public void showMenu() {
		this.display.setCurrent(this.currentMenu);
	}

	public static void idleStep() {
	}

	/**
	 * Menu choices are matched by label text, so labels must stay distinct; the sound and vibra
	 * entries are matched by prefix because their text ends in on or off.
	 */
	public void commandAction(Command command, Displayable displayable) {
		int index;
		if (displayable == this) {
			this.quitGame();
		} else {
			String label;
			if (displayable == this.currentMenu) {
				if (command == List.SELECT_COMMAND) {
					index = this.currentMenu.getSelectedIndex();
					label = this.currentMenu.getString(index);
					if (label.equals(this.startLabel)) {
						this.startNewGame();
					} else if (label.equals(this.scoresLabel)) {
						this.setState(12, this.scrollRange);
						this.display.setCurrent(this);
					} else if (label.equals(this.instructionsLabel)) {
						System.gc();
						this.display.setCurrent(this.helpScreen);
					} else if (label.equals(this.aboutLabel)) {
						this.display.setCurrent(this.aboutScreen);
					} else if (label.equals(this.exitLabel)) {
						this.quitGame();
					} else if (label.equals(this.restartLabel)) {
						// Restart leaves the game for the high-score scroll with the main menu; it
						// does not start a new game.
						this.showMainMenu();
					} else if (label.startsWith(this.soundLabel)) {
						soundOn = !soundOn;
						this.saveOptions();
						SoundManager.stopAll();

						// Rewrites the entries that start with the sound label, checking only
						// indices present in both lists.
						for (index = 0; index < this.mainMenu.size() && index < this.pauseMenu.size(); ++index) {
							if (this.mainMenu.getString(index).startsWith(this.soundLabel)) {
								this.mainMenu.set(index, this.soundLabel + (soundOn ? "on" : "off"), null);
							}

							if (this.pauseMenu.getString(index).startsWith(this.soundLabel)) {
								this.pauseMenu.set(index, this.soundLabel + (soundOn ? "on" : "off"), null);
							}
						}
					} else if (label.startsWith(this.vibraLabel)) {
						vibraOn = !vibraOn;
						this.saveOptions();

						for (index = 0; index < this.mainMenu.size() && index < this.pauseMenu.size(); ++index) {
							if (this.mainMenu.getString(index).startsWith(this.vibraLabel)) {
								this.mainMenu.set(index, this.vibraLabel + (vibraOn ? "on" : "off"), null);
							}

							if (this.pauseMenu.getString(index).startsWith(this.vibraLabel)) {
								this.pauseMenu.set(index, this.vibraLabel + (vibraOn ? "on" : "off"), null);
							}
						}
					}
				} else if (command == this.backCommand || command == this.continueCommand) {
					this.display.setCurrent(this);
				}
			} else if (displayable == this.helpScreen) {
				if (command == this.backCommand || command == this.continueCommand) {
					this.display.setCurrent(this.currentMenu);
					System.gc();
				}
			} else if (displayable == this.aboutScreen && (command == this.backCommand || command == this.continueCommand)) {
				this.display.setCurrent(this.currentMenu);
				System.gc();
			}
		}

	}

	/**
	 * A score below the tenth entry goes straight back to the score scroll; anything else opens
	 * initials entry.
	 */
	public void checkHighScore() {
		if (this.world.score < this.highScores[9]) {
			this.showMainMenu();
		} else {
			this.playMusic(21);
			this.initialsIndex = 0;
			this.setState(20, 0);
		}

	}

	/**
	 * Inserts the score before the first entry it meets or beats, so ties rank above older scores,
	 * and the lowest entry drops off. For example, 45000 lands at index 6, ahead of 40000.
	 */
	public void addHighScore(String name) {
		int score = this.world.score;

		for (int i = 0; i < 10; ++i) {
			if (score >= this.highScores[i]) {
				for (int j = 9; j > i; --j) {
					this.highScores[j] = this.highScores[j - 1];
					this.highScoreNames[j] = this.highScoreNames[j - 1];
				}

				this.highScores[i] = score;
				this.highScoreNames[i] = name;
				break;
			}
		}

		this.saveHighScores();
		this.showMainMenu();
	}

	/**
	 * Two booleans, sound then vibra; any failure, including an empty store on first run, keeps
	 * the current values.
	 */
	public void loadOptions() {
		try {
			byte[] data = readRecord("Options");
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);
			soundOn = in.readBoolean();
			vibraOn = in.readBoolean();
		} catch (Exception e) {
		}

	}

	public void saveOptions() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibraOn);
			writeRecord("Options", bytes.toByteArray());
		} catch (Exception e) {
		}

	}

	/**
	 * Ten pairs of a UTF name and an int score; a failure stops the loop, leaving earlier entries
	 * already replaced.
	 */
	public void loadHighScores() {
		try {
			byte[] data = readRecord("ST40");
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);

			for (int i = 0; i < this.highScores.length; ++i) {
				this.highScoreNames[i] = in.readUTF();
				this.highScores[i] = in.readInt();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Same layout that loadHighScores reads: ten UTF names, each followed by its int score.
	 */
	public void saveHighScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			for (int i = 0; i < this.highScores.length; ++i) {
				out.writeUTF(this.highScoreNames[i]);
				out.writeInt(this.highScores[i]);
			}

			writeRecord("ST40", bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the store, creating it if absent, and returns record 1; an empty store makes getRecord
	 * throw to the caller, and the finally block still closes the store.
	 */
	public static byte[] readRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Overwrites record 1 when the store holds exactly one record; otherwise it adds one, which
	 * becomes record 1 in a new store.
	 */
	public static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 1) {
			store.setRecord(1, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}

		store.closeRecordStore();
	}

	/**
	 * A fixed 128 pixels wide, and as tall as the score font plus 2.
	 */
	public static void fillScoreBar(Graphics graphics, int x, int y) {
		graphics.setColor(0);
		graphics.fillRect(x, y, 128, scoreFont.getHeight() + 2);
	}

	public static void drawCenteredText(Graphics graphics, String text) {
		drawText(graphics, text, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawCenteredTextAt(Graphics graphics, String text, int y) {
		drawText(graphics, text, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawTextAt(Graphics graphics, String text, int x, int y) {
		drawText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sets the highlight colour and score font on every call, so the caller's colour and font are
	 * changed afterwards.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setColor(highlightColor);
		graphics.setFont(scoreFont);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Returns the 1-based position of the character in either row, or 0 if it is in neither.
	 */
	private static int alphabetIndex(char ch) {
		for (int i = 0; i < alphabetTable[0].length; ++i) {
			if (alphabetTable[0][i] == ch || alphabetTable[1][i] == ch) {
				return i + 1;
			}
		}

		return 0;
	}

	/**
	 * Index 1..51 gives the character from row 0; any other index hits the caught exception and
	 * returns character 0.
	 */
	private static char alphabetChar(int index) {
		try {
			return alphabetTable[0][index - 1];
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getFontHeight() {
		return scoreFont.getHeight();
	}

	public static int stringWidth(String text) {
		return scoreFont.stringWidth(text);
	}

	/**
	 * Maps eight accented lowercase letters explicitly and passes every other character to
	 * Character.toUpperCase.
	 */
	public static String normalizeCase(String text) {
		StringBuffer buffer = new StringBuffer(text.length());

		for (int i = 0; i < text.length(); ++i) {
			char upper;
			switch (text.charAt(i)) {
			case 'à':
				upper = 'À';
				break;
			case 'á':
				upper = 'Á';
				break;
			case 'ä':
				upper = 'Ä';
				break;
			case 'ñ':
				upper = 'Ñ';
				break;
			case 'ó':
				upper = 'Ó';
				break;
			case 'ö':
				upper = 'Ö';
				break;
			case 'ù':
				upper = 'Ù';
				break;
			case 'ü':
				upper = 'Ü';
				break;
			default:
				upper = Character.toUpperCase(text.charAt(i));
			}

			buffer.append(upper);
		}

		return buffer.toString();
	}

	static {
		// Runs once when the class loads, after the static field initializers above, so scoreFont
		// is ready here. It also creates the Random used by randomRange and splits alphabet into
		// its two 51-character rows.
		fontMargin = scoreFont.getHeight() + 2;
		random = new Random();
		alphabetTable = new char[2][alphabetSize];

		for (int i = 0; i < alphabetSize; ++i) {
			alphabetTable[0][i] = alphabet.charAt(i);
			alphabetTable[1][i] = alphabet.charAt(alphabetSize + i);
		}

	}
}
