/*
 * Stand-in for the gateway server, which is not available here: a small working server that speaks
 * every action the app's Api uses (pull, ack, defer, manual_pending, sim_seen, wait, inbound, log,
 * and claim over https with a self-signed certificate that it makes itself with the JDK's keytool).
 * It checks the token, keeps its queue in memory from the messages it is given, and prints every
 * record it keeps (acks, defers, sim-seen reports, inbound batches, uploaded logs).
 *
 * Run:  java stubs/server/gateway/GatewayServer.java PORT TOKEN [--https PORT] [--code CODE] [--wait SEC] [--api-closed]
 * Then type messages, one a line: [api|sim] PHONE TEXT   (api: the api queue, 10:00-19:00 Moscow; sim: a SIM test)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GatewayServer {
    static final long LEASE_MS = 10 * 60_000L;
    static final long DEFER_HOLD_MS = 15 * 60_000L;

    static final class Msg {
        final long id; final String phone; final String text; final boolean simTest; final boolean api;
        String lease = ""; long leasedAt; long notBefore;
        Msg(long id, String phone, String text, boolean simTest, boolean api) {
            this.id = id; this.phone = phone; this.text = text; this.simTest = simTest; this.api = api;
        }
    }

    final String token;
    final String code;
    final int waitSec;
    public volatile boolean apiOpen = true;
    /** Every record the server keeps, in order: "ack 3 sent", "defer 4", "sim_seen 5 true", ... */
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final Map<Long, Msg> queue = new LinkedHashMap<>();
    private final Map<Long, Msg> leased = new LinkedHashMap<>();
    private final Set<Long> simSent = new HashSet<>();
    private final Set<String> inboundKeys = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private final List<HttpServer> servers = new ArrayList<>();
    private File keystore;

    public GatewayServer(String token, String code, int waitSec) {
        this.token = token; this.code = code; this.waitSec = waitSec;
    }

    public synchronized long add(String phone, String text, boolean simTest, boolean api) {
        long id = nextId++;
        queue.put(id, new Msg(id, phone, text, simTest, api));
        record("queued " + id + " " + phone);
        return id;
    }

    /** Adds a message from an input line: [api|sim] PHONE TEXT. */
    public long addLine(String line) {
        String[] p = line.trim().split("\\s+", 2);
        boolean api = p[0].equals("api"), sim = p[0].equals("sim");
        if (api || sim) p = p.length > 1 ? p[1].split("\\s+", 2) : new String[0];
        if (p.length < 2) throw new IllegalArgumentException("ожидается: [api|sim] НОМЕР ТЕКСТ");
        return add(p[0], p[1], sim, api);
    }

    void record(String r) {
        records.add(r);
        System.out.println("[gateway] " + r);
    }

    public int start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        return serve(s);
    }

    public int startHttps(int port) throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext(false)));
        return serve(s);
    }

    private int serve(HttpServer s) {
        s.createContext("/", this::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        servers.add(s);
        return s.getAddress().getPort();
    }

    public void stop() { for (HttpServer s : servers) s.stop(0); }

    /** The server's own key (false), or a context that trusts its certificate, for a client (true). */
    public synchronized SSLContext sslContext(boolean client) throws Exception {
        char[] pass = "changeit".toCharArray();
        if (keystore == null) {
            keystore = File.createTempFile("gateway", ".p12");
            keystore.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            keystore.deleteOnExit();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        SSLContext ctx = SSLContext.getInstance("TLS");
        if (client) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            ctx.init(null, tmf.getTrustManagers(), null);
        } else {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            ctx.init(kmf.getKeyManagers(), null, null);
        }
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String action = q.getOrDefault("action", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (action.equals("claim")) {
                if (!(ex instanceof com.sun.net.httpserver.HttpsExchange)) { status = 400; reply = error("только https"); }
                else if (code != null && code.equals(Json.parse(body).get("code"))) {
                    record("claim ok");
                    reply = "{\"ok\":true,\"token\":" + Json.quote(token) + "}";
                } else { record("claim refused"); status = 403; reply = error("код привязки не подходит"); }
            } else if (!token.equals(auth(ex))) {
                record("refused " + action + ": wrong token");
                status = 401; reply = error("неверный токен");
            } else {
                reply = act(action, q, body);
                if (reply == null) { status = 400; reply = error("неизвестное действие " + action); }
            }
        } catch (RuntimeException e) {
            status = 400; reply = error("неверный запрос: " + e.getMessage());
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Bearer ")) return h.substring(7);
        String t = ex.getRequestHeaders().getFirst("X-Auth-Token");
        return t == null ? "" : t;
    }

    private static String error(String msg) { return "{\"ok\":false,\"error\":" + Json.quote(msg) + "}"; }

    @SuppressWarnings("unchecked")
    private String act(String action, Map<String, String> q, String body) {
        switch (action) {
            case "pull": return pull(Integer.parseInt(q.getOrDefault("limit", "10")));
            case "ack": {
                for (Object o : (List<Object>) Json.parse(body).get("results")) {
                    Map<String, Object> r = (Map<String, Object>) o;
                    long id = ((Number) r.get("id")).longValue();
                    String st = (String) r.get("status");
                    synchronized (this) {
                        Msg m = leased.remove(id);
                        if (m == null) m = queue.remove(id);
                        if (m != null && m.simTest && "sent".equals(st)) simSent.add(id);
                    }
                    record("ack " + id + " " + st + (r.get("error") != null ? " (" + r.get("error") + ")" : ""));
                }
                return "{\"ok\":true}";
            }
            case "defer": {
                Map<String, Object> d = Json.parse(body);
                long id = ((Number) d.get("id")).longValue();
                synchronized (this) {
                    Msg m = leased.get(id);
                    if (m == null || !m.lease.equals(d.get("lease"))) return error("аренда не найдена");
                    leased.remove(id);
                    m.notBefore = System.currentTimeMillis() + DEFER_HOLD_MS;
                    queue.put(id, m);
                }
                record("defer " + id);
                return "{\"ok\":true}";
            }
            case "manual_pending": {
                boolean pending;
                synchronized (this) { pending = queue.values().stream().anyMatch(m -> !m.api); }
                return "{\"ok\":true,\"pending\":" + pending + ",\"api_open\":" + apiOpen + "}";
            }
            case "sim_seen": {
                long id = ((Number) Json.parse(body).get("id")).longValue();
                boolean confirmed;
                synchronized (this) { confirmed = simSent.remove(id); }
                record("sim_seen " + id + " " + confirmed);
                return "{\"ok\":true,\"confirmed\":" + confirmed + "}";
            }
            case "wait": {
                long end = System.currentTimeMillis() + 1000L * Integer.parseInt(q.getOrDefault("timeout", "30"));
                while (System.currentTimeMillis() < end && !ready()) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { break; }
                }
                return "{\"ok\":true,\"ready\":" + ready() + ",\"retry_sec\":10}";
            }
            case "inbound": {
                List<String> acc = new ArrayList<>(), dup = new ArrayList<>(), bad = new ArrayList<>();
                for (Object o : (List<Object>) Json.parse(body).get("messages")) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    String key = String.valueOf(m.get("key"));
                    if (m.get("from") == null || m.get("text") == null) bad.add(key);
                    else if (!inboundKeys.add(key)) dup.add(key);
                    else { acc.add(key); record("inbound " + m.get("from") + " " + m.get("text")); }
                }
                return "{\"ok\":true,\"accepted\":" + Json.array(acc) + ",\"duplicates\":" + Json.array(dup)
                    + ",\"bad\":" + Json.array(bad) + ",\"replies\":true}";
            }
            case "log": {
                record("log " + body.length() + " chars: " + body.lines().findFirst().orElse(""));
                return "{\"ok\":true}";
            }
            default: return null;
        }
    }

    private synchronized boolean ready() {
        long now = System.currentTimeMillis();
        return queue.values().stream().anyMatch(m -> m.notBefore <= now);
    }

    private synchronized String pull(int limit) {
        long now = System.currentTimeMillis();
        // Expired leases go back to the queue.
        for (Iterator<Msg> it = leased.values().iterator(); it.hasNext(); ) {
            Msg m = it.next();
            if (now - m.leasedAt > LEASE_MS) { it.remove(); queue.put(m.id, m); }
        }
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (Iterator<Msg> it = queue.values().iterator(); it.hasNext() && n < limit; ) {
            Msg m = it.next();
            if (m.notBefore > now) continue;
            it.remove();
            m.lease = String.format("%016x", random.nextLong());
            m.leasedAt = now;
            leased.put(m.id, m);
            if (n++ > 0) out.append(',');
            out.append("{\"id\":").append(m.id).append(",\"phone\":").append(Json.quote(m.phone))
                .append(",\"text\":").append(Json.quote(m.text)).append(",\"lease\":\"").append(m.lease).append('"');
            if (m.simTest) out.append(",\"sim_test\":true");
            if (m.api) out.append(",\"delivery\":{\"queue\":\"api\",\"gap_sec\":60,\"from_hour\":10,\"to_hour\":19,\"timezone\":\"Europe/Moscow\"}");
            out.append('}');
        }
        record("pull " + n + " of " + (n + queue.size()));
        return "{\"ok\":true,\"messages\":[" + out + "],\"queued_left\":" + queue.size()
            + (waitSec > 0 ? ",\"wait\":{\"max_sec\":" + waitSec + ",\"retry_sec\":10}" : "") + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Just enough JSON for the request bodies the app sends. */
    static final class Json {
        private final String s; private int i;
        private Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parse(String s) { Json j = new Json(s); Object v = j.value(); return (Map<String, Object>) v; }

        static String quote(String v) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : v.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }

        static String array(List<String> items) {
            StringBuilder b = new StringBuilder("[");
            for (String it : items) b.append(b.length() > 1 ? "," : "").append(quote(it));
            return b.append(']').toString();
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); i++; // ':'
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) { l.add(value()); ws(); if (s.charAt(i++) == ']') return l; }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("не JSON");
            return num.contains(".") || num.contains("e") || num.contains("E") ? (Number) Double.valueOf(num) : (Number) Long.valueOf(num);
        }

        private String string() {
            StringBuilder b = new StringBuilder(); i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("java stubs/server/gateway/GatewayServer.java PORT TOKEN [--https PORT] [--code CODE] [--wait SEC] [--api-closed]");
            System.exit(2);
        }
        String code = null; int httpsPort = -1; int wait = 0; boolean apiClosed = false;
        for (int a = 2; a < args.length; a++) {
            switch (args[a]) {
                case "--https": httpsPort = Integer.parseInt(args[++a]); break;
                case "--code": code = args[++a]; break;
                case "--wait": wait = Integer.parseInt(args[++a]); break;
                case "--api-closed": apiClosed = true; break;
                default: throw new IllegalArgumentException(args[a]);
            }
        }
        GatewayServer g = new GatewayServer(args[1], code, wait);
        g.apiOpen = !apiClosed;
        System.out.println("[gateway] http://127.0.0.1:" + g.start(Integer.parseInt(args[0])) + "/gw.php");
        if (httpsPort >= 0) {
            System.out.println("[gateway] https://127.0.0.1:" + g.startHttps(httpsPort) + "/gw.php (claim)");
            System.out.println("[gateway] certificate: " + g.keystore + " (PKCS12, password changeit)");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try { g.addLine(line); } catch (IllegalArgumentException e) { System.out.println("[gateway] " + e.getMessage()); }
        }
        // Input closed: keep serving until the process is stopped.
        Thread.currentThread().join();
    }
}
