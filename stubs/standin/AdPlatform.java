package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad platform (the app's {@code https://www.google.com} + event params address):
 * at "/" the SearchBuzz config, the ads and a page ({@code page}, from 1) of featured content,
 * from adp.json and featured.json beside it; at /adp/impression and /adp/click the URLs it hands
 * out, recorded (a click redirects to its {@code u} address or to a search for its {@code kw}).
 */
public final class AdPlatform implements HttpHandler {
    static final int PAGE_SIZE = 4;

    private static volatile boolean show = true;
    private static final List<Map<String, String>> impressions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final StandInServer server;

    AdPlatform(StandInServer server) {
        this.server = server;
    }

    /** The SearchBuzz "Show" answered: true for Yahoo trending terms, false for the ads. */
    public static void setShow(boolean value) {
        show = value;
    }

    /** The impression pings received, each its query parameters. */
    public static List<Map<String, String>> impressions() {
        synchronized (impressions) {
            return new ArrayList<>(impressions);
        }
    }

    /** The clicks received, each its query parameters. */
    public static List<Map<String, String>> clicks() {
        synchronized (clicks) {
            return new ArrayList<>(clicks);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServer.query(exchange);
        if (path.equals("/adp/impression")) {
            impressions.add(query);
            StandInServer.send(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/adp/click")) {
            clicks.add(query);
            String target = query.get("u");
            if (target == null) {
                target = "https://www.google.com/search?q=" + java.net.URLEncoder.encode(String.valueOf(query.get("kw")), "UTF-8");
            }
            exchange.getResponseHeaders().set("Location", target);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (path.equals("/")) {
            try {
                StandInServer.send(exchange, 200, "application/json", response(query.get("page")).toString());
            } catch (JSONException | NumberFormatException e) {
                StandInServer.send(exchange, 400, "text/plain", e.toString());
            }
        } else {
            StandInServer.send(exchange, 404, "text/plain", "Not found");
        }
    }

    private JSONObject response(String page) throws IOException, JSONException {
        JSONObject adp = new JSONObject(StandInServer.resource("adp.json").replace("{server}", server.url()));
        adp.getJSONObject("SearchBuzz").put("Show", show);
        JSONArray all = new JSONArray(StandInServer.resource("featured.json").replace("{server}", server.url()));
        JSONArray slice = new JSONArray();
        int from = (page == null ? 0 : Integer.parseInt(page) - 1) * PAGE_SIZE;
        for (int i = Math.max(from, 0); i < all.length() && i < from + PAGE_SIZE; i++) {
            slice.put(all.get(i));
        }
        adp.put("FeaturedContent", slice);
        return adp;
    }
}
