package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vis server and for the services that Vis_Sdk calls at fixed addresses (the HTTP
 * DNS, the IP-info service and the DMS log service): one small HTTP server on this machine. It
 * answers direct requests and proxy-form requests (the whole URL in the request line) alike, so
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT points those fixed addresses at it.
 *
 * Start: java stubs/java/standin/VisServer.java PORT PUBLISH_PASSWORD MANAGER_PASSWORD [STREAM_IP]
 */
public class VisServer {
    /** Names under this domain resolve to the stream address. */
    public static final String PLAY_DOMAIN = ".lssplay.example";

    private final HttpServer server;
    private final String publishPassword;
    private final String managerPassword;
    private final String streamIp;
    /** The stream settings handed to each publisher (kbit/s for the bitrates). */
    public int bufferTimeSpeedTo = 1000, audioBitrate = 32, videoWidth = 360, videoHeight = 640, fps = 15, videoBitrate = 300;
    /** Publishers counted per app/stream. */
    private final Map<String, Integer> publishers = new HashMap<>();
    /** The show type kept per app/stream. */
    public final Map<String, Integer> showTypes = new ConcurrentHashMap<>();
    /** Every message posted to the log service, in order. */
    public final List<String> logs = new CopyOnWriteArrayList<>();

    public VisServer(int port, String publishPassword, String managerPassword, String streamIp) throws IOException {
        this.publishPassword = publishPassword;
        this.managerPassword = managerPassword;
        this.streamIp = streamIp;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    /** Returns the port it listens on. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String body;
        switch (uri.getPath().replaceAll("/+", "/")) {
            case "/RequestPublish":
                body = requestPublish(query);
                break;
            case "/ChangeVideoShowType":
                body = query.get("callback") + "({\"code\":" + changeVideoShowType(query) + "})";
                break;
            case "/d":
                String name = query.getOrDefault("dn", "");
                body = name.endsWith(PLAY_DOMAIN) ? streamIp : "";
                break;
            case "/service/getIpInfo.php":
                body = "{\"code\":0,\"data\":{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}}";
                break;
            case "/v1/messages/vis_log":
                String message = readBody(exchange.getRequestBody());
                logs.add(message);
                System.out.println("vis_log: " + message);
                body = "{\"code\":0}";
                break;
            default:
                send(exchange, 404, "{\"code\":-404}");
                return;
        }
        send(exchange, 200, body);
    }

    /** The first two publishers of an app/stream get channels 0 and 1; a wrong key gets -1, a third -2. */
    private synchronized String requestPublish(Map<String, String> query) {
        if (!signed(query, publishPassword)) {
            return "{\"code\":-1}";
        }
        int channel = publishers.merge(query.get("app") + "/" + query.get("stream"), 1, Integer::sum) - 1;
        if (channel > 1) {
            return "{\"code\":-2}";
        }
        return "{\"code\":0,\"ip\":\"" + streamIp + "\",\"channel\":" + channel
                + ",\"bufferTimeSpeedTo\":" + bufferTimeSpeedTo + ",\"audioBitrate\":" + audioBitrate
                + ",\"videoWidth\":" + videoWidth + ",\"videoHeight\":" + videoHeight
                + ",\"fps\":" + fps + ",\"videoBitrate\":" + videoBitrate + "}";
    }

    private int changeVideoShowType(Map<String, String> query) {
        if (!signed(query, managerPassword)) {
            return -1;
        }
        showTypes.put(query.get("app") + "/" + query.get("stream"), Integer.parseInt(query.get("showtype")));
        return 0;
    }

    /** k must be the MD5 of app.stream.password.t.r. */
    private static boolean signed(Map<String, String> query, String password) {
        String source = query.get("app") + "." + query.get("stream") + "." + password + "." + query.get("t") + "." + query.get("r");
        return Objects.equals(query.get("k"), md5(source));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: VisServer PORT PUBLISH_PASSWORD MANAGER_PASSWORD [STREAM_IP]");
            System.exit(2);
        }
        VisServer server = new VisServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "127.0.0.1");
        System.out.println("vis stand-in listening on 127.0.0.1:" + server.start());
    }
}
