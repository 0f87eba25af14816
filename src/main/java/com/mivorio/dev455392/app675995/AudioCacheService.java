/*
 * Keeps an index of downloaded audio, one AudioCacheMap per named cache file, and drives the
 * helper services that load, save, download and update it. The work is asynchronous. Each request
 * starts AudioCacheLoader, AudioCacheSaver, FileDownloader or AudioCacheUpdater, and their results
 * come back as local broadcasts to the four inner receivers. Those receivers update the current
 * map and rebroadcast under AudioCache.broadcast actions. Intents to the loader and saver carry
 * only a file name; the maps sit in the static cacheMaps registry under that name, where the
 * LOADED handler reads them back. Status changes stamp lastUpdateTime and completed saves stamp
 * lastSavedTime, which together decide whether a save is needed. Each download started here holds
 * a foreground notification until activeDownloads falls back to zero.
 */
package com.mivorio.dev455392.app675995;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods form the AudioCacheApi surface, reached through the binder from onBind.
 * Started intents reach the same work through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so the registry outlives any single service instance and is shared by every caller
     * of putCacheMap and getCacheMap in the process. It stays null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is in cacheMap. An empty value means none has been chosen
     * yet, which switchTo treats as a first load.
     */
    private String currentFile = "";
    /**
     * Name of the save now running, "" when none. startSave skips a second request for this name,
     * and AudioCacheSaverReceiver acts only on results for it.
     */
    private String savingFile;
    /**
     * Name to load once the running save ends. Each saver result loads it if it is non-empty and
     * then clears it, and loadFile clears it when it starts that same name.
     */
    private String pendingFile = "";
    /**
     * Name of the load in flight, "" when none. loadFile refuses a second load of this name, and
     * ordinary loader results for other names are ignored.
     */
    private String loadingFile;
    /**
     * Time of the last status change, applied load or merge. hasChanges compares it with
     * lastSavedTime.
     */
    private long lastUpdateTime;
    /**
     * On SAVED this is set to saveStartTime, not to the time the save finished.
     */
    private long lastSavedTime;
    /**
     * Wall-clock time at which the running save was requested.
     */
    private long saveStartTime;

    /**
     * All four receivers are registered with the local broadcast manager in onCreate and
     * unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Need to track downloads so we can stop service when no more
    private int activeDownloads;
    /**
     * Uris whose result should release the foreground notification. The set is created lazily as
     * an ArraySet and set back to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Carries every broadcast into and out of this service. It is set in onCreate, so nothing may
     * broadcast before that.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set on it persist
     * between builds unless they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * A null map removes the entry, so a caller can drop a name with putCacheMap(name, null). A
     * null or empty name is ignored.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created lazily on the first put, so getCacheMap returns null for every name until then.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when the name has no map.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile only when hasChanges is true. startSave still
     * ignores the call if currentFile is empty or that same file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Persists a per-name flag in the private "AudioCacheService" preferences. mergeAndDelete
     * reads the same key and returns early when the flag is set, so a marked file is not merged
     * again.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // The key is the prefix plus the cache file name, so each file has its own flag. apply
        // writes in the background.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    private AudioCacheApi.StatusListener listener;
    // Passes updates from AudioCacheMap to clients
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String file, final CacheItem.CacheState state) {
            // Stamping the time here is what makes hasChanges true after any state change the map
            // reports, so saveIfChanged and ONLY_IF_CHANGED saves pick the change up.
            lastUpdateTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver can rebuild it with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.mivorio.dev455392.app675995.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev455392.app675995.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * Receives delete results from the map. Success becomes a DELETED broadcast; failure becomes
     * an ERROR broadcast whose message is the unable_to_delete_file string formatted with the
     * path.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String file, final String path,
                                    final boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction, so the API methods have a map before onCreate runs. onCreate
     * replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);

    @Override
    public IBinder onBind(final Intent intent) {
        // A new LocalBinder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // In Oreo, need to create notification channel before creating a notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance and shows no badge, light, vibration or lock-screen
            // content. Its id must match the "audio_cache" id used in getNotificationBuilder, or
            // notifications on Android O and later have no valid channel.
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Prepare our cache map, if needed
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheCallback);
        }
        // The map reports state changes only through this listener. It must be set again whenever
        // cacheMap is replaced, as setCurrentFile and the merge path do.
        cacheMap.statusListener = statusListener;

        // Create broadcast receivers for downloader and async operations
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app675995.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Saver results. Only those naming the file in savingFile are acted on.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // Updater results report the download's uri under KEY, not a cache file name.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Remove broadcast receivers
        if (downloaderReceiver != null) {
            // The receivers are removed before cacheMap is nulled below, so no later result
            // reaches a handler that reads cacheMap without a null check.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final save below start even if a save of the same
            // file was still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This last save starts after the saver receiver is gone, so this instance never sees its
        // SAVED result.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the callbacks stops a map that lives on in the static registry from
            // calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app675995.AudioCache.action.START")) {
            // Nothing to do, the service is now running
        } else if (action.equals("com.mivorio.dev455392.app675995.AudioCache.action.SAVE_CACHE")) {
            // A SAVE_CACHE intent with no FILENAME extra falls back to currentFile. If both are
            // empty, startSave does nothing.
            String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.mivorio.dev455392.app675995.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when hasChanges is true. For example,
            // lastUpdateTime 1200 and lastSavedTime 1200 give false and nothing is saved; without
            // the flag it saves regardless.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev455392.app675995.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Only starts the load; it does not change currentFile. A later LOADED is applied only
            // when its name equals currentFile.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev455392.app675995.AudioCache.action.SET_ITEM")) {
            // Interface sets values

        } else if (action.equals("com.mivorio.dev455392.app675995.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is not used here.
            download(intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.mivorio.dev455392.app675995.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI"));
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * With no map registered for the name, a fresh map (or, when load is true, the map in use) is
     * registered and a load is requested, and the result arrives later through LOADED. With a
     * registered map, it takes over the callbacks. When load is true and it differs from the map in
     * use, merge(cacheMap) is called on it before it becomes current.
     */
    private void setCurrentFile(final String filename, final boolean load) {
        AudioCacheMap currentMap = getCacheMap(filename);
        if (currentMap == null) {
            // When load is false, or there is no map at all, the current map is replaced by an
            // empty one. When load is true the current entries are kept, registered under the new
            // name and carried into the load.
            if (!load || cacheMap == null) {
                cacheMap = new AudioCacheMap(cacheCallback);
            }
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // loadFile skips a name that is already loading, so two calls for one name start a
            // single load.
            loadFile(filename);
        } else {
            currentMap.deleteCallback = cacheCallback;
            currentMap.statusListener = statusListener;
            if (load && cacheMap != null && currentMap != cacheMap) {
                currentMap.merge(cacheMap);
            }
            cacheMap = currentMap;
        }
        // currentFile changes right after the load request is sent. The loader reports back later,
        // and its LOADED is applied only if the name still equals currentFile then.
        currentFile = filename;
    }

    final void loadFile(String filename) {
        // A null or empty name, or the name already in loadingFile, is ignored. loadingFile stays
        // set until a loader result for that name clears it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", filename);
            // Set before startService, so a second call for the same name made before any result
            // arrives is rejected.
            loadingFile = filename;
            startService(intent);

            // If match, reset
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Example: a status change at 5000 after lastSavedTime 4000 gives true. After a save requested
     * at 5100 completes, lastSavedTime becomes 5100 and the method gives false until the next
     * change.
     */
    private boolean hasChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * The builder uses the "audio_cache" channel created in onCreate. It is ongoing and alerts
     * only once, so repeated progress updates replace it without a new alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These three setters forward to the map and do nothing once onDestroy has nulled cacheMap.
     * Any change the map reports reaches clients through statusListener.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, available);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * One save runs at a time. A request for the name already in savingFile is dropped, not
     * queued. A request for another name overwrites savingFile, after which results for the
     * earlier name are ignored.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // Only the name goes into the intent, and the map is registered under that name
                // just before, so the registry holds the map being saved.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", filename);
                savingFile = filename;
                // Example: the save is requested at 1000, a status change arrives at 1200, and
                // SAVED comes at 1500. lastSavedTime becomes 1000, so hasChanges stays true.
                saveStartTime = System.currentTimeMillis();
                // On Android O and later this starts the saver as a foreground service, which the
                // platform requires to call startForeground soon after. Earlier versions use a
                // plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map these lookups return false, false, "" and CacheItem.empty() respectively.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Answers with contains, so any uri that has an entry counts, unlike isCached.
     */
    public final boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * A uri that is already pending returns true without a second request. Returns false when
     * there is no map, the uri is empty, or CachePolicy reports the cache unavailable. Each
     * download it starts raises activeDownloads and holds the foreground notification until a
     * receiver releases it.
     */
    public final boolean download(String uri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already in pendingDownloads returns true at once, so a repeated call neither
        // starts a second download nor raises activeDownloads again.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Check if this is already cached
            if (!overwrite && cacheMap.isCached(uri)) {
                String filePath = cacheMap.getPath(uri);
                // When the map says the uri is cached but the file is gone from disk, control
                // falls through and the file is downloaded again.
                if (new File(filePath).exists()) {
                    // A cache hit only sets READY and sends ALREADY_IN_CACHE with the path. It
                    // shows no notification and leaves the counter unchanged.
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When CachePolicy.isAvailable() returns false, nothing is queued and false is
            // returned.
            if (CachePolicy.isAvailable()) {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The increment is undone by a result handler that finds the uri pending or the
                // result matching the current file. stopForeground runs only at zero. Example: two
                // downloads raise the count to 2; the first DOWNLOADED lowers it to 1 and the
                // notification stays; the second lowers it to 0, saves if changed and removes the
                // notification.
                activeDownloads++;
                // Progress updates in FileDownloaderReceiver use the same notification id, so they
                // replace this notification instead of adding another.
                startForeground(R.id.audio_download_notification, notification);
                // The QUEUED state goes through the map, so statusListener broadcasts it and
                // stamps lastUpdateTime.
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // Ensure the cache directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // A path is created and stored in the map before the request, and the stored value
                // is read back for TO_PATH.
                String filePath = cacheMap.createPath(uri);
                cacheMap.setPath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.mivorio.dev455392.app675995.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY", autoplay);
                // We are now passing these values back in broadcast
                intent.putExtra("com.mivorio.dev455392.app675995.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev455392.app675995.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev455392.app675995.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev455392.app675995.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The uri is recorded after startService. Because the downloader starts later and
                // its results arrive as queued local broadcasts, the handlers find the uri already
                // pending.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the uri is empty, CachePolicy reports unavailable, or
     * the map does not mark the uri cached. Otherwise it returns true, even when the stored path
     * is empty and nothing is done.
     */
    public final boolean deleteFile(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 || !CachePolicy.isAvailable() ||
                !cacheMap.isCached(uri)) {
            return false;
        }
        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // Deletion runs in a FileDeleteTask. Returning true means only that the request
                // was made; the outcome arrives later as a DELETED or ERROR broadcast.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            // After a delete the entry stays in the map, marked not downloaded and
                            // set to READY.
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return true;
            } else {
                // A file already missing from disk is unmarked at once, and no DELETED broadcast
                // is sent.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setState(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel. The item's state and the pending set are
     * left alone here; they change only when a CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev455392.app675995.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev455392.app675995.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app675995.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE. broadcastErrorMessage
     * sends the same action with both extras.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String name, String msg) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.FILE", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED carry a cache file name under FILENAME. DOWNLOADED and DELETED carry a
     * uri and path under FROM_URI and TO_PATH.
     */
    final void broadcastLoaded(String name) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String name, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", name);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING result for a uri that download already added
     * does not grow the set.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED handler
     * then merges the current map into that file's map, keeps the result under currentFile,
     * deletes the file and marks the name not found.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // Skip delete if cache indicates it doesn't exist
        boolean notFound = false;
        if (filename.length() > 0) {
            final SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                // A name marked by markNotFound returns here, so a file already merged, or already
                // reported missing, is not requested again.
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound) {
            return;
        }

        // The current file is never merged into itself.
        if (!filename.equals(currentFile)) {
            // Let the loader read this cache file so it is merged into the current map and deleted
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev455392.app675995.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Switching to the name already current does nothing. With no current file, the existing
     * entries are kept and merged into the loaded map. Otherwise the current map is saved under
     * its own name first. Example: moving from "a" to "b" with no map for "b" saves "a", starts
     * "b" with an empty map and loads "b".
     */
    public final void switchTo(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(filename, true);
            } else {
                // Force save, if pending or actually storing, to ensure saved
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
                setCurrentFile(filename, false);
            }
        } else {
            // cacheMap is null only after onDestroy. The switch then goes ahead without saving
            // anything.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Each result for the name in savingFile frees the saver slot and then starts any pending
     * load. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Called when we broadcast an intent that we are listening for
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Changes made while the save ran may be missing from it, so they still count.
                    lastSavedTime = saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev455392.app675995.extra.FILENAME", filename);
                    // Clients learn of the completed save through AudioCache.broadcast.SAVED.
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSavedTime unchanged, so hasChanges still reports
                    // the unsaved work.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSavedTime unchanged, so the next saveIfChanged
                    // retries it.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: merges requested
     * by mergeAndDelete, and ordinary loads requested by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Called when we broadcast an intent that we are listening for
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file
                        // NOTE: loadingFile / pendings don't apply
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is looked up by the merged file's name. Without one,
                            // success stays false and nothing is broadcast.
                            AudioCacheMap currentMap = getCacheMap(filename);

                            if (currentMap != null) {
                                success = true;
                                // Copy from current to new, but don't force save
                                currentMap.deleteCallback = cacheCallback;
                                currentMap.statusListener = statusListener;

                                // The current entries are merged into the loaded map, which then
                                // becomes the current map.
                                if (currentMap != cacheMap) {
                                    if (cacheMap != null) {
                                        currentMap.merge(cacheMap);
                                    } else {
                                        cacheMap = currentMap;
                                    }
                                }
                                cacheMap = currentMap;
                                // Keep the merged map under the current file
                                putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // outcome is not checked.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // Result is not used
                                        }
                                    }).execute(path);
                                }
                                // Marking the name makes later mergeAndDelete calls for it return
                                // early, even if the background delete fails.
                                markNotFound(AudioCacheService.this, filename);
                                // Drop the map of the merged file
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Moving lastUpdateTime makes hasChanges true, so the merged map is saved
                        // under currentFile by the next saveIfChanged or ONLY_IF_CHANGED save.
                        if (success) {
                            // Notify UI
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a name that is no longer current is dropped.
                        if (filename.equals(currentFile)) {
                            // With load true, setCurrentFile adopts the registered map and, when
                            // it differs from the map in use, merges the entries held before the
                            // load into it.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Notify UI
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared last, so another load of the same name can
                            // start afterwards.
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.MERGE_AND_DELETE", false)) {
                    // Remember the missing file, to avoid repeated merge attempts
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // First notify, then clear in case new file set
                    broadcastError();
                    loadingFile = "";
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FILENAME");
                // Errors from a merge are ignored and the name is left unmarked, so a later
                // mergeAndDelete tries it again.
                if (!intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // First notify, then clear in case new file set
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, started below for downloads that belong to a cache
     * file other than the current one; KEY holds the uri. A result for a pending uri releases it
     * from pendingDownloads and activeDownloads, as FileDownloaderReceiver does for applied
     * downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // Called when we broadcast an intent that we are listening for
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A uri is still pending here when its DOWNLOADED result was not applied to
                    // the current map. When it was applied, the pending entry is already gone and
                    // only DOWNLOADED is broadcast again.
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(filename, path);
                        activeDownloads--;
                        // The count is clamped at zero. Reaching zero saves the current map if it
                        // changed and removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, path);
                    }
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    // A cancelled update releases the pending uri and its share of
                    // activeDownloads. Nothing is broadcast.
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev455392.app675995.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    // A failed update is handled like a cancelled one: the uri is released and
                    // nothing is broadcast.
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are applied only when they belong to the current cache file (matchName) or to a uri
     * already in the current map. Other results are ignored, except DOWNLOADED, which forwards
     * them to the updater, and CANCELLED or ERROR of a download started here, which release it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Called when we broadcast an intent that we are listening for
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only items of the current cache file, or items already in the map, are handled here
            String filename = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while currentFile was "a" and finished after a switch
            // to "b" arrives with "a", so matchName is false.
            boolean matchName = (filename != null && filename.equals(currentFile));
            if ("com.mivorio.dev455392.app675995.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
                // DOWNLOADING also adds the uri to pendingDownloads, so later results find it
                // pending even for a current-file download not started through download.
                if (fromUri != null && fromUri.length() > 0 && (matchName || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev455392.app675995.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String name = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
                if (name != null && name.length() > 0) {
                    // Mark as downloaded, if not ignoring
                    if (matchName || cacheMap.contains(name)) {
                        String path = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED state go through the map, so
                        // clients also get STATUS_CHANGE broadcasts.
                        cacheMap.setDownloaded(name, true);
                        cacheMap.setState(name, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires before the pending cleanup. A PendingIntent that has been
                        // cancelled is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app675995.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Downloads of the current file or started here hold the foreground notification
                        boolean match = matchName || isPending(name);
                        // Update pending list, which marks mine
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(name);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is rebroadcast for every applied result, whether or not it
                        // was pending.
                        broadcastDownloaded(name, path);
                        if (match) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Not the current cache file: store the download in its own cache file via the updater
                    if (!matchName) {

                        String path = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.TO_PATH");
                        // The updater starts only when the cache file name, uri and path are all
                        // present. A result without AUDIO_CACHE_FILENAME is dropped here.
                        if (filename != null && !filename.isEmpty() && name != null && !name.isEmpty() && path != null && !path.isEmpty()) {

                            final Intent i = new Intent("com.mivorio.dev455392.app675995.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied first; the cache file
                                // name, uri and path are then set under the updater's keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev455392.app675995.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.mivorio.dev455392.app675995.extra.KEY", name);
                            i.putExtra("com.mivorio.dev455392.app675995.extra.PATH", path);
                            // Started as a foreground service on Android O and later, like the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }

                    }
                }
            }
            if ("com.mivorio.dev455392.app675995.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
                if (name != null && name.length() > 0) {
                    // Progress for items unrelated to the current file or map is dropped.
                    if (!matchName && !cacheMap.contains(name)) {
                        return;
                    }
                    long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app675995.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app675995.extra.TOTAL_BYTES", 0);
                    // Show only the file name in the notification
                    String filePath = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.TO_PATH");
                    if (filePath == null) {
                        filePath = "";
                    } else {
                        // Example: "/x/cache/track.mp3" becomes "track.mp3". A path with only
                        // backslashes is cut at the last backslash, and one with neither separator
                        // is kept whole.
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filePath = filePath.substring(index + 1);
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as startForeground in download, so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev455392.app675995.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
                if (name != null && name.length() > 0) {
                    // Results unrelated to the current file, the current map or the pending set
                    // are dropped.
                    if (!matchName && !cacheMap.contains(name) && !isPending(name)) {
                        return;
                    }
                    // Only items of the current file or map get the CANCELLED state. A pending uri
                    // from another file just releases its slot.
                    if (matchName || cacheMap.contains(name)) {
                        cacheMap.setState(name, CacheItem.CacheState.CANCELLED);
                    }
                    boolean match = matchName || isPending(name);
                    if (match) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(name);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev455392.app675995.FileDownloader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
                if (name != null && name.length() > 0) {
                    if (!matchName && !cacheMap.contains(name) && !isPending(name)) {
                        return;
                    }
                    if (matchName || cacheMap.contains(name)) {
                        cacheMap.setState(name, CacheItem.CacheState.ERROR);
                    }
                    // A message from the downloader is forwarded in the FILE extra of the ERROR
                    // broadcast. Without one, the generic broadcastError is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev455392.app675995.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev455392.app675995.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // As with cancellation, the foreground slot is released only for current-file
                    // or pending downloads. Errors for other items in the map change only their
                    // state.
                    boolean match = matchName || isPending(name);
                    if (match) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(name);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
