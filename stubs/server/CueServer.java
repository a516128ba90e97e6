/*
 * Stand-in for the CUE server, which cannot be had here: a small HTTP server on this machine that
 * serves the CUE data it holds per API key (data/<key>.json) and the media files it holds (media/).
 * Start: java stubs/server/CueServer.java <port> <folder holding data/ and media/>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CueServer {
    private final Path root;

    CueServer(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        CueServer server = new CueServer(Paths.get(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/data/", exchange -> server.serveFile(exchange, "data", ".json"));
        http.createContext("/media/", exchange -> server.serveFile(exchange, "media", ""));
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
