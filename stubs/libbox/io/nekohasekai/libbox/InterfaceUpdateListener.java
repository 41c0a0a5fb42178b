// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
