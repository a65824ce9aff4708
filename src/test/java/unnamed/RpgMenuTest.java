/*
 * Exercises the map's game menu on the right soft key and system menu on the left soft key, and
 * the title's Continue, by key presses through Rpg, checking the stats, items, flags and record
 * store they change. Each test starts at the title from title(); keys() presses a run of keys and
 * returns the message they raise after closing it. Menu cursors keep their place between openings,
 * so later key runs rely on where earlier ones left the cursor.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The map's two soft-key menus and the title's Continue. */
public class RpgMenuTest {
    Rpg rpg;
    GameCanvas game;

    @Before
    public void title() throws Exception {
        rpg = new Rpg();
        game = rpg.game;
    }

    /** Keys, then the message they raise, closed. */
    String keys(int... codes) throws Exception {
        for (int code : codes) {
            rpg.key(code);
        }
        String text = game.messageText;
        rpg.close();
        return text;
    }

    @Test
    public void theGameMenuShowsStatusEquipsItemsAndSkills() throws Exception {
        rpg.newGame();
        game.partyStats[1][0] = 1; // a second member, as if joined, to switch to
        short[] hero = game.partyStats[0];
        // The right soft key opens the game menu on the status page.
        rpg.key(-22);
        assertEquals("status", 1, game.subState);
        assertEquals(1, game.menuPage);
        rpg.key(-21);
        assertEquals("equip", 2, game.menuPage);
        // Down then confirm twice equips the sword: item 12 fills slot 21, attack reads 11 and the
        // bag's one sword is gone.
        assertEquals("旻天装备上羽毛剑", keys(-2, -21, -21));
        assertEquals(12, hero[21]);
        assertEquals(11, hero[6]);
        assertEquals(0, game.itemCounts[12][0]);
        // The next sword is refused for this hero, and slot 20 stays empty.
        assertEquals("化骨剑不能装在此位置！", keys(-21, -21));
        assertEquals(0, hero[20]);
        assertEquals("旻天装备上牛皮靴", keys(-2, -2, -21, -2, -2, -2, -21));
        assertEquals(24, hero[22]);
        assertEquals(6, hero[8]);
        // Right switches to the second member, who takes sword 13 while the hero keeps 12.
        rpg.key(-4);
        assertEquals("switched member", 1, game.selectedChar);
        assertEquals("卡希斯装备上化骨剑", keys(-2, -21, -21));
        assertEquals(13, game.partyStats[1][21]);
        assertEquals("the hero keeps his sword", 12, hero[21]);
        rpg.key(-22);
        rpg.key(-2);
        rpg.key(-21);
        assertEquals("items", 3, game.menuPage);
        // Left brings the item target back to the hero, who uses a herb: 10 herbs to 9, HP 40 + 40
        // capped at the maximum 50.
        rpg.key(-3);
        assertEquals(0, game.selectedChar);
        assertEquals("旻天使用了一个香草", keys(-21));
        assertEquals(9, game.itemCounts[0][0]);
        assertEquals("40 + 40, up to the maximum", 50, hero[2]);
        rpg.key(-22);
        rpg.key(-2);
        rpg.key(-21);
        assertEquals("skills", 5, game.menuPage);
        rpg.key(-2);
        assertEquals(1, game.skillCursor);
        // Each right soft key steps back one level: skills page to status page, then to the map.
        rpg.key(-22);
        assertEquals(1, game.menuPage);
        rpg.key(-22);
        assertEquals("back on the map", 0, game.subState);
    }

    @Test
    public void theSystemMenuReturnsSavesLoadsHelpsTogglesSoundAndLeaves() throws Exception {
        rpg.newGame();
        // The left soft key opens the system menu on its first entry, which returns to the map.
        rpg.key(-21);
        assertEquals(2, game.subState);
        rpg.key(-21);
        assertEquals("return", 0, game.subState);
        // The cursor stays on the entry last used, so each later opening moves one further down:
        // save, load, help, sound, then leave.
        rpg.key(-21);
        rpg.key(-2);
        rpg.key(-21);
        assertTrue("saved", game.saveSuccess);
        // The save goes to record 1 of this store, 595 bytes long.
        RecordStore store = RecordStore.openRecordStore("sunx_zsf", false);
        assertEquals(595, store.getRecordSize(1));
        store.closeRecordStore();
        rpg.key(-22);
        // Two steps left take the herb, 10 to 13; the load that follows must undo that.
        rpg.walk(-3, 2);
        rpg.close();
        assertEquals(13, game.itemCounts[0][0]);
        rpg.key(-21);
        rpg.key(-2);
        rpg.key(-21);
        rpg.onMap(1);
        assertTrue("loaded", rpg.at(6, 8));
        assertEquals(10, game.itemCounts[0][0]);
        assertEquals(0, game.flags[1]);
        // Loading restores the herb's flag, and the map shows the herb again.
        assertEquals("the herb is back", 1, game.overlayIds[4][8]);
        rpg.key(-21);
        rpg.key(-2);
        rpg.key(-21);
        assertEquals("help", 5, game.subState);
        rpg.key(-22);
        assertEquals(2, game.subState);
        rpg.key(-2);
        rpg.key(-21);
        // The sound entry flips the music on each confirm.
        assertTrue("sound on", game.musicOn);
        rpg.key(-21);
        assertFalse(game.musicOn);
        rpg.key(-2);
        rpg.key(-21);
        assertEquals("title", 1, game.screenMode);
        assertEquals(0, game.subState);
    }

    @Test
    public void continueRestoresTheSavedMapPositionPartyItemsAndFlags() throws Exception {
        // With no save, Continue shows a message and stays on the title menu.
        rpg.key(-4);
        rpg.key(-21);
        rpg.until(() -> game.messageActive);
        assertEquals("没有进度", keys());
        assertEquals(0, game.subState);
        // Left brings the cursor back to New Game.
        rpg.key(-3);
        rpg.newGame();
        // Take the herb, walk right to the portal, then one step up on map 2, so position, items
        // and flags all differ from a new game.
        rpg.walk(-3, 2);
        rpg.close();
        rpg.walk(-4, 8);
        rpg.onMap(2);
        rpg.walk(-1, 1);
        game.partyExp[0] = 7;
        rpg.key(-21);
        rpg.key(-2);
        rpg.key(-21);
        short[][] party = copy(game.partyStats);
        short[][] items = copy(game.itemCounts);
        byte[] flags = game.flags.clone();
        // Still in the system menu, up twice wraps from save to leave, which goes to the title.
        rpg.key(-1);
        rpg.key(-1);
        rpg.key(-21);
        assertEquals(1, game.screenMode);
        // A second new game resets the flags; the system menu cursor still rests on leave, so two
        // presses return to the title.
        rpg.newGame();
        assertEquals(0, game.flags[1]);
        rpg.key(-21);
        rpg.key(-21);
        assertEquals(1, game.screenMode);
        // Right to Continue loads the save: map 2 at (7, 13) with party, experience, items and
        // flags as saved.
        rpg.key(-4);
        rpg.key(-21);
        rpg.onMap(2);
        assertTrue(rpg.at(7, 13));
        assertArrayEquals(party, game.partyStats);
        assertEquals(7, game.partyExp[0]);
        assertArrayEquals(items, game.itemCounts);
        assertArrayEquals(flags, game.flags);
        assertEquals(1, game.flags[1]);
    }

    /**
     * Deep copy: cloning only the outer array would share rows that the game keeps changing.
     */
    static short[][] copy(short[][] a) {
        short[][] b = new short[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i].clone();
        }
        return b;
    }
}
