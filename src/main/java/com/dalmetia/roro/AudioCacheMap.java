/*
 * Keeps one cache's items in insertion order, so the first key put in is the first evicted. It
 * tells DeleteListener of evictions and StatusListener of state and size changes while holding the
 * map's lock. Only setters and putAll add items; getters never do. toJson and putAll define the
 * JSON form that write and read move through a private file, and merge uses the same form to copy
 * another map.
 */
package com.dalmetia.roro;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache, keyed by source URI, and the folder their files go in. It holds at most
 * capacity items: past that the oldest item's file is deleted and the item dropped. The
 * background services read and write it, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * Built with capacity 0, so the put that adds an item also evicts it and this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read at each eviction rather than captured, so a listener set after construction is still
     * told.
     */
    DeleteListener deleteListener;
    /**
     * Set from outside the class; while it is null, changes go unreported.
     */
    AudioCacheApi.StatusListener statusListener;

    private final String directory;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this(capacity, deleteListener, new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalmetia.roro/cache/audio").getAbsolutePath());
    }

    private AudioCacheMap(final int capacity, DeleteListener deleteListener, String directory) {
        this.deleteListener = deleteListener;
        this.directory = directory;
        // Insertion order: a get does not move an item, and re-putting an existing key keeps its
        // place, which is why putAll removes before it puts.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. Only the put that makes the size capacity + 1 evicts:
                // with capacity 3, the fourth distinct key drops the first.
                if (size() <= capacity) {
                    return false;
                }
                // getPath takes this map's lock, which the setter that caused the put already
                // holds; the lock is reentrant, so the call goes through.
                String path = getPath(eldest.getKey());
                File file = new File(path);
                // A file already gone counts as deleted. So does an item with no file name,
                // because its path "" names no existing file.
                boolean deleted = file.delete() || !file.exists();
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
                // The item leaves the map even when its file could not be deleted; the listener's
                // flag is the only record of that.
                return true;
            }
        };
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh empty item, which is neither null nor added to the map.
        // Changes to it are lost, its flag is false and its file name is "".
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isAvailable(String key) {
        // Availability is the flag alone; the state is not consulted.
        return getItem(key).flag;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The directory plus the item's file name, or "" when the item has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : new File(directory, fileName).getAbsolutePath();
    }

    /**
     * The URI's last path segment, made safe for a file name, behind the URI's hash so that two
     * URIs with the same last segment get two files.
     */
    public String makeFileName(String uri) {
        // getLastPathSegment is null for a URI with no path, which leaves just the hash and the
        // underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a b.mp3" gives "a_b.mp3".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hashCode unsigned, so the prefix has no minus sign and is
        // at most eight digits.
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Callers hold the lock. The put here can evict the oldest item through removeEldestEntry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        obtain(key).state = state;
        // The listener runs while the map's lock is held, so it must not wait on another thread
        // that needs this map.
        notifyStatus(key, state);
    }

    public synchronized void setSize(String key, int downloadedSize) {
        CacheItem item = obtain(key);
        item.downloadedSize = downloadedSize;
        // Reports the unchanged state, so a listener sees a size change as a status event too.
        notifyStatus(key, item.state);
    }

    public synchronized void setSizeAndState(String key, int downloadedSize, CacheItem.CacheItemState state) {
        CacheItem item = obtain(key);
        item.downloadedSize = downloadedSize;
        item.state = state;
        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.CacheItemState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in copies of the other map's items; where both hold a URI, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Going through JSON gives fresh CacheItem copies. It locks the other map and then this
        // one, never both at once. The other map's directory is not taken, so its items' paths now
        // resolve under this map's directory.
        try {
            putAll(other.toJson().getJSONArray("items"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void putAll(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem(json.getString("key"));
            item.fileName = json.getString("fileName");
            item.downloadedSize = json.getInt("size");
            // A state name not in CacheItemState makes valueOf throw IllegalArgumentException,
            // which is not a JSONException and passes through read unconverted.
            item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
            item.flag = json.getBoolean("flag");
            // Removing first moves a replaced key to the newest place; a plain put would keep its
            // old place.
            items.remove(item.key);
            // Each put can evict, and eviction deletes the evicted item's file even with no
            // DeleteListener, as in a map made by read.
            items.put(item.key, item);
        }
    }

    /**
     * The file format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: JSON
     * with the folder and each item's key, fileName, size, state and flag, oldest item first.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // values() yields the items oldest first, and putAll relies on that order to rebuild the
        // same order of eviction.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("key", item.key)
                    .put("fileName", item.fileName)
                    .put("size", item.downloadedSize)
                    .put("state", item.state.name())
                    .put("flag", item.flag));
        }
        // The directory is saved so that read restores the folder the files were in, not the
        // current default.
        return new JSONObject().put("directory", directory).put("items", array);
    }

    /**
     * Writes this map into the app's private file of that name.
     */
    void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // toJson holds the lock only while it builds the JSON; the write itself runs unlocked.
            out.write(toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the app's private file of that name; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end. With a non-empty buffer it never returns 0 before that.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            // The text is decoded only once it is whole, so a multibyte character split across
            // buffers stays intact.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Capacity is not stored in the file, so the map read here takes the service's default
            // and has no DeleteListener.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null,
                    json.getString("directory"));
            map.putAll(json.getJSONArray("items"));
            return map;
        } catch (JSONException e) {
            // JSON errors become IOException, so callers get one exception type for both I/O
            // failures and bad content.
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }
}
