package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Tycoon.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Each job of a tycoon game from the MIDlet's start, through its keys: the new game's board, the plot menu, the
 * distressed tenant's offer and market news, chart, summary and hints, quit with save and Continue, the year end,
 * the cheats. Game time is moved on by setting the board's clock while the game is paused (state 28).
 */
public class TycoonJobsTest {
    @Before
    public void freshStore() {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/tycoon1.rs").delete();
    }

    @Test
    public void newGameShowsBoardMoneyAndDateAndMovesTheCursor() throws Exception {
        start(Phone.jad());
        newGame();
        assertEquals(7500000L, money());
        assertEquals(7500000L, shown(66));
        assertEquals(1, get(creature(), "stage"));
        assertEquals("5 x 8 plots", "5 8", get(board(), "cols") + " " + get(board(), "rows"));
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 8; r++) {
                assertNotNull("every plot let", call(cell(c, r), "getTenant"));
            }
        }
        int[][] moves = {{2, 2}, {RIGHT, 3, 2}, {'6', 4, 2}, {RIGHT, 4, 2}, {DOWN, 4, 3}, {'8', 4, 4}, {LEFT, 3, 4},
            {'4', 2, 4}, {UP, 2, 3}, {'2', 2, 2}, {UP, 2, 1}, {UP, 2, 0}, {UP, 2, 0}};
        for (int[] m : moves) {
            if (m.length == 3) {
                Phone.press(m[0]);
            }
            assertEquals(Arrays.toString(m), m[m.length - 2] + "," + m[m.length - 1],
                    get(screen(), "cursorCol") + "," + get(screen(), "cursorRow"));
        }
        int day = (Integer) call(board(), "getStepIndex");
        Thread.sleep(1700);
        int next = (Integer) call(board(), "getStepIndex");
        assertTrue("a day every 1.5 s", next > day);
        assertEquals("weekday", next % 7 + 1, shown(68));
        assertEquals("week", call(board(), "getCycle"), (int) shown(67));
    }

    @Test
    public void plotMenuDetailsBuyBackRepairAuctionBuildAndUpgrade() throws Exception {
        start(Phone.jad());
        newGame();
        Dice dice = new Dice();
        set("unnamed.Assets", "random", dice);
        call(creature(), "setScore", 50000000L);
        Object a = find(true, 0, 0), b = find(true, 0, 0, a), land = find(true, 6, -1);
        int price = plot(a, "getPrice");
        go(a);
        choose(LEFT, 52);
        assertEquals("details show the price", price, shown(149));
        Phone.press(BACK);
        reach(30);
        buyBack(a);

        go(a);
        choose(UP, 55);
        int health = plot(a, "getHealth");
        long m = money();
        assertEquals("repair cost", (100 - health) * (40 * (price / 100) / 100), shown(184));
        Phone.press(FIRE);
        reach(27);
        assertEquals(m - shown(184), money());
        assertTrue("health climbs back", Phone.waitFor(() -> plot(a, "getHealth") > health));

        go(a);
        choose(DOWN, 40);
        assertEquals("reserve", price / 100000 * 90000, shown(151));
        Phone.press(UP);
        assertEquals(price / 100000 * 90000 + 10000, shown(151));
        Phone.press(DOWN);
        dice.fixed = 0; // every tenant bids: four are kept
        Phone.press(FIRE);
        reach(37);
        dice.fixed = null;
        assertEquals(4, get(screen(), "candidateCount"));
        m = money();
        Phone.press(OK); // sell now: second price plus a step
        reach(36);
        Object winner = call(a, "getTenant");
        assertEquals(get(screen(), "leadingTenant"), winner);
        int sold = (Integer) get(screen(), "currentBid");
        assertTrue(sold > price / 100000 * 90000);
        assertEquals(m + sold, money());
        Phone.press(OK);
        reach(27);

        go(land);
        choose(RIGHT, 31);
        choose(DOWN, 33); // kind 1
        int cost = 2000000 + plot(land, "averagePrice");
        call(creature(), "setScore", cost - 1L);
        choose(LEFT, 53); // size 0
        assertEquals("cost shown", cost, shown(184));
        Phone.press(FIRE);
        assertEquals("refused one short", 53, state());
        call(creature(), "setScore", 50000000L);
        Phone.press(BACK);
        reach(33);
        choose(LEFT, 53);
        Phone.press(FIRE);
        reach(27);
        assertEquals("charged as shown", 50000000L - cost, money());
        assertEquals("1 0 2", plot(land, "getKind") + " " + plot(land, "getLevel") + " " + plot(land, "getState"));
        assertNull(call(land, "getTenant"));

        buyBack(b);
        go(b);
        choose(RIGHT, 54);
        m = money();
        Phone.press(FIRE);
        reach(27);
        assertEquals("an upgrade pays a tenth", m + plot(b, "getPrice") / 10, money());
        assertTrue("the plot becomes land", Phone.waitFor(() -> plot(b, "getKind") == 6));
    }

    /** Buys a let plot back from its tenant at 140-159% of its price. */
    void buyBack(Object p) throws Exception {
        go(p);
        choose(DOWN, 38);
        int offer = (Integer) get(screen(), "currentBid"), price = plot(p, "getPrice");
        assertEquals(offer, shown(151));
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
        Phone.press('5');
        reach(30);
    }

    /** A let plot (or the player's) of the kind (0: a building) and level (-1: any), in state 5, other than those given. */
    Object find(boolean let, int kind, int level, Object... not) throws Exception {
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 8; r++) {
                Object p = cell(c, r);
                int k = plot(p, "getKind");
                if ((call(p, "getTenant") != null) == let && (kind == 0 ? k < 5 : k == kind) && plot(p, "getState") == 5
                        && (level < 0 || plot(p, "getLevel") == level) && !Arrays.asList(not).contains(p)) {
                    return p;
                }
            }
        }
        throw new AssertionError("no such plot");
    }

    @Test
    public void distressedTenantOffersAndMarketNewsScrolls() throws Exception {
        start(Phone.jad());
        newGame();
        pause();
        set(creature(), "tick", 600); // an event is due at the next week
        set(board(), "elapsedMs", 10400);
        resume();
        assertTrue(Phone.waitFor(() -> (Byte) call(creature(), "getPhase") >= 2));
        int phase = (Byte) call(creature(), "getPhase");
        assertTrue(phase <= 8);
        assertEquals("news of the event", pointer(70 + phase - 1), get(screen(), "textPtr"));
        Thread.sleep(300);
        assertTrue("ticker scrolls", (Integer) get(screen(), "textWidth") > 0);
        Phone.press(RIGHT);
        Thread.sleep(300);
        assertEquals("one press, one step", 3, get(screen(), "cursorCol"));

        pause();
        Object worst = null;
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 8; r++) {
                Object p = cell(c, r);
                if (call(p, "getTenant") != null && (Boolean) call(p, "isBusy") && !(Boolean) call(p, "isPaused")
                        && (worst == null || plot(p, "getHealth") < plot(worst, "getHealth"))) {
                    worst = p;
                }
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
        assertTrue("bought, or let to the winner", owner == null ? money() == m - paid : money() == m);
        Phone.press(OK);
        reach(27);
    }

    @Test
    public void chartSummaryAndHints() throws Exception {
        start(Phone.jad());
        reach(6);
        choose(LEFT, 60);
        Phone.press(FIRE); // hints stay on
        reach(27);
        Phone.press('1');
        reach(60);
        assertEquals("chart hint", 10, get(screen(), "hintId"));
        Phone.press(BACK);
        reach(58);
        assertEquals("kind 2's demand", call(creature(), "getValue", 1), (int) shown(191));
        assertEquals("kind 1's demand", call(creature(), "getValue", 0), (int) shown(200));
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
        Phone.press('*');
        reach(60);
        assertEquals(1, get(screen(), "hintId"));
        Phone.press(BACK);
        reach(27);
        assertEquals("back closes the first hint and turns hints off", false, get(screen(), "hintsEnabled"));
    }

    @Test
    public void quitSavesInChunksAndContinueRestoresTheGame() throws Exception {
        start(Phone.jad());
        newGame();
        moveTo(3, 5);
        Thread.sleep(2000);
        pause();
        String before = snapshot();
        Phone.press(BACK);
        reach(29);
        Phone.press(FIRE);
        toMainMenu();
        assertEquals(51, get(board(), "saveStepCount"));
        Object store = get(null, "unnamed.GameContext", "store");
        assertEquals("cols", (byte) 5, call(store, "getByteSlot", 5, 82));
        assertEquals(Boolean.TRUE, call(store, "getBoolean", 4));
        start(Phone.jad());
        reach(6);
        choose(LEFT, 20);
        choose(LEFT, 27);
        pause();
        assertEquals(before, snapshot());
    }

    /** Board, money, date, cursor, rating and market history as the game holds them. */
    String snapshot() throws Exception {
        StringBuilder s = new StringBuilder();
        for (String g : new String[] {"getScore", "getCycle", "getStepIndex", "stage", "cursorCol", "cursorRow", "history", "values"}) {
            Object o = g.startsWith("get") ? call(g.equals("getScore") ? creature() : board(), g)
                    : g.startsWith("cursor") ? get(screen(), g) : get(creature(), g);
            s.append(g).append('=').append(o instanceof int[] ? Arrays.toString((int[]) o) : o).append('\n');
        }
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 8; r++) {
                Object p = cell(c, r), t = call(p, "getTenant");
                s.append(plot(p, "getKind")).append(plot(p, "getLevel")).append(plot(p, "getSlot")).append(plot(p, "getState"))
                        .append(':').append(plot(p, "getHealth")).append(call(p, "isPaused")).append(t == null ? -1 : call(t, "getSkill")).append(' ');
            }
        }
        return s.toString();
    }

    @Test
    public void yearEndMovesTheRatingWinsLosesOrSavesAndGoesOn() throws Exception {
        start(Phone.jad());
        newGame();
        assertEquals("rises, saved", 2, yearEnd(1, 1, 77));
        reach(27);
        assertEquals(Boolean.TRUE, get(null, "unnamed.GameContext", "loaded"));
        assertEquals(2, call(get(null, "unnamed.GameContext", "store"), "getIntSlot", 14, 91));
        assertEquals("holds", 2, yearEnd(0, 0, 77));
        reach(27);
        assertEquals("falls", 1, yearEnd(-1, -1, 77));
        reach(27);
        set(creature(), "stage", 99);
        assertEquals("wins", 100, yearEnd(1, 0, 73));
        reach(74);
        assertEquals((byte) 3, call(creature(), "getQueuedMode"));
        Phone.press(FIRE);
        toMainMenu();
        newGame();
        assertEquals((byte) 0, call(creature(), "getQueuedMode"));
        assertEquals("loses", 0, yearEnd(-1, -1, 73));
        reach(74);
        assertEquals((byte) 2, call(creature(), "getQueuedMode"));
        Phone.press(FIRE);
        toMainMenu();
        newGame();
        pause();
        Phone.press(BACK);
        reach(29);
        Phone.press(FIRE);
        toMainMenu();
        assertEquals("a game after a loss is saved", Boolean.TRUE, get(null, "unnamed.GameContext", "loaded"));
    }

    /**
     * Runs the board to the year's end with net worth (in thousands) and properties changed by the given signs since
     * the year's start, confirms the summary and returns the rating shown, waiting for the state that follows it.
     */
    int yearEnd(int worth, int properties, int next) throws Exception {
        pause();
        long k = (Long) call(screen(), "computeNetWorth") / 1000;
        set(screen(), "startTime", k - worth);
        set(screen(), "startEmpty", (Integer) call(board(), "countEmpty") - properties);
        set(board(), "cycles", 51);
        set(board(), "stepIndex", 363);
        set(board(), "elapsedMs", 10400);
        Phone.press(FIRE);
        reach(50);
        Phone.press(FIRE);
        reach(51);
        int stage = (Integer) get(creature(), "stage");
        Phone.press(FIRE);
        reach(next, next + 1);
        return stage;
    }

    @Test
    public void cheatsOnlyWithMidletCheatOn() throws Exception {
        start(Phone.jad());
        newGame();
        pound(3);
        assertEquals("off: nothing", 27, state());
        assertEquals((byte) 0, call(creature(), "getQueuedMode"));

        File jad = new File(System.getProperty("user.home"), "cheat.jad");
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File(Phone.jad()).toPath()), "UTF-8")
                .replace("MIDlet-Cheat: OFF", "MIDlet-Cheat: ON").getBytes("UTF-8"));
        start(jad.getPath());
        newGame();
        pound(1);
        reach(50);
        assertEquals(Boolean.TRUE, get(screen(), "cheatUsed"));
        Phone.press(FIRE);
        reach(51);
        Phone.press(FIRE);
        reach(27);
        pound(2);
        reach(74);
        assertEquals("win", (byte) 3, call(creature(), "getQueuedMode"));
        Phone.press(FIRE);
        toMainMenu();
        newGame();
        pound(3);
        reach(74);
        assertEquals("loss", (byte) 2, call(creature(), "getQueuedMode"));
    }

    void pound(int digit) throws Exception {
        Phone.press('#');
        Phone.press('#');
        Phone.press('0' + digit);
    }

    /** Pauses the board (state 28). */
    void pause() throws Exception {
        Phone.press(BACK);
        reach(28);
    }

    void resume() throws Exception {
        Phone.press(FIRE);
        reach(27);
    }

    /** Where /menu.bin holds text id. */
    int pointer(int id) throws Exception {
        byte[] data = ((byte[][]) get(null, "unnamed.Bootstrap", "resources"))[0];
        return ((data[2 * id] & 0xFF) << 8 | data[2 * id + 1] & 0xFF);
    }

    /** The game's random numbers, or a fixed one while fixed is set. */
    static final class Dice extends Random {
        volatile Integer fixed;

        public int nextInt() {
            return fixed != null ? fixed : super.nextInt();
        }

        public long nextLong() {
            return fixed != null ? fixed : super.nextLong();
        }
    }
}
