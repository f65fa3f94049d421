/* Stand-in for the native core's USBIPServerStatusIterator: the app only names this type, so it has no members. */
package com.aldefen.libbox;

public interface USBIPServerStatusIterator {}
