/*
 * Wraps one raw HashMap, created empty, that callers use directly.
 */
package unnamed;

import java.util.HashMap;

public final class CacheMap {

    public final HashMap entries;

    public CacheMap() {
        this.entries = new HashMap();
    }
}
