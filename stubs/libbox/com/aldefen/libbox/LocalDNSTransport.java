/* Stand-in for the native core's LocalDNSTransport: DNS that the platform resolves for the core. */
package com.aldefen.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
}
