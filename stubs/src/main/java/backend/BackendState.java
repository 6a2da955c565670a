// Stand-in backend for local runs and tests: the in-memory state (users, tokens, scores, plans) and the answer of every call.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Holds everything the server knows; callers synchronize on this object. */
public class BackendState {

    static final ObjectMapper JSON = new ObjectMapper();
    /** The client's own password rule (SignupActivity, FragmentChangePassword). */
    private static final String PASSWORD_RULE = "^[A-Za-z0-9_.,\\-]{8,}$";
    private static final String YOUTUBE = "https://www.youtube.com/watch?v=";

    static final class User {
        int id;
        String email, salt, hash, tempPassword, first = "", last = "", phone = "", gender = "";
        String socialId, socialType, socialImage, upload;
        final List<Integer> locations = new ArrayList<>();
        final Set<String> touchDevices = new HashSet<>();
        /** Owned plan id -> day it was granted (plan group dates count from it). */
        final Map<String, LocalDate> plans = new LinkedHashMap<>();
        /** "planId:workoutId" of completed plan workouts. */
        final Set<String> completed = new HashSet<>();
    }

    static final class Score {
        int seq, user, workout, location;
        Integer group;
        String score, date, comments, time;
        int share, favorite;
        LocalDate day;
    }

    record Upload(String type, byte[] bytes) {
    }

    final JsonNode data;
    final Map<Integer, JsonNode> locations = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> workouts = new LinkedHashMap<>();
    final Map<String, JsonNode> plans = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Score> scores = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1, nextScore = 1, nextUpload = 1;

    BackendState() throws IOException {
        try (InputStream in = BackendState.class.getResourceAsStream("/backend/data.json")) {
            if (in == null) throw new IOException("backend/data.json is not on the class path");
            data = JSON.readTree(in);
        }
        for (JsonNode l : data.path("locations")) locations.put(l.get("id").asInt(), l);
        for (JsonNode w : data.path("workouts")) workouts.put(w.get("id").asInt(), (ObjectNode) w);
        for (JsonNode p : data.path("plans")) {
            plans.put(p.get("id").asText(), p);
            for (JsonNode g : p.path("groups")) {
                for (JsonNode id : g.path("workouts")) {
                    workouts.get(id.asInt()).put("location", p.get("location").asInt())
                            .put("group_id", g.get("id").asText()).put("group_name", g.get("name").asText()).put("plan", p.get("id").asText());
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    static ObjectNode reply(String code, String message) {
        ObjectNode r = JSON.createObjectNode();
        ObjectNode h = r.putObject("header").put("code", code);
        if (message != null) h.put("message", message);
        return r;
    }

    static ObjectNode ok(String message, JsonNode data) {
        ObjectNode r = reply("200", message);
        if (data != null) r.set("data", data);
        return r;
    }

    private static ObjectNode counted(ObjectNode r, int count) {
        ((ObjectNode) r.get("header")).put("count", String.valueOf(count));
        return r;
    }

    static String str(JsonNode n, String key) {
        JsonNode v = n.path(key);
        return v.isValueNode() && !v.isNull() ? v.asText().trim() : "";
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static <T> List<T> page(List<T> rows, Map<String, String> q) {
        int start = Math.max(0, num(q.getOrDefault("start", "0"), 0)), n = Math.max(0, num(q.getOrDefault("rows", "20"), 20));
        return start >= rows.size() ? List.of() : rows.subList(start, Math.min(rows.size(), start + n));
    }

    private static LocalDate today() {
        return LocalDate.now();
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User byToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(User u, String password) {
        u.salt = secret(12);
        u.hash = hash(u.salt, password);
        u.tempPassword = null;
    }

    private static boolean passwordMatches(User u, String password) {
        return !password.isEmpty() && (u.hash != null && u.hash.equals(hash(u.salt, password)) || password.equals(u.tempPassword));
    }

    String locationName(int id) {
        JsonNode l = locations.get(id);
        return l == null ? "" : l.get("name").asText();
    }

    private ObjectNode locationJson(int id) {
        return JSON.createObjectNode().put("location_id", String.valueOf(id)).put("location_name", locationName(id));
    }

    static String imageUrl(String base, String name) {
        return base + "files/img/" + name + ".png";
    }

    private static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    // ---------------------------------------------------------------- users and sessions

    ObjectNode userData(User u, String token, String base) {
        ObjectNode d = JSON.createObjectNode();
        d.put("token", token);
        d.put("workout_share_image_url", imageUrl(base, "share"));
        d.put("qr_image", base + "files/qr/" + u.id + ".png");
        ObjectNode p = d.putObject("user");
        p.put("user_id", String.valueOf(u.id)).put("first_name", u.first).put("last_name", u.last).put("email", u.email)
                .put("phone_number", u.phone).put("gender", u.gender);
        p.put("image_url", u.upload != null ? base + "files/user/" + u.upload : u.socialImage != null ? u.socialImage : imageUrl(base, "default-avatar"));
        if (u.socialId != null) p.put("social_user_id", u.socialId);
        ArrayNode l = p.putArray("location");
        for (int id : u.locations) l.add(locationJson(id));
        return d;
    }

    /** The member code behind a user's QR image; null for an unknown user. */
    String memberCode(int userId) {
        User u = users.get(userId);
        return u == null ? null : "member-" + u.id + "-" + u.email.toLowerCase(Locale.ROOT);
    }

    private ObjectNode session(User u, String base) {
        String token = secret(24);
        tokens.put(token, u.id);
        return ok("Success", userData(u, token, base));
    }

    ObjectNode login(JsonNode body, String base) {
        User u = byEmail(str(body, "email"));
        String device = str(body, "device_id");
        if (body.path("authenticate").asBoolean(false)) {
            if (u == null || device.isEmpty() || !u.touchDevices.contains(device)) {
                return reply("400", "Fingerprint login is not enabled for this account on this device.");
            }
            return session(u, base);
        }
        String password = str(body, "password");
        if (u == null || !passwordMatches(u, password)) return reply("400", "Invalid e-mail or password.");
        if (password.equals(u.tempPassword)) setPassword(u, password);
        if (!device.isEmpty()) {
            if (body.path("is_touch_id_enabled").asBoolean(false)) u.touchDevices.add(device);
            else u.touchDevices.remove(device);
        }
        return session(u, base);
    }

    /** E2 / E3. Every refusal is code "400": the app keeps the session of any other code. */
    ObjectNode register(JsonNode body, boolean social, String tenant, String base) {
        JsonNode r = body.path("user");
        String email = str(r, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply("400", "Please enter a valid e-mail address.");
        if (str(r, "first_name").isEmpty()) return reply("400", "Please enter your first name.");
        if (byEmail(email) != null) return reply("400", "An account with this e-mail already exists.");
        User u = new User();
        if (social) {
            String sid = str(r, "social_id");
            if (sid.isEmpty()) return reply("400", "The social account id is missing.");
            for (User o : users.values()) if (sid.equals(o.socialId)) return reply("400", "This social account is already registered.");
            u.socialId = sid;
            u.socialType = str(r, "type").isEmpty() ? "facebook" : str(r, "type");
            u.socialImage = str(r, "image_url").isEmpty() ? null : str(r, "image_url");
        } else {
            String password = str(r, "password");
            if (!password.matches(PASSWORD_RULE)) return reply("400", "The password needs at least 8 letters, digits or _ . , - characters.");
            setPassword(u, password);
        }
        u.id = nextUser++;
        u.email = email;
        u.first = str(r, "first_name");
        u.last = str(r, "last_name");
        u.phone = str(r, "phone_number");
        u.gender = str(r, "gender");
        int home = locations.keySet().iterator().next();
        for (JsonNode l : locations.values()) if (l.path("code").asText().equalsIgnoreCase(tenant == null ? "" : tenant.trim())) home = l.get("id").asInt();
        u.locations.add(home);
        users.put(u.id, u);
        return session(u, base);
    }

    /** E4 / E5: an unknown social id answers code "401" so that the app registers it. */
    ObjectNode socialLogin(String socialId, String imageUrl, String base) {
        for (User u : users.values()) {
            if (!socialId.isEmpty() && socialId.equals(u.socialId)) {
                if (!imageUrl.isEmpty()) u.socialImage = imageUrl;
                return session(u, base);
            }
        }
        return reply("401", "No account is registered for this social login.");
    }

    ObjectNode forgotPassword(JsonNode body) {
        String email = str(body, "email");
        User u = byEmail(email);
        if (u == null) return reply("400", "No account is registered with this e-mail.");
        u.tempPassword = secret(8);
        // The stand-in has no mail channel: the temporary password is printed for whoever runs it.
        System.out.println("[backend] temporary password for " + u.email + ": " + u.tempPassword);
        return ok("A temporary password has been sent to " + u.email + ".", null);
    }

    ObjectNode changePassword(User u, JsonNode body) {
        String old = str(body, "old_password"), password = str(body, "password");
        if (!password.matches(PASSWORD_RULE)) return reply("400", "The new password needs at least 8 letters, digits or _ . , - characters.");
        // A social account's own screen has no old-password field and sends it empty; any old password that is sent is checked.
        boolean hasPassword = (u.socialId == null || !old.isEmpty()) && (u.hash != null || u.tempPassword != null);
        if (hasPassword && !passwordMatches(u, old)) return reply("400", "Your old password is incorrect.");
        setPassword(u, password);
        return ok("Your password has been changed.", null);
    }

    ObjectNode updateProfile(User u, JsonNode body) {
        JsonNode p = body.path("user");
        if (p.has("first_name") && str(p, "first_name").isEmpty()) return reply("400", "Please enter your first name.");
        if (p.hasNonNull("first_name")) u.first = str(p, "first_name");
        if (p.hasNonNull("last_name")) u.last = str(p, "last_name");
        if (p.hasNonNull("phone_number")) u.phone = str(p, "phone_number");
        if (p.hasNonNull("gender")) u.gender = str(p, "gender");
        return ok("Your profile has been updated.", null);
    }

    ObjectNode uploadImage(User u, byte[] bytes) {
        String type = bytes == null || bytes.length < 12 ? null
                : (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "png"
                : (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "jpeg"
                : bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' ? "gif"
                : bytes[0] == 'R' && bytes[1] == 'I' && bytes[8] == 'W' && bytes[9] == 'E' ? "webp" : null;
        if (type == null) return reply("400", "Please choose a PNG, JPEG, GIF or WebP image.");
        if (u.upload != null) uploads.remove(u.upload);
        u.upload = u.id + "-" + (nextUpload++) + "." + (type.equals("jpeg") ? "jpg" : type);
        uploads.put(u.upload, new Upload("image/" + type, bytes));
        return ok("Your profile image has been updated.", null);
    }

    ObjectNode removeImage(User u, String token, String base) {
        if (u.upload != null) uploads.remove(u.upload);
        u.upload = null;
        u.socialImage = null;
        return ok("Your profile image has been removed.", userData(u, token, base));
    }

    ObjectNode addLocation(User u, JsonNode body) {
        int id = num(str(body.path("user"), "location_id"), -1);
        if (!locations.containsKey(id)) return reply("400", "Unknown location.");
        if (!u.locations.contains(id)) u.locations.add(id);
        ObjectNode d = JSON.createObjectNode();
        d.putArray("location").add(locationJson(id));
        return ok("Location added.", d);
    }

    // ---------------------------------------------------------------- workouts

    private static boolean scheduledOn(JsonNode w, LocalDate day) {
        if (!w.has("from")) return false;
        int from = w.get("from").asInt(), to = w.path("to").asInt(from);
        return !day.isBefore(today().plusDays(from)) && !day.isAfter(today().plusDays(to));
    }

    private static boolean isTime(JsonNode w) {
        return "Time".equalsIgnoreCase(w.path("scoring_unit").asText());
    }

    private static boolean isNone(JsonNode w) {
        return "None".equalsIgnoreCase(w.path("scoring_unit").asText());
    }

    /** Seconds for "M.SS" times, the number itself for other units. */
    private static double value(JsonNode w, String score) {
        try {
            if (!isTime(w)) return Double.parseDouble(score);
            String[] p = score.split("\\.");
            return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Best first: times ascending, other units descending, "None" by submission; ties by submission. */
    private Comparator<Score> ranking(JsonNode w) {
        Comparator<Score> bySeq = Comparator.comparingInt(s -> s.seq);
        if (isNone(w)) return bySeq;
        Comparator<Score> byValue = Comparator.comparingDouble(s -> value(w, s.score));
        return (isTime(w) ? byValue : byValue.reversed()).thenComparing(bySeq);
    }

    private List<Score> entries(int user, int workout, Integer location) {
        return scores.stream().filter(s -> s.user == user && s.workout == workout && (location == null || s.location == location)).collect(Collectors.toList());
    }

    /** The user's entry that stands for this workout: today's for a challenge, else the best one. */
    private Score mine(User u, JsonNode w, Integer location) {
        List<Score> list = entries(u.id, w.get("id").asInt(), location);
        if (w.path("challenge").asBoolean()) {
            return list.stream().filter(s -> s.day.equals(today())).reduce((a, b) -> b).orElse(null);
        }
        return list.stream().min(ranking(w)).orElse(null);
    }

    ObjectNode workoutJson(JsonNode w, User u, String base) {
        ObjectNode o = JSON.createObjectNode();
        int id = w.get("id").asInt(), loc = w.path("location").asInt();
        o.put("id", String.valueOf(id)).put("name", w.get("name").asText()).put("description", w.path("description").asText(""));
        o.put("loc_id", String.valueOf(loc)).put("location_name", locationName(loc));
        if (w.has("group_id")) o.put("group_id", w.get("group_id").asText()).put("group_name", w.get("group_name").asText());
        o.put("is_challenge", w.path("challenge").asBoolean());
        o.put("scoring_unit", w.path("scoring_unit").asText("None")).put("scoring_type", w.path("scoring_type").asText(""));
        o.put("timer", w.path("timer").asBoolean());
        if (w.has("start_workout_time")) o.put("start_workout_time", w.get("start_workout_time").asText());
        o.put("workout_image_url", imageUrl(base, "workout-" + id)).put("workout_url", base + "workout/" + id);
        if (w.has("video")) o.put("workout_video_url", YOUTUBE + w.get("video").asText());
        if (w.has("pdf")) o.put("workout_pdf", base + "files/pdf/" + w.get("pdf").asText() + ".pdf");
        if (w.has("from")) {
            int from = w.get("from").asInt();
            o.put("starting_date", today().plusDays(from).toString()).put("ending_date", today().plusDays(w.path("to").asInt(from)).toString());
        }
        ArrayNode list = o.putArray("exercises");
        for (JsonNode e : w.path("exercises")) {
            String type = e.path("type").asText("exercise"), name = e.path("name").asText("");
            ObjectNode x = list.addObject().put("type", type).put("name", name);
            if (e.has("notes")) x.put("notes", e.get("notes").asText());
            if (!type.equals("exercise")) continue;
            ArrayNode a = x.putArray("workout_attributes");
            for (JsonNode v : e.path("attributes")) a.addObject().put("value", v.get(0).asText()).put("long_name", v.get(1).asText());
            ArrayNode q = x.putArray("equipment_name");
            for (JsonNode v : e.path("equipment")) q.add(v.asText());
            x.put("preview_image_url", imageUrl(base, "move-" + slug(name))).put("image_url", imageUrl(base, "move-" + slug(name)));
            if (e.has("pdf")) x.put("movement_pdf", base + "files/pdf/" + e.get("pdf").asText() + ".pdf");
            if (e.has("video")) x.put("video_url", YOUTUBE + e.get("video").asText());
        }
        Score s = u == null ? null : mine(u, w, null);
        o.put("status", s == null ? 0 : 1).put("is_favorite", s == null ? 0 : s.favorite);
        if (s != null) scoreFields(o, s);
        return o;
    }

    private static void scoreFields(ObjectNode o, Score s) {
        o.put("score", s.score);
        if (s.comments != null) o.put("comments", s.comments);
        if (s.time != null) o.put("workout_time", s.time);
    }

    /** Workouts of one location scheduled on a day (plan workouts are never scheduled), in data order. */
    private List<ObjectNode> scheduled(int location, LocalDate day, Integer category) {
        return workouts.values().stream().filter(w -> w.path("location").asInt() == location && scheduledOn(w, day)
                && (category == null || w.path("category").asInt() == category)).collect(Collectors.toList());
    }

    /** E13: every location with today's count, the user's own locations first. */
    ObjectNode todayCounts(User u) {
        List<Integer> order = new ArrayList<>(u.locations);
        for (int id : locations.keySet()) if (!order.contains(id)) order.add(id);
        ArrayNode results = JSON.createArrayNode();
        for (int id : order) {
            results.add(locationJson(id).put("workout_count", String.valueOf(scheduled(id, today(), null).size())));
        }
        ObjectNode d = JSON.createObjectNode();
        d.set("results", results);
        return ok("Success", d);
    }

    /** E14: today's workouts of a location by category "_1", "_2", "_5" (all three always present). */
    ObjectNode todayWorkouts(User u, Map<String, String> q, String base) {
        int location = num(q.getOrDefault("locid", ""), -1);
        if (!locations.containsKey(location)) return reply("400", "Unknown location.");
        Set<String> wanted = new HashSet<>(List.of(q.getOrDefault("categories", "1,2,5").split("[^0-9]+")));
        ObjectNode d = JSON.createObjectNode();
        for (String c : new String[]{"1", "2", "5"}) {
            ObjectNode cat = d.putObject("_" + c).put("alias", data.path("categories").path(c).asText(""));
            ArrayNode list = cat.putArray("workouts");
            if (wanted.contains(c)) for (JsonNode w : scheduled(location, today(), Integer.parseInt(c))) list.add(workoutJson(w, u, base));
        }
        return ok("Success", d);
    }

    /** E20: the workouts of a day at the user's location (or locid). */
    ObjectNode calendar(User u, Map<String, String> q, String base) {
        LocalDate day;
        try {
            day = LocalDate.parse(q.getOrDefault("date", "").trim());
        } catch (RuntimeException e) {
            return reply("400", "Please choose a valid date.");
        }
        int location = num(q.getOrDefault("locid", ""), u.locations.get(0));
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode w : scheduled(location, day, null)) list.add(workoutJson(w, u, base).put("is_todays_workout", day.equals(today())));
        ObjectNode d = JSON.createObjectNode();
        d.set("workout_list", list);
        return ok("Success", d);
    }

    /** E15: a new entry, or with is_edit the user's entry that the leaderboard shows (today's for a challenge). */
    ObjectNode submitScore(User u, JsonNode body) {
        JsonNode w = workouts.get(num(str(body, "workout_id"), -1));
        if (w == null) return reply("400", "Unknown workout.");
        int location = num(str(body, "location_id"), -1);
        if (!locations.containsKey(location)) location = w.path("location").asInt();
        String score = isNone(w) ? "0" : str(body, "score");
        boolean valid = isTime(w) ? score.matches("\\d+(\\.[0-5]?\\d)?") : score.matches("\\d+(\\.\\d+)?");
        if (!valid) return reply("400", "Please enter a valid score.");
        Score s = body.path("is_edit").asBoolean(false) ? mine(u, w, location) : null;
        if (s == null) {
            s = new Score();
            s.seq = nextScore++;
            s.user = u.id;
            s.day = today();
            scores.add(s);
        }
        s.workout = w.get("id").asInt();
        s.location = location;
        s.group = str(body, "group_id").isEmpty() ? null : num(str(body, "group_id"), 0);
        s.score = score;
        s.date = str(body, "workout_date").isEmpty() ? java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' ') : str(body, "workout_date");
        s.comments = str(body, "comments").isEmpty() ? null : str(body, "comments");
        s.time = str(body, "workout_time").isEmpty() ? null : str(body, "workout_time");
        s.share = body.path("social_share_id").asInt(0) == 1 ? 1 : 0;
        s.favorite = body.path("is_favorite").asBoolean(false) ? 1 : 0;
        return ok("Your score has been saved.", null);
    }

    /** E18 / E19: the user's entries, newest first, paged, with the exact total in header.count. */
    ObjectNode history(User u, Map<String, String> q, boolean favorites, String base) {
        List<Score> mineAll = scores.stream().filter(s -> s.user == u.id && (!favorites || s.favorite == 1))
                .sorted(Comparator.comparingInt((Score s) -> s.seq).reversed()).collect(Collectors.toList());
        ArrayNode list = JSON.createArrayNode();
        for (Score s : page(mineAll, q)) {
            ObjectNode o = workoutJson(workouts.get(s.workout), u, base);
            o.remove(List.of("score", "comments", "workout_time"));
            scoreFields(o, s);
            o.put("status", 1).put("is_favorite", s.favorite).put("workout_date", s.date)
                    .put("loc_id", String.valueOf(s.location)).put("location_name", locationName(s.location));
            list.add(o);
        }
        ObjectNode d = JSON.createObjectNode();
        d.set("result", list);
        return counted(ok("Success", d), mineAll.size());
    }

    private ObjectNode boardRow(User u, JsonNode w, String score, String todayScore, Score s, String base) {
        ObjectNode o = JSON.createObjectNode();
        String image = userData(u, "", base).path("user").path("image_url").asText();
        o.put("user_id", String.valueOf(u.id)).put("user_username", (u.first + " " + u.last).trim()).put("user_image", image);
        o.put("scoring_unit", w.path("scoring_unit").asText("None")).put("scoring_type", w.path("scoring_type").asText(""));
        o.put("score", score).put("today_score", todayScore).put("comments", s.comments == null ? "" : s.comments);
        if (s.time != null) o.put("workout_time", s.time);
        return o.put("is_favorite", s.favorite).put("social_share_id", s.share);
    }

    /** One row per user: best entry, or for a challenge the total (best time for "Time") with today's entry. */
    private List<ObjectNode> leaderboard(JsonNode w, int location, String base) {
        boolean challenge = w.path("challenge").asBoolean();
        Map<Integer, List<Score>> byUser = new LinkedHashMap<>();
        for (Score s : scores) if (s.workout == w.get("id").asInt() && s.location == location) byUser.computeIfAbsent(s.user, k -> new ArrayList<>()).add(s);
        record Row(double value, int seq, ObjectNode json) {
        }
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<Integer, List<Score>> e : byUser.entrySet()) {
            User u = users.get(e.getKey());
            List<Score> list = e.getValue();
            Score best = list.stream().min(ranking(w)).orElseThrow();
            if (!challenge) {
                rows.add(new Row(value(w, best.score), best.seq, boardRow(u, w, best.score, "", best, base)));
                continue;
            }
            Score todays = list.stream().filter(s -> s.day.equals(today())).reduce((a, b) -> b).orElse(null);
            double total = isTime(w) ? value(w, best.score) : list.stream().mapToDouble(s -> value(w, s.score)).sum();
            String shown = isTime(w) || isNone(w) ? best.score : String.format(Locale.US, "%.2f", total);
            Score rep = todays != null ? todays : list.get(list.size() - 1);
            rows.add(new Row(total, list.get(0).seq, boardRow(u, w, shown, todays == null ? "" : todays.score, rep, base)));
        }
        Comparator<Row> bySeq = Comparator.comparingInt(Row::seq);
        Comparator<Row> byValue = Comparator.comparingDouble(Row::value);
        rows.sort(isNone(w) ? bySeq : (isTime(w) ? byValue : byValue.reversed()).thenComparing(bySeq));
        return rows.stream().map(Row::json).collect(Collectors.toList());
    }

    private ObjectNode boardHead(JsonNode w, int location) {
        ObjectNode o = JSON.createObjectNode().put("workout_id", w.get("id").asInt()).put("location_id", location)
                .put("is_challenge", w.path("challenge").asBoolean()).put("workout_name", w.get("name").asText()).put("location_name", locationName(location));
        if (w.has("group_name")) o.put("group_name", w.get("group_name").asText());
        return o;
    }

    /** E16a (no workout_id): workouts with scores at the user's locations or scored by the user, latest first. E16 / E17: one board. */
    ObjectNode search(User u, Map<String, String> q, boolean feed, String base) {
        ObjectNode d = JSON.createObjectNode();
        ArrayNode list = d.putArray("workouts");
        if (!q.containsKey("workout_id")) {
            Set<String> seen = new HashSet<>();
            for (int i = scores.size() - 1; i >= 0; i--) {
                Score s = scores.get(i);
                JsonNode w = workouts.get(s.workout);
                if ("No Leaderboard".equalsIgnoreCase(w.path("scoring_type").asText())) continue;
                if ((u.locations.contains(s.location) || s.user == u.id) && seen.add(s.workout + ":" + s.location)) list.add(boardHead(w, s.location));
            }
            return counted(ok("Success", d), list.size());
        }
        JsonNode w = workouts.get(num(q.get("workout_id"), -1));
        if (w == null) return counted(reply("400", "Unknown workout."), 0);
        int location = num(q.getOrDefault("location_id", ""), w.path("location").asInt());
        List<ObjectNode> rows;
        if (feed) {
            rows = new ArrayList<>();
            for (int i = scores.size() - 1; i >= 0; i--) {
                Score s = scores.get(i);
                if (s.workout != w.get("id").asInt() || s.location != location) continue;
                boolean todays = w.path("challenge").asBoolean() && s.day.equals(today());
                rows.add(boardRow(users.get(s.user), w, s.score, todays ? s.score : "", s, base));
            }
        } else {
            rows = leaderboard(w, location, base);
        }
        ObjectNode head = boardHead(w, location);
        head.set("workout", workoutJson(w, u, base).put("loc_id", String.valueOf(location)).put("location_name", locationName(location)));
        head.putArray("users").addAll(page(rows, q));
        list.add(head);
        return counted(ok("Success", d), rows.size());
    }

    // ---------------------------------------------------------------- training plans

    private ObjectNode planJson(JsonNode p, String base) {
        ObjectNode o = JSON.createObjectNode().put("id", p.get("id").asText()).put("name", p.get("name").asText())
                .put("description", p.path("description").asText("")).put("price", p.path("price").asText(""))
                .put("location", locationName(p.path("location").asInt())).put("image_url", imageUrl(base, "plan-" + p.get("id").asText()));
        List<String> groups = new ArrayList<>();
        ArrayNode list = o.putArray("workouts");
        for (JsonNode g : p.path("groups")) {
            groups.add(g.get("name").asText());
            for (JsonNode id : g.path("workouts")) {
                JsonNode w = workouts.get(id.asInt());
                list.addObject().put("name", w.get("name").asText()).put("description", w.path("description").asText("")).put("image_url", imageUrl(base, "workout-" + id.asInt()));
            }
        }
        o.put("groups", String.join(", ", groups));
        if (p.has("video")) o.put("video_url", YOUTUBE + p.get("video").asText());
        return o;
    }

    /** E21: only the plans this user owns. */
    ObjectNode trainingPlans(User u, String base) {
        ObjectNode d = JSON.createObjectNode();
        ArrayNode list = d.putArray("purchased_plans");
        for (String id : u.plans.keySet()) list.add(planJson(plans.get(id), base));
        return ok("Success", d);
    }

    /** E22: an owned plan's groups (key "workout_list"), dates counted from the day it was granted, status per completed workout. */
    ObjectNode purchasedPlan(User u, Map<String, String> q, String base) {
        String id = q.getOrDefault("id", "");
        if (!u.plans.containsKey(id)) return reply("400", "You do not own this training plan.");
        JsonNode p = plans.get(id);
        LocalDate start = u.plans.get(id);
        ObjectNode d = planJson(p, base);
        ArrayNode list = d.putArray("workout_list");
        for (JsonNode g : p.path("groups")) {
            ObjectNode o = list.addObject().put("workout_name", g.path("workout_name").asText(g.get("name").asText()))
                    .put("description", g.path("description").asText("")).put("group_name", g.get("name").asText())
                    .put("starting_date", start.plusDays(g.path("from").asInt()).toString())
                    .put("ending_date", start.plusDays(g.path("to").asInt(g.path("from").asInt())).toString());
            ArrayNode ws = o.putArray("workouts");
            for (JsonNode wid : g.path("workouts")) {
                ws.add(workoutJson(workouts.get(wid.asInt()), u, base).put("status", u.completed.contains(id + ":" + wid.asInt()) ? 1 : 0));
            }
        }
        return ok("Success", d);
    }

    /** E24: marks a workout of an owned plan done (plan "id" optional: the owned plan holding the workout). */
    ObjectNode completeWorkout(User u, JsonNode body) {
        int wid = num(str(body, "workout_id"), -1);
        String planId = str(body, "id");
        JsonNode w = workouts.get(wid);
        String owner = w == null ? null : w.path("plan").asText(null);
        if (owner == null || !u.plans.containsKey(owner) || !(planId.isEmpty() || planId.equals(owner))) {
            return reply("400", "This workout is not part of a training plan you own.");
        }
        u.completed.add(owner + ":" + wid);
        return ok("Workout completed.", null);
    }

    /** E23: restores only what the user already owns; it never grants a plan. */
    ObjectNode restore(User u, JsonNode body) {
        Set<String> products = new HashSet<>();
        for (JsonNode id : body.path("id")) products.add(id.asText());
        List<String> names = new ArrayList<>();
        for (String id : u.plans.keySet()) {
            JsonNode p = plans.get(id);
            if (products.contains(p.path("product_id").asText())) names.add(p.get("name").asText());
        }
        if (names.isEmpty()) return reply("400", "No purchases were found to restore for this account.");
        return ok("Restored: " + String.join(", ", names), null);
    }
}
