/* Stand-in for the native core's StringIterator: a one-pass cursor over strings. */
package com.aldefen.libbox;

public interface StringIterator {
    boolean hasNext();
    int len();
    String next();
}
