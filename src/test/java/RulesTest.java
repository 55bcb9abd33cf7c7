/*
 * Checks the scoring, target, ramp, wall, nudge, message, high score and text rules on objects
 * that each test builds or resets, with the game loop paused so only the test moves them.
 * freshTable makes a new Pinball on the running canvas and sets the static frameCount to 10000,
 * the clock read by the timed rules below. hit and pass call checkTargets directly at chosen
 * frames. fly and turnsBack tick a ball against the table's walls and fail if it gets out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on, on a table built from the game's data, with the game loop paused. */
@RunWith(MidletRunner.class)
public class RulesTest extends GameHarness {

    /**
     * The table is separate from canvas.world. The canvas still holds the message queue and the
     * high score list the tests read.
     */
    Pinball table;

    @Before
    public void freshTable() throws Exception {
        showCanvas();
        pause();
        // frameCount is static and shared with the game, so it is fixed at a known frame here.
        // clearMessages empties the canvas's queue left by the running game.
        table = new Pinball(canvas);
        table.reset();
        TaxiGameCanvas.frameCount = 10000;
        clearMessages();
    }

    /** The ball rolls onto a target at the given frame, then away from all of them. */
    private void hit(int index, int frame) {
        // The frame is set before checkTargets so the hit is timed there. A second check with the
        // ball at (30, 130), away from every target, ends the hit.
        TaxiGameCanvas.frameCount = frame;
        onTarget(table, index);
        table.checkTargets();
        table.ballX = 30 << 10;
        table.ballY = 130 << 10;
        table.checkTargets();
    }

    /** Three targets of a sequence in a row: the first at start, the next a frame later, the third at end. */
    private void pass(int first, int step, int start, int end) {
        // Callers pick start and end to put the third hit inside or outside a sequence's window. A
        // step of -1 runs the targets downward.
        hit(first, start);
        hit(first + step, start + 1);
        hit(first + 2 * step, end);
    }

    @Test
    public void scoresAreMultipliedDoubledAtNightAndVoidWhenTilted() {
        // Multiplier 3 makes 100 worth 300. While frameCount is below nightShiftEnd, the pay
        // doubles to 600. Two frames later it is 300 again, and a tilt pays 0, so the total is 300
        // + 600 + 300 = 1200.
        table.multiplier = 3;
        assertEquals(300, table.addScore(100));
        table.nightShiftEnd = TaxiGameCanvas.frameCount + 1;
        assertEquals(600, table.addScore(100));
        TaxiGameCanvas.frameCount += 2;
        assertEquals(300, table.addScore(100));
        table.tiltLocked = true;
        assertEquals(0, table.addScore(100));
        assertEquals(1200, table.score);
    }

    @Test
    public void extraBallsComeAt100000Then200000Then400000() {
        // A table starts with 3 lives. 99999 earns nothing. 100000 earns one, and a second call
        // earns no more because the threshold has moved to 200000. 200000 earns the next ball and
        // moves the threshold to 400000.
        table.score = 99999;
        table.checkExtraBall();
        assertEquals(3, table.lives);
        table.score = 100000;
        table.checkExtraBall();
        table.checkExtraBall();
        assertEquals(4, table.lives);
        table.score = 200000;
        table.checkExtraBall();
        assertEquals(5, table.lives);
        assertEquals(400000, table.nextExtraBall);
        assertTrue(messages().startsWith("EXTRA BALL!|NEXT ONE AT|200000|"));
    }

    @Test
    public void rolloversPayTheSkillShotRotateWithFlippersAndRaiseTheMultiplier() {
        // startGame sets one rollover light to state 2 as the skill shot, and the loop finds it;
        // row 0 lights match targets 2 to 6. Hitting it brings the score to 2100 and clears
        // skillShotPending, and hitting it again at once adds nothing. raiseFlippers(1) moves the
        // lit state one place right, wrapping after 5.
        table.startGame(100);
        int skill = 0;
        while (table.lights[0][skill].getState() != 2) {
            skill++;
        }
        hit(2 + skill, 10000);
        assertEquals(2100, table.score);
        assertFalse(table.skillShotPending);
        hit(2 + skill, 10001);
        assertEquals(2100, table.score);
        table.raiseFlippers(1);
        assertEquals(1, table.lights[0][(skill + 1) % 5].getState());
        assertEquals(0, table.lights[0][skill].getState());
        // Each unlit rollover is hit until all five are lit. That raises the multiplier to 2,
        // lights (8, 0) and clears (0, 0). A further round of all five raises it to 3.
        for (int i = 0; i < 5 && table.multiplier == 1; i++) {
            if (table.lights[0][i].getState() != 1) {
                hit(2 + i, 10002 + i);
            }
        }
        assertEquals(2, table.multiplier);
        assertTrue(table.lights[8][0].isActive());
        assertFalse(table.lights[0][0].isActive());
        assertEquals(2100 + 4 * 100 + 2 * 5000, table.score);
        for (int i = 0; i < 5; i++) {
            hit(2 + i, 10010 + i);
        }
        assertEquals(3, table.multiplier);
    }

    @Test
    public void targetSetsLightTheirLampsAndPay() {
        // Targets 16 to 18 set light (5, 0) to state 2 and bring the score to 300 + 1000. Targets
        // 23 and 24 light (5, 1). The total after 25 to 27 is 1300 + 2200 + 3300, and each award
        // is queued with its text.
        for (int i = 16; i <= 18; i++) {
            hit(i, 10000 + i);
        }
        assertEquals(2, table.lights[5][0].getState());
        assertEquals(300 + 1000, table.score);
        for (int i = 23; i <= 24; i++) {
            hit(i, 10000 + i);
        }
        assertEquals(2, table.lights[5][1].getState());
        for (int i = 25; i <= 27; i++) {
            hit(i, 10000 + i);
        }
        assertEquals(1300 + 2200 + 3300, table.score);
        assertTrue(messages().startsWith("GET CAR|+1000|PICK UP|+2000|MORE GAS|+3000|"));
    }

    @Test
    public void nightShiftDoublesScoresFor2000FramesThenEnds() {
        // Targets 19 to 22, all hit at frame 10000, start a night shift ending at 12000. addScore
        // doubles during it. A tick at frame 12001 with the ball in play sets nightShiftEnd to -1,
        // clears light (2, 0) and restores single pay.
        for (int i = 19; i <= 22; i++) {
            hit(i, 10000);
        }
        assertEquals(12000, table.nightShiftEnd);
        assertEquals(2, table.lights[2][0].getState());
        hit(19, 10001);
        assertEquals(400, table.score);
        assertEquals(200, table.addScore(100));
        TaxiGameCanvas.frameCount = 12001;
        table.isPlaying = true;
        table.tick();
        assertEquals(-1, table.nightShiftEnd);
        assertEquals(0, table.lights[2][0].getState());
        assertEquals(100, table.addScore(100));
    }

    @Test
    public void sequencesCountOnlyInOrderAndWithinTheirWindow() {
        // Targets 7, 8, 9 with 511 frames from first to last complete and light (7, 0). With 512
        // frames they do not light (7, 1). Targets 10 to 12 pay 500 without light (5, 0) and 1000
        // with it, and with it they also light (6, 0). Targets 15, 14, 13 pay nothing in the first
        // run. With (5, 1) lit, a run over 255 frames pays 4000, clears (5, 1) and lights exactly
        // one of (5, 2) to (5, 4).
        pass(7, 1, 100, 611);
        assertTrue(table.lights[7][0].isActive());
        assertEquals(1000, table.score);
        pass(7, 1, 1000, 1512);
        assertFalse(table.lights[7][1].isActive());
        pass(10, 1, 2000, 2002);
        assertEquals(1500, table.score);
        table.lights[5][0].setState(2);
        pass(10, 1, 3000, 3002);
        assertTrue(table.lights[6][0].isActive());
        assertEquals(2500, table.score);
        pass(15, -1, 4000, 4100);
        assertEquals(2500, table.score);
        table.lights[5][1].setState(2);
        pass(15, -1, 5000, 5255);
        assertEquals(6500, table.score);
        assertEquals(0, table.lights[5][1].getState());
        int lit = 0;
        for (int i = 2; i <= 4; i++) {
            lit += table.lights[5][i].getState() == 2 ? 1 : 0;
        }
        assertEquals(1, lit);
    }

    @Test
    public void rampsHoldTheBallThenReleaseItAndPayLitDestinations() {
        // With light (5, 3) lit, entering ramp 2 pays 200 plus 5000 and moves the ball to the
        // ramp's exit. The ball stays there for a tick. After lastHitTime moves back 1001, it is
        // let go below and left of the exit. Ramp 0 with (5, 2) lit pays 200 plus 6000.
        table.startGame(100);
        table.lights[5][3].setState(2);
        HitZone ramp = table.ramps[2];
        table.ballX = ramp.x + ramp.width / 2;
        table.ballY = ramp.y + ramp.height / 2;
        assertTrue(table.checkRamps());
        assertEquals(200 + 5000, table.score);
        assertEquals(ramp.exitX, table.ballX);
        assertTrue(messages().startsWith("THANKS!|+5000|"));
        table.tick();
        assertEquals(ramp.exitX, table.ballX);
        ramp.lastHitTime -= 1001;
        table.tick();
        assertNull(table.activeRamp);
        assertTrue(table.ballX < ramp.exitX && table.ballY > ramp.exitY);
        table.lights[5][2].setState(2);
        ramp = table.ramps[0];
        table.ballX = ramp.x + ramp.width / 2;
        table.ballY = ramp.y + ramp.height / 2;
        table.checkRamps();
        assertEquals(5200 + 200 + 6000, table.score);
    }

    @Test
    public void wallsTurnBackKicksIntoTheTopCornerAndShotsAtThePlungerLaneAndAcrossTheDrain() {
        table.startGame(100);
        // Both lane gates are drawn with their first frame before the flights. fly treats the
        // plunger lane below them as out of bounds.
        table.laneGates[0].blitFrame(true);
        table.laneGates[1].blitFrame(true);
        // Hard kicks of the upper left flipper, up into the top right corner.
        for (int x = 56; x <= 72; x += 4) {
            for (int angle = 40; angle <= 76; angle += 3) {
                for (int speed = 2600; speed <= 4400; speed += 450) {
                    // Each kick is split by the angle's cosine and sine, with velY negated so the
                    // ball goes up. The speeds run from 2600 to 4400 in steps of 450.
                    fly(x, 64, (int) (speed * Math.cos(Math.toRadians(angle))), (int) (-speed * Math.sin(Math.toRadians(angle))), 160);
                }
            }
        }
        // Slingshot shots at the plunger lane's wall, just above the slope below it.
        for (int x = 60; x <= 80; x += 2) {
            for (int y = 222; y <= 231; y++) {
                // Two slingshot speeds are tried from each start point.
                fly(x, y, 2900, -800, 60);
                fly(x, y, 2600, -1050, 60);
            }
        }
        // Fast shots across the drain gap over the lowered flippers, both ways, as the slopes turn them flat.
        for (int x = 50; x <= 59; x++) {
            for (int y = 257; y <= 262; y++) {
                for (int speed = 1900; speed <= 2300; speed += 200) {
                    for (int velY = 100; velY <= 400; velY += 150) {
                        // x is mirrored about column 99, so each shot across the drain is also
                        // tried in the other direction.
                        fly(x, y, -speed, velY, 200);
                        fly(99 - x, y, speed, velY, 200);
                    }
                }
            }
        }
        // A ball dropped onto the top of the wall beside the right channel rolls off it.
        fly(90, 34, 0, 0, 200);
        // Ending below row 40 shows the ball did not stay on top of the wall at row 34.
        assertTrue(table.ballY >> 10 > 40);
        // The top wall's last row is 1 and the lane's floor starts at row 270: a ball whose centre is
        // one row from either is turned back, and one two rows from either is not yet.
        assertTrue(turnsBack(30, 2, -512));
        assertTrue(turnsBack(94, 269, 512));
        assertFalse(turnsBack(30, 3, -512));
        assertFalse(turnsBack(94, 268, 512));
    }

    /** In one tick the ball moves a quarter pixel onto pixel (x, y): is it turned back? */
    private boolean turnsBack(int x, int y, int velY) {
        // The start is y << 10 minus velY >> 1. For y 2 and velY -512 that is 2048 + 256, a
        // quarter pixel below row 2. A negative product of the old and new velY means the sign
        // flipped.
        table.ballX = x << 10;
        table.ballY = (y << 10) - (velY >> 1);
        table.velX = 0;
        table.velY = velY;
        table.tick();
        return table.velY * velY < 0;
    }

    /** The ball flies from pixel (x, y): it stays on the table and out of the plunger lane below its closed gate. */
    private void fly(int x, int y, int velX, int velY, int ticks) {
        // isPlaying is set so tick moves the ball, and activeRamp is cleared after each tick so no
        // ramp holds it. The flight fails if the ball leaves columns 0 to 99, rises above row -4,
        // or enters columns 91 and up between rows 200 and 254.
        table.isPlaying = true;
        table.ballX = x << 10;
        table.ballY = y << 10;
        table.velX = velX;
        table.velY = velY;
        for (int i = 0; i < ticks && table.isPlaying; i++) {
            table.tick();
            table.activeRamp = null;
            int px = table.ballX >> 10, py = table.ballY >> 10;
            if (px < 0 || px > 99 || py < -4 || px >= 91 && py >= 200 && py <= 254) {
                fail("from (" + x + "," + y + ") at (" + velX + "," + velY + ") the ball reached (" + px + "," + py + ")");
            }
        }
    }

    @Test
    public void nudgesCountTowardTiltOnlyWhenCloseTogether() {
        // The first nudge adds no count. With tiltCooldown at -255, the next nudge counts 1, while
        // at -256 the count goes back to 0, without a tilt. Out of play no nudge counts.
        table.isPlaying = true;
        table.handleNudge(36);
        assertEquals(0, table.nudgeCount);
        table.tiltCooldown = -255;
        table.handleNudge(40);
        assertEquals(1, table.nudgeCount);
        table.tiltCooldown = -256;
        table.handleNudge(33);
        assertEquals(0, table.nudgeCount);
        assertFalse(table.tiltLocked);
        table.isPlaying = false;
        table.tiltCooldown = 0;
        table.handleNudge(33);
        assertEquals(0, table.nudgeCount);
    }

    @Test
    public void messagesSplitToFitTheScreenAndShowOneAtATime() {
        // In MIDP, 32, 1 and 0 are the proportional face, bold style and medium size. Each part is
        // at most 128 pixels wide unless it has no space. Joined with spaces, the parts give the
        // text in upper case.
        Font font = Font.getFont(32, 1, 0);
        String text = "Nightshift doubles every score tonight";
        canvas.queueMessage(text, 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < canvas.messageCount; i++) {
            String part = canvas.messages[i];
            assertTrue(font.stringWidth(part) <= 128 || part.indexOf(' ') < 0);
            joined.append(i == 0 ? "" : " ").append(part);
        }
        assertTrue(canvas.messageCount > 1);
        assertEquals(text.toUpperCase(), joined.toString());
        clearMessages();
        // After one update both A and B remain. After a second only B remains, with its timer at
        // 64. Twenty showMessage calls leave the queue capped at 15 entries.
        canvas.queueMessage("a", 2);
        canvas.showMessage("b");
        canvas.updateMessages();
        assertEquals("A|B|", messages());
        canvas.updateMessages();
        assertEquals("B|", messages());
        assertEquals(64, canvas.messageTimers[0]);
        for (int i = 0; i < 20; i++) {
            canvas.showMessage("c");
        }
        assertEquals(15, canvas.messageCount);
    }

    @Test
    public void highScoresRankATieAboveTheOlderAndDropTheTenth() throws Exception {
        // NEW ties the 300 and ranks above it at index 2, pushing the old 300 to 3. The 50 drops
        // off, leaving 60 last. Index 2 is zeroed in memory and then reloaded from the record,
        // which shows that addHighScore saved the list.
        canvas.highScores = new int[] {500, 400, 300, 200, 100, 90, 80, 70, 60, 50};
        canvas.world.score = 300;
        canvas.addHighScore("NEW");
        pause();
        assertEquals("NEW", canvas.highScoreNames[2]);
        assertEquals(300, canvas.highScores[3]);
        assertEquals(60, canvas.highScores[9]);
        canvas.highScores[2] = 0;
        canvas.loadHighScores();
        assertEquals(300, canvas.highScores[2]);
        assertEquals(60, canvas.highScores[9]);
    }

    @Test
    public void textIsWrappedToTheViewerAndScrollsWithinItsLines() throws Exception {
        // Lines break at each newline and wrap to 113 pixels in the small system font. A word
        // wider than that stays whole on its own line. Scrolling 8 past the end stops at lines
        // minus visible plus 1, or at 0.
        TextViewer viewer = new TextViewer("Title");
        viewer.setText("First line\nthen a sentence long enough to wrap over several rows of the screen\n");
        Vector lines = (Vector) get(viewer, "lines");
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assertEquals("First line", lines.elementAt(0));
        assertTrue(lines.size() > 3);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 113);
        }
        TextViewer wide = new TextViewer("Title");
        wide.setText("Supercalifragilisticexpialidocious stays whole, and a last sentence long enough to wrap at the right edge");
        Vector wideLines = (Vector) get(wide, "lines");
        assertEquals("Supercalifragilisticexpialidocious", wideLines.elementAt(0));
        for (int i = 1; i < wideLines.size(); i++) {
            assertTrue(font.stringWidth((String) wideLines.elementAt(i)) <= 113);
        }
        int visible = ((Integer) get(viewer, "visibleLines")).intValue();
        for (int i = 0; i < lines.size() + 5; i++) {
            viewer.keyPressed(Canvas.KEY_NUM8);
        }
        assertEquals(Math.max(0, lines.size() - visible + 1), ((Integer) get(viewer, "scrollPos")).intValue());
    }

    @Test
    public void missingResourcesFallBackWithoutStoppingTheGame() {
        // A missing resource gives null and a missing image gives a 1-pixel-wide image, so neither
        // throws.
        assertNull(TaxiGameCanvas.loadResource("/none.2bpp", 0, 4));
        assertEquals(1, TaxiGameCanvas.loadImage("/none.png").getWidth());
    }
}
