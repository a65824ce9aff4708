package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts a MIDlet of the suite in the emulator's headless mode inside the test JVM and presses its keys. */
public final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet by class name with the suite's .jad properties, on the given device descriptor (or the default). */
    public static void start(String midlet, String device, String jad) throws Exception {
        String[] args = device == null
                ? new String[] {"--usesystemclassloader", midlet, "--propertiesjad", jad}
                : new String[] {"-d", device, "--usesystemclassloader", midlet, "--propertiesjad", jad};
        run(args);
    }

    /**
     * Starts the MIDlet on the default device in the emulator's own MIDlet class loader, as the window does (it
     * gives every class's getResourceAsStream the suite's resources), with its record stores kept in files under
     * user.home, so a later start finds them. The game's statics are then reached through {@link #loader()}.
     */
    public static void startInOwnLoader(String midlet, String jad) throws Exception {
        run(new String[] {"--rms", "file", midlet, "--propertiesjad", jad});
    }

    /** The class loader of the running MIDlet. */
    public static ClassLoader loader() {
        // This needs a running MIDlet.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private static void run(String[] args) throws Exception {
        File home = new File(System.getProperty("user.home"));
        home.mkdirs();
        // The ALSA default device becomes a null sink, so sound in the headless run needs no sound
        // card.
        FileWriter w = new FileWriter(new File(home, ".asoundrc"));
        w.write("pcm.!default { type null }\n");
        w.close();
        Headless.main(args);
    }

    public static String jad() {
        return System.getProperty("suite.jad");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key the way the device delivers it. */
    public static void press(int code) throws Exception {
        J2SEButton button = null;
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            Object b = e.nextElement();
            // If several buttons share the code, the last one found is used.
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == code) {
                button = (J2SEButton) b;
            }
        }
        if (button == null) {
            // Codes with no device button go straight to the display.
            display().keyPressed(code);
            display().keyReleased(code);
        } else {
            J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
            input.buttonPressed(button, '\0');
            input.buttonReleased(button, '\0');
        }
        // The pause gives the MIDlet time to handle the key before the next step.
        Thread.sleep(120);
    }

    /** Waits up to ten seconds for the condition; false if it never holds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return true;
            }
            // The condition is polled every 20 ms until the ten seconds run out.
            Thread.sleep(20);
        }
        return false;
    }
}
