package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for Google's search suggestions (toolbar XML): completions of a typed prefix from the
 * phrase list beside this class plus the queries asked before, phrase list first.
 */
final class GoogleSuggest {
    private static final int MAX = 10;
    private final Set<String> phrases = new LinkedHashSet<>();

    GoogleSuggest() throws IOException {
        for (String line : StandInServer.resource("suggest-phrases.txt").split("\n")) {
            if (!line.trim().isEmpty()) {
                phrases.add(line.trim());
            }
        }
    }

    /** The reply for {@code query}, which is then remembered as a phrase of its own. */
    synchronized String complete(String query) {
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
