// Stands in for the game's score server (getid.jsp, changemobile.jsp, updateranking.jsp), which
// cannot be had: a plain HTTP server on loopback keeping ids, keys, phone numbers and scores in
// memory. Every request reaches it twice (the game discards the first reply); each page copes.
package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    private static class Player {
        String key;
        String mobile = "";
        String nick = "";
        Integer score;
        String update = "-1";
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Random random = new Random();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("Score server at http://127.0.0.1:" + server.getAddress().getPort() + "/score/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Player player = players.get(q.get("id"));
        String body;
        if (page.equals("getid.jsp")) {
            String id = String.valueOf(players.size() + 1);
            player = new Player();
            player.key = Long.toHexString(random.nextLong()).toUpperCase();
            players.put(id, player);
            body = "<State>0</State><Message>OK</Message><id>" + id + "</id><key>" + player.key + "</key>";
        } else if (!page.equals("changemobile.jsp") && !page.equals("updateranking.jsp")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (player == null || !md5(player.key + ":" + q.get("time")).equals(q.get("md5"))) {
            body = "<State>1</State><Message>校验失败</Message>";
        } else if (page.equals("changemobile.jsp")) {
            player.mobile = q.get("mobile");
            body = "<State>0</State><Message>OK</Message>";
        } else {
            int score = Integer.parseInt(q.get("score"));
            if (player.score == null || score > player.score) {
                player.score = score;
            }
            player.nick = q.get("username");
            player.update = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            // Highest score first; ties keep the order the players were created in
            List<Player> ranked = players.values().stream().filter(p -> p.score != null)
                    .sorted(Comparator.comparing((Player p) -> p.score).reversed()).collect(Collectors.toList());
            List<Player> top = ranked.subList(0, Math.min(10, ranked.size()));
            StringBuilder sb = new StringBuilder("<State>0</State><Message>OK</Message><ScoreTop count='" + top.size() + "'>");
            for (Player p : top) {
                sb.append("<TopRecord><Nick>").append(p.nick).append("</Nick><Mobile>").append(p.mobile)
                        .append("</Mobile><Score>").append(p.score).append("</Score></TopRecord>");
            }
            body = sb.append("</ScoreTop><Ranking>").append(ranked.indexOf(player) + 1).append("</Ranking><Update>")
                    .append(player.update).append("</Update>").toString();
        }
        byte[] bytes = ("<Response>" + body + "</Response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
