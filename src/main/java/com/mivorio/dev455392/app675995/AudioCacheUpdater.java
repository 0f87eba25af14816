package com.mivorio.dev455392.app675995;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = uri, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and answers SAVED or ERROR with the
 * extras it was given. Started as a foreground service, it is in the foreground from its start.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.AUDIO_CACHE_FILENAME");
        final String uri = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.KEY");
        final Intent result = new Intent("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                final File file = getFileStreamPath(filename);
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            cacheMap.setPath(uri, intent.getStringExtra("com.mivorio.dev455392.app675995.extra.PATH"));
            cacheMap.setDownloaded(uri, true);
            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(openFileOutput(filename, MODE_PRIVATE));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
