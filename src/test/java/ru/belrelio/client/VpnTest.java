/*
 * Tests the BelreLio plugin's connect, status and disconnect and the service's events, with the
 * engine running CONFIG's loopback http inbound on 18080. The cases cover connect reaching
 * connected and disconnect going offline, and a connect without config being rejected. They also
 * cover traffic through the inbound surfacing as traffic events, with an alive report posted to
 * the StubServer, and a refused config giving one error and no retry. The last case checks
 * InitialConnectionRetry's delays.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.getcapacitor.JSObject;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /** A config the engine stand-in runs here: the device's tunnel is left out, a loopback inbound stands in. */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"http\",\"tag\":\"in\",\"listen\":\"127.0.0.1\","
        + "\"listen_port\":18080}],\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}],\"route\":{\"rules\":[]}}";

    @Test
    public void connectReachesConnectedAndDisconnectGoesOffline() {
        MainActivity activity = AppHost.start();
        AppHost.Answer connect = AppHost.call(activity, "BelreLio", "connect",
            new JSObject().put("config", CONFIG).put("serverId", "de-1"), 0);
        AppHost.answer(activity, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> connect.done, 10));
        // The plugin's answer and the service's connected flag are awaited separately, so both
        // must arrive within their 10 seconds.
        assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
        assertEquals("de-1", AppHost.call(activity, "BelreLio", "status", new JSObject(), 10)
            .resolved.getString("serverId"));
        AppHost.call(activity, "BelreLio", "disconnect", new JSObject(), 10);
        // After disconnect, connected must drop and connecting must not be left set.
        assertTrue(AppHost.await(() -> !BelreLioService.getRuntimeStatus().connected, 10));
        assertFalse(BelreLioService.getRuntimeStatus().connecting);
    }

    @Test
    public void callsWithoutTheirOptionsAreRejected() {
        MainActivity activity = AppHost.start();
        assertEquals("config is required", AppHost.call(activity, "BelreLio", "connect",
            new JSObject().put("serverId", "de-1"), 10).rejected);
    }

    @Test
    public void trafficThroughTheTunnelReachesThePageAsRatesAndReportsAlive() throws Exception {
        StubServer server = new StubServer(14443);
        try {
            MainActivity activity = AppHost.start();
            // CopyOnWriteArrayList lets the event callback add entries while the await lambdas
            // stream over the list, without a ConcurrentModificationException.
            List<JSObject> rates = new CopyOnWriteArrayList<>();
            // The page's consumer is kept and still called after recording, so the app sees every
            // event as before.
            BiConsumer<String, JSObject> page = BelreLioService.events;
            BelreLioService.events = (event, data) -> {
                if (event.equals("traffic")) rates.add(data);
                page.accept(event, data);
            };
            AppHost.call(activity, "BelreLio", "connect", new JSObject().put("config", CONFIG)
                .put("serverId", "de-1").put("licenseKey", "K-1").put("deviceId", "d-1"), 0);
            AppHost.answer(activity, Activity.RESULT_OK, null);
            assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
            HttpURLConnection site = (HttpURLConnection) new URL("https://127.0.0.1:14443/generate_204")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 18080)));
            assertEquals(204, site.getResponseCode());
            // Bytes counted on the way down must show up as a traffic event with download above 0
            // within 15 seconds.
            assertTrue(AppHost.await(() -> rates.stream().anyMatch(rate -> rate.optLong("download") > 0), 15));
            assertTrue(AppHost.await(() -> server.posted.stream()
                .anyMatch(body -> "vpn_connected_alive".equals(body.optString("event"))), 10));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedConfigIsNotRetried() {
        MainActivity activity = AppHost.start();
        List<String> errors = new CopyOnWriteArrayList<>();
        BiConsumer<String, JSObject> page = BelreLioService.events;
        BelreLioService.events = (event, data) -> {
            if (event.equals("error")) errors.add(data.getString("message"));
            page.accept(event, data);
        };
        AppHost.call(activity, "BelreLio", "connect",
            new JSObject().put("config", "{\"inbounds\":[]}").put("serverId", "de-1"), 0);
        AppHost.answer(activity, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> errors.size() == 1, 10));
        // Waits 7 seconds, past the 5-second first retry delay, before checking that no second
        // error arrived.
        AppHost.await(() -> errors.size() > 1, 7);
        assertEquals("no retry after five seconds", 1, errors.size());
        assertFalse(BelreLioService.getRuntimeStatus().connecting);
    }

    @Test
    public void failedConnectsAreRetriedAfterFiveThenTenSeconds() {
        // nextDelaySeconds(true) gives 5, then 10, then -1 once both retries are spent. After
        // reset, false gives -1 without using a retry, since the next true still gets 5.
        InitialConnectionRetry retry = new InitialConnectionRetry();
        assertEquals(5, retry.nextDelaySeconds(true));
        assertEquals(10, retry.nextDelaySeconds(true));
        assertEquals(-1, retry.nextDelaySeconds(true));
        retry.reset();
        assertEquals(-1, retry.nextDelaySeconds(false));
        assertEquals(5, retry.nextDelaySeconds(true));
    }
}
