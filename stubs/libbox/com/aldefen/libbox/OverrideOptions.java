/* Stand-in for the native core's OverrideOptions: the app passes it empty, so it has no members. */
package com.aldefen.libbox;

public final class OverrideOptions {}
