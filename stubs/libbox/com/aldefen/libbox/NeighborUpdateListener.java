/* Stand-in for the native core's NeighborUpdateListener: the app only names this type, so it has no members. */
package com.aldefen.libbox;

public interface NeighborUpdateListener {}
