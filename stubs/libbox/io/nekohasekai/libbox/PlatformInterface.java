// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

/** What the engine asks of its host: the tunnel for a tun inbound and the default interface. */
public interface PlatformInterface {
    int openTun() throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
