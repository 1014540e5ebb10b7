// Small replacement for the directions web service, which can't be reached here: a loopback
// HTTP server (JDK com.sun.net.httpserver, so desktop JVM only, not Android) that answers
// GET /maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG&mode=driving|walking|transit
// with one route whose single leg has the great-circle distance and a duration at a plain speed.
package directions.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers directions requests with one computed leg per call; unlike the real Directions API it
 * needs no key and reads only origin, destination and mode.
 */
public final class DirectionsServer {

    public static final String PATH = "/maps/api/directions/json";
    private static final String INVALID = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
    private static final double EARTH_RADIUS_M = 6371000.0;

    private final HttpServer server;

    private DirectionsServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static DirectionsServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                        exchange.getResponseHeaders().set("Allow", "GET");
                        exchange.sendResponseHeaders(405, -1);
                        return;
                    }
                    byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return new DirectionsServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON answer for a raw query string (null allowed). */
    static String answer(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (Exception e) {
                        return INVALID;
                    }
                }
            }
        }
        // Origin and destination must be "lat,lng" here; the real service also geocodes addresses
        // and place names, which here give INVALID_REQUEST.
        double[] from = parseLatLng(params.get("origin"));
        double[] to = parseLatLng(params.get("destination"));
        String mode = params.get("mode");
        // A missing mode, or bicycling, gives INVALID_REQUEST here, whereas the real service
        // defaults to driving and accepts bicycling.
        double kmh = "driving".equals(mode) ? 50.0 : "walking".equals(mode) ? 5.0 : "transit".equals(mode) ? 30.0 : 0.0;
        if (from == null || to == null || kmh == 0.0) {
            return INVALID;
        }
        long meters = Math.round(haversine(from, to));
        long seconds = Math.round(meters / (kmh / 3.6));
        // Only status and per-leg distance and duration are returned, while real routes also carry
        // steps, polylines, bounds and addresses.
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{"
                + "\"distance\":{\"value\":" + meters + ",\"text\":\"" + distanceText(meters) + "\"},"
                + "\"duration\":{\"value\":" + seconds + ",\"text\":\"" + durationText(seconds) + "\"}"
                + "}]}]}";
    }

    private static double[] parseLatLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90.0 || Math.abs(lng) > 180.0) { // also rejects NaN
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static String distanceText(long meters) {
        return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) {
            return minutes + " mins";
        }
        return (minutes / 60) + " hours " + (minutes % 60) + " mins";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        DirectionsServer server = start(port);
        System.out.println(server.url());
    }
}
