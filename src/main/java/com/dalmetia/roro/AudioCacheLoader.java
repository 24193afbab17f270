/*
 * Runs as a plain started service on a worker thread. It reads a saved cache file into a map and,
 * unless it is destroyed meanwhile, registers that map with AudioCacheService before broadcasting
 * the outcome.
 */
package com.dalmetia.roro;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file EXTRA_FILENAME into an AudioCacheMap and registers it with
 * AudioCacheService under that name; sends LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, which carry
 * MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);
            // Checked after the read, so a loader destroyed mid-read registers nothing.
            if (cancelled) {
                send(result("CANCELLED", intent));
                return;
            }
            AudioCacheService.registerCache(fileName, map);
            send(result("LOADED", intent));
        } catch (FileNotFoundException e) {
            send(result("FILE_NOT_FOUND", intent));
        } catch (IOException e) {
            sendError(intent, e);
        }
    }
}
