/*
 * Stand-in for the app's web API (Config.API_PROD), which can't be had here: an HTTPS server on
 * 127.0.0.1 that answers network.API's calls from a JSON data file, for the one user the app has
 * (it has no sign-in). The file holds "cities", "tags" and "events"; its dates are written as of
 * its "today" and are moved to the real today when it is loaded. Image paths that start with "/"
 * are served from the data file's folder.
 */
package keller.com.takemeout.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the data file once in the constructor, then serves two contexts: answer routes /api/
 * requests by path and method, and image reads files under the data folder. The three JSON arrays
 * are the only state. POST event/imin/ adds USER to an event's stored "users" in place, so later
 * lists and lookups show that attendance until the process ends. answer is synchronized so that
 * write and the reads don't interleave. Call start after construction; stop ends at once, without
 * waiting for exchanges.
 */
public class ApiServer {

    /**
     * The id of the app's user in the events' "users".
     */
    public static final String USER = "me";
    /**
     * This pattern has no fraction or zone, so the constructor appends ".000Z" to keep the shape
     * the dates were read in, e.g. 2020-01-05T10:30:00.000Z.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Opens the keystore and also unlocks its key, so both must share it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer mServer;
    /**
     * The absolute folder is the root both for resolving image requests and for checking that they
     * stay inside it.
     */
    private final Path mFolder;
    /**
     * Prefixed to image paths in shown, so the app fetches them from this same server.
     */
    private final String mAddress;
    private final JSONArray mCities;
    private final JSONArray mTags;
    private final JSONArray mEvents;

    public ApiServer(int port, String dataFile, String keyStore) throws Exception {
        Path data = Paths.get(dataFile);
        mFolder = data.toAbsolutePath().getParent();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        mCities = json.getJSONArray("cities");
        mTags = json.getJSONArray("tags");
        mEvents = json.getJSONArray("events");
        // For example, "today" 2020-01-01 and a real date of 2020-01-04 give days = 3, and
        // date_init 2020-01-02T10:30 becomes 2020-01-05T10:30. If the file's today is later, the
        // value is negative. A missing "today" makes the constructor throw JSONException.
        long days = ChronoUnit.DAYS.between(LocalDate.parse(json.getString("today")), LocalDate.now());
        for (int i = 0; i < mEvents.length(); i++) {
            JSONObject event = mEvents.getJSONObject(i);
            // date_end is optional, so only keys that are present are rewritten.
            for (String key : new String[]{"date_init", "date_end"}) {
                if (event.has(key)) {
                    event.put(key, date(event, key).plusDays(days).format(DATE) + ".000Z");
                }
            }
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; the server presents the
        // key from the PKCS12 store.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Binds to loopback only; a backlog of 0 lets the system choose.
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/api/", this::answer);
        mServer.createContext("/images/", this::image);
        mAddress = "https://127.0.0.1:" + port;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Only the first 19 characters are parsed, so any fraction and zone are dropped and the time
     * is read as local. A shorter string throws StringIndexOutOfBoundsException, not
     * JSONException.
     */
    private static LocalDateTime date(JSONObject event, String key) throws JSONException {
        return LocalDateTime.parse(event.getString(key).substring(0, 19));
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        // Contexts match by prefix, so stripping "/api/" leaves routes such as "city",
        // "event/mine" or "event/imin/e1". Any method other than POST is handled as a GET.
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        boolean post = exchange.getRequestMethod().equals("POST");
        int code = 200;
        String body;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!post && path.equals("city")) {
                body = mCities.toString();
            } else if (!post && path.equals("tag")) {
                body = mTags.toString();
            } else if (post && (path.equals("event/") || path.equals("event/mine"))) {
                // The body must be a JSON object, or the JSONException turns into a 400 with its
                // message.
                body = events(new JSONObject(request), path.equals("event/mine")).toString();
            } else if (post && path.startsWith("event/imin/")) {
                JSONObject event = find(path.substring("event/imin/".length()));
                // An unknown id gives 404. attend_enabled false gives 403, and a missing value
                // counts as true.
                code = (event == null) ? 404 : event.optBoolean("attend_enabled", true) ? 200 : 403;
                // The check keeps USER from being added twice, so repeated calls don't raise the
                // attendee count.
                if (code == 200 && !attends(event)) {
                    event.getJSONArray("users").put(USER);
                }
                body = "{}";
            } else if (!post && path.startsWith("event/") && find(path.substring(6)) != null) {
                body = shown(find(path.substring(6))).toString();
            } else {
                code = 404;
                body = "not found";
            }
        } catch (JSONException e) {
            code = 400;
            body = e.getMessage();
        }
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The events of the filter's city, with any of its tags when it names some, in its time
     * window: "today" running at some time today, "week" at some time in the next 7 days, "all"
     * not ended. An event without an end ends with its start's day.
     */
    private JSONArray events(JSONObject filter, boolean mine) throws JSONException {
        // Null when the filter has no "tags", which, like an empty array, disables tag filtering.
        JSONArray tags = filter.optJSONArray("tags");
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from = now;
        LocalDateTime to = LocalDateTime.MAX;
        // An absent or unknown "time" keeps the "all" window, from now to LocalDateTime.MAX.
        switch (filter.optString("time")) {
            case "today":
                from = LocalDate.now().atStartOfDay();
                to = from.plusDays(1);
                break;
            case "week":
                to = now.plusDays(7);
                break;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < mEvents.length(); i++) {
            JSONObject event = mEvents.getJSONObject(i);
            LocalDateTime start = date(event, "date_init");
            LocalDateTime end = event.has("date_end") ? date(event, "date_end")
                    : start.toLocalDate().plusDays(1).atStartOfDay();
            // This is an overlap test with strict bounds. With "today" on 2020-01-05, an event
            // running from 2020-01-04T20:00 to 2020-01-05T01:00 is included, but one ending
            // exactly at midnight is not. A filter without "city" matches only an empty city_id.
            if (event.getString("city_id").equals(filter.optString("city"))
                    && (!mine || attends(event))
                    && (tags == null || tags.length() == 0 || hasAny(event.optJSONArray("tags"), tags))
                    && start.isBefore(to) && end.isAfter(from)) {
                // shown returns a copy, so "imin" and URL rewriting never touch the stored events.
                result.put(shown(event));
            }
        }
        return result;
    }

    /**
     * An event without "tags" matches nothing; otherwise any one shared tag id is enough.
     */
    private static boolean hasAny(JSONArray eventTags, JSONArray tags) throws JSONException {
        for (int i = 0; eventTags != null && i < eventTags.length(); i++) {
            for (int j = 0; j < tags.length(); j++) {
                if (eventTags.getString(i).equals(tags.getString(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first event whose _id matches, or null when none does.
     */
    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < mEvents.length(); i++) {
            if (mEvents.getJSONObject(i).getString("_id").equals(id)) {
                return mEvents.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean attends(JSONObject event) throws JSONException {
        // getJSONArray throws when "users" is missing, which answer turns into a 400.
        JSONArray users = event.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getString(i).equals(USER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event as the app is sent it: "imin" when the user attends it, image paths as URLs.
     */
    private JSONObject shown(JSONObject event) throws JSONException {
        // Copies the event by serializing and reparsing it, so the stored event stays unchanged.
        JSONObject shown = new JSONObject(event.toString());
        shown.put("imin", attends(event));
        for (String key : new String[]{"image", "image_cover"}) {
            // Only paths starting with "/" are rewritten: "/images/a.jpg" becomes mAddress +
            // "/images/a.jpg", which the /images/ context serves. Full URLs are left as they are.
            if (shown.optString(key).startsWith("/")) {
                shown.put(key, mAddress + shown.getString(key));
            }
        }
        return shown;
    }

    private void image(HttpExchange exchange) throws IOException {
        // Dropping the leading "/" makes the path resolve relative to the folder, e.g.
        // "/images/a.jpg" becomes folder/images/a.jpg. normalize collapses "..", and the
        // startsWith check then refuses any result outside the folder with a 404.
        Path file = mFolder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(mFolder) && Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // The headers must be sent before the body; closing the stream completes the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
