/*
 * Drives battles from a fresh map 1 through Rpg's key presses, reading and poking GameCanvas
 * fields to steer each outcome. Each test gets its own started MIDlet and new game from onMap1.
 * meetTheGuard, command and round chain the steps of one turn: wait for the command menu, move the
 * cursor to a command, confirm a target, then wait until the menu returns or a message opens.
 * Enemy HP, hero HP and MP, and experience are forced, and GameCanvas.random is seeded, so damage,
 * levels and drops can be checked exactly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Battles from a new game: the guard's scripted battle, a random encounter, a defeat; damage and level-up. */
public class RpgBattleTest {
    Rpg rpg;
    GameCanvas game;
    short[] hero;

    @Before
    public void onMap1() throws Exception {
        rpg = new Rpg();
        game = rpg.game;
        rpg.newGame();
        // The hero's stat row: [1] level, [2] HP, [3] MP, [4] to [9] the grown stats, as the
        // assertions read them; writes through this reference land in the game's own row.
        hero = game.partyStats[0];
    }

    /** Walks to the guard, hears him out: his battle with enemy types 4, 3, 3 waits for a command. */
    void meetTheGuard() throws Exception {
        // Three steps down from the start (6, 8) leave the hero at (6, 11), facing the guard's
        // event at y 12.
        rpg.walk(-2, 3);
        rpg.key(53);
        assertEquals("妖兵：此路不通！", game.messageText);
        // The second 5 ends the guard's line, and his event goes on to start the battle.
        rpg.key(53);
        commands();
        assertEquals(4, game.battleEnemyStats[0][0]);
        assertEquals(3, game.battleEnemyStats[2][0]);
    }

    void commands() throws Exception {
        rpg.until(() -> game.screenMode == 3 && game.subState == 1);
    }

    /** Picks a battle command: 0 attack, 1 skill, 2 item. */
    void command(int c) throws Exception {
        while (game.commandCursor != c) {
            // Each key waits for a frame, so the loop condition sees the cursor after it has
            // moved.
            rpg.key(-4);
        }
        rpg.key(-21);
    }

    /** Confirms the target and waits for the round to end. */
    void round() throws Exception {
        rpg.key(-21);
        // A round ends either back at the command menu or with a message, as after a victory or a
        // defeat.
        rpg.until(() -> game.subState == 1 || game.messageActive);
    }

    @Test
    public void theGuardsBattleHitsTheChosenTargetThenGivesExperienceLevelAndTheEventsReward() throws Exception {
        // A fixed seed makes the enemies' hits and the drops repeat from run to run.
        GameCanvas.random = new Random(3);
        meetTheGuard();
        // Enemy 1 gets 30 HP so the damage shows as a plain difference.
        game.battleEnemyStats[1][1] = 30;
        command(0);
        assertEquals(10, game.targetIndex);
        // Down moves the target from 10 to 11, and 11 is the enemy whose HP then drops, enemy 1.
        rpg.key(-2);
        assertEquals(11, game.targetIndex);
        round();
        assertEquals("attack 10 - defence 1", 21, game.battleEnemyStats[1][1]);
        assertEquals(5, game.battleEnemyStats[0][1]);
        assertTrue("three enemies hit back, each for its floor of 1", hero[2] >= 34 && hero[2] <= 37);
        // Enemy 1 now dies to the next hit, and 12 experience plus the 4 this battle gives makes
        // 16, enough for level 2.
        game.battleEnemyStats[1][1] = 3;
        game.partyExp[0] = 12;
        int herbs = game.itemCounts[0][0];
        // At most three rounds, stopping as soon as the result message opens.
        for (int i = 0; i < 3 && !game.messageActive; i++) {
            command(0);
            round();
        }
        String text = game.messageText;
        assertTrue(text, text.startsWith("战斗获胜！"));
        assertTrue(text, text.contains("得到4点经验值！旻天等级上升至2级！"));
        assertEquals(16, game.partyExp[0]);
        assertEquals(2, hero[1]);
        assertEquals("max HP, max MP, attack, defence, speed, art grow", "53 52 13 11 6 5",
                hero[4] + " " + hero[5] + " " + hero[6] + " " + hero[7] + " " + hero[8] + " " + hero[9]);
        assertTrue(text, text.contains("获得香草"));
        // Splitting on the drop phrase gives one more piece than there are drops, so the herb
        // count must grow by exactly that many.
        assertEquals("drops", herbs + text.split("获得香草").length - 1, game.itemCounts[0][0]);
        rpg.close();
        // After the message the guard's event runs on to its reward and flag before control
        // returns to the map.
        rpg.until(() -> !game.eventActive);
        assertEquals(2, game.screenMode);
        assertEquals(11, game.itemCounts[3][0]);
        assertEquals(1, game.flags[2]);
        // The guard no longer blocks his cell, so the step down lands on it.
        rpg.walk(-2, 1);
        assertTrue("the guard's cell is free", rpg.at(6, 12));
        rpg.walk(-1, 1);
        rpg.key(53);
        assertFalse(game.eventActive);
    }

    @Test
    public void aRandomEncounterTakesASkillWithItsMpAndAnItem() throws Exception {
        // Seed 1 with a rate of 1000 makes the first step right start a battle, against enemy
        // types 3 to 5.
        GameCanvas.random = new Random(1);
        game.encounterRate = 1000;
        rpg.walk(-4, 1);
        commands();
        int type = game.battleEnemyStats[0][0];
        assertTrue(type >= 3 && type <= 5);
        game.battleEnemyStats[0][1] = 30;
        // 9 MP is under the second skill's cost of 10, so choosing it must be refused.
        hero[3] = 9;
        command(1);
        rpg.key(-2);
        assertEquals("second skill", 1, game.skillCursor);
        rpg.key(-21);
        assertEquals("not enough MP for 10", "精力不足", game.messageText);
        rpg.key(53);
        // Closing the refusal returns to the skill list (subState 3); with 40 MP the same choice
        // goes on to targeting (subState 4).
        assertEquals(3, game.subState);
        hero[3] = 40;
        rpg.key(-21);
        assertEquals(4, game.subState);
        round();
        assertEquals(30, hero[3]);
        // Worked: 40 x 4 / 20 = 8, less half the enemy type's defence, but never under 4; the
        // round also takes 10 MP, 40 down to 30.
        assertEquals("power 40 x art 4 / 20 - defence / 2", 30 - Math.max(4, 8 - game.battleCharStats[type][2] / 2),
                game.battleEnemyStats[0][1]);
        hero[2] = 10;
        int herbs = game.itemCounts[0][0];
        command(2);
        assertEquals(2, game.subState);
        // Choosing the herb only picks it; the herb is spent when the round runs.
        rpg.key(-21);
        assertEquals(herbs, game.itemCounts[0][0]);
        round();
        assertEquals(herbs - 1, game.itemCounts[0][0]);
        // A herb heals 40, so 10 + 40 = 50 before the enemies strike back.
        assertTrue("10 + 40, less the enemies' hits", hero[2] > 30);
        game.battleEnemyStats[0][1] = 1;
        // Victory experience is the sum of column 4 of each enemy type's row in battleCharStats; a
        // new game starts at 0.
        int exp = 0;
        for (int i = 0; i < 3; i++) {
            exp += game.battleCharStats[game.battleEnemyStats[i][0]][4];
        }
        while (!game.messageActive) {
            command(0);
            round();
        }
        assertTrue(game.messageText.startsWith("战斗获胜！"));
        assertEquals(exp, game.partyExp[0]);
        rpg.close();
        rpg.until(() -> game.screenMode == 2);
    }

    @Test
    public void aLostBattleReturnsToTheTitle() throws Exception {
        meetTheGuard();
        // With 1 HP the hero falls in the first round the enemies strike.
        hero[2] = 1;
        command(0);
        round();
        assertEquals("一切都结束了。", game.messageText);
        rpg.key(53);
        rpg.until(() -> game.screenMode == 1 && game.subState == 0);
        assertFalse(game.eventActive);
        // Returning to the title drops the map's tile data.
        assertEquals(null, game.tileIds);
    }
}
