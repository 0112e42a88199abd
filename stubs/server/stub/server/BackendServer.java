/*
 * Stand-in for the app's backend (not the real backend): a small HTTP server on 127.0.0.1 that
 * answers what the app asks of its two coded hosts once they are rewritten to this server's base
 * URL. It serves /api.php?r=api/<ctrl>/<action> (GET query or POST form, UTF-8), the renewal pay
 * page /pay/aliwap/xuyue, the WeChat pay fields at /pay/weixin/wpay, and the files it hands out
 * itself: the firmware (Intel HEX), uploaded avatars, product images and the app package.
 * State lives in memory (Api); reference data comes from one JSON file (RefData).
 * SMS codes go nowhere: they are printed and readable through smsCode(). Nothing here marks an
 * order paid; only test code may (src/test, stub.server.Orders).
 *
 * Run: java -cp <classes>:<org.json> stub.server.BackendServer [port] [data file]
 */
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public class BackendServer {

    public static final String DATA_PROPERTY = "stub.server.data";
    public static final String DEFAULT_DATA = "stubs/server/backend-data.json";

    private final int requestedPort;
    private final RefData ref;
    final Api api;
    private HttpServer server;
    private ExecutorService executor;
    private byte[] productImage;

    /** A server on the given port (0 = a free port), with the data file from stub.server.data or the default path. */
    public BackendServer(int port) {
        this(port, System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
    }

    /** A server on the given port (0 = a free port), with reference data from the given file. */
    public BackendServer(int port, String dataFile) {
        this.requestedPort = port;
        this.ref = new RefData(Paths.get(dataFile));
        this.api = new Api(ref);
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on port " + requestedPort, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        api.baseUrl = baseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port listened on (the requested one before start). */
    public synchronized int port() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/": what the app's two coded hosts are rewritten to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The latest SMS code issued for a phone (register, reset or new phone), or null. */
    public String smsCode(String phone) {
        return api.smsCode(phone);
    }

    /**
     * For tests only: records an order bought in the web shop (which is not part of the app) for a
     * member: {@code nums} of the filter product of car model {@code catId}. Returns the order id.
     */
    public String addShopOrder(int memberId, int catId, int nums) {
        return api.addShopOrder(memberId, catId, nums);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = args.length > 1 ? new BackendServer(port, args[1]) : new BackendServer(port);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[stand-in backend] listening on " + s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            if (path.equals("/api.php")) {
                String r = params.getOrDefault("r", "");
                String route = r.startsWith("api/") ? r.substring(4) : r;
                sendJson(ex, route.isEmpty() ? 404 : 200, api.call(route, params));
            } else if (path.equals("/pay/weixin/wpay")) {
                sendJson(ex, 200, api.call("pay/wpay", params));
            } else if (path.equals("/pay/aliwap/xuyue")) {
                renewalPage(ex, params.get("order_id"));
            } else if (path.equals("/firmware/" + ref.section("firmware").optString("file"))) {
                send(ex, 200, "application/octet-stream", ref.firmwareHex);
            } else if (path.startsWith("/avatar/") && avatar(path.substring(8)) != null) {
                String name = path.substring(8);
                String type = name.endsWith(".png") ? "image/png" : "image/jpeg";
                send(ex, 200, type, avatar(name));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", productImage());
            } else if (path.equals("/apk/" + ref.section("app_version").optString("file"))) {
                send(ex, 200, "application/vnd.android.package-archive",
                        "placeholder package from the stand-in backend\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8",
                        "stand-in backend for the app\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Parses a query string or form body into params (UTF-8). The app's URLs carry r=api/x/y and a
     * GET may append its own parameters with "?" (r=api/x/y?a=1) or as "?&a=1", so r is cut at
     * its first "?" and what follows is read as more parameters; empty pieces and a leading "?"
     * on a name are skipped.
     */
    static void parseForm(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String part : raw.split("&")) {
            while (part.startsWith("?")) {
                part = part.substring(1);
            }
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = decode(eq < 0 ? part : part.substring(0, eq));
            String value = eq < 0 ? "" : part.substring(eq + 1);
            if (key.equals("r")) {
                int q = value.indexOf('?');
                if (q >= 0) {
                    parseForm(value.substring(q + 1), out);
                    value = value.substring(0, q);
                }
                value = decode(value);
                q = value.indexOf('?');
                if (q >= 0) {
                    parseForm(value.substring(q + 1), out);
                    value = value.substring(0, q);
                }
                out.put(key, value);
            } else {
                out.put(key, decode(value));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void renewalPage(HttpExchange ex, String orderId) throws IOException {
        String[] o = orderId == null ? null : api.renewalSummary(orderId.trim());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>续约支付</title></head><body>");
        if (o == null) {
            html.append("<p>订单不存在</p>");
        } else {
            html.append("<h3>续约订单 ").append(o[0]).append("</h3>")
                    .append("<p>金额：￥").append(o[1]).append("</p>")
                    .append("<p>设备：").append(o[2]).append("</p>")
                    .append("<p>状态：").append(o[3]).append("</p>")
                    .append("<p>这是测试环境的支付页，不能在这里付款。</p>");
        }
        html.append("<p><a href=\"http://www.shop.example/wap/default/index\">返回</a></p></body></html>");
        send(ex, o == null ? 404 : 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] avatar(String name) {
        synchronized (api) {
            return api.avatars.get(name);
        }
    }

    /** One small PNG for every product image URL. */
    private synchronized byte[] productImage() throws IOException {
        if (productImage == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x77ACEB));
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            g.fillOval(16, 16, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            productImage = out.toByteArray();
        }
        return productImage;
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
