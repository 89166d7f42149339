/*
 * Replacement for the fleet API behind the upload URL, which can't be had here: an HTTP server on
 * this machine that takes the POSTed location JSON, refuses a missing or wrong access_token with
 * 401, answers 200 otherwise, and keeps what it took. It prints each upload and its answer.
 * Run it alone with: java stubs/host/fleet/FleetApi.java PORT TOKEN
 */
package fleet;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FleetApi implements AutoCloseable {

    /** The bodies of the uploads it took, oldest first. */
    public final List<String> taken = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public FleetApi(int port, String token) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean allowed = ("access_token=" + token).equals(exchange.getRequestURI().getRawQuery());
            int status = allowed ? 200 : 401;
            if (allowed) {
                taken.add(body);
            }
            System.out.println("[FLEET API] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + body + " -> " + status);
            byte[] answer = (allowed ? "{\"status\":\"ok\"}" : "{\"error\":\"invalid access_token\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The upload URL on this machine. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/driver/v1/driver/location";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FleetApi api = new FleetApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("[FLEET API] listening; set defaultUploadWebsite to " + api.url());
    }
}
