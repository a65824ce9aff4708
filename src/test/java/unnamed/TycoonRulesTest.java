/*
 * Checks the arithmetic of rent, income, upkeep, health loss, build cost, auction bids and save
 * records by calling the game's methods directly on plots of one paused new game. pausedNewGame
 * runs once for the class: it installs the shared Dice and reads the tenant table. randomAndMoney
 * then frees the dice and sets money to 50,000,000 before each test. The plot helper overwrites a
 * cell with a stable plot of chosen kind, level and tenant. Every test shares the same game, so
 * plot and board changes remain for later tests unless a test puts them back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Tycoon.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the tycoon's jobs rest on, on the plots of one paused new game. /menu.bin's tenant table gives job j: 90
 * for kind slot j % 4 (kinds 4, 1, 3, 2), else 40; 60, 80, 100 for levels 0-2; base 10 + 2j.
 */
public class TycoonRulesTest {
    static TycoonJobsTest.Dice dice = new TycoonJobsTest.Dice();
    static Object[] tenants;

    @BeforeClass
    public static void pausedNewGame() throws Exception {
        freshStart(Phone.jad());
        newGame();
        Phone.press(BACK);
        reach(28);
        set("unnamed.Assets", "random", dice);
        tenants = (Object[]) ctx("tenants");
    }

    @Before
    public void randomAndMoney() throws Exception {
        dice.fixed = null;
        call(creature(), "setScore", 50000000L);
    }

    /** Plot (c, r), made stable, of kind and level, let to tenant (null: the player's). */
    static Object plot(int c, int r, int kind, int level, Object tenant) throws Exception {
        // The plot is started with the given kind and level, set to state 5 with full health, and
        // then given the tenant, so it is stable whatever the cell held before.
        Object p = cell(c, r);
        call(p, "start", (byte) kind, 0, level);
        call(p, "setState", (byte) 5);
        call(p, "setHealth", (byte) 100);
        call(p, "setTenant", tenant);
        return p;
    }

    @Test
    public void rentAndIncome() throws Exception {
        Object k1 = plot(0, 0, 1, 0, tenants[0]), k1l2 = plot(1, 0, 1, 2, tenants[0]), k3l1 = plot(2, 0, 3, 1, tenants[0]);
        // Job 1's slot is kind 1, and level 0 gives 60, so 90 × 60 / 100 + 10 = 64. Tenant 3's
        // slot is kind 2, so kind 1 gets only 40, as the next line checks.
        assertEquals("90 x 60 / 100 + 10", 64, call(tenants[1], "computeRent", k1));
        assertEquals("40 x 100 / 100 + 10", 50, call(tenants[3], "computeRent", k1l2));
        assertEquals("90 x 80 / 100 + 10", 82, call(tenants[2], "computeRent", k3l1));
        call(k1, "setTenant", tenants[1]);
        assertEquals("its own tenant pays none", 0, call(tenants[1], "computeRent", k1));
        // The base is 10 + 2j, so job 3 has 16.
        assertEquals(16, call(tenants[3], "getBase"));

        ((byte[]) get(board(), "percentages"))[0] = 25;
        call(k1, "updateBonus");
        // The plot is kind 1 at level 0, so its price p is 2,000,000 (see buildCost) and p/100 is
        // 20,000. Full health gives 20,000 × 100 = 2,000,000, plus 200,000 for the share and
        // 200,000 for p/10. At health 50 the first term is 20,000 × 75 = 1,500,000.
        assertEquals("p/100 (50 + health/2) + p/100 share 10/25 + p/10", 2400000, get(k1, "income"));
        call(k1, "setHealth", (byte) 50);
        call(k1, "updateBonus");
        assertEquals(1500000 + 200000 + 200000, get(k1, "income"));

        call(k1, "setTenant", (Object) null);
        call(k1, "computeBonus");
        // The expected income counts only the player's plots that the board calls ready, and the
        // expected upkeep charges 1,000 per level on every plot the player holds.
        long income = 0, upkeep = 0;
        for (Object p : cells()) {
            if (call(p, "getTenant") == null) {
                upkeep += 1000 * (Integer) call(p, "getLevel");
                income += (Boolean) call(board(), "isReady", p) ? (Integer) call(p, "getIncome") : 0;
            }
        }
        assertEquals("kind 1 earns 150 x rate", 150 * (Integer) call(k1, "getBonus"), call(k1, "getIncome"));
        assertTrue((Integer) call(k1, "getIncome") > 0);
        long m = money();
        call(board(), "updateFunds");
        assertEquals("the player's ready plots pay in", m + income, money());
        call(board(), "chargeUpkeep");
        assertEquals("and cost 1000 a level", m + income - upkeep, money());
    }

    @Test
    public void aReadyPlotLosesAHealthPointAndAThousandADayUntilCollected() throws Exception {
        Object p = plot(3, 3, 1, 0, null);
        // State 4 is the ready state, and entering it takes 15 health from the full 100.
        call(p, "setState", (byte) 4);
        assertEquals("entering costs 15", (byte) 85, call(p, "getHealth"));
        long m = money();
        set(board(), "stepIndex", (Integer) call(board(), "getStepIndex") + 1);
        call(p, "update");
        assertEquals((byte) 84, call(p, "getHealth"));
        assertEquals(m - 1000, money());
        // Putting the plot back to state 5 leaves a stable plot for later tests.
        call(p, "setState", (byte) 5);
    }

    @Test
    public void buildCost() throws Exception {
        // These are the level-0 prices of kinds 1 to 6, and each level doubles them: kind 3 at
        // level 2 is 2,500,000 << 2 = 10,000,000.
        int[] prices = {2000000, 3000000, 2500000, 3500000, 0, 0};
        for (int i = 0; i < 18; i++) {
            assertEquals("doubled a level", prices[i / 3] << i % 3, call(cell(0, 0), "lookupPrice", 1 + i / 3, i % 3));
        }
        Object let = plot(0, 1, 6, 0, tenants[2]), own = plot(1, 1, 6, 0, null);
        // Kind 2 at level 1 is 3,000,000 << 1 = 6,000,000. On let land the land's average price is
        // added.
        int cost = 6000000 + (Integer) call(let, "averagePrice");
        assertTrue(cost > 6000000);
        long m = money();
        call(board(), "placeTile", let, (byte) 2, 0, 1);
        assertEquals("let land: the build plus the land's average price", m - cost, money());
        assertEquals("2 1 2", call(let, "getKind") + " " + call(let, "getLevel") + " " + call(let, "getState"));
        assertNull(call(let, "getTenant"));
        // The plot now holds a building, so a second placeTile charges nothing.
        call(board(), "placeTile", let, (byte) 1, 0, 0);
        assertEquals("a building plot is not built on", m - cost, money());
        call(board(), "placeTile", own, (byte) 1, 0, 0);
        assertEquals("own land: the build alone", m - cost - 2000000, money());
    }

    @Test
    public void auctionBids() throws Exception {
        Object own = plot(0, 2, 1, 0, null), let = plot(1, 2, 1, 0, tenants[0]);
        Object[] candidates = (Object[]) get(screen(), "candidates");
        int[] bids = (int[]) get(screen(), "candidateBids");
        dice.fixed = 0; // every tenant joins, every valuation is 100 - base percent
        set(screen(), "reserve", 1800000);
        call(screen(), "generateBidders", own);
        assertEquals("the least interested go", Arrays.asList(tenants[1], tenants[3], tenants[4], tenants[5]),
                Arrays.asList(candidates).subList(0, (Integer) get(screen(), "candidateCount")));
        // 110% of 1,800,000 is 1,980,000, which lifts every bid that would fall below it.
        assertArrayEquals("none under 110% of the reserve", new int[] {1980000, 1980000, 1980000, 1980000}, Arrays.copyOf(bids, 4));
        // 90% of the lowest bid is 1,782,000, below the reserve, so the opening bid is the reserve
        // itself.
        assertEquals("opening: 90% of the lowest, not under the reserve", 1800000, get(screen(), "currentBid"));
        set(screen(), "reserve", 1910000);
        call(screen(), "generateBidders", own);
        // The plot's price, 2,000,000, is under 105% of 1,910,000 (2,005,500).
        assertEquals("price under 105% of the reserve: nobody", 0, get(screen(), "candidateCount"));
        dice.fixed = 99; // nobody joins by chance
        set(screen(), "reserve", 1800000);
        call(screen(), "generateBidders", let);
        assertEquals("a let plot gets the two most interested", Arrays.asList(tenants[1], tenants[5]),
                Arrays.asList(candidates).subList(0, (Integer) get(screen(), "candidateCount")));

        dice.fixed = 0; // raise steps of 1000
        // The top bid, 120,000, is tenant 1's. The second-highest is 100,000, so the winner pays
        // 100,000 plus a 1,000 step.
        System.arraycopy(new Object[] {tenants[1], tenants[3], tenants[4]}, 0, candidates, 0, 3);
        System.arraycopy(new int[] {120000, 90000, 100000}, 0, bids, 0, 3);
        set(screen(), "candidateCount", 3);
        set(screen(), "plot", own);
        set(screen(), "tenant", null);
        set(screen(), "leadingTenant", null);
        set(screen(), "currentBid", 80000);
        long m = money();
        call(screen(), "applyBid", true, false);
        assertEquals("the top bidder pays the second bid and a step", 101000, get(screen(), "currentBid"));
        assertEquals(tenants[1], call(own, "getTenant"));
        assertEquals(m + 101000, money());
        set(screen(), "plot", let);
        set(screen(), "tenant", tenants[0]);
        set(screen(), "leadingTenant", null);
        set(screen(), "currentBid", 130000);
        // The second flag makes the player the leader, so money falls by the player's 130,000 and
        // the let plot loses its tenant.
        call(screen(), "applyBid", true, true);
        assertEquals("the player leads: buys at the own bid", m + 101000 - 130000, money());
        assertNull(call(let, "getTenant"));
        // Settling leaves state 36. OK returns to play, and BACK pauses again so later tests find
        // the game in state 28.
        reach(36);
        Phone.press(OK);
        reach(27);
        Phone.press(BACK);
        reach(28);
    }

    @Test
    public void saveChunksAndRecords() throws Exception {
        Object board = board(), store;
        int chip = (Integer) ctx("activeSaveSlot"), calls = 0;
        // saveChunk returns false until the save is done, so the loop counts the steps before the
        // last.
        while (!(Boolean) call(board, "saveChunk")) {
            calls++;
        }
        assertEquals("10 globals, 40 plots, 1 last step", 50, calls);
        store = ctx("store");
        // The save goes into the slot not active before it, so slots 1 and 2 alternate.
        assertEquals("into the other slot", 3 - chip, call(store, "getInt", 2));
        assertEquals(Boolean.TRUE, call(store, "getBoolean", 4));
        assertEquals(money(), call(store, "getLong", 15, 92));
        assertEquals((byte) 8, call(store, "getByteSlot", 6, 83));
        Object p = plot(3, 6, 2, 1, tenants[4]);
        call(p, "setHealth", (byte) 77);
        while (!(Boolean) call(board, "saveChunk")) {
            continue;
        }
        byte[] record = new byte[4];
        // The plot records run row by row over 5 columns, so (3, 6) is record 6 × 5 + 3 = 33 after
        // the fixed offsets.
        call(ctx("store"), "readBytesSlot", 22 + 6 * 5 + 3, 99 + 6 * 5 + 3, record);
        assertArrayEquals("kind<<4 | level<<2 | slot, (job+1)<<4 | state<<1 | paused, health",
                new byte[] {2 << 4 | 1 << 2, 5 << 4 | 5 << 1, 77, 0}, record);

        // With queued mode 3, saveChunk finishes in a single call and clears flag 4. The mode is
        // reset afterwards so later tests see a running game.
        call(creature(), "setQueuedMode", (byte) 3);
        assertEquals("a game that ended saves its last step only", Boolean.TRUE, call(board, "saveChunk"));
        assertEquals(Boolean.FALSE, call(ctx("store"), "getBoolean", 4));
        call(creature(), "setQueuedMode", (byte) 0);
    }
}
