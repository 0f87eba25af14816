/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Each job
 * writes its progress to a status kept in private SharedPreferences, so the static helpers can
 * read it from any context, and each job ends with a local broadcast: loaded, not loaded,
 * expanded, saved or error. A loaded or expanded playlist becomes the static current playlist,
 * which later expand and save requests work on, so a load must succeed before either has anything
 * to use. Cancel requests are caught in onStartCommand on the main thread, which flags the running
 * loader or expander while the worker is still busy.
 */
package com.mivorio.dev455392.app675995;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio201166_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app675995.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev455392.app675995.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app675995.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app675995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms; onHandleIntent uses it as the maximum file age when a load
     * intent carries no age extra.
     */
    public static final int ONE_DAY_MS = 86400000;

    /**
     * Returned by getPreferencesName; it names a different file from the status preferences, whose
     * name has no trailing dot.
     */
    public static final String PREFERENCES_NAME = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager.";

    // shared preferences file that holds the current status
    private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev455392.app675995.Audio201166.PlaylistManager";

    /**
     * Static, so it outlives each service instance and other classes in the package can read it;
     * it is set by a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistManagerStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent; nothing in this class clears it, so any later load or expand that
     * this instance handles is treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra, onHandleIntent would allow one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio201166_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
        return intent;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistManagerStatus status = readStatus(context);
        if (status == PlaylistManagerStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistManagerStatus status = readStatus(context);
        if ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistManagerStatus status = readStatus(context);
        if ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    /**
     * Keeps the in-memory copy that the broadcasts read and writes the name under the key that
     * readStatus reads; commit is synchronous, so the value is stored before the next step,
     * including any broadcast whose receiver calls readStatus.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
     * load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while the
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when the load began, not from when it finished.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileDateMillis = loader.lastModified;
                    final long fileAgeMillis = startTime - fileDateMillis;
                    // Example: with the one-day default, a file last modified 25 hours before the
                    // start is 90,000,000 ms old, which is above 86,400,000, so the result is
                    // STALE; a modification time after the start gives a negative age and is also
                    // STALE. A max age of 0 or less skips this check.
                    if (maxAgeMillis > 0) {
                        if ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis)) {
                            setStatus(PlaylistManagerStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);

                    // AudioService is told here, before onHandleIntent decides whether to store
                    // and broadcast the playlist, so it is notified even if a cancel arrives after
                    // this point.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // ACTION_SAVE has already set this status, but the expand path calls this method right
            // after EXPANDED; onDestroy checks for SAVING and then leaves the loader running.
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning skips the error status and broadcast below, which every other path
                // reaches, including a caught IOException.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first; a null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public Audio201166_PlaylistManager() {
        super("Audio201166_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs; every broadcast in this class goes through it and stays
        // inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here; only a pending or running load is.
        if ((status != PlaylistManagerStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, in the order
        // they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so status readers see LOADING even for a
                // request that fails at once.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent sends 0, which turns off the age
                // check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, ONE_DAY_MS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was read; the expander may be one left over from an
                    // earlier expand in this instance.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on this path, so a failed
                                // or cancelled load keeps the previous one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Works on the playlist left by the last load or expand; if there is none, the
                // final else branch reports ERROR_EXPANDING with no filename or id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids are required: a missing extra reads as 0, which is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current id and title and copies the
                            // author, description, image URL and link, then gets the tracks from
                            // the resources added.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel from onStartCommand during addTracks or
                    // build takes precedence over a built playlist.
                    boolean cancelledExpander = (this.expander != null) && (this.expander.isCancelled());

                    if (cancelledExpander) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // Order: status EXPANDED, then AudioService, then the static playlist and
                        // the broadcast, then an optional save that moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING with the filename.
                setStatus(PlaylistManagerStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel reaches a
        // job that the worker thread is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The loader is flagged through its state field and the expander through cancel();
                // stopSelf then asks the service to stop, which leads to onDestroy.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
