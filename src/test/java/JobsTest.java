/*
 * Drives the running SpaceTaxi MIDlet through its keys, menus and game loop, and checks the
 * outcome in the canvas's private fields, the Pinball world, painted pixels, saved records and
 * SoundManager. Most tests stop the loop with GameHarness.pause and then call processActions or
 * tick by hand, so every step happens when the test chooses. Keys go through the emulator, and
 * settle waits for the event thread to handle them. Tests that let the loop run again clear
 * canvas.hidden and poll with waitAwhile. All tests share one MIDlet, so a test that changes
 * static state such as soundOn restores it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** One test a job of ../shared/JOBS.md, through the running MIDlet. */
@RunWith(MidletRunner.class)
public class JobsTest extends GameHarness {

    @Test
    public void startLoadsTheTableAndItsKeysSkipToTheAttractLoop() throws Exception {
        // findGame has already waited for the main menu, so loading has finished. The collision
        // bitmap holds 1 in its first cell, and the splash image field has been released.
        assertEquals(100, canvas.loadProgress);
        assertEquals(1, world.tableBitmap[0]);
        assertNull(get(canvas, "splashImage"));
        showCanvas();
        pause();
        // The loop is paused, so the state set here stays put until the keys arrive. In state 0
        // the 4 key turns sound off and moves to state 5, and FIRE then moves to state 12. Sound
        // and the loop are switched back on because the later tests share this MIDlet.
        canvas.setState(0, 0);
        press(Canvas.KEY_NUM4);
        assertFalse(TaxiGameCanvas.soundOn);
        assertEquals(5, state());
        press(FIRE);
        assertEquals(12, state());
        TaxiGameCanvas.soundOn = true;
        canvas.hidden = false;
    }

    @Test
    public void attractLoopShowsTheScoresThenTheDemoWithItsSoftKeys() throws Exception {
        attract();
        // awaitState(13) waits for the demo state of the attract loop. The loop below then waits
        // until the demo has a ball in play.
        awaitState(13);
        for (int i = 0; !world.isPlaying; i++) {
            waitAwhile(i);
        }
        pause();
        int lives = world.lives;
        // Ball coordinates are pixels shifted left by 10, so this puts the ball at row 300, below
        // the table. The wait ends only once a life has gone and a new ball is back in play.
        world.ballY = 300 << 10;
        canvas.hidden = false;
        for (int i = 0; world.lives == lives || !world.isPlaying; i++) {
            waitAwhile(i);
        }
        pause();
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] screen = pixels(image);
        // getRGB returns ARGB, so 0xFF000000 is opaque black. It is checked at two points of
        // screen row 124 after the demo lost its ball.
        assertEquals(0xFF000000, screen[124 * 128 + 3]);
        assertEquals(0xFF000000, screen[124 * 128 + 124]);
        canvas.hidden = false;
        // Over the demo, the right soft key opens the main menu and the menu's back command
        // returns to the canvas. The left soft key then leaves the attract loop for state 1.
        press(SOFT_RIGHT);
        assertSame(canvas.mainMenu, display.getCurrent());
        canvas.commandAction(canvas.backCommand, canvas.mainMenu);
        settle();
        assertSame(canvas, display.getCurrent());
        press(SOFT_LEFT);
        assertEquals(1, state());
    }

    @Test
    public void mainMenuFlipsAndSavesTheSoundAndOpensItsScreens() throws Exception {
        // The Sound entry sits at index 2 of the main menu and index 1 of the pause menu, and both
        // labels change. The "Options" record's first byte follows the setting. Choosing Sound a
        // second time turns it back on for later tests.
        openMainMenu();
        assertSame(canvas.mainMenu, display.getCurrent());
        choose(canvas.mainMenu, "Sound");
        assertFalse(TaxiGameCanvas.soundOn);
        assertEquals("Sound: off", canvas.mainMenu.getString(2));
        assertEquals("Sound: off", canvas.pauseMenu.getString(1));
        assertEquals(0, TaxiGameCanvas.readRecord("Options")[0]);
        choose(canvas.mainMenu, "Sound");
        assertEquals("Sound: on", canvas.mainMenu.getString(2));
        choose(canvas.mainMenu, "Instructions");
        assertSame(canvas.helpScreen, display.getCurrent());
        // Each text screen is left by making the main menu current directly, so its own back
        // command plays no part here.
        display.setCurrent(canvas.mainMenu);
        choose(canvas.mainMenu, "About");
        assertSame(canvas.aboutScreen, display.getCurrent());
        display.setCurrent(canvas.mainMenu);
        choose(canvas.mainMenu, "High scores");
        assertSame(canvas, display.getCurrent());
        // Either state 12 or 13 passes. The loop is running and the test does not wait for one
        // particular pass.
        assertTrue(state() == 12 || state() == 13);
        press(SOFT_RIGHT);
        choose(canvas.mainMenu, "Start game");
        assertSame(canvas, display.getCurrent());
        assertEquals(1, state());
    }

    @Test
    public void textScreenScrollsWithItsThumbAndGoesBack() throws Exception {
        openMainMenu();
        choose(canvas.mainMenu, "Instructions");
        TextViewer help = canvas.helpScreen;
        // The thumb's row is read before scrolling. 8 and DOWN scroll down and 2 scrolls up, so
        // three downs and one up leave scrollPos at 2. From 2, three UPs leave it at 0, so it
        // stops at the top.
        int top = thumbTop(help);
        press(Canvas.KEY_NUM8);
        press(DOWN);
        press(DOWN);
        press(Canvas.KEY_NUM2);
        assertEquals(2, ((Integer) get(help, "scrollPos")).intValue());
        assertTrue(thumbTop(help) > top);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(0, ((Integer) get(help, "scrollPos")).intValue());
        // The right soft key on the help screen returns to the main menu that opened it.
        press(SOFT_RIGHT);
        assertSame(canvas.mainMenu, display.getCurrent());
    }

    /** The first row of the scrollbar's track that the thumb fills. */
    private int thumbTop(TextViewer viewer) {
        // The viewer is painted off screen. Column 122 is then walked down from row 26 to the
        // first pixel in the thumb's colour, so a lower thumb gives a larger row.
        Image image = Image.createImage(128, 128);
        viewer.paint(image.getGraphics());
        int[] screen = pixels(image);
        int row = 26;
        while (screen[row * 128 + 122] != 0xFFFF9F00) {
            row++;
        }
        return row;
    }

    @Test
    public void newGameShowsTheTutorialThenChargesAndLaunches() throws Exception {
        attract();
        // The left soft key starts a game, and with the loop paused the tutorial is still showing.
        // A full tap of UP plus one processActions dismisses it. A held UP then draws the plunger
        // back while the loop runs, until plungerY reaches 275.
        press(SOFT_LEFT);
        pause();
        assertTrue(((Boolean) get(canvas, "tutorialActive")).booleanValue());
        tap(UP);
        canvas.processActions();
        assertFalse(((Boolean) get(canvas, "tutorialActive")).booleanValue());
        press(UP);
        canvas.processActions();
        canvas.hidden = false;
        for (int i = 0; ((Integer) get(canvas, "plungerY")).intValue() < 275; i++) {
            waitAwhile(i);
        }
        pause();
        // The ball is not in play while UP is held. plungerY is set to 270 before the release, so
        // the launch speed is known: the assertion expects 80 percent of LAUNCH_SPEED, with the
        // ball starting at START_Y.
        assertFalse(world.isPlaying);
        set(canvas, "plungerY", new Integer(270));
        release(UP);
        canvas.processActions();
        assertTrue(world.isPlaying);
        assertEquals(80 * Pinball.LAUNCH_SPEED / 100, world.velY);
        assertEquals(Pinball.START_Y, world.ballY);
    }

    @Test
    public void flippersRiseWithTheirKeysAndKickTheBall() throws Exception {
        newGame();
        // The ball is placed falling slowly at pixel (42, 261). Key 1 lights lamps 0 and 2 only,
        // kicks the ball to row 252 with velY below -500, and writes the flipper into tableBitmap.
        // The bitmap is 100 columns wide, so cell (44, 257) is index 257 * 100 + 44. Releasing the
        // key clears that cell.
        world.startGame(100);
        ImageSprite[] lamps = (ImageSprite[]) get(canvas, "lamps");
        place(42, 261, 0, 300);
        press(Canvas.KEY_NUM1);
        canvas.processActions();
        assertTrue(lamps[0].isActive() && lamps[2].isActive() && !lamps[1].isActive());
        assertEquals(252 << 10, world.ballY);
        assertTrue(world.velY < -500);
        assertEquals(1, world.tableBitmap[257 * 100 + 44]);
        release(Canvas.KEY_NUM1);
        canvas.processActions();
        assertFalse(lamps[0].isActive() || lamps[2].isActive());
        assertEquals(0, world.tableBitmap[257 * 100 + 44]);
        // The right soft key raises lamps 1 and 3. It is released without a processActions call,
        // so the next call also handles key 2. Key 2 lights all four lamps, and releasing it drops
        // them all.
        press(SOFT_RIGHT);
        canvas.processActions();
        assertTrue(lamps[1].isActive() && lamps[3].isActive() && !lamps[0].isActive());
        release(SOFT_RIGHT);
        press(Canvas.KEY_NUM2);
        canvas.processActions();
        assertTrue(lamps[0].isActive() && lamps[1].isActive() && lamps[2].isActive() && lamps[3].isActive());
        release(Canvas.KEY_NUM2);
        canvas.processActions();
        assertFalse(lamps[0].isActive() || lamps[1].isActive() || lamps[2].isActive() || lamps[3].isActive());
    }

    @Test
    public void ballFallsBouncesIsKickedClosesTheGatesPansAndDrains() throws Exception {
        newGame();
        world.startGame(100);
        // The world is ticked by hand until the launched ball rises above row 150, for at most
        // 2000 ticks. By then both lane gates show their first frame, and each frame cell must
        // match tableBitmap at the sheet's origin.
        for (int i = 0; i < 2000 && world.ballY > 150 << 10; i++) {
            world.tick();
        }
        for (int gate = 0; gate < 2; gate++) {
            TileSheet sheet = world.laneGates[gate];
            assertTrue(sheet.showingFirst);
            for (int row = 0; row < sheet.frameHeight; row++) {
                for (int col = 0; col < sheet.frameWidth; col++) {
                    assertEquals(sheet.frames[0][row * sheet.frameWidth + col],
                        world.tableBitmap[(sheet.originY + row) * 100 + sheet.originX + col]);
                }
            }
        }
        // A ball at rest at (30, 130) picks up velY 7 in one tick. A ball sent left at -1500 from
        // x 8 must come back with positive velX within 20 ticks.
        place(30, 130, 0, 0);
        world.tick();
        assertEquals(7, world.velY);
        place(8, 135, -1500, 0);
        for (int i = 0; i < 20; i++) {
            world.tick();
        }
        assertTrue(world.velX > 0);
        // Dropped at (54, 137), the ball is ticked until the score first changes, at most 40
        // ticks. It must have earned 10 times the multiplier and be sent up faster than -1000.
        place(54, 137, 0, 1000);
        int score = world.score;
        for (int i = 0; i < 40 && world.score == score; i++) {
            world.tick();
        }
        assertEquals(score + 10 * world.multiplier, world.score);
        assertTrue(world.velY < -1000);
        // The view follows the ball: whether it is near the top (row 30) or near the bottom (row
        // 250), it is drawn somewhere on the 128-row screen.
        assertTrue(ballRowOnScreen(30) >= 0);
        assertTrue(ballRowOnScreen(250) >= 0);
        int lives = world.lives;
        drain();
        assertEquals(lives - 1, world.lives);
        assertTrue(messages().startsWith("CRASH"));
    }

    /** Where the screen shows the ball (the white ball light at column 30 of the table), or -1. */
    private int ballRowOnScreen(int y) {
        // A ball resting at table column 30 is looked for in screen column 44, which is 30 plus
        // 14. The first opaque white row is returned.
        place(30, y, 0, 0);
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] screen = pixels(image);
        for (int row = 0; row < 128; row++) {
            if (screen[row * 128 + 14 + 30] == 0xFFFFFFFF) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void tableRewardsRolloversRampsAndTheKeySequence() throws Exception {
        newGame();
        world.startGame(100);
        // Dropped from (32, 10) at 1500, the ball crosses a rollover within 20 ticks. That sets
        // light (0, 2) to state 1 and scores at least 100.
        place(32, 10, 0, 1500);
        for (int i = 0; i < 20; i++) {
            world.tick();
        }
        assertEquals(1, world.lights[0][2].getState());
        assertTrue(world.score >= 100);
        // A ball at the centre of ramp 1 is caught: activeRamp is set, and the next tick leaves
        // ballX unchanged. Moving lastHitTime back by 1001 lets the following tick release the
        // ball to the left.
        HitZone ramp = world.ramps[1];
        place(0, 0, 0, 0);
        world.ballX = ramp.x + ramp.width / 2;
        world.ballY = ramp.y + ramp.height / 2;
        world.tick();
        assertSame(ramp, world.activeRamp);
        int x = world.ballX;
        world.tick();
        assertEquals(x, world.ballX);
        ramp.lastHitTime -= 1001;
        world.tick();
        assertNull(world.activeRamp);
        assertTrue(world.ballX < x);
        int score = world.score;
        // Taps go through the emulator's key events while the loop is paused, and no
        // processActions call follows them. The sequence 7, 2, 6, 7, 3 alone pays 10000 times the
        // multiplier.
        int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
        }
        assertEquals(score + 10000 * world.multiplier, world.score);
    }

    @Test
    public void nudgesPushThenWarnThenTilt() throws Exception {
        newGame();
        world.startGame(100);
        // The queue is emptied first, so the warning is the first message. UP and LEFT push the
        // ball, and LEFT also warns. After key 1 and RIGHT the table is tilted. While tilted,
        // flipper keys light no lamps, lights (0, 0) and (8, 0) are off, and addScore pays 0.
        // Draining the ball clears the tilt.
        place(30, 130, 0, 0);
        clearMessages();
        ImageSprite[] lamps = (ImageSprite[]) get(canvas, "lamps");
        press(UP);
        canvas.processActions();
        assertTrue(world.velY < 0);
        press(LEFT);
        canvas.processActions();
        assertTrue(world.velX < 0);
        assertTrue(messages().startsWith("WARNING!"));
        press(Canvas.KEY_NUM1);
        press(RIGHT);
        canvas.processActions();
        assertTrue(world.tiltLocked);
        assertFalse(lamps[0].isActive());
        assertFalse(world.lights[0][0].isActive() || world.lights[8][0].isActive());
        press(Canvas.KEY_NUM3);
        canvas.processActions();
        assertFalse(lamps[1].isActive());
        assertEquals(0, world.addScore(100));
        drain();
        assertFalse(world.tiltLocked);
    }

    @Test
    public void lostBallsCrashThenEndTheGameAndCheckTheScore() throws Exception {
        newGame();
        // The tenth high score is 100, above the final score of 50. With two lives the first drain
        // only crashes and puts a new ball at START_Y. After startGame, the second drain ends the
        // game with GAME OVER and the score queued. The running loop then reaches state 12 and
        // shows the main menu.
        canvas.highScores[9] = 100;
        world.startGame(100);
        world.lives = 2;
        world.score = 50;
        clearMessages();
        drain();
        assertEquals("CRASH|", messages());
        assertFalse(world.isGameOver);
        assertEquals(Pinball.START_Y, world.ballY);
        world.startGame(100);
        clearMessages();
        drain();
        assertTrue(world.isGameOver);
        assertEquals("GAME OVER|50|", messages());
        canvas.hidden = false;
        awaitState(12);
        settle();
        assertSame(canvas.mainMenu, display.getCurrent());
    }

    @Test
    public void highScoreEntryTakesInitialsAndSavesTheList() throws Exception {
        newGame();
        // These scores rank 65000 fifth, between 70000 and 60000. The game is flagged over, and
        // the loop, once running, moves to the entry state 20.
        canvas.highScores = new int[] {500000, 300000, 100000, 70000, 60000, 50000, 40000, 30000, 20000, 0};
        canvas.initials = new char[] {'A', 'A', 'A'};
        world.score = 65000;
        world.isGameOver = true;
        clearMessages();
        canvas.hidden = false;
        awaitState(20);
        // Initials start as AAA. DOWN, RIGHT and UP leave a space as the second letter, and the
        // keys that follow give "BB ". After the pause, RIGHT finishes entry in state 12 at the
        // main menu.
        press(DOWN);
        press(RIGHT);
        press(UP);
        assertEquals(' ', canvas.initials[1]);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(LEFT);
        press(FIRE);
        press(Canvas.KEY_NUM5);
        press(SOFT_LEFT);
        pause();
        press(RIGHT);
        assertEquals(12, state());
        assertSame(canvas.mainMenu, display.getCurrent());
        assertEquals("BB ", canvas.highScoreNames[4]);
        assertEquals(65000, canvas.highScores[4]);
        assertEquals(60000, canvas.highScores[5]);
        // The ST40 record holds writeUTF name and writeInt score pairs in rank order. Skipping
        // four pairs therefore reaches the fifth entry.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(TaxiGameCanvas.readRecord("ST40")));
        for (int i = 0; i < 4; i++) {
            saved.readUTF();
            saved.readInt();
        }
        assertEquals("BB ", saved.readUTF());
        assertEquals(65000, saved.readInt());
    }

    @Test
    public void pauseMenuHoldsTheGameUntilContinueAndRestarts() throws Exception {
        newGame();
        canvas.hidden = false;
        world.startGame(100);
        // Key 0 opens the pause menu, and frameCount must not move across 20 waits of 5 ms.
        // Continue returns to the canvas, and frames advance within 20 passes. Making a Form
        // current hides the canvas, and the pause menu comes back. Restart then returns to the
        // canvas.
        press(Canvas.KEY_NUM0);
        assertSame(canvas.pauseMenu, display.getCurrent());
        pause();
        int frame = TaxiGameCanvas.frameCount;
        for (int i = 0; i < 20; i++) {
            waitAwhile(i);
        }
        assertEquals(frame, TaxiGameCanvas.frameCount);
        canvas.commandAction(canvas.continueCommand, canvas.pauseMenu);
        settle();
        assertSame(canvas, display.getCurrent());
        passes(20);
        assertNotEquals(frame, TaxiGameCanvas.frameCount);
        display.setCurrent(new Form("Call"));
        settle();
        assertSame(canvas.pauseMenu, display.getCurrent());
        choose(canvas.pauseMenu, "Restart");
        assertSame(canvas, display.getCurrent());
        assertTrue(state() == 12 || state() == 13);
    }

    @Test
    public void soundOptionAndHighScoresComeBackAtTheNextStart() throws Exception {
        newGame();
        // Sound is flipped from the pause menu, and 900000 is saved under ZZZ. A second canvas
        // then reloads both from the record store. soundOn is static, so it is put back to the old
        // value first, which shows that loadOptions is what changes it. The main menu finally
        // flips sound back for later tests.
        boolean sound = TaxiGameCanvas.soundOn;
        press(Canvas.KEY_NUM0);
        choose(canvas.pauseMenu, "Sound");
        pause();
        world.score = 900000;
        canvas.addHighScore("ZZZ");
        TaxiGameCanvas started = new TaxiGameCanvas(midlet);
        TaxiGameCanvas.soundOn = sound;
        started.loadOptions();
        started.loadHighScores();
        assertEquals(!sound, TaxiGameCanvas.soundOn);
        assertEquals("ZZZ", started.highScoreNames[0]);
        assertEquals(900000, started.highScores[0]);
        openMainMenu();
        choose(canvas.mainMenu, "Sound");
        assertEquals(sound, TaxiGameCanvas.soundOn);
    }

    @Test
    public void louderTunesCutQuieterOnesUntilTheyEnd() throws Exception {
        showCanvas();
        pause();
        // All 24 tunes are loaded. Tune 21 sets priority 70, and tune 6 cannot replace it. Once 21
        // ends the priority is 0, and 6, 10 and 23 then each take over at 5, 40 and 70. stopAll
        // leaves silence for the next test.
        Object[] sounds = (Object[]) get(SoundManager.class, "sounds");
        for (int i = 0; i < 24; i++) {
            assertTrue(sounds[i] != null);
        }
        TaxiGameCanvas.soundOn = true;
        SoundManager.play(21);
        assertEquals(70, priority());
        SoundManager.play(6);
        assertEquals(70, priority());
        for (int i = 0; priority() != 0; i++) {
            waitAwhile(i);
        }
        SoundManager.play(6);
        assertEquals(5, priority());
        SoundManager.play(10);
        assertEquals(40, priority());
        SoundManager.play(23);
        assertEquals(70, priority());
        SoundManager.stopAll();
    }

    /**
     * get with a Class as owner reads a static field. Here that is SoundManager's current
     * priority.
     */
    private static int priority() throws Exception {
        return ((Integer) get(SoundManager.class, "currentPriority")).intValue();
    }
}
