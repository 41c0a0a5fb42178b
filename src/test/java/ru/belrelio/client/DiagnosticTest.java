/*
 * Checks the diagnostic before and after the tunnel comes up. With no VPN, websites is "inactive"
 * while network and the API connect time are still filled in. Once connected, websites is
 * "checked". The prepared result is then sent as it is, and again with fix set.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {
    @Test
    public void diagnosticIsPreparedOnTheUnderlyingNetworkAndSent() throws Exception {
        StubServer server = new StubServer(14443);
        try {
            MainActivity activity = AppHost.start();
            JSObject offline = AppHost.call(activity, "BelreLio", "prepareDiagnostic", new JSObject(), 20).resolved;
            assertEquals("inactive", offline.getJSObject("websites").getString("state"));
            assertEquals("wifi", offline.getString("network"));
            assertTrue("the API server's connect time", offline.getInt("apiTcpMs") >= 0);

            // The timeout is 0 because this call stays open until the VPN consent screen is
            // answered, so waiting here would only spend time.
            AppHost.call(activity, "BelreLio", "connect",
                new JSObject().put("config", VpnTest.CONFIG).put("serverId", "de-1"), 0);
            // Allowing consent makes vpnPermission start the service, but the service itself only
            // runs inside the following await.
            AppHost.answer(activity, Activity.RESULT_OK, null);
            assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
            JSObject online = AppHost.call(activity, "BelreLio", "prepareDiagnostic", new JSObject(), 30).resolved;
            assertEquals("checked", online.getJSObject("websites").getString("state"));

            AppHost.Answer sent = AppHost.call(activity, "BelreLio", "sendDiagnostic",
                new JSObject().put("diagnostic", online), 20);
            assertEquals("wifi", sent.resolved.getString("network"));
            AppHost.Answer fixed = AppHost.call(activity, "BelreLio", "sendDiagnostic",
                new JSObject().put("diagnostic", online).put("fix", true), 20);
            assertEquals("none", fixed.resolved.getString("fix"));
        } finally {
            server.stop();
        }
    }
}
