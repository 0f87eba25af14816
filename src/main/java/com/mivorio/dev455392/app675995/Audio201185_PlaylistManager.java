/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist in use is held in a static field
 * that outlives any one service instance: a load sets it, an expand reads and replaces it, and a
 * save writes it out. So an expand or save only has a playlist to work on after a load or
 * setCurrentPlaylist. Every step records a status both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static is* helpers. A
 * cancel intent is caught in onStartCommand on the main thread, before it is queued, and flags the
 * running loader and builder so the worker sees the cancel.
 */
package com.mivorio.dev455392.app675995;

import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.CANCELLED_EXPANDING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.CANCELLED_LOADING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.ERROR_EXPANDING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.ERROR_LOADING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.ERROR_SAVING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.EXPANDED;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.EXPANDING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.FRESH;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.LOADING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.NOT_FOUND;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.SAVED;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.SAVING;
import static com.mivorio.dev455392.app675995.PlaylistManagerStatus.STALE;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio201185_PlaylistManager extends IntentService {

    /**
     * Static so it survives between service instances. When it is null, an expand reports
     * ERROR_EXPANDING and a save reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;

    public static final String ACTION_PREFIX = "com.mivorio.dev455392.app675995.Audio201185.PlaylistManager.";

    /**
     * Dispatched in onHandleIntent; the cancel action is also acted on in onStartCommand before it
     * reaches the queue.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process see them, and
     * each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the STATUS extra, plus the filename or playlist id when the failing step knows it.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Private preferences file; the status is stored under the key "STATUS".
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev455392.app675995.Audio201185.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app675995.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, a load uses 86400000 ms (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * String-array resource ids for an expand; each defaults to 0 when absent and is passed as it
     * is to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the stored status, read when building the error and not-loaded broadcasts.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy cancel it by setting its state
     * field directly.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio201185_PlaylistManager() {
        super("Audio201185_PlaylistManager");
    }

    /**
     * Max age 0 disables the stale check, so an existing file loads however old its lastModified
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio201185_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio201185_PlaylistManager.class);
        intent.putExtra(Audio201185_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio201185_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus
     * via name(), so valueOf gets a valid constant name.
     */
    static PlaylistManagerStatus getStoredStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf(
                    prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
     * sees an expand as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = getStoredStatus(context);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = getStoredStatus(context);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * The field must be set before any broadcast, because broadcastError and the not-loaded
     * broadcast read it. commit writes synchronously on the worker thread, so a later
     * getStoredStatus sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status the caller set just before; every call site runs setStatus first.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, since every result goes out through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is not interrupted
        if (status != PlaylistManagerStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // The builder is stopped through its own cancel(), while the loader above is stopped
            // by assigning its state.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time in queue order, so a load queued before an expand
        // finishes before the expand reads currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored before the load starts, so isLoading reports true while it runs.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel can show up as the service-wide flag or as a cancelled loader or
                    // builder; any one of them turns the result into CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver calling getCurrentPlaylist
                                // gets the new playlist.
                                Audio201185_PlaylistManager.currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached for NOT_FOUND, STALE and ERROR_LOADING. The STATUS extra
                            // tells these apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(EXPANDING);

                Playlist newPlaylist = null;
                // Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through the expand.
                final Playlist currentPlaylistCopy = Audio201185_PlaylistManager.currentPlaylist;

                if (currentPlaylistCopy != null) {
                    final String playlistId = currentPlaylistCopy.id;

                    final int newFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename with the flag set still
                    // calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistCopy.id);
                    } else if (currentPlaylistCopy != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current id and title; the other details
                            // are copied across before the tracks are added.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    currentPlaylistCopy.id, currentPlaylistCopy.title);

                            if (playlistExpander != null) {
                                String[] newFiles = res.getStringArray(newFilesResId);
                                String[] newTitles = res.getStringArray(newTitlesResId);
                                String[] newDescriptions = res.getStringArray(newDescriptionsResId);
                                String[] newTrackTypes = res.getStringArray(newTrackTypesResId);

                                // carry the current playlist's details over to the expanded one
                                playlistExpander.description = currentPlaylistCopy.description;
                                playlistExpander.imageUrl = currentPlaylistCopy.imageUrl;
                                playlistExpander.author = currentPlaylistCopy.author;
                                playlistExpander.link = currentPlaylistCopy.link;

                                // addTracks returns the builder, so build() produces the expanded
                                // playlist in the same chain.
                                newPlaylist = playlistExpander.addTracks(
                                        newFiles,
                                        newTitles,
                                        newDescriptions,
                                        newTrackTypes
                                ).build();
                            }
                        }
                    }

                    // A cancelled builder takes priority over any playlist it may have produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order matters: status, then AudioService, then currentPlaylist plus
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio201185_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs pass validation; otherwise
                // it replaces this with ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(
                        Audio201185_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends up FRESH; in every other case it returns null
     * and leaves a status that tells the cases apart. Example: with maxAge 86400000 and a file
     * last modified two days before now, age is 172800000, which is above maxAge, so the status is
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled store returns null and leaves the status at LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistStore.lastModified;
                    // A negative age means lastModified is later than the clock, and that is
                    // treated as stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told on the worker thread, before the caller sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Only an IOException from save is caught, and it becomes ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);

            // Replaces any earlier loader, so a cancel during the save targets this one, although
            // onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its cancellation of the
            // loader and builder.
            stopSelf();
        }
        // The cancel intent is still handed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
