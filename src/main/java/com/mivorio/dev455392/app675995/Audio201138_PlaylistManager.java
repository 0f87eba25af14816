/*
 * Runs playlist jobs (load from an M3U file, expand with tracks from string-array resources, save)
 * one intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Each step records a PlaylistManagerStatus in the volatile field and also in a private
 * SharedPreferences entry "STATUS", so the static helpers such as getStatus and
 * isLoadingOrExpanding can check progress from any ContextWrapper without reaching this instance.
 * A successful load or expand stores the result in the static currentPlaylist, and expand and save
 * work on that playlist, so they need an earlier load or a setCurrentPlaylist call. CANCEL intents
 * are acted on in onStartCommand on the main thread, which flags the service and cancels the live
 * loader or builder while a job is still running on the worker thread.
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

public class Audio201138_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built from this prefix; the extra keys below spell out their
     * own shorter prefix and do not start with PREFIX.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app675995.Audio201138.PlaylistManager.";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app675995.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app675995.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app675995.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app675995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app675995.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance; the IntentService stops once its
     * queue is empty, and later expand or save intents still find the playlist within the same
     * process.
     */
    private static Playlist currentPlaylist;


    public Audio201138_PlaylistManager()
    {
        super("Audio201138_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the persisted value is not read back here.
        status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * Create {@link Intent} to be used with {@link Context#startService} to load
     * a {@link Playlist} from a file.
     *
     * @param context       Context
     * @param m3uFileName   Name of the file to load.
     * @return Intent suitable for startService().
     */
    static Intent createLoadIntent(Context context, String m3uFileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio201138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, m3uFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. Intents built without this
        // extra get 86400000 ms in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the load
     * was cancelled, leaving the matching status set for the caller's broadcast.
     */
    private Playlist loadPlaylist(String m3uFileName, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured from the moment
                // the load began.
                long accessTime = System.currentTimeMillis();
                playlistLoader.load(this, m3uFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long millisOld = accessTime - playlistLoader.lastModified;
                    // A negative age (lastModified after accessTime) also counts as stale. For
                    // example, with maxAge 1000 and lastModified = accessTime - 1500, millisOld is
                    // 1500, which is more than 1000, so the status is STALE and null is returned.
                    if (maxAgeMilliseconds > 0 && (millisOld < 0 || millisOld > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is notified here; onHandleIntent sets currentPlaylist and sends
                    // the loaded broadcast afterwards.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so any component can poll the
     * service's progress.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // valueOf throws if the stored text is not a constant name. Renaming a PlaylistManagerStatus
        // constant therefore breaks reading a value saved under the old name.
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev455392.app675995.Audio201138.PlaylistManager", Context.MODE_PRIVATE);
        // If nothing has been stored yet, the result is UNKNOWN.
        if (pref != null && pref.contains("STATUS"))
            status = PlaylistManagerStatus.valueOf(pref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE intents act on, without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty path, skips the save and goes straight to ERROR_SAVING
     * and an error broadcast. A successful save ends as SAVED and sends a broadcast carrying the
     * path.
     */
    private void savePlaylist(Playlist playlist, String m3uFilePath)
    {
        boolean errorSaving = false;
        if (playlist != null && m3uFilePath != null && !"".equals(m3uFilePath))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            //The playlist loader can be used for saving since it includes
            //a playlist to save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    // An IOException here sets errorSaving, so the status moves from SAVING to
                    // ERROR_SAVING below.
                    playlistLoader.save(this, m3uFilePath);
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, m3uFilePath);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    errorSaving = true;
                }
            }
        }
        else
            errorSaving = true;
        if (errorSaving)
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(m3uFilePath, null);
        }
    }

    /**
     * commit writes synchronously, so the persisted status is already in place before any
     * broadcast sent after this call.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev455392.app675995.Audio201138.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so each caller sets the status first (for
     * example ERROR_SAVING or CANCELLED_LOADING) and receivers learn why the job failed.
     */
    private void broadcastError(String m3uFilename, String newPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (m3uFilename != null)
            intent.putExtra(EXTRA_FILENAME, m3uFilename);
        if (newPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before
        // onHandleIntent or savePlaylist uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is busy saving is not cancelled, so destroying the service does not stop a
        // save partway. A pending or running load is cancelled by setting its state directly.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);
                String m3uFileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is the default used when the intent has no max-age extra.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (m3uFileName == null || "".equals(m3uFileName))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(m3uFileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(m3uFileName, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, and a cancel takes
                    // priority over any result.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(m3uFileName, null);
                    }
                    else if (playlist == null)
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, m3uFileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, m3uFileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // With no current playlist, expansion falls through to ERROR_EXPANDING with a null
                // playlist id.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String currentPlaylistId = null;
                if (playlist != null)
                {
                    currentPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String m3uFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name with the flag set still
                    // gives true here, and savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(m3uFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // If a cancel has already arrived, no tracks are built. The !cancelled test
                    // further down keeps this path from also reporting ERROR_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expanded playlist keeps the current id, title, author, image URL,
                            // description and extras.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                // The four arrays are passed together to addTracks; the entry at
                                // each index describes one track.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.extras = playlist.extras;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel sent through onStartCommand while build was running is reported
                    // instead of any result.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            // The status is set and AudioService is told before currentPlaylist is
                            // replaced and the expanded broadcast goes out.
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the expanded broadcast, so the status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and receivers get the
                            // saved broadcast second.
                            if (shouldSave)
                            {
                                savePlaylist(newPlaylist, m3uFileName);
                            }
                        }
                        else if (!cancelled)
                        {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING and an
                // error broadcast.
                setStatus(PlaylistManagerStatus.SAVING);
                String m3uFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, m3uFileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would only see the cancel after the running job ends.
            if (ACTION_CANCEL.equals(action))
            {
                // Nothing in this class clears the flag, so it stays set for the rest of this
                // instance; stopSelf then asks the system to stop the service, which leads to
                // onDestroy.
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // super hands the intent to the worker queue. The CANCEL intent is queued too, and it does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
