/*
 * Stand-in for the CUE server, which cannot be had here: a small HTTP server on this machine that
 * serves the CUE data it holds per API key (data/<key>.json) and the media files it holds (media/),
 * keeps the photos sent to its video board, and keeps and ranks the trivia scores and the winners'
 * details sent to it.
 * Start: java stubs/server/CueServer.java <port> <folder holding data/ and media/>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CueServer {
    private final Path root;
    /**
     * One line per photo on the video board: service, device, type and size.
     */
    private final List<String> videoBoard = new ArrayList<>();
    /**
     * Per service, each device's score.
     */
    private final Map<String, Map<String, Long>> scores = new HashMap<>();
    private final List<String> userDetails = new ArrayList<>();

    CueServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        CueServer server = new CueServer(Paths.get(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/data/", exchange -> server.serveFile(exchange, "data", ".json"));
        http.createContext("/media/", exchange -> server.serveFile(exchange, "media", ""));
        http.createContext("/videoboard", server::videoBoard);
        http.createContext("/trivia/score", server::score);
        http.createContext("/trivia/leaderboard", server::leaderboard);
        http.createContext("/trivia/user", server::user);
        http.start();
        System.out.println("CUE server stand-in on port " + port);
    }

    /**
     * Answers the file named by the last path segment, or 404 when the folder has none.
     */
    private void serveFile(HttpExchange exchange, String folder, String extension) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1) + extension;
        Path file = root.resolve(folder).resolve(name).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || name.startsWith(".")
                || !file.startsWith(root.resolve(folder)) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file));
    }

    /**
     * POST keeps a photo, {"service-id", "device-id", "photo-bytes" (base64), "photo-type"}; GET
     * lists the photos kept.
     */
    private synchronized void videoBoard(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "application/json", ("[" + String.join(",", videoBoard) + "]").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = body(exchange);
        String service = field(body, "service-id");
        String device = field(body, "device-id");
        String photo = field(body, "photo-bytes");
        String type = field(body, "photo-type");
        if (service == null || device == null || photo == null || photo.isEmpty() || type == null) {
            send(exchange, 400, "text/plain", "incomplete".getBytes());
            return;
        }
        int size = Base64.getDecoder().decode(photo.replace("\\n", "").replace("\\u003d", "=")).length;
        videoBoard.add(String.format("{\"service-id\": \"%s\", \"device-id\": \"%s\", \"photo-type\": \"%s\", \"size\": %d}",
                service, device, type, size));
        send(exchange, 200, "application/json", "{}".getBytes());
    }

    /**
     * Keeps {"serviceId", "deviceId", "score"}; a second score of a device for a service gets 417.
     */
    private synchronized void score(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String service = field(body, "serviceId");
        String device = field(body, "deviceId");
        String score = field(body, "score");
        if (service == null || device == null || score == null) {
            send(exchange, 400, "text/plain", "incomplete".getBytes());
            return;
        }
        Map<String, Long> serviceScores = scores.computeIfAbsent(service, key -> new HashMap<>());
        if (serviceScores.containsKey(device)) {
            send(exchange, 417, "text/plain", "already scored".getBytes());
            return;
        }
        serviceScores.put(device, Long.parseLong(score));
        send(exchange, 200, "application/json", "{}".getBytes());
    }

    /**
     * Answers {"rank", "of"} for {"serviceId", "deviceId"}: 1 plus the number of better scores,
     * among the scores the service has; 404 for a device with no score.
     */
    private synchronized void leaderboard(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        Map<String, Long> serviceScores = scores.getOrDefault(field(body, "serviceId"), Map.of());
        Long own = serviceScores.get(field(body, "deviceId"));
        if (own == null) {
            send(exchange, 404, "text/plain", "no score".getBytes());
            return;
        }
        long better = serviceScores.values().stream().filter(other -> other > own).count();
        send(exchange, 200, "application/json",
                String.format("{\"rank\": %d, \"of\": %d}", better + 1, serviceScores.size()).getBytes());
    }

    /**
     * Keeps a winner's details, {"name", "email", "phone", "deviceId", "serviceId"}.
     */
    private synchronized void user(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        if (field(body, "deviceId") == null || field(body, "serviceId") == null) {
            send(exchange, 400, "text/plain", "incomplete".getBytes());
            return;
        }
        userDetails.add(body);
        send(exchange, 200, "application/json", "{}".getBytes());
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The string or number under name in a flat JSON object, or null.
     */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?[0-9.]+)|(true|false))").matcher(json);
        if (!matcher.find()) {
            return null;
        }
        for (int group = 1; group <= 3; group++) {
            if (matcher.group(group) != null) {
                return matcher.group(group);
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
