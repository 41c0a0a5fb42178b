/*
 * Tracks the device's non-VPN internet networks, picks one as the underlying network and pushes
 * its interface to a libbox InterfaceUpdateListener. start registers a ConnectivityManager
 * callback and seeds a map of per-network capabilities and interface names. The callbacks keep
 * that map current under the monitor lock, and each change runs refresh, which rescores every
 * entry, stores the winner in current and snapshots an update for the listener. notifyListener
 * then delivers pending updates outside the lock. current is volatile so isCurrent and
 * requireNetwork can read it without locking, and stop unregisters the callback and clears all
 * state.
 */
package ru.belrelio.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;
import java.util.LinkedHashMap;
import java.util.Map;

final class AndroidNetworkMonitor {
    /**
     * Thrown by requireNetwork when no usable network is selected, carrying a user-facing message.
     */
    static final class NetworkUnavailableException extends IllegalStateException {
        NetworkUnavailableException() {
            super("Нет Wi-Fi или мобильного интернета.");
        }
    }

    /**
     * Mutable per-network record; either field stays null until the start snapshot or the matching
     * callback fills it, and null capabilities make the network unusable for selection.
     */
    private static final class NetworkState {
        NetworkCapabilities capabilities;
        String interfaceName;
    }

    /**
     * Immutable snapshot taken under the lock in refresh, so sendUpdate can run without the lock
     * and still see a consistent listener, name and capabilities while callbacks change the map. A
     * null state, meaning nothing selected, gives null fields, which sendUpdate reports as no
     * interface.
     */
    private static final class InterfaceUpdate {
        final InterfaceUpdateListener target;
        final String interfaceName;
        final NetworkCapabilities capabilities;

        InterfaceUpdate(InterfaceUpdateListener target, NetworkState state) {
            this.target = target;
            interfaceName = state == null ? null : state.interfaceName;
            capabilities = state == null ? null : state.capabilities;
        }
    }

    private final ConnectivityManager connectivity;
    /**
     * Insertion order decides a score tie when neither network is preferred, because refresh
     * replaces the current pick only on a strictly higher score.
     */
    private final Map<Network, NetworkState> networks = new LinkedHashMap<>();
    private ConnectivityManager.NetworkCallback callback;
    private InterfaceUpdateListener listener;
    /**
     * Latest undelivered update; refresh overwrites it, so several changes made before delivery
     * collapse into the last one.
     */
    private InterfaceUpdate pendingUpdate;
    /**
     * True while one thread runs the delivery loop, so other threads only queue an update and
     * return.
     */
    private boolean notifying;
    /**
     * Network the system reported as active at start; used only to break score ties.
     */
    private Network preferred;
    private volatile Network current;

    AndroidNetworkMonitor(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Initial pick from a one-off scan, so requireNetwork can succeed before start is called.
        current = findUnderlyingNetwork(context);
    }

    void start() {
        synchronized (this) {
            // Repeated start calls reuse the registered callback and only rerun selection and
            // notification.
            if (callback == null) {
                callback = new MonitorCallback();
                try {
                    // Asks only for internet-capable non-VPN networks so the app's own tunnel is
                    // not reported back as an underlying network.
                    connectivity.registerNetworkCallback(
                            new NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                    .build(),
                            callback
                    );
                } catch (RuntimeException error) {
                    // Cleared so a later start can try registering again instead of treating the
                    // failed callback as live.
                    callback = null;
                    throw error;
                }
                // The snapshot is taken after registration, so a network appearing in between
                // still arrives through the callback; onAvailable keeps an existing entry rather
                // than overwriting it.
                networks.clear();
                preferred = connectivity.getActiveNetwork();
                for (Network network : connectivity.getAllNetworks()) {
                    NetworkState state = new NetworkState();
                    state.capabilities = connectivity.getNetworkCapabilities(network);
                    LinkProperties link = connectivity.getLinkProperties(network);
                    state.interfaceName = link == null ? null : link.getInterfaceName();
                    networks.put(network, state);
                }
            }
            // refresh runs under the lock but delivery happens after release, so listener code
            // never runs while the monitor is held.
            refresh();
        }
        notifyListener();
    }

    /**
     * Because callback is nulled, any callback invocation that arrives later fails its identity
     * check and leaves the state untouched.
     */
    synchronized void stop() {
        listener = null;
        pendingUpdate = null;
        ConnectivityManager.NetworkCallback active = callback;
        callback = null;
        networks.clear();
        preferred = null;
        // requireNetwork throws from here on until start selects a network again.
        current = null;
        if (active != null) {
            connectivity.unregisterNetworkCallback(active);
        }
    }

    boolean isCurrent(Network network) {
        // Reads the volatile field without locking; null never matches.
        return network != null && network.equals(current);
    }

    Network requireNetwork() {
        Network network = current;
        if (network == null) {
            throw new NetworkUnavailableException();
        }
        return network;
    }

    /**
     * Rerunning refresh makes the new listener receive the current selection right away; passing
     * null drops any pending update.
     */
    void setListener(InterfaceUpdateListener value) {
        synchronized (this) {
            listener = value;
            refresh();
        }
        notifyListener();
    }

    /**
     * Must be called with the lock held. Skips unusable networks and keeps the highest score,
     * letting an equal score replace the pick only for the preferred network. Example: validated
     * Wi-Fi scores 12 and validated Ethernet 13, so Ethernet wins; of two validated Wi-Fi networks
     * at 12, the preferred one is kept whichever comes first.
     */
    private void refresh() {
        Network selected = null;
        int bestScore = -1;
        for (Map.Entry<Network, NetworkState> entry : networks.entrySet()) {
            NetworkCapabilities capabilities = entry.getValue().capabilities;
            if (!usable(capabilities)) {
                continue;
            }
            int score = score(capabilities);
            if (score > bestScore || (score == bestScore && entry.getKey().equals(preferred))) {
                selected = entry.getKey();
                bestScore = score;
            }
        }
        current = selected;
        // When nothing is usable, selected is null, the map lookup yields null and the listener
        // gets a no-interface update.
        pendingUpdate = listener == null ? null : new InterfaceUpdate(listener, networks.get(selected));
    }

    private void notifyListener() {
        synchronized (this) {
            // A delivery loop already running on another thread, or higher in this stack, will
            // pick up the new pendingUpdate, so this call can return.
            if (notifying) {
                return;
            }
            notifying = true;
        }
        boolean cleared = false;
        try {
            // Loops until nothing is pending, so changes queued while sendUpdate runs are
            // delivered in turn.
            while (true) {
                InterfaceUpdate update;
                synchronized (this) {
                    update = pendingUpdate;
                    pendingUpdate = null;
                    if (update == null) {
                        // The flag is cleared in the same locked block that found no update, so
                        // any later refresh finds notifying false and starts its own delivery.
                        notifying = false;
                        cleared = true;
                        return;
                    }
                }
                sendUpdate(update);
            }
        } finally {
            // Resets the flag when an exception from the listener escapes, so later notifications
            // are not blocked for good.
            if (!cleared) {
                synchronized (this) {
                    notifying = false;
                }
            }
        }
    }

    private static void sendUpdate(InterfaceUpdate update) {
        InterfaceUpdateListener listener = update.target;
        String interfaceName = update.interfaceName;
        NetworkCapabilities capabilities = update.capabilities;
        try {
            // Resolves the name to a system interface to obtain its index; a name that no longer
            // exists yields null.
            NetworkInterface nativeInterface = interfaceName == null
                    ? null
                    : NetworkInterface.getByName(interfaceName);
            if (nativeInterface == null || capabilities == null) {
                // An empty name and index -1 tell the listener there is no default interface.
                listener.updateDefaultInterface("", -1, false, false);
                return;
            }
            listener.updateDefaultInterface(
                    nativeInterface.getName(),
                    nativeInterface.getIndex(),
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                    false
            );
        } catch (Exception error) {
            // Lookup failures are reported the same way as a missing interface.
            listener.updateDefaultInterface("", -1, false, false);
        }
    }

    static Network findUnderlyingNetwork(Context context) {
        return chooseNetwork((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Same selection rule as refresh, but it reads live state from the manager and breaks ties
     * with the currently active network.
     */
    private static Network chooseNetwork(ConnectivityManager manager) {
        Network active = manager.getActiveNetwork();
        Network selected = null;
        int bestScore = -1;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (!usable(capabilities)) {
                continue;
            }
            int score = score(capabilities);
            if (score > bestScore || (score == bestScore && network.equals(active))) {
                selected = network;
                bestScore = score;
            }
        }
        return selected;
    }

    // Validated networks come first; among them Ethernet beats Wi-Fi.
    private static int score(NetworkCapabilities capabilities) {
        int result = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            result += 2;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            result += 3;
        }
        return result;
    }

    /**
     * Missing capabilities, as for a network seen only through onAvailable, count as unusable, and
     * VPN transport is rejected even if other flags match.
     */
    private static boolean usable(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private final class MonitorCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            synchronized (AndroidNetworkMonitor.this) {
                // Ignores events from a callback that stop or a fresh start has replaced.
                if (callback != this) {
                    return;
                }
                // Adds only an empty record; the network stays unselectable until capabilities
                // arrive, so no refresh is needed here.
                if (!networks.containsKey(network)) {
                    networks.put(network, new NetworkState());
                }
            }
        }

        @Override
        public void onLost(Network network) {
            synchronized (AndroidNetworkMonitor.this) {
                if (callback != this) {
                    return;
                }
                networks.remove(network);
                // Forgets the preferred network so ties are not decided by a network that is gone.
                if (network.equals(preferred)) {
                    preferred = null;
                }
                refresh();
            }
            notifyListener();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            synchronized (AndroidNetworkMonitor.this) {
                if (callback != this) {
                    return;
                }
                NetworkState state = networks.get(network);
                // Events for networks absent from the map are dropped, so records are only created
                // by start or onAvailable.
                if (state == null) {
                    return;
                }
                // Stores a copy and replaces the reference rather than mutating, so an
                // InterfaceUpdate already taken keeps the capabilities it captured.
                state.capabilities = new NetworkCapabilities(capabilities);
                refresh();
            }
            notifyListener();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties link) {
            synchronized (AndroidNetworkMonitor.this) {
                if (callback != this) {
                    return;
                }
                NetworkState state = networks.get(network);
                if (state == null) {
                    return;
                }
                // A changed interface name reruns selection so the listener learns the new name
                // even when the chosen network stays the same.
                state.interfaceName = link.getInterfaceName();
                refresh();
            }
            notifyListener();
        }
    }
}
