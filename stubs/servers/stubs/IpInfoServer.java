/*
 * Replacement for the IP-info batch service, which can't be reached here: an HTTP server on this
 * machine that answers a POSTed JSON array of {"query": ip, "lang": ...} with one object per
 * query, the city of stubs/data/ip_info.csv ("status": "success") or "status": "fail" for an IP
 * it doesn't know. Point the app at url() through the "ip_info_url" setting.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class IpInfoServer {

    private final HttpServer server;
    private final Map<String, String> cities = new HashMap<>();

    /** Starts on a free port of 127.0.0.1. */
    public IpInfoServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/data/ip_info.csv"))) {
            String[] field = line.split(",");
            cities.put(field[0], field[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/batch", exchange -> {
            byte[] answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = answer(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                answer = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.length > 0 ? 200 : 400, answer.length > 0 ? answer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    private String answer(String body) throws JSONException {
        JSONArray queries = new JSONArray(body);
        JSONArray answer = new JSONArray();
        for (int i = 0; i < queries.length(); i++) {
            String ip = queries.getJSONObject(i).getString("query");
            JSONObject info = new JSONObject().put("query", ip);
            String city = cities.get(ip);
            if (city != null) {
                answer.put(info.put("status", "success").put("city", city));
            } else {
                answer.put(info.put("status", "fail").put("message", "invalid query"));
            }
        }
        return answer.toString();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/batch";
    }

    public void stop() {
        server.stop(0);
    }
}
