// Stand-in for the dashboard server: only POST /api/keys/sync, with the records kept in memory by key.
package dashboard;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class Dashboard {
    public static void main(String[] args) throws IOException {
        Map<String, JsonObject> keys = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/keys/sync", exchange -> {
            int code = 201;
            if (!exchange.getRequestURI().getPath().equals("/api/keys/sync")) {
                code = 404;
            } else if (!exchange.getRequestMethod().equals("POST")) {
                code = 405;
            } else {
                try {
                    JsonObject record = JsonParser.parseString(
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    String key = record.get("key").getAsString();
                    if (key.isEmpty()) throw new IllegalArgumentException("empty key");
                    keys.put(key, record);
                    System.out.println("Synced " + record + " (" + keys.size() + " keys)");
                } catch (RuntimeException e) {
                    code = 400;
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Dashboard listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
