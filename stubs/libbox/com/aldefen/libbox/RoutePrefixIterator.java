/* Stand-in for the native core's RoutePrefixIterator: a one-pass cursor over route prefixes. */
package com.aldefen.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> items;

    RoutePrefixIterator(List<RoutePrefix> items) { this.items = items.iterator(); }

    public boolean hasNext() { return items.hasNext(); }

    public RoutePrefix next() { return items.next(); }
}
