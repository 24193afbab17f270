/*
 * Runs in the foreground on a worker thread. It looks the map up in AudioCacheService's registry
 * by the requested name and writes it to the private file of the same name.
 */
package com.dalmetia.roro;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME into the app's private
 * file of that name, and sends SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Checked only before writing, so a destroy that comes during the write still ends in
        // SAVED.
        if (cancelled) {
            send(result("CANCELLED", intent));
            return;
        }
        try {
            if (map == null) {
                // An unregistered name becomes an ERROR event carrying this message.
                throw new IOException("No cache is registered as " + fileName);
            }
            map.write(this, fileName);
            send(result("SAVED", intent));
        } catch (IOException e) {
            sendError(intent, e);
        }
    }
}
