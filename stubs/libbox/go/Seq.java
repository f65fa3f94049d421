/*
 * Stand-in for the binding's go.Seq runtime. The real one hands reference numbers to the native
 * core; this one only keeps each tracked proxy under its number.
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Seq {
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Proxy> refs = new ConcurrentHashMap<>();

    public static void incGoRef(int refnum, Proxy proxy) { refs.put(refnum, proxy); }

    public static void trackGoRef(int refnum, Proxy proxy) { refs.put(refnum, proxy); }
}
