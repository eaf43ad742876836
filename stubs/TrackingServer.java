/*
 * A stand-in for the maker's authorization server behind /track, which cannot be had here.
 * It listens on 127.0.0.1, prints each /track query it receives (apiKey, version, count) and
 * always answers {"authorized":false}: a stand-in for a licence server always refuses.
 *
 * Run it with: java stubs/TrackingServer.java 8089
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class TrackingServer {

    /**
     * Starts the server on the given port, or on a free one for port 0.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/track", exchange -> {
            System.out.println("/track " + exchange.getRequestURI().getQuery());
            byte[] answer = "{\"authorized\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("TrackingServer listening on http://localhost:" + server.getAddress().getPort());
    }
}
