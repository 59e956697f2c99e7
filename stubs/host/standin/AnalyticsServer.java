// Stand-in for the analytics service (auth.sdk-vendor.example and its service domain app.sdk-vendor.example).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsServer {

    /** The service domain handed out: the app's URLs become https://app.sdk-vendor.example/... */
    public static final String SERVICE_DOMAIN = "app";

    private static final List<String> LOG_BATCHES = new ArrayList<>();
    private static final List<String> TOKENS = new ArrayList<>();
    private static final List<String> SESSION_IDS = new ArrayList<>();
    private static boolean started;

    private AnalyticsServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        StubHttps.start();
        StubHttps.route("auth.sdk-vendor.example", AnalyticsServer::auth);
        StubHttps.route(SERVICE_DOMAIN + ".sdk-vendor.example", AnalyticsServer::service);
        started = true;
    }

    public static synchronized void reset() {
        LOG_BATCHES.clear();
        TOKENS.clear();
        SESSION_IDS.clear();
    }

    /** The bodies of the log uploads received, {"sessions":[{"sessionId":..,"logs":[..]}],"FAID":..}. */
    public static synchronized List<String> logBatches() {
        return new ArrayList<>(LOG_BATCHES);
    }

    /** The push tokens received. */
    public static synchronized List<String> tokens() {
        return new ArrayList<>(TOKENS);
    }

    /** The session ids handed out. */
    public static synchronized List<String> sessionIds() {
        return new ArrayList<>(SESSION_IDS);
    }

    private static void auth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/api/deployment")) {
            StubHttps.send(exchange, 404, "");
            return;
        }
        String faid = StubHttps.fields(StubHttps.body(exchange)).get("FAID");
        print(exchange, "FAID=" + faid);
        JsonObject result = new JsonObject();
        result.addProperty("service_domain", SERVICE_DOMAIN);
        success(exchange, result);
    }

    private static void service(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/api/sessionId": {
                StubHttps.body(exchange);
                String id;
                synchronized (AnalyticsServer.class) {
                    id = "session-" + (SESSION_IDS.size() + 1);
                    SESSION_IDS.add(id);
                }
                print(exchange, id);
                JsonObject result = new JsonObject();
                result.addProperty("sessionId", id);
                success(exchange, result);
                break;
            }
            case "/api/logs": {
                String body = StubHttps.body(exchange);
                synchronized (AnalyticsServer.class) {
                    LOG_BATCHES.add(body);
                }
                print(exchange, body);
                success(exchange, null);
                break;
            }
            case "/api/notification": {
                JsonObject body = new JsonParser().parse(StubHttps.body(exchange)).getAsJsonObject();
                String token = body.get("deviceToken").getAsString();
                synchronized (AnalyticsServer.class) {
                    TOKENS.add(token);
                }
                print(exchange, token);
                success(exchange, null);
                break;
            }
            case "/api/campaigns": {
                JsonObject result = new JsonObject();
                for (JsonElement campaign : campaigns()) {
                    result.add(campaign.getAsJsonObject().get("identifier").getAsString(), campaign);
                }
                print(exchange, exchange.getRequestURI().getRawQuery() + " -> " + result.entrySet().size() + " campaigns");
                success(exchange, result);
                break;
            }
            default:
                StubHttps.send(exchange, 404, "");
        }
    }

    /** The campaigns of the file named by analytics.campaigns: a JSON array of campaigns as the service sends them. */
    private static JsonArray campaigns() throws IOException {
        String file = System.getProperty("analytics.campaigns");
        if (file == null || file.isEmpty()) {
            return new JsonArray();
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonArray();
        }
    }

    private static void success(HttpExchange exchange, JsonObject result) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (result != null) {
            answer.add("result", result);
        }
        StubHttps.send(exchange, 200, answer.toString());
    }

    private static void print(HttpExchange exchange, String what) {
        StubHttps.out.println("analytics: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + what);
    }
}
