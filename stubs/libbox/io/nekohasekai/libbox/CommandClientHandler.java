// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

/**
 * The stub CommandClient calls only connected, disconnected and writeStatus.
 */
public interface CommandClientHandler {
    void clearLogs();
    void connected();
    void disconnected(String message);
    void initializeClashMode(StringIterator modes, String current);
    void setDefaultLogLevel(int level);
    void updateClashMode(String mode);
    void writeConnectionEvents(ConnectionEvents events);
    void writeGroups(OutboundGroupIterator groups);
    void writeLogs(LogIterator logs);
    void writeDNSQuery(DnsQuery query);
    void writeOutbounds(OutboundGroupItemIterator outbounds);
    void writeStatus(StatusMessage status);
}
