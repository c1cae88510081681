package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Google's search suggestions (toolbar XML): completions of a typed prefix from the
 * phrase list beside this class plus the queries asked before, phrase list first. Like the
 * toolbar output it speaks ISO-8859-1 both ways.
 */
final class GoogleSuggest implements HttpHandler {
    private static final int MAX = 10;
    private final Set<String> phrases = new LinkedHashSet<>();

    GoogleSuggest() throws IOException {
        for (String line : StandInServer.resource("suggest-phrases.txt").split("\n")) {
            if (!line.trim().isEmpty()) {
                phrases.add(line.trim());
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String q = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                q = URLDecoder.decode(pair.substring(2), "ISO-8859-1");
            }
        }
        byte[] bytes = complete(q).getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply for {@code query}, which is then remembered as a phrase of its own. */
    private synchronized String complete(String query) {
        String prefix = query.trim().toLowerCase(Locale.US);
        List<String> found = new ArrayList<>();
        for (String phrase : phrases) {
            if (found.size() < MAX && !prefix.isEmpty() && phrase.toLowerCase(Locale.US).startsWith(prefix)) {
                found.add(phrase);
            }
        }
        if (!prefix.isEmpty()) {
            phrases.add(query.trim());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String phrase : found) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escape(phrase)).append("\"/></CompleteSuggestion>");
        }
        return xml.append("</toplevel>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
