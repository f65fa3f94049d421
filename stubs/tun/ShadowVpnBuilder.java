/*
 * Stand-in for the phone's TUN device: a Robolectric shadow of VpnService.Builder. Under
 * Robolectric the builder's address calls need Android-only InetAddress methods and establish()
 * gets no descriptor. This builder records the session, MTU, addresses, routes and DNS servers it
 * is given, and establishes the real descriptor of a temporary file in place of the TUN.
 */
package stubs.tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established the latest TUN. */
    public static volatile ShadowVpnBuilder established;

    @RealObject private VpnService.Builder realBuilder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public ParcelFileDescriptor tun;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        tun = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        established = this;
        return tun;
    }

    @Resetter
    public static void reset() { established = null; }
}
