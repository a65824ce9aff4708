package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import highscore.HighScoreServer;

/**
 * The tycoon's high scores from the MIDlet's start (states 61-67, 90-98): the local table after a finished game,
 * the name typed by multi-tap (state 64), online submission to the stand-in server (reached as the HTTP proxy)
 * and reading its tables, the error screen with the server stopped, and no online part with Network-Features OFF.
 * A game is finished by the year-end cheat (# # 1) with the rating one short of 100, so the year end wins.
 */
public class TycoonHighScoreTest {
    /**
     * A new server starts for each test, so every test sees empty online tables. A test that stops
     * it affects only itself.
     */
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HighScoreServer.start(0);
        // These standard proxy properties send the MIDlet's HTTP requests to this server, whatever
        // host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the running server, so the proxy follows whatever port
        // start(0) bound.
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void localTableAfterAFinishedGameShowsItsResult() throws Exception {
        start(false);
        finishGame(12345000L, 61);
        // Tab 0 is the local table. Tabs 1 to 3 are the online ones that tab() moves to.
        assertEquals("local table", 0, Tycoon.get(Tycoon.screen(), "scoreTab"));
        assertEquals("$12,345,000", Tycoon.text(212));
        assertEquals("properties", "0", Tycoon.text(214));
        // finishGame left the rating at 99, and the year end adds the last point.
        assertEquals("rating", "100", Tycoon.text(216));
        go(-7, 6);
    }

    @Test
    public void nameIsTypedByMultiTapAndAnEmptyNameIsRefused() throws Exception {
        start(true);
        toNameEntry();
        // With an empty name neither key may leave the name entry. The sleep gives the game frames
        // to react before the state is checked.
        Phone.press(-6);
        Phone.press(-5);
        Thread.sleep(200);
        assertEquals("empty name refused", 64, Tycoon.state());
        assertEquals("no OK key", -1, Tycoon.get(null, "unnamed.Assets", "rightSoftkey"));
        type("266"); // A, M then N
        Thread.sleep(1600); // the same key after 1.5 s starts a new letter
        // 6 starts a new M, a second 6 turns it to N, 2 adds A and 9 adds W, so "AN" becomes
        // "ANNAW".
        type("6629");
        assertEquals("ANNAW", Tycoon.text(233));
        type("*"); // * deletes
        assertEquals("ANNA", Tycoon.text(233));
        assertEquals("OK key", 7, Tycoon.get(null, "unnamed.Assets", "rightSoftkey"));
        go(-6, 61);
        byte[] name = new byte[12];
        // The buffer holds 12 bytes, but only the first four are compared.
        Tycoon.call(Tycoon.ctx("store"), "readBytesAt", 72, name, 0);
        assertEquals("name kept", "ANNA", new String(name, 0, 4, "ISO-8859-1"));
        tab(-4, 1);
        assertEquals("sent with the scores", "ANNA", Tycoon.text(247));
    }

    @Test
    public void submittedScoreShowsOnlineWithRankAndAHigherScoreMovesItDown() throws Exception {
        // Multi-tap "726" gives P, A, M.
        submit(9000000L, "726");
        assertEquals("PAM", Tycoon.text(247));
        assertEquals("$9,000,000", Tycoon.text(277));
        // Ranks are zero-based, so 0 is first place.
        assertEquals("rank 1", 0, ((int[]) Tycoon.get(Tycoon.screen(), "rankings"))[0]);
        tab(-4, 2);
        tab(-4, 3);
        assertEquals("PAM", Tycoon.text(267));
        assertEquals("100", Tycoon.text(277));

        submit(20000000L, "54446");
        assertEquals("JIM", Tycoon.text(247));
        assertEquals("$20,000,000", Tycoon.text(277));
        assertEquals("PAM", Tycoon.text(248));
        assertEquals("$9,000,000", Tycoon.text(278));
        int[] ranks = (int[]) Tycoon.get(Tycoon.screen(), "rankings");
        assertEquals("rank 1 in net worth", 0, ranks[0]);
        assertEquals("rank 2 in properties, tied with the earlier PAM", 1, ranks[1]);
    }

    @Test
    public void bestsAndNameAreKeptOverARestart() throws Exception {
        submit(9000000L, "726");
        // This restarts on the same jad without start(), so the record store from the first run,
        // with its bests and name, is kept.
        Tycoon.start(Phone.jad() + ".hs.jad");
        Tycoon.toMainMenu();
        go(-4, 61);
        assertEquals("$9,000,000", Tycoon.text(212));
        go(-6, 63);
        // With a stored name, "submit?" goes straight back to 61 and state 64 is never shown.
        go(-6, 61); // sent under the stored name, none asked
        assertEquals("PAM", Tycoon.text(233));
    }

    @Test
    public void stoppedServerGivesTheErrorScreenThenBackToTheMenu() throws Exception {
        // The server is stopped before the game starts, so the submission can only fail.
        server.stop(0);
        start(true);
        toNameEntry();
        // One letter is enough to make the name non-empty so it can be sent.
        type("2");
        go(-6, 67);
        assertEquals("Connection failed.", Tycoon.text(226));
        assertEquals("back key", 3, Tycoon.get(null, "unnamed.Assets", "leftSoftkey"));
        go(-7, 61);
        go(-7, 6);
    }

    @Test
    public void networkOffHasNoOnlineTabsOrSubmit() throws Exception {
        start(false);
        Tycoon.reach(6);
        go(-4, 61);
        assertEquals("no Online key", -1, Tycoon.get(null, "unnamed.Assets", "rightSoftkey"));
        // On the network build these keys would change the tab or submit. Here none of them may
        // have an effect.
        Phone.press(-4);
        Phone.press(-3);
        Phone.press(-6);
        Phone.press(-5);
        Thread.sleep(300);
        assertEquals("no submit", 61, Tycoon.state());
        assertEquals("no tab change", 0, Tycoon.get(Tycoon.screen(), "scoreTab"));
    }

    /** Starts the tycoon on a fresh record store with the cheat on and the network as asked. */
    void start(boolean network) throws Exception {
        // Deleting the record-store file makes the game start with no name, bests or saved game.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/tycoon1.rs").delete();
        // Only the two attributes are rewritten. The jad at Phone.jad() itself stays unchanged.
        String jad = new String(Files.readAllBytes(Paths.get(Phone.jad())), "ISO-8859-1")
                .replace("MIDlet-Cheat: OFF", "MIDlet-Cheat: ON")
                .replace("Network-Features: OFF", "Network-Features: " + (network ? "ON" : "OFF"));
        // The copy has a fixed name next to the original, so a later Tycoon.start can reopen it.
        File file = new File(Phone.jad() + ".hs.jad");
        FileWriter w = new FileWriter(file);
        w.write(jad);
        w.close();
        Tycoon.start(file.getPath());
    }

    /** New game with the given money and rating 99, then the year end: the rating reaches 100 and the game is won. */
    void finishGame(long money, int end) throws Exception {
        Tycoon.reach(6);
        go(-3, 60);
        go(-7, 27); // hints off
        Tycoon.call(Tycoon.creature(), "setScore", money);
        Tycoon.set(Tycoon.creature(), "stage", 99);
        Phone.press('#');
        Phone.press('#');
        go('1', 50);
        go(-6, 51);
        go(-6, 74);
        // end is 61 with the network off and 62, "submit?", with it on.
        go(-6, end);
    }

    /** Main menu, high scores, "submit?", then the name entry of a player with no name yet. */
    void toNameEntry() throws Exception {
        Tycoon.reach(6);
        go(-4, 61);
        go(-6, 63);
        go(-6, 64);
    }

    /** A new player finishes a game, sends it under the name typed by the keys, then shows the net worth table. */
    void submit(long money, String name) throws Exception {
        start(true);
        finishGame(money, 62);
        // In state 62 this key leads to the name entry, because a new player has no name yet.
        go(-6, 64);
        type(name);
        go(-6, 61);
        tab(-4, 1);
    }

    /**
     * Presses the key until the state leaves the current one (a menu panel takes two presses, and a press can be
     * lost to a state's first frame), then waits for the target.
     */
    void go(int code, int target) throws Exception {
        int from = Tycoon.state();
        // There are at most six presses, each waiting up to 600 ms for the state to change. If it
        // never changes, reach(target) decides the outcome.
        for (int i = 0; i < 6 && Tycoon.state() == from; i++) {
            Phone.press(code);
            for (long end = System.currentTimeMillis() + 600; Tycoon.state() == from && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        }
        Tycoon.reach(target);
    }

    /** In the score menu, moves to the next or previous tab and waits for it. */
    void tab(int code, int index) throws Exception {
        Phone.press(code);
        assertTrue("tab " + index, Phone.waitFor(Tycoon.field(Tycoon.screen(), "scoreTab", index)));
        // A short pause before the next press or read.
        Thread.sleep(150);
    }

    /** Presses name keys one by one, each once the last has changed the name (one press a frame). */
    void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            String before = Tycoon.text(233);
            Phone.press(c);
            assertTrue(Phone.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Every key must change the name. A key that leaves it unchanged fails the
                    // assertion.
                    return !Tycoon.text(233).equals(before);
                }
            }));
        }
    }
}
