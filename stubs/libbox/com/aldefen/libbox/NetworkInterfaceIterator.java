/* Stand-in for the native core's NetworkInterfaceIterator: a one-pass cursor over interfaces. */
package com.aldefen.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
