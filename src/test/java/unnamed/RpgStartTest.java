/*
 * Runs the title flow from a fresh start through Rpg, whose constructor has already answered the
 * sound prompt with no. The title menu holds six entries and wraps both ways; right steps forward,
 * left back, and either the left soft key or 5 selects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The RPG from its start: logo splash, sound prompt, title menu, help/about, sound settings, exit. */
public class RpgStartTest {
    @Test
    public void promptAndSoundSettingsSetTheMusic() throws Exception {
        Rpg rpg = new Rpg();
        GameCanvas game = rpg.game;
        assertTrue(Phone.current() == game);
        assertEquals("the right soft key leaves the prompt for the title", 1, game.screenMode);
        assertFalse(game.musicOn);
        // Three rights reach sound settings; its prompt's left soft key turns the music on and
        // puts the cursor back on the first entry.
        rpg.key(-4);
        rpg.key(-4);
        rpg.key(-4);
        rpg.key(-21);
        assertEquals("sound settings reopen the prompt", 4, game.screenMode);
        rpg.key(-21);
        assertEquals(1, game.screenMode);
        assertTrue(game.musicOn);
        assertEquals(0, game.menuCursor);
        rpg.key(-4);
        rpg.key(-4);
        rpg.key(-4);
        rpg.key(53);
        assertEquals("5 reopens the prompt too", 4, game.screenMode);
        rpg.key(-22);
        assertFalse(game.musicOn);
    }

    @Test
    public void titleMenuMovesAndOpensHelpAndAbout() throws Exception {
        Rpg rpg = new Rpg();
        GameCanvas game = rpg.game;
        rpg.key(-4);
        rpg.key(-4);
        assertEquals(2, game.menuCursor);
        rpg.key(-21);
        assertEquals("help text open", 3, game.subState);
        rpg.key(-22);
        assertEquals(0, game.subState);
        rpg.key(-4);
        rpg.key(-4);
        rpg.key(53);
        assertEquals("about text open", 5, game.subState);
        rpg.key(-22);
        assertEquals(0, game.subState);
        // From about, entry 4, three more rights wrap through 5 and 0 to 1.
        rpg.key(-4);
        rpg.key(-4);
        rpg.key(-4);
        assertEquals("wraps to the first item", 1, game.menuCursor);
    }

    @Test
    public void fiveOnExitEndsTheMidletEvenWithoutAudio() throws Exception {
        final Rpg rpg = new Rpg();
        // Left from the first entry wraps to exit, entry 5.
        rpg.key(-3);
        assertEquals(5, rpg.game.menuCursor);
        // With no audio player the exit path must still end the MIDlet.
        rpg.game.player = null;
        // Pressed directly: rpg.key would wait for frames a stopped game never begins.
        Phone.press(53);
        rpg.until(() -> !GameCanvas.running);
        // Once the MIDlet is destroyed, MIDletBridge no longer reports the game's MIDlet as
        // current.
        assertNotSame("the MIDlet is destroyed", GameMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
