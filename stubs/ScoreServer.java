/*
 * Stand-in for the game's online score server, which can't be had: a plain in-memory server for
 * the two calls that KnightRaid_M2 makes. Run it before the game with
 *     java stubs/ScoreServer.java [port]
 * (port 8080 when none is given); the game reaches it through its Score-Server setting.
 *   GET /wapsite/SubmitScore.asp?game=G&name=N&score=S&series=X  keeps N and S for game G
 *   GET /wapsite/ShowScore.asp?game=G&series=X&top=K  G's K best scores, highest first, as
 *       name~~score~~name~~score, or an empty body when none is kept
 * Nothing is stored on disk: the scores are gone when it stops.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    // game -> its kept scores, each {name, score}
    static final Map<String, List<String[]>> scores = new HashMap<String, List<String[]>>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wapsite/SubmitScore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            int score = Integer.parseInt(query.get("score"));
            synchronized (scores) {
                List<String[]> kept = scores.computeIfAbsent(query.get("game"), game -> new ArrayList<String[]>());
                kept.add(new String[] {query.get("name"), Integer.toString(score)});
                kept.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            }
            reply(exchange, "");
        });
        server.createContext("/wapsite/ShowScore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            StringBuilder body = new StringBuilder();
            synchronized (scores) {
                List<String[]> kept = scores.getOrDefault(query.get("game"), new ArrayList<String[]>());
                int top = Math.min(Integer.parseInt(query.get("top")), kept.size());
                for (int i = 0; i < top; i++) {
                    body.append(i == 0 ? "" : "~~").append(kept.get(i)[0]).append("~~").append(kept.get(i)[1]);
                }
            }
            reply(exchange, body.toString());
        });
        server.start();
        System.out.println("Score server on 127.0.0.1:" + port);
    }

    static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
