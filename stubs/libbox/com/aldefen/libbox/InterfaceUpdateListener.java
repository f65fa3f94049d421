/* Stand-in for the native core's InterfaceUpdateListener: told of each default-interface change. */
package com.aldefen.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
