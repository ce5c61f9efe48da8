// Stand-in for the game's server (it can't be had here): the REST API of api.ApiService under url.api,
// the bank page the shop helpers POST to, the push-token URL and plain pages for the other game URLs.
// Listens on 127.0.0.1 at the port of game-server.json (the one the raw/ settings name); data from that file.
package ru.lorvator.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.api.model.ClientConfigMessage;
import ru.lorvator.coreapp.api.model.Notification;
import ru.lorvator.coreapp.api.model.NotificationMessage;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.api.model.ShopItemMessage;

public class GameServer {

    /** One game's data; tests may change it (e.g. game(101).config.min_version = 5). */
    public static class Game {
        public ClientConfig config;
        public ArrayList<Notification> notifications;
        /** Products per store: "google", "yandex". */
        public Map<String, ArrayList<ShopItem>> products;
    }

    /** A payment the app reported. */
    public static class Order {
        public String store;
        public int gameId;
        public String userId;
        public String orderId;
        public String receipt;
        public String rsig;
        public boolean accepted;
    }

    private static class Data {
        int port;
        Map<String, Game> games;
    }

    private static final Gson GSON = new Gson();

    /** Games by id, loaded from game-server.json by start() and reset(). */
    public static volatile Map<String, Game> games;
    public static final List<Order> orders = new CopyOnWriteArrayList<>();
    /** Push tokens by "gameId/userId". */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Notification choices posted by the app, by "gameId/userId". */
    public static final Map<String, ArrayList<Notification>> choices = new ConcurrentHashMap<>();
    /** When either is set, every /api call answers HTTP failStatus (200 if 0) with {code: failCode}. */
    public static volatile int failStatus;
    public static volatile int failCode;

    private static HttpServer server;

    /** Returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", reset()), 0);
            server.createContext("/", GameServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Reloads the data file and forgets orders, tokens, choices and failure settings; returns the port. */
    public static int reset() {
        try (InputStream in = GameServer.class.getResourceAsStream("/ru/lorvator/stubs/game-server.json")) {
            Data data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
            games = new ConcurrentHashMap<>(data.games);
            orders.clear();
            tokens.clear();
            choices.clear();
            failStatus = 0;
            failCode = 0;
            SocialApi.reset();
            return data.port;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Game game(int gameId) {
        return games.get(String.valueOf(gameId));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.substring(1).split("/");
            boolean post = "POST".equals(ex.getRequestMethod());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (p[0].equals("api")) {
                api(ex, post, p, body);
            } else if (post && path.startsWith("/game/bank") && !path.startsWith("/game/bank/gold")) {
                bank(ex, body);
            } else if (post && p[0].equals("push") && p.length == 4) {
                String token = form(body).getOrDefault("token", body.trim());
                if (token.isEmpty()) {
                    json(ex, 400, code(-1, "Нет токена"));
                } else {
                    tokens.put(p[2] + "/" + p[3], token);
                    json(ex, 200, code(0, "OK"));
                }
            } else if (p[0].equals("vk") || p[0].equals("ok")) {
                SocialApi.handle(ex, p, body);
            } else {
                html(ex, 200, "Игра", "<p>Страница " + esc(path) + "</p>");
            }
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, boolean post, String[] p, String body) throws IOException {
        if (failStatus != 0 || failCode != 0) {
            json(ex, failStatus != 0 ? failStatus : 200, code(failCode, "Ошибка сервера"));
            return;
        }
        Game g = p.length > 2 ? games.get(p[2]) : null;
        if (p.length == 3 && p[1].equals("init") && !post) {
            ClientConfigMessage msg = new ClientConfigMessage();
            msg.code = g == null ? -1 : 0;
            msg.message = g == null ? "Игра не найдена" : "OK";
            msg.data = g == null ? null : g.config;
            json(ex, 200, msg);
        } else if (p.length == 4 && p[1].equals("notifications")) {
            String key = p[2] + "/" + p[3];
            boolean offered = g != null && g.notifications != null && !g.notifications.isEmpty();
            if (post) {
                if (offered) {
                    choices.put(key, GSON.<ArrayList<Notification>>fromJson(body, new TypeToken<ArrayList<Notification>>() {}.getType()));
                }
                json(ex, 200, code(offered ? 0 : -1, offered ? "OK" : "Нет уведомлений"));
            } else {
                NotificationMessage msg = new NotificationMessage();
                msg.data = offered ? choices.getOrDefault(key, g.notifications) : null;
                msg.code = offered ? 0 : -1;
                msg.message = offered ? "OK" : "Нет уведомлений";
                json(ex, 200, msg);
            }
        } else if (p.length == 5 && p[2].equals("products") && !post) {
            g = games.get(p[3]);
            ArrayList<ShopItem> items = g == null || g.products == null ? null : g.products.get(p[1]);
            ShopItemMessage msg = new ShopItemMessage();
            msg.code = items == null ? -1 : 0;
            msg.message = items == null ? "Нет товаров" : "OK";
            msg.data = items;
            json(ex, 200, msg);
        } else if (p.length == 5 && p[2].equals("payment") && post) {
            Map<String, String> f = form(body);
            Order o = new Order();
            o.store = p[1];
            o.gameId = Integer.parseInt(p[3]);
            o.userId = p[4];
            o.orderId = f.get("orderId");
            o.receipt = f.get("receipt");
            o.rsig = f.get("rsig");
            g = games.get(p[3]);
            List<ShopItem> items = g == null || g.products == null ? null : g.products.get(o.store);
            String productId = productId(o.receipt);
            if (items != null && productId != null) {
                for (ShopItem item : items) {
                    o.accepted |= item.inAppId.equals(productId);
                }
            }
            orders.add(o);
            json(ex, o.accepted ? 200 : 400, code(o.accepted ? 0 : -1, o.accepted ? "OK" : "Неизвестный товар"));
        } else {
            json(ex, 404, code(-1, "Не найдено"));
        }
    }

    /** The bank page: the posted prices (data={"currency":..,"prices":{id:{"price":..,"gold":..}}}) with a buy button each. */
    private static void bank(HttpExchange ex, String body) throws IOException {
        String data = body.startsWith("data=") ? body.substring(5) : "";
        if (!data.startsWith("{")) data = URLDecoder.decode(data, StandardCharsets.UTF_8);
        JsonObject prices;
        try {
            prices = JsonParser.parseString(data).getAsJsonObject().getAsJsonObject("prices");
        } catch (RuntimeException e) {
            prices = null;
        }
        if (prices == null) {
            html(ex, 400, "Банк", "<p>Нет цен</p>");
            return;
        }
        StringBuilder sb = new StringBuilder("<table>");
        for (Map.Entry<String, JsonElement> e : prices.entrySet()) {
            JsonObject item = e.getValue().getAsJsonObject();
            String id = esc(e.getKey());
            sb.append("<tr><td>").append(item.get("gold").getAsInt()).append(" золота</td><td>")
                    .append(esc(item.get("price").getAsString())).append("</td><td><button id=\"").append(id)
                    .append("\" onclick=\"Android.pay('").append(id).append("')\">Купить</button></td></tr>");
        }
        html(ex, 200, "Банк", sb.append("</table>").toString());
    }

    private static String productId(String receipt) {
        try {
            JsonElement id = JsonParser.parseString(receipt).getAsJsonObject().get("productId");
            return id == null ? null : id.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static Map<String, Object> code(int code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("message", message);
        return r;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void html(HttpExchange ex, int status, String title, String content) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
