/*
 * Stand-in for the studio's web servers (global high scores, news, ad config, crash reports), run
 * on this machine for the tests and the phone launcher. The app keeps its host names; the JVM's
 * hosts file (-Djdk.net.hosts.file=src/test/hosts) points them at 127.0.0.1, where this listens
 * on port 80.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudioServer {
    /** The news page and the ad config that the server hands out. */
    private static final File FILES = new File("stubs/host/files");

    private final HttpServer server;
    private final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
    private final List<String> crashReports = new ArrayList<String>();

    private StudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/scramble/highscores/hspost.pl", this::postScore);
        server.createContext("/scramble/highscores/hslist.pl", this::listScores);
        server.createContext("/index.php/in-game-news", exchange -> serveFile(exchange, "news.html"));
        server.createContext("/app/adconfig.json", exchange -> serveFile(exchange, "adconfig.json"));
        server.createContext("/server/uncaught-exception.pl", this::keepCrashReport);
        server.start();
    }

    public static StudioServer start() throws IOException {
        return new StudioServer();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> getScores() {
        return new ArrayList<Map<String, String>>(scores);
    }

    public synchronized List<String> getCrashReports() {
        return new ArrayList<String>(crashReports);
    }

    /** Stores a posted score; a score already held (same device and date) is answered 405. */
    private synchronized void postScore(HttpExchange exchange) throws IOException {
        Map<String, String> score = readForm(exchange);
        for (Map<String, String> held : scores) {
            if (held.get("device_id").equals(score.get("device_id"))
                    && held.get("gmt_date").equals(score.get("gmt_date"))) {
                reply(exchange, 405, "already submitted");
                return;
            }
        }
        scores.add(score);
        reply(exchange, 200, "ok");
    }

    /** Lists the scores best first, one per line; with a cutoff, only those posted at or after it. */
    private synchronized void listScores(HttpExchange exchange) throws IOException {
        String cutoff = readForm(exchange).get("cutoff");
        List<Map<String, String>> listed = new ArrayList<Map<String, String>>();
        for (Map<String, String> score : scores) {
            if (cutoff == null || Long.parseLong(score.get("gmt_date")) >= Long.parseLong(cutoff)) {
                listed.add(score);
            }
        }
        Collections.sort(listed, Comparator.<Map<String, String>>comparingLong(s -> -Long.parseLong(s.get("score")))
                .thenComparingLong(s -> Long.parseLong(s.get("rounds")))
                .thenComparingLong(s -> -Long.parseLong(s.get("gmt_date"))));
        StringBuilder body = new StringBuilder();
        for (Map<String, String> s : listed) {
            body.append(String.join(",", s.get("gmt_date"), s.get("name"), s.get("score"), s.get("rounds"),
                    s.get("accum_play_time"), s.get("sw_version"), s.get("latitude"), s.get("longitude"), "1",
                    s.get("mode"))).append('\n');
        }
        reply(exchange, 200, body.toString());
    }

    /** Keeps a crash report and logs it. */
    private synchronized void keepCrashReport(HttpExchange exchange) throws IOException {
        String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("server: crash report\n" + report);
        crashReports.add(report);
        reply(exchange, 200, "ok");
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        reply(exchange, 200, new String(Files.readAllBytes(new File(FILES, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
