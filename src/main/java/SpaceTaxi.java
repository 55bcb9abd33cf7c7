/*
 * A MIDlet that builds the game canvas when it is constructed, shows it and starts its thread in
 * startApp, and reports itself destroyed on request.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpaceTaxi extends MIDlet {
    
    private TaxiGameCanvas canvas = new TaxiGameCanvas(this);
    
    public void startApp() {
        // Attach canvas to the display and start it
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
