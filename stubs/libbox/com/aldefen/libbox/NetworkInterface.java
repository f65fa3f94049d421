/* Stand-in for the native core's NetworkInterface: one interface as the platform reports it. */
package com.aldefen.libbox;

public final class NetworkInterface {
    public int index;
    public int mtu;
    public String name;
    public StringIterator addresses;
    public int flags;
    public int type;
    public StringIterator dnsServer;
    public StringIterator gateway;
    boolean metered;

    public void setMetered(boolean metered) { this.metered = metered; }
}
