package com.mivorio.dev455392.app675995;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by uri. A cache map is stored as a JSON object of uri to
 * {path, downloaded, state}.
 */
public class AudioCacheMap {

    /**
     * A shared map with no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleted(String file, String path, boolean success);
    }

    /**
     * A ConcurrentHashMap lets write and merge iterate while other threads add items. It rejects
     * null keys, so a null uri throws NullPointerException in every lookup and setter.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told of setState changes only. The path, downloaded and progress setters do not call it.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8. A missing field
     * throws JSONException and an unknown state name throws IllegalArgumentException. Progress is
     * not stored, so read items keep whatever progress a new CacheItem has, and the map has no
     * delete callback.
     */
    static AudioCacheMap read(final File file) throws IOException, JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
        }
        final JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject(uri);
            final CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Writes path, downloaded and state for each uri, but not progress.
     */
    void write(final OutputStream out) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path)
                    .put("downloaded", item.downloaded).put("state", item.state.name()));
        }
        // The caller's stream is closed here, even when the write fails.
        try (OutputStream stream = out) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates the entry on first use, so any setter adds an entry for an unknown uri.
     */
    private CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Also true for entries that exist only because a setter created them.
     */
    public boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    /**
     * Downloaded and not deleted since.
     */
    public boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty(), which is not stored, so lookups never add entries
        // the way setters do.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(final String uri) {
        return getItem(uri).path;
    }

    public CacheItem.CacheState getState(final String uri) {
        return getItem(uri).state;
    }

    /**
     * The folder that holds the cached files.
     */
    public String getDirectory() {
        // The folder's path only; this does not create the folder.
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the uri: the file name the uri suggests, after the uri's hash
     * so that equal names from different places don't meet.
     */
    public String createPath(final String uri) {
        // The prefix is the hash in unsigned hex. A hash of 6699 gives 1a2b_song.mp3 for a uri
        // ending in song.mp3, and a negative hash such as -1 gives eight digits,
        // ffffffff_song.mp3.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    public void setPath(final String uri, final String path) {
        item(uri).path = path;
    }

    public void setDownloaded(final String uri, final boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setProgress(final String uri, final int progress) {
        item(uri).progress = progress;
    }

    public void setState(final String uri, final CacheItem.CacheState state) {
        // The item is updated before the listener is called, on the caller's thread.
        item(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /**
     * Takes the other map's items that this one lacks. Where both hold a downloaded file for one
     * uri at different paths, this map's file stays and the other's is deleted.
     */
    public void merge(final AudioCacheMap other) {
        // Items this map lacks are taken over as the same objects, not copies. When both maps hold
        // an item, this map's item stays unchanged, whatever the other's state.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem mine = items.get(uri);
            if (mine == null) {
                items.put(uri, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
                // The path is captured for the listener. The delete runs in FileDeleteTask, and
                // its result goes to deleteCallback, or is dropped when that is null.
                final String path = theirs.path;
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(final boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleted(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
