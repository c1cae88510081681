/*
 * Keeps one in-memory mailbox per process, seeded from gmail-mailbox.json and shared by every user
 * path, and answers Gmail REST calls from it. Plain requests and each GET or POST line of a batch
 * go through one synchronized dispatcher. Each stored mail takes the next history id, so history
 * and listing see sends and deliveries at once.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the Gmail REST API subset the mail code calls: an in-memory mailbox seeded from
 * gmail-mailbox.json, serving users.labels.list, users.messages.list/get(full, raw)/send,
 * users.history.list (messageAdded) and the batch endpoint, for every account alike.
 */
public final class GmailStandIn implements HttpHandler {

    /** One stored mail: the raw RFC 822 text and what Gmail keeps beside it. */
    private static final class Stored {
        String id;
        String threadId;
        List<String> labelIds;
        long historyId;
        long internalDate;
        byte[] raw;
        MimeMessage mime;
    }

    private static GmailStandIn instance;

    private final List<Stored> messages = new ArrayList<>();
    private long lastHistoryId = 1000;
    private int lastId;

    private GmailStandIn() throws IOException {
        reset();
    }

    /** Empties the mailbox and fills it again from the data file, oldest mail first. */
    public synchronized void reset() throws IOException {
        messages.clear();
        lastHistoryId = 1000;
        lastId = 0;
        try {
            JSONArray seed = new JSONArray(StandInServer.resource("gmail-mailbox.json"));
            for (int i = seed.length() - 1; i >= 0; i--) {
                JSONObject m = seed.getJSONObject(i);
                MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
                mime.setFrom(new InternetAddress(m.getString("from")));
                mime.setRecipients(javax.mail.Message.RecipientType.TO, m.optString("to", "me@example.com"));
                mime.setSubject(m.getString("subject"), "utf-8");
                mime.setSentDate(new Date(m.getLong("date")));
                mime.setText(m.getString("body"), "utf-8", m.optBoolean("html") ? "html" : "plain");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mime.writeTo(out);
                JSONArray labels = m.getJSONArray("labels");
                List<String> labelIds = new ArrayList<>();
                for (int j = 0; j < labels.length(); j++) {
                    labelIds.add(labels.getString(j));
                }
                add(out.toByteArray(), labelIds, m.getLong("date"));
            }
        } catch (JSONException | MessagingException e) {
            throw new IOException(e);
        }
    }

    /** The mailbox of this process, seeded on first use. */
    public static synchronized GmailStandIn get() {
        if (instance == null) {
            try {
                instance = new GmailStandIn();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** A new mail arriving in the inbox, unread; returns its id. */
    public synchronized String deliver(String rfc822) {
        return add(rfc822.getBytes(StandardCharsets.UTF_8), new ArrayList<>(Arrays.asList("INBOX", "UNREAD")),
                System.currentTimeMillis()).id;
    }

    /** The raw text of the mails carrying the label, newest first. */
    public synchronized List<String> raw(String label) {
        List<String> found = new ArrayList<>();
        for (Stored s : byLabel(label)) {
            found.add(new String(s.raw, StandardCharsets.UTF_8));
        }
        return found;
    }

    /** The current labels of a mail. */
    public synchronized List<String> labels(String id) {
        return find(id).labelIds;
    }

    /** Stores a mail in the thread of the mail it answers (In-Reply-To or References), if known. */
    private Stored add(byte[] raw, List<String> labelIds, long internalDate) {
        Stored s = new Stored();
        s.id = String.format("%016x", 0x18f0000000000000L + ++lastId);
        s.raw = raw;
        try {
            s.mime = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
            String[] refs = s.mime.getHeader("In-Reply-To");
            if (refs == null) {
                refs = s.mime.getHeader("References");
            }
            // Threads by matching the first In-Reply-To value, else the References value, against
            // stored Message-IDs; Gmail instead needs the threadId in the send request and a
            // matching Subject, and this stub ignores both.
            for (Stored other : messages) {
                if (refs != null && refs[0].trim().equals(other.mime.getMessageID())) {
                    s.threadId = other.threadId;
                }
            }
        } catch (MessagingException e) {
            throw new IllegalArgumentException(e);
        }
        s.threadId = s.threadId != null ? s.threadId : s.id;
        s.labelIds = labelIds;
        s.historyId = ++lastHistoryId;
        s.internalDate = internalDate;
        messages.add(s);
        return s;
    }

    private List<Stored> byLabel(String label) {
        List<Stored> found = new ArrayList<>();
        for (Stored s : messages) {
            if (label == null || s.labelIds.contains(label)) {
                found.add(s);
            }
        }
        Collections.sort(found, new Comparator<Stored>() {
            @Override
            public int compare(Stored a, Stored b) {
                return Long.compare(b.internalDate, a.internalDate);
            }
        });
        return found;
    }

    private Stored find(String id) {
        for (Stored s : messages) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8)
                : StandInServer.body(exchange);
        if (exchange.getRequestURI().getPath().startsWith("/batch/")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            StandInServer.send(exchange, 200, "multipart/mixed; boundary=batch_answer", batch(body, boundary));
            return;
        }
        String[] answer = answer(exchange.getRequestMethod(), exchange.getRequestURI(), body);
        StandInServer.send(exchange, Integer.parseInt(answer[0]), "application/json", answer[1]);
    }

    /** Answers each part of a multipart batch with a part holding its HTTP response. */
    private String batch(String body, String boundary) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String part : body.split("--" + boundary)) {
            String[] lines = part.split("\r\n");
            int i = 0;
            while (i < lines.length && !lines[i].startsWith("GET ") && !lines[i].startsWith("POST ")) {
                i++;
            }
            if (i == lines.length) {
                continue;
            }
            String[] request = lines[i].split(" ");
            // Each batch part is answered without its body and numbered in order as response-1,
            // response-2 and so on, whereas Gmail echoes each request's own Content-ID after
            // response-.
            String[] answer = answer(request[0], URI.create(request[1]), "");
            out.append("--batch_answer\r\nContent-Type: application/http\r\nContent-ID: <response-").append(++n)
                    .append(">\r\n\r\nHTTP/1.1 ").append(answer[0]).append(answer[0].equals("200") ? " OK" : " Not Found")
                    .append("\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").append(answer[1]).append("\r\n");
        }
        return out.append("--batch_answer--\r\n").toString();
    }

    /** Status and JSON body of one API call. */
    private synchronized String[] answer(String method, URI uri, String body) {
        String[] path = uri.getPath().replaceFirst("^/gmail/v1/users/[^/]+/", "").split("/");
        Map<String, String> query = StandInServer.query(uri.getRawQuery());
        try {
            if (path[0].equals("labels")) {
                return ok(labelList());
            }
            if (path[0].equals("history")) {
                // Every mail with a later history id is listed whatever historyTypes or labelId
                // ask, and an old startHistoryId never gives the 404 Gmail sends once that id has
                // expired.
                return ok(history(Long.parseLong(query.get("startHistoryId"))));
            }
            if (path[0].equals("messages") && path.length == 1) {
                // Only one labelIds value is read, and without one every mail is listed with spam
                // and trash included; Gmail accepts several labels and leaves spam and trash out
                // by default. The reply never carries resultSizeEstimate.
                return ok(list(query.get("labelIds"), query.get("pageToken"), query.get("maxResults")));
            }
            if (path[0].equals("messages") && path[1].equals("send") && method.equals("POST")) {
                byte[] raw = Base64.getUrlDecoder().decode(new JSONObject(body).getString("raw"));
                if (new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw))
                        .getAllRecipients() == null) {
                    return new String[]{"400", "{\"error\":{\"code\":400,\"message\":\"Recipient address required\"}}"};
                }
                Stored s = add(raw, new ArrayList<>(Collections.singletonList("SENT")), System.currentTimeMillis());
                return ok(summary(s));
            }
            Stored s = find(path[1]);
            if (s == null) {
                return new String[]{"404", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}"};
            }
            return ok(message(s, "raw".equals(query.get("format"))));
        } catch (JSONException | MessagingException | IOException e) {
            return new String[]{"400", "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}"};
        }
    }

    private static String[] ok(JSONObject json) {
        return new String[]{"200", json.toString()};
    }

    private JSONObject labelList() throws JSONException {
        Set<String> names = new LinkedHashSet<>(Arrays.asList("INBOX", "SENT", "UNREAD"));
        for (Stored s : messages) {
            names.addAll(s.labelIds);
        }
        JSONArray labels = new JSONArray();
        for (String name : names) {
            // Every label, user labels too, is typed system here, while Gmail types the labels it
            // did not create as user.
            labels.put(new JSONObject().put("id", name).put("name", name).put("type", "system"));
        }
        return new JSONObject().put("labels", labels);
    }

    /** A page of mails newest first; the page token is the index of the page's first mail. */
    private JSONObject list(String label, String pageToken, String maxResults) throws JSONException {
        List<Stored> found = byLabel(label);
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(found.size(), from + (maxResults == null ? 100 : Integer.parseInt(maxResults)));
        JSONArray page = new JSONArray();
        for (Stored s : found.subList(Math.min(from, to), to)) {
            page.put(new JSONObject().put("id", s.id).put("threadId", s.threadId));
        }
        JSONObject json = new JSONObject().put("messages", page);
        if (to < found.size()) {
            json.put("nextPageToken", String.valueOf(to));
        }
        return json;
    }

    private JSONObject history(long startHistoryId) throws JSONException {
        JSONArray history = new JSONArray();
        for (Stored s : messages) {
            if (s.historyId > startHistoryId) {
                JSONObject m = summary(s);
                history.put(new JSONObject().put("id", String.valueOf(s.historyId))
                        .put("messages", new JSONArray().put(m))
                        .put("messagesAdded", new JSONArray().put(new JSONObject().put("message", m))));
            }
        }
        JSONObject json = new JSONObject().put("historyId", String.valueOf(lastHistoryId));
        return history.length() == 0 ? json : json.put("history", history);
    }

    private static JSONObject summary(Stored s) throws JSONException {
        return new JSONObject().put("id", s.id).put("threadId", s.threadId).put("labelIds", new JSONArray(s.labelIds));
    }

    private static JSONObject message(Stored s, boolean raw) throws JSONException, MessagingException, IOException {
        JSONObject json = summary(s).put("historyId", String.valueOf(s.historyId))
                .put("internalDate", String.valueOf(s.internalDate))
                .put("snippet", snippet(s.mime));
        if (raw) {
            return json.put("raw", Base64.getUrlEncoder().encodeToString(s.raw));
        }
        JSONArray headers = new JSONArray();
        for (java.util.Enumeration<Header> e = s.mime.getAllHeaders(); e.hasMoreElements(); ) {
            Header h = e.nextElement();
            headers.put(new JSONObject().put("name", h.getName()).put("value", h.getValue()));
        }
        // The full format gives only the top MIME type and the headers, without the body or parts
        // Gmail includes.
        return json.put("payload", new JSONObject().put("mimeType", s.mime.getContentType().split(";")[0])
                .put("headers", headers));
    }

    /** The start of the text, tags and repeated blanks dropped. */
    private static String snippet(MimeMessage mime) throws MessagingException, IOException {
        Object content = mime.getContent();
        if (content instanceof Multipart) {
            BodyPart first = ((Multipart) content).getBodyPart(0);
            content = first.getContent();
        }
        String text = String.valueOf(content).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 100 ? text.substring(0, 100) : text;
    }
}
