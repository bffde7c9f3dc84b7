/*
 * A map that holds at most a fixed number of entries and drops the least recently used one once it
 * overflows.
 */
package com.garrovan.myspd.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<TKey, TValue> extends LinkedHashMap<TKey, TValue> {
    private final int mCapacity;

    public LRUCache(int pCapacity) {
        // The final true orders entries by access, so a get moves that entry to the newest end.
        super(pCapacity + 2, 0.1f, true);
        mCapacity = pCapacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<TKey, TValue> aEldest) {
        // Checked after each put: with capacity 2, putting a and b, reading a, then putting c
        // evicts b.
        return size() > mCapacity;
    }
}
