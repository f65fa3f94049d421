/* Stand-in for the native core's SetupOptions: the paths and switches that Libbox.setup keeps. */
package com.aldefen.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    boolean debug;

    public void setDebug(boolean debug) { this.debug = debug; }
}
