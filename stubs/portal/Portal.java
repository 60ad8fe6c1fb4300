// Stand-in for the portal (HTTPS enrolment, AMQP requests/commands, file server): test and local runs
// only. Needs the broker and PKI of stubs/broker.sh; PKI dir: -Dportal.pki, else $PKI_DIR, else target/pki.
package portal;

import com.rabbitmq.client.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Portal implements AutoCloseable {
    public static final String TOEX = "portal.to", FROMEX = "portal.from", QREPEX = "portal.qrep", RPCEX = "portal.rpc";
    public static final String SRV = "localhost:5671";
    public final File pki = new File(System.getProperty("portal.pki", System.getenv().getOrDefault("PKI_DIR", "target/pki")));
    public final int httpsPort, filePort;
    /** Approve every new device at once (its first PUT is still answered "pending"). */
    public volatile boolean autoApprove;
    /** Every device request as "routingKey body", and the device id of every "status" request, in arrival order. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>(), statuses = new LinkedBlockingQueue<>();
    /** Names of device requests left unanswered (e.g. "status"), so a test sees the device time out. */
    public final Set<String> silent = ConcurrentHashMap.newKeySet();
    /** Names of files sent whole whatever Range asks, as by a server without range support. */
    public final Set<String> noRanges = ConcurrentHashMap.newKeySet();

    private final Map<String, String> devices = new HashMap<>(); // id -> credentials JSON, null while pending
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> cuts = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<String>> waiting = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "portal"); t.setDaemon(true); return t; });
    private final HttpsServer https;
    private final HttpServer http;
    private final Connection conn;
    private final Channel ch;
    private final String rpcQueue, replyQueue;

    public Portal() throws Exception { this(0, 0); }

    /** Ports 0 = free ports; binds to the loopback address. */
    public Portal(int httpsPort, int filePort) throws Exception {
        char[] pw = "portal".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(pki, "server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // The device's system CAs include the portal's CA, as on a device set up for this portal.
        KeyStore cas = KeyStore.getInstance("PKCS12");
        cas.load(null, pw);
        try (InputStream in = new FileInputStream(new File(pki, "ca.crt"))) {
            cas.setCertificateEntry("stub-ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File trust = new File(pki, "trust.p12");
        try (OutputStream out = new FileOutputStream(trust)) { cas.store(out, pw); }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "portal");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ConnectionFactory f = new ConnectionFactory(); // localhost:5672 guest/guest
        conn = f.newConnection("portal");
        ch = conn.createChannel();
        ch.exchangeDeclare(TOEX, "direct");
        ch.exchangeDeclare(FROMEX, "direct");
        ch.exchangeDeclare(QREPEX, "direct");
        ch.exchangeDeclare(RPCEX, "topic");
        rpcQueue = ch.queueDeclare().getQueue();
        replyQueue = ch.queueDeclare().getQueue();
        ch.queueBind(replyQueue, FROMEX, replyQueue);
        ch.basicConsume(rpcQueue, true, new DefaultConsumer(ch) {
            @Override public void handleDelivery(String tag, Envelope e, AMQP.BasicProperties props, byte[] body) throws IOException {
                answer(e.getRoutingKey(), props, new String(body, UTF_8));
            }
        });
        ch.basicConsume(replyQueue, true, new DefaultConsumer(ch) {
            @Override public void handleDelivery(String tag, Envelope e, AMQP.BasicProperties props, byte[] body) {
                CompletableFuture<String> w = waiting.remove(String.valueOf(props.getCorrelationId()));
                if (w != null) w.complete(new String(body, UTF_8));
            }
        });

        InetAddress lo = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::auth);
        https.setExecutor(pool);
        https.start();
        http = HttpServer.create(new InetSocketAddress(lo, filePort), 0);
        http.createContext("/", this::file);
        http.setExecutor(pool);
        http.start();
        this.httpsPort = https.getAddress().getPort();
        this.filePort = http.getAddress().getPort();
    }

    /** Server address as the device is configured with it: "localhost:port". */
    public String host() { return "localhost:" + httpsPort; }

    public static String qname(String id) { return "dev." + id + ".in"; }

    /** Approves a device (known or not yet seen): signs its client cert, creates its broker user and queues. */
    public synchronized void approve(String id) throws Exception {
        String user = "dev-" + id, dev = Long.toHexString(random.nextLong()), q = qname(id);
        String cmd = "openssl req -new -newkey rsa:2048 -nodes -subj /CN=$U -keyout $U.key 2>/dev/null"
            + " | openssl x509 -req -CA ca.crt -CAkey ca.key -set_serial 0x$(openssl rand -hex 8) -days 30 -extfile client.ext -out $U.crt"
            + " && openssl pkcs12 -export -inkey $U.key -in $U.crt -certfile ca.crt -passout env:P"
            + " -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out $U.p12";
        ProcessBuilder pb = new ProcessBuilder("bash", "-o", "pipefail", "-c", cmd).directory(pki).redirectErrorStream(true);
        pb.environment().put("U", user);
        pb.environment().put("P", dev);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("openssl: " + out);
        String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(pki, user + ".p12").toPath()));
        String ca = new String(Files.readAllBytes(new File(pki, "ca.crt").toPath()), UTF_8);
        manage("/api/users/" + user, "{\"password_hash\":\"\",\"tags\":\"\"}");
        manage("/api/permissions/%2F/" + user, "{\"configure\":\".*\",\"write\":\".*\",\"read\":\".*\"}");
        synchronized (ch) {
            ch.queueDeclare(q, false, false, false, null);
            ch.queueDeclare(q + ".S", false, false, false, null);
            ch.queueBind(rpcQueue, RPCEX, id + ".*");
        }
        String slot = "{\"p12\":" + q(p12) + ",\"ca\":" + q(ca) + ",\"dev\":" + q(dev) + ",\"srv\":" + q(SRV)
            + ",\"qname\":" + q(q) + ",\"toex\":" + q(TOEX) + ",\"fromex\":" + q(FROMEX) + ",\"qrepex\":" + q(QREPEX)
            + ",\"rpcex\":" + q(RPCEX) + "}";
        devices.put(id, "{\"c0\":" + slot + ",\"c1\":" + slot + "}");
    }

    /** From now on the device's enrolment is answered 403. */
    public void refuse(String id) { refused.add(id); }

    /** Ids of all devices seen or approved, in no particular order. */
    public synchronized List<String> devices() { return new ArrayList<>(devices.keySet()); }

    /** Serves data at http://localhost:filePort/name. */
    public void addFile(String name, byte[] data) { files.put(name, data); }

    /** The next GET of name sends only this many body bytes, then drops the connection. */
    public void cutAfter(String name, int bytes) { cuts.put(name, bytes); }

    /** A command to the device's main queue (no reply expected). */
    public void command(String id, String json) throws IOException { publish(TOEX, qname(id), null, json); }

    /** A request to the device's ".S" queue; returns the answer body, or null after timeoutMs. */
    public String request(String id, String json, long timeoutMs) throws Exception {
        String cid = UUID.randomUUID().toString();
        CompletableFuture<String> w = new CompletableFuture<>();
        waiting.put(cid, w);
        try {
            publish(TOEX, qname(id) + ".S", new AMQP.BasicProperties.Builder().correlationId(cid).replyTo(replyQueue).build(), json);
            return w.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } finally {
            waiting.remove(cid);
        }
    }

    @Override public void close() throws IOException {
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        if (conn.isOpen()) conn.close();
    }

    private void publish(String ex, String key, AMQP.BasicProperties props, String body) throws IOException {
        synchronized (ch) { ch.basicPublish(ex, key, props, body.getBytes(UTF_8)); }
    }

    private void answer(String key, AMQP.BasicProperties props, String params) throws IOException {
        String id = key.substring(0, key.indexOf('.')), name = key.substring(key.indexOf('.') + 1), msg = null;
        requests.add(key + " " + params);
        if (silent.contains(name)) return;
        try {
            if (name.equals("status")) { statuses.add(id); msg = "{}"; }
            if (name.equals("test")) msg = params.isBlank() ? "null" : params;
            if (name.equals("file")) {
                StringBuilder b = new StringBuilder();
                for (Object o : (List<?>) ((Map<?, ?>) parse(params)).get("files")) {
                    Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : Map.of("id", o);
                    Object fid = m.get("id"), gid = m.get("gid");
                    b.append(b.length() == 0 ? "" : ",").append("{\"id\":").append(q(fid))
                        .append(gid == null ? "" : ",\"gid\":" + q(gid)).append(",\"uri\":")
                        .append(q("http://localhost:" + filePort + "/" + (gid == null ? "" : gid + "_") + fid)).append('}');
                }
                msg = "[" + b + "]";
            }
        } catch (RuntimeException e) {
            msg = null;
        }
        String body = msg != null ? "{\"msg\":" + msg + "}" : "{\"err\":{\"message\":" + q("cannot answer " + name) + "}}";
        if (props.getReplyTo() != null)
            publish(TOEX, props.getReplyTo(), new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId()).build(), body);
    }

    private void auth(HttpExchange x) throws IOException {
        try {
            if (!x.getRequestMethod().equals("PUT") || !x.getRequestURI().getPath().equals("/auth/all")) { send(x, 404, ""); return; }
            Object v = ((Map<?, ?>) parse(new String(x.getRequestBody().readAllBytes(), UTF_8))).get("id");
            String id = v == null ? "" : v.toString(), creds;
            synchronized (this) {
                if (id.isEmpty()) {
                    String n = id = Long.toHexString(random.nextLong() >>> 1);
                    devices.put(n, null);
                    if (autoApprove) pool.execute(() -> { try { approve(n); } catch (Exception e) { e.printStackTrace(); } });
                }
                if (refused.contains(id)) { send(x, 403, ""); return; }
                if (!devices.containsKey(id)) { send(x, 523, ""); return; }
                creds = devices.get(id);
            }
            send(x, 200, creds != null ? creds : "{\"id\":" + q(id) + ",\"state\":0}");
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "");
        }
    }

    private void file(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring(1), range = x.getRequestHeaders().getFirst("Range");
        byte[] b = files.get(name);
        if (b == null) { send(x, 404, ""); return; }
        if (noRanges.contains(name)) range = null;
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > 0 && from >= b.length) { send(x, 416, ""); return; }
        Integer cut = cuts.remove(name);
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
        x.sendResponseHeaders(range != null ? 206 : 200, b.length - from == 0 ? -1 : b.length - from);
        OutputStream out = x.getResponseBody();
        out.write(b, from, cut == null ? b.length - from : Math.min(cut, b.length - from));
        out.flush();
        if (cut != null) throw new IOException("cut"); // the server then drops the connection
        out.close();
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private void manage(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:15672" + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic Z3Vlc3Q6Z3Vlc3Q="); // guest:guest
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(UTF_8)); }
        if (c.getResponseCode() / 100 != 2) throw new IOException("PUT " + path + ": " + c.getResponseCode());
        c.disconnect();
    }

    /** JSON text of a string, number, boolean or null. */
    static String q(Object o) {
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Minimal JSON reader: Map, List, String, BigDecimal, Boolean, null; throws on malformed input. */
    static Object parse(String s) { return value(s, new int[1]); }

    private static Object value(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
                if (s.charAt(p[0]) == (c == '{' ? '}' : ']')) { p[0]++; return c == '{' ? m : l; }
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                Object v = value(s, p);
                if (c == '[') { l.add(v); continue; }
                while (s.charAt(p[0]) != ':') p[0]++;
                p[0]++;
                m.put((String) v, value(s, p));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (p[0]++; (c = s.charAt(p[0]++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(p[0]++);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16); p[0] += 4; }
                else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String t = s.substring(start, p[0]);
        return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : new java.math.BigDecimal(t);
    }

    /** Local run: java portal.Portal [httpsPort [filePort [file...]]]; approves every device. */
    public static void main(String[] args) throws Exception {
        Portal p = new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        p.autoApprove = true;
        for (int i = 2; i < args.length; i++) p.addFile(new File(args[i]).getName(), Files.readAllBytes(new File(args[i]).toPath()));
        System.out.println("portal: https " + p.host() + ", files http://localhost:" + p.filePort + "/, pki " + p.pki.getAbsolutePath());
        Thread.sleep(Long.MAX_VALUE);
    }
}
