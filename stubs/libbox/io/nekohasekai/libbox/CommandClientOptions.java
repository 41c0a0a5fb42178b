// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

public final class CommandClientOptions {
    final Set<Integer> commands = new HashSet<>();
    long statusInterval = 1_000_000_000L;

    public void addCommand(int command) { commands.add(command); }

    /** In nanoseconds. */
    public void setStatusInterval(long nanos) { statusInterval = nanos; }
}
