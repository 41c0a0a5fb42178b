// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Talks to the instance running in this process; command 1 streams its traffic totals. */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private ScheduledExecutorService timer;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    private static BoxService service() throws IOException {
        BoxService service = BoxService.running;
        if (service == null) throw new IOException("service not running");
        return service;
    }

    public void connect() throws Exception {
        service();
        handler.connected();
        // Unlike the library, which also serves logs, groups and other commands, this stub streams
        // only command 1 and ignores the rest.
        if (!options.commands.contains(1)) return;
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> {
            BoxService service = BoxService.running;
            if (service != null) {
                handler.writeStatus(new StatusMessage(service.downlink.get(), service.uplink.get()));
            }
        }, 0, options.statusInterval, TimeUnit.NANOSECONDS);
    }

    public void disconnect() {
        if (timer != null) timer.shutdownNow();
        if (handler != null) handler.disconnected(null);
    }

    public void selectOutbound(String group, String tag) throws Exception {
        service().select(group, tag);
    }
}
