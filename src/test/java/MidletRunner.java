import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the MIDlet is started headless once, as its host starts
 * it, and the test class is loaded through the MIDlet's own class loader, so that it reaches the
 * game's classes and resources the way the game itself does.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(loadInMidlet(testClass));
    }

    private static synchronized Class<?> loadInMidlet(Class<?> testClass) throws InitializationError {
        try {
            // A test class runs on the game as it is; one that ended the MIDlet leaves a new start.
            MIDlet running = MIDletBridge.getCurrentMIDlet();
            if (running == null || !running.getClass().getName().equals("SpaceTaxi")) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] {"--resizableDevice", "128", "128", "SpaceTaxi"});
            }
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These the test shares with the runner and the emulator rather than loading its own.
            String[] shared = {"org.junit.Test", "org.junit.Before", "org.microemu.MIDletBridge",
                "org.microemu.MIDletAccess", "org.microemu.DisplayAccess"};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing(shared[i]);
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
