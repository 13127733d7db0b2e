// Replaces the press web service: a small in-memory HTTP server answering the app's requests (those of model/Model.java).
package com.torlano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PressServer {
    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Object> config;
    private final List<Map<String, Object>> posts;                  // newest (highest id) first
    private final Map<Integer, Map<String, Object>> channels = new HashMap<>();
    private final List<String[]> feedbacks = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Set<Integer>> pushes = new HashMap<>();
    private final Map<String, Integer> searches = new LinkedHashMap<>(); // query -> count, first searched first

    private PressServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        config = cast(Json.parse(Files.readString(new File(dataDir, "config.json").toPath())));
        config.remove("_comment");
        for (Object channel : (List<?>) config.get("channels")) {
            channels.put(num(channel, "id"), cast(channel));
        }
        Map<String, Object> postsFile = cast(Json.parse(Files.readString(new File(dataDir, "posts.json").toPath())));
        posts = new ArrayList<>(cast(postsFile.get("posts")));
        posts.sort((a, b) -> num(b, "id") - num(a, "id"));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
    }

    public static PressServer start(int port, File dataDir) throws IOException {
        PressServer server = new PressServer(port, dataDir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, new File(args.length > 1 ? args[1] : "stubs/press-server/data"));
        System.out.println("press service replacement on http://localhost:" + port + "/");
    }

    public synchronized List<String[]> feedbacks() { return new ArrayList<>(feedbacks); }
    public synchronized Map<String, String> tokens() { return new HashMap<>(tokens); }
    public synchronized Set<Integer> subscriptions(String device) { return new TreeSet<>(pushes.getOrDefault(device, Set.of())); }
    public synchronized List<String> trends() { return topTrends(Integer.MAX_VALUE); }

    // "/<sub>/<endpoint>" answers JSON, "/<sub>/images/<file>" and "/<sub>/banners/<file>" serve PNG files.
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String[] seg = ex.getRequestURI().getPath().split("/");
            if (seg.length == 4 && (seg[2].equals("images") || seg[2].equals("banners"))) {
                File file = new File(new File(dataDir, seg[2]), seg[3]);
                if (file.isFile()) {
                    send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
                    return;
                }
            } else if (seg.length == 3) {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "localhost:" + http.getAddress().getPort();
                Map<String, Object> reply;
                try {
                    reply = answer(seg[2], params(ex), "http://" + host + "/" + seg[1] + "/images/");
                } catch (RuntimeException e) {
                    reply = error("bad request: " + e.getMessage());
                }
                if (reply != null) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
        }
    }

    private synchronized Map<String, Object> answer(String endpoint, Map<String, String> p, String imgBase) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        String device = p.getOrDefault("device", "");
        switch (endpoint) {
            case "get_config.php":
                r.putAll(config);
                break;
            case "get_channel_posts.php":
                int channel = Integer.parseInt(p.get("channel"));
                page(r, post -> num(post, "channel_id") == channel, p, imgBase);
                break;
            case "get_category_posts.php":
                String code = p.getOrDefault("category", "");
                page(r, post -> inCategory(channels.get(num(post, "channel_id")), code), p, imgBase);
                break;
            case "get_pushed_posts.php":
                Set<Integer> favourites = ids(p.get("channels"));
                page(r, post -> favourites.contains(num(post, "channel_id")), p, imgBase);
                break;
            case "get_last_posts.php":
                Set<Integer> seen = new HashSet<>();
                List<Object> lastPosts = new ArrayList<>();
                for (Map<String, Object> post : posts) {
                    if (seen.add(num(post, "channel_id"))) lastPosts.add(postJson(post, imgBase));
                }
                r.put("posts", lastPosts);
                break;
            case "get_post_cache.php":
                int id = Integer.parseInt(p.get("id"));
                Map<String, Object> found = posts.stream().filter(post -> num(post, "id") == id).findFirst().orElse(null);
                if (found == null) return error("unknown post " + id);
                r.put("post", postJson(found, imgBase));
                break;
            case "search_posts.php":
                String q = p.getOrDefault("q", "").trim().toLowerCase();
                if (q.length() < 3) return error("query too short");
                if (intParam(p, "last", 0) == 0 && !"1".equals(p.get("keyword"))) searches.merge(q, 1, Integer::sum);
                page(r, post -> str(post, "title").toLowerCase().contains(q) || str(post, "desc").toLowerCase().contains(q), p, imgBase);
                r.put("keywords", topTrends(10));
                break;
            case "new_session.php":
                r.put("keywords", topTrends(10));
                break;
            case "send_feedback.php":
                String message = p.getOrDefault("message", "").trim();
                if (message.isEmpty()) return error("empty message");
                feedbacks.add(new String[] {p.getOrDefault("email", ""), message});
                break;
            case "update_token.php":
                if (device.isEmpty()) return error("no device");
                tokens.put(device, p.getOrDefault("token", ""));
                break;
            case "add_channel_push.php":
            case "remove_channel_push.php":
            case "update_channels_push.php":
                if (device.isEmpty()) return error("no device");
                Set<Integer> subs = pushes.computeIfAbsent(device, k -> new TreeSet<>());
                if (endpoint.startsWith("add")) subs.add(Integer.parseInt(p.get("channel")));
                else if (endpoint.startsWith("remove")) subs.remove(Integer.parseInt(p.get("channel")));
                else { subs.clear(); subs.addAll(ids(p.get("channels"))); }
                r.put("channels", new ArrayList<>(subs));
                break;
            default:
                return null;
        }
        return r;
    }

    // Posts passing the filter with id < last (all when last is 0), newest first, at most nb.
    private void page(Map<String, Object> r, Predicate<Map<String, Object>> filter, Map<String, String> p, String imgBase) {
        int last = intParam(p, "last", 0);
        int nb = intParam(p, "nb", 20);
        if (nb <= 0) nb = 20;
        List<Object> out = new ArrayList<>();
        boolean nomore = true;
        for (Map<String, Object> post : posts) {
            if ((last > 0 && num(post, "id") >= last) || !filter.test(post)) continue;
            if (out.size() == nb) {
                nomore = false;
                break;
            }
            out.add(postJson(post, imgBase));
        }
        r.put("posts", out);
        r.put("nomore", nomore);
    }

    private static boolean inCategory(Map<String, Object> channel, String code) {
        if (channel == null) return false;
        if (code.isEmpty()) return true;
        if (code.equals("video")) return num(channel, "video") != 0;
        return code.equals(str(channel, "catego")) || code.equals(str(channel, "catego2"));
    }

    private static Map<String, Object> postJson(Map<String, Object> post, String imgBase) {
        Map<String, Object> json = new LinkedHashMap<>(post);
        String img = str(post, "img");
        json.put("img", img.isEmpty() ? "" : imgBase + img);
        return json;
    }

    private List<String> topTrends(int max) {
        List<String> list = new ArrayList<>(searches.keySet());
        list.sort((a, b) -> searches.get(b) - searches.get(a)); // stable: ties keep first-searched order
        return new ArrayList<>(list.subList(0, Math.min(max, list.size())));
    }

    private static Map<String, Object> error(String text) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "ERROR");
        r.put("error", text);
        return r;
    }

    // GET query and url-encoded POST body, merged.
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String raw : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (raw == null || raw.isEmpty()) continue;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                p.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> set = new TreeSet<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) set.add(Integer.parseInt(s.trim()));
            }
        }
        return set;
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static int num(Object map, String key) {
        Object v = ((Map<?, ?>) map).get(key);
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static String str(Object map, String key) {
        Object v = ((Map<?, ?>) map).get(key);
        return v == null ? "" : v.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}
