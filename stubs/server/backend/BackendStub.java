/*
 * Requests under /api/ are read in full, checked for a Bearer token, then routed by method and
 * path, and other GET and HEAD requests serve files from the root. A chunk is stored only if its
 * index is below the session's totalChunks, the SHA-256 hex of the raw points text equals
 * chunkHash and pointCount equals the array's element count; resending a chunk with another hash
 * gives 409. Finalize needs every index and hands out a rideId once per session, from the same
 * counter as session ids. JSON fields are found by a raw-text scanner, not a full parser.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, on this machine only: the ride upload session API, the ride
 * data-usage and live-location posts (all with a Bearer token), and static files with Range
 * support from a folder (offline packs, tiles). It keeps every body it accepted; GET
 * /_received/{kind} reads them back.
 *
 * Run: java stubs/server/backend/BackendStub.java PORT DIR [TOKEN,...]  (without tokens any non-blank
 * Bearer token is accepted).
 */
public final class BackendStub {
    private static final Pattern CHUNK = Pattern.compile("^/api/ride-upload-sessions/(\\d+)/chunks/(\\d+)$");
    private static final Pattern FINALIZE = Pattern.compile("^/api/ride-upload-sessions/(\\d+)/finalize$");

    private final HttpServer server;
    private final Path root;
    private final Set<String> tokens;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    private static final class Session {
        final int totalChunks;
        final Map<Integer, String> chunkHashes = new ConcurrentHashMap<>();
        long rideId;

        Session(int totalChunks) {
            this.totalChunks = totalChunks;
        }
    }

    public BackendStub(int port, Path root, Set<String> tokens) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.tokens = tokens;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Set<String> tokens = new HashSet<>();
        if (args.length > 2) Collections.addAll(tokens, args[2].split(","));
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), Paths.get(args[1]), tokens);
        System.out.println("backend stub on http://127.0.0.1:" + stub.port() + " serving " + stub.root);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was accepted so far of a kind: sessions, chunks, finalize, ride-data-usage, live-locations, ranges. */
    public List<String> received(String kind) {
        return new ArrayList<>(received.getOrDefault(kind, Collections.emptyList()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!authorized(ex)) {
                    send(ex, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    api(ex, method, path, body);
                }
            } else if (path.startsWith("/_received/") && "GET".equals(method)) {
                List<String> items = received(path.substring("/_received/".length()));
                send(ex, 200, "[" + String.join(",", items) + "]");
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                file(ex, path);
            } else {
                send(ex, 405, "{\"error\":\"method_not_allowed\"}");
            }
        } catch (Exception err) {
            send(ex, 500, "{\"error\":\"" + err.getClass().getSimpleName() + "\"}");
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return false;
        String token = header.substring("Bearer ".length()).trim();
        return !token.isEmpty() && (tokens.isEmpty() || tokens.contains(token));
    }

    private void api(HttpExchange ex, String method, String path, String body) throws Exception {
        Matcher chunk = CHUNK.matcher(path);
        Matcher finalize = FINALIZE.matcher(path);
        if ("POST".equals(method) && "/api/ride-upload-sessions".equals(path)) {
            String totalChunks = rawField(body, "totalChunks");
            if (totalChunks == null || Integer.parseInt(totalChunks) <= 0) {
                send(ex, 400, "{\"error\":\"totalChunks_required\"}");
                return;
            }
            long id = ids.incrementAndGet();
            sessions.put(id, new Session(Integer.parseInt(totalChunks)));
            keep("sessions", body);
            send(ex, 201, "{\"uploadSessionId\":" + id + "}");
        } else if ("PUT".equals(method) && chunk.matches()) {
            Session session = sessions.get(Long.parseLong(chunk.group(1)));
            int index = Integer.parseInt(chunk.group(2));
            String points = rawField(body, "points");
            String hash = unquote(rawField(body, "chunkHash"));
            String pointCount = rawField(body, "pointCount");
            if (session == null) {
                send(ex, 404, "{\"error\":\"session_not_found\"}");
            } else if (index >= session.totalChunks || points == null || !points.startsWith("[")) {
                send(ex, 400, "{\"error\":\"invalid_chunk\"}");
            } else if (!sha256(points).equals(hash) || pointCount == null || Integer.parseInt(pointCount) != countElements(points)) {
                send(ex, 422, "{\"error\":\"chunk_mismatch\"}");
            } else if (session.chunkHashes.containsKey(index) && !session.chunkHashes.get(index).equals(hash)) {
                send(ex, 409, "{\"error\":\"chunk_conflict\"}");
            } else {
                session.chunkHashes.put(index, hash);
                keep("chunks", body);
                send(ex, 200, "{\"ok\":true,\"chunkIndex\":" + index + "}");
            }
        } else if ("POST".equals(method) && finalize.matches()) {
            Session session = sessions.get(Long.parseLong(finalize.group(1)));
            if (session == null) {
                send(ex, 404, "{\"error\":\"session_not_found\"}");
            } else if (session.chunkHashes.size() < session.totalChunks) {
                send(ex, 409, "{\"error\":\"chunks_missing\"}");
            } else {
                synchronized (session) {
                    if (session.rideId == 0) {
                        session.rideId = ids.incrementAndGet();
                        keep("finalize", body);
                    }
                }
                send(ex, 200, "{\"rideId\":" + session.rideId + "}");
            }
        } else if ("POST".equals(method) && ("/api/ride-data-usage".equals(path) || "/api/live-locations".equals(path))) {
            if (!body.trim().startsWith("{")) {
                send(ex, 400, "{\"error\":\"json_object_required\"}");
                return;
            }
            keep(path.substring("/api/".length()), body);
            send(ex, 201, "{\"ok\":true}");
        } else {
            send(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void keep(String kind, String body) {
        received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
    }

    /** Serves a file under the root; "Range: bytes=a-" or "bytes=a-b" gives a 206. */
    private void file(HttpExchange ex, String path) throws IOException {
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found");
            return;
        }
        long total = Files.size(file);
        long start = 0;
        long end = total - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) keep("ranges", path + " " + range);
        Matcher m = range == null ? null : Pattern.compile("^bytes=(\\d+)-(\\d*)$").matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = length;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The raw text of a top-level member's value in a JSON object, or null when it is absent. */
    static String rawField(String json, String key) {
        int i = json.indexOf('{');
        if (i < 0) return null;
        i++;
        while (i < json.length()) {
            i = skipSpace(json, i);
            if (i >= json.length() || json.charAt(i) == '}') return null;
            int keyEnd = endOfValue(json, i);
            String name = unquote(json.substring(i, keyEnd));
            i = skipSpace(json, keyEnd) + 1;
            i = skipSpace(json, i);
            int valueEnd = endOfValue(json, i);
            if (key.equals(name)) return json.substring(i, valueEnd).trim();
            i = skipSpace(json, valueEnd);
            if (i < json.length() && json.charAt(i) == ',') i++;
        }
        return null;
    }

    /** The index just past the JSON value that starts at i. */
    private static int endOfValue(String json, int i) {
        int depth = 0;
        boolean inString = false;
        for (int j = i; j < json.length(); j++) {
            char c = json.charAt(j);
            if (inString) {
                if (c == '\\') j++;
                else if (c == '"') {
                    inString = false;
                    if (depth == 0) return j + 1;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                if (depth == 0) return j;
                if (--depth == 0) return j + 1;
            } else if ((c == ',' || c == ':') && depth == 0) {
                return j;
            }
        }
        return json.length();
    }

    private static int countElements(String array) {
        int count = 0;
        int i = skipSpace(array, 1);
        while (i < array.length() && array.charAt(i) != ']') {
            count++;
            i = skipSpace(array, endOfValue(array, i));
            if (i < array.length() && array.charAt(i) == ',') i = skipSpace(array, i + 1);
        }
        return count;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String unquote(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    private static String sha256(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format("%02x", b));
        return out.toString();
    }
}
