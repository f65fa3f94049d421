/* Stand-in for the native core's WIFIState: the app only names this type, so it has no members. */
package com.aldefen.libbox;

public final class WIFIState {}
