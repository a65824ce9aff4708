/*
 * Stand-in for the tycoon game's online high-score server (www.highscores.example), which cannot be
 * had. It serves the game's protocol on 127.0.0.1 for the emulator's JVM to reach as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so it takes proxy-style requests
 * (GET http://www.highscores.example/j_index.cfm?gv=...) as well as plain ones.
 *
 * Request: gv = base64 of "<game>.<version>.<table>.5.<token>.<score>.<name>", token = "85", a
 * check digit, then the player's id (0 for a player with no id yet). Each request submits the
 * score to the table (a player keeps his best) and is answered with the table's top ten and the
 * player's id and rank:
 * <hsresult><highscores><entry><name>..</name><score>..</score></entry>..</highscores>
 * <user><id>..</id><rank>..</rank></user></hsresult>
 * Everything is held in memory. Usage: java highscore.HighScoreServer [port] (0 = any free port).
 */
package highscore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HighScoreServer implements HttpHandler {

    /** One player's best score in one table. */
    static class Entry {
        int id;
        long score;
        long order;
    }

    private final Map<Integer, String> names = new HashMap<Integer, String>();
    private final Map<String, List<Entry>> tables = new HashMap<String, List<Entry>>();
    private int lastId;
    private long submissions;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("High-score stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server with an empty store; stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/j_index.cfm", new HighScoreServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        String reply = null;
        String query = ex.getRequestURI().getRawQuery();
        if ("GET".equals(ex.getRequestMethod()) && query != null && query.startsWith("gv=")) {
            try {
                reply = answer(new String(Base64.getDecoder().decode(query.substring(3)), "ISO-8859-1"));
            } catch (IllegalArgumentException e) {
                reply = null;
            }
        }
        byte[] body = (reply == null ? "bad request" : reply).getBytes("ISO-8859-1");
        ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "text/xml; charset=ISO-8859-1");
        ex.sendResponseHeaders(reply == null ? 400 : 200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Stores the submission the parameters carry and answers with its table; null when they are not valid. */
    synchronized String answer(String params) {
        String[] p = params.split("\\.", 7);
        if (p.length < 7 || !p[4].startsWith("85") || p[4].length() < 4 || p[6].trim().length() == 0) {
            return null;
        }
        int id = Integer.parseInt(p[4].substring(3));
        long score = Long.parseLong(p[5]);
        if (!p[4].equals("85" + checksum(p[4].substring(3)) + id) || !p[2].matches("[123]")) {
            return null;
        }
        if (id == 0) {
            id = ++lastId;
        }
        lastId = Math.max(lastId, id);
        names.put(Integer.valueOf(id), p[6]);
        String key = p[0] + "." + p[1] + "." + p[2];
        List<Entry> table = tables.get(key);
        if (table == null) {
            table = new ArrayList<Entry>();
            tables.put(key, table);
        }
        Entry mine = null;
        for (Entry e : table) {
            if (e.id == id) {
                mine = e;
            }
        }
        if (mine == null) {
            mine = new Entry();
            mine.id = id;
            mine.score = score;
            mine.order = ++submissions;
            table.add(mine);
        } else if (score > mine.score) {
            mine.score = score;
            mine.order = ++submissions;
        }
        // Higher scores first; of equal scores, the one reached first.
        Collections.sort(table, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return a.score != b.score ? (a.score > b.score ? -1 : 1) : (a.order < b.order ? -1 : 1);
            }
        });
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<hsresult>\n<highscores>\n");
        for (int i = 0; i < table.size() && i < 10; i++) {
            Entry e = table.get(i);
            xml.append("<entry><name>").append(escape(names.get(Integer.valueOf(e.id))))
                    .append("</name><score>").append(e.score).append("</score></entry>\n");
        }
        xml.append("</highscores>\n<user><id>").append(id).append("</id><rank>").append(table.indexOf(mine) + 1)
                .append("</rank></user>\n</hsresult>\n");
        System.out.println("table " + key + ": player " + id + " (" + p[6] + ") sent " + score
                + ", best " + mine.score + ", rank " + (table.indexOf(mine) + 1));
        return xml.toString();
    }

    /** The token's check digit: the id's digits weighted 2, 6, 12, 20, ... (k*k + k), modulo 7. */
    static int checksum(String digits) {
        int sum = 0;
        for (int k = 1; k <= digits.length(); k++) {
            sum += (digits.charAt(k - 1) - '0') * (k * k + k);
        }
        return sum % 7;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
