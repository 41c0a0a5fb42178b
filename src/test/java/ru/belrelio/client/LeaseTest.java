/*
 * Drives BalanceLease by calling its private tick directly, one timer step at a time, and checks
 * what each step posts to the stub server. While connected on the lease's server, a step sends a
 * renewal. After a disconnect, it sends a release only once the grace has passed. A release, or a
 * lease the server does not know, ends all further posts.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.getcapacitor.JSObject;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LeaseTest {
    /** One 30-second tick of the lease's background timer. */
    private static void tick() throws Exception {
        // tick is static, so it is invoked on null.
        Method tick = BalanceLease.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        tick.invoke(null);
    }

    @Test
    public void leaseIsRenewedWhileConnectedAndReleasedAfterTheGrace() throws Exception {
        StubServer server = new StubServer(14443);
        try {
            // The stub only knows leases listed here; the last test lists none, so its "gone" is
            // unknown.
            server.leases.add("t1");
            MainActivity activity = AppHost.start();
            // Timeout 0, since the connect resolves only after the consent below.
            AppHost.call(activity, "BelreLio", "connect", new JSObject().put("config", VpnTest.CONFIG)
                .put("serverId", "de-1").put("licenseKey", "K-1").put("deviceId", "d-1"), 0);
            AppHost.answer(activity, Activity.RESULT_OK, null);
            // Counting posts doubles as the wait for the connect: the confirmed event is sent only
            // after the engine starts.
            assertTrue(AppHost.await(() -> server.posted.size() == 1, 10));
            assertEquals("vpn_https_confirmed", server.posted.get(0).getString("event"));

            AppHost.call(activity, "BelreLio", "trackLease",
                new JSObject().put("token", "t1").put("serverId", "de-1"), 10);
            tick();
            // Index 1, because index 0 is the confirmed event.
            JSONObject renewal = server.posted.get(1);
            assertEquals("t1", renewal.getString("token"));
            assertFalse(renewal.getBoolean("release"));

            AppHost.call(activity, "BelreLio", "disconnect", new JSObject(), 10);
            assertTrue(AppHost.await(() -> !BelreLioService.getRuntimeStatus().connected, 10));
            tick();
            // Still two posts: the renewal and the confirmed event, with no release yet.
            assertEquals("nothing within the grace", 2, server.posted.size());
            // The 91 seconds move the device clock past the grace, so the next tick releases.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
            tick();
            assertTrue(server.posted.get(2).getBoolean("release"));
            assertFalse(server.leases.contains("t1"));
            tick();
            assertEquals("a release ends tracking", 3, server.posted.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void numericServerIdAndTokenAreKept() throws Exception {
        StubServer server = new StubServer(14443);
        try {
            server.leases.add("7");
            MainActivity activity = AppHost.start();
            // serverId is given as a number; the plugin reads it as text, so the status holds "7"
            // and matches the lease's server.
            AppHost.call(activity, "BelreLio", "connect",
                new JSObject().put("config", VpnTest.CONFIG).put("serverId", 7), 0);
            AppHost.answer(activity, Activity.RESULT_OK, null);
            assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
            AppHost.call(activity, "BelreLio", "trackLease", new JSObject().put("token", 7).put("serverId", 7), 10);
            tick();
            // Here the renewal is the first post, and its number token comes out as the text "7".
            assertEquals("7", server.posted.get(0).getString("token"));
            assertFalse("renewed while connected on server 7", server.posted.get(0).getBoolean("release"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnknownLeaseStopsBeingRenewed() throws Exception {
        StubServer server = new StubServer(14443);
        try {
            // Sets the status by reflection, so the lease sees a connection on de-1 with no engine
            // started.
            BelreLioService.RuntimeStatus connected = new BelreLioService.RuntimeStatus(true, false, "de-1");
            java.lang.reflect.Field status = BelreLioService.class.getDeclaredField("status");
            status.setAccessible(true);
            status.set(null, connected);
            BalanceLease.track("gone", "de-1");
            tick();
            tick();
            // Two ticks but one post, because the server's answer to the first one ends tracking.
            assertEquals("the 404 ends tracking", 1, server.posted.size());
        } finally {
            server.stop();
        }
    }
}
