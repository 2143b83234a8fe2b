// Stand-in for the update server and the skin/profile (session) server, which cannot be had here:
// one small HTTP server on loopback. Arguments: PORT VERSIONS_JSON SKINS_FOLDER.
//   GET /versions                                  the versions file
//   GET /session/minecraft/profile/<uuid>          a profile pointing at <uuid>.png, or 204 without one
//   GET /skins/<file>                              a PNG from the skins folder
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public final class WebService {
    private static final String PROFILE = "/session/minecraft/profile/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Web service on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the service on loopback; port 0 takes a free one. */
    public static HttpServer start(int port, Path versionsFile, Path skinsFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/versions", exchange -> send(exchange, versionsFile));
        server.createContext(PROFILE, exchange -> {
            String uuid = exchange.getRequestURI().getPath().substring(PROFILE.length());
            if (!Files.isRegularFile(skinsFolder.resolve(uuid + ".png"))) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + base + "/skins/" + uuid + ".png\"}}}";
            String profile = "{\"id\":\"" + uuid + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                    + Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}";
            send(exchange, profile.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/skins/", exchange ->
                send(exchange, skinsFolder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName())));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, Files.readAllBytes(file));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }
}
