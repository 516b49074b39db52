/*
 * Stand-in for the weather and place-search web service, which can't be had here: a plain HTTP
 * server on this machine over a small places file, one place a line as
 * "name;lat;lng;forecast JSON file" (the file beside the places file).
 *   GET /forecast/<lat>,<lng>       the forecast file of the nearest place, moved to now: the hourly
 *                                   times by whole hours, so that the first is the current hour, and
 *                                   the daily times by whole days, so that the first is today at the
 *                                   forecast's offset
 *   GET /geocode?address=<name>     {"results":[...]} of the places whose name contains the text
 *   GET /geocode?latlng=<lat>,<lng> {"results":[...]} of the nearest place
 * Run: java stubs/server/WeatherServer.java PORT PLACES_FILE
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {
    private final HttpServer server;
    private final List<String[]> places = new ArrayList<>();
    private final Path dir;

    private WeatherServer(int port, Path placesFile) throws IOException {
        dir = placesFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                places.add(line.split(";"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port, 0 for a free one. */
    public static WeatherServer start(int port, Path placesFile) throws IOException {
        return new WeatherServer(port, placesFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = null;
        if (path.startsWith("/forecast/")) {
            body = moveToNow(new String(Files.readAllBytes(dir.resolve(nearest(path.substring("/forecast/".length()))[3])), StandardCharsets.UTF_8));
        } else if (path.equals("/geocode") && query != null && query.startsWith("address=")) {
            String name = URLDecoder.decode(query.substring("address=".length()), "UTF-8").toLowerCase(Locale.ROOT);
            List<String[]> found = new ArrayList<>();
            for (String[] place : places) {
                if (place[0].toLowerCase(Locale.ROOT).contains(name)) {
                    found.add(place);
                }
            }
            body = results(found);
        } else if (path.equals("/geocode") && query != null && query.startsWith("latlng=")) {
            List<String[]> found = new ArrayList<>();
            found.add(nearest(query.substring("latlng=".length())));
            body = results(found);
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The forecast, whose "currently", "hourly" and "daily" come in that order, with its times moved to now. */
    private static String moveToNow(String forecast) {
        long now = System.currentTimeMillis() / 1000;
        Matcher offset = Pattern.compile("\"offset\"\\s*:\\s*\"?(-?[0-9.]+)").matcher(forecast);
        long offsetSeconds = offset.find() ? Math.round(Double.parseDouble(offset.group(1)) * 3600) : 0;
        int hourly = forecast.indexOf("\"hourly\"");
        int daily = forecast.indexOf("\"daily\"");
        return forecast.substring(0, hourly)
                + move(forecast.substring(hourly, daily), "time", 3600, 0, now)
                + move(forecast.substring(daily), "time|sunriseTime|sunsetTime", 86400, offsetSeconds, now);
    }

    /**
     * Moves every time of the keys by the same whole number of steps, so that the first one falls in
     * the step of now, counted at the offset.
     */
    private static String move(String text, String keys, long step, long offsetSeconds, long now) {
        Matcher time = Pattern.compile("(\"(?:" + keys + ")\"\\s*:\\s*)(-?[0-9]+)").matcher(text);
        StringBuilder moved = new StringBuilder();
        Long by = null;
        while (time.find()) {
            long value = Long.parseLong(time.group(2));
            if (by == null) {
                by = (Math.floorDiv(now + offsetSeconds, step) - Math.floorDiv(value + offsetSeconds, step)) * step;
            }
            time.appendReplacement(moved, time.group(1) + (value + by));
        }
        return time.appendTail(moved).toString();
    }

    /** The place nearest to "lat,lng". */
    private String[] nearest(String latLng) {
        String[] parts = latLng.split(",");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double distance = Math.pow(Double.parseDouble(place[1]) - lat, 2) + Math.pow(Double.parseDouble(place[2]) - lng, 2);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    private static String results(List<String[]> found) {
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (String[] place : found) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"formatted_address\":\"").append(place[0].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"lat\":").append(place[1]).append(",\"lng\":").append(place[2]).append("}");
        }
        return json.append("]}").toString();
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Weather stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
