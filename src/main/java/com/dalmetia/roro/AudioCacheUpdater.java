/*
 * Runs in the foreground on a worker thread. It marks one item of a named cache as downloaded and
 * saves that cache at once, so the record survives whether or not the cache is held in memory.
 */
package com.dalmetia.roro;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download for a cache that is not the current one: marks item KEY as downloaded at PATH
 * in the cache AUDIO_CACHE_FILENAME (the registered map where there is one, else the map read from
 * its file, else a new one) and writes that cache's file; sends SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends CacheWorker {
    static final String ACTION_SET_DOWNLOADED = "com.dalmetia.roro.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a result broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra("com.dalmetia.roro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalmetia.roro.extra.KEY");
        String path = intent.getStringExtra("com.dalmetia.roro.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, cacheName);
                } catch (FileNotFoundException e) {
                    // The new map takes the default external folder, not the folder given in PATH.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            if (cancelled) {
                send(result("CANCELLED", intent));
                return;
            }
            // Only the last part of PATH is kept, and the item's path is rebuilt from the map's
            // own folder: a PATH of /x/y/f.mp3 stores f.mp3.
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            // Set last, so a status listener on a registered map sees the file name and flag
            // already in place.
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // A registered map is written as well, so its file matches what is in memory.
            map.write(this, cacheName);
            send(result("SAVED", intent));
        } catch (IOException e) {
            sendError(intent, e);
        }
    }
}
