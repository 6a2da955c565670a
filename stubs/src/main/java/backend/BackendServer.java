// Stand-in backend for local runs and tests: the app's REST backend on the JDK's HTTP server (127.0.0.1, port from args[0], default 8080).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One call: query, parsed JSON body, raw body, headers and this server's base URL as the client reached it. */
    record Req(Map<String, String> query, JsonNode body, byte[] raw, String contentType, String token, String tenant, String base) {
    }

    interface Open {
        ObjectNode answer(Req r) throws Exception;
    }

    interface Authed {
        ObjectNode answer(BackendState.User u, Req r) throws Exception;
    }

    private final BackendState state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Open> open = new HashMap<>();
    private final Map<String, Authed> authed = new HashMap<>();

    private BackendServer(int port) throws IOException {
        state = new BackendState();
        BackendState s = state;
        open.put("POST service/user/login", r -> s.login(r.body(), r.base()));
        open.put("POST service/user/register", r -> s.register(r.body(), false, r.tenant(), r.base()));
        open.put("POST service/user/social_register", r -> s.register(r.body(), true, r.tenant(), r.base()));
        open.put("POST service/user/social_login", r -> s.socialLogin(BackendState.str(r.body(), "social_id"), BackendState.str(r.body(), "image_url"), r.base()));
        open.put("GET service/user/social_login", r -> s.socialLogin(r.query().getOrDefault("social_id", "").trim(), "", r.base()));
        open.put("POST service/user/forgot_password", r -> s.forgotPassword(r.body()));
        authed.put("POST service/user/changepass", (u, r) -> s.changePassword(u, r.body()));
        authed.put("GET service/user/getuser", (u, r) -> BackendState.ok("Success", s.userData(u, r.token(), r.base())));
        authed.put("POST service/user/update_user_profile", (u, r) -> s.updateProfile(u, r.body()));
        authed.put("POST service/user/update_userimage", (u, r) -> s.uploadImage(u, part(r.raw(), r.contentType(), "filedata")));
        authed.put("DELETE service/user/remove_userimage", (u, r) -> s.removeImage(u, r.token(), r.base()));
        authed.put("POST service/user/add_location", (u, r) -> s.addLocation(u, r.body()));
        authed.put("GET service/workouts/today", (u, r) -> r.query().containsKey("locid") ? s.todayWorkouts(u, r.query(), r.base()) : s.todayCounts(u));
        authed.put("POST service/workouts/submit_score", (u, r) -> s.submitScore(u, r.body()));
        authed.put("GET service/workouts/search", (u, r) -> s.search(u, r.query(), false, r.base()));
        authed.put("GET service/workouts/feed", (u, r) -> s.search(u, r.query(), true, r.base()));
        authed.put("GET service/workouts/recent", (u, r) -> s.history(u, r.query(), false, r.base()));
        authed.put("GET service/workouts/favorite", (u, r) -> s.history(u, r.query(), true, r.base()));
        authed.put("GET service/workouts/filter_workouts_with_date", (u, r) -> s.calendar(u, r.query(), r.base()));
        authed.put("GET service/training_plans/getTrainingPlans", (u, r) -> s.trainingPlans(u, r.base()));
        authed.put("GET service/training_plans/purchasedTrainingPlan", (u, r) -> s.purchasedPlan(u, r.query(), r.base()));
        authed.put("POST service/training_plans/insertPurchasedTraining", (u, r) -> s.restore(u, r.body()));
        authed.put("POST service/training_plans/completeWorkout", (u, r) -> s.completeWorkout(u, r.body()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app should use ("http://127.0.0.1:PORT/"). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public BackendState state() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on " + server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host) + "/";
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("files/") || path.startsWith("workout/") || path.equals("terms-conditions") || path.equals("privacy-policy")) {
                file(ex, path);
                return;
            }
            String route = ex.getRequestMethod().toUpperCase() + " " + path;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JsonNode body;
            try {
                body = raw.length == 0 || (type != null && type.startsWith("multipart/")) ? BackendState.JSON.createObjectNode() : BackendState.JSON.readTree(raw);
            } catch (IOException e) {
                send(ex, 400, BackendState.reply("400", "The request body is not valid JSON."));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("WTOKEN");
            Req r = new Req(query(ex.getRequestURI().getRawQuery()), body, raw, type, token, ex.getRequestHeaders().getFirst("WLOCATION"), base);
            synchronized (state) {
                if (open.containsKey(route)) {
                    send(ex, 200, open.get(route).answer(r));
                } else if (!authed.containsKey(route)) {
                    send(ex, 404, BackendState.reply("404", "Unknown call: " + route));
                } else {
                    BackendState.User u = state.byToken(token);
                    if (u == null) send(ex, 401, BackendState.reply("401", "Your session has expired. Please log in again."));
                    else send(ex, 200, authed.get(route).answer(u, r));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, BackendState.reply("500", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    /** Serves images, PDFs, QR images, uploads, the two HTML pages and each workout's shared page. */
    private void file(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        String name = p[p.length - 1];
        byte[] bytes = null;
        String type = null;
        synchronized (state) {
            if (p.length == 1) {
                JsonNode page = state.data.path("pages").path(path);
                List<String> paragraphs = new ArrayList<>();
                page.path("paragraphs").forEach(n -> paragraphs.add(n.asText()));
                if (page.has("title")) {
                    bytes = BackendMedia.html(page.get("title").asText(), paragraphs);
                    type = "text/html; charset=utf-8";
                }
            } else if (p.length == 2 && p[0].equals("workout") && name.matches("\\d{1,9}") && state.workouts.containsKey(Integer.parseInt(name))) {
                JsonNode w = state.workouts.get(Integer.parseInt(name));
                bytes = BackendMedia.html(w.get("name").asText(), List.of(w.path("description").asText("")));
                type = "text/html; charset=utf-8";
            } else if (p.length == 3 && p[1].equals("img") && name.matches("[a-z0-9-]{1,60}\\.png")) {
                bytes = name.equals("default-avatar.png") ? BackendMedia.avatar() : BackendMedia.picture(name);
                type = "image/png";
            } else if (p.length == 3 && p[1].equals("qr") && name.matches("\\d{1,9}\\.png")) {
                String code = state.memberCode(Integer.parseInt(name.substring(0, name.length() - 4)));
                if (code != null) {
                    bytes = BackendMedia.memberCode(code);
                    type = "image/png";
                }
            } else if (p.length == 3 && p[1].equals("user") && state.uploads.containsKey(name)) {
                bytes = state.uploads.get(name).bytes();
                type = state.uploads.get(name).type();
            } else if (p.length == 3 && p[1].equals("pdf") && name.endsWith(".pdf")) {
                JsonNode doc = state.data.path("pdfs").path(name.substring(0, name.length() - 4));
                if (doc.has("title")) {
                    List<List<String>> pages = new ArrayList<>();
                    for (JsonNode page : doc.path("pages")) {
                        List<String> lines = new ArrayList<>();
                        page.forEach(n -> lines.add(n.asText()));
                        pages.add(lines);
                    }
                    bytes = BackendMedia.pdf(doc.get("title").asText(), pages);
                    type = "application/pdf";
                }
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, bytes);
        }
    }

    private static void send(HttpExchange ex, int status, ObjectNode reply) throws IOException {
        send(ex, status, "application/json; charset=utf-8", BackendState.JSON.writeValueAsBytes(reply));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    static byte[] part(byte[] raw, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(raw, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (at >= 0) {
            int headStart = at + boundary.length() + 2;
            int bodyStart = indexOf(raw, headEnd, headStart);
            if (bodyStart < 0) return null;
            String head = new String(raw, headStart, bodyStart - headStart, StandardCharsets.ISO_8859_1);
            int end = indexOf(raw, delimiter, bodyStart + 4);
            if (end < 0) return null;
            if (head.matches("(?is).*content-disposition:[^\r\n]*;\\s*name=\"?" + java.util.regex.Pattern.quote(name) + "\"?(;|\\s|$).*")) {
                return java.util.Arrays.copyOfRange(raw, bodyStart + 4, end);
            }
            at = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
