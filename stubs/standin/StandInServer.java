package standin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the launcher talks to (tracking, ad platform, Google suggest, Taboola,
 * Gmail): one JDK HttpServer on 127.0.0.1, started on a free port by {@link #start()}. The app
 * reaches it through the default SharedPreferences string {@code server_url}, which
 * {@link #startFor(Context)} sets. Each endpoint is a context registered in the constructor.
 */
public final class StandInServer {

    private static StandInServer instance;

    private final HttpServer server;
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // tracking events of Utils.trackEvent / trackSearch: recorded, listed at /events
        server.createContext("/app/launcher/event", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                events.add(query(exchange));
                send(exchange, 200, "text/plain", "OK");
            }
        });
        server.createContext("/events", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder out = new StringBuilder();
                for (Map<String, String> event : events()) {
                    out.append(event).append('\n');
                }
                send(exchange, 200, "text/plain", out.toString());
            }
        });
        // Google suggest (toolbar XML): completions of q from the phrase list and the queries seen
        server.createContext("/complete/search", new GoogleSuggest());
        // Taboola recommendations.get: the recommendations from the data file
        server.createContext("/1.2/json/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "application/json", resource("taboola-recommendations.json"));
            }
        });
        // ad platform: buzzword config and ads, featured content pages, impression and click URLs
        server.createContext("/", new AdPlatform(this));
        // Gmail REST API subset of the mail code, with the batch endpoint of its poller
        server.createContext("/gmail/v1/users/", GmailStandIn.get());
        server.createContext("/batch/gmail/v1", GmailStandIn.get());
        server.start();
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Starts the server and points the app's server_url setting at it. */
    public static StandInServer startFor(Context context) {
        StandInServer s = start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_url", s.url()).commit();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The tracking events received so far, oldest first, each its query parameters. */
    public List<Map<String, String>> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The received tracking events named {@code name}. */
    public List<Map<String, String>> events(String name) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> event : events()) {
            if (name.equals(event.get("event"))) {
                found.add(event);
            }
        }
        return found;
    }

    public void clearEvents() {
        events.clear();
    }

    static Map<String, String> query(HttpExchange exchange) {
        return query(exchange.getRequestURI().getRawQuery());
    }

    /** The parameters of a raw (encoded) query string, which may be null. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(pair, "");
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A data file beside this class. */
    static String resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
