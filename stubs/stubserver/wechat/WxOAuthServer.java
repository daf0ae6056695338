// Stand-in for WeChat's OAuth server (api.weixin.qq.com), which can't be had here. A small HTTP
// server on 127.0.0.1 answering GET /sns/oauth2/access_token?appid=&secret=&code=&grant_type=
// with the token JSON computed from the app id and the code (each code can be used once, as
// WeChat's are), or WeChat's errcode JSON. The app is pointed at it with the system property
// taste.wx.url=http://127.0.0.1:<port>/ (LoginApiStore.wxApiUrl); without it the app keeps
// WeChat's own address.
package stubserver.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WxOAuthServer {
    private final HttpServer server;
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    public WxOAuthServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sns/oauth2/access_token", this::accessToken);
        server.start();
    }

    /** The base URL to give the app as taste.wx.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String appid = q.get("appid");
        String code = q.get("code");
        String body;
        if (appid == null || appid.isEmpty() || q.get("secret") == null) {
            body = "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}";
        } else if (!"authorization_code".equals(q.get("grant_type"))) {
            body = "{\"errcode\":40002,\"errmsg\":\"invalid grant_type\"}";
        } else if (code == null || code.isEmpty()) {
            body = "{\"errcode\":41008,\"errmsg\":\"missing code\"}";
        } else if (!usedCodes.add(code)) {
            body = "{\"errcode\":40163,\"errmsg\":\"code been used\"}";
        } else {
            String openid = "o" + hash("openid:" + appid + ":" + code).substring(0, 27);
            body = "{\"access_token\":\"" + hash("access:" + appid + ":" + code) + "\","
                    + "\"expires_in\":7200,"
                    + "\"refresh_token\":\"" + hash("refresh:" + appid + ":" + code) + "\","
                    + "\"openid\":\"" + openid + "\","
                    + "\"scope\":\"snsapi_userinfo\","
                    + "\"unionid\":\"u" + hash("union:" + openid).substring(0, 27) + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server on the given port (0: any free port) and prints its URL. */
    public static void main(String[] args) throws IOException {
        WxOAuthServer s = new WxOAuthServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
    }
}
