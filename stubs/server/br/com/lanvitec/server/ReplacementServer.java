/*
 * Replacement for the sport center's REST server that the br.com.lanvitec app calls (base path
 * /api/rest/v2). The real server can't be had; this small working stand-in was written from the
 * app's calls, for the tests and the start command. It is not the real server.
 *
 * JDK com.sun.net.httpserver + Gson, bound to 127.0.0.1. HTTP digest auth (MD5, qop="auth"; nonces
 * never expire, any nc passes). An in-memory Store seeded from lanvitec-seed.json: two accounts, each
 * seeing its own sport center. Every answer is computed from the store.
 *
 *   ReplacementServer s = ReplacementServer.start(0);   // 0 = a free port
 *   System.setProperty("lanvitec.hostname", s.getHostname());
 *   ... s.events() / s.payments() / s.contacts() to check what the server holds ...
 *   s.stop();
 *
 * By hand: java ... br.com.lanvitec.server.ReplacementServer [port], then
 *   curl --digest -u gerente@arena.example:arena123 http://127.0.0.1:8080/api/rest/v2/me
 * Set -Dlanvitec.server.log=true to print one line per request.
 */
package br.com.lanvitec.server;

import br.com.lanvitec.server.Store.Account;
import br.com.lanvitec.server.Store.Center;
import br.com.lanvitec.server.Store.Event;
import br.com.lanvitec.server.Store.Refusal;
import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ReplacementServer {

    public static final String BASE_PATH = "/api/rest/v2";
    static final String REALM = "lanvitec";
    /** Shared by every instance in the JVM, so a restarted server still accepts a client's cached nonce. */
    private static final Set<String> NONCES = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String OPAQUE = randomHex();
    private static final Account STALE = new Account();
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final boolean LOG = Boolean.getBoolean("lanvitec.server.log");

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;

    private ReplacementServer(Store store, HttpServer http, ExecutorService pool) {
        this.store = store;
        this.http = http;
        this.pool = pool;
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) with a fresh store seeded for today. */
    public static ReplacementServer start(int port) {
        try {
            Store store = new Store(loadSeed(), LocalDate.now());
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            });
            ReplacementServer server = new ReplacementServer(store, http, pool);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ReplacementServer start() { return start(0); }

    public int getPort() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT", the value for the app's lanvitec.hostname setting. */
    public String getHostname() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server at " + s.getHostname() + BASE_PATH);
        for (Account a : s.store.accounts)
            System.out.println("  account " + a.email + " / " + a.password + " (" + a.center.name + ")");
        Thread.currentThread().join();
    }

    private static JsonObject loadSeed() throws IOException {
        InputStream in = ReplacementServer.class.getClassLoader().getResourceAsStream("lanvitec-seed.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/server/lanvitec-seed.json"));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ------------------------------------------------------------------ read access for tests

    /** The server's day 0 (the seed's day offsets count from it). */
    public LocalDate today() { return store.today; }

    /** The seeded accounts: [{email, password, name, features, sportCenter}]. */
    public JsonArray accounts() {
        synchronized (store) {
            JsonArray a = new JsonArray();
            for (Account acc : store.accounts) {
                JsonObject o = Store.meJson(acc);
                o.addProperty("password", acc.password);
                o.addProperty("sportCenter", acc.center.name);
                a.add(o);
            }
            return a;
        }
    }

    /** Every event of the account's sport center by start, cancelled ones too (status CANCELED, cancellationReason). */
    public JsonArray events(String email) {
        synchronized (store) {
            return events(center(email).events.stream().sorted(Comparator.comparing((Event e) -> e.start)).collect(Collectors.toList()));
        }
    }

    /** Every payment of the account's sport center, oldest first, each with its event. */
    public JsonArray payments(String email) {
        synchronized (store) {
            return Store.arr(center(email).payments.stream().map(p -> Store.paymentJson(p, true)).collect(Collectors.toList()));
        }
    }

    /** Every contact of the account's sport center, each with "kind": "customer" or "instructor". */
    public JsonArray contacts(String email) {
        synchronized (store) {
            JsonArray a = new JsonArray();
            for (Store.Contact k : center(email).contacts.values()) {
                JsonObject o = Store.contactJson(k);
                o.addProperty("kind", k.instructor ? "instructor" : "customer");
                a.add(o);
            }
            return a;
        }
    }

    /** The same for the first seeded account. */
    public JsonArray events() { return events(store.accounts.get(0).email); }

    public JsonArray payments() { return payments(store.accounts.get(0).email); }

    public JsonArray contacts() { return contacts(store.accounts.get(0).email); }

    private Center center(String email) {
        Account a = store.account(email);
        if (a == null) throw new IllegalArgumentException("no such account: " + email);
        return a.center;
    }

    // ------------------------------------------------------------------ HTTP

    /** Answers 200 (201 for POST) with the dispatched JSON, a Refusal's status and errors body, or 400 for a malformed request. */
    private void handle(HttpExchange x) throws IOException {
        int status = x.getRequestMethod().equals("POST") ? 201 : 200;
        JsonElement body;
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            Account a = authenticate(x);
            if (a == null || a == STALE) {
                String nonce = randomHex();
                NONCES.add(nonce);
                x.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                        + "\", qop=\"auth\", opaque=\"" + OPAQUE + "\", algorithm=MD5" + (a == STALE ? ", stale=true" : ""));
                throw new Refusal(401, "UNAUTHORIZED", "authentication required");
            }
            synchronized (store) {
                body = dispatch(x.getRequestMethod(), x.getRequestURI().getRawPath(), query(x.getRequestURI().getRawQuery()),
                        new String(in, StandardCharsets.UTF_8), a);
            }
        } catch (Refusal r) {
            status = r.status;
            body = r.body();
        } catch (RuntimeException e) {   // malformed JSON, a string where a number belongs, ...
            status = 400;
            body = new Refusal(400, "BAD_REQUEST", "bad request: " + e).body();
        }
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (LOG) System.out.println("[replacement-server] " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
        x.close();
    }

    /** The account of a valid Digest Authorization header; STALE for a right answer to an unknown nonce; else null. */
    private Account authenticate(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Digest ", 0, 7)) return null;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(h.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        String user = p.get("username"), nonce = p.get("nonce"), uri = p.get("uri"), response = p.get("response");
        if (user == null || nonce == null || uri == null || response == null || !REALM.equals(p.get("realm"))) return null;
        Account a;
        synchronized (store) {
            a = store.account(user);
        }
        if (a == null) return null;
        String ha1 = md5(user + ":" + REALM + ":" + a.password);
        String ha2 = md5(x.getRequestMethod() + ":" + uri);
        String qop = p.get("qop");
        String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        if (!expected.equalsIgnoreCase(response)) return null;
        return NONCES.contains(nonce) ? a : STALE;
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte v : bytes) s.append(String.format("%02x", v));
        return s.toString();
    }

    /** Form decoding (+ is a space), trimmed keys and values; the first of repeated keys wins. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8).trim();
                String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8).trim();
                q.putIfAbsent(k, v);
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, "BAD_QUERY", "bad query: " + part);
            }
        }
        return q;
    }

    // ------------------------------------------------------------------ routes

    private static JsonArray events(List<Event> list) { return Store.arr(list.stream().map(Store::eventJson).collect(Collectors.toList())); }

    private static JsonObject object(String body) {
        JsonElement e = body.trim().isEmpty() ? null : JsonParser.parseString(body);
        if (e == null || !e.isJsonObject()) throw new Refusal(400, "BAD_REQUEST", "the body must be a JSON object");
        return e.getAsJsonObject();
    }

    private static String required(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new Refusal(400, "PARAMETER_REQUIRED", "missing query parameter: " + key);
        return v;
    }

    private static LocalDate date(String v, String key) {
        try {
            return LocalDate.parse(v);
        } catch (RuntimeException e) {
            throw new Refusal(400, "INVALID_DATE", "invalid " + key + ": " + v);
        }
    }

    /** The day of dateKey at the HH:mm of timeKey (to the end of that minute when max); null without a day. */
    private static LocalDateTime at(Map<String, String> q, String dateKey, String timeKey, boolean max) {
        String d = q.getOrDefault(dateKey, ""), t = q.getOrDefault(timeKey, "");
        if (d.isEmpty()) return null;
        try {
            LocalDateTime v = LocalDateTime.parse(d + "T" + (t.isEmpty() ? (max ? "23:59" : "00:00") : t));
            return max ? v.plusMinutes(1).minusNanos(1) : v;
        } catch (RuntimeException e) {
            throw new Refusal(400, "INVALID_DATE", "invalid " + dateKey + "/" + timeKey + ": " + d + " " + t);
        }
    }

    /** Routes "METHOD path" with numeric segments read as {id}; every answer is computed from the store. */
    private JsonElement dispatch(String method, String path, Map<String, String> q, String body, Account a) {
        if (!path.startsWith(BASE_PATH + "/")) throw new Refusal(404, "NOT_FOUND", "no such resource: " + path);
        String[] s = Arrays.stream(path.substring(BASE_PATH.length()).split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
        String route = Arrays.stream(s).map(x -> x.matches("\\d{1,9}") ? "{id}" : x).collect(Collectors.joining("/"));
        int id = s.length > 1 && s[1].matches("\\d{1,9}") ? Integer.parseInt(s[1]) : -1;
        Center c = a.center;
        switch (method + " " + route) {
            case "GET me":
                return Store.meJson(a);
            case "GET sport-center":
                return Store.centerJson(c);
            case "GET sports":
                return c.sports;
            case "GET courts":
                return Store.arr(c.courts.stream().map(Store::courtJson).collect(Collectors.toList()));
            case "GET courts/{id}/period-price":
                return Store.obj("price", store.periodPrice(c, store.court(c, new JsonPrimitive(id)),
                        Store.dateTime(new JsonPrimitive(required(q, "start")), "start"),
                        Store.dateTime(new JsonPrimitive(required(q, "end")), "end"), "true".equalsIgnoreCase(q.get("monthly"))));
            case "GET customers":
            case "GET instructors":
                return Store.arr(c.contacts.values().stream().filter(k -> k.instructor == route.equals("instructors"))
                        .sorted(Comparator.comparing((Store.Contact k) -> Store.normalized(k.name)))
                        .map(Store::contactJson).collect(Collectors.toList()));
            case "POST customers":
            case "POST instructors":
                return Store.contactJson(store.addContact(c, object(body), route.equals("instructors")));
            case "GET events":
                return events(store.eventsOn(c, date(required(q, "date"), "date")));
            case "POST events":
                return events(store.create(c, object(body), q.get("dueday")));
            case "PUT events/{id}":
                return events(store.update(c, store.event(c, id), object(body)));
            case "DELETE events/{id}":
                String end = q.get("endDate");
                return events(store.cancel(c, store.event(c, id), q.getOrDefault("cancellationReason", ""),
                        "GROUP".equalsIgnoreCase(q.get("eventTypeOperation")), end == null || end.isEmpty() ? null : date(end, "endDate")));
            case "GET events/{id}/payment-info":
                return store.paymentInfo(c, store.event(c, id));
            case "PUT events/{id}/update-price":
                return events(store.updatePrice(c, store.event(c, id), required(q, "price"), q.get("occurrencetype")));
            case "PUT events/{id}/update-duedate":
                return events(store.updateDueDate(c, store.event(c, id), q.get("dueday"), q.get("occurrencetype")));
            case "POST payments":
                return Store.paymentJson(store.pay(c, object(body), q.get("emailTo"),
                        LocalDateTime.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS)), true);
            case "GET payments":
                String instructor = q.getOrDefault("instructor", "");
                if (!instructor.matches("-?\\d{0,9}")) throw new Refusal(400, "BAD_QUERY", "invalid instructor: " + instructor);
                return Store.arr(store.payments(c, at(q, "minPaymentDate", "minPaymentTime", false),
                        at(q, "maxPaymentDate", "maxPaymentTime", true), q.get("name"), instructor.isEmpty() ? 0 : Integer.parseInt(instructor))
                        .stream().map(p -> Store.paymentJson(p, true)).collect(Collectors.toList()));
            default:
                throw new Refusal(404, "NOT_FOUND", "no such resource: " + method + " " + path);
        }
    }
}
