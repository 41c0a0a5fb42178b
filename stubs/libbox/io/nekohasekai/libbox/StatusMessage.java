// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

public final class StatusMessage {
    private final long downlinkTotal;
    private final long uplinkTotal;

    StatusMessage(long downlinkTotal, long uplinkTotal) {
        this.downlinkTotal = downlinkTotal;
        this.uplinkTotal = uplinkTotal;
    }

    public boolean getTrafficAvailable() { return true; }

    public long getDownlinkTotal() { return downlinkTotal; }

    public long getUplinkTotal() { return uplinkTotal; }
}
