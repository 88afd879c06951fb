/*
 * Stand-in for the platform's JSON server, for tests and manual runs. Not the platform's code: a
 * small HTTP server on loopback written from the app's calls (see ../shared/SERVER.md): client
 * version check, anonymous users, login with a session cookie, sync (SyncStore), media bytes and
 * the PDF report (PdfReport). State lives in memory for the life of one instance.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, under http://localhost:18080/bmp/{businessId}/{solutionId}/:
 * POST {feature}/clientupdate, POST users/anonymous/{language}, POST users/login,
 * POST {feature}/sync, GET {feature}/media/{id}, GET {feature}/report/{userId}/{language}.
 * JSON replies are objects with status 200, errors as {"error": ...}, as loopj 1.4.3 needs.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18080;
    private static final String COOKIE = "BMPSESSION";

    private static final class User {
        long id, group;
        String username, password;
    }

    private final int port;
    private final SyncStore store = new SyncStore();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1;
    private String requiredVersion, recommendedVersion, updateLink;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer() {
        this(DEFAULT_PORT);
    }

    public StubServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bmp/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Versions older than required (or recommended) are told so, with the link; null clears. */
    public synchronized void setClientUpdate(String required, String recommended, String link) {
        requiredVersion = required;
        recommendedVersion = recommended;
        updateLink = link;
    }

    public synchronized List<String> usernames() {
        return new ArrayList<>(users.keySet());
    }

    /** What the user synced: type "tags", "items" or "mediainfos", rows in their wire form. */
    public List<JsonObject> rowsOf(String username, String type) {
        User user;
        synchronized (this) {
            user = users.get(username);
        }
        return user == null ? new ArrayList<JsonObject>() : store.rowsOf(type, user.group);
    }

    /** Media bytes that every user gets by sync and the media call; returns the media id. */
    public long addCatalogMedia(String tagElementKey, String name, String mimeType, byte[] bytes) {
        return store.addCatalogMedia(tagElementKey, name, mimeType, bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean post = exchange.getRequestMethod().equals("POST");
            JsonObject body = parse(exchange.getRequestBody().readAllBytes());
            if (post && path.length == 6 && path[5].equals("clientupdate")) {
                json(exchange, clientUpdate(body));
            } else if (post && path.length == 7 && path[4].equals("users") && path[5].equals("anonymous")) {
                json(exchange, createAnonymousUser());
            } else if (post && path.length == 6 && path[4].equals("users") && path[5].equals("login")) {
                login(exchange, body);
            } else if (post && path.length == 6 && path[5].equals("sync")) {
                User user = sessionUser(exchange);
                String host = exchange.getRequestHeaders().getFirst("Host");
                String mediaInfosUrl = "http://" + (host != null ? host : "localhost:" + port()) + "/bmp/"
                        + path[2] + "/" + path[3] + "/" + path[4] + "/media/";
                json(exchange, user == null ? error("tokenWithoutUser")
                        : store.sync(body, user.group, Integer.parseInt(path[4]), mediaInfosUrl));
            } else if (!post && path.length == 7 && path[5].equals("media")) {
                User user = sessionUser(exchange);
                SyncStore.Entity media = store.media(Long.parseLong(path[6]), user == null ? -1 : user.group);
                if (media == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "no such media".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, media.json.get("mimeType").getAsString(), media.bytes);
                }
            } else if (!post && path.length == 8 && path[5].equals("report")) {
                User user = sessionUser(exchange);
                if (user == null || user.id != Long.parseLong(path[6])) {
                    send(exchange, 403, "text/plain; charset=utf-8", "not logged in as this user".getBytes(StandardCharsets.UTF_8));
                } else {
                    List<String> lines = new ArrayList<>();
                    lines.add("Psoriasis report for " + user.username);
                    lines.add("");
                    List<String> days = store.report(user.group, path[7]);
                    lines.addAll(days.isEmpty() ? List.of("Nothing tracked yet.") : days);
                    send(exchange, 200, "application/pdf", PdfReport.write(lines));
                }
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain; charset=utf-8", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject clientUpdate(JsonObject request) {
        String version = request.has("appversion") ? request.get("appversion").getAsString() : null;
        JsonObject reply = new JsonObject();
        if (older(version, requiredVersion)) {
            reply.addProperty("required", requiredVersion);
        } else if (older(version, recommendedVersion)) {
            reply.addProperty("recommended", recommendedVersion);
        }
        if (reply.size() > 0 && updateLink != null) {
            reply.addProperty("updatelink", updateLink);
        }
        return reply;
    }

    /** Compares dotted version numbers: "1.1" is older than "1.10" and "2". */
    private static boolean older(String version, String than) {
        if (than == null) {
            return false;
        }
        String[] a = version == null ? new String[0] : version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private synchronized JsonObject createAnonymousUser() {
        User user = new User();
        user.id = nextUserId++;
        user.group = nextUserId++;
        user.username = "anonymous-" + token(6);
        user.password = token(12);
        users.put(user.username, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("username", user.username);
        reply.addProperty("password", user.password);
        return reply;
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        String username = request.has("username") ? request.get("username").getAsString() : "";
        String password = request.has("password") ? request.get("password").getAsString() : "";
        User user;
        synchronized (this) {
            user = users.get(username);
            if (user == null || !user.password.equals(password)) {
                user = null;
            } else {
                String session = token(16);
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            }
        }
        if (user == null) {
            json(exchange, error("badUserNameOrPassword"));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("login", "ok");
        reply.addProperty("userId", user.id);
        reply.addProperty("username", user.username);
        JsonArray solutions = new JsonArray();
        solutions.add("Application User 2");
        reply.add("solutions", solutions);
        JsonObject group = new JsonObject();
        group.addProperty("id", user.group);
        group.addProperty("name", user.username);
        group.addProperty("elementKey", "USER_GROUP");
        group.addProperty("ownerUserId", user.id);
        JsonArray groups = new JsonArray();
        groups.add(group);
        reply.add("groups", groups);
        json(exchange, reply);
    }

    private synchronized User sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
                        return sessions.get(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static JsonObject error(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        return reply;
    }

    private static JsonObject parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonElement json = text.isEmpty() ? null : JsonParser.parseString(text);
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static void json(HttpExchange exchange, JsonObject reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: java stubserver.StubServer [port] */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Platform server stand-in on http://localhost:" + server.port() + "/bmp/");
    }
}
