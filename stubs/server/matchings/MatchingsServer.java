// Stand-in for the matchings web API, which can't be had here: a plain JDK HTTP server on the
// loopback address that keeps the pairings in memory.
//   POST   /matchings                  stores each value's mediaId with its items' itemIds (200)
//   DELETE /matchings/dissociate/{id}  removes that pairing (200), or 404 when there is none
// A request without the Ocp-Apim-Subscription-Key header gets 401.
// Run alone: java stubs/server/matchings/MatchingsServer.java PORT
package matchings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchingsServer {
    private static final String DISSOCIATE = "/matchings/dissociate/";
    // One value of the body: its mediaId, then everything up to the next value's mediaId
    private static final Pattern VALUE = Pattern.compile("\"mediaId\"\\s*:\\s*\"([^\"]*)\"(.*?)(?=\"mediaId\"|$)", Pattern.DOTALL);
    private static final Pattern ITEM = Pattern.compile("\"itemId\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, List<String>> pairings = new ConcurrentHashMap<>();
    private final HttpServer server;

    public MatchingsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/matchings", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MatchingsServer server = new MatchingsServer(Integer.parseInt(args[0]));
        System.out.println("Matchings server on http://localhost:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The stored pairings: media id to its item ids. */
    public Map<String, List<String>> pairings() {
        return pairings;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key") == null) {
            status = 401;
        } else if (method.equals("POST") && path.equals("/matchings")) {
            status = store(body) ? 200 : 400;
        } else if (method.equals("DELETE") && path.startsWith(DISSOCIATE)) {
            status = pairings.remove(path.substring(DISSOCIATE.length())) != null ? 200 : 404;
        } else {
            status = 404;
        }
        System.out.println(method + " " + path + " " + body + " -> " + status);
        byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private boolean store(String body) {
        Matcher value = VALUE.matcher(body);
        boolean stored = false;
        while (value.find()) {
            List<String> items = new ArrayList<>();
            Matcher item = ITEM.matcher(value.group(2));
            while (item.find()) {
                items.add(item.group(1));
            }
            pairings.put(value.group(1), items);
            stored = true;
        }
        return stored;
    }
}
