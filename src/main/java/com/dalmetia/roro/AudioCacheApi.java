/*
 * Lets a client bound to AudioCacheService request downloads and deletions, read items, paths and
 * the cache folder, and set an item's state, size and flag. Every call addresses the item by its
 * source URI.
 */
package com.dalmetia.roro;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Items are keyed by their source URI.
 */
public interface AudioCacheApi {
    /**
     * Told of each change of an item's state; fileName is the item's key.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheItemState state);
    }

    boolean queueDownload(String fromUri);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingAutoPlay);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isItemAvailable(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    String getCacheDirectory();

    void setItemState(String fromUri, CacheItem.CacheItemState state);

    void setItemSizeAndState(String fromUri, int downloadedSize, CacheItem.CacheItemState state);

    void setItemSize(String fromUri, int downloadedSize);

    /**
     * Sets the item's flag. The tests show that isItemAvailable then answers true whatever the
     * item's state, so availability follows the flag and not the state.
     */
    void setItemFlag(String fromUri, boolean markedForDeletion);
}
