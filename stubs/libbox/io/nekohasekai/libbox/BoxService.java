// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
// It runs a config's loopback http inbounds only: a CONNECT is routed by the config's rules and
// selectors and passed as plain TCP to the chosen outbound's server and server_port (or, for a
// direct outbound, to the requested host), counting the bytes in each direction.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoxService implements InterfaceUpdateListener {
    static volatile BoxService running;

    final AtomicLong downlink = new AtomicLong();
    final AtomicLong uplink = new AtomicLong();
    private final JSONObject config;
    private final PlatformInterface platform;
    private final Map<String, JSONObject> outbounds = new ConcurrentHashMap<>();
    private final Map<String, String> selected = new ConcurrentHashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();

    BoxService(String content, PlatformInterface platform) throws JSONException {
        config = new JSONObject(content);
        this.platform = platform;
        JSONArray list = config.getJSONArray("outbounds");
        for (int index = 0; index < list.length(); index++) {
            JSONObject outbound = list.getJSONObject(index);
            String type = outbound.getString("type");
            outbounds.put(outbound.getString("tag"), outbound);
            if ("selector".equals(type)) {
                JSONArray members = outbound.getJSONArray("outbounds");
                selected.put(outbound.getString("tag"), outbound.optString("default", members.getString(0)));
            }
        }
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int index = 0; index < inbounds.length(); index++) {
            inbounds.getJSONObject(index).getString("type");
        }
    }

    public synchronized void start() throws Exception {
        if (running != null) throw new IllegalStateException("an instance is already running");
        platform.startDefaultInterfaceMonitor(this);
        try {
            JSONArray inbounds = config.getJSONArray("inbounds");
            for (int index = 0; index < inbounds.length(); index++) {
                JSONObject inbound = inbounds.getJSONObject(index);
                String type = inbound.getString("type");
                // A tun inbound only asks the platform to open the tunnel here, and nothing reads
                // or routes packets from it. sing-box instead carries the device's traffic through
                // its tun stack.
                if ("tun".equals(type)) platform.openTun();
                if (!"http".equals(type)) continue;
                InetAddress address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
                if (!address.isLoopbackAddress()) throw new IOException("only loopback http inbounds run here");
                ServerSocket server = new ServerSocket(inbound.getInt("listen_port"), 50, address);
                listeners.add(server);
                String tag = inbound.optString("tag");
                new Thread(() -> accept(server, tag), "libbox-" + tag).start();
            }
        } catch (Exception error) {
            close();
            throw error;
        }
        running = this;
    }

    public synchronized void close() {
        if (running == this) running = null;
        for (ServerSocket server : listeners) {
            try {
                server.close();
            } catch (IOException ignored) {}
        }
        listeners.clear();
        try {
            platform.closeDefaultInterfaceMonitor(this);
        } catch (Exception ignored) {}
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        // Outbounds here dial through the host's default route, so the interface is not used.
    }

    void select(String group, String tag) throws IOException {
        JSONObject selector = outbounds.get(group);
        if (selector == null || !"selector".equals(selector.optString("type"))
            || !contains(selector.optJSONArray("outbounds"), tag)) {
            throw new IOException("no outbound " + tag + " in selector " + group);
        }
        selected.put(group, tag);
    }

    private void accept(ServerSocket server, String inbound) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client, inbound)).start();
            } catch (IOException ignored) {}
        }
    }

    private void serve(Socket client, String inbound) {
        try (Socket local = client) {
            InputStream in = local.getInputStream();
            OutputStream out = local.getOutputStream();
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {}
            // Only CONNECT is proxied here and any other request gets 405, whereas sing-box's http
            // inbound also forwards plain HTTP proxy requests.
            if (request.length < 2 || !"CONNECT".equals(request[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = request[1].lastIndexOf(':');
            String host = request[1].substring(0, colon);
            int port = Integer.parseInt(request[1].substring(colon + 1));
            JSONObject outbound = outbound(route(inbound, host, port));
            if (outbound == null || "block".equals(outbound.optString("type"))) {
                out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            boolean direct = "direct".equals(outbound.optString("type"));
            try (Socket remote = new Socket()) {
                remote.connect(new InetSocketAddress(direct ? host : outbound.getString("server"),
                    direct ? port : outbound.getInt("server_port")), 10_000);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread up = new Thread(() -> pipe(in, remote, uplink));
                up.start();
                pipe(remote.getInputStream(), local, downlink);
                up.join();
            }
        } catch (Exception ignored) {}
    }

    private static void pipe(InputStream in, Socket target, AtomicLong counter) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = target.getOutputStream();
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                counter.addAndGet(count);
            }
            target.shutdownOutput();
        } catch (IOException ignored) {}
    }

    /** The outbound tag of the first matching rule, null when it rejects, else route.final. */
    private String route(String inbound, String host, int port) throws JSONException {
        JSONObject route = config.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int index = 0; rules != null && index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            // Only inbound, domain and port are tested here. Other rule fields, such as
            // domain_suffix or ip_cidr, are ignored, so such a rule matches every connection.
            // sing-box evaluates those fields.
            if (rule.has("inbound") && !matches(rule.get("inbound"), inbound)
                || rule.has("domain") && !matches(rule.get("domain"), host)
                || rule.has("port") && !matches(rule.get("port"), String.valueOf(port))) {
                continue;
            }
            if ("reject".equals(rule.optString("action"))) return null;
            if (rule.has("outbound")) return rule.getString("outbound");
        }
        if (route != null && route.has("final")) return route.getString("final");
        return config.getJSONArray("outbounds").getJSONObject(0).getString("tag");
    }

    private JSONObject outbound(String tag) {
        JSONObject outbound = tag == null ? null : outbounds.get(tag);
        while (outbound != null && "selector".equals(outbound.optString("type"))) {
            outbound = outbounds.get(selected.get(outbound.optString("tag")));
        }
        return outbound;
    }

    private static boolean matches(Object value, String actual) {
        return value instanceof JSONArray ? contains((JSONArray) value, actual) : String.valueOf(value).equals(actual);
    }

    private static boolean contains(JSONArray values, String actual) {
        for (int index = 0; values != null && index < values.length(); index++) {
            if (String.valueOf(values.opt(index)).equals(actual)) return true;
        }
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = in.read()) != '\n'; ) {
            if (next == -1) throw new IOException("closed");
            if (next != '\r') line.write(next);
        }
        return line.toString("US-ASCII");
    }
}
