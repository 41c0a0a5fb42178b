/*
 * The API server and its mirror as host:port. The system property belrelio.servers ("api,mirror")
 * points them elsewhere, such as at this machine in runs and tests; the defaults are the fixed
 * addresses.
 */
package ru.belrelio.client;

final class Servers {
    private static final String[] ADDRESSES =
        System.getProperty("belrelio.servers", "203.0.113.10:4443,203.0.113.20:4443").split(",");
    static final String API = ADDRESSES[0];
    static final String MIRROR = ADDRESSES[1];

    static String host(String address) {
        return address.substring(0, address.lastIndexOf(':'));
    }

    static int port(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }
}
