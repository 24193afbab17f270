/*
 * A mutable record of one cached file. AudioCacheMap sets its public fields under the map's lock
 * and copies them to and from JSON; only the key is fixed.
 */
package com.dalmetia.roro;

/**
 * One item of an AudioCacheMap, keyed by its source URI.
 */
public class CacheItem {
    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * The name of the item's file in the map's directory, or "" before one is made.
     */
    public String fileName = "";
    public int downloadedSize;
    public CacheItemState state = CacheItemState.READY;
    /**
     * Set once the file is downloaded and cleared once it is deleted.
     */
    public boolean flag;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * What is returned for a URI that has no item.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so changing it never affects another caller or any
        // map.
        return new CacheItem("");
    }
}
