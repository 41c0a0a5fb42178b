// Stand-in for the sing-box engine library (io.nekohasekai.libbox), which no registry serves.
package io.nekohasekai.libbox;

public final class Libbox {
    private Libbox() {}

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    /** A client without a handler, for commands such as selectOutbound. */
    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }

    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(config, platform);
    }
}
