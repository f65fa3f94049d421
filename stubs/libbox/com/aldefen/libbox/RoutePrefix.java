/* Stand-in for the native core's route prefix: an address with its prefix length. */
package com.aldefen.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }

    public String address() { return address; }

    public int prefix() { return prefix; }
}
