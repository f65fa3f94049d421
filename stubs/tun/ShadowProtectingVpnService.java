/*
 * Stand-in for the phone's socket protection: a Robolectric shadow of VpnService. Under
 * Robolectric protect(int) reaches native code and fails, and protect(DatagramSocket) needs an
 * Android-only method. No VPN routes this machine's sockets, so each one is already outside the
 * tunnel and protecting it succeeds. Robolectric's own VpnService shadow (prepare) is kept.
 */
package stubs.tun;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) { return true; }

    @Implementation
    protected boolean protect(DatagramSocket socket) { return true; }
}
