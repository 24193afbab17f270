/*
 * Exercises the playlist manager service end to end. Each test sends it an action intent through
 * ServiceHost, which runs the service and its queued work to completion, then checks the stored
 * status and the last local broadcast. The loaded playlist is static state on the manager, which
 * tests set directly before saving or expanding. Saved playlists live in the app's private files,
 * so a save followed by a load in one test goes through storage; a load or expansion also hands
 * the playlist to AudioService.
 */
package com.dalmetia.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_1603142073_2fba5ac430_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.dalmetia.roro.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by a receiver registered anew before each test, in arrival order.
     */
    private List<Intent> events;

    @Before
    public void setUp() {
        events = ServiceHost.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    private static Intent request(String action, String filename) {
        // Action and extra names are built from the manager's prefix and a fixed extra namespace;
        // the filename may be null, as it is for CANCEL.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expansion end in SAVED under the same filename;
        // the four arrays are the shipped resources the tracks are read from.
        return request("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private PlaylistStatus run(Intent intent) {
        ServiceHost.start(Audioplayer_1603142073_2fba5ac430_PlaylistManager.class, intent);
        // The status is read after all started work has finished, so it is the final one for this
        // request.
        return Audioplayer_1603142073_2fba5ac430_PlaylistManager.readStatus(app);
    }

    private String last() {
        Intent event = events.get(events.size() - 1);
        // Gives for example "broadcast.PLAYLIST_SAVED null": the action without the prefix, then
        // the STATUS extra, which string concatenation prints as null when it is absent.
        return event.getAction().substring(PREFIX.length()) + " " + event.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist.PlaylistExpander expander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Days");
        expander.description = "A day";
        expander.artist = "Roro";
        expander.album = "Hours";
        expander.artworkUrl = "file:///art.png";
        return expander;
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryFieldAndTrack() {
        Playlist saved = expander().addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"audio/mpeg", "audio/ogg"}).build();
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, run(request("SAVE", "days")));
        assertEquals("broadcast.PLAYLIST_SAVED null", last());

        // Clearing the loaded playlist first proves that the one checked below came from the file.
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, run(Audioplayer_1603142073_2fba5ac430_PlaylistManager.createLoadIntent(app, "days")));
        assertEquals("broadcast.PLAYLIST_LOADED null", last());
        Playlist loaded = Audioplayer_1603142073_2fba5ac430_PlaylistManager.getLoadedPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("p1|Days|A day|Roro|Hours|file:///art.png", String.join("|", loaded.id, loaded.title,
                loaded.description, loaded.artist, loaded.album, loaded.artworkUrl));
        Playlist.Track track = loaded.tracks.get(1);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3|B|second|audio/ogg", String.join("|", track.file, track.title, track.description, track.trackType));
    }

    @Test
    public void staleMissingBrokenOrUnnamedPlaylistIsNotLoaded() throws Exception {
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(expander().build());
        run(request("SAVE", "old"));
        // The file is at least 20 ms old by the time of the load, so a 10 ms maximum age marks it
        // STALE instead of loading it.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, run(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
        assertEquals(PlaylistStatus.NOT_FOUND, run(request("LOAD", "absent")));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // A file holding only an opening brace must give ERROR_LOADING rather than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("broken", 0)) {
            out.write("{".getBytes());
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run(request("LOAD", "broken")));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        // An empty filename fails with the general ERROR broadcast, not with PLAYLIST_NOT_LOADED
        // like the cases above.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(request("LOAD", "")));
        assertEquals("broadcast.ERROR ERROR_LOADING", last());
    }

    @Test
    public void expandAddsTheShippedTracksAndSaves() {
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(expander().build());
        assertEquals(PlaylistStatus.SAVED, run(expand("expanded")));
        // The expansion broadcast is the first one recorded, ahead of the save that follows it.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", events.get(0).getAction());
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        Playlist expanded = Audioplayer_1603142073_2fba5ac430_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The starting playlist had no tracks, so after expansion there is one track per shipped
        // title; the description is kept.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals("A day", expanded.description);

        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1603142073_2fba5ac430_PlaylistManager.createLoadIntent(app, "expanded"));
        Playlist loaded = Audioplayer_1603142073_2fba5ac430_PlaylistManager.getLoadedPlaylist();
        // Reloading the saved expansion checks that the last track survived the file round trip.
        assertEquals(titles[titles.length - 1], loaded.tracks.get(titles.length - 1).title);
    }

    @Test
    public void expandOrSaveWithNothingLoadedIsAnError() {
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand("none")));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
        assertEquals(PlaylistStatus.ERROR_SAVING, run(request("SAVE", "none")));
        assertEquals("broadcast.ERROR ERROR_SAVING", last());
        // Nothing was written for the failed save.
        assertFalse(app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelStopsTheQueuedLoadOrExpansion() {
        Audioplayer_1603142073_2fba5ac430_PlaylistManager.setLoadedPlaylist(expander().build());
        run(request("SAVE", "queued"));
        Intent[] queued = {request("LOAD", "queued"), expand("queued")};
        String[] expected = {"broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"};
        for (int i = 0; i < queued.length; i++) {
            // A fresh service instance per case, so the CANCEL is the only request before the
            // queued one.
            ServiceController<Audioplayer_1603142073_2fba5ac430_PlaylistManager> controller =
                    Robolectric.buildService(Audioplayer_1603142073_2fba5ac430_PlaylistManager.class).create();
            ServiceHost.send(controller, request("CANCEL", null));
            ServiceHost.send(controller, queued[i]);
            // The cancel sent first applies to the next load or expansion, which ends in a
            // CANCELLED status instead of running.
            assertEquals(expected[i], last());
        }
        // The playlist seeded at the start is still loaded with no tracks: the load did not
        // replace it and the expansion added none.
        assertEquals(0, Audioplayer_1603142073_2fba5ac430_PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1603142073_2fba5ac430_PlaylistManager.readStatus(app));
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each string is loadingOrExpanding, savingOrExpanding and isExpanding for the status at
        // the same index; EXPANDING counts as all three.
        String[] expected = {"true false false", "true true true", "false true false", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the manager's preferences file under the key STATUS,
            // where the helpers read it.
            app.getSharedPreferences("com.dalmetia.roro.Audioplayer_1603142073_2fba5ac430.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i], Audioplayer_1603142073_2fba5ac430_PlaylistManager.isLoadingOrExpanding(app) + " "
                    + Audioplayer_1603142073_2fba5ac430_PlaylistManager.isSavingOrExpanding(app) + " "
                    + Audioplayer_1603142073_2fba5ac430_PlaylistManager.isExpanding(app));
        }
    }
}
