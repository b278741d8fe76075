/* Stand-in for the inspection server (company, TI and geocoder hosts; none can be had here): HTTPS on
 * loopback, users/cars/schemes/places/verdicts from data.json, tokens and inspections kept in memory.
 * Keys (run in stubs/server):
 * keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500 -dname CN=ti-service.example -ext SAN=dns:ti-service.example,dns:company.ti-service.example,dns:nominatim.openstreetmap.org,dns:google.com,dns:www.google.com -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
 * keytool -exportcert -alias server -keystore server.p12 -storepass changeit | keytool -importcert -noprompt -alias server -storetype PKCS12 -keystore truststore.p12 -storepass changeit
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with start() (tests) or main (port from the first argument or -Dserver.port, default 443).
 * Files are read from -Dserver.dir, default stubs/server.
 */
public class InspectionServer {

    private static final String API = "/api/inner/car/v1/";
    private static final String DIR = System.getProperty("server.dir", "stubs/server");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final long TOKEN_SECONDS = 300, REFRESH_SECONDS = 1800;

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Inspections by car number: the open one and the last ended one. */
    private static final Map<String, Inspection> open = new ConcurrentHashMap<>();
    private static final Map<String, Inspection> ended = new ConcurrentHashMap<>();

    private static HttpsServer server;
    private static ExecutorService executor;
    private static JSONObject data;

    private static class Session {
        final JSONObject user;
        final long expires;

        Session(JSONObject user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private static class Inspection {
        final Map<String, List<byte[]>> form;
        final long start = System.currentTimeMillis();
        long end;
        /** Uploaded bytes by step order. */
        final Map<Integer, byte[]> media = new ConcurrentSkipListMap<>();

        Inspection(Map<String, List<byte[]>> form) {
            this.form = form;
        }
    }

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("server.port", args[0]);
        start();
        System.out.println("InspectionServer on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = load();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(DIR, "server.p12").toFile())) {
            ks.load(in, pw);
        }
        // Default providers: under Robolectric Conscrypt comes first, and SunJSSE's engine fails beside it.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("server.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", InspectionServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        sessions.clear();
        open.clear();
        ended.clear();
    }

    private static JSONObject load() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "data.json")), StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            out = route(ex, ex.getRequestBody().readAllBytes()).toString();
        } catch (Fail f) {
            status = f.status;
            out = "{\"message\":" + JSONObject.quote(f.getMessage()) + ",\"status\":" + status + "}";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + ",\"status\":" + status + "}";
        }
        System.out.println("InspectionServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Object route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        String key = ex.getRequestMethod() + " " + (path.startsWith(API) ? path.substring(API.length()) : path);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (key.equals("GET /reverse")) { // geocoder host
            return new JSONObject().put("display_name", nearest(q).getString("address"));
        }
        if (key.equals("POST token")) {
            return wrap(token(new JSONObject(new String(body, StandardCharsets.UTF_8))));
        }
        JSONObject user = auth(ex);
        String number = user.getString("number");
        Inspection inspection;
        switch (key) {
            case "GET car":
                return wrap(new JSONObject().put("car", user.getJSONObject("car")).put("file", user.opt("file")));
            case "GET scheme":
                return wrap(scheme(user, Boolean.parseBoolean(q.get("preTrip"))));
            case "GET place":
                return wrap(nearest(q));
            case "POST car/mileage":
                user.getJSONObject("car").put("mileage", Integer.parseInt(q.get("mileage")));
                return wrap(null);
            case "POST ti/start":
                inspection = new Inspection(multipart(ex, body));
                open.put(number, inspection);
                return wrap(scheme(user, Boolean.parseBoolean(field(inspection.form, "preTrip"))));
            case "POST ti/media":
                Map<String, List<byte[]>> form = multipart(ex, body);
                ByteArrayOutputStream files = new ByteArrayOutputStream();
                for (byte[] f : form.get("files")) files.write(f);
                opened(number).media.put(Integer.parseInt(field(form, "stepOrder")), files.toByteArray());
                return wrap(null);
            case "POST ti/end":
                inspection = opened(number);
                open.remove(number);
                inspection.end = System.currentTimeMillis();
                ended.put(number, inspection);
                return wrap(null);
            case "POST ti/cancel":
                opened(number);
                open.remove(number);
                return wrap(null);
            case "GET ti/result":
                return wrap(result(number));
            default:
                throw new Fail(404, "Не найдено: " + key);
        }
    }

    private static JSONObject wrap(Object body) throws JSONException {
        return new JSONObject().put("body", body == null ? JSONObject.NULL : body);
    }

    private static JSONObject token(JSONObject request) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("number").equalsIgnoreCase(request.optString("username"))
                    && u.getString("password").equals(request.optString("password"))) {
                long now = System.currentTimeMillis();
                sessions.values().removeIf(s -> s.expires < now);
                String access = UUID.randomUUID().toString();
                sessions.put(access, new Session(u, now + TOKEN_SECONDS * 1000));
                return new JSONObject().put("accessToken", access).put("refreshToken", UUID.randomUUID().toString())
                        .put("expiresIn", TOKEN_SECONDS).put("refreshExpiresIn", REFRESH_SECONDS);
            }
        }
        throw new Fail(401, "Неверные учетные данные!");
    }

    private static JSONObject auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Session s = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (s == null || s.expires < System.currentTimeMillis()) throw new Fail(401, "Требуется авторизация");
        return s.user;
    }

    private static Inspection opened(String number) {
        Inspection inspection = open.get(number);
        if (inspection == null) throw new Fail(404, "Нет начатого осмотра");
        return inspection;
    }

    /** The user's own scheme when the data gives one, else the common one. */
    private static JSONObject scheme(JSONObject user, boolean preTrip) throws JSONException {
        String key = preTrip ? "preTrip" : "postTrip";
        return user.has(key) ? user.getJSONObject(key) : data.getJSONObject("schemes").getJSONObject(key);
    }

    private static JSONObject nearest(Map<String, String> q) throws JSONException {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        double cos = Math.cos(Math.toRadians(lat)), best = Double.MAX_VALUE;
        JSONArray places = data.getJSONArray("places");
        JSONObject nearest = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double dLat = p.getDouble("latitude") - lat, dLon = (p.getDouble("longitude") - lon) * cos;
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = p;
            }
        }
        return nearest;
    }

    /** Last ended inspection; pending (no verdict fields) until data.json holds a verdict for the car. */
    private static JSONObject result(String number) throws Exception {
        Inspection inspection = ended.get(number);
        if (inspection == null) return null;
        JSONObject r = new JSONObject().put("inspectionTime", inspection.start)
                .put("timeZone", field(inspection.form, "zoneId"));
        JSONArray verdicts = load().getJSONArray("verdicts"); // read again: a verdict may be added while running
        for (int i = 0; i < verdicts.length(); i++) {
            JSONObject v = verdicts.getJSONObject(i);
            if (v.getString("number").equalsIgnoreCase(number)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (byte[] b : inspection.media.values()) md.update(b);
                StringBuilder fp = new StringBuilder();
                for (byte b : md.digest()) fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02X", b));
                r.put("resultTime", inspection.end).put("allowed", v.getBoolean("allowed"))
                        .put("masterFirstName", v.optString("masterFirstName")).put("masterLastName", v.optString("masterLastName"))
                        .put("comments", v.optJSONArray("comments")).put("fingeprint", fp.toString());
            }
        }
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String field(Map<String, List<byte[]>> form, String name) {
        List<byte[]> values = form.get(name);
        return values == null ? null : new String(values.get(0), StandardCharsets.UTF_8);
    }

    /** multipart/form-data: part contents (fields and files alike) by part name. */
    private static Map<String, List<byte[]>> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new Fail(400, "Ожидался multipart/form-data");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        Map<String, List<byte[]>> parts = new HashMap<>();
        int pos = indexOf(b, delim, 0);
        while (pos >= 0 && pos + delim.length + 1 < b.length && b[pos + delim.length] != '-') {
            int start = indexOf(b, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos + delim.length) + 2;
            int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            name.find();
            parts.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                    .add(Arrays.copyOfRange(b, headersEnd + 4, next));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
