package ru.fenviro.gpsinfopremium.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the time-zone web service's v2 get-time-zone call (api.timezonedb.com), which can't be
 * reached from these machines. It serves GET /v2/get-time-zone on this machine's loopback and answers
 * key, format=json, by=position, lat, lng with the nautical time zone of the longitude (whole hours,
 * 15 degrees each): zoneName "Nautical UTC+3", gmtOffset in seconds, and timestamp as the local time
 * there in seconds. It knows no country, so countryName is left out. Point the app at it with the
 * system property timezone.url=url().
 */
public class TimeZoneServer {

    private final HttpServer server;

    public TimeZoneServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/get-time-zone", this::answer);
        server.start();
    }

    /** The base URL the app's Retrofit client takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int code = 200;
        String body;
        try {
            if (query.getOrDefault("key", "").isEmpty() || !"json".equals(query.get("format"))
                    || !"position".equals(query.get("by"))) {
                throw new IllegalArgumentException("key, format=json and by=position are required");
            }
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                throw new IllegalArgumentException("lat or lng out of range");
            }
            long hours = Math.round(lng / 15);
            long offset = hours * 3600;
            String zone = "Nautical UTC" + (hours < 0 ? "-" : "+") + Math.abs(hours);
            long timestamp = System.currentTimeMillis() / 1000 + offset;
            body = "{\"status\":\"OK\",\"message\":\"\",\"zoneName\":\"" + zone + "\",\"gmtOffset\":" + offset
                    + ",\"dst\":\"0\",\"timestamp\":" + timestamp + "}";
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"status\":\"FAILED\",\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
