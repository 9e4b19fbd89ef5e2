// Stand-in for the app's outside servers, which cannot be reached here: the app's service
// (api.vendor.example and service2.example /service.php), the photo upload (uploads.example
// /receive.php) and download (api.example /get_image.php), MET Norway's location forecast
// (api.met.no) and NOAA's ovation maps (services.swpc.noaa.gov). One HTTPS server on
// 127.0.0.1:443 answers for all of them; the JVM is pointed at it by a hosts file (stubs/hosts)
// and trusts its self-signed certificate (build/stub-tls.sh). It keeps its own state and works
// out every answer from the request, that state, the time and its data files beside this one:
// readings.csv (timed readings), service.properties and the two ovation map images.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    private static final long HALF_HOUR = 30 * 60 * 1000L;
    /** Sector grid of the northern sky: 5 degree bands from 40 to 80 N, 20 degrees of longitude. */
    private static final int GRID_MIN_LAT = 40, GRID_MAX_LAT = 80, BAND = 5, COLUMN = 20;
    /** Photos shown to a user without premium. */
    private static final int FREE_PHOTOS = 12;

    private static ReplacementServer running;

    private final File dir;
    private final double[][] readings = new double[48][];
    private final Properties settings = new Properties();
    private final HttpsServer https;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> observations = new ArrayList<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private long clockOffset;
    private boolean down;

    /**
     * Starts the server once for this class loader, or returns the one already running. Each
     * Robolectric sandbox (one per graphics mode) loads this class anew: the JVM-wide property
     * holds how to stop the one that has the port, so a server from another sandbox gives way.
     */
    public static synchronized ReplacementServer start() throws Exception {
        Object serving = System.getProperties().get("replacement.server");
        if (running == null || serving != running.stopper) {
            if (serving instanceof Runnable) {
                ((Runnable) serving).run();
            }
            running = new ReplacementServer(new File(System.getProperty("stub.dir", "stubs/server")));
            System.getProperties().put("replacement.server", running.stopper);
        }
        return running;
    }

    /** Stops this server, from any class loader. */
    private final Runnable stopper;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("replacement server on 127.0.0.1:443");
    }

    private ReplacementServer(File dir) throws Exception {
        this.dir = dir;
        int row = 0;
        for (String line : Files.readAllLines(new File(dir, "readings.csv").toPath())) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] f = line.split(",");
                readings[row++] = new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                    Double.parseDouble(f[6])};
            }
        }
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        https.start();
        stopper = () -> https.stop(0);
    }

    /** The requests that reached /service.php, oldest first, each as "request" or "request json_req". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Moves the server's clock, so that its readings are older or newer than the phone's time. */
    public synchronized void shiftClock(Duration offset) {
        clockOffset = offset.toMillis();
    }

    /** Changes one of the service.properties settings, as the service's operators would. */
    public synchronized void configure(String key, String value) {
        settings.setProperty(key, value);
    }

    /** Takes the service down (every answer is 503) or brings it back. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** Forgets the requests, observations and photos, reloads the settings, puts the clock back. */
    public synchronized void reset() throws IOException {
        requests.clear();
        observations.clear();
        photos.clear();
        clockOffset = 0;
        down = false;
        try (InputStream in = new FileInputStream(new File(dir, "service.properties"))) {
            settings.load(in);
        }
    }

    private synchronized boolean isDown() {
        return down;
    }

    private synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        try {
            if (isDown()) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] in = exchange.getRequestBody().readAllBytes();
            if (path.equals("/service.php")) {
                Map<String, String> form = form(query);
                if (exchange.getRequestMethod().equals("POST")) {
                    form.putAll(form(new String(in, StandardCharsets.UTF_8)));
                }
                body = service(form.get("request"), form.get("json_req")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/receive.php")) {
                body = upload(exchange.getRequestHeaders().getFirst("Content-Type"), in).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/get_image.php")) {
                body = photo(form(query).get("id"));
                type = "image/jpeg";
            } else if (path.startsWith("/weatherapi/locationforecast/2.0/")) {
                Map<String, String> q = form(query);
                long hour = now() / 3600000L * 3600000L;
                exchange.getResponseHeaders().set("Last-Modified", httpDate(hour));
                exchange.getResponseHeaders().set("Expires", httpDate(hour + 3600000L));
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                // An If-Modified-Since value that does not parse throws here and ends in a 404.
                // HTTP has a server ignore such a header and send the full answer.
                if (since != null && !httpFormat().parse(since).before(new Date(hour))) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                body = forecast(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))).getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/images/animations/ovation/north/latest.jpg")
                    || path.equals("/images/animations/ovation/south/latest.jpg")) {
                // The same two files are served on every request, while NOAA's latest images are
                // remade as new data arrives.
                body = Files.readAllBytes(new File(dir, path.contains("north") ? "ovation-north.jpg" : "ovation-south.jpg").toPath());
                type = "image/jpeg";
            } else {
                body = null;
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** Answers one /service.php request: "Command:part:part..." with an optional JSON body. */
    private String service(String request, String jsonReq) throws JSONException {
        if (request == null) {
            return null;
        }
        requests.add(jsonReq == null ? request : request + " " + jsonReq);
        String[] parts = request.split(":");
        switch (parts[0]) {
            case "New": case "Settings": case "Update": case "Notified": case "premium_upgrade":
            case "failure_report": case "enabledPictureAlert":
                return "OK";
            case "/Observation/":
                return observe(new JSONObject(jsonReq));
            case "image_reaction":
                return react(parts[1], new JSONObject(jsonReq).getInt("image_id"));
            case "Get2":
                return get(parts[1], jsonReq == null ? new JSONObject() : new JSONObject(jsonReq),
                        parts.length > 2 && parts[2].equals("prem")).toString();
            default:
                return null;
        }
    }

    private Object get(String what, JSONObject json, boolean premium) throws JSONException {
        long now = now();
        switch (what) {
            case "json":
                return new JSONObject().put("current", current(now));
            case "nearest_sector":
                return nearestSector(json.optString("latitude"), json.optString("longitude"), now);
            case "ovation_extract":
                return new JSONObject().put("north", extract(now, false)).put("south", extract(now, true));
            case "ovation_for_sector":
                return tables(sectorTable(json.getInt("sector_id"), now));
            case "json-plots":
                return tables(kpTable(now), windTable(now, 3, "Bz (nT)", -20, 20),
                        windTable(now, 5, "Solar wind speed (km/s)", 0, 1000));
            case "json-plots-light":
                return tables(kpTable(now));
            case "observation_stats_long":
                return observationStats();
            case "observation_images":
                return observationImages(premium);
            case "observation_locations_long":
                return observationLocations(now);
            default:
                return null;
        }
    }

    private double[] reading(long time) {
        return readings[(int) (Math.floorMod(time, 24 * 3600000L) / HALF_HOUR)];
    }

    private JSONObject current(long now) throws JSONException {
        long halfHour = now / HALF_HOUR * HALF_HOUR;
        long block = now / (3 * 3600000L) * (3 * 3600000L);
        double[] r = reading(now);
        return new JSONObject()
                .put("kp", r[0]).put("hp30", r[1]).put("hp60", r[2])
                .put("bz", r[3]).put("bt", r[4]).put("speed", r[5])
                .put("timestamp_gfz", utc(block))
                .put("timestamp_hp30", utc(halfHour))
                // The solar wind is measured each minute: the last full minute's reading.
                .put("timestamp_dscovr", utc(now / 60000L * 60000L - 60000L))
                .put("selected_index", Integer.parseInt(settings.getProperty("selected_index")))
                .put("ovation_str", ovationString(r[0]))
                .put("timestamp_ovation", utc(halfHour))
                .put("timestamp_ovation_prediction", utc(halfHour + HALF_HOUR))
                .put("with_ads", Boolean.parseBoolean(settings.getProperty("with_ads")))
                .put("news_text", settings.getProperty("news_text"))
                .put("newsLastShowUntil", now + Long.parseLong(settings.getProperty("news_days")) * 24 * 3600000L)
                .put("description_text", settings.getProperty("description_text"));
    }

    /** The oval at a Kp: its centre latitude, its half width in degrees, its peak probability. */
    private static double centre(double kp) {
        return 70 - 1.5 * kp;
    }

    private static double width(double kp) {
        return 4 + 0.5 * kp;
    }

    private static double peak(double kp) {
        return Math.min(100, 15 + 10 * kp);
    }

    /** Aurora probability in percent at a latitude for a Kp: the oval widens south as Kp grows. */
    static int probability(double latitude, double kp) {
        double d = (Math.abs(latitude) - centre(kp)) / width(kp);
        return (int) Math.round(peak(kp) * Math.exp(-d * d));
    }

    private int version() {
        return Integer.parseInt(settings.getProperty("ovation_points_version"));
    }

    /** "version:p1,p2,...": the probability at the centre of each grid sector, ids counted from 1. */
    private String ovationString(double kp) {
        StringBuilder s = new StringBuilder().append(version()).append(':');
        for (int lat = GRID_MIN_LAT; lat < GRID_MAX_LAT; lat += BAND) {
            for (int lon = 0; lon < 360; lon += COLUMN) {
                s.append(probability(lat + BAND / 2.0, kp)).append(',');
            }
        }
        return s.substring(0, s.length() - 1);
    }

    private Object nearestSector(String latText, String lonText, long now) throws JSONException {
        double lat, lon;
        try {
            lat = Double.parseDouble(latText);
            lon = Double.parseDouble(lonText);
        } catch (NumberFormatException e) {
            return "None";
        }
        if (Math.abs(lat) > 90 || lon < -180 || lon > 360) {
            return "None";
        }
        lon = (lon + 360) % 360;
        if (lat < GRID_MIN_LAT || lat >= GRID_MAX_LAT) {
            return new JSONObject().put("probability_outside_sector", probability(lat, reading(now)[0]));
        }
        int band = (int) ((lat - GRID_MIN_LAT) / BAND);
        int column = (int) (lon / COLUMN);
        return new JSONObject()
                .put("sector_id", band * (360 / COLUMN) + column + 1)
                .put("latitude_from", GRID_MIN_LAT + band * BAND)
                .put("latitude_to", GRID_MIN_LAT + (band + 1) * BAND)
                .put("longitude_from", column * COLUMN)
                .put("longitude_to", (column + 1) * COLUMN)
                .put("ovationPointsVersion", version());
    }

    /** The oval for each degree of longitude: strongest at local midnight, weakest at noon. */
    private JSONArray extract(long now, boolean south) throws JSONException {
        double kp = reading(now)[0];
        double midnight = Math.floorMod(180 - (now % (24 * 3600000L)) / 240000L, 360);
        JSONArray list = new JSONArray();
        for (int lon = 0; lon < 360; lon++) {
            double fromMidnight = Math.toRadians(lon - midnight);
            double strength = 0.6 + 0.4 * Math.cos(fromMidnight);
            list.put(new JSONObject()
                    .put("longitude", lon)
                    .put("max_val", (int) Math.round(peak(kp) * strength))
                    .put("max_index", (int) Math.round(centre(kp) * (south ? -1 : 1)))
                    .put("span", (int) Math.round(2 * width(kp))));
        }
        return list;
    }

    private static JSONObject tables(JSONObject... tables) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject table : tables) {
            list.put(table);
        }
        return new JSONObject().put("tables", list);
    }

    private static JSONObject table(String title, String window, List<Long> times, List<Double> values)
            throws JSONException {
        JSONArray t = new JSONArray();
        JSONArray v = new JSONArray();
        for (int i = 0; i < times.size(); i++) {
            t.put(utc(times.get(i)));
            v.put(values.get(i));
        }
        return new JSONObject().put("title", title).put("plot_window", window).put("timestamps", t).put("values", v);
    }

    /** Kp of each three-hour block of today so far, as bars. */
    private JSONObject kpTable(long now) throws JSONException {
        List<Long> times = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (long t = now / (24 * 3600000L) * (24 * 3600000L); t <= now; t += 3 * 3600000L) {
            times.add(t);
            values.add(reading(t)[0]);
        }
        return table("Kp", "today", times, values).put("bar_graph", true).put("minY", 0).put("maxY", 9)
                .put("verticalLine", utc(now));
    }

    /** One solar-wind column of the last six hours, a reading a half hour. */
    private JSONObject windTable(long now, int column, String title, double minY, double maxY) throws JSONException {
        List<Long> times = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (long t = now / HALF_HOUR * HALF_HOUR - 12 * HALF_HOUR; t <= now; t += HALF_HOUR) {
            times.add(t);
            values.add(reading(t)[column]);
        }
        return table(title, "last_6_hours", times, values).put("minY", minY).put("maxY", maxY);
    }

    /** The probability of one sector over the last six hours. */
    private JSONObject sectorTable(int sectorId, long now) throws JSONException {
        int band = (sectorId - 1) / (360 / COLUMN);
        double lat = GRID_MIN_LAT + band * BAND + BAND / 2.0;
        List<Long> times = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (long t = now / HALF_HOUR * HALF_HOUR - 12 * HALF_HOUR; t <= now; t += HALF_HOUR) {
            times.add(t);
            values.add((double) probability(lat, reading(t)[0]));
        }
        return table("Aurora probability in sector " + sectorId + " (%)", "last_6_hours", times, values)
                .put("minY", 0).put("maxY", 100);
    }

    private synchronized String observe(JSONObject report) throws JSONException {
        for (String key : new String[] {"latitude", "longitude", "nick", "when_seen", "amount", "uuid"}) {
            if (!report.has(key)) {
                return "missing " + key;
            }
        }
        JSONObject stored = new JSONObject(report.toString())
                .put("image_id", observations.size() + 1)
                .put("timestamp", now())
                .put("likes", 0)
                .put("reports", 0);
        observations.add(stored);
        return "OK";
    }

    private synchronized String react(String reaction, int imageId) throws JSONException {
        if (imageId < 1 || imageId > observations.size()) {
            return "no such image";
        }
        JSONObject o = observations.get(imageId - 1);
        String key = reaction.equals("like_image") ? "likes" : reaction.equals("report_image") ? "reports" : null;
        if (key == null) {
            return "no such reaction";
        }
        o.put(key, o.getInt(key) + 1);
        return "OK";
    }

    private synchronized boolean hasPhoto(JSONObject o) {
        return o.has("image_name") && photos.containsKey(o.optString("image_name"));
    }

    private synchronized JSONObject observationStats() throws JSONException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Integer> counts = new TreeMap<>();
        int images = 0;
        for (JSONObject o : observations) {
            counts.merge(day.format(new Date(o.getLong("timestamp"))), 1, Integer::sum);
            if (hasPhoto(o)) {
                images++;
            }
        }
        JSONArray stats = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            stats.put(new JSONObject().put("date", e.getKey()).put("count", e.getValue()));
        }
        return new JSONObject().put("observation_stats", stats).put("number_of_images", images);
    }

    /** The photos, newest first; without premium only the newest few, with a hint to upgrade. */
    private synchronized JSONObject observationImages(boolean premium) throws JSONException {
        JSONArray list = new JSONArray();
        int shown = 0;
        int withPhoto = 0;
        for (int i = observations.size() - 1; i >= 0; i--) {
            JSONObject o = observations.get(i);
            if (!hasPhoto(o) || o.getInt("reports") > 0) {
                continue;
            }
            withPhoto++;
            if (!premium && shown == FREE_PHOTOS) {
                continue;
            }
            shown++;
            String where = o.optString("location", "");
            list.put(new JSONObject()
                    .put("image_id", o.getInt("image_id"))
                    .put("timestamp_utc", utc(o.getLong("timestamp")))
                    .put("nick", o.getString("nick"))
                    .put("when_seen", o.getString("when_seen"))
                    .put("instagram_url", JSONObject.NULL)
                    .put("likes", o.getInt("likes"))
                    .put("description", where.isEmpty() ? "Aurora" : "Aurora at " + where));
        }
        return new JSONObject().put("observation_images", list)
                .put("show_upgrade_text", !premium && withPhoto > shown ? 1 : 0);
    }

    /** Positions reported in the last day, with the probability the reporter's app had and when. */
    private synchronized JSONObject observationLocations(long now) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject o : observations) {
            if (now - o.getLong("timestamp") < 24 * 3600000L && o.getDouble("latitude") > -250) {
                list.put(new JSONObject().put("latitude", o.getDouble("latitude"))
                        .put("longitude", o.getDouble("longitude"))
                        .put("prob", o.optDouble("latest_local_probability", 0))
                        .put("timestamp_utc", utc(o.getLong("timestamp"))));
            }
        }
        return new JSONObject().put("observation_locations", list);
    }

    /** Stores the part named uploaded_file under its file name. */
    private String upload(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String d = new String(delimiter, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(d); start >= 0; ) {
            int next = text.indexOf("\r\n" + d, start + d.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + d.length() + 2, next);
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
            int name = headers.indexOf("filename=\"");
            if (headers.contains("name=\"uploaded_file\"") && name >= 0) {
                String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
                synchronized (this) {
                    photos.put(fileName, part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
                }
                return "OK";
            }
            start = next + 2;
        }
        return null;
    }

    private synchronized byte[] photo(String id) {
        int index = Integer.parseInt(id) - 1;
        return index >= 0 && index < observations.size()
                ? photos.get(observations.get(index).optString("image_name")) : null;
    }

    /** Three days of hourly cloud cover from this hour, worked out from the position and the hour. */
    private String forecast(double lat, double lon) throws JSONException {
        // Gives 72 hourly entries with only cloud fields and no geometry or meta block. The values
        // come from sine waves of the hour and the position. MET Norway's real answer is a
        // forecast that runs further ahead and carries many more fields.
        long hour = now() / 3600000L * 3600000L;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray series = new JSONArray();
        for (int i = 0; i < 72; i++) {
            long t = hour + i * 3600000L;
            double phase = (t / 3600000L) * 2 * Math.PI / 24;
            double low = cover(Math.sin(phase + lat * 0.1));
            double medium = cover(Math.sin(phase / 2 + lon * 0.05));
            double high = cover(Math.cos(phase / 3 + (lat + lon) * 0.02));
            double total = Math.min(100, Math.round(Math.max(low, Math.max(medium, high)) + 0.3 * Math.min(low, medium)));
            series.put(new JSONObject().put("time", iso.format(new Date(t))).put("data", new JSONObject()
                    .put("instant", new JSONObject().put("details", new JSONObject()
                            .put("cloud_area_fraction", total)
                            .put("cloud_area_fraction_low", low)
                            .put("cloud_area_fraction_medium", medium)
                            .put("cloud_area_fraction_high", high)))));
        }
        return new JSONObject().put("type", "Feature")
                .put("properties", new JSONObject().put("timeseries", series)).toString();
    }

    private static double cover(double wave) {
        return Math.round(50 + 50 * wave);
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long time) {
        return httpFormat().format(new Date(time));
    }
}
