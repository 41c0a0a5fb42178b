/*
 * Stand-in for the API server, its update mirror and the probe sites, on this machine over HTTPS
 * with the stub certificate of stubs/server (the app's update asset holds its certificate):
 * /api/licenses/check always refuses (403); /api/vpn/lease renews a known token, answers 404 to
 * an unknown one and accepts a release; /api/vpn/diagnostics[/fix] answer JSON computed from the
 * report; /downloads/latest.json describes the APK it is given, served with Range support, and a
 * .delta patch in UpdateDelta's format made from the APK and a given base; /generate_204 and
 * /cdn-cgi/trace answer as the probe sites do. Run: StubServer <port> [<apk> <version> [<base>
 * <baseVersion>]], with -Dleases=t1,t2 for the lease tokens that the API server has issued.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    public final Set<String> leases = ConcurrentHashMap.newKeySet();
    /** Every request body posted to the lease and licence endpoints, in order. */
    public final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    /** The country that /cdn-cgi/trace reports. */
    public volatile String exitCountry = "DE";
    /** Replaces latest.json when set. */
    public volatile String manifest;
    /** When set, the APK body stops after this many bytes, as a broken transfer does. */
    public volatile long cutAfter = -1;
    private final HttpsServer server;
    private final String address;
    private volatile byte[] apk;
    private volatile String version;
    private volatile byte[] base;
    /** The delta from base to apk, made once when they are published. */
    private volatile byte[] patch;
    private volatile String baseVersion;

    public StubServer(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/stub.p12")) {
            store.load(in, "belrelio".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "belrelio".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        address = "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The files that the update endpoints describe and serve; base may be null. */
    public void publish(File apkFile, String apkVersion, File baseFile, String baseFileVersion) throws IOException {
        apk = Files.readAllBytes(apkFile.toPath());
        version = apkVersion;
        base = baseFile == null ? null : Files.readAllBytes(baseFile.toPath());
        baseVersion = baseFileVersion;
        patch = base == null ? null : delta(base, apk);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange e = exchange) {
            String path = e.getRequestURI().getPath();
            String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("stub " + address + ": " + e.getRequestMethod() + " " + path + " " + body);
            String apkPath = "/downloads/BelreLio-Android-" + version + ".apk";
            if (path.equals("/api/licenses/check")) {
                posted.add(new JSONObject(body));
                send(e, 403, "{\"error\":\"licence refused\"}");
            } else if (path.equals("/api/vpn/lease")) {
                JSONObject request = new JSONObject(body);
                posted.add(request);
                String token = request.getString("token");
                if (!leases.contains(token)) {
                    send(e, 404, "{\"error\":\"unknown lease\"}");
                } else if (request.optBoolean("release")) {
                    leases.remove(token);
                    send(e, 200, "{\"released\":true}");
                } else {
                    send(e, 200, "{\"renewed\":true}");
                }
            } else if (path.startsWith("/api/vpn/diagnostics")) {
                JSONObject report = new JSONObject(body);
                JSONObject sites = report.optJSONObject("websites");
                String state = sites == null ? "missing" : sites.optString("state");
                JSONObject reply = new JSONObject()
                    .put("received", true)
                    .put("network", report.optString("network"))
                    .put("websites", state);
                if (path.endsWith("/fix")) reply.put("fix", "checked".equals(state) ? "none" : "reconnect");
                send(e, 200, reply.toString());
            } else if (path.equals("/generate_204")) {
                e.sendResponseHeaders(204, -1);
            } else if (path.equals("/cdn-cgi/trace")) {
                send(e, 200, "fl=1\nip=127.0.0.1\nloc=" + exitCountry + "\n");
            } else if (path.equals("/downloads/latest.json") && (manifest != null || apk != null)) {
                send(e, 200, manifest != null ? manifest : latest().toString());
            } else if (apk != null && path.equals(apkPath)) {
                range(e, apk);
            } else if (apk != null && base != null && path.equals(apkPath + ".from-" + baseVersion + ".delta")) {
                e.sendResponseHeaders(200, patch.length);
                e.getResponseBody().write(patch);
            } else {
                send(e, 404, "{}");
            }
        } catch (Exception error) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private JSONObject latest() throws Exception {
        JSONObject android = new JSONObject()
            .put("version", version)
            .put("sha256", sha256(apk))
            .put("url", "https://" + System.getProperty("belrelio.servers", address).split(",")[0]
                + "/downloads/BelreLio-Android-" + version + ".apk");
        if (base != null) {
            android.put("delta", new JSONObject()
                .put("version", baseVersion)
                .put("size", patch.length)
                .put("sha256", sha256(patch))
                .put("baseSize", base.length)
                .put("baseSha256", sha256(base)));
        }
        return new JSONObject().put("platforms", new JSONObject().put("android", android));
    }

    /** Answers "bytes=N-" with 206 and the rest of the file, anything else with the whole file. */
    private void range(HttpExchange e, byte[] file) throws IOException {
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(e.getRequestHeaders().getFirst("Range")));
        int from = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        if (from > 0) {
            e.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        e.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
        OutputStream out = e.getResponseBody();
        long cut = cutAfter;
        int end = cut >= 0 ? (int) Math.min(file.length, from + cut) : file.length;
        out.write(file, from, end - from);
        if (end < file.length) throw new IOException("transfer cut");
    }

    /**
     * Patch of 4 KiB blocks: a block equal to the base's block at the same offset is copied from
     * the base, any other block goes inline.
     */
    static byte[] delta(byte[] base, byte[] target) throws IOException {
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ops);
        int count = 0;
        for (int offset = 0; offset < target.length; offset += 4096, count++) {
            int length = Math.min(4096, target.length - offset);
            boolean same = offset + length <= base.length && Arrays.equals(
                base, offset, offset + length, target, offset, offset + length);
            out.writeInt(same ? offset : -1);
            out.writeInt(length);
            if (!same) out.write(target, offset, length);
        }
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(patch);
        header.writeInt(0x4D565531);
        header.writeInt(target.length);
        header.writeInt(count);
        ops.writeTo(patch);
        return patch.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void send(HttpExchange e, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        e.sendResponseHeaders(code, bytes.length);
        e.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Integer.parseInt(args[0]));
        for (String token : System.getProperty("leases", "").split(",")) {
            if (!token.isEmpty()) stub.leases.add(token);
        }
        if (args.length >= 3) {
            stub.publish(new File(args[1]), args[2], args.length >= 5 ? new File(args[3]) : null,
                args.length >= 5 ? args[4] : null);
        }
        System.out.println("stub server on https://" + stub.address);
    }
}
