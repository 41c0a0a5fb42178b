package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
        assertEquals("de-1", AppHost.call(activity, "BelreLio", "status", new JSObject(), 10)
            .resolved.getString("serverId"));
        AppHost.call(activity, "BelreLio", "disconnect", new JSObject(), 10);
        assertTrue(AppHost.await(() -> !BelreLioService.getRuntimeStatus().connected, 10));
        assertFalse(BelreLioService.getRuntimeStatus().connecting);
    }

    @Test
    public void callsWithoutTheirOptionsAreRejected() {
        MainActivity activity = AppHost.start();
        assertEquals("config is required", AppHost.call(activity, "BelreLio", "connect",
            new JSObject().put("serverId", "de-1"), 10).rejected);
    }
}
