/*
 * Stand-in for the native core's TunOptions: read from the config's tun inbound, with the next
 * address after the first IPv4 one as the TUN's DNS server.
 */
package com.aldefen.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunOptions {
    final List<RoutePrefix> inet4 = new ArrayList<>();
    final List<RoutePrefix> inet6 = new ArrayList<>();
    final List<String> dns = new ArrayList<>();
    final int mtu;
    final boolean autoRoute;

    TunOptions(JSONObject inbound) throws JSONException {
        JSONArray addresses = inbound.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String[] cidr = addresses.getString(i).split("/");
            String address = cidr[0];
            boolean v6 = address.contains(":");
            int prefix = cidr.length > 1 ? Integer.parseInt(cidr[1]) : (v6 ? 128 : 32);
            (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
        if (!inet4.isEmpty()) {
            String[] octets = inet4.get(0).address().split("\\.");
            long next = 0;
            for (String octet : octets) next = (next << 8) | Integer.parseInt(octet);
            next++;
            dns.add((next >> 24 & 255) + "." + (next >> 16 & 255) + "." + (next >> 8 & 255) + "." + (next & 255));
        }
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route", false);
    }

    public int getMTU() { return mtu; }

    public boolean getAutoRoute() { return autoRoute; }

    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }

    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }

    public StringIterator getDNSServerAddress() {
        return new StringIterator() {
            private int i = 0;
            @Override public boolean hasNext() { return i < dns.size(); }
            @Override public int len() { return dns.size(); }
            @Override public String next() { return dns.get(i++); }
        };
    }
}
