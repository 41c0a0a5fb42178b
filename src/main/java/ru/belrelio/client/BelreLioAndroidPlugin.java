/*
 * Capacitor plugin named BelreLio: the page's way to the VPN service, the widget request, the
 * country race, the server lease, the connection diagnostic and the app update. Blocking work runs
 * on a background pool; every call that lacks a required option is rejected with a message that
 * names it. Server ids and the lease token are read as text, so a number given for one is kept.
 * The service's status and traffic events reach the page as plugin events.
 */
package ru.belrelio.client;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "BelreLio")
public class BelreLioAndroidPlugin extends Plugin {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /** A task that may throw; its message is what the page sees on failure. */
    private interface Task {
        JSObject run() throws Exception;
    }

    @Override
    public void load() {
        BelreLioService.events = this::notifyListeners;
    }

    private static boolean missing(PluginCall call, String... names) {
        for (String name : names) {
            if (!call.getData().has(name) || call.getData().isNull(name)) {
                call.reject(name + " is required");
                return true;
            }
        }
        return false;
    }

    private static void inBackground(PluginCall call, Task task) {
        background.execute(() -> {
            try {
                JSObject result = task.run();
                if (result == null) call.resolve(); else call.resolve(result);
            } catch (Exception error) {
                call.reject(String.valueOf(error.getMessage()), error);
            }
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (missing(call, "config", "serverId")) return;
        Intent permission = VpnService.prepare(getContext());
        // The system asks the user once to allow the VPN; the connect goes on when they do.
        if (permission != null) {
            startActivityForResult(call, permission, "vpnPermission");
            return;
        }
        start(call);
    }

    @ActivityCallback
    private void vpnPermission(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("VPN permission denied");
            return;
        }
        start(call);
    }

    private void start(PluginCall call) {
        Object config = call.getData().opt("config");
        BelreLioService.connect(getContext(), config.toString(), call.getData().getString("serverId"),
            call.getString("licenseKey"), call.getString("deviceId"));
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        BelreLioService.disconnect(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(BelreLioService.getRuntimeStatus().toJson());
    }

    @PluginMethod
    public void consumeWidgetRequest(PluginCall call) {
        call.resolve(new JSObject().put("requested", WidgetConnectActivity.consume()));
    }

    @PluginMethod
    public void returnFromWidget(PluginCall call) {
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            activity.returnFromWidget(WidgetConnectActivity.session.get());
            call.resolve();
        });
    }

    /** Adds the candidates to the config; the page then connects with the config it gets back. */
    @PluginMethod
    public void prepareRace(PluginCall call) {
        if (missing(call, "config", "profiles", "country", "candidates")) return;
        inBackground(call, () -> {
            JSONObject config = call.getObject("config");
            JSONArray tested = CountryRace.configure(config, call.getArray("profiles"),
                call.getObject("country"), call.getArray("candidates"));
            return new JSObject().put("config", config).put("tested", tested);
        });
    }

    /** Races the candidates of the running config and switches its proxy to the winner. */
    @PluginMethod
    public void race(PluginCall call) {
        if (missing(call, "tested", "expected")) return;
        inBackground(call, () -> {
            JSONObject found = CountryRace.first(call.getArray("tested"), call.getString("expected"));
            CountryRace.select(found);
            return JSObject.fromJSONObject(found);
        });
    }

    @PluginMethod
    public void trackLease(PluginCall call) {
        if (missing(call, "token", "serverId")) return;
        BalanceLease.track(call.getData().getString("token"), call.getData().getString("serverId"));
        call.resolve();
    }

    @PluginMethod
    public void prepareDiagnostic(PluginCall call) {
        inBackground(call, () -> ConnectionDiagnostic.prepare(getContext()));
    }

    @PluginMethod
    public void sendDiagnostic(PluginCall call) {
        if (missing(call, "diagnostic")) return;
        inBackground(call, () -> ConnectionDiagnostic.send(getContext(), call.getObject("diagnostic"),
            call.getBoolean("fix", false)));
    }

    @PluginMethod
    public void updateStatus(PluginCall call) {
        call.resolve(AppUpdater.status());
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        inBackground(call, () -> {
            AppUpdater.install(getContext());
            return null;
        });
    }
}
