/* Stand-in for the native core's CommandServerHandler: the service-level calls of the core. */
package com.aldefen.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;
    void serviceReload() throws Exception;
    void writeDebugMessage(String message);
    SystemProxyStatus getSystemProxyStatus() throws Exception;
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    int connectSSHAgent() throws Exception;
    void triggerNativeCrash() throws Exception;
}
