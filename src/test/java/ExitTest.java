import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a class of its own; the next class starts the MIDlet anew. */
@RunWith(MidletRunner.class)
public class ExitTest extends GameHarness {

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        openMainMenu();
        canvas.mainMenu.setSelectedIndex(5, true);
        canvas.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, canvas.mainMenu);
        assertTrue(canvas.quitting);
        Thread game = (Thread) get(TaxiGameCanvas.class, "gameThread");
        game.join(60000);
        assertFalse(game.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SpaceTaxi);
    }
}
