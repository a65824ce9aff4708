/*
 * Drives a tycoon game through its keys and checks each job by reading and writing fields of the
 * running game through Tycoon's reflective helpers (get, set, call, shown, text). The helpers are
 * shared: go(Object) puts the cursor on a plot and opens its menu in state 30, choose and reach
 * step through numbered states, and pause leaves the game in state 28 so the board's clock fields
 * can be set before FIRE resumes it. Dice replaces the game's random source so an auction's
 * bidders can be forced, then freed by clearing fixed. Each test begins with freshStart, and the
 * restart tests use start to keep the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Tycoon.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Each job of a tycoon game from the MIDlet's start, through its keys. Game time is moved on by setting the board's
 * clock while the game is paused (state 28).
 */
public class TycoonJobsTest {
    @Test
    public void newGameShowsBoardMoneyAndDateAndMovesTheCursor() throws Exception {
        freshStart(Phone.jad());
        newGame();
        assertEquals(7500000L, shown(66));
        assertEquals(1, get(creature(), "stage"));
        assertEquals("5 x 8 plots", "5 8", get(board(), "cols") + " " + get(board(), "rows"));
        for (Object p : cells()) {
            assertTrue("every plot let", call(p, "getTenant") != null);
        }
        // Each row is {key, expected column, expected row}. Key 0 presses nothing and checks the
        // start at (2, 2). Arrow keys and the digits 6, 8, 4 and 2 move alike. The last two UP
        // presses show the cursor holds at row 0 rather than wrapping.
        int[][] moves = {{0, 2, 2}, {RIGHT, 3, 2}, {'6', 4, 2}, {RIGHT, 4, 2}, {DOWN, 4, 3}, {'8', 4, 4}, {LEFT, 3, 4},
            {'4', 2, 4}, {UP, 2, 3}, {'2', 2, 2}, {UP, 2, 1}, {UP, 2, 0}, {UP, 2, 0}};
        for (int[] m : moves) {
            if (m[0] != 0) {
                Phone.press(m[0]);
            }
            assertEquals(Arrays.toString(m), m[1] + "," + m[2], get(screen(), "cursorCol") + "," + get(screen(), "cursorRow"));
        }
        int day = (Integer) call(board(), "getStepIndex");
        // Waiting 1.7 s, longer than one 1.5 s day, guarantees the step index advances. The
        // weekday shown is the step mod 7 plus one, so step 9 shows 3.
        Thread.sleep(1700);
        int next = (Integer) call(board(), "getStepIndex");
        assertTrue("a day every 1.5 s", next > day);
        assertEquals("weekday", next % 7 + 1, shown(68));
        assertEquals("week", call(board(), "getCycle"), (int) shown(67));
    }

    @Test
    public void plotMenuDetailsBuyBackRepairAuctionBuildAndUpgrade() throws Exception {
        freshStart(Phone.jad());
        newGame();
        Dice dice = new Dice();
        set("unnamed.Assets", "random", dice);
        call(creature(), "setScore", 50000000L);
        Object a = find(0, null), b = find(0, a), land = find(6, null);
        // The reserve rounds the price down to whole 100,000s and takes 90% of those: a price of
        // 2,345,000 gives 23 × 90,000 = 2,070,000.
        int price = plot(a, "getPrice"), reserve = price / 100000 * 90000;
        go(a);
        choose(LEFT, 52);
        assertEquals("details show the price", price, shown(149));
        Phone.press(BACK);
        reach(30);
        // After buyBack, plot a has no tenant, so the repair and auction below act on a plot the
        // player holds.
        buyBack(a);

        go(a);
        choose(UP, 55);
        int health = plot(a, "getHealth");
        long m = money();
        // The cost is 0.4% of the price per missing health point, with the price first cut to
        // hundreds. For a price of 2,000,000 that is 40 × 20,000 / 100 = 8,000 a point, and health
        // 90 costs 80,000.
        assertEquals("repair cost", (100 - health) * (40 * (price / 100) / 100), shown(184));
        Phone.press(FIRE);
        reach(27);
        assertEquals(m - shown(184), money());
        assertTrue("health climbs back", Phone.waitFor(() -> plot(a, "getHealth") > health));

        go(a);
        choose(DOWN, 40);
        assertEquals("reserve", reserve, shown(151));
        // UP raises the reserve by 10,000 and DOWN takes it back, so the auction opens at the
        // computed reserve.
        Phone.press(UP);
        assertEquals(reserve + 10000, shown(151));
        Phone.press(DOWN);
        dice.fixed = 0; // every tenant bids: four are kept
        Phone.press(FIRE);
        reach(37);
        // Clearing fixed after the bidders are drawn lets later draws use the inherited generator
        // again.
        dice.fixed = null;
        assertEquals(4, get(screen(), "candidateCount"));
        m = money();
        Phone.press(OK); // sell now
        reach(36);
        // Selling now lets the plot to the leading tenant and pays the current bid into the
        // player's money.
        assertEquals(get(screen(), "leadingTenant"), call(a, "getTenant"));
        int sold = (Integer) get(screen(), "currentBid");
        assertTrue(sold > reserve);
        assertEquals(m + sold, money());
        Phone.press(OK);
        reach(27);

        go(land);
        choose(RIGHT, 31);
        choose(DOWN, 33); // kind 1
        // A let plot is built on at the kind-1 size-0 price plus its average price. Money is then
        // set one short of that to check the refusal.
        int cost = 2000000 + plot(land, "averagePrice");
        call(creature(), "setScore", cost - 1L);
        choose(LEFT, 53); // size 0
        assertEquals("cost shown", cost, shown(184));
        Phone.press(FIRE);
        // With money one short, FIRE leaves the build screen where it was.
        assertEquals("refused one short", 53, state());
        call(creature(), "setScore", 50000000L);
        Phone.press(BACK);
        reach(33);
        choose(LEFT, 53);
        Phone.press(FIRE);
        reach(27);
        assertEquals("charged as shown", 50000000L - cost, money());
        // The plot becomes kind 1, level 0, state 2 with no tenant.
        assertEquals("1 0 2", plot(land, "getKind") + " " + plot(land, "getLevel") + " " + plot(land, "getState"));
        assertNull(call(land, "getTenant"));

        // b must first belong to the player before the upgrade screen (state 54) charges for it.
        buyBack(b);
        go(b);
        choose(RIGHT, 54);
        int built = plot(b, "getPrice");
        assertEquals("a tenth of its price", built / 10, shown(184));
        m = money();
        Phone.press(FIRE);
        reach(27);
        assertEquals("charged as shown", m - built / 10, money());
        assertEquals("one level up, rebuilt", "1 2", plot(b, "getLevel") + " " + plot(b, "getState"));
        // One level up doubles the price, matching the level doubling in lookupPrice.
        assertEquals("priced at its level", 2 * built, plot(b, "getPrice"));
    }

    /** Buys a let plot back from its tenant at 140-159% of its price. */
    void buyBack(Object p) throws Exception {
        go(p);
        choose(DOWN, 38);
        int offer = (Integer) get(screen(), "currentBid"), price = plot(p, "getPrice");
        assertEquals(offer, shown(151));
        // price / 100 is taken before the percentage. A price of 2,000,000 allows offers from
        // 2,800,000 up to 3,199,999.
        assertTrue(offer >= price / 100 * 140 && offer < price / 100 * 160);
        long m = money();
        Phone.press(FIRE);
        reach(39);
        assertEquals(m - offer, money());
        assertNull(call(p, "getTenant"));
        Phone.press(FIRE);
        reach(27);
    }

    /** Puts the cursor on the plot and opens its menu. */
    void go(Object p) throws Exception {
        moveTo(plot(p, "getCol"), plot(p, "getRow"));
        // Key 5 opens the plot menu once the cursor is on the plot.
        Phone.press('5');
        reach(30);
    }

    /** A stable let plot other than not: land (kind 6) or a level-0 building (0). */
    Object find(int kind, Object not) throws Exception {
        for (Object p : cells()) {
            int k = plot(p, "getKind");
            // State 5 marks a stable plot. Kind 6 matches land only, and any other kind matches
            // kinds 0-4 at level 0. The not argument keeps a second search from returning the
            // first result.
            if (call(p, "getTenant") != null && plot(p, "getState") == 5 && p != not
                    && (kind == 6 ? k == 6 : k < 5 && plot(p, "getLevel") == 0)) {
                return p;
            }
        }
        // This fails the test when no plot qualifies.
        throw new AssertionError("no such plot");
    }

    @Test
    public void distressedTenantOffersAndMarketNewsScrolls() throws Exception {
        freshStart(Phone.jad());
        newGame();
        // Setting the clock fields while paused lets FIRE resume with the week's end about to
        // pass.
        pause();
        set(creature(), "tick", 600); // an event is due at the next week
        set(board(), "elapsedMs", 10400);
        Phone.press(FIRE);
        assertTrue(Phone.waitFor(() -> (Byte) call(creature(), "getPhase") >= 2));
        int phase = (Byte) call(creature(), "getPhase");
        // The news text follows the phase: phase 2 points at text 71.
        assertEquals("news of the event", pointer(70 + phase - 1), get(screen(), "textPtr"));
        Phone.press(RIGHT);
        Thread.sleep(300);
        assertTrue("ticker scrolls", (Integer) get(screen(), "textWidth") > 0);
        // RIGHT moves the cursor from column 2 to 3 while the ticker scrolls, so the key is taken
        // exactly once.
        assertEquals("one press, one step", 3, get(screen(), "cursorCol"));

        pause();
        Object worst = null;
        // The search keeps the busy, unpaused let plot of lowest health, which is the plot the
        // distressed tenant must offer in state 35.
        for (Object p : cells()) {
            if (call(p, "getTenant") != null && (Boolean) call(p, "isBusy") && !(Boolean) call(p, "isPaused")
                    && (worst == null || plot(p, "getHealth") < plot(worst, "getHealth"))) {
                worst = p;
            }
        }
        set(board(), "cycles", 4);
        set(board(), "stepIndex", 29);
        set(board(), "elapsedMs", 2900);
        call(creature(), "setScore", 50000000L);
        Phone.press(FIRE);
        reach(35);
        assertEquals("the weakest let plot is offered", worst, get(screen(), "plot"));
        Phone.press(FIRE);
        reach(37);
        Phone.press(UP);
        // UP sets the raise step shown at 158 to 6,000, and FIRE then bids at least that much over
        // the last bid.
        assertTrue("raise step", Phone.waitFor(() -> shown(158) == 6000));
        int bid = (Integer) get(screen(), "currentBid");
        Phone.press(FIRE);
        assertTrue("the player leads", Phone.waitFor(() -> "You".equals(text(153))));
        assertTrue((Integer) get(screen(), "currentBid") >= bid + 6000);
        long m = money();
        Phone.press(BACK); // settle
        reach(36);
        int paid = (Integer) get(screen(), "currentBid");
        Object owner = call(worst, "getTenant");
        // A null tenant means the player won and paid the final bid. Otherwise the plot went to a
        // tenant and money is unchanged.
        assertTrue("bought, or let to the winner", owner == null ? money() == m - paid : money() == m);
        Phone.press(OK);
        reach(27);
    }

    @Test
    public void chartSummaryAndHints() throws Exception {
        freshStart(Phone.jad());
        reach(6);
        // choose(LEFT, 60) reaches the hint choice of a new game. FIRE there keeps hints on, so
        // each screen below opens with its hint (state 60) first.
        choose(LEFT, 60);
        Phone.press(FIRE); // hints stay on
        reach(27);
        Phone.press('1');
        reach(60);
        assertEquals("chart hint", 10, get(screen(), "hintId"));
        Phone.press(BACK);
        reach(58);
        // The figure shown at 191 must equal the creature's value at index 1.
        assertEquals("kind 2's demand", call(creature(), "getValue", 1), (int) shown(191));
        Phone.press(FIRE);
        reach(60);
        assertEquals("summary hint", 9, get(screen(), "hintId"));
        Phone.press(BACK);
        reach(57);
        assertEquals("properties", 0, shown(111));
        Phone.press(FIRE);
        reach(58);
        Phone.press(BACK);
        reach(27);
        // '*' shows hint 1. Leaving it with BACK is what turns hints off.
        Phone.press('*');
        reach(60);
        assertEquals(1, get(screen(), "hintId"));
        Phone.press(BACK);
        reach(27);
        assertEquals("back turns hints off", false, get(screen(), "hintsEnabled"));
    }

    @Test
    public void quitSavesInChunksAndContinueRestoresTheGame() throws Exception {
        freshStart(Phone.jad());
        newGame();
        moveTo(3, 5);
        // Two seconds of play change the date before the snapshot, so the restore is checked
        // against a game that has moved on.
        Thread.sleep(2000);
        pause();
        String before = snapshot();
        Phone.press(BACK);
        reach(29);
        Phone.press(FIRE);
        toMainMenu();
        // The quit save took 51 steps: 10 globals, 40 plots and the last step (see
        // saveChunksAndRecords).
        assertEquals(51, get(board(), "saveStepCount"));
        Object store = ctx("store");
        assertEquals("cols", (byte) 5, call(store, "getByteSlot", 5, 82));
        assertEquals(Boolean.TRUE, call(store, "getBoolean", 4));
        // start, unlike freshStart, keeps the record store, so LEFT at the menu continues the
        // saved game.
        start(Phone.jad());
        reach(6);
        choose(LEFT, 20);
        choose(LEFT, 27);
        pause();
        assertEquals(before, snapshot());
    }

    /** Money, date, rating, cursor, market history, plots. */
    String snapshot() throws Exception {
        // Money, date, rating, cursor, both market arrays and every plot's fields go into one
        // string, so a single equality compares the whole game and prints any difference.
        String s = call(creature(), "getScore") + " " + call(board(), "getCycle") + " " + call(board(), "getStepIndex") + " "
                + get(creature(), "stage") + " " + get(screen(), "cursorCol") + "," + get(screen(), "cursorRow") + "\n"
                + Arrays.toString((int[]) get(creature(), "history")) + Arrays.toString((int[]) get(creature(), "values"));
        for (Object p : cells()) {
            Object t = call(p, "getTenant");
            s += " " + call(p, "getKind") + call(p, "getLevel") + call(p, "getSlot") + call(p, "getState") + ":"
                    + call(p, "getHealth") + call(p, "isPaused") + (t == null ? "-" : call(t, "getSkill"));
        }
        return s;
    }

    @Test
    public void yearEndMovesTheRatingWinsLosesOrSavesAndGoesOn() throws Exception {
        freshStart(Phone.jad());
        newGame();
        // With worth up 1,000 and one more property, rating 1 becomes 2. The game is also saved,
        // with 2 at int slot 14/91.
        assertEquals("rises, saved", 2, yearEnd(1, 1, 27));
        assertEquals(Boolean.TRUE, ctx("loaded"));
        assertEquals(2, call(ctx("store"), "getIntSlot", 14, 91));
        assertEquals("holds", 2, yearEnd(0, 0, 27));
        assertEquals("falls", 1, yearEnd(-1, -1, 27));
        set(creature(), "stage", 99);
        assertEquals("wins", 100, yearEnd(1, 0, 74));
        assertEquals((byte) 3, call(creature(), "getQueuedMode"));
        Phone.press(FIRE);
        toMainMenu();
        newGame();
        assertEquals((byte) 0, call(creature(), "getQueuedMode"));
        // A new game starts at rating 1, so a fall reaches 0 and loses with queued mode 2.
        assertEquals("loses", 0, yearEnd(-1, -1, 74));
        assertEquals((byte) 2, call(creature(), "getQueuedMode"));
        Phone.press(FIRE);
        toMainMenu();
        newGame();
        pause();
        Phone.press(BACK);
        reach(29);
        Phone.press(FIRE);
        toMainMenu();
        assertEquals("a game after a loss is saved", Boolean.TRUE, ctx("loaded"));
    }

    /** Runs to the year's end with net worth (in 1000s) and properties changed so; the rating; waits for next. */
    int yearEnd(int worth, int properties, int next) throws Exception {
        pause();
        // The start figures are set so that the current net worth minus the start equals worth
        // thousands, and the plot count rises by properties. The clock is then put at the year's
        // last step so FIRE runs into the year-end screens 50 and 51.
        long k = (Long) call(screen(), "computeNetWorth") / 1000;
        set(screen(), "startNetWorthThousands", k - worth);
        set(screen(), "startPropertyCount", (Integer) call(board(), "countOwnedPlots") - properties);
        set(board(), "cycles", 51);
        set(board(), "stepIndex", 363);
        set(board(), "elapsedMs", 10400);
        Phone.press(FIRE);
        reach(50);
        Phone.press(FIRE);
        reach(51);
        // The rating is read on screen 51, after the year end has changed it.
        int stage = (Integer) get(creature(), "stage");
        Phone.press(FIRE);
        reach(next);
        return stage;
    }

    @Test
    public void cheatsOnlyWithMidletCheatOn() throws Exception {
        freshStart(Phone.jad());
        newGame();
        // With the shipped descriptor's Cheat: OFF, # # 3 does nothing: the game stays in state 27
        // and no mode is queued.
        pound('3');
        assertEquals("off: nothing", 27, state());
        assertEquals((byte) 0, call(creature(), "getQueuedMode"));

        Path jad = Paths.get(System.getProperty("user.home"), "cheat.jad");
        // A copy of the descriptor with the cheat turned on is written to the user's home
        // directory and started.
        Files.write(jad, new String(Files.readAllBytes(Paths.get(Phone.jad()))).replace("Cheat: OFF", "Cheat: ON").getBytes());
        start(jad.toString());
        newGame();
        // # # 1 forces the year end, # # 2 a win and # # 3 a loss.
        pound('1');
        reach(50);
        assertEquals(Boolean.TRUE, get(screen(), "cheatUsed"));
        Phone.press(FIRE);
        reach(51);
        Phone.press(FIRE);
        reach(27);
        pound('2');
        reach(74);
        assertEquals("win", (byte) 3, call(creature(), "getQueuedMode"));
        assertEquals("the board stopped while the result saved", false, call(board(), "isRunning"));
        Phone.press(FIRE);
        toMainMenu();
        newGame();
        pound('3');
        reach(74);
        assertEquals("loss", (byte) 2, call(creature(), "getQueuedMode"));
    }

    void pound(char digit) throws Exception {
        Phone.press('#');
        Phone.press('#');
        Phone.press(digit);
    }

    void pause() throws Exception {
        Phone.press(BACK);
        reach(28);
    }

    /** The game's random numbers, or a fixed one while fixed is set. */
    static final class Dice extends Random {
        /**
         * fixed is volatile because the test thread sets it while the game's thread reads it. Only
         * the no-argument nextInt and nextLong are overridden; every other Random method still
         * draws from the inherited generator.
         */
        volatile Integer fixed;

        public int nextInt() {
            return fixed != null ? fixed : super.nextInt();
        }

        public long nextLong() {
            return fixed != null ? fixed : super.nextLong();
        }
    }
}
