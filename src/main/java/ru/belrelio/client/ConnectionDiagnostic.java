/*
 * Builds a connection diagnostic report and posts it to the diagnostics endpoint. prepare combines
 * a website check through the tunnel, app and OS versions, and the type of the network
 * AndroidNetworkMonitor reports as underlying. It also adds a carrier code on cellular and TCP
 * connect times to two fixed hosts over that network. send delivers any such JSON over the same
 * network and returns the parsed reply; both do blocking network I/O.
 */
package ru.belrelio.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

final class ConnectionDiagnostic {
    /**
     * Returns the connect time in milliseconds through a socket bound to the given network. It
     * returns -1 when there is no network, when the 2500 ms connect limit passes, or on any other
     * error.
     */
    private static int tcp(Network network, String host, int port) {
        if (network == null) return -1;
        long started = SystemClock.elapsedRealtime();
        try (Socket socket = network.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), 2500);
            return (int) (SystemClock.elapsedRealtime() - started);
        } catch (Exception ex) {
            return -1;
        }
    }

    static JSObject probeSites(BelreLioService.RuntimeStatus before) throws Exception {
        JSObject info = new JSObject();
        info.put("state", "inactive");
        // Without a live tunnel no probe runs, and the result only says inactive.
        if (!before.connected) return info;
        // The two site checks overlap, one on the common pool and one on this thread, so the total
        // wait is about the slower of the two.
        CompletableFuture<Long> google = CompletableFuture.supplyAsync(
            () -> TunnelProbe.diagnosticSite("www.gstatic.com")
        );
        long cloudflare = TunnelProbe.diagnosticSite("cp.cloudflare.com");
        long googleLatency = google.get();
        BelreLioService.RuntimeStatus after = BelreLioService.getRuntimeStatus();
        // Latencies count only if the tunnel stayed up on the same server during the probe. A
        // reconnect or a server switch marks the result changed and drops the numbers.
        if (after.connected && Objects.equals(before.serverId, after.serverId)) {
            info.put("state", "checked");
            info.put("google", googleLatency);
            info.put("cloudflare", cloudflare);
        } else {
            info.put("state", "changed");
        }
        return info;
    }

    static JSObject prepare(Context context) throws Exception {
        Network network = AndroidNetworkMonitor.findUnderlyingNetwork(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        JSObject info = new JSObject();
        info.put("websites", probeSites(BelreLioService.getRuntimeStatus()));
        info.put("platform", "android");
        info.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        info.put("os", String.valueOf(Build.VERSION.SDK_INT));
        String type = "unknown";
        // No network yields no capabilities and reads as offline. A network with none of the three
        // checked transports stays unknown.
        if (caps == null) {
            type = "offline";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = "cellular";
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
                // A negative id means there is no default data subscription, so the default
                // manager is kept.
                if (subscriptionId >= 0) {
                    manager = manager.createForSubscriptionId(subscriptionId);
                }
                String carrier = manager.getNetworkOperator();
                // Only a five- or six-digit operator code is reported; empty or other values are
                // left out.
                if (carrier != null && carrier.matches("[0-9]{5,6}")) {
                    info.put("carrierCode", carrier);
                }
            }
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            type = "ethernet";
        }
        info.put("network", type);
        info.put("entryTcpMs", tcp(network, Servers.host(Servers.MIRROR), 443));
        info.put("apiTcpMs", tcp(network, Servers.host(Servers.API), Servers.port(Servers.API)));
        return info;
    }

    static JSObject send(Context context, JSONObject diagnostic, boolean fix) throws Exception {
        Network network = AndroidNetworkMonitor.findUnderlyingNetwork(context);
        if (network == null) throw new IOException("offline");
        URL url = new URL("https://" + Servers.API + "/api/vpn/diagnostics" + (fix ? "/fix" : ""));
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(url);
        try {
            connection.setInstanceFollowRedirects(false);
            // The /fix variant uses 1-second timeouts, while the plain report allows 6.5 s to
            // connect and 8 s to read.
            connection.setConnectTimeout(!fix ? 6500 : 1000);
            connection.setReadTimeout(!fix ? 8000 : 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(diagnostic.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails the delivery, and the connection is still closed in
            // finally.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("delivery");
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter makes the whole body a single token; an empty body makes next()
                // throw instead of returning.
                return new JSObject(scanner.useDelimiter("\\A").next());
            }
        } finally { connection.disconnect(); }
    }
}
