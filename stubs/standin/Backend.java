// Stand-in for the app's backend server (ServerApi's https://api.example/ff/: us, dv, fo, the
// upload address, ro, ga, cm and the photo addresses) and for the public reverse geocoder that
// FotoManager.resolveLocation calls (maps.googleapis.com, reached here as the JVM's HTTP proxy).
// Everything lives in memory; it listens on 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users, rooms and photos of the fofo protocol. Every app request is a POST of form field "j"
 * (JSON) and, for an upload, "f" (JPEG); every reply is a JSON object whose "eR" is 9 on success.
 * Moderation and search expiry are plain calls (judge, expireSearches) or /mod/judge, /mod/expire.
 */
public final class Backend {
    static final long DAY = 24L * 3600 * 1000;
    static final int OK = 9, BAD = 34, PENALTY = 30, TOO_MANY = 33, NOT_TURN = 32;
    static final int MAX_WAITING = 5;

    /** A user's sight settings: what the recipient must be, and what the user is. */
    static final class Crit {
        final boolean girl, boys, girls, premium;
        final int birthYear, minAge, maxAge, area;
        final String country, locality;

        Crit(Map<String, Object> j) {
            girl = bool(j.get("sG"));
            birthYear = (int) num(j.get("sBY"));
            minAge = (int) num(j.get("sMBY"));
            maxAge = (int) num(j.get("sXBY"));
            boys = bool(j.get("sBO"));
            girls = bool(j.get("sGO"));
            country = str(j.get("sLO1"));
            locality = str(j.get("sLO3"));
            area = (int) num(j.get("sA"));
            premium = bool(j.get("fO"));
        }
    }

    final class User {
        final String key = random(20), licence = random(20);
        final Set<User> blocked = new HashSet<>();
        Crit crit;
        Map<String, Object> device;
        long ageLock, areaLock, active;
    }

    record Photo(String url, long created) {
    }

    final class Room {
        final String key = random(24);
        final User owner;
        final List<Photo> photos = new ArrayList<>();
        /** Participants who deleted (or reported) the room. */
        final Set<User> gone = new HashSet<>();
        Crit crit;
        User partner, turn, reported;
        int reportStatus;
        boolean failed;
        long searchUntil, stamp;

        Room(User owner, Crit crit) {
            this.owner = owner;
            this.crit = crit;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>(); // oldest first
    private final Map<String, byte[]> images = new HashMap<>();
    private String message;
    private long lastStamp, activity;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/ff/", guard(this::app));
        server.createContext("/mod/", guard(this::moderate));
        server.createContext("/maps/api/geocode/json", guard(Backend::geocode));
    }

    /** Starts a server on 127.0.0.1 at the port (0: any free port). */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/ff/": the app appends the request name. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/ff/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 58880);
        System.out.println(b.baseUrl());
        Thread.currentThread().join();
    }

    /** A moderator's verdict on a queued review: status 2 becomes 3 (inappropriate) or 4 (cleared). */
    public synchronized boolean judge(String roomKey, boolean inappropriate) {
        Room r = roomKey == null ? null : rooms.get(roomKey);
        if (r == null || r.reportStatus != 2) return false;
        r.reportStatus = inappropriate ? 3 : 4;
        touch(r);
        return true;
    }

    /** Ends the search window of every unmatched room now; returns how many failed. */
    public synchronized int expireSearches() {
        int n = 0;
        for (Room r : rooms.values()) {
            if (searching(r)) { fail(r); n++; }
        }
        return n;
    }

    /** The server message "mSG" that "ga" returns; null for none. */
    public synchronized void setMessage(String message) {
        this.message = message;
    }

    // Requests

    synchronized Map<String, Object> request(String name, Map<String, Object> j, byte[] f) {
        long now = System.currentTimeMillis();
        for (Room r : rooms.values()) {
            if (searching(r) && now >= r.searchUntil) fail(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("eR", OK);
        int code;
        if (name.equals("us")) {
            code = login(j, out);
        } else {
            User u = users.get(str(j.get("uK")));
            if (u == null || !u.licence.equals(str(j.get("lK")))) return reply(BAD);
            u.active = ++activity;
            switch (name) {
                case "dv": u.device = j; code = OK; break;
                case "fo": out.put("uU", baseUrl() + "up"); code = OK; break;
                case "up": code = upload(u, j, f, out); break;
                case "ro": code = room(u, j, out); break;
                case "ga": code = rooms(u, j, out); break;
                case "cm": code = command(u, j); break;
                default: code = BAD;
            }
        }
        return code == OK ? out : reply(code);
    }

    private int login(Map<String, Object> j, Map<String, Object> out) {
        User u = users.get(str(j.get("uK")));
        if (u == null) {
            u = new User();
            users.put(u.key, u);
        } else if (!u.licence.equals(str(j.get("lK")))) {
            return BAD;
        }
        long now = System.currentTimeMillis();
        out.put("uK", u.key);
        out.put("lK", u.licence);
        out.put("dAL", u.ageLock > now ? u.ageLock : 0L);
        out.put("dLL", u.areaLock > now ? u.areaLock : 0L);
        return OK;
    }

    private int upload(User u, Map<String, Object> j, byte[] f, Map<String, Object> out) {
        if (f == null || f.length < 2 || (f[0] & 0xff) != 0xFF || (f[1] & 0xff) != 0xD8) return BAD;
        Crit c = new Crit(j);
        String key = str(j.get("rO"));
        if (key != null) {
            Room r = roomOf(u, key);
            if (r == null) return BAD;
            if ((flags(r, u) & 2) == 0) return NOT_TURN;
            u.crit = c;
            r.turn = other(r, u);
            out.put("fN", addPhoto(r, f));
            return OK;
        }
        if (penalized(u)) return PENALTY;
        int waiting = 0;
        for (Room r : rooms.values()) {
            if (r.owner == u && searching(r)) waiting++;
        }
        if (waiting >= MAX_WAITING) return TOO_MANY;

        u.crit = c;
        long now = System.currentTimeMillis();
        u.ageLock = u.areaLock = c.premium ? 0 : now + DAY;
        Room r = new Room(u, c);
        r.searchUntil = now + DAY;
        rooms.put(r.key, r);
        out.put("fN", addPhoto(r, f));
        search(r);
        offer(u);
        return OK;
    }

    private int room(User u, Map<String, Object> j, Map<String, Object> out) {
        Room r = roomOf(u, str(j.get("rO")));
        if (r == null) return BAD;
        long since = num(j.get("dRU"));
        List<Object> fos = new ArrayList<>();
        for (int i = r.photos.size() - 1; i >= 0; i--) {
            Photo p = r.photos.get(i);
            if (p.created() > since) fos.add(map("uRL", p.url(), "dC", p.created()));
        }
        out.put("rSF", flags(r, u));
        out.put("dRU", r.stamp);
        out.put("fOS", fos);
        return OK;
    }

    private int rooms(User u, Map<String, Object> j, Map<String, Object> out) {
        long since = j.get("dRU") == null ? Long.MIN_VALUE : num(j.get("dRU"));
        List<Object> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (!visible(r, u) || r.stamp <= since) continue;
            Map<String, Object> m = map("rO", r.key);
            for (int i = 0; i < 4 && i < r.photos.size(); i++) {
                m.put("f" + (i + 1), r.photos.get(r.photos.size() - 1 - i).url());
            }
            m.put("dS", r.stamp);
            m.put("rSF", flags(r, u));
            list.add(m);
        }
        out.put("rMS", list);
        out.put("dL", System.currentTimeMillis());
        if (message != null) out.put("mSG", message);
        return OK;
    }

    private int command(User u, Map<String, Object> j) {
        String cm = String.valueOf(j.get("cM"));
        if (cm.equals("x")) {
            for (Room r : rooms.values()) {
                if (visible(r, u)) { r.gone.add(u); touch(r); }
            }
            u.crit = null;
            u.ageLock = u.areaLock = 0;
            return OK;
        }
        Room r = roomOf(u, str(j.get("rO")));
        if (r == null) return BAD;
        switch (cm) {
            case "s": // resend with new settings
                if (r.owner != u || r.partner != null) return BAD;
                u.crit = r.crit = new Crit(j);
                r.failed = false;
                r.searchUntil = System.currentTimeMillis() + DAY;
                touch(r);
                search(r);
                offer(u);
                return OK;
            case "a": // ask for review
                if (r.reported != u || (r.reportStatus != 1 && r.reportStatus != 2)) return BAD;
                if (r.reportStatus == 1) { r.reportStatus = 2; touch(r); }
                return OK;
            case "d":
                r.gone.add(u);
                touch(r);
                return OK;
            case "r": // report and block
                User o = other(r, u);
                if (o == null || r.reported != null) return BAD;
                r.gone.add(u);
                r.reported = o;
                r.reportStatus = 1;
                u.blocked.add(o);
                touch(r);
                return OK;
            default:
                return BAD;
        }
    }

    // Rooms and matching

    /** The rSF bits of the room as user u sees it. */
    private int flags(Room r, User u) {
        int f = 0;
        User o = other(r, u);
        if (r.partner != null) {
            f |= 0x8;
            if (r.turn == u && r.gone.isEmpty()) f |= 0x2;
        }
        if (o != null && r.gone.contains(o)) f |= 0x4;
        if (u == r.owner && r.partner == null && r.failed) f |= 0x10;
        if (r.reported == u) f |= 0x1000 | r.reportStatus << 8;
        return f;
    }

    private static User other(Room r, User u) {
        return u == r.owner ? r.partner : r.owner;
    }

    private boolean visible(Room r, User u) {
        return (r.owner == u || r.partner == u) && !r.gone.contains(u);
    }

    /** The room by key if u takes part and has not deleted it, else null. */
    private Room roomOf(User u, String key) {
        Room r = key == null ? null : rooms.get(key);
        return r != null && visible(r, u) ? r : null;
    }

    private boolean searching(Room r) {
        return r.partner == null && !r.failed && !r.gone.contains(r.owner);
    }

    private boolean penalized(User u) {
        for (Room r : rooms.values()) {
            if (r.reported == u && r.reportStatus >= 1 && r.reportStatus <= 3) return true;
        }
        return false;
    }

    private static boolean blocked(User a, User b) {
        return a.blocked.contains(b) || b.blocked.contains(a);
    }

    /** Whether user k fits the sender's criteria c: age, gender and distance rule. */
    private static boolean fits(Crit c, User k) {
        Crit s = k.crit;
        if (s == null) return false;
        int age = Year.now().getValue() - s.birthYear;
        if (age < c.minAge || age > c.maxAge) return false;
        if (s.girl ? !c.girls : !c.boys) return false;
        if (c.area == 1) return c.locality != null && c.locality.equals(s.locality);
        if (c.area == 2) return c.country != null && c.country.equals(s.country);
        return true;
    }

    /** Matches a searching room with the most recently active fitting user, if any. */
    private void search(Room r) {
        User best = null;
        for (User k : users.values()) {
            if (k != r.owner && !blocked(k, r.owner) && fits(r.crit, k) && (best == null || k.active > best.active)) {
                best = k;
            }
        }
        if (best != null) match(r, best);
    }

    /** Gives user u, who just sent settings, to every waiting room of others that u fits. */
    private void offer(User u) {
        for (Room r : rooms.values()) {
            if (r.owner != u && searching(r) && !blocked(u, r.owner) && fits(r.crit, u)) match(r, u);
        }
    }

    private void match(Room r, User partner) {
        r.partner = partner;
        r.turn = partner;
        touch(r);
    }

    private void fail(Room r) {
        r.failed = true;
        touch(r);
    }

    private String addPhoto(Room r, byte[] jpeg) {
        String id = random(20);
        images.put(id, jpeg);
        String url = baseUrl() + "img/" + id;
        r.photos.add(new Photo(url, touch(r)));
        return url;
    }

    private long touch(Room r) {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return r.stamp = lastStamp;
    }

    // HTTP

    private void app(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/ff/".length());
        if (name.startsWith("img/")) {
            String id = name.substring(4).replaceFirst("=.*", "");
            byte[] jpeg;
            synchronized (this) {
                jpeg = images.get(id);
            }
            if (jpeg == null) send(x, 404, "text/plain", "no such image".getBytes());
            else send(x, 200, "image/jpeg", jpeg);
            return;
        }
        Map<String, byte[]> form = form(x);
        Object j = null;
        try {
            j = Json.parse(text(form.get("j")));
        } catch (RuntimeException ignored) {
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> out = j instanceof Map ? request(name, (Map<String, Object>) j, form.get("f")) : reply(BAD);
        sendJson(x, out);
    }

    private void moderate(HttpExchange x) throws IOException {
        Map<String, byte[]> form = form(x);
        String path = x.getRequestURI().getPath();
        Map<String, Object> out;
        if (path.equals("/mod/judge")) {
            out = reply(judge(text(form.get("rO")), "1".equals(text(form.get("bad")))) ? OK : BAD);
        } else if (path.equals("/mod/expire")) {
            out = reply(OK);
            out.put("n", expireSearches());
        } else {
            out = reply(BAD);
        }
        sendJson(x, out);
    }

    /**
     * Reverse geocoding by grid: country from 10-degree cells, region from 1-degree cells,
     * locality (and sublocality, the same name) from 0.1-degree cells, so neighbours share names.
     */
    private static void geocode(HttpExchange x) throws IOException {
        Map<String, Object> out;
        try {
            String[] p = text(form(x).get("latlng")).split(",");
            double lat = Double.parseDouble(p[0]), lng = Double.parseDouble(p[1]);
            if (p.length != 2 || !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) throw new IllegalArgumentException();
            // Place names here come from grid cells, not map data as with the real geocoding
            // service. Latitude 48.15, longitude 11.58 gives "Locality N481E115" as both
            // sublocality and locality, "Region N48E11" and "Country N4E1".
            String town = "Locality " + cell(lat, lng, 10);
            List<Object> parts = Arrays.asList(
                    part(town, "sublocality_level_1", "sublocality"),
                    part(town, "locality"),
                    part("Region " + cell(lat, lng, 1), "administrative_area_level_1"),
                    part("Country " + cell(lat, lng, 0.1), "country"));
            // One result holding only address_components. The real service can return several
            // results, and each of them also carries formatted_address, geometry and place_id.
            out = map("status", "OK", "results", Arrays.asList(map("address_components", parts)));
        } catch (RuntimeException e) {
            out = map("status", "INVALID_REQUEST", "results", new ArrayList<>());
        }
        sendJson(x, out);
    }

    private static String cell(double lat, double lng, double perDegree) {
        long a = (long) Math.floor(lat * perDegree), b = (long) Math.floor(lng * perDegree);
        return (a < 0 ? "S" + -a : "N" + a) + (b < 0 ? "W" + -b : "E" + b);
    }

    private static Map<String, Object> part(String name, String... types) {
        return map("long_name", name, "short_name", name, "types", Arrays.asList((Object[]) types));
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    /** Fields of the query string and of a url-encoded or multipart body. */
    private static Map<String, byte[]> form(HttpExchange x) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        urlEncoded(x.getRequestURI().getRawQuery(), out);
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/") || !bm.find()) {
            urlEncoded(new String(body, StandardCharsets.ISO_8859_1), out);
            return out;
        }
        // ISO-8859-1 maps bytes to chars one to one, so parts are cut as text and turned back.
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = pos + delim.length(), next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            Matcher nm = NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (nm.find()) out.put(nm.group(1), part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
            pos = next + 2;
        }
        return out;
    }

    private static void urlEncoded(String s, Map<String, byte[]> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            // Bytes as sent (ISO-8859-1) decode to UTF-8 text.
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    URLDecoder.decode(v, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static HttpHandler guard(HttpHandler h) {
        return x -> {
            try {
                h.handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                x.close();
            }
        };
    }

    private static void sendJson(HttpExchange x, Map<String, Object> out) throws IOException {
        send(x, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    // Values

    private static Map<String, Object> reply(int code) {
        return map("eR", code);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** Null for absent, JSON null and empty strings. */
    static String str(Object o) {
        return o == null || o.toString().isEmpty() ? null : o.toString();
    }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        return o != null && (o.toString().equals("true") || o.toString().equals("1"));
    }

    private static String random(int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return b.toString();
    }
}
