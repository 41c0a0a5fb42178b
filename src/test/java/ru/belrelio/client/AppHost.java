/*
 * The host's part in tests and in Start: brings MainActivity up as the launcher does, makes a
 * plugin call as the page would and waits for its answer, and runs the services that the app
 * started, as the system would.
 */
package ru.belrelio.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

final class AppHost {
    /** The device's per-network connections, which the host lacks: here they take this machine's route. */
    @Implements(Network.class)
    public static class DeviceNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    /** What a call resolved with, or the message it was rejected with. */
    static final class Answer extends MessageHandler {
        volatile JSObject resolved;
        volatile String rejected;
        volatile boolean done;

        Answer(MainActivity activity) {
            super(activity.getBridge(), activity.getBridge().getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                if (error != null) {
                    rejected = new JSObject(error.toString()).optString("message");
                } else {
                    resolved = new JSObject(success == null ? "{}" : success.toString());
                }
            } catch (org.json.JSONException bad) {
                rejected = bad.toString();
            }
            done = true;
        }
    }

    static MainActivity start() {
        // FileProvider keeps the first test's data dir in a static cache; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The device's system WebView, which the bridge checks before it loads the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The device's validated Wi-Fi network, on this machine's loopback interface.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(ConnectivityManager.class);
        Network wifi = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(connectivity).setLinkProperties(wifi, link);
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    static Answer call(MainActivity activity, String plugin, String method, JSObject options, int seconds) {
        Answer answer = new Answer(activity);
        activity.getBridge().callPluginMethod(plugin, method,
            new PluginCall(answer, plugin, "1", method, options));
        await(() -> answer.done, seconds);
        return answer;
    }

    /** Answers the screen that the app opened for a result, as the user would. */
    static void answer(MainActivity activity, int resultCode, Intent data) {
        // Plugin methods run on the bridge's own thread, so the screen may open a moment later.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        await(() -> (opened[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 10);
        shadowOf(activity).receiveResult(opened[0].intent, resultCode, data);
    }

    /** Creates and starts each service the app asked for since the last call. */
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(BelreLioService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper and started services until the condition holds or time is up. */
    static boolean await(BooleanSupplier condition, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            try {
                Thread.sleep(20);
                // The device's clock runs on while the app waits.
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            } catch (InterruptedException error) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
