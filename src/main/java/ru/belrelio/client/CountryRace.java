/*
 * Picks a working route for one country by racing several candidates through the running libbox
 * instance. configure rewrites the given config in place: each eligible candidate gets its own
 * test outbound, a loopback HTTP inbound on a free port, and rules that let only the probe hosts
 * through it. A proxy selector defaulting to block heads the outbounds. first probes every
 * candidate through its local port and returns the first that passes, and select switches the
 * proxy selector to that candidate's tag.
 */
package ru.belrelio.client;

import io.nekohasekai.libbox.Libbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CountryRace {
    static final String ERROR =
        "Ни один маршрут выбранной страны не подтвердил соединение.";
    private static final String TRACE = "www.cloudflare.com";

    static JSONArray configure(
        JSONObject config, JSONArray profiles, JSONObject country, JSONArray candidates
    ) throws Exception {
        // Profiles are keyed by id; with duplicate ids the later profile wins.
        Map<String, JSONObject> byId = new HashMap<>();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.getJSONObject(index);
            byId.put(profile.getString("id"), profile);
        }

        JSONArray tested = new JSONArray();
        JSONArray outbounds = new JSONArray().put("block");
        JSONArray base = config.getJSONArray("outbounds");
        JSONArray inbounds = config.getJSONArray("inbounds");
        JSONArray rules = new JSONArray();
        Set<Integer> usedPorts = new HashSet<>();
        Set<String> entries = new HashSet<>();
        Set<String> seen = new HashSet<>();
        // At most the first 16 candidates are considered, skipped ones included. Each tag keeps
        // the original index, so tags stay unique even with gaps.
        for (int index = 0; index < candidates.length() && index < 16; index++) {
            JSONObject candidate = candidates.getJSONObject(index);
            String id = candidate.getString("id");
            String entryId = candidate.getString("entry");
            JSONObject profile = byId.get(id);
            if (profile == null || !country.getString("country").equals(profile.optString("country"))
                || "personal".equals(profile.optString("sourceId"))) {
                continue;
            }
            // The outbound is copied by re-parsing its text, so the edits below never change the
            // stored profile.
            JSONObject clean = new JSONObject(
                profile.getJSONObject("config").getJSONArray("outbounds").getJSONObject(0).toString()
            );
            String type = clean.optString("type");
            if (!Arrays.asList("vless", "shadowsocks", "trojan", "vmess").contains(type)) {
                continue;
            }
            // The profile's own detour is dropped; a chain is rebuilt below only for an approved
            // entry.
            clean.remove("detour");
            if (!"direct".equals(entryId)) {
                // An entry outside the fixed list, or one without a profile, disqualifies the
                // candidate rather than falling back to a direct route.
                if (!Arrays.asList(
                    "af00ca000428",
                    "5d3a2783a094",
                    "b993f586d6eb",
                    "308a4eb9218e"
                ).contains(entryId)
                    || !byId.containsKey(entryId)) {
                    continue;
                }
                JSONObject entry = new JSONObject(
                    byId.get(entryId).getJSONObject("config").getJSONArray("outbounds")
                        .getJSONObject(0)
                        .toString()
                );
                // This entry must be a shadowsocks outbound on port 443 of its listed server; the
                // other entries only have to point at their listed server.
                if ("308a4eb9218e".equals(entryId)) {
                    if (!"203.0.113.10".equals(entry.optString("server"))
                        || entry.optInt("server_port") != 443
                        || !"shadowsocks".equals(entry.optString("type"))) {
                        continue;
                    }
                } else if (!"203.0.113.20".equals(entry.optString("server"))) {
                    continue;
                }
                // Each entry outbound is added once under via-<id>, however many candidates chain
                // through it.
                if (entries.add(entryId)) {
                    base.put(entry.put("tag", "via-" + entryId));
                }
                clean.remove("domain_resolver");
                clean.put("detour", "via-" + entryId);
            }
            String key = clean.toString();
            // Candidates whose final outbound serializes identically, such as the same route
            // listed twice, are tested once.
            if (!seen.add(key)) continue;

            String tag = "test-" + index;
            int port;
            // Binding port 0 on loopback lets the OS pick a free port, and the socket is closed so
            // libbox can bind it. The loop repeats if the port was already given to an earlier
            // candidate.
            do {
                try (ServerSocket socket = new ServerSocket(
                    0, 1, InetAddress.getByName("127.0.0.1")
                )) {
                    port = socket.getLocalPort();
                }
            } while (!usedPorts.add(port));

            base.put(clean.put("tag", tag));
            outbounds.put(tag);
            inbounds.put(new JSONObject()
                .put("type", "http")
                .put("tag", tag)
                .put("listen", "127.0.0.1")
                .put("listen_port", port));
            // Only port 443 traffic to the trace host and the two probe sites is routed to the
            // candidate. The next rule rejects everything else entering through its inbound.
            rules.put(new JSONObject()
                .put("inbound", tag)
                .put("domain", new JSONArray()
                    .put(TRACE)
                    .put("www.gstatic.com")
                    .put("cp.cloudflare.com"))
                .put("port", 443)
                .put("action", "route")
                .put("outbound", tag));
            rules.put(new JSONObject()
                .put("inbound", tag)
                .put("action", "reject"));
            tested.put(new JSONObject()
                .put("id", id)
                .put("entry", entryId)
                .put("port", port)
                .put("tag", tag));
        }
        // If no candidate is eligible, the run ends with the shared error message.
        if (tested.length() == 0) throw new IOException(ERROR);

        JSONArray baseRules = config.getJSONObject("route").getJSONArray("rules");
        // Base rules are appended after the test rules, so the per-inbound rules match first.
        for (int index = 0; index < baseRules.length(); index++) {
            rules.put(baseRules.get(index));
        }
        config.getJSONObject("route").put("rules", rules);
        boolean hasBlock = false;
        for (int index = 0; index < base.length(); index++) {
            if ("block".equals(base.getJSONObject(index).optString("tag"))) hasBlock = true;
        }
        if (!hasBlock) base.put(new JSONObject().put("type", "block").put("tag", "block"));

        // Index 0 is overwritten, not shifted. The first outbound becomes the proxy selector over
        // block and every test tag, so traffic stays blocked until select chooses a winner.
        base.put(0, new JSONObject()
            .put("type", "selector")
            .put("tag", "proxy")
            .put("outbounds", outbounds)
            .put("default", "block"));
        return tested;
    }

    static JSONObject first(JSONArray tested, String expected) throws Exception {
        // Two threads per candidate let each candidate's site check and exit check run together,
        // so an exit task waiting on usable never starves its own site check.
        ExecutorService pool = Executors.newFixedThreadPool(tested.length() * 2);
        CompletionService<JSONObject> completion = new ExecutorCompletionService<>(pool);
        try {
            // One 13-second deadline covers the whole race, however many results are polled.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(13);
            String rejected = null;
            for (int index = 0; index < tested.length(); index++) {
                JSONObject candidate = tested.getJSONObject(index);
                int port = candidate.getInt("port");
                // In standby mode only reachability counts, and the first candidate to pass wins.
                if ("STANDBY".equals(expected)) {
                    completion.submit(() -> {
                        // Standby routes start their check 300 ms later than the others.
                        if (candidate.getString("id").startsWith("standby-")) {
                            Thread.sleep(300);
                        }
                        return siteResponds(port) ? candidate : null;
                    });
                } else {
                    // Every candidate after the first starts its checks 150 ms later.
                    int delay = index == 0 ? 0 : 150;
                    Future<Boolean> usable = pool.submit(() -> {
                        if (delay > 0) Thread.sleep(delay);
                        return siteResponds(port);
                    });
                    completion.submit(() -> {
                        if (delay > 0) Thread.sleep(delay);
                        String exit = exitCode(port);
                        // A result needs both a two-letter exit country and a passing site check.
                        if (exit != null && usable.get()) {
                            return new JSONObject(candidate.toString()).put("exitCode", exit);
                        }
                        return null;
                    });
                }
            }
            for (int index = 0; index < tested.length(); index++) {
                // Results arrive in completion order, not candidate order; a null poll means the
                // deadline has passed.
                Future<JSONObject> result = completion.poll(
                    Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS
                );
                if (result == null) break;
                try {
                    JSONObject found = result.get();
                    if (found != null) {
                        if ("STANDBY".equals(expected)) return found;
                        String actual = found.getString("exitCode");
                        if (expected.equals(actual)) return found;
                        // Example: when expecting DE, if the only passing candidate reports NL,
                        // the error ends with [EXIT:NL]. Only the first mismatch is kept.
                        if (rejected == null) rejected = actual;
                    }
                } catch (ExecutionException ignored) {}
            }
            throw new IOException(ERROR + (rejected == null ? "" : " [EXIT:" + rejected + "]"));
        } finally {
            // Interrupts any checks still running once a winner is returned or the race fails.
            pool.shutdownNow();
        }
    }

    /**
     * Reads the trace page through the candidate's local proxy and returns the two letters after
     * loc=, scanning at most 64 lines. A non-200 reply or no matching line gives null.
     */
    private static String exitCode(int port) throws IOException {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        HttpURLConnection connection = (HttpURLConnection)
            new URL("https://" + TRACE + "/cdn-cgi/trace").openConnection(proxy);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Connection", "close");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII)
            )) {
                for (int lines = 0; lines < 64; lines++) {
                    String line = reader.readLine();
                    if (line == null) break;
                    if (line.matches("loc=[A-Z]{2}")) return line.substring(4);
                }
            }
        } finally {
            connection.disconnect();
        }
        return null;
    }

    private static boolean siteResponds(int port) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        // The second site is tried only if the first throws. An interrupt from shutdownNow stops
        // the loop before the next attempt.
        for (String site : new String[] {"www.gstatic.com", "cp.cloudflare.com"}) {
            if (Thread.currentThread().isInterrupted()) return false;
            try {
                TunnelProbe.check(new URL("https://" + site + "/generate_204"), proxy, 8500);
                return true;
            } catch (IOException ignored) {}
        }
        return false;
    }

    /**
     * Switches the proxy selector of the running libbox instance to the winner's test tag, which
     * exists only in a config built by configure.
     */
    static void select(JSONObject found) throws Exception {
        Libbox.newStandaloneCommandClient()
            .selectOutbound("proxy", found.getString("tag"));
    }
}
