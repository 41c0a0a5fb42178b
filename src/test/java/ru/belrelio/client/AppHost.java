/*
 * The host's part in tests and in Start: brings MainActivity up as the launcher does, makes a
 * plugin call as the page would and waits for its answer, runs the services that the app
 * started, as the system would, and does the user's part on the screens that the app opens.
 */
package ru.belrelio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.File;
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
import org.robolectric.shadows.ShadowVpnService;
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

    /** The device's storage: a document provider over this machine's files, a file's path its document id. */
    public static class Storage extends ContentProvider {
        /** Serves the storage and gives the tree uri that the folder picker returns for the folder. */
        static Uri tree(File folder) {
            Robolectric.buildContentProvider(Storage.class).create("storage");
            return DocumentsContract.buildTreeDocumentUri("storage", folder.getAbsolutePath());
        }

        /** A children uri lists the document's folder, a document uri the document itself. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File document = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor rows = new MatrixCursor(projection);
            for (File file : uri.getPath().endsWith("/children") ? document.listFiles() : new File[] {document}) {
                String type = file.isDirectory() ? Document.MIME_TYPE_DIR
                    : URLConnection.guessContentTypeFromName(file.getName());
                rows.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, type == null ? "application/octet-stream" : type);
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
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
        // As in a new process, no service runs on from an earlier test.
        if (BelreLioService.getRuntimeStatus().connected || BelreLioService.getRuntimeStatus().connecting) {
            BelreLioService.disconnect(RuntimeEnvironment.getApplication());
            await(() -> !BelreLioService.getRuntimeStatus().connected
                && !BelreLioService.getRuntimeStatus().connecting, 10);
        }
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

    /**
     * Does on the next screen that the app opened what the user does there, and says so: allows the
     * VPN (the system asks no more after that), turns on installs from this app, picks the folder in
     * the storage (cancels without one), and follows a widget tap to MainActivity.
     */
    static void user(MainActivity activity, File folder) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) return;
        String opened = started.getComponent() == null ? "" : started.getComponent().getClassName();
        if (started.filterEquals(VpnService.prepare(activity))) {
            System.out.println("screen: VPN consent, allowed");
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.getAction())) {
            System.out.println("screen: folder picker, " + (folder == null ? "cancelled" : "picked " + folder));
            shadowOf(activity).receiveResult(started, folder == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                folder == null ? null : new Intent().setData(Storage.tree(folder)));
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
            System.out.println("screen: install unknown apps, turned on for this app");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (opened.equals(WidgetConnectActivity.class.getName())) {
            System.out.println("screen: " + started);
            Robolectric.buildActivity(WidgetConnectActivity.class, started).setup();
        } else if (opened.equals(MainActivity.class.getName())) {
            System.out.println("screen: MainActivity brought forward");
            activity.onResume();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page: " + shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        } else {
            System.out.println("screen: " + started);
        }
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
