/*
 * Drives the game in the emulator from a fresh start and checks its loading screens, the main
 * menu, a sound setting that outlives a restart, the info pages, exit and pause. Each test starts
 * from freshStoreAndStart, then steers by the game's state number: reach and choose press keys and
 * wait for a state. Private fields are read by reflection through the Tycoon and Phone helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Tycoon.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The tycoon (fensaro.TrumpTycoon) from its start on the default 176x220 device: loading, main menu (state 6),
 * sound switch kept over a restart, info pages, exit, pause (helpers and keys in {@link Tycoon}).
 */
public class TycoonStartTest {
    @Before
    public void freshStoreAndStart() throws Exception {
        freshStart(Phone.jad());
    }

    /**
     * Goes through Tycoon.start rather than freshStart, and soundChoiceIsKeptAcrossRestart relies
     * on this to see the stored sound choice again.
     */
    void start() throws Exception {
        Tycoon.start(Phone.jad());
    }

    @Test
    public void loadingShowsSplashesAndProgressThenMainMenuWithVersion() throws Exception {
        // Polls every 10 ms for up to 20 seconds and records a state only when it differs from the
        // last one recorded, so each screen appears once.
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (state() != 6 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state()) {
                seen.add(state());
            }
            Thread.sleep(10);
        }
        // Adds the last state so the list ends in 6, or in whatever state was current when the
        // time ran out.
        seen.add(state());
        // Removes only the first 0 recorded; a second 0 would stay in the list and fail the
        // comparison.
        seen.remove(Integer.valueOf(0));
        assertEquals("splashes 1-3, progress bar, main menu", Arrays.asList(1, 2, 3, 4, 6), seen);
        assertEquals("progress bar full", "100%", text(287));
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        assertEquals("version copied into its text", "v" + version, text(62).trim());
        assertTrue("Exit over the back key", Phone.waitFor(field(null, "unnamed.Assets", "leftSoftkey", 2)));
    }

    @Test
    public void soundChoiceIsKeptAcrossRestart() throws Exception {
        reach(6);
        assertFalse(sound());
        // Key -1 in the main menu flips the sound flag and stays in state 6.
        choose(-1, 6);
        // Waits rather than reads at once, because the flag changes only once the game has handled
        // the key.
        assertTrue(Phone.waitFor(soundIs(true)));
        start();
        reach(6);
        assertTrue("on after a restart", sound());
        choose(-1, 6);
        assertTrue(Phone.waitFor(soundIs(false)));
        start();
        reach(6);
        assertFalse("off after a restart", sound());
    }

    @Test
    public void infoPagesOpenAndScroll() throws Exception {
        reach(6);
        choose(-2, 7);
        choose(-3, 8);
        Object help = get(screen(), null, "infoView");
        // 2 << 16 | 146 is 131218: 2 in the upper bits and offset 146 in the low 16 bits, just as
        // the about page is 2 << 16 with offset 0.
        assertEquals("help page at info.bin 146", 2 << 16 | 146, get(help, null, "weightSum"));
        assertTrue("longer than the screen", (Integer) get(help, null, "maxScroll") > 0);
        Phone.press(-2);
        // Keeps the scrolled position so the up key must bring it back below this value.
        int down = (Integer) get(help, null, "scrollPos");
        assertTrue("scrolled down", down > 0);
        Phone.press(-1);
        assertTrue("scrolled up", (Integer) get(help, null, "scrollPos") < down);
        Phone.press(-7);
        reach(7);
        choose(-4, 9);
        assertEquals("about page at info.bin 0", 2 << 16, get(get(screen(), null, "infoView"), null, "weightSum"));
        Phone.press(-7);
        reach(7);
        Phone.press(-7);
        reach(6);
    }

    @Test
    public void exitFromMainMenuEndsTheMidlet() throws Exception {
        reach(6);
        Phone.press(-7);
        reach(10);
        choose(-3, 75);
        // Reads state from the canvas itself, not the state() helper the other steps use.
        assertTrue("the loop ends and asks to be destroyed", Phone.waitFor(field(canvas(), null, "state", 4)));
    }

    @Test
    public void pauseAndHiddenCanvasLeaveTheGameWhereItWas() throws Exception {
        reach(6);
        Phone.press(-2);
        assertTrue("info panel chosen", Phone.waitFor(field(screen(), "selectedIndex", 3)));
        MIDletBridge.getMIDletAccess().pauseApp();
        // pauseApp puts the canvas in state 66 and startApp puts it in 1; the sleep lets the
        // paused loop run for a while in between.
        assertEquals(66, get(canvas(), null, "state"));
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(1, get(canvas(), null, "state"));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = Phone.current();
        // Showing another screen hides the canvas, which the screen records in its hidden field.
        display.setCurrent(new Form("call"));
        assertTrue(Phone.waitFor(field(screen(), "hidden", Boolean.TRUE)));
        display.setCurrent(canvas);
        Object creature = get(null, "unnamed.GameContext", "creature");
        assertTrue("paused on show", Phone.waitFor(field(creature, "mode", (byte) 11)));
        Phone.press(-7);
        // The back key resumes play, and the menu selection of 3 made before the pause must still
        // be there.
        assertTrue("resumed", Phone.waitFor(field(creature, "mode", (byte) 0)));
        assertEquals(6, state());
        assertEquals(3, get(screen(), null, "selectedIndex"));
        Phone.press(-2);
        reach(7);
    }

    boolean sound() throws Exception {
        return (Boolean) get(null, "unnamed.GameContext", "soundEnabled");
    }

    /**
     * Phone.waitFor polls this until it is true, so the check also waits for the menu state.
     */
    Callable<Boolean> soundIs(final boolean on) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sound() == on && state() == 6;
            }
        };
    }
}
