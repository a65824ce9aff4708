package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** The RPG from its start: logo splash, sound prompt, title menu, help/about, sound settings, exit. */
public class RpgStartTest {
    GameCanvas game;

    @Before
    public void startToPrompt() throws Exception {
        Phone.start("unnamed.GameMIDlet", "alcatel/device.xml", Phone.jad());
        game = GameCanvas.instance;
        assertTrue("sound prompt after the splash", Phone.waitFor(mode(4)));
        // the splash holds its last image 1.5 s inside paint, and keys wait for it
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() - game.splashStart > 1700;
            }
        });
    }

    Callable<Boolean> mode(final int screenMode) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return game.screenMode == screenMode;
            }
        };
    }

    /** Presses a key and waits for the game's frame loop to take it (the handlers reset key to 8888). */
    void key(int code) throws Exception {
        Phone.press(code);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.key == 8888 || game.key == 999;
            }
        });
        Thread.sleep(200);
    }

    @Test
    public void promptLeftSoftKeyTurnsMusicOn() throws Exception {
        assertTrue(Phone.current() == game);
        key(-21);
        assertEquals(1, game.screenMode);
        assertTrue(game.musicOn);
    }

    @Test
    public void promptRightSoftKeyLeavesMusicOff() throws Exception {
        key(-22);
        assertEquals(1, game.screenMode);
        assertFalse(game.musicOn);
    }

    @Test
    public void titleMenuMovesAndOpensHelpAndAbout() throws Exception {
        key(-22);
        key(-4);
        key(-4);
        assertEquals(2, game.menuCursor);
        key(-21);
        assertEquals("help text open", 3, game.subState);
        key(-22);
        assertEquals(0, game.subState);
        key(-4);
        key(-4);
        key(53);
        assertEquals("about text open", 5, game.subState);
        key(-22);
        assertEquals(0, game.subState);
        key(-3);
        key(-3);
        key(-3);
        key(-3);
        key(-3);
        assertEquals("wraps to exit", 5, game.menuCursor);
    }

    @Test
    public void soundSettingsReopensThePrompt() throws Exception {
        key(-21);
        key(-4);
        key(-4);
        key(-4);
        key(-21);
        assertEquals(4, game.screenMode);
        key(-22);
        assertEquals(1, game.screenMode);
        assertFalse(game.musicOn);
        assertEquals(0, game.menuCursor);
        key(-4);
        key(-4);
        key(-4);
        key(53);
        assertTrue("select on the sound item toggles it", game.musicOn);
        assertEquals(0, game.subState);
    }

    @Test
    public void exitEndsTheMidletEvenWithoutAudio() throws Exception {
        key(-22);
        key(-3);
        assertEquals(5, game.menuCursor);
        game.player = null;
        key(-21);
        assertFalse(GameCanvas.running);
        assertNotSame("the MIDlet is destroyed", GameMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
