// Stand-in for the game's web service at https://ws.example/: users, periods, game starts and results, rankings,
// participations, sponsorships and shares, kept in memory (periods come from a data file).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameServer {

    private static final int START_JOKERS = 3;
    private static final int RANKING_SIZE = 10;
    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<JsonObject> USERS = new ArrayList<>();
    private static final Map<Integer, JsonObject> STARTS = new HashMap<>();
    private static final List<JsonObject> RESULTS = new ArrayList<>();
    private static final List<JsonObject> PARTICIPATIONS = new ArrayList<>();
    private static final Set<String> SPONSORED = new HashSet<>();
    private static final Map<Integer, Long> SHARED = new HashMap<>();
    private static int lastId;
    private static boolean started;

    private GameServer() {
    }

    /** Starts the HTTPS server (once) and serves ws.example. */
    public static synchronized void start() throws Exception {
        if (!started) {
            StubHttps.start();
            StubHttps.route("ws.example", GameServer::handle);
            started = true;
        }
    }

    /** Forgets every user, game, participation, sponsorship and share. */
    public static synchronized void reset() {
        USERS.clear();
        STARTS.clear();
        RESULTS.clear();
        PARTICIPATIONS.clear();
        SPONSORED.clear();
        SHARED.clear();
        lastId = 0;
    }

    /** Gives the user a new authtoken: the one the app holds answers 401 until it reloads the user. */
    public static synchronized void expireToken(String email) {
        JsonObject user = find("email", email);
        if (user != null) {
            user.addProperty("authtoken", newToken());
        }
    }

    /** Adds a user made outside the app: empty names and phone, so logging in asks for what is missing. */
    public static synchronized void addUser(String email, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        form.put("nickname", email);
        form.put("first_name", "");
        form.put("last_name", "");
        form.put("phone", "");
        createUser(form);
    }

    private static final class Answer {
        final int status;
        final String json;

        Answer(int status, JsonElement json) {
            this.status = status;
            this.json = json == null ? "" : json.toString();
        }
    }

    public static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = StubHttps.body(exchange);
        StubHttps.out.println("ws: " + method + " " + path + (query == null ? "" : "?" + query) + " " + body);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Answer answer;
        synchronized (GameServer.class) {
            answer = answer(method, path, StubHttps.fields(query), body, token);
        }
        StubHttps.send(exchange, answer.status, answer.json);
    }

    private static Answer answer(String method, String path, Map<String, String> query, String body, String token)
            throws IOException {
        switch (method + " " + path) {
            case "GET /api/user/":
                return getUser(query);
            case "POST /api/user/":
                return createUser(StubHttps.fields(body));
            case "POST /api/facebookuser/":
                return facebookUser(StubHttps.fields(body));
            case "GET /api/lostpassword/":
                return lostPassword(query);
            case "GET /api/period/":
                JsonObject period = currentPeriod();
                return period == null ? new Answer(204, null) : new Answer(200, period);
            case "GET /api/player/":
                return ranking(null, query);
            case "GET /api/playerperiod/":
                JsonObject current = currentPeriod();
                return current == null ? new Answer(204, null) : ranking(current.get("id").getAsInt(), query);
            case "POST /api/startgame/":
                return startGame(json(body), token);
            case "POST /api/endgame/":
                return endGame(json(body), token);
            case "POST /api/participation/":
                return participation(json(body), token);
            case "POST /api/sponsorship/":
                return sponsorship(json(body), token);
            case "POST /api/share/":
                return share(json(body), token);
            default:
                if (method.equals("PATCH") && path.matches("/api/userupdate/\\d+/")) {
                    return updateUser(Integer.parseInt(path.split("/")[3]), StubHttps.fields(body), token);
                }
                return error(404, "detail", "Not found.");
        }
    }

    private static Answer getUser(Map<String, String> query) {
        JsonObject user = find("email", query.get("email"));
        if (user == null || !String.valueOf(query.get("password")).equals(text(user, "password"))) {
            return error(404, "detail", "Not found.");
        }
        return new Answer(200, user);
    }

    private static Answer createUser(Map<String, String> form) {
        if (find("email", form.get("email")) != null) {
            return error(409, "error", "email already exist");
        }
        if (find("nickname", form.get("nickname")) != null) {
            JsonArray messages = new JsonArray();
            messages.add(new JsonPrimitive("nickname already exist"));
            JsonObject body = new JsonObject();
            body.add("nickname", messages);
            return new Answer(400, body);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", ++lastId);
        for (String name : new String[] {"email", "password", "nickname", "phone", "pushtoken", "locale",
                "first_name", "last_name", "fbid"}) {
            user.addProperty(name, form.get(name));
        }
        user.addProperty("optin", Boolean.parseBoolean(form.get("optin")));
        user.addProperty("platform", Integer.parseInt(form.getOrDefault("platform", "1")));
        user.addProperty("jokers", START_JOKERS);
        user.addProperty("authtoken", newToken());
        USERS.add(user);
        return new Answer(201, user);
    }

    /** Connects the user of that Facebook id, else of that email (taking the id), else creates one whose password is the id. */
    private static Answer facebookUser(Map<String, String> form) {
        String fbid = form.get("fbid");
        JsonObject user = fbid == null || fbid.isEmpty() ? null : find("fbid", fbid);
        if (user == null) {
            user = find("email", form.get("email"));
            if (user == null) {
                form.put("password", fbid);
                return createUser(form);
            }
            user.addProperty("fbid", fbid);
        }
        return new Answer(200, user);
    }

    private static Answer updateUser(int id, Map<String, String> form, String token) {
        JsonObject user = find("id", String.valueOf(id));
        if (user == null) {
            return error(404, "detail", "Not found.");
        }
        if (!authorized(user, token)) {
            return unauthorized();
        }
        for (String name : new String[] {"phone", "first_name", "last_name", "password", "pushtoken", "locale"}) {
            if (form.containsKey(name)) {
                user.addProperty(name, form.get(name));
            }
        }
        if (form.containsKey("platform")) {
            user.addProperty("platform", Integer.parseInt(form.get("platform")));
        }
        return new Answer(200, user);
    }

    private static Answer lostPassword(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", find("email", query.get("email")) == null ? 0 : 1);
        return new Answer(200, answer);
    }

    /** Best result per user (score desc, then time asc), over all results or those of one period. */
    private static List<JsonObject> best(Integer period) {
        Map<Integer, JsonObject> best = new LinkedHashMap<>();
        for (JsonObject result : RESULTS) {
            if (period == null || period == result.get("period").getAsInt()) {
                int user = result.get("user").getAsInt();
                JsonObject known = best.get(user);
                if (known == null || better(result, known)) {
                    best.put(user, result);
                }
            }
        }
        List<JsonObject> sorted = new ArrayList<>(best.values());
        sorted.sort((a, b) -> better(a, b) ? -1 : better(b, a) ? 1 : 0);
        return sorted;
    }

    private static boolean better(JsonObject a, JsonObject b) {
        int score = Integer.compare(a.get("score").getAsInt(), b.get("score").getAsInt());
        return score > 0 || score == 0 && a.get("time").getAsLong() < b.get("time").getAsLong();
    }

    /** The first rows of the ranking, plus the asking user's own row when it comes further down. */
    private static Answer ranking(Integer period, Map<String, String> query) throws IOException {
        List<JsonObject> sorted = best(period);
        if (sorted.isEmpty()) {
            return new Answer(204, null);
        }
        Set<Integer> pastPeriods = new HashSet<>();
        for (JsonElement each : periods()) {
            if (!LocalDateTime.parse(text(each.getAsJsonObject(), "end")).isAfter(LocalDateTime.now())) {
                pastPeriods.add(each.getAsJsonObject().get("id").getAsInt());
            }
        }
        String asking = query.get("user");
        JsonArray players = new JsonArray();
        for (int rank = 1; rank <= sorted.size(); rank++) {
            JsonObject result = sorted.get(rank - 1);
            int user = result.get("user").getAsInt();
            if (rank <= RANKING_SIZE || String.valueOf(user).equals(asking)) {
                JsonObject player = new JsonObject();
                player.addProperty("id", result.get("id").getAsInt());
                player.addProperty("user", user);
                player.addProperty("nickname", text(find("id", String.valueOf(user)), "nickname"));
                player.addProperty("shoots", result.get("score").getAsInt());
                player.addProperty("time", result.get("time").getAsLong());
                player.addProperty("previous", wonBefore(user, pastPeriods));
                player.addProperty("rank", rank);
                players.add(player);
            }
        }
        return new Answer(200, players);
    }

    /** True when one of the user's results was selected for the draw of a period now over. */
    private static boolean wonBefore(int user, Set<Integer> pastPeriods) {
        for (JsonObject result : RESULTS) {
            if (result.get("user").getAsInt() == user && result.get("selected").getAsBoolean()
                    && pastPeriods.contains(result.get("period").getAsInt())) {
                return true;
            }
        }
        return false;
    }

    private static Answer startGame(JsonObject body, String token) throws IOException {
        JsonObject user = find("id", text(body, "user"));
        if (!authorized(user, token)) {
            return unauthorized();
        }
        JsonObject period = currentPeriod();
        if (period == null) {
            return error(403, "detail", "no current period");
        }
        int jokers = user.get("jokers").getAsInt();
        if (jokers <= 0) {
            JsonObject none = new JsonObject();
            none.addProperty("jokers", 0);
            return new Answer(403, none);
        }
        user.addProperty("jokers", jokers - 1);
        JsonObject start = new JsonObject();
        start.addProperty("id", ++lastId);
        start.addProperty("user", user.get("id").getAsInt());
        start.addProperty("jokers", jokers - 1);
        JsonObject answer = json(start.toString());
        start.addProperty("period", period.get("id").getAsInt());
        STARTS.put(lastId, start);
        return new Answer(201, answer);
    }

    /**
     * Stores the result of a started game. Selected for the participation draw: a game that ran to its end, scored
     * above zero, and is its player's best of the period while ranking in the period's top 3.
     */
    private static Answer endGame(JsonObject body, String token) {
        JsonObject start = STARTS.get((int) number(body, "startgame"));
        if (start == null || start.has("ended")) {
            return error(403, "detail", "unknown or already ended game");
        }
        if (!authorized(find("id", text(start, "user")), token)) {
            return unauthorized();
        }
        start.addProperty("ended", true);
        JsonObject result = new JsonObject();
        result.addProperty("id", ++lastId);
        result.addProperty("startgame", start.get("id").getAsInt());
        result.addProperty("score", number(body, "score"));
        result.addProperty("time", number(body, "time"));
        result.addProperty("ended", body.has("ended") && body.get("ended").getAsBoolean());
        result.addProperty("selected", false);
        result.addProperty("user", start.get("user").getAsInt());
        result.addProperty("period", start.get("period").getAsInt());
        RESULTS.add(result);
        List<JsonObject> ranking = best(start.get("period").getAsInt());
        int rank = ranking.indexOf(result) + 1;
        result.addProperty("selected", result.get("ended").getAsBoolean() && number(body, "score") > 0
                && rank >= 1 && rank <= 3);
        JsonObject answer = json(result.toString());
        answer.remove("user");
        answer.remove("period");
        return new Answer(201, answer);
    }

    private static Answer participation(JsonObject body, String token) {
        if (!authorized(find("id", text(body, "user")), token)) {
            return unauthorized();
        }
        JsonObject participation = new JsonObject();
        participation.addProperty("id", ++lastId);
        participation.addProperty("user", number(body, "user"));
        participation.addProperty("nextmatch", body.has("nextmatch") && body.get("nextmatch").getAsBoolean());
        PARTICIPATIONS.add(participation);
        return new Answer(201, participation);
    }

    /** Result 2 when the recipient is already a user, 1 when already sponsored, else 0 and stored. */
    private static Answer sponsorship(JsonObject body, String token) {
        if (!authorized(find("id", text(body, "user")), token)) {
            return unauthorized();
        }
        String recipient = text(body, "recipient");
        int type = (int) number(body, "type");
        int result = 0;
        if (find(type == 1 ? "fbid" : "email", recipient) != null) {
            result = 2;
        } else if (!SPONSORED.add(type + ":" + recipient)) {
            result = 1;
        }
        JsonObject sponsorship = new JsonObject();
        sponsorship.addProperty("id", ++lastId);
        sponsorship.addProperty("user", number(body, "user"));
        sponsorship.addProperty("recipient", recipient);
        sponsorship.addProperty("type", type);
        sponsorship.addProperty("result", result);
        return new Answer(201, sponsorship);
    }

    /** One joker per user at most every 24 hours; otherwise the seconds left before the next one. */
    private static Answer share(JsonObject body, String token) {
        JsonObject user = find("id", text(body, "user"));
        if (!authorized(user, token)) {
            return unauthorized();
        }
        int id = user.get("id").getAsInt();
        long now = System.currentTimeMillis();
        Long last = SHARED.get(id);
        boolean earned = last == null || now - last >= DAY_MS;
        if (earned) {
            SHARED.put(id, now);
            user.addProperty("jokers", user.get("jokers").getAsInt() + 1);
        }
        JsonObject share = new JsonObject();
        share.addProperty("id", ++lastId);
        share.addProperty("user", id);
        share.addProperty("type", number(body, "type"));
        share.addProperty("jokers", user.get("jokers").getAsInt());
        share.addProperty("remaining", earned ? 0 : (DAY_MS - (now - last) + 999) / 1000);
        share.addProperty("joker_earned", earned);
        return new Answer(201, share);
    }

    /** The periods of the data file named by the system property ws.periods. */
    private static JsonArray periods() throws IOException {
        String file = System.getProperty("ws.periods", "stubs/data/periods.json");
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
                .getAsJsonArray();
    }

    private static JsonObject currentPeriod() throws IOException {
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement each : periods()) {
            JsonObject period = each.getAsJsonObject();
            if (!LocalDateTime.parse(text(period, "start")).isAfter(now)
                    && LocalDateTime.parse(text(period, "end")).isAfter(now)) {
                return period;
            }
        }
        return null;
    }

    private static JsonObject find(String field, String value) {
        for (JsonObject user : USERS) {
            if (value != null && value.equals(text(user, field))) {
                return user;
            }
        }
        return null;
    }

    private static boolean authorized(JsonObject user, String header) {
        return user != null && ("Token " + text(user, "authtoken")).equals(header);
    }

    private static Answer unauthorized() {
        return error(401, "detail", "Invalid token.");
    }

    private static Answer error(int status, String field, String message) {
        JsonObject body = new JsonObject();
        body.addProperty(field, message);
        return new Answer(status, body);
    }

    private static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static String text(JsonObject object, String field) {
        return object == null || !object.has(field) || object.get(field).isJsonNull() ? null
                : object.get(field).getAsString();
    }

    private static long number(JsonObject object, String field) {
        return object.has(field) ? object.get(field).getAsLong() : 0;
    }

    private static String newToken() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
