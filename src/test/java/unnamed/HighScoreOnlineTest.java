package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import highscore.HighScoreServer;

/**
 * The tycoon's online high scores (GameScreen2 states 90-98): requests built and replies parsed as
 * GameScreen2 does, sent through the MIDP Connector to the stand-in, reached as the JVM's HTTP proxy.
 */
public class HighScoreOnlineTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and the real one is read back from the server address.
        server = HighScoreServer.start(0);
        // The host in the URL is not looked up. Connector requests go to the local server, set as
        // the JVM's HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** openScoreConnection and readScoreResponse: the request for one table and the reply text. */
    static String send(int table, int userId, long score, String playerName) throws IOException {
        // The name goes last, so dots in it do not shift the other fields.
        String payload = new StringBuffer().append("15.13.").append(table).append(".").append(5).append(".")
                .append(GameContext.buildCode(userId)).append(".").append(score).append(".").append(playerName).toString();
        String url = "http://www.highscores.example/j_index.cfm?gv=" + GameContext.encodeBase64(payload);
        StreamConnection connection = (StreamConnection) Connector.open(url);
        StringBuffer reply = new StringBuffer();
        InputStream input = connection.openInputStream();
        int b;
        // Each byte becomes one char, so only single-byte text is read unchanged.
        while ((b = input.read()) != -1) {
            reply.append((char) b);
        }
        connection.close();
        input.close();
        return reply.toString();
    }

    /** parseHighScore's reading of the reply: "name score" lines, then "id rank". */
    static String parse(String reply) {
        XmlNode root = XmlNode.parse(reply);
        assertFalse(root.malformed);
        assertEquals("hsresult", root.getTagName());
        StringBuffer s = new StringBuffer();
        XmlNode listNode = XmlNode.findChildOf(root, "highscores");
        // At most ten entries are read, like the game's table.
        for (int i = 0; i < listNode.getChildCount() && i < 10; i++) {
            XmlNode entryNode = listNode.getChild(i);
            s.append(entryNode.findChild("name").getText()).append(' ')
                    .append(Long.parseLong(entryNode.findChild("score").getText())).append('\n');
        }
        XmlNode userNode = XmlNode.findChildOf(root, "user");
        return s.append(Integer.parseInt(userNode.findChild("id").getText())).append(' ')
                .append(Integer.parseInt(userNode.findChild("rank").getText())).toString();
    }

    @Test
    public void aPlayerKeepsHisBestAndOddNamesPass() throws Exception {
        // Each expected reply depends on the sends before it in this test. Every test gets a new
        // server from startServer.
        assertEquals("BOB 9000\n1 1", parse(send(1, 0, 9000L, "BOB")));
        // A lower score does not replace the player's best; dots in the name and a '+' in the base64 pass.
        assertEquals("BOB 9000\nJ.R.?>~ 10\n2 2", parse(send(1, 0, 10L, "J.R.?>~")));
        assertEquals("BOB 9000\nJ.R.?>~ 10\n1 1", parse(send(1, 1, 100L, "BOB")));
        assertEquals("BOB 0\n1 1", parse(send(2, 1, 0L, "BOB")));
    }

    /** A reply cut off inside a tag, or inside its prolog, still ends its parse, marked malformed there. */
    @Test(timeout = 10000)
    public void aCutOffReplyIsMalformed() {
        assertTrue(XmlNode.findChildOf(XmlNode.parse("<hsresult><highscores><entr"), "highscores").malformed);
        assertTrue(XmlNode.parse("<?xml version=").malformed);
    }

    @Test
    public void wrongTokenOrBlankNameIsRefused() throws Exception {
        assertRefused(1, 12, "ANNA", true);
        assertRefused(1, 0, " ", false);
    }

    private static void assertRefused(int table, int userId, String playerName, boolean badToken) {
        try {
            if (badToken) {
                // A token whose check digit does not match the id.
                String payload = "15.13." + table + ".5.85" + ((GameContext.buildCode(userId).charAt(2) - '0' + 1) % 7)
                        + userId + ".1." + playerName;
                StreamConnection c = (StreamConnection) Connector.open("http://www.highscores.example/j_index.cfm?gv="
                        + GameContext.encodeBase64(payload));
                // The refusal shows up as an IOException when the reply is opened.
                c.openInputStream();
            } else {
                send(table, userId, 1L, playerName);
            }
            fail("no IOException");
        } catch (IOException expected) {
        }
    }
}
