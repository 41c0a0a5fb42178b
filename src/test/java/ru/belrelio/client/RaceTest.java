/*
 * Drives a country race through the BelreLio plugin against a StubServer on port 14443. First
 * prepareRace filters the candidate routes. Then connect brings up the engine with the prepared
 * config, and race switches the proxy to a route whose exit country matches the expected one.
 * Reachability is probed with an HTTPS request through the loopback http inbound on 18080 that
 * VpnTest.CONFIG defines. That request must fail before a route wins and pass after.
 */
package ru.belrelio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.getcapacitor.JSObject;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {
    /**
     * Each profile's only outbound is a vless entry aimed at the StubServer, so whichever profile
     * wins, traffic lands on the same local port.
     */
    private static JSONObject profile(String id, String country) throws Exception {
        return new JSONObject().put("id", id).put("country", country).put("config", new JSONObject()
            .put("outbounds", new JSONArray().put(new JSONObject().put("type", "vless")
                .put("server", "127.0.0.1").put("server_port", 14443))));
    }

    /**
     * Gives the HTTP status of the trace request sent through the inbound, or -1 when the
     * connection fails; the test reads -1 as the proxy blocking.
     */
    private static int trace() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.cloudflare.com/cdn-cgi/trace")
            .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 18080)));
        try {
            return connection.getResponseCode();
        } catch (java.io.IOException refused) {
            return -1;
        }
    }

    @Test
    public void raceConfiguresTheCountrysRoutesAndSwitchesTheProxyToTheWinner() throws Exception {
        StubServer server = new StubServer(14443);
        try {
            MainActivity activity = AppHost.start();
            // Of the three candidates, nl-1 is from the wrong country and the first de-1 has an
            // unknown entry, so only the last de-1 survives and tested has length 1.
            JSObject prepared = AppHost.call(activity, "BelreLio", "prepareRace", new JSObject()
                .put("config", new JSONObject(VpnTest.CONFIG))
                .put("profiles", new JSONArray().put(profile("de-1", "DE")).put(profile("nl-1", "NL")))
                .put("country", new JSONObject().put("country", "DE"))
                .put("candidates", new JSONArray()
                    .put(new JSONObject().put("id", "nl-1").put("entry", "direct"))
                    .put(new JSONObject().put("id", "de-1").put("entry", "unknown"))
                    .put(new JSONObject().put("id", "de-1").put("entry", "direct"))), 10).resolved;
            JSONArray tested = prepared.getJSONArray("tested");
            assertEquals("only the country's candidate with a known entry", 1, tested.length());
            AppHost.call(activity, "BelreLio", "connect", new JSObject()
                .put("config", prepared.getJSONObject("config")).put("serverId", "de-1"), 0);
            // Answers the screen that connect opens with RESULT_OK so the connect can go on; the
            // call itself is not waited on.
            AppHost.answer(activity, Activity.RESULT_OK, null);
            assertTrue(AppHost.await(() -> BelreLioService.getRuntimeStatus().connected, 10));
            assertEquals("the proxy blocks until a route wins", -1, trace());

            // Expecting NL while the only tested route exits in DE must reject, with the seen exit
            // code in brackets after CountryRace.ERROR.
            AppHost.Answer wrongCountry = AppHost.call(activity, "BelreLio", "race",
                new JSObject().put("tested", tested).put("expected", "NL"), 30);
            assertEquals(CountryRace.ERROR + " [EXIT:DE]", wrongCountry.rejected);
            // The same tested list with the matching country resolves with exitCode DE, and only
            // after this does the trace get 200.
            AppHost.Answer won = AppHost.call(activity, "BelreLio", "race",
                new JSObject().put("tested", tested).put("expected", "DE"), 30);
            assertEquals("DE", won.resolved.getString("exitCode"));
            assertEquals(200, trace());
        } finally {
            // Stopping the server in finally frees port 14443 for the next test even when an
            // assertion fails.
            server.stop();
        }
    }
}
