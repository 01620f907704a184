/*
 * Stands in for the app's backend: a small HTTP server (JDK com.sun.net.httpserver + Gson) that answers the
 * routes the app's Retrofit interfaces call under <base>/api/, doing the real work on data it keeps in memory
 * (loaded from seed.json, nothing persisted). It checks the request signature and the login token the way
 * network/SignInterceptor.kt makes them, serves uploaded files, generated placeholder images and font zips.
 *
 * Signature: all request parameters the interceptor signed (query for GET/DELETE, form fields for form
 * POST/PUT, else the query) except "signature", sorted by name, joined as k=v with '&' (plain, URL-decoded
 * values), followed directly by the sign key; signature = lowercase hex MD5 of that UTF-8 string.
 *
 * Start: java -cp <jar>:<gson> tech.quamerel.judourili.stubserver.StubServer [port]   (default 8765, or
 * -Dstub.port); from a test: StubServer.start(0) ... stop().
 */
package tech.quamerel.judourili.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StubServer {
    /** The app key and sign key the app's SignInterceptor uses. */
    public static final String APP_KEY = "YOUR_APP_KEY", SIGN_KEY = "YOUR_SIGN_KEY";
    static final Set<String> COMMON = Set.of("token", "platform", "app_key", "channel", "version_code", "version",
            "system_version", "device_type", "device_id", "timestamp", "signature");

    interface Handler { Object handle(Req r) throws Exception; }

    private record Route(String method, Pattern path, Handler handler) {}

    final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /** Log every request to stdout (the main class turns it on). */
    public volatile boolean verbose;

    private StubServer(int port) throws IOException {
        Routes.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8765));
        s.verbose = true;
        System.out.println("Stand-in backend listening: " + s.baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    /** The Retrofit base URL to give the app. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---- test-only hooks (plain Java methods, no HTTP route reaches them)

    /** Marks an order paid, as a payment provider's notification would; only tests call this. */
    public void markOrderPaid(String orderNo) {
        synchronized (store) { store.orders.get(orderNo).addProperty("status", "paid"); }
    }

    /** The number of the newest order, as a test reads it from the provider before paying it. */
    public String lastOrderNo() {
        synchronized (store) { String no = null; for (String k : store.orders.keySet()) no = k; return no; }
    }

    /** Replaces the booked ad placements with a JSON array of ads (each with position_code, start_time, end_time). */
    public void putAds(String json) { synchronized (store) { store.ads = com.google.gson.JsonParser.parseString(json).getAsJsonArray(); } }

    /** The last verification code issued for a phone (also printed to stdout). */
    public String lastVerificationCode(String phone) { synchronized (store) { return store.codes.get(phone); } }

    /** Makes a redeem code known, worth `points`, usable once. */
    public void addRedeemCode(String code, int points) { synchronized (store) { store.redeemCodes.put(code, points); } }

    /** Makes an invite code known (unlocks publishing for the user who enters it). */
    public void addInviteCode(String code) { synchronized (store) { store.invites.add(code); } }

    /** Whether a request is being answered now. */
    public boolean busy() { return ((ThreadPoolExecutor) pool).getActiveCount() > 0; }

    // ---- routing

    void route(String method, String template, Handler h) {
        routes.add(new Route(method, Pattern.compile(template.replace("{}", "([^/]+)")), h));
    }

    /** One API request: its parameters (query + form, common ones included), path arguments and caller. */
    static final class Req {
        final String method, base, me;
        final Map<String, String> p;
        final String[] args;
        final Store st;

        Req(String method, String base, String me, Map<String, String> p, String[] args, Store st) {
            this.method = method; this.base = base; this.me = me; this.p = p; this.args = args; this.st = st;
        }

        String s(String k) { return p.get(k); }

        String s(String k, String d) { String v = p.get(k); return v == null ? d : v; }

        int i(String k, int d) { try { return Integer.parseInt(p.get(k)); } catch (RuntimeException e) { return d; } }

        boolean b(String k) { return "true".equalsIgnoreCase(p.get(k)) || "1".equals(p.get(k)); }

        String arg(int n) { return args[n]; }

        /** The caller's uid; 401/10001 when not logged in. */
        String need() { if (me == null) throw new ApiError(401, 10001, "请先登录"); return me; }

        String req(String k) {
            String v = p.get(k);
            if (v == null || v.isBlank()) throw new ApiError(400, 40000, "内容不能为空");
            return v;
        }

        /** Business parameter values in arrival order (common signed fields left out). */
        List<String> values() {
            List<String> l = new ArrayList<>();
            p.forEach((k, v) -> { if (!COMMON.contains(k)) l.add(v); });
            return l;
        }
    }

    private void exchange(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
        String path = ex.getRequestURI().getRawPath();
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/")) {
                Object out = api(ex, path.substring(5), body, base);
                send(ex, 200, "application/json; charset=utf-8", json(out, base));
            } else files(ex, path, body, base);
        } catch (ApiError e) {
            status = e.status;
            JsonObject o = new JsonObject();
            o.addProperty("code", e.code);
            o.addProperty("msg", e.getMessage());
            if (verbose || e.status >= 500) System.out.println("  -> " + e.status + " " + o);
            trySend(ex, e.status, json(o, base));
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
            trySend(ex, 500, "{\"code\":50000,\"msg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
            ex.close();
        }
    }

    private Object api(HttpExchange ex, String path, byte[] body, String base) throws Exception {
        String method = ex.getRequestMethod();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), true);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
        Map<String, String> fields = form ? parse(new String(body, StandardCharsets.UTF_8), false) : Map.of();
        Map<String, String> signed = form && !method.equals("GET") && !method.equals("DELETE") ? fields : query;
        checkSignature(signed);
        Map<String, String> p = new LinkedHashMap<>(query);
        p.putAll(fields);
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!r.method.equals(method) || !m.matches()) continue;
            String[] args = new String[m.groupCount()];
            for (int i = 0; i < args.length; i++) args[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
            synchronized (store) {
                String token = p.get("token"), me = null;
                if (token != null && !token.isEmpty()) {
                    me = store.tokens.get(token);
                    if (me == null) throw new ApiError(401, 10001, "登录已失效，请重新登录");
                }
                return r.handler.handle(new Req(method, base, me, p, args, store));
            }
        }
        throw new ApiError(404, 40400, "接口不存在: " + method + " " + path);
    }

    /** Parses a=b&c=d; the first value of a name wins in a query (OkHttp queryParameter), the last in a form. */
    static Map<String, String> parse(String s, boolean firstWins) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (firstWins) m.putIfAbsent(k, v); else m.put(k, v);
        }
        return m;
    }

    /** The signature the app's AppUtils.signParams(SIGN_KEY, params) is to produce (see the class comment). */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getKey().equals("signature")) continue;
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(b.append(key).toString());
    }

    static void checkSignature(Map<String, String> signed) {
        String sig = signed.get("signature");
        if (!APP_KEY.equals(signed.get("app_key")) || sig == null || !sig.equalsIgnoreCase(sign(signed, SIGN_KEY)))
            throw new ApiError(403, 10002, "签名校验失败");
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private byte[] json(Object o, String base) {
        String s = o instanceof JsonElement ? o.toString() : store.gson.toJson(o);
        return s.replace("\"~base~", "\"" + base).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void trySend(HttpExchange ex, int status, byte[] body) {
        try { send(ex, status, "application/json; charset=utf-8", body); } catch (IOException ignored) { }
    }

    // ---- files: placeholder images, font zips, uploads, share pages (unsigned, like the app's other clients)

    private final Map<String, byte[]> images = new HashMap<>();

    private void files(HttpExchange ex, String path, byte[] body, String base) throws Exception {
        String method = ex.getRequestMethod();
        Matcher m;
        if (method.equals("POST") && (path.equals("/") || path.equals("/upload"))) {
            synchronized (store) { upload(ex.getRequestHeaders().getFirst("Content-Type"), body); }
            send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (!method.equals("GET")) {
            throw new ApiError(405, 40500, "method not allowed");
        } else if ((m = Pattern.compile("/files/img/([0-9a-fA-F]{6})\\.png").matcher(path)).matches()) {
            byte[] png;
            synchronized (images) { png = images.computeIfAbsent(m.group(1).toLowerCase(), StubServer::png); }
            send(ex, 200, "image/png", png);
        } else if ((m = Pattern.compile("/files/fonts/(\\d+)\\.zip").matcher(path)).matches()) {
            JsonObject font;
            synchronized (store) { font = store.find("font", m.group(1)); }
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), true);
            String uid = fontTicket(m.group(1), q.get("u")).equals(q.get("t")) ? q.get("u") : null;
            synchronized (store) {
                if (!"free".equals(Store.str(font, "category")) && !Routes.canDownload(store, uid, font)) throw new ApiError(403, 40300, "未解锁该字体");
            }
            send(ex, 200, "application/zip", fontZip(font));
        } else if (path.startsWith("/uploads/")) {
            byte[] b;
            synchronized (store) { b = store.uploads.get(path.substring(1)); }
            if (b == null) throw new ApiError(404, 40400, "not found");
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            send(ex, 200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : ext.equals("webp") ? "image/webp" : "image/jpeg", b);
        } else if ((m = Pattern.compile("/share/(\\w+)/([^/]+)").matcher(path)).matches()) {
            String text;
            synchronized (store) { text = Store.text(store.find(m.group(1), m.group(2))); }
            send(ex, 200, "text/html; charset=utf-8", page(text));
        } else if (path.equals("/pages/community_rule")) {
            send(ex, 200, "text/html; charset=utf-8", page("社区公约\n友善交流，尊重原创，不发布广告与违法内容。"));
        } else throw new ApiError(404, 40400, "not found");
    }

    private static byte[] page(String text) {
        String esc = text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
        return ("<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'><body>" + esc + "</body>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(String hex) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hex, 16)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    static String fontTicket(String fontId, String uid) { return md5(fontId + "|" + uid + "|" + SIGN_KEY).substring(0, 16); }

    /** A zip holding one entry named as the font's `filename`: a font file found on this machine. */
    private static byte[] fontZip(JsonObject font) throws IOException {
        Path dir = Paths.get(System.getProperty("stub.fontDir", "/usr/share/fonts"));
        Path file = null;
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.walk(dir)) {
            List<Path> ttf = s.filter(f -> f.toString().toLowerCase().matches(".*\\.(ttf|otf)")).sorted().toList();
            String want = Store.str(font, "_source");
            file = ttf.stream().filter(f -> f.getFileName().toString().equals(want)).findFirst().orElse(ttf.isEmpty() ? null : ttf.get(0));
        }
        if (file == null) throw new ApiError(404, 40401, "服务器上没有可用的字体文件");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(Store.str(font, "filename")));
            zip.write(Files.readAllBytes(file));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * Second step of the image upload: a multipart form with the policy, its signature and key issued by
     * v2/pictures/oss_policy, and the file (the part that has a filename). Part names are not relied on: the
     * policy is the text part whose HMAC is among the other parts.
     */
    private void upload(String type, byte[] body) {
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !bm.find()) throw new ApiError(400, 40000, "需要 multipart/form-data");
        String raw = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
        List<String> texts = new ArrayList<>();
        byte[] file = null;
        for (String part : raw.split(Pattern.quote(sep))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            if (head.contains("filename=")) file = data.getBytes(StandardCharsets.ISO_8859_1);
            else texts.add(new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        for (String policy : texts) {
            if (policy.isEmpty() || !texts.contains(hmac(policy))) continue;
            JsonObject pol = com.google.gson.JsonParser.parseString(
                    new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
            if (Store.num(pol, "expiration") < Store.now()) throw new ApiError(403, 40301, "上传凭证已过期");
            if (file == null || file.length > 10 << 20) throw new ApiError(400, 40000, "缺少文件或文件过大");
            store.uploads.put(Store.str(pol, "key"), file);
            return;
        }
        throw new ApiError(403, 40302, "上传凭证无效");
    }
}
