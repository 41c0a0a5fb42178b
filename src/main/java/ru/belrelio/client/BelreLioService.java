/*
 * The VPN service that runs the sing-box engine on a config for one server. connect and
 * disconnect start it with the config or with STOP; each start command stops any running engine
 * and starts the new one on a single worker thread, so commands run in order. RuntimeStatus is
 * replaced as a whole on every change, and every change refreshes the widget and is sent to the
 * page as a "status" event, as the traffic monitor's rates are sent as "traffic". A failed first
 * connect is retried after the delays of InitialConnectionRetry; a config the engine refuses is
 * not retried.
 */
package ru.belrelio.client;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.getcapacitor.JSObject;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.PlatformInterface;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONException;

public class BelreLioService extends VpnService implements PlatformInterface {
    static final class RuntimeStatus {
        final boolean connected;
        final boolean connecting;
        final String serverId;

        RuntimeStatus(boolean connected, boolean connecting, String serverId) {
            this.connected = connected;
            this.connecting = connecting;
            this.serverId = serverId;
        }

        JSObject toJson() {
            return new JSObject().put("connected", connected).put("connecting", connecting)
                .put("serverId", serverId);
        }
    }

    private static final String STOP = "ru.belrelio.client.STOP";
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final InitialConnectionRetry retry = new InitialConnectionRetry();
    private static volatile RuntimeStatus status = new RuntimeStatus(false, false, null);
    /** Set by the plugin: receives each event name and its data for the page. */
    static volatile BiConsumer<String, JSObject> events;

    private static BoxService box;
    private static AndroidNetworkMonitor monitor;
    private static VpnTrafficMonitor traffic;
    private static ParcelFileDescriptor tun;
    /** Bumped by every command, so a pending retry of an older connect is dropped. */
    private static int generation;

    static RuntimeStatus getRuntimeStatus() {
        return status;
    }

    static void connect(Context context, String config, String serverId, String licenseKey, String deviceId) {
        context.startService(new Intent(context, BelreLioService.class)
            .putExtra("config", config)
            .putExtra("serverId", serverId)
            .putExtra("licenseKey", licenseKey)
            .putExtra("deviceId", deviceId));
    }

    static void disconnect(Context context) {
        context.startService(new Intent(context, BelreLioService.class).setAction(STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || STOP.equals(intent.getAction())) {
            worker.execute(() -> {
                generation++;
                stopEngine();
                setStatus(new RuntimeStatus(false, false, null));
                stopSelf();
            });
            return START_NOT_STICKY;
        }
        String config = intent.getStringExtra("config");
        String serverId = intent.getStringExtra("serverId");
        String licenseKey = intent.getStringExtra("licenseKey");
        String deviceId = intent.getStringExtra("deviceId");
        worker.execute(() -> {
            int current = ++generation;
            retry.reset();
            stopEngine();
            start(current, config, serverId, licenseKey, deviceId);
        });
        return START_NOT_STICKY;
    }

    private void start(int current, String config, String serverId, String licenseKey, String deviceId) {
        if (current != generation) return;
        setStatus(new RuntimeStatus(false, true, serverId));
        try {
            monitor = new AndroidNetworkMonitor(this);
            monitor.requireNetwork();
            box = Libbox.newService(config, this);
            box.start();
            traffic = new VpnTrafficMonitor(new BiConsumer<Long, Long>() {
                private boolean alive;

                @Override
                public void accept(Long down, Long up) {
                    emit("traffic", new JSObject().put("download", down).put("upload", up));
                    // The first rate with downloaded bytes shows the tunnel carries traffic.
                    if (!alive && down > 0) {
                        alive = true;
                        ConnectionActivity.alive(licenseKey, deviceId);
                    }
                }
            });
            traffic.start();
            setStatus(new RuntimeStatus(true, false, serverId));
            ConnectionActivity.confirmed(licenseKey, deviceId);
        } catch (Exception error) {
            stopEngine();
            int delay = retry.nextDelaySeconds(!(error instanceof JSONException));
            setStatus(new RuntimeStatus(false, delay >= 0, delay >= 0 ? serverId : null));
            emit("error", new JSObject().put("message", String.valueOf(error.getMessage())));
            if (delay >= 0) {
                worker.schedule(() -> start(current, config, serverId, licenseKey, deviceId),
                    delay, TimeUnit.SECONDS);
            } else {
                stopSelf();
            }
        }
    }

    private static void stopEngine() {
        if (traffic != null) traffic.close();
        if (box != null) box.close();
        if (monitor != null) monitor.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {}
        }
        traffic = null;
        box = null;
        monitor = null;
        tun = null;
    }

    private void setStatus(RuntimeStatus next) {
        status = next;
        VpnWidget.refresh(this);
        emit("status", next.toJson());
    }

    private static void emit(String event, JSObject data) {
        BiConsumer<String, JSObject> target = events;
        if (target != null) target.accept(event, data);
    }

    @Override
    public int openTun() throws Exception {
        ParcelFileDescriptor descriptor = new Builder()
            .setSession("BelreLio")
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("172.19.0.2")
            .addDisallowedApplication(getPackageName())
            .establish();
        if (descriptor == null) throw new IOException("VPN permission is missing");
        tun = descriptor;
        return descriptor.getFd();
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        monitor.setListener(listener);
        monitor.start();
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (monitor != null) monitor.setListener(null);
    }

    @Override
    public void onRevoke() {
        disconnect(this);
    }
}
