/*
 * Gives each cache service its result broadcasts, an optional foreground notification and a cancel
 * flag. A subclass builds events with result, sends them with send or sendError, and reads
 * cancelled between steps. onDestroy runs on the main thread while onHandleIntent keeps going on
 * the worker thread.
 */
package com.dalmetia.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's background services: each handles one intent at a time on its worker thread and
 * answers with "com.dalmetia.roro.NAME.broadcast." events, sent through LocalBroadcastManager with
 * category DEFAULT and the extras it was started with. One destroyed while it works is cancelled.
 */
abstract class CacheWorker extends IntentService {
    private final String broadcastBase;
    /**
     * Set for a service that is started with startForegroundService, which must then call
     * startForeground for each start.
     */
    private final boolean foreground;
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    volatile boolean cancelled;

    CacheWorker(String name, boolean foreground) {
        super(name);
        // The name FileDownloader gives "com.dalmetia.roro.FileDownloader.broadcast.", and
        // result("DOWNLOADED", ...) appends the event name to that prefix.
        broadcastBase = "com.dalmetia.roro." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Called on every start, before the intent is queued, so each start gets its
            // startForeground call even while the worker is busy with an earlier intent.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    Intent result(String event, Intent request) {
        // Copies every extra of the request, so a receiver can match the event to what it asked
        // for, such as EXTRA_FILENAME.
        return new Intent(broadcastBase + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    void sendError(Intent request, Exception e) {
        // Only the exception's message goes out, and that message can be null.
        send(result("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
    }
}
