/*
 * Walks local USB device info entries one at a time, with hasNext guarding each call to next.
 */
package com.aldefen.libbox;

public interface USBLocalDeviceInfoIterator {
    boolean hasNext();
    USBLocalDeviceInfo next();
}
