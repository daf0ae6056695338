// Stand-in for the Qiniu upload service (upload.qiniup.com etc.), which can't be had here.
// A small form-upload server on 127.0.0.1: takes the multipart upload (token, key, file), stores the
// file under its key and answers {"key":...,"hash":...} with an X-Reqid header as Qiniu does.
// The app is pointed at it with the system property qiniu.upload.host=127.0.0.1:<port>
// (QnUploadHelper.UPLOAD_HOST_PROPERTY); without it the app keeps Qiniu's own zones.
package stubserver.qiniu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QiniuUploadServer {

    private final HttpServer server;
    private final File storeDir;

    /**
     * @param port 0 picks a free port
     */
    public QiniuUploadServer(int port, File storeDir) throws IOException {
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public QiniuUploadServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port for the app's setting */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                answer(exchange, 400, "{\"error\":\"invalid multipart format\"}");
                return;
            }
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            int semicolon = boundary.indexOf(';');
            if (semicolon >= 0) {
                boundary = boundary.substring(0, semicolon);
            }
            Map<String, byte[]> parts = parse(readAll(exchange.getRequestBody()), boundary);
            if (!parts.containsKey("token") || parts.get("token").length == 0) {
                answer(exchange, 401, "{\"error\":\"token not specified\"}");
                return;
            }
            byte[] data = parts.get("file");
            if (data == null) {
                answer(exchange, 400, "{\"error\":\"file not specified\"}");
                return;
            }
            String hash = etag(data);
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            java.nio.file.Path root = storeDir.toPath().toAbsolutePath().normalize();
            java.nio.file.Path path = root.resolve(key.replaceFirst("^/+", "")).normalize();
            File target = path.startsWith(root) && !path.equals(root) ? path.toFile() : new File(storeDir, hash);
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(target.toPath(), data);
            answer(exchange, 200, "{\"key\":\"" + escape(key) + "\",\"hash\":\"" + hash + "\"}");
        } catch (Exception e) {
            answer(exchange, 500, "{\"error\":\"" + escape(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /** name of each form field -> its content */
    private static Map<String, byte[]> parse(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                int contentStart = headerEnd + 4;
                int contentEnd = next - 2; // CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name, content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Qiniu's etag: url-safe base64 of 0x16 + sha1 for one 4 MB block, 0x96 + sha1 of the block sha1s else */
    static String etag(byte[] data) throws Exception {
        int block = 4 * 1024 * 1024;
        byte[] result;
        if (data.length <= block) {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
            result = new byte[21];
            result[0] = 0x16;
            System.arraycopy(sha1, 0, result, 1, 20);
        } else {
            MessageDigest all = MessageDigest.getInstance("SHA-1");
            for (int off = 0; off < data.length; off += block) {
                MessageDigest one = MessageDigest.getInstance("SHA-1");
                one.update(data, off, Math.min(block, data.length - off));
                all.update(one.digest());
            }
            result = new byte[21];
            result[0] = (byte) 0x96;
            System.arraycopy(all.digest(), 0, result, 1, 20);
        }
        return Base64.getUrlEncoder().encodeToString(result);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** java stubserver.qiniu.QiniuUploadServer <port> <storeDir> */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "qiniu-store");
        QiniuUploadServer server = new QiniuUploadServer(port, dir).start();
        System.out.println("qiniu upload stand-in on " + server.getHost() + ", files in " + dir.getAbsolutePath());
    }
}
