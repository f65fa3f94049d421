/*
 * Holds the reference number of a native status update object, and servers() returns an iterator
 * over the server statuses it carries. No fields are compared, so equals and hashCode use nothing
 * from the object.
 */
package com.aldefen.libbox;

public final class USBIPServerStatusUpdate implements go.Seq.Proxy {
    static {
        Libbox.touch();
    }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a refnum that already exists and tracks it with go.Seq, the same way as one made by
     * __New.
     */
    USBIPServerStatusUpdate(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public USBIPServerStatusUpdate() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    
    public native USBIPServerStatusIterator servers();
    
    private static native int __New();
    
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || !(o instanceof USBIPServerStatusUpdate)) {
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
        b.append("USBIPServerStatusUpdate").append("{");
        return b.append("}").toString();
    }
}
