/*
 * Exercises AudioCacheService under Robolectric against an HTTP server on the loopback address,
 * with a fresh service for each test that is destroyed afterwards. Each test drives the service by
 * start intents or direct calls and records the local broadcasts it sends. It then checks the
 * items in memory, the cache files read back with AudioCacheMap.read, the notifications and
 * whether foreground was stopped.
 */
package com.dalmetia.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Matches CacheWorker's prefix for FileDownloader, so DOWNLOADER + "PROGRESS" is exactly the
     * action that sendProgress uses.
     */
    private static final String DOWNLOADER = "com.dalmetia.roro.FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves 100000 bytes of audio/mpeg, a page for a path ending in .html, and 404 for a
        // path naming "missing".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The bodies are zero bytes of a fixed length, so Content-Length is known and a whole
            // audio file is 100000 bytes.
            byte[] body = new byte[path.endsWith(".html") ? 10 : 100000];
            // The charset parameter on the page type checks that FileDownloader compares only the
            // part before ';'.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still sends a body, but FileDownloader fails on the code before reading it.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = ServiceHost.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests replace controller with a second service, so this destroys whichever one is
        // current.
        controller.destroy();
        server.stop(0);
    }

    private void download(String name, PendingIntent autoPlay) {
        // autoPlay is requested exactly when a PendingIntent is given, and the intent extra may be
        // null.
        ServiceHost.send(controller, new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + name)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay));
    }

    private void select(String cacheName) {
        // The tests rely on the selected cache being in use once this returns.
        service.selectCache(cacheName, true);
        ServiceHost.runStarted();
    }

    private AudioCacheMap file(String cacheName) throws Exception {
        // Reads the file in private storage, apart from the service's map, so it shows what was
        // actually saved.
        return AudioCacheMap.read(app, cacheName);
    }

    @Test
    public void downloadsIntoTheCacheFolderWithProgress() {
        // Records only these three actions. For each file the expected order is QUEUED,
        // DOWNLOADING, the DOWNLOADING event, DOWNLOADED and the DOWNLOADED event.
        List<Intent> events = ServiceHost.record(AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_STATUS_CHANGE);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the download notification at each PROGRESS event, so the list holds its
                // successive contents.
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, ServiceHost.filter(DOWNLOADER + "PROGRESS"));
        // One PendingIntent serves both downloads. Each finished download sends it once, so two
        // "play" broadcasts are expected.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        download("a.mp3", play);
        download("b.mp3", play);

        // audio_cache is the channel CacheWorker names for its foreground notification.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            File file = new File(service.getItemPath(base + name));
            // Each file lands directly in the cache folder.
            assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
            assertEquals(100000, file.length());
            assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(base + name).state);
            assertTrue(service.isItemAvailable(base + name));
        }
        List<String> actions = new ArrayList<>();
        for (Intent event : events) {
            // EXTRA_STATUS is absent on the DOWNLOADING and DOWNLOADED events, so those show as
            // null.
            actions.add(event.getAction() + " " + event.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        String status = AudioCacheService.BROADCAST_STATUS_CHANGE + " ";
        // Only the first five events, those of a.mp3, are compared; the order of the two files'
        // events after that is left open.
        assertEquals(List.of(status + "QUEUED", status + "DOWNLOADING", AudioCacheService.BROADCAST_DOWNLOADING + " null",
                status + "DOWNLOADED", AudioCacheService.BROADCAST_DOWNLOADED + " null"), actions.subList(0, 5));
        // Five events for each of the two files.
        assertEquals(10, actions.size());
        Notification last = progress.get(progress.size() - 1);
        // With 100000 bytes, step is 65536, so progress goes out once past 65536 and once at the
        // end; the last notification must show 100000 of 100000.
        assertEquals(100000, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2, countPlays());
        // Foreground ends once both downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private int countPlays() {
        int plays = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            plays += "play".equals(intent.getAction()) ? 1 : 0;
        }
        return plays;
    }
    @Test
    public void secondDownloadIsAlreadyInCacheAndTheNextDownloadStillSaves() throws Exception {
        select("hits");
        download("a.mp3", null);
        // Recording starts after the first download, so only the second request's event is seen.
        List<Intent> events = ServiceHost.record(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        download("a.mp3", null);
        // The event names the URI that was already present.
        assertEquals(base + "a.mp3", events.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // After the hit, the item reads as READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(base + "a.mp3").state);
        // The cache hit started no download, so the end of the next one is the last and saves.
        download("b.mp3", null);
        // The file of "hits" must list b.mp3 as available, so the cache was saved after b.mp3
        // finished.
        assertTrue(file("hits").isAvailable(base + "b.mp3"));
    }

    @Test
    public void refusedAndFailedDownloadsAreErrors() {
        List<Intent> errors = ServiceHost.record(AudioCacheService.BROADCAST_ERROR);
        // Refused for its text/html type, going by the error text checked below.
        download("page.html", null);
        download("missing.mp3", null);
        // FileDownloader's messages are "Unacceptable type ... for ..." and "HTTP 404 for ...";
        // the test finds them in the error event's EXTRA_FILE.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(base + name).state);
            // Nothing is left at the item's path, because the fetch went to a .part file that
            // FileDownloader deletes on error.
            assertFalse(new File(service.getItemPath(base + name)).exists());
        }
        // Failed downloads still end foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        download("a.mp3", null);
        String path = service.getItemPath(base + "a.mp3");
        List<Intent> deleted = ServiceHost.record(AudioCacheService.BROADCAST_DELETED);
        ServiceHost.send(controller, new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "a.mp3"));
        assertFalse(new File(path).exists());
        // The DELETED event gives the removed file's path in EXTRA_TO_PATH.
        assertEquals(path, deleted.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.isItemAvailable(base + "a.mp3"));
        // The item stays in the map, back at READY with its flag cleared.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(base + "a.mp3").state);
    }

    @Test
    public void fileThatCannotBeDeletedIsAnError() throws Exception {
        download("a.mp3", null);
        File path = new File(service.getItemPath(base + "a.mp3"));
        // Puts a non-empty directory where the file was, so File.delete fails and the path still
        // exists.
        assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());
        List<Intent> errors = ServiceHost.record(AudioCacheService.BROADCAST_ERROR);
        // The call answers true, and the failure arrives only afterwards as an ERROR event.
        assertTrue(service.deleteItem(base + "a.mp3"));
        ServiceHost.runStarted();
        assertEquals("Unable to delete file " + path, errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The item keeps its flag when its file could not be removed.
        assertTrue(service.isItemAvailable(base + "a.mp3"));
    }

    @Test
    public void boundClientReadsAndChangesItems() {
        // onBind hands out a LocalBinder, whose service the test then uses only through the
        // AudioCacheApi interface.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<Intent> changes = ServiceHost.record(AudioCacheService.BROADCAST_STATUS_CHANGE);
        String uri = base + "c.mp3";
        assertFalse(api.hasItem(uri));
        // An unknown URI gives "" as its path, as AudioCacheMap.getPath does for an item with no
        // file name.
        assertEquals("", api.getItemPath(uri));
        // This setter creates the item it names.
        api.setItemSizeAndState(uri, 42, CacheItem.CacheItemState.CANCELLED);
        // LocalBroadcastManager delivers on the main looper, so the status event is read only
        // after ServiceHost.idle.
        ServiceHost.idle();
        assertTrue(api.hasItem(uri));
        assertEquals(42, api.getItem(uri).downloadedSize);
        assertEquals("CANCELLED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        // CANCELLED with the flag unset does not count as available.
        assertFalse(api.isItemAvailable(uri));
        api.setItemFlag(uri, true);
        assertTrue(api.isItemAvailable(uri));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() {
        // a.mp3 becomes the oldest item of the map.
        download("a.mp3", null);
        File oldest = new File(service.getItemPath(base + "a.mp3"));
        List<Intent> deleted = ServiceHost.record(AudioCacheService.BROADCAST_DELETED);
        // Adding capacity new keys takes the map one past capacity on the last key. With capacity
        // 3, a, 0 and 1 fill the map and 2 evicts a.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemState(base + i, CacheItem.CacheItemState.READY);
        }
        ServiceHost.idle();
        // Eviction deleted the file as well as the item.
        assertFalse(oldest.exists());
        assertFalse(service.hasItem(base + "a.mp3"));
        assertEquals(base + "a.mp3", deleted.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Only the single oldest item is dropped.
        assertTrue(service.hasItem(base + "0"));
    }

    @Test
    public void saveWritesTheCacheFileOnlyIfChangedWhenAsked() throws Exception {
        download("a.mp3", null);
        List<Intent> saved = ServiceHost.record(AudioCacheService.BROADCAST_SAVED);
        // The same intent is sent twice; the second time it also carries EXTRA_ONLY_IF_CHANGED and
        // keeps the file name.
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved");
        ServiceHost.send(controller, save);
        assertEquals("saved", saved.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(file("saved").isAvailable(base + "a.mp3"));
        // Deleting the file makes a second write visible if one happens.
        assertTrue(app.getFileStreamPath("saved").delete());
        ServiceHost.send(controller, save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        // Nothing changed since the first save, so there is no file and no second SAVED event.
        assertFalse(app.getFileStreamPath("saved").exists());
        assertEquals(1, saved.size());
    }

    @Test
    public void selectedCacheIsLoadedFromItsFile() {
        select("kept");
        download("a.mp3", null);
        // The next service is expected to find "kept" in its file, written while this one was
        // destroyed.
        controller.destroy();
        ServiceHost.runStarted();
        // Registering null for "kept" leaves no map in memory, so the new service has to read the
        // file, as the LOADED event shows.
        AudioCacheService.registerCache("kept", null);

        controller = ServiceHost.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
        service = controller.get();
        List<Intent> loaded = ServiceHost.record(AudioCacheService.BROADCAST_LOADED);
        select("kept");
        // The LOADED event carries the request's extras, hence the file name.
        assertEquals("kept", loaded.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemAvailable(base + "a.mp3"));
        // State and flag come back from the file as they were saved.
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(base + "a.mp3").state);
    }

    @Test
    public void missingOrUnreadableCacheFileIsAnError() throws Exception {
        List<Intent> errors = ServiceHost.record(AudioCacheService.BROADCAST_ERROR);
        // A missing file; the test expects this to end as an ERROR event too.
        ServiceHost.send(controller, new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "absent"));
        try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // A lone "{" is not valid JSON, and AudioCacheMap.read rejects it with an IOException.
            out.write("{".getBytes());
        }
        ServiceHost.send(controller, new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "broken"));
        assertEquals(2, errors.size());
        // Nothing is registered for a file that could not be read, since AudioCacheLoader
        // registers only after a successful read.
        assertNull(AudioCacheService.getCache("broken"));
    }

    @Test
    public void mergeLoadTakesInAnotherCacheAndDeletesItsFile() throws Exception {
        select("merged");
        download("a.mp3", null);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // z.mp3 is DOWNLOADED in state, but its flag is unset.
        other.setState(base + "z.mp3", CacheItem.CacheItemState.DOWNLOADED);
        other.write(app, "other");
        List<Intent> loaded = ServiceHost.record(AudioCacheService.BROADCAST_LOADED);
        // The loader is started directly rather than through the service, with MERGE_AND_DELETE,
        // which the loader passes back in its events.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra("com.dalmetia.roro.extra.MERGE_AND_DELETE", true));
        ServiceHost.runStarted();
        assertEquals("other", loaded.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // After the merge, the current map and the registered "merged" map both hold z.mp3 and
        // a.mp3 is untouched. "other" is neither registered nor on disk, and notfound_other is
        // set.
        assertTrue(service.hasItem(base + "z.mp3"));
        assertTrue(service.isItemAvailable(base + "a.mp3"));
        assertTrue(AudioCacheService.getCache("merged").hasItem(base + "z.mp3"));
        assertNull(AudioCacheService.getCache("other"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        select("first");
        // Queued while "first" is current; the fetch finishes after "second" is selected.
        assertTrue(service.queueDownload(base + "a.mp3"));
        List<Intent> downloaded = ServiceHost.record(AudioCacheService.BROADCAST_DOWNLOADED);
        select("second");
        assertEquals(base + "a.mp3", downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The finished download is written to the file of "first", the record AudioCacheUpdater
        // makes for a cache that is not current.
        assertTrue(file("first").isAvailable(base + "a.mp3"));
        // The request no longer counts as pending.
        assertFalse(service.isPendingDownload(base + "a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void lastDownloadSavesTheCurrentCacheAndDestroySavesChanges() throws Exception {
        select("current");
        download("a.mp3", null);
        // Saved after the last download without a save request.
        assertTrue(file("current").isAvailable(base + "a.mp3"));
        // A change counts as unsaved only when it comes in a later millisecond than the save.
        Thread.sleep(2);
        service.setItemState(base + "b.mp3", CacheItem.CacheItemState.QUEUED);
        // Destroying the service writes the later, unsaved change.
        controller.destroy();
        ServiceHost.runStarted();
        assertEquals(CacheItem.CacheItemState.QUEUED, file("current").getItem(base + "b.mp3").state);
    }

    @Test
    public void changeWhileASaveRunsIsSavedOnDestroy() throws Exception {
        select("current");
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        // Building the saver from the next started-service intent lets the test run it at a chosen
        // moment.
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ServiceHost.idleWorkers();
        // The file is written; its SAVED result waits on the main looper while the change comes.
        Thread.sleep(2);
        // This change comes after the file was written but before SAVED is delivered.
        service.setItemState(base + "b.mp3", CacheItem.CacheItemState.QUEUED);
        ServiceHost.idle();
        // The test expects destroy to write this change, even though a SAVED result arrived after
        // it.
        controller.destroy();
        ServiceHost.runStarted();
        assertEquals(CacheItem.CacheItemState.QUEUED, file("current").getItem(base + "b.mp3").state);
    }
}
