/*
 * Turns the cumulative traffic totals in the libbox status stream into per-second rates. start
 * builds a command client subscribed to status updates every two seconds and connects it. Each
 * writeStatus call compares the new downlink and uplink totals and the elapsed realtime with the
 * previous sample, then passes both rates to the consumer. close sets a flag so later status
 * messages are dropped, then disconnects; every other handler callback does nothing.
 */
package ru.belrelio.client;

import android.os.SystemClock;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.DnsQuery;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Reports aggregated sing-box download/upload rates in bytes per second. */
final class VpnTrafficMonitor implements CommandClientHandler {

    /**
     * Receives (download, upload) in bytes per second.
     */
    private final BiConsumer<Long, Long> consumer;

    private CommandClient client;
    /**
     * Volatile so that a close on another thread is seen by writeStatus.
     */
    private volatile boolean closed;
    /**
     * Zero means no sample has been taken yet.
     */
    private long previousTime;
    private long previousDown;
    private long previousUp;

    VpnTrafficMonitor(BiConsumer<Long, Long> consumer) {
        this.consumer = consumer;
    }

    void start() throws Exception {
        CommandClientOptions options = new CommandClientOptions();
        // status command
        options.addCommand(1);
        // The interval is given in nanoseconds.
        options.setStatusInterval(TimeUnit.SECONDS.toNanos(2));
        client = Libbox.newCommandClient(this, options);
        client.connect();
    }

    void close() {
        closed = true;
        if (client != null) {
            try {
                client.disconnect();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void writeStatus(StatusMessage status) {
        if (closed || !status.getTrafficAvailable()) return;
        long now = SystemClock.elapsedRealtime();
        long down = status.getDownlinkTotal();
        long up = status.getUplinkTotal();
        // The first sample only seeds the baseline; requiring now > previousTime prevents division
        // by zero.
        if (previousTime > 0 && now > previousTime) {
            // Example: totals up by 3000 bytes over 2000 ms give 3000 * 1000 / 2000 = 1500 B/s;
            // totals that fall are clamped to 0.
            consumer.accept(Math.max(0, down - previousDown) * 1000 / (now - previousTime),
                    Math.max(0, up - previousUp) * 1000 / (now - previousTime));
        }
        previousTime = now;
        previousDown = down;
        previousUp = up;
    }

    @Override public void clearLogs() {}
    @Override public void connected() {}
    @Override public void disconnected(String ignored) {}
    @Override public void initializeClashMode(StringIterator ignored, String current) {}
    @Override public void setDefaultLogLevel(int ignored) {}
    @Override public void updateClashMode(String ignored) {}
    @Override public void writeConnectionEvents(ConnectionEvents ignored) {}
    @Override public void writeGroups(OutboundGroupIterator ignored) {}
    @Override public void writeLogs(LogIterator ignored) {}
    @Override public void writeDNSQuery(DnsQuery ignored) {}
    @Override public void writeOutbounds(OutboundGroupItemIterator ignored) {}
}
