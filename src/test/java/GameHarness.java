import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;

/**
 * What the tests share: the running MIDlet, its phone keys, its menus and the private state
 * they read. The game thread is paused the game's own way, by the canvas's hidden flag, wherever
 * a test works the world step by step.
 */
public abstract class GameHarness {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    SpaceTaxi midlet;
    TaxiGameCanvas canvas;
    Display display;
    Pinball world;

    @Before
    public void findGame() throws Exception {
        midlet = (SpaceTaxi) MIDletBridge.getCurrentMIDlet();
        canvas = (TaxiGameCanvas) get(midlet, "canvas");
        display = Display.getDisplay(midlet);
        for (int i = 0; canvas.mainMenu == null; i++) {
            waitAwhile(i);
        }
        world = canvas.world;
    }

    static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    int state() throws Exception {
        return ((Integer) get(canvas, "screenState")).intValue();
    }

    int stateTimer() throws Exception {
        return ((Integer) get(canvas, "stateTimer")).intValue();
    }

    /** A bound on waiting, far past any pass count a check waits for; it never decides a result. */
    static void waitAwhile(int tries) throws InterruptedException {
        if (tries > 12000) {
            throw new AssertionError("the game did not get there");
        }
        Thread.sleep(5);
    }

    void awaitState(int wanted) throws Exception {
        for (int i = 0; state() != wanted; i++) {
            waitAwhile(i);
        }
    }

    /** Waits for the game loop to make this many more passes; each visible pass lowers stateTimer. */
    void passes(int count) throws Exception {
        int until = stateTimer() - count;
        for (int i = 0; stateTimer() > until; i++) {
            waitAwhile(i);
        }
    }

    /**
     * Stops the game loop between passes, as hideNotify does: a pass that redraws waits 40 ms, so
     * the loop has stopped once stateTimer holds for twice that.
     */
    void pause() throws Exception {
        canvas.hidden = true;
        int timer = stateTimer() + 1;
        for (int i = 0, still = 0; still < 16; i++) {
            still = timer == stateTimer() ? still + 1 : 0;
            timer = stateTimer();
            waitAwhile(i);
        }
    }

    /**
     * Waits until the display's event thread has handled what is queued, and what those events
     * queue in turn: a screen change posts its show and hide notifications as further events.
     */
    void settle() throws InterruptedException {
        for (int round = 0; round < 6; round++) {
            final boolean[] done = new boolean[1];
            display.callSerially(new Runnable() {
                public void run() {
                    done[0] = true;
                }
            });
            for (int i = 0; !done[0]; i++) {
                waitAwhile(i);
            }
        }
    }

    void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        settle();
    }

    void release(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    void tap(int key) throws InterruptedException {
        press(key);
        release(key);
    }

    /** Picks the menu entry that starts with the label, as the phone's select key does. */
    void choose(List menu, String label) throws InterruptedException {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).startsWith(label)) {
                menu.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, menu);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * Brings the canvas back over a menu or text screen. MicroEmulator hides and shows again a
     * displayable that is set current while it is current, and the canvas's hideNotify then opens
     * its menu, so this sets it only when another one shows.
     */
    void showCanvas() throws InterruptedException {
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
            settle();
        }
    }

    /** The attract loop on the screen, where showMainMenu leaves the game. */
    void attract() throws Exception {
        canvas.showMainMenu();
        settle();
        showCanvas();
    }

    /** The main menu opened from the attract loop with the right soft key. */
    void openMainMenu() throws Exception {
        attract();
        press(SOFT_RIGHT);
    }

    /** A new game from the attract loop, paused with the ball on the plunger. */
    void newGame() throws Exception {
        showCanvas();
        canvas.startNewGame();
        settle();
        pause();
        world = canvas.world;
        // A ball that the demo left held in a ramp is let go, as the ramp's second would.
        world.activeRamp = null;
    }

    /** A ball in play at pixel (x, y) with the given speed, out of any ramp that held it. */
    void place(int x, int y, int velX, int velY) {
        world.isPlaying = true;
        world.activeRamp = null;
        world.ballX = x << 10;
        world.ballY = y << 10;
        world.velX = velX;
        world.velY = velY;
    }

    /** The ball falls out between the lower flippers. */
    void drain() {
        place(49, 276, 0, 800);
        for (int i = 0; i < 100 && world.isPlaying; i++) {
            world.tick();
        }
    }

    /** Puts the ball on a target's centre. */
    void onTarget(Pinball table, int index) {
        TouchButton target = table.targets[index];
        table.ballX = target.x + target.width / 2;
        table.ballY = target.y + target.height / 2;
    }

    String messages() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < canvas.messageCount; i++) {
            all.append(canvas.messages[i]).append('|');
        }
        return all.toString();
    }

    void clearMessages() {
        while (canvas.messageCount > 0) {
            canvas.messageTimers[0] = 0;
            canvas.updateMessages();
        }
    }

    /** The pixels of a 128 x 128 image that a test painted a screen into. */
    static int[] pixels(Image image) {
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }
}
