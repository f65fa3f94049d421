/*
 * Holds the go.Seq reference number of a native manager for locally shared USB devices.
 * listDevices reports the devices, and attach links a device uid to a session id and returns the
 * provided device. detach ends that session by its id, and close releases the manager. Each of
 * these calls may throw.
 */
package com.aldefen.libbox;

/**
 * USBLocalProviderManager controls locally shared USB devices.
 */
public final class USBLocalProviderManager implements go.Seq.Proxy {
    static {
        Libbox.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    USBLocalProviderManager(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public USBLocalProviderManager() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    
    public native void close() throws Exception;
    
    /**
     * The session_id given here is the same key that detach later takes.
     */
    public native USBLocalProvidedDevice attach(String device_uid, String session_id) throws Exception;
    
    public native USBLocalDeviceInfoIterator listDevices() throws Exception;
    
    public native void detach(String session_id) throws Exception;
    
    private static native int __New();
    
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || !(o instanceof USBLocalProviderManager)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override
    public String toString() {
        // Always returns the class name followed by empty braces.
        StringBuilder b = new StringBuilder();
        b.append("USBLocalProviderManager").append("{");
        return b.append("}").toString();
    }
}
