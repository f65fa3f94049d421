/*
 * Holds the reference number of a native subscription object and registers this proxy with go.Seq,
 * so that close can be called on it from Java. No fields take part in equality, hashing or
 * printing.
 */
package com.aldefen.libbox;

public final class USBIPServerStatusSubscription implements go.Seq.Proxy {
    static {
        Libbox.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * The package-private constructor adopts a refnum that already exists, while the public one
     * below gets a new refnum from __New.
     */
    USBIPServerStatusSubscription(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public USBIPServerStatusSubscription() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    
    public native void close() throws Exception;
    
    private static native int __New();
    
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || !(o instanceof USBIPServerStatusSubscription)) {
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
        StringBuilder b = new StringBuilder();
        b.append("USBIPServerStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
