/*
 * The operations a bound client can call on the audio cache: per-uri progress, state and
 * availability updates, lookups, downloads, deletes, and switching or merging cache files by name.
 */
package com.mivorio.dev455392.app675995;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} can ask of it.
 */
public interface AudioCacheApi {

    /**
     * Called with the uri and its new state, as AudioCacheMap.setState reports them.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheState state);

    void setAvailable(String uri, boolean available);

    boolean isCached(String uri);

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    CacheItem getItem(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    boolean deleteFile(String uri);

    void cancelDownload(String uri);

    void mergeAndDelete(String filename);

    void switchTo(String filename);
}
