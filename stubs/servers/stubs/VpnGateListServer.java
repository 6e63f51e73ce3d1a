/*
 * Replacement for the VPN Gate list server, which can't be reached here: an HTTP server on this
 * machine that answers GET /api/iphone/ with the server list of stubs/data/vpngate_servers.csv.
 * Point the app at url() through the "servers_url" setting.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VpnGateListServer {

    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1. */
    public VpnGateListServer() throws IOException {
        byte[] list = Files.readAllBytes(Paths.get("stubs/data/vpngate_servers.csv"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/iphone/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(list);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/iphone/";
    }

    public void stop() {
        server.stop(0);
    }
}
