// Stands in for the SDK maker's server (sessions, issues, bundle uploads, feedback messages), for tests and the SDK's example.
package com.jalvibex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An HTTP server on 127.0.0.1, at a port it picks, answering the routes of
 * serverapi.JalvibexService and the bundle upload of serverapi.AmazonService. It keeps what it
 * receives in memory and answers from it. The SDK reaches it through the launch option
 * "endpoint" set to getEndpoint().
 */
public class StandInServer {

    /**
     * A session the server opened: the access token it gave and the request that asked for it.
     */
    public static class Session {
        private final String accessToken;
        private final JSONObject request;

        Session(String accessToken, JSONObject request) {
            this.accessToken = accessToken;
            this.request = request;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public JSONObject getRequest() {
            return request;
        }
    }

    /**
     * An issue the server created: its id, the request that created it and the bundle uploaded
     * for it (null until then).
     */
    public static class Issue {
        private final String id;
        private final JSONObject request;
        private byte[] bundle;

        Issue(String id, JSONObject request) {
            this.id = id;
            this.request = request;
        }

        public String getId() {
            return id;
        }

        public JSONObject getRequest() {
            return request;
        }

        public synchronized byte[] getBundle() {
            return bundle;
        }

        /** Names of the entries of the uploaded zip, in their order; empty before the upload. */
        public List<String> getBundleEntries() throws IOException {
            List<String> names = new ArrayList<>();
            byte[] zip = getBundle();
            if (zip == null) {
                return names;
            }
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    names.add(entry.getName());
                }
            }
            return names;
        }

        /** The text (UTF-8) of an entry of the uploaded zip, or null if there is no such entry. */
        public String readBundleEntry(String name) throws IOException {
            byte[] zip = getBundle();
            if (zip == null) {
                return null;
            }
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    if (entry.getName().equals(name)) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        }
    }

    private final List<Session> sessions = new ArrayList<>();
    private final List<Issue> issues = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> nextErrors = new HashMap<>();
    private long lastMessageTime;
    private HttpServer server;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the SDK as its launch option "endpoint". */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    public synchronized List<Issue> getIssues() {
        return new ArrayList<>(issues);
    }

    /** The feedback messages held, oldest first, in the form the client reads (ReceivedMessage). */
    public synchronized List<JSONObject> getMessages() {
        return new ArrayList<>(messages);
    }

    /** A developer's answer, as written on the server's side; the client loads it as unread. */
    public synchronized JSONObject addDeveloperMessage(String text) {
        JSONObject message = newMessage(text, "Developer", "Unread");
        messages.add(message);
        return message;
    }

    /**
     * The next request of the route ("POST sessions", "POST issues", "PUT upload",
     * "GET feedback/messages", "POST feedback/messages", "POST feedback/messages/read") is answered
     * {"ok":false,"error":{"code":code,"message":message}}; an upload is refused with HTTP 500.
     */
    public synchronized void failNext(String route, int code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        nextErrors.put(route, new JSONObject(error));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().substring(1);
            String route = exchange.getRequestMethod() + " " + (path.startsWith("upload/") ? "upload" : path);
            JSONObject error = nextErrors.remove(route);
            if (error != null) {
                answer(exchange, route.equals("PUT upload") ? 500 : 200, new JSONObject().put("ok", false).put("error", error));
                return;
            }
            switch (route) {
                case "POST sessions":
                    createSession(exchange, new JSONObject(text));
                    break;
                case "POST issues":
                    createIssue(exchange, new JSONObject(text));
                    break;
                case "PUT upload":
                    upload(exchange, path.substring("upload/".length()), body);
                    break;
                case "GET feedback/messages":
                    listMessages(exchange, query(exchange));
                    break;
                case "POST feedback/messages":
                    addMessage(exchange, query(exchange), new JSONObject(text));
                    break;
                case "POST feedback/messages/read":
                    markRead(exchange, query(exchange), new JSONObject(text));
                    break;
                default:
                    answer(exchange, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            // A body or query the routes cannot read.
            answer(exchange, 400, null);
        }
    }

    private void createSession(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        Session session = new Session(UUID.randomUUID().toString(), request);
        sessions.add(session);
        answer(exchange, 200, ok(new JSONObject().put("access_token", session.accessToken)));
    }

    private void createIssue(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        if (!hasSession(exchange, request.optString("access_token"))) {
            return;
        }
        Issue issue = new Issue(String.valueOf(issues.size() + 1), request);
        issues.add(issue);
        answer(exchange, 200, ok(new JSONObject().put("endpoint", getEndpoint() + "upload/" + issue.id)));
    }

    /** Stores the bundle of the issue; like the storage it stands for, refuses a body that fails its checksum. */
    private void upload(HttpExchange exchange, String id, byte[] body) throws IOException {
        Issue issue = null;
        for (Issue each : issues) {
            if (each.id.equals(id)) {
                issue = each;
            }
        }
        String checksum = exchange.getRequestHeaders().getFirst("x-amz-checksum-sha256");
        if (issue == null) {
            answer(exchange, 404, null);
        } else if (checksum != null && !checksum.equals(sha256(body))) {
            answer(exchange, 400, null);
        } else {
            synchronized (issue) {
                issue.bundle = body;
            }
            answer(exchange, 200, null);
        }
    }

    /** A page of messages: the newest before "before", or the oldest since "since", at most "limit". */
    private void listMessages(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (!hasSession(exchange, query.get("access_token"))) {
            return;
        }
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JSONArray page = new JSONArray();
        if (query.containsKey("before")) {
            long before = Instant.parse(query.get("before")).toEpochMilli();
            for (int i = messages.size() - 1; i >= 0 && page.length() < limit; i--) {
                if (messages.get(i).getLong("received_on") < before) {
                    page.put(messages.get(i));
                }
            }
        } else {
            long since = query.containsKey("since") ? Instant.parse(query.get("since")).toEpochMilli() : 0;
            for (int i = 0; i < messages.size() && page.length() < limit; i++) {
                if (messages.get(i).getLong("received_on") >= since) {
                    page.put(messages.get(i));
                }
            }
        }
        answer(exchange, 200, ok(new JSONObject().put("messages", page)));
    }

    private void addMessage(HttpExchange exchange, Map<String, String> query, JSONObject request) throws IOException, JSONException {
        if (!hasSession(exchange, query.get("access_token"))) {
            return;
        }
        JSONObject message = newMessage(request.getJSONObject("message").optString("text"), "User", "Read");
        if (request.has("user")) {
            message.put("created_by", request.getJSONObject("user"));
        }
        messages.add(message);
        answer(exchange, 200, ok(message));
    }

    private void markRead(HttpExchange exchange, Map<String, String> query, JSONObject request) throws IOException, JSONException {
        if (!hasSession(exchange, query.get("access_token"))) {
            return;
        }
        JSONArray ids = request.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject message : messages) {
                if (message.getString("_id").equals(ids.getString(i))) {
                    message.put("status", "Read");
                }
            }
        }
        answer(exchange, 200, new JSONObject().put("ok", true));
    }

    /** Answers error 14002 (session not found) for an access token the server never gave. */
    private boolean hasSession(HttpExchange exchange, String accessToken) throws IOException, JSONException {
        for (Session session : sessions) {
            if (session.accessToken.equals(accessToken)) {
                return true;
            }
        }
        JSONObject error = new JSONObject().put("code", 14002).put("message", "Session not found");
        answer(exchange, 200, new JSONObject().put("ok", false).put("error", error));
        return false;
    }

    private JSONObject newMessage(String text, String type, String status) {
        // Times only grow, so paging by time neither repeats nor skips a message.
        lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        Map<String, Object> message = new HashMap<>();
        message.put("_id", UUID.randomUUID().toString());
        message.put("text", text);
        message.put("type", type);
        message.put("status", status);
        message.put("received_on", lastMessageTime);
        return new JSONObject(message);
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("ok", true).put("result", result);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String sha256(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
