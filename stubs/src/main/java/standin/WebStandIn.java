// Stand-in for the outside web services Friends asks: the release-version endpoint (UpdateChecker, config update-checker.url) and the
// profile lookup (UUIDFetcher, config lookup.profile-url). On loopback, answering only from the releases and accounts host lines give it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WebStandIn {
    private final Map<String, String> releases = new ConcurrentHashMap<>();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final HttpServer http;

    /**
     * Listens on 127.0.0.1:port (0 picks a free port). GET /release?resource=&lt;id&gt; answers the resource's latest
     * version as plain text; GET /profile/&lt;name&gt; answers {"id":"&lt;32 hex&gt;","name":"&lt;name&gt;"}. Unknown ones get 404.
     */
    public WebStandIn(int port) throws IOException {
        // Answers go out at once rather than after the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/release", ex -> {
            String query = ex.getRequestURI().getQuery();
            answer(ex, query == null ? null : releases.get(query.replace("resource=", "")));
        });
        http.createContext("/profile/", ex -> {
            String[] account = accounts.get(ex.getRequestURI().getPath().substring(9).toLowerCase());
            answer(ex, account == null ? null : "{\"id\":\"" + account[0] + "\",\"name\":\"" + account[1] + "\"}");
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Host lines: "release &lt;resource&gt; &lt;version&gt;", "account &lt;name&gt;" (a new account, random id), "stop". */
    public String hostLine(String line) {
        String[] w = line.split(" ");
        return switch (w[0]) {
            case "release" -> {
                releases.put(w[1], w[2]);
                yield "resource " + w[1] + ": latest " + w[2];
            }
            case "account" -> {
                String id = UUID.randomUUID().toString().replace("-", "");
                accounts.put(w[1].toLowerCase(), new String[] {id, w[1]});
                yield w[1] + " is " + id;
            }
            case "stop" -> {
                http.stop(0);
                yield "stopped";
            }
            default -> throw new IllegalArgumentException("unknown web line");
        };
    }
}
