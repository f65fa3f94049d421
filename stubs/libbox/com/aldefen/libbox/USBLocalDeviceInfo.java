/* Stand-in for the native core's USBLocalDeviceInfo: the app only names this type, so it has no members. */
package com.aldefen.libbox;

public final class USBLocalDeviceInfo {}
