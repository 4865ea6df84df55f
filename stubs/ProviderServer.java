// Stand-in for the outside IPTV provider and update host (tests and local runs); see the class comment.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * A stand-in for the outside IPTV provider (and the app's update host), for tests and local runs.
 * It serves, from the data files in stubs/data, what the app asks a provider for: the Xtream
 * player_api.php actions, xmltv.php, the live / movie / series / timeshift stream paths, a plain
 * M3U playlist and XMLTV guide, a short HLS stream, and update manifests with their APK.
 * Credentials are checked against data/provider.properties and lists are filtered by the
 * request's parameters. Text files name the server as http://stub.invalid/, replaced by
 * {@link #base()} when served; guide times {T+N} are N minutes from the current UTC hour.
 *
 * In tests: {@code ProviderServer.start(0)}, then {@link #base()}, {@link #requests()},
 * {@link #stop()}. Alone: {@code java stubs/ProviderServer.java [port]} from the project root.
 */
public final class ProviderServer {

    private static final String PLACEHOLDER = "http://stub.invalid/";
    private static final Pattern TIME = Pattern.compile("\\{T([+-]\\d+)\\}");
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000");
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.(\\w+)");
    private static final Pattern TIMESHIFT =
        Pattern.compile("/timeshift/([^/]+)/([^/]+)/(\\d+)/(\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2})/([^/.]+)(\\.\\w+)?");

    private final Path data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> requests = new ArrayList<>();
    private final List<String> userAgents = new ArrayList<>();

    private ProviderServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. Data comes from stubs/data (or -Dstubs.data). */
    public static ProviderServer start(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubs.data", "stubs/data"));
        if (!Files.isDirectory(data)) throw new IOException("No stand-in data at " + data.toAbsolutePath());
        ProviderServer s = new ProviderServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), data);
        s.server.start();
        return s;
    }

    /** http://127.0.0.1:PORT/ */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Every request so far, in order, as its raw path and query (e.g. /live/demo/demo123/101.m3u8). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The User-Agent header of each request, in the order of {@link #requests()}. */
    public synchronized List<String> userAgents() {
        return new ArrayList<>(userAgents);
    }

    public static void main(String[] args) throws Exception {
        ProviderServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Provider stand-in at " + s.base());
    }

    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            requests.add(ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            userAgents.add(ex.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            route(ex, ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Routes by the raw path, so an encoded "/" in a password stays inside its path segment. */
    private void route(HttpExchange ex, String raw, Map<String, String> q) throws IOException {
        String path = dec(raw);
        Matcher m;
        if (path.equals("/player_api.php")) {
            playerApi(ex, q);
        } else if (path.equals("/xmltv.php")) {
            if (account(q.get("username"), q.get("password")) == null) send(ex, 401, "text/plain", new byte[0]);
            else send(ex, 200, "application/xml", text("guide.xml"));
        } else if ((m = STREAM.matcher(raw)).matches()) {
            String list = m.group(1).equals("live") ? "live_streams.json" : m.group(1).equals("movie") ? "vod_streams.json" : null;
            boolean known = list != null ? element(list, "stream_id", dec(m.group(4))) != null : episodeExists(dec(m.group(4)));
            stream(ex, m.group(2), m.group(3), dec(m.group(4)), known, m.group(5));
        } else if ((m = TIMESHIFT.matcher(raw)).matches()) {
            String line = element("live_streams.json", "stream_id", dec(m.group(5)));
            // The start time and duration in the path are ignored here, so any archived channel
            // gets the same segments, whereas a real provider serves the recording from that time.
            stream(ex, m.group(1), m.group(2), dec(m.group(5)), line != null && line.contains("\"tv_archive\":1"), "ts");
        } else if (path.startsWith("/logo/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", Files.readAllBytes(data.resolve("logo.png")));
        } else if (path.endsWith(".gz") && served(path.substring(0, path.length() - 3))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(body(path.substring(1, path.length() - 3)));
            }
            send(ex, 200, "application/gzip", bytes.toByteArray());
        } else if (path.startsWith("/update/") && path.endsWith("/") && Files.isRegularFile(file(path + "manifest.json"))) {
            send(ex, 200, "application/json", text(path.substring(1) + "manifest.json"));
        } else if (served(path)) {
            send(ex, 200, type(path), body(path.substring(1)));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The Xtream API: bad credentials get the panel's {"user_info":{"auth":0}} to every action. */
    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] acc = account(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        String json;
        if (acc == null) {
            json = "{\"user_info\":{\"auth\":0}}";
        } else if (action.isEmpty()) {
            // Every good login here gets the same fixed expiry, one connection and two output
            // formats, whereas a real Xtream panel reports each account's own values.
            json = "{\"user_info\":{\"username\":\"" + q.get("username") + "\",\"password\":\"" + acc[0]
                + "\",\"message\":\"\",\"auth\":1,\"status\":\"" + acc[1] + "\",\"exp_date\":\"1893456000\","
                + "\"is_trial\":\"0\",\"active_cons\":\"0\",\"max_connections\":\"1\","
                + "\"allowed_output_formats\":[\"m3u8\",\"ts\"]},\"server_info\":{\"url\":\"127.0.0.1\",\"port\":\""
                + server.getAddress().getPort() + "\",\"server_protocol\":\"http\",\"timezone\":\"UTC\","
                + "\"timestamp_now\":" + System.currentTimeMillis() / 1000 + "}}";
        } else if (action.equals("get_series_info")) {
            String id = q.getOrDefault("series_id", "");
            json = id.matches("\\d+") && Files.isRegularFile(data.resolve("xtream/series_info_" + id + ".json"))
                ? new String(text("xtream/series_info_" + id + ".json"), StandardCharsets.UTF_8)
                : "{\"seasons\":[],\"info\":[],\"episodes\":[]}";
        } else {
            String list = Map.of("get_live_categories", "live_categories", "get_live_streams", "live_streams",
                "get_vod_categories", "vod_categories", "get_vod_streams", "vod_streams",
                "get_series_categories", "series_categories", "get_series", "series").get(action);
            List<String> kept = new ArrayList<>();
            if (list != null) {
                for (String e : elements(list + ".json")) {
                    String cat = q.get("category_id");
                    if (cat == null || e.contains("\"category_id\":\"" + cat + "\"")) kept.add(e);
                }
            }
            json = "[" + String.join(",\n", kept) + "]";
        }
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A stream path: good credentials of an active account and a listed id, else 401 / 404; refused ids 403. */
    private void stream(HttpExchange ex, String user, String pass, String id, boolean known, String ext) throws IOException {
        String[] acc = account(dec(user), dec(pass));
        if (acc == null || !acc[1].equals("Active")) send(ex, 401, "text/plain", new byte[0]);
        else if (!known) send(ex, 404, "text/plain", new byte[0]);
        else if ((" " + props().getProperty("refused", "") + " ").contains(" " + id + " ")) send(ex, 403, "text/plain", new byte[0]);
        else if (ext.equals("m3u8")) send(ex, 200, "application/vnd.apple.mpegurl", text("hls/stream.m3u8"));
        else {
            ByteArrayOutputStream ts = new ByteArrayOutputStream();
            // Other extensions get three fixed segments as one finite body, whereas a real live
            // .ts stream keeps sending.
            for (int i = 0; i < 3; i++) ts.write(Files.readAllBytes(data.resolve("hls/seg" + i + ".ts")));
            send(ex, 200, "video/mp2t", ts.toByteArray());
        }
    }

    /** {password, status} of the account, or null when the user is unknown or the password wrong. */
    private String[] account(String user, String pass) throws IOException {
        if (user == null || pass == null) return null;
        String entry = props().getProperty("account." + user);
        if (entry == null) return null;
        String[] acc = entry.split(",");
        return acc[0].equals(pass) ? acc : null;
    }

    private Properties props() throws IOException {
        Properties p = new Properties();
        try (var in = Files.newInputStream(data.resolve("provider.properties"))) {
            p.load(in);
        }
        return p;
    }

    /** The elements of an xtream/ JSON list file, which holds one element per line. */
    private List<String> elements(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : new String(text("xtream/" + name), StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.startsWith("{")) out.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
        }
        return out;
    }

    private String element(String list, String key, String id) throws IOException {
        for (String e : elements(list)) if (e.contains("\"" + key + "\":" + id + ",")) return e;
        return null;
    }

    private boolean episodeExists(String id) throws IOException {
        try (var files = Files.newDirectoryStream(data.resolve("xtream"), "series_info_*.json")) {
            for (Path f : files) if (Files.readString(f).contains("\"id\":\"" + id + "\"")) return true;
        }
        return false;
    }

    private Path file(String path) {
        return data.resolve(path.substring(1));
    }

    /** A data file served at its own path (the Xtream lists only through the API); name.gz serves it gzipped. */
    private boolean served(String path) {
        return !path.contains("..") && !path.startsWith("/xtream/") && type(path) != null && Files.isRegularFile(file(path));
    }

    /** Text files (.json, .xml, .m3u, .m3u8) go through {@link #text}; others are sent as stored. */
    private byte[] body(String name) throws IOException {
        return name.matches(".*\\.(json|xml|m3u8?)") ? text(name) : Files.readAllBytes(data.resolve(name));
    }

    /** A text data file with the placeholder host replaced by {@link #base()} and guide times filled in. */
    private byte[] text(String name) throws IOException {
        String s = Files.readString(data.resolve(name)).replace(PLACEHOLDER, base());
        // System.currentTimeMillis, as the app reads the time, so in-process the guide follows the app's clock.
        ZonedDateTime hour = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        Matcher m = TIME.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, hour.plusMinutes(Long.parseLong(m.group(1))).format(XMLTV));
        m.appendTail(out);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The content type by extension; null for a file the stand-in does not serve as it is. */
    private static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return Map.of("json", "application/json", "xml", "application/xml", "m3u", "audio/x-mpegurl",
            "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t",
            "apk", "application/vnd.android.package-archive").get(ext);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.putIfAbsent(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
