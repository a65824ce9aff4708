/*
 * Checks map 1 and map 2 from a new game: decoded map data, walking with arrow and digit keys,
 * talking, a one-time pickup and the portal. Each test begins at the title; most call rpg.newGame,
 * which lands on map 1 at (6, 8) with encounters off. Rpg.walk holds a key until a step starts and
 * releases it when the step ends, so each call makes whole steps; holding a key by hand instead
 * lets the game keep stepping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Map 1 and 2 from a new game: the story, walking, talking, the step-on event, the teleport; map decoding. */
public class RpgWorldTest {
    Rpg rpg;
    GameCanvas game;

    @Before
    public void title() throws Exception {
        rpg = new Rpg();
        game = rpg.game;
    }

    @Test
    public void newGameShowsTheStoryThenMap1AtTheStartTile() throws Exception {
        // The left soft key on New Game shows the story (subState 7); the right soft key skips it
        // to the map-name transition (subState 4).
        rpg.key(-21);
        rpg.until(() -> game.subState == 7);
        rpg.key(-22);
        rpg.until(() -> game.subState == 4);
        assertEquals("旻阳山顶", game.mapNames[game.mapId - 1]);
        rpg.onMap(1);
        assertTrue(rpg.at(6, 8));
        // the run-length coded cells: x outer, y inner, runs repeat the previous cell
        assertEquals(20, game.mapWidth);
        assertEquals(24, game.mapHeight);
        int blocked = 0;
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 24; y++) {
                blocked += game.collisionMap[x][y] == 1 ? 1 : 0;
            }
        }
        // The border of a 20 x 24 map holds 2 x 20 + 2 x 22 = 84 cells; the rest are the named
        // obstacles.
        assertEquals("border, water, trees, NPC, guard", 84 + 9 + 10 + 2, blocked);
        assertEquals(1, game.tileIds[0][0]);
        assertEquals(1, game.tileIds[19][23]);
        assertEquals(3, game.tileIds[11][4]);
        assertEquals(0, game.tileIds[13][20]);
        assertEquals(4, game.tileIds[12][8]);
        assertEquals(0, game.overlayIds[6][5]);
        assertEquals(1, game.overlayIds[4][8]);
        assertEquals(2, game.overlayIds[6][12]);
        // -1 marks a cell with no overlay, as the herb's cell reads once it is taken.
        assertEquals(-1, game.overlayIds[7][8]);
        assertEquals(2, game.tileIds[6][22]);
        // the tail: encounter groups and the four events with their fields
        assertEquals(3, game.encounterGroupCount);
        assertEquals(5, game.encounterGroups[2]);
        assertEquals(4, game.eventCount);
        // The guard is event 2, sitting at y 12 and fighting type 4 first.
        MapEvent guard = game.events[2];
        assertEquals(12, guard.y);
        assertEquals(4, guard.enemies[0]);
        assertEquals(1, guard.flagValues[0]);
        assertEquals(-1, guard.actions[0][4]);
        assertEquals(2, game.events[3].teleport[0]);
        assertEquals("旻天：多谢师兄提醒。", game.events[0].texts[1]);
    }

    @Test
    public void walkingWithArrowsAndDigitsStopsAtBlockedCellsAndTheViewFollows() throws Exception {
        rpg.newGame();
        // On map 1 each view reading here is the hero's cell minus 5: y 8 gives 3, 7 gives 2, 6
        // gives 1; x 5 gives 0, x 7 gives 2.
        assertEquals(3, game.viewY);
        rpg.walk(50, 1); // 2 = up
        assertTrue(rpg.at(6, 7));
        assertEquals(2, game.viewY);
        rpg.walk(-1, 1);
        assertTrue(rpg.at(6, 6));
        assertEquals(1, game.viewY);
        Phone.display().keyPressed(-1); // the NPC stands in the way
        // Three frames of holding: the blocked step turns the hero up (facing 2) but leaves him
        // idle (moveState 1) in place.
        rpg.frames(3);
        Phone.display().keyReleased(-1);
        assertTrue(rpg.at(6, 6));
        assertEquals(2, game.facing);
        assertEquals(1, game.moveState);
        rpg.walk(52, 1); // 4 = left
        assertTrue(rpg.at(5, 6));
        assertEquals(0, game.viewX);
        rpg.walk(54, 1); // 6 = right
        rpg.walk(-4, 1);
        assertTrue(rpg.at(7, 6));
        assertEquals(2, game.viewX);
        rpg.walk(56, 1); // 8 = down
        assertTrue(rpg.at(7, 7));
        assertEquals(2, game.viewY);
    }

    @Test
    public void talkingToTheNpcPagesTheMessageBoxForwardAndBackAndCloses() throws Exception {
        rpg.newGame();
        rpg.walk(-1, 2);
        rpg.key(53);
        assertTrue(game.messageActive);
        assertEquals(2, game.messageFace);
        assertTrue(game.messageText.startsWith("师兄"));
        // Down shows the message's second page, up the first again.
        rpg.key(-2);
        assertEquals("second page", 1, game.messageScroll);
        rpg.key(-1);
        assertEquals(0, game.messageScroll);
        rpg.key(-21);
        rpg.key(53);
        assertEquals("next line, the hero's portrait", "旻天：多谢师兄提醒。", game.messageText);
        assertEquals(1, game.messageFace);
        rpg.key(53);
        assertFalse(game.messageActive);
        assertFalse(game.eventActive);
        assertTrue(rpg.at(6, 6));
        // a run limit of two: one more talk, then the NPC is silent
        game.events[0].limit = 2;
        rpg.key(53);
        assertTrue(game.messageActive);
        rpg.key(53);
        rpg.key(53);
        rpg.key(53);
        assertFalse(game.eventActive);
        rpg.key(53);
        assertFalse(game.messageActive);
        assertFalse(game.eventActive);
    }

    @Test
    public void theHerbGivesItsItemOnceAndTheEventDoesNotFireAgain() throws Exception {
        rpg.newGame();
        assertEquals(10, game.itemCounts[0][0]);
        Phone.display().keyPressed(-3); // held onto the herb, let go while its message shows
        rpg.until(() -> game.messageActive);
        Phone.display().keyReleased(-3);
        rpg.close();
        // Six frames let any step still under way finish, so the position read next is final.
        rpg.frames(6);
        assertTrue("the hero stops on the herb", rpg.at(4, 8));
        assertFalse(game.eventActive);
        // The herb adds 3 and sets flag 1, which keeps its event from firing again.
        assertEquals(13, game.itemCounts[0][0]);
        assertEquals(1, game.flags[1]);
        assertEquals("the herb is gone", -1, game.overlayIds[4][8]);
        // Right off the herb's cell and left back onto it.
        rpg.walk(-4, 1);
        rpg.walk(-3, 1);
        assertTrue(rpg.at(4, 8));
        assertFalse(game.eventActive);
        assertFalse(game.messageActive);
        assertEquals(13, game.itemCounts[0][0]);
    }

    @Test
    public void thePortalLeadsToMap2AndBack() throws Exception {
        rpg.newGame();
        // Six steps right from (6, 8) reach portal tile 4 at (12, 8).
        rpg.walk(-4, 6);
        rpg.until(() -> game.subState == 4 && game.mapId == 2);
        assertEquals("the transition names the new map", "山路", game.mapNames[game.mapId - 1]);
        rpg.onMap(2);
        assertTrue(rpg.at(7, 14));
        // Map 2 opens at (7, 14) with a negative view offset.
        assertEquals(-1, game.viewY);
        // One step down from the arrival cell returns to map 1, one cell below the portal.
        rpg.walk(-2, 1);
        rpg.onMap(1);
        assertTrue(rpg.at(12, 9));
        assertEquals(4, game.tileIds[12][8]);
    }
}
