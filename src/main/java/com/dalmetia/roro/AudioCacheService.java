/*
 * Keeps one active audio cache map in a bound and started Android service, starts background
 * workers for downloads, cache saves and cache loads, and turns their local broadcasts into map
 * updates and app-level BROADCAST_* events. Requests arrive as onStartCommand actions or as
 * AudioCacheApi calls through the binder. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and downloaded-state updates for inactive caches to
 * AudioCacheUpdater; four inner receivers registered in onCreate handle the replies. A static
 * registry keyed by cache file name passes maps between the service and its workers. currentKey
 * names the active map, pendingSaveName and pendingLoadName stop duplicate starts, and a download
 * counter with a key set keeps the service in the foreground until the last tracked download ends,
 * which triggers a save when anything changed.
 */
package com.dalmetia.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so bound clients reach the same download, delete and item methods that
 * the DOWNLOAD and DELETE start actions use.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-wide registry of cache maps keyed by cache file name, shared by every instance. It
     * stays null until the first registerCache call, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration dereferences it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented once for each download that downloadItem starts. Each end event for a tracked
     * key decrements it, and it is clamped at zero. Reaching zero saves any changes and leaves the
     * foreground.
     */
    private int activeDownloadCount;
    /**
     * URIs with a download in flight, created lazily. It is set back to null whenever it becomes
     * empty, so the null check in isPendingDownload also covers the empty case.
     */
    private Set<String> downloadingKeys;

    /**
     * File name of the active cache. While it is empty, saveIfChanged and loadCache do nothing,
     * and downloads carry an empty cache name, so download events match the active map only
     * through hasItem.
     */
    String currentKey = "";
    /**
     * The saver receiver loads this name after the pending save is saved, cancelled or fails, then
     * clears it. loadCache and the LOADED handler also clear it when they handle the same name.
     */
    private String pendingKey = "";
    /**
     * Name of the save that was started and has not reported back. startSaver skips a second save
     * under this name, and saver results for any other name are ignored.
     */
    private String pendingSaveName;
    /**
     * Name of the load that was started and has not reported back. loadCache skips a repeat, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results for other names are ignored.
     */
    private String pendingLoadName;

    /**
     * Both times are wall-clock milliseconds. There are unsaved changes only while lastChangeTime
     * is strictly later than lastSaveTime. lastSaveTime is the time the save started, taken when
     * its SAVED result arrives, so a change made while the save runs stays unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map the service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an error broadcast whose message has the file path formatted
     * into the unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created at construction with capacity 1024. onCreate attaches the status listener, while
     * selectCache and a merge load swap in other maps. onDestroy sets it to null, which is why
     * every API method checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * When non-null, receives each status change after the service's own STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Attached as the active map's status listener. Each state change stamps lastChangeTime, so
     * hasUnsavedChanges stays true until a save started after the change reports SAVED.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, state);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE result folds a loaded file into the
     * active cache and removes that file; a plain LOADED result activates the cache only if it is
     * still currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.dalmetia.roro.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty file name cannot match any cache, so such a LOADED result is
                // dropped.
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeFlag = intent.getBooleanExtra("com.dalmetia.roro.extra.MERGE_AND_DELETE", false);
                    if (mergeFlag) {
                        // Merge the loaded cache with the current one and delete its file
                        if (fileName.length() > 0 && !fileName.equals(currentKey)) {
                            // The loaded map is looked up in the static registry under the file
                            // name. If the name is not there, nothing is merged, deleted or
                            // broadcast.
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                // Apply map
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The current in-memory map is merged into the loaded one, which
                                // then becomes active and is registered under currentKey, so the
                                // next save writes the combined content under the current cache's
                                // name rather than the merged-from name.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCache(currentKey, cacheMap);
                                // Delete cacheFile
                                File cacheFile = getFileStreamPath(fileName);
                                final String cacheFileStr = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Delete in background
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {

                                        }
                                    });
                                    task.execute(new String[]{cacheFileStr});
                                }
                                // The name is recorded under the notfound_ prefix and dropped from
                                // the registry, so the map just adopted as active is no longer
                                // reachable under the deleted file's name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                // Stamping a change makes the merged content count as unsaved, so
                                // the next saveIfChanged writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentKey)) {
                        // With allowMerging true, when the loader registered the map under this
                        // name, selectCache adopts it, attaches both listeners and merges the
                        // previous in-memory map into it; otherwise it installs an empty map and
                        // starts a load.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        // Loading counts as a change, so any content merged in from the previous
                        // map is written back by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.dalmetia.roro.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            }
            else if ("com.dalmetia.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                // A missing file to merge is only marked; a missing cache to load is an error.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.dalmetia.roro.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Marks the missing merge source under the notfound_ prefix; no broadcast is
                    // sent.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // A missing file for a plain load is reported as a generic error, but only
                    // when it is the pending load.
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        AudioCacheService.this.broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.dalmetia.roro.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.dalmetia.roro.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome for the pending save clears pendingSaveName
     * and then starts any load deferred in pendingKey, so that load waits for the save whatever
     * its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.dalmetia.roro.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Example: a change at 1000 ms, a save stamped 1500 ms, and another change at
                    // 1700 ms while it runs. SAVED sets lastSaveTime to 1500, and 1700 > 1500
                    // keeps the cache unsaved. A missing extra gives 0, so any recorded change
                    // still counts as unsaved.
                    lastSaveTime = intent.getLongExtra("com.dalmetia.roro.extra.TIMESTAMP", 0L);
                    AudioCacheService.this.broadcastSaved(fileName);
                    pendingSaveName = "";
                    // The deferred load starts only after pendingSaveName is cleared; loadCache
                    // then clears pendingKey itself, and the next line clears it again.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.dalmetia.roro.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.dalmetia.roro.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    AudioCacheService.this.broadcastError();
                    pendingSaveName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which follow a download that finished for a cache other
     * than the active one. SAVED fires the autoplay intent and a DOWNLOADED broadcast, and any
     * outcome for a tracked key releases that download's slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            if ("com.dalmetia.roro.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.dalmetia.roro.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalmetia.roro.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is sent only when the AUTOPLAY extra is true. A
                    // cancelled intent is ignored and does not stop the rest of the handling.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a tracked key gives back its
                    // counter slot, so untracked keys never lower the count.
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);

                        // Example: with two tracked downloads the count is 2. The first end leaves
                        // 1 and the notification stays; the second reaches 0, saves changes and
                        // calls stopForeground(true), which also removes the notification. The
                        // clamp keeps extra end events from driving it negative.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.dalmetia.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.dalmetia.roro.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalmetia.roro.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.dalmetia.roro.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event is applied to the active map when its cache name
     * matches currentKey or when the active map already holds the URI; events for other URIs are
     * ignored, except DOWNLOADED, which is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String broadcastAction = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.dalmetia.roro.extra.AUDIO_CACHE_FILENAME");
            // The cache name is the AUDIO_CACHE_FILENAME extra that downloadItem set to currentKey
            // when the download started, so after a cache switch an older download no longer
            // counts as active.
            boolean cacheIsActive = (audioCacheFileName != null && audioCacheFileName.equals(currentKey));

            if ("com.dalmetia.roro.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Besides setting DOWNLOADING, this records the URI as tracked, so its later end
                // event goes through the release path even when downloadItem did not start it.
                if (fromUri != null && fromUri.length() > 0 && (cacheIsActive || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            } else if ("com.dalmetia.roro.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheIsActive || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Sets the item's flag to true; deleteItem sets it back to false once the
                        // file is gone.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }

                        // Worked out before the key is removed below, because the removal would
                        // make isPendingDownload false and the slot would never be released.
                        boolean pendingDownload = (cacheIsActive || isPendingDownload(fromUri));

                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pendingDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If the download belongs to another cache, update the downloaded state
                    // in that cache's file.
                    if (!cacheIsActive) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty() ) {
                            Intent setIntent = new Intent("com.dalmetia.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setIntent.putExtras(intent.getExtras());
                            }
                            setIntent.putExtra("com.dalmetia.roro.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            setIntent.putExtra("com.dalmetia.roro.extra.KEY", fromUri);
                            setIntent.putExtra("com.dalmetia.roro.extra.PATH", toPath);
                            // Started as a foreground service, so AudioCacheUpdater must call
                            // startForeground soon after it starts on Android 8 and later; its
                            // result arrives at the updater receiver above.
                            ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }

                    }
                }
            } else if ("com.dalmetia.roro.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (cacheIsActive || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dalmetia.roro.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dalmetia.roro.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (toPath != null) {
                        // The text is the last path segment, found after '/' or, when there is
                        // none, after '\'. For example dir/sub/track.mp3 gives track.mp3, and a
                        // path with no separator is used whole. A missing path gives empty text.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = toPath.substring(pos + 1);
                        }
                        else {
                            fileName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dalmetia.roro.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (cacheIsActive || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                    if (cacheIsActive || isPendingDownload(fromUri)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalmetia.roro.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (cacheIsActive || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (cacheIsActive || isPendingDownload(fromUri)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Capacity for every map the service creates. It is static so that the field initializer can
     * call it during construction.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Counts one more running download and enters the foreground. Repeated calls reuse one
     * notification id, so they replace the notification rather than add new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a LocalBinder holding this service, so clients in the same process call
        // AudioCacheApi methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id audio_cache must match the one
        // getNotificationBuilder uses; the channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructed map already has the delete listener but no status listener. It is
        // replaced only if it is null or the shared EMPTY map, and either way the status listener
        // is then attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only once. Registering a receiver resets the
        // matching pending name, so no save or load counts as running.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalmetia.roro.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalmetia.roro.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalmetia.roro.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalmetia.roro.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalmetia.roro.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalmetia.roro.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalmetia.roro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalmetia.roro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory((Intent.CATEGORY_DEFAULT));
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalmetia.roro.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalmetia.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalmetia.roro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalmetia.roro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory((Intent.CATEGORY_DEFAULT));
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalmetia.roro.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalmetia.roro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalmetia.roro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory((Intent.CATEGORY_DEFAULT));
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * A null or empty key is ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        } else {
            return null;
        }
    }

    private final static String notFoundPrefix = "notfound_";

    /**
     * Stores true under notfound_ plus the file name in the private AudioCacheService preferences;
     * for example list.cache becomes notfound_list.cache. apply writes the value to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            String key = notFoundPrefix + fileName;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(key, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Receivers are unregistered first so that no worker reply arrives during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save has to happen while cacheMap is still set, because startSaver returns early on
        // a null map.
        saveIfChanged();

        // Listeners are detached because the map can stay in the static registry after the service
        // is gone and must not call back into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it. Unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do, the service is running.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to currentKey. If both are empty,
            // startSaver does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save's start time.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }
            // An empty name falls back to currentKey the same way; loadCache ignores an empty name
            // and a name whose load is already pending.
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingAutoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadItem(fromUri, overwrite, autoPlay, pendingAutoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes the map registered under key active. If none is registered, a fresh empty map is
     * registered and a load starts; the previous map is not merged in that case. currentKey
     * changes only after the load starts, and startService runs the loader later, so the LOADED
     * result still matches.
     */
    void selectCache(String key, boolean allowMerging) {
        AudioCacheMap newCacheMap = getCache(key);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(key, cacheMap);
            loadCache(key);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            // Merging folds the previous active map into the adopted one, and only when they are
            // different objects.
            if (allowMerging && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentKey = key;
    }

    // Saving is done in background by AudioCacheSaver.
    void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Example: a change at 2000 ms and lastSaveTime 1500 gives true; lastSaveTime 2000 gives
     * false, because the comparison is strict.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves the active map under currentKey, so it does nothing while currentKey is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * A null or empty name, or a null map, skips the save. A different name simply replaces
     * pendingSaveName, so results of the earlier save are then ignored by the saver receiver.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(pendingSaveName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries the file name and the start time, which SAVED brings
                // back. The map is put in the static registry under that name just before the start.
                registerCache(fileName, cache);

                saveIntent.putExtra(EXTRA_FILENAME, fileName);
                saveIntent.putExtra("com.dalmetia.roro.extra.TIMESTAMP", System.currentTimeMillis());
                pendingSaveName = fileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Same as downloadItem with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean queueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Checks run in order: a tracked URI returns true without a second start, so the counter is
     * not raised twice. A cached item whose file still exists is marked READY and announced. No
     * network returns false with no state change. Otherwise a download starts.
     */
    @Override
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingAutoPlay) {
        // return true if already pending, already in cache or the download was started.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // The overwrite argument only decides whether the cached copy may be reused; if the
        // recorded file has vanished, the item is downloaded again.
        if (!overwrite && cacheMap.isAvailable(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            File filePath = new File(path);
            if (filePath.exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        if (NetworkChecker.isAvailable()) {
            // The item is set to QUEUED and given a freshly made file name before the target path
            // is read, so the downloader gets that new path.
            cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);
            File audioCacheDirectory = new File(cacheMap.getDirectory());
            audioCacheDirectory.mkdirs();
            String tmpFileName = cacheMap.makeFileName(fromUri);
            cacheMap.setFileName(fromUri, tmpFileName);

            Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
            fileDownloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            fileDownloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
            fileDownloadIntent.putExtra("com.dalmetia.roro.extra.ACCEPT_HEADER", "audio/*");
            fileDownloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            fileDownloadIntent.putExtra("com.dalmetia.roro.extra.AUDIO_CACHE_FILENAME", currentKey);
            fileDownloadIntent.putExtra("com.dalmetia.roro.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingAutoPlay != null) {
                fileDownloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingAutoPlay);
            }
            // The downloader is always told not to overwrite, whatever was requested here.
            fileDownloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            fileDownloadIntent.putStringArrayListExtra("com.dalmetia.roro.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // The foreground notification is counted only for a download that starts, since
            // only a started download ends with a decrement.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter and foreground state are taken before the downloader starts, and the URI
            // is marked afterwards; the DOWNLOADING event marks it again as well.
            showForegroundNotification(notification);
            startService(fileDownloadIntent);
            markDownloading(fromUri);
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * The ArraySet is created on first use, and adding a URI already present leaves it unchanged.
     */
    private void markDownloading(String fromUri) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(fromUri);
    }

    /**
     * False for a null URI or when no download is tracked.
     */
    boolean isPendingDownload(String fromUri) {
        return (downloadingKeys != null && fromUri != null && downloadingKeys.contains(fromUri));
    }

    /**
     * Built once and shared by the foreground and progress notifications. Callers change its
     * content text and progress before building, and those settings stay on the builder for the
     * next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true for an available item even when the path is empty or the delete later fails;
     * the outcome arrives only as a DELETED or error broadcast from the task callback. An item
     * that is not available returns false.
     */
    @Override
    public boolean deleteItem(String fromUri) {
        // return false if cache is unknown and not set.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if (cacheMap.isAvailable(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            final String key = fromUri;
            // The task may end after onDestroy has let go of cacheMap, so it keeps this map.
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length() > 0) {
                File filePath = new File(path);
                // A file that still exists is deleted in the background. A file that is already
                // gone has its flag and READY state reset at once, with no broadcast.
                if (filePath.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                map.setFlag(key, false);
                                map.setState(key, CacheItem.CacheItemState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(new String[]{path});
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each read method forwards to the active map and returns a neutral value, such as an empty
     * item, false or an empty string, after onDestroy has cleared it.
     */
    @Override
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isItemAvailable(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        else {
            return "";
        }
    }

    @Override
    public String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        else {
            return "";
        }
    }

    @Override
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * The setters change nothing once the map is gone; a state change made through them still
     * reaches statusListener and so marks the cache as changed.
     */
    @Override
    public void setItemState(String fromUri, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    @Override
    public void setItemSizeAndState(String fromUri, int downloadedSize, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(fromUri, downloadedSize, state);
        }
    }

    @Override
    public void setItemSize(String fromUri, int downloadedSize) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, downloadedSize);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean markedForDeletion) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, markedForDeletion);
        }
    }

    /**
     * pendingLoadName is set before the loader starts, so a repeat call for the same name before
     * its result arrives is ignored. The result comes back to the loader receiver.
     */
    void loadCache(String key) {
        // Starts AudioCacheLoader unless a load of the same file is already pending.
        if (key != null && key.length() > 0 &&
                (!key.equals(pendingLoadName))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, key);
            pendingLoadName = key;
            startService(loadIntent);
            if (key.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }



    /**
     * Prefix for the service's own actions and broadcasts; extras use a separate
     * com.dalmetia.roro.extra. prefix. The worker replies handled above use their own literal
     * action strings.
     */
    final static String BASE = "com.dalmetia.roro.AudioCache.";

    public final static String ACTION_START = BASE + "action.START";

    public final static String ACTION_LOAD_CACHE = BASE + "action.LOAD_CACHE";
    // EXTRA_FILENAME
    public final static String ACTION_SAVE_CACHE = BASE + "action.SAVE_CACHE";
    // EXTRA_FILENAME
    // EXTRA_ONLY_IF_CHANGED
    public final static String ACTION_SET_ITEM = BASE + "action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = BASE + "action.DOWNLOAD";
    // EXTRA_FROM_URI
    // EXTRA_OVERWRITE
    // EXTRA_AUTOPLAY
    // EXTRA_AUTOPLAY_INTENT
    public final static String ACTION_DELETE = BASE + "action.DELETE";
    // EXTRA_FROM_URI


    private final static String EXTRA_BASE = "com.dalmetia.roro.extra.";

    public static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";
    public static final String EXTRA_AUTOPLAY = EXTRA_BASE + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + "AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE + "ONLY_IF_CHANGED";

    /**
     * Outgoing events are sent only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private final static String BROADCAST_BASE = BASE + "broadcast.";
    // Events

    // BROADCAST_SAVED
    //   EXTRA_FILENAME <== audioCacheFileName
    public final static String BROADCAST_SAVED = BROADCAST_BASE + "SAVED";

    // BROADCAST_LOADED
    //   EXTRA_FILENAME <== audioCacheFileName
    public final static String BROADCAST_LOADED = BROADCAST_BASE + "LOADED";

    // BROADCAST_DOWNLOADING
    public final static String BROADCAST_DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";

    // BROADCAST_DOWNLOADED
    public final static String BROADCAST_DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";
    // BROADCAST_DELETED
    public final static String BROADCAST_DELETED = BROADCAST_BASE + "DELETED";
    // BROADCAST_STATUS_CHANGE
    //   EXTRA_STATUS, EXTRA_FILE
    public final static String BROADCAST_STATUS_CHANGE = BROADCAST_BASE + "STATUS_CHANGE";
    // BROADCAST_ALREADY_IN_CACHE
    public final static String BROADCAST_ALREADY_IN_CACHE = BROADCAST_BASE + "ALREADY_IN_CACHE";
    // BROADCAST_ERROR
    public final static String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // BROADCAST_CANCELLED
    //   EXTRA_FILENAME <== audioCacheFileName
    public final static String BROADCAST_CANCELLED = BROADCAST_BASE + "CANCELLED";

    // Notifications

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Every outgoing broadcast adds CATEGORY_DEFAULT. All of an intent's categories must
        // appear in a receiver's filter, so listeners have to include that category in their
        // filters.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastStatusChange(String fromUri, CacheItem.CacheItemState state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, so a receiver turns it back with
        // CacheItemState.valueOf.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty EXTRA_FILE and no message.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message and the item URI travel under separate extras.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
