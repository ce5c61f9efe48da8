// Stand-in for the VK API (api.vk.com/method/...) and the OK API (api.ok.ru/fb.do), which can't be reached here:
// only the methods this app calls, answered from social-api.json; user photos are small PNG squares served here.
// GameServer hands it the paths /vk/... and /ok/...; install(port) sends the SDKs' requests there (and keeps
// every other outside host off the network).
package ru.lorvator.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class SocialApi {

    public static class Vk {
        /** Access token -> user id. */
        public Map<String, Integer> tokens;
        /** User id -> "first last". */
        public Map<String, String> users;
        /** User id -> friends' ids. */
        public Map<String, List<Integer>> friends;
        /** Who plays this app. */
        public List<Integer> app_users;
        /** Group id -> members' ids. */
        public Map<String, List<Integer>> groups;
    }

    public static class Ok {
        /** Access token -> uid. */
        public Map<String, String> tokens;
        /** Uid -> name. */
        public Map<String, String> users;
    }

    private static class Data {
        Vk vk;
        Ok ok;
    }

    /** Loaded from social-api.json by reset(); tests may change them. */
    public static volatile Vk vk;
    public static volatile Ok ok;
    /** Parameters of every apps.sendRequest accepted, with "from_id" the sender. */
    public static final List<Map<String, String>> vkRequests = new CopyOnWriteArrayList<>();

    private static final String INSTALLED = "ru.lorvator.stubs.SocialApi.port";

    public static void reset() {
        Data data = new Gson().fromJson(new InputStreamReader(SocialApi.class.getResourceAsStream(
                "/ru/lorvator/stubs/social-api.json"), StandardCharsets.UTF_8), Data.class);
        vk = data.vk;
        ok = data.ok;
        vkRequests.clear();
    }

    /**
     * Sends http(s) requests for api.vk.com and api.ok.ru to http://127.0.0.1:port/vk/... and /ok/..., those for
     * other outside hosts to /host/...; 127.0.0.1 and other protocols go to the JDK's own handlers. A JVM takes one
     * factory: later calls (other Robolectric sandboxes) keep the first.
     */
    public static void install(final int port) {
        try {
            final URL http = new URL("http://127.0.0.1/");
            final URL https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String host = u.getHost();
                    if (host.equals("127.0.0.1") || host.equals("localhost")) {
                        return new URL(protocol.equals("https") ? https : http, u.toString()).openConnection();
                    }
                    // Other outside hosts (Google Analytics) get the game server's plain page: nothing leaves this machine.
                    String to = host.equals("api.vk.com") ? "/vk" : host.equals("api.ok.ru") ? "/ok" : "/" + host;
                    return new URL(http, "http://127.0.0.1:" + port + to + u.getFile()).openConnection();
                }
            });
            System.setProperty(INSTALLED, String.valueOf(port));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            if (!String.valueOf(port).equals(System.getProperty(INSTALLED))) throw e;
        }
    }

    static void handle(HttpExchange ex, String[] p, String body) throws IOException {
        if (p.length == 3 && p[1].equals("photo")) {
            photo(ex, p[2]);
            return;
        }
        // Both SDKs POST their parameters as a form.
        Map<String, String> q = GameServer.form(body);
        String photos = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/" + p[0] + "/photo/";
        GameServer.json(ex, 200, p[0].equals("vk") ? vk(p[p.length - 1], q, photos) : ok(q, photos));
    }

    private static Object vk(String method, Map<String, String> q, String photos) {
        Integer me = vk.tokens.get(q.get("access_token"));
        if (me == null) return vkError(5, "User authorization failed: invalid access_token.", q);
        List<Integer> friends = vk.friends.getOrDefault(me.toString(), new ArrayList<>());
        List<Integer> members = vk.groups.get(q.get("group_id"));
        boolean photo = Arrays.asList(q.getOrDefault("fields", "").split(",")).contains("photo_max");
        switch (method) {
            case "users.get":
                return response(users(ids(q.getOrDefault("user_ids", me.toString())), photo, photos));
            case "friends.get":
                int count = Math.min(friends.size(), Integer.parseInt(q.getOrDefault("count", "5000")));
                // Items are always user objects here and offset is ignored. VK's friends.get gives
                // plain ids unless fields are asked for, and it honours offset.
                return response(Map.of("count", friends.size(), "items", users(friends.subList(0, count), photo, photos)));
            case "friends.getAppUsers":
                return response(friends.stream().filter(vk.app_users::contains).collect(Collectors.toList()));
            case "groups.isMember":
                if (members == null) return vkError(100, "One of the parameters specified was missing or invalid: group_id", q);
                return response(members.contains(Integer.valueOf(q.get("user_id"))) ? 1 : 0);
            case "groups.join":
                if (members == null) return vkError(100, "One of the parameters specified was missing or invalid: group_id", q);
                if (!members.contains(me)) members.add(me);
                return response(1);
            case "apps.sendRequest":
                if (!friends.contains(Integer.valueOf(q.get("user_id")))) return vkError(15, "Access denied", q);
                Map<String, String> request = new HashMap<>(q);
                request.put("from_id", me.toString());
                vkRequests.add(request);
                return response(vkRequests.size());
            default:
                return vkError(3, "Unknown method passed", q);
        }
    }

    private static Object ok(Map<String, String> q, String photos) {
        String uid = ok.tokens.get(q.get("access_token"));
        Map<String, Object> r = new LinkedHashMap<>();
        // Only the token and the method name are checked. The sig and application_key that the OK
        // API requires are not.
        if (uid == null || !"users.getCurrentUser".equals(q.get("method"))) {
            r.put("error_code", uid == null ? 102 : 3);
            r.put("error_msg", uid == null ? "PARAM_SESSION_EXPIRED : Session expired" : "METHOD : Method not found");
        } else {
            r.put("uid", uid);
            r.put("name", ok.users.get(uid));
            r.put("pic_3", photos + uid + ".png");
        }
        return r;
    }

    private static List<Integer> ids(String list) {
        return Arrays.stream(list.split(",")).map(Integer::valueOf).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> users(List<Integer> ids, boolean photo, String photos) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Integer id : ids) {
            String name = vk.users.get(id.toString());
            if (name == null) continue;
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", id);
            user.put("first_name", name.split(" ")[0]);
            user.put("last_name", name.split(" ")[1]);
            if (photo) user.put("photo_max", photos + id + ".png");
            users.add(user);
        }
        return users;
    }

    private static Map<String, Object> response(Object value) {
        return Map.of("response", value);
    }

    private static Map<String, Object> vkError(int code, String message, Map<String, String> q) {
        List<Map<String, String>> params = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("access_token")) params.add(Map.of("key", e.getKey(), "value", e.getValue()));
        }
        return Map.of("error", Map.of("error_code", code, "error_msg", message, "request_params", params));
    }

    /** A 50x50 PNG of one colour, taken from the name (id.png). */
    private static void photo(HttpExchange ex, String name) throws IOException {
        // Every photo here is one flat colour. VK and OK give links to the users' real pictures.
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[50 * 50];
        Arrays.fill(pixels, name.hashCode() & 0xffffff);
        image.setRGB(0, 0, 50, 50, pixels, 0, 50);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
