/*
 * Reports two licence events, a confirmation and an alive ping, to the licence check endpoint.
 * Both public methods drop calls that lack a key or device id, stamp the wall-clock time at the
 * call, and hand the POST to one shared single-thread scheduler. Requests and retries therefore
 * run one at a time, off the caller's thread.
 */
package ru.belrelio.client;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ConnectionActivity {
    private static final ScheduledExecutorService sender =
        Executors.newSingleThreadScheduledExecutor();

    static void confirmed(String licenseKey, String deviceId) {
        if (licenseKey == null || licenseKey.isEmpty() || deviceId == null) return;
        // The time is taken before queueing, so every retry of this event reports the same moment.
        long observedAt = System.currentTimeMillis();
        sender.execute(() -> send(licenseKey, deviceId, observedAt, 0, "vpn_https_confirmed"));
    }

    static void alive(String licenseKey, String deviceId) {
        if (licenseKey == null || licenseKey.isEmpty() || deviceId == null) return;
        long observedAt = System.currentTimeMillis();
        sender.execute(() -> send(licenseKey, deviceId, observedAt, 0, "vpn_connected_alive"));
    }

    private static void send(
        String licenseKey, String deviceId, long observedAt, int attempt, String event
    ) {
        HttpURLConnection r = null;
        try {
            r = (HttpURLConnection) new URL("https://" + Servers.API + "/api/licenses/check")
                .openConnection();
            r.setInstanceFollowRedirects(false);
            r.setConnectTimeout(8000);
            r.setReadTimeout(8000);
            r.setRequestMethod("POST");
            r.setDoOutput(true);
            r.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject()
                .put("event", event)
                .put("licenseKey", licenseKey)
                .put("deviceId", deviceId)
                .put("observedAt", observedAt)
                .put("deviceName", Build.MODEL)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = r.getOutputStream()) {
                output.write(body);
            }
            int code = r.getResponseCode();
            // 200 and 403 both end the attempt as delivered. Any other code, including an
            // unfollowed redirect, and any exception fall through to the retry logic below.
            if (code == 200 || code == 403) return;
        } catch (Exception ex) {
            // Falls through to the retry below.
        } finally {
            if (r != null) {
                r.disconnect();
            }
        }
        // Only the confirmation is retried, at most twice: a failed first send is repeated after 5
        // s, a failed second send after 30 s, and a third failure is dropped. Alive pings are
        // never retried.
        if (event.equals("vpn_https_confirmed") && attempt < 2) {
            sender.schedule(
                () -> send(licenseKey, deviceId, observedAt, attempt + 1, event),
                attempt == 0 ? 5 : 30,
                TimeUnit.SECONDS
            );
        }
    }
}
