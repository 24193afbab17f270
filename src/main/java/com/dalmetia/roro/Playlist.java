/*
 * Holds a playlist's metadata and tracks in public fields, with two helpers that produce one.
 * PlaylistLoader reads the JSON file, and the constructor that takes a loader turns its parsed
 * JSON into a Playlist. PlaylistExpander assembles a playlist from parallel arrays. Each helper
 * exposes a volatile state that another thread can read or set to CANCELLED. load, addTracks and
 * build leave CANCELLED in place, while save sets RUNNING regardless.
 */
package com.dalmetia.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps one in an app's private file as JSON: the
 * fields below, "tracks" and the "timestamp" of saving. PlaylistExpander builds one with tracks.
 */
public class Playlist {
    /**
     * Immutable. A field is null when its key was absent from the JSON or when its array was
     * shorter than the list of files.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String artworkUrl;
    /**
     * Filled in place by the loader constructor and by PlaylistExpander.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which sets the other fields in build.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Reads the loader's parsed JSON directly, so load must have completed first.
        JSONObject json = loader.json;
        // The null fallback keeps a missing key null instead of an empty string. save leaves out
        // null fields, because org.json's put removes a key given null, so those fields come back
        // as null.
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artist = json.optString("artist", null);
        album = json.optString("album", null);
        artworkUrl = json.optString("artworkUrl", null);
        // A missing tracks array leaves the list empty.
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
    }

    public static class PlaylistLoader {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so a cancel written by another thread is seen here; the loader itself never
         * sets CANCELLED.
         */
        public volatile State state = State.PENDING;
        /**
         * When the playlist was saved, in wall-clock milliseconds.
         */
        public long timestamp;
        /**
         * Null with the no-argument constructor, which suits load only; save needs a playlist.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // The array is sized from the file's length on disk, and readFully needs exactly
                // that many bytes, throwing EOFException if fewer arrive.
                byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
                in.readFully(bytes);
                json = new JSONObject(new String(bytes, "UTF-8"));
                // timestamp is required: a file without it fails with a JSONException, which is
                // wrapped below.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                // A FileNotFoundException lands here too, since it is an IOException, and leaves
                // the state FAILED.
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel that came during the read keeps CANCELLED, even though json and timestamp
            // are already filled.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist into the app's private file, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // Set without checking for a cancel, so a cancelled loader becomes RUNNING here.
            state = State.RUNNING;
            // MODE_PRIVATE replaces the earlier file rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Taken before writing and stored both in the field and in the file, so the two
                // match.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artist", playlist.artist)
                        .put("album", playlist.album).put("artworkUrl", playlist.artworkUrl)
                        .put("tracks", tracks).put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            state = State.DONE;
        }
    }

    public static class PlaylistExpander {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String description;
        public String artist;
        public String album;
        public String artworkUrl;
        /**
         * Created in the constructor and returned by every build, so repeated builds give the same
         * object.
         */
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // A cancelled expander stays CANCELLED and adds nothing, because the loop below checks
            // as well.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Checks for a cancel before each track, so a cancel from another thread stops the
            // loop part way.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // files sets the count. Shorter arrays give null past their end, so three files
                // with one title give a title to the first track only; extra entries are ignored.
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return (i < values.length) ? values[i] : null;
        }

        public Playlist build() {
            // Copies the builder's fields on every call, so a later build picks up changed values.
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artworkUrl = artworkUrl;
            if (!isCancelled()) {
                state = State.DONE;
            }
            // Returned even when cancelled, holding whatever tracks were added before the cancel.
            return playlist;
        }

        /**
         * Can be called from another thread; the volatile state makes the change visible to the
         * loop in addTracks.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
