/*
 * Stand-in for the native core's Libbox entry points: touch loads no native library, and setup
 * keeps the options it is given.
 */
package com.aldefen.libbox;

public abstract class Libbox {
    static SetupOptions options;

    public static void touch() {}

    public static void setup(SetupOptions setupOptions) { options = setupOptions; }
}
