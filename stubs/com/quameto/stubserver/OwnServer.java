package com.quameto.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's own servers at stats.example, cardgames.example and optimizer.example,
 * which no machine here can reach: one HTTPS server on 127.0.0.1:443. The JVM that runs the app
 * resolves those names to 127.0.0.1 (-Djdk.net.hosts.file, the file "hosts" beside this class) and
 * trusts the certificate of the keystore the build makes (-Djavax.net.ssl.trustStore), which this
 * server serves with. It answers from what it is sent and keeps it in memory while it runs:
 * <ul>
 * <li>/stat: deal and win records (form-encoded POST). A deal's reply carries how often the deal
 * was attempted and solved before, the fewest moves and the solution of the earlier win with the
 * fewest moves; a win's reply the rating changes. Every reply carries the player's rating and
 * rank and the deal's rating. A player (playerid, else the device id) starts at 1000, gains 20
 * for each win and loses 5 for each deal not won; a deal starts at 1000, gains 10 for each attempt
 * and loses 20 for each win. A request without stage, game or preset gets 400.</li>
 * <li>/stat/getinfo: the same ratings for the player's last deal.</li>
 * <li>/viewStat/: an HTML page of the query's player and game.</li>
 * <li>/messages: the messages of messages.json beside this class whose ids the device has not
 * seen.</li>
 * <li>/cardset/&lt;set&gt;/cards&lt;W&gt;x&lt;H&gt;[n].png|.zip and preview&lt;W&gt;x&lt;H&gt;.png:
 * plain sheets of cards of the asked size, laid out as CardsParameters reads them: one sheet of 4
 * suits by 13 ranks, two such blocks side by side (the last six ranks on the right) above 90 px, and a
 * zip of four sheets of 4, 3, 4 and 2 ranks above 195 px. A preview is three cards in a row.</li>
 * <li>/adwhirl/config?key=: the ad config of adwhirl.json beside this class for that key.</li>
 * <li>/gethint.php: the ad provider with the most shows less failures among the device's reports,
 * or 0 when none is ahead.</li>
 * <li>/reviews: review statuses, kept.</li>
 * </ul>
 * Tests start and stop it with {@link #start()} and {@link #stop()}; a start begins with nothing
 * kept.
 */
public class OwnServer {
    /** When not 0, every request gets this status and an empty body. */
    public static volatile int failStatus;
    /** The content type of the JSON replies. */
    public static volatile String jsonContentType = "application/json";

    private static final Map<String, Color> CARDSETS = Map.of(
            "classic", new Color(0xFFFFFF), "legacy", new Color(0xFFF3D6), "sharp", new Color(0xE3F2FD),
            "thin", new Color(0xE8F5E9), "xxl", new Color(0xFCE4EC));
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    /** The suits in the order of the sheets' columns. */
    private static final String SUITS = "\u2663\u2666\u2665\u2660";
    private static final Pattern CARDSET_FILE =
            Pattern.compile("/cardset/(\\w+)/(cards|preview)(\\d+)x(\\d+)n?\\.(png|zip)");

    private static HttpsServer server;
    private static ExecutorService threads;
    /** The form fields of each deal and win record, in the order they came. */
    private static final List<Map<String, String>> records = new ArrayList<>();
    private static final List<JsonObject> adReports = new ArrayList<>();
    private static final List<JsonObject> reviews = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        records.clear();
        adReports.clear();
        reviews.clear();
        failStatus = 0;
        jsonContentType = "application/json";

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        // the first provider's TLS: under Robolectric, Conscrypt's, whose EC parameters the JDK's
        // own TLS can't take
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        for (int attempt = 1; server == null; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                // another run on this machine has it; its tests stop theirs when done
                if (attempt == 600) throw e;
                Thread.sleep(100);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/stat", answer(OwnServer::stat));
        server.createContext("/viewStat/", answer(OwnServer::viewStat));
        server.createContext("/messages", answer(OwnServer::messages));
        server.createContext("/cardset/", answer(OwnServer::cardset));
        server.createContext("/adwhirl/config", answer(OwnServer::adConfig));
        server.createContext("/gethint.php", answer(OwnServer::hint));
        server.createContext("/reviews", answer(OwnServer::reviews));
        server.setExecutor(threads = Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        threads.shutdown();
        server = null;
    }

    /** The deal and win records kept so far. */
    public static List<Map<String, String>> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** The ad reports posted so far. */
    public static List<JsonObject> adReports() {
        synchronized (adReports) {
            return new ArrayList<>(adReports);
        }
    }

    /** The review statuses posted so far. */
    public static List<JsonObject> reviews() {
        synchronized (reviews) {
            return new ArrayList<>(reviews);
        }
    }

    private static HttpHandler answer(HttpHandler handler) {
        return exchange -> {
            try {
                if (failStatus != 0) {
                    send(exchange, failStatus, "text/plain", new byte[0]);
                } else {
                    handler.handle(exchange);
                }
            } catch (Throwable t) {
                send(exchange, 500, "text/plain", t.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    // stats.example/stat

    private static void stat(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/stat/getinfo")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String game = query.get("game");
            String player = query.getOrDefault("player_id", query.get("device_id"));
            synchronized (records) {
                Map<String, String> lastDeal = null;
                for (Map<String, String> r : records) {
                    if (r.get("stage").equals("deal") && r.get("game").equals(game) && player(r).equals(player)) lastDeal = r;
                }
                JsonObject reply = lastDeal != null ? ratings(lastDeal) : new JsonObject();
                if (lastDeal == null) addPlayerRatings(reply, game, player);
                sendJson(exchange, reply);
            }
            return;
        }
        Map<String, String> record = form(body(exchange));
        String stage = record.get("stage");
        if (!("deal".equals(stage) || "win".equals(stage)) || record.get("game") == null || record.get("preset") == null
                || (record.get("id") == null && record.get("playerid") == null)) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        synchronized (records) {
            JsonObject reply;
            if (stage.equals("deal")) {
                int attempted = 0, solved = 0;
                Map<String, String> best = null;
                for (Map<String, String> r : records) {
                    if (!sameDeal(r, record)) continue;
                    if (r.get("stage").equals("deal")) attempted++;
                    else {
                        solved++;
                        if (best == null || number(r.get("moves")) < number(best.get("moves"))) best = r;
                    }
                }
                records.add(record);
                reply = ratings(record);
                reply.addProperty("attempted", attempted);
                reply.addProperty("solved", solved);
                reply.addProperty("min-moves", best == null ? -1 : number(best.get("moves")));
                reply.addProperty("solution", best == null ? "" : best.getOrDefault("solution", ""));
            } else {
                JsonObject before = ratings(record);
                records.add(record);
                reply = ratings(record);
                reply.addProperty("player_rating_inc",
                        reply.get("player_rating").getAsInt() - before.get("player_rating").getAsInt());
                reply.addProperty("puzzle_rating_inc",
                        reply.get("puzzle_rating").getAsInt() - before.get("puzzle_rating").getAsInt());
            }
            sendJson(exchange, reply);
        }
    }

    /** The deal's rating and the player's rating and rank, as the records stand. */
    private static JsonObject ratings(Map<String, String> deal) {
        int attempted = 0, solved = 0;
        for (Map<String, String> r : records) {
            if (!sameDeal(r, deal)) continue;
            if (r.get("stage").equals("deal")) attempted++;
            else solved++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("preset", deal.get("preset"));
        reply.addProperty("puzzle_rating", Math.max(0, 1000 + 10 * attempted - 20 * solved));
        reply.addProperty("delta_if_lost", -5);
        addPlayerRatings(reply, deal.get("game"), player(deal));
        return reply;
    }

    private static void addPlayerRatings(JsonObject reply, String game, String player) {
        Set<String> players = new HashSet<>();
        for (Map<String, String> r : records) {
            if (r.get("game").equals(game)) players.add(player(r));
        }
        int rating = playerRating(game, player);
        int rank = 1;
        for (String other : players) {
            if (playerRating(game, other) > rating) rank++;
        }
        reply.addProperty("player_rating", rating);
        reply.addProperty("rank", rank);
        reply.addProperty("total_players", players.size());
        reply.addProperty("relative-rank", rank + " / " + Math.max(1, players.size()));
    }

    private static int playerRating(String game, String player) {
        int played = 0, won = 0;
        for (Map<String, String> r : records) {
            if (!r.get("game").equals(game) || !player(r).equals(player)) continue;
            if (r.get("stage").equals("deal")) played++;
            else won++;
        }
        return Math.max(0, 1000 + 20 * won - 5 * Math.max(0, played - won));
    }

    private static boolean sameDeal(Map<String, String> a, Map<String, String> b) {
        return a.get("game").equals(b.get("game")) && a.get("preset").equals(b.get("preset"))
                && String.valueOf(a.get("dealby")).equals(String.valueOf(b.get("dealby")));
    }

    private static String player(Map<String, String> record) {
        return record.getOrDefault("playerid", record.get("id"));
    }

    // cardgames.example/viewStat/

    private static void viewStat(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String game = String.valueOf(query.get("game"));
        String player = query.getOrDefault("player_id", query.get("device_id"));
        StringBuilder html = new StringBuilder();
        synchronized (records) {
            // attempts, wins and fewest moves of each deal the player played
            Map<String, int[]> deals = new LinkedHashMap<>();
            for (Map<String, String> r : records) {
                if (!r.get("game").equals(game) || !player(r).equals(player)) continue;
                int[] deal = deals.computeIfAbsent(r.get("preset") + " / " + r.get("dealby"), k -> new int[]{0, 0, -1});
                if (r.get("stage").equals("deal")) {
                    deal[0]++;
                } else {
                    deal[1]++;
                    int moves = number(r.get("moves"));
                    if (deal[2] < 0 || moves < deal[2]) deal[2] = moves;
                }
            }
            JsonObject ratings = new JsonObject();
            addPlayerRatings(ratings, game, player);
            html.append("<html lang=\"").append(escape(query.get("lang"))).append("\"><body><h1>")
                    .append(escape(query.getOrDefault("player_alias", player))).append(" - ").append(escape(game))
                    .append("</h1><p>Rating ").append(ratings.get("player_rating").getAsInt())
                    .append(", place ").append(ratings.get("relative-rank").getAsString()).append("</p>")
                    .append("<h2 id=\"statsPerDealHeader\">Deals</h2>")
                    .append("<table><tr><th>Deal / cards dealt</th><th>Attempts</th><th>Won</th><th>Fewest moves</th></tr>");
            for (Map.Entry<String, int[]> deal : deals.entrySet()) {
                int[] d = deal.getValue();
                html.append("<tr><td>").append(escape(deal.getKey())).append("</td><td>").append(d[0])
                        .append("</td><td>").append(d[1]).append("</td><td>").append(d[2] < 0 ? "" : d[2]).append("</td></tr>");
            }
        }
        html.append("</table></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // cardgames.example/messages

    private static void messages(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        Set<String> seen = new HashSet<>();
        if (request.has("seen")) {
            for (JsonElement id : request.getAsJsonArray("seen")) seen.add(id.getAsString());
        }
        JsonArray messages = new JsonArray();
        for (JsonElement message : dataFile("messages.json").getAsJsonArray("messages")) {
            if (!seen.contains(message.getAsJsonObject().get("id").getAsString())) messages.add(message);
        }
        JsonObject reply = new JsonObject();
        reply.add("messages", messages);
        sendJson(exchange, reply);
    }

    // cardgames.example/cardset/

    private static void cardset(HttpExchange exchange) throws IOException {
        Matcher file = CARDSET_FILE.matcher(exchange.getRequestURI().getPath());
        Color colour = file.matches() ? CARDSETS.get(file.group(1)) : null;
        if (colour == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int cardW = Integer.parseInt(file.group(3));
        int cardH = Integer.parseInt(file.group(4));
        if (file.group(2).equals("preview")) {
            send(exchange, 200, "image/png", png(sheet(cardW, cardH, 3, 1, colour, (x, y) -> 12 - x)));
        } else if (file.group(5).equals("zip")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                int[] ranksOnSheet = {4, 3, 4, 2};
                for (int i = 0, first = 0; i < ranksOnSheet.length; first += ranksOnSheet[i++]) {
                    final int firstRank = first;
                    out.putNextEntry(new ZipEntry("cards" + cardW + "x" + cardH + "n-" + i + ".png"));
                    out.write(png(sheet(cardW, cardH, 4, ranksOnSheet[i], colour, (x, y) -> firstRank + y)));
                    out.closeEntry();
                }
            }
            send(exchange, 200, "application/zip", zip.toByteArray());
        } else if (cardW > 90) {
            send(exchange, 200, "image/png", png(sheet(cardW, cardH, 8, 7, colour, (x, y) -> y + (x < 4 ? 0 : 7))));
        } else {
            send(exchange, 200, "image/png", png(sheet(cardW, cardH, 4, 13, colour, (x, y) -> y)));
        }
    }

    /**
     * Cards of the set's colour with a grey edge and their rank and suit, columns by rows of them;
     * the suit is the column within each group of four, rankAt gives a cell's rank (from 0, the ace).
     */
    private static BufferedImage sheet(int cardW, int cardH, int columns, int rows, Color colour,
                                       IntBinaryOperator rankAt) {
        BufferedImage image = new BufferedImage(cardW * columns, cardH * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, cardW / 4)));
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                int rank = rankAt.applyAsInt(x, y), suit = x % 4;
                g.setColor(colour);
                g.fillRect(x * cardW, y * cardH, cardW, cardH);
                g.setColor(Color.GRAY);
                g.drawRect(x * cardW, y * cardH, cardW - 1, cardH - 1);
                if (rank < 13) {
                    g.setColor(suit == 1 || suit == 2 ? Color.RED : Color.BLACK);
                    g.drawString(RANKS[rank] + SUITS.charAt(suit), x * cardW + cardW / 12, y * cardH + cardW / 3);
                }
            }
        }
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // cardgames.example/adwhirl/config, optimizer.example/gethint.php, cardgames.example/reviews

    private static void adConfig(HttpExchange exchange) throws IOException {
        JsonElement config = dataFile("adwhirl.json").get(form(exchange.getRequestURI().getRawQuery()).get("key"));
        if (config == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            sendJson(exchange, config);
        }
    }

    private static void hint(HttpExchange exchange) throws IOException {
        JsonObject report = JsonParser.parseString(body(exchange)).getAsJsonObject();
        String device = report.get("did").getAsString();
        // shows less failures of each provider the device reported
        Map<Integer, Integer> score = new HashMap<>();
        synchronized (adReports) {
            adReports.add(report);
            for (JsonObject r : adReports) {
                if (!r.get("did").getAsString().equals(device)) continue;
                JsonObject event = r.getAsJsonObject("Event");
                int kind = event.get("event").getAsInt();
                score.merge(event.get("providerId").getAsInt(), kind == 1 ? 1 : kind == 0 ? -1 : 0, Integer::sum);
            }
        }
        int best = 0;
        for (Map.Entry<Integer, Integer> provider : score.entrySet()) {
            if (provider.getValue() > 0 && (best == 0 || provider.getValue() > score.get(best))) best = provider.getKey();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("providerId", best);
        sendJson(exchange, reply);
    }

    private static void reviews(HttpExchange exchange) throws IOException {
        synchronized (reviews) {
            reviews.add(JsonParser.parseString(body(exchange)).getAsJsonObject());
        }
        sendJson(exchange, new JsonObject());
    }

    // plumbing

    private static JsonObject dataFile(String name) throws IOException {
        try (InputStream in = OwnServer.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, jsonContentType, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
