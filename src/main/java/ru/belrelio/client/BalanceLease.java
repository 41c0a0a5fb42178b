/*
 * Keeps a server lease alive for the most recently tracked token while the VPN service runs on the
 * tracked server, and releases it once that stops. track stores the token and server and restarts
 * the age clock. A background tick every 30 seconds reads all three under the class lock, then
 * posts to the lease endpoint without holding the lock.
 */
package ru.belrelio.client;

import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class BalanceLease {
    private static String serverId;
    private static long started;
    private static String token;

    static {
        // Runs for the life of the process, first 30 seconds after class load. With a fixed delay,
        // a slow request pushes the next tick back instead of overlapping it.
        Executors.newSingleThreadScheduledExecutor()
            .scheduleWithFixedDelay(BalanceLease::tick, 30, 30, TimeUnit.SECONDS);
    }

    static synchronized void track(String newToken, String newServerId) {
        token = newToken;
        serverId = newServerId;
        started = SystemClock.elapsedRealtime();
    }

    private static void tick() {
        String currentToken;
        String targetServerId;
        long age;
        synchronized (BalanceLease.class) {
            currentToken = token;
            targetServerId = serverId;
            age = SystemClock.elapsedRealtime() - started;
        }
        if (currentToken == null) return;
        BelreLioService.RuntimeStatus runtime = BelreLioService.getRuntimeStatus();
        boolean active = targetServerId.equals(runtime.serverId) && (runtime.connected || runtime.connecting);
        // Grace period for a connection still starting: if tracking began at 0 s and the service
        // is still idle at the 30 s and 60 s ticks, nothing is sent; the first idle tick past 90 s
        // posts a release.
        if (!active && age < 90000) return;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://" + Servers.API + "/api/vpn/lease").openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject()
                .put("token", currentToken)
                .put("release", !active)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int responseCode = connection.getResponseCode();
            if (!active || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                synchronized (BalanceLease.class) {
                    // The token is cleared only if track has not installed a new one meanwhile. A
                    // release or a 404 ends tracking, while any other response to an active
                    // renewal keeps it.
                    if (currentToken.equals(token)) token = null;
                }
            }
        } catch (Exception ex) {
            // The token is kept, so the lease is sent again on the next tick.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
