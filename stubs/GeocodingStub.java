// Stand-in for Google's Geocoding service, which these machines can't reach; not the real service.
// Answers only GET /maps/api/geocode/json?address=... from an address table (address, latitude,
// longitude, tab-separated) and checks no key. Run: java stubs/GeocodingStub.java PORT [TABLE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class GeocodingStub {

    public static void main(String[] args) throws IOException {
        Map<String, String[]> addresses = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/addresses.tsv"))) {
            String[] fields = line.split("\t");
            addresses.put(fields[0], new String[] {fields[1], fields[2]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/maps/api/geocode/json", exchange -> answer(exchange, addresses));
        server.start();
        System.out.println("Geocoding stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> addresses) throws IOException {
        String address = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("address=")) {
                address = URLDecoder.decode(pair.substring("address=".length()), StandardCharsets.UTF_8);
            }
        }
        // Looks up the decoded address only by exact match, unlike the real service, which also
        // resolves other spellings.
        String[] location = addresses.get(address);
        // Answers carry only status and geometry.location, unlike the real service's results,
        // which also include formatted_address and place_id.
        String body = location == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
                : "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":" + location[0]
                        + ",\"lng\":" + location[1] + "}}}]}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
