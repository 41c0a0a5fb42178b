/*
 * Reachability checks of the probe sites' generate_204 pages. check fetches one through a given
 * proxy and throws unless it answers 204; diagnosticSite times a fetch of a site through the
 * default route, which is the tunnel while the VPN runs, and gives -1 on any failure.
 */
package ru.belrelio.client;

import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

final class TunnelProbe {
    static void check(URL url, Proxy proxy, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        try {
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Connection", "close");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_NO_CONTENT) throw new IOException("HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }

    static long diagnosticSite(String host) {
        long started = SystemClock.elapsedRealtime();
        try {
            check(new URL("https://" + host + "/generate_204"), Proxy.NO_PROXY, 5000);
            return SystemClock.elapsedRealtime() - started;
        } catch (IOException error) {
            return -1;
        }
    }
}
