/* Stand-in for the native core's PlatformInterface: what the core asks of the phone. */
package com.aldefen.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    LocalDNSTransport localDNSTransport();
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    void sendNotification(Notification notification) throws Exception;
    void cancelNotification(String identifier, int typeID) throws Exception;
    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    void registerMyInterface(String name);
    boolean usePlatformShell();
    void checkPlatformShell() throws Exception;
    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term,
                                  int rows, int cols) throws Exception;
    PlatformUser lookupUser(String username) throws Exception;
    String lookupSFTPServer() throws Exception;
    String readSystemSSHHostKey() throws Exception;
    String tailscaleHostname();
    boolean usePlatformBridge();
    BridgeSession createBridge(BridgeOptions options) throws Exception;
}
