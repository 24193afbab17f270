/*
 * Drives the app's services once from a test run, as a caller would, and prints every broadcast
 * they send. It first downloads the audio at the given URL through AudioCacheService, saves the
 * cache and prints the cached file. It then saves, loads and expands a playlist through the
 * playlist manager. Last, it prints the tracks AudioService ended up holding. Each step goes
 * through ServiceHost, so its work and broadcasts are finished before the next step begins.
 */
package com.dalmetia.roro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * The start, not a test: under Robolectric, which does Android's part, it sends the intents that
 * the app's callers send and prints each broadcast with its extras. Run it with
 * mvn -q test -Dtest=StartExample -Durl=URL_OF_AN_AUDIO_FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String PLAYLISTS = Audioplayer_1603142073_2fba5ac430_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.dalmetia.roro.PlaylistManager.extra.";

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The playlist broadcasts listened for below all begin with this.
        String playlists = PLAYLISTS + "broadcast.";
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints each broadcast as it arrives, so the output follows the order of the
                // steps below.
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }, ServiceHost.filter(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_CANCELLED, playlists + "PLAYLIST_LOADED", playlists + "PLAYLIST_NOT_LOADED",
                playlists + "PLAYLIST_SAVED", playlists + "PLAYLIST_EXPANDED", playlists + "ERROR"));

        String url = System.getProperty("url");
        // ACTION_START comes first; later commands go to the same service instance through send.
        ServiceController<AudioCacheService> audioCache =
                ServiceHost.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
        ServiceHost.send(audioCache, new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        ServiceHost.send(audioCache, new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache"));
        // Looked up on the same service instance that downloaded it.
        File file = new File(audioCache.get().getItemPath(url));
        System.out.println("cache folder " + audioCache.get().getCacheDirectory() + ": " + file.getName()
                + ", " + file.length() + " bytes");

        // Saving needs a loaded playlist, so an empty one is set first.
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistExpander("start", "Start").build());
        ServiceHost.start(Audioplayer_1603142073_2fba5ac430_PlaylistManager.class,
                new Intent(PLAYLISTS + "action.SAVE").putExtra(EXTRA + "FILENAME", "start_playlist"));
        // Loading the file just saved replaces the loaded playlist and hands it to AudioService.
        ServiceHost.start(Audioplayer_1603142073_2fba5ac430_PlaylistManager.class,
                Audioplayer_1603142073_2fba5ac430_PlaylistManager.createLoadIntent(app, "start_playlist"));
        // Without SAVE_AFTER_EXPANDING, this expands the loaded playlist from the four shipped
        // arrays.
        ServiceHost.start(Audioplayer_1603142073_2fba5ac430_PlaylistManager.class, new Intent(PLAYLISTS + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        // AudioService.playlist is the playlist the manager handed over last, here the expanded
        // one.
        for (Playlist.Track track : AudioService.playlist.tracks) {
            System.out.println("track " + track.file + " " + track.title);
        }
    }
}
