/*
 * Handles one request at a time on the IntentService worker thread. It parses the named cache file
 * in the app's private files folder and hands the resulting map to AudioCacheService, so others
 * can look it up by file name.
 */
package com.mivorio.dev455392.app675995;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map stored under FILENAME, registers it with
 * {@link AudioCacheService#putCacheMap} and answers LOADED, FILE_NOT_FOUND or ERROR, with the
 * FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev455392.app675995.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.MERGE_AND_DELETE", false));
        final File file = getFileStreamPath(filename);
        // A missing file gets its own answer, FILE_NOT_FOUND, apart from ERROR for a file that
        // exists but cannot be parsed.
        if (!file.exists()) {
            result.setAction("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                result.setAction("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result.setAction("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Sent after every one of the three outcomes. The echoed extras let a listener match the
        // answer to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
