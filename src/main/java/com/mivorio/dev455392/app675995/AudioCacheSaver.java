package com.mivorio.dev455392.app675995;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and answers SAVED or ERROR with the
 * FILENAME. Started as a foreground service, it is in the foreground from its start.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that the cache starts in the foreground, on the cache's notification channel.
     */
    static void startForeground(final Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
        final Intent result = new Intent("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", filename);
        try {
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                throw new IOException("No cache map for " + filename);
            }
            cacheMap.write(openFileOutput(filename, MODE_PRIVATE));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
