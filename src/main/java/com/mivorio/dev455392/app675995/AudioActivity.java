/*
 * onCreate registers for this screen's playlist broadcasts and binds AudioCacheService. It then
 * shows the playlist the subclass already holds, or starts a load and waits. A NOT_LOADED answer
 * builds a fresh playlist from the resource arrays and starts an expand, and the answer to that
 * shows it. On a tap, a worker thread picks Shoutcast info, cached-file metadata or plain info,
 * and hands the result to the UI thread through the subclass's callbacks. Those callbacks write
 * the trackInfo fields, which dialog 2 copies into its views each time it shows.
 */
package com.mivorio.dev455392.app675995;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * What the Audio screens share: the screen's playlist in a track list with its art, track info on
 * a tap (dialog 3 while it is fetched, dialog 2 with it) and a download into the audio cache on a
 * long press. Each screen names its playlist manager, its resources and its track-info callbacks.
 */
public abstract class AudioActivity extends MivorioActivity {
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each one.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Prefix of the extra keys in the EXPAND intent that expandNewPlaylist sends to the manager.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app675995.PlaylistManager.extra.";
    /**
     * Index i of this array receives value i of the arrays built in fillTrackInfoViews and
     * clearTrackInfoViews, so the orders must match.
     */
    private static final int[] TRACK_INFO_VIEWS = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
            R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
    /**
     * A single static instance, shared by every audio screen.
     */
    private static final MivorioActivity.ParentReachability navHelper = new MivorioActivity.ParentReachability();

    private final Class<?> managerClass;
    private final int titleId;
    private final int[] trackArrayIds;
    /**
     * Built from the runtime subclass, so each screen gets its own actions. For Audio201138 it is
     * com.mivorio.dev455392.app675995.Audio201138.PlaylistManager., giving actions such as
     * ...Audio201138.PlaylistManager.broadcast.PLAYLIST_LOADED.
     */
    private final String managerPrefix = getClass().getPackage().getName() + "." + getClass().getSimpleName() + ".PlaylistManager.";

    /**
     * Set true just before showStreamInfo shows dialog 2, and false when that dialog is dismissed.
     */
    boolean showingTrackInfo;
    /**
     * The text of the last failed Shoutcast request.
     */
    String lastBadHtml;
    /**
     * These six fields are what fillTrackInfoViews copies into dialog 2 on every show. The
     * track-info callbacks have to set them before the dialog appears.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until the service connection answers, and again after a disconnect. Long presses and
     * cached-metadata lookups need it, and both treat null as "no cache".
     */
    AudioCacheService audioCache;
    /**
     * What the adapter shows; null gives an empty list.
     */
    private Playlist playlist;
    /**
     * True from the load started in onCreate until any playlist broadcast arrives. onDestroy asks
     * the manager to cancel only while it is still true.
     */
    private boolean loading;
    private DetachingRecyclerView trackList;
    private Dialog trackInfoDialog;
    /**
     * The title view that is blinking now, or null, so that stopBlink can stop it.
     */
    private View blinkingView;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> tracks = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_track_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The item is taken here and captured by both listeners, so a row acts on the track it
            // was bound with.
            final AudioItem item = playlist.items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) holder.itemView.findViewById(R.id.track_description)).setText(item.description);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The tapped row's title view is passed on so that it is the view that blinks.
                    showTrackInfo(item, v.findViewById(R.id.track_title));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // Returns false when the cache is not bound, so the long press is left
                    // unconsumed. Otherwise it returns what downloadFile reports.
                    return audioCache != null && audioCache.downloadFile(item.url);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null playlist (before the first load or show) yields zero rows, so
            // onBindViewHolder is never called with it.
            return playlist == null ? 0 : playlist.items.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any answer ends the pending load, so onDestroy no longer sends CANCEL.
            loading = false;
            // Only the suffix is checked, since the filter already limits actions to this screen's
            // prefix. NOT_LOADED leads to expanding a new playlist. LOADED and EXPANDED both show
            // whatever getCurrentPlaylist returns now.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandNewPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Unchecked cast: the service's binder must be a LocalBinder of AudioCacheService, or
            // this throws ClassCastException.
            audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Each screen keeps its own cache file named after its class, for example
            // Audio201138.cache.
            audioCache.switchTo(AudioActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the field makes long presses return false and makes track info skip the
            // cached-file branch.
            audioCache = null;
        }
    };

    /**
     * @param trackArrayIds the string arrays of the tracks' files, titles, descriptions and types
     */
    AudioActivity(final Class<?> managerClass, final int titleId, final int... trackArrayIds) {
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.trackArrayIds = trackArrayIds;
    }

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    /**
     * newShoutcastListener and newMetadataCallback are called on the worker thread. The three
     * Runnables and the metadata callback are run on the UI thread.
     */
    abstract ShoutcastInfoTask.ResultListener newShoutcastListener(AudioItem item);

    abstract MetadataCallback newMetadataCallback(AudioItem item);

    abstract Runnable newPlainTrackInfo(AudioItem item);

    abstract Runnable newTrackInfoError();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The screens this one may navigate up to come from the activity_001_classes array.
        return getResources().getStringArray(R.array.activity_001_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(tracks);
        // The list drops its adapter when it leaves the window, so it gets it back on return.
        trackList.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View v) {
                if (trackList.getAdapter() == null) {
                    trackList.setAdapter(tracks);
                }
            }

            @Override
            public void onViewDetachedFromWindow(final View v) {
            }
        });
        final IntentFilter filter = new IntentFilter();
        // Three answers from this screen's manager: a load that succeeded, a load with nothing to
        // load, and a finished expand.
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered with the local broadcast manager, so it only hears broadcasts
        // sent inside this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE starts the service if needed. The connection answers later, so
        // audioCache is still null for the rest of onCreate.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A playlist the manager already holds is shown at once. Otherwise the screen loads
        // "<SimpleName>.m3u" (for example Audio201138.m3u) and waits for a broadcast.
        if (getCurrentPlaylist() != null) {
            showPlaylist(getCurrentPlaylist());
        } else {
            loading = true;
            startService(createLoadIntent(getClass().getSimpleName() + ".m3u"));
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (loading) {
            // Sent straight to managerClass, with this screen's CANCEL action.
            startService(new Intent(managerPrefix + "action.CANCEL", null, this, managerClass));
        }
        super.onDestroy();
    }

    /**
     * A new playlist for this screen, expanded from its track arrays and then saved.
     */
    private void expandNewPlaylist() {
        final String name = getClass().getSimpleName();
        final Playlist created = new Playlist(name, getString(titleId));
        created.imageUrl = "file:///android_asset/" + name + "/art.png";
        // The new playlist is stored before the expand starts. When EXPANDED arrives, the receiver
        // shows whatever getCurrentPlaylist returns at that moment.
        setCurrentPlaylist(created);
        // The FILENAME is the same name onCreate loads from, and the expand is asked to save
        // afterwards.
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", trackArrayIds[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrayIds[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayIds[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayIds[3])
                .putExtra(EXTRA + "FILENAME", name + ".m3u")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(final Playlist shown) {
        playlist = shown;
        tracks.notifyDataSetChanged();
        // With no image url, the art already in the view stays.
        if (shown != null && shown.imageUrl != null) {
            Glide.with(this).load(Uri.parse(shown.imageUrl)).into((AspectRatioImageView) findViewById(R.id.playlist_art));
        }
    }

    /**
     * Shows dialog 3 and blinks the title while the track's info is fetched on a worker thread.
     */
    private void showTrackInfo(final AudioItem item, final View title) {
        showDialog(PROGRESS_DIALOG);
        // Stops any earlier blink first, so only one title blinks at a time.
        stopBlink();
        // Alpha runs from 1 to 0.2 in 400 ms, then back again without end, one full pulse every
        // 800 ms, until stopBlink clears it.
        final Animation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(400);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        blinkingView = title;
        title.startAnimation(blink);
        // Copied once, so the worker thread sees one value even if a disconnect nulls the field
        // while it runs.
        final AudioCacheService cache = audioCache;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Streams ask Shoutcast, and a false result from the task shows the error
                // callback. Other tracks use metadata from the cached file when one exists, and
                // plain info otherwise.
                if ("stream".equals(item.trackType)) {
                    if (!new ShoutcastInfoTask(item.url, newShoutcastListener(item)).run()) {
                        runOnUiThread(newTrackInfoError());
                    }
                } else if (cache != null && cache.isCached(item.url)) {
                    // The file is read on the worker thread to keep disk access off the UI thread.
                    final TrackMetadata metadata = TrackMetadata.read(new File(cache.getFilePath(item.url)));
                    final MetadataCallback callback = newMetadataCallback(item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMetadataLoaded(metadata);
                        }
                    });
                } else {
                    runOnUiThread(newPlainTrackInfo(item));
                }
            }
        }, "TrackInfo").start();
    }

    /**
     * Dialog 2 with a stream's song, bitrate and listeners.
     */
    final void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
        // Posts to the UI thread, so the Shoutcast listener may call it from the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // removeDialog dismisses the progress dialog and discards it, so the next
                // showDialog(3) builds a new one.
                removeDialog(PROGRESS_DIALOG);
                stopBlink();
                trackInfoTitle = info.getTitle();
                trackInfoArtist = info.getArtist();
                // Streams carry no album or year. Empty strings stop a previous track's values
                // from showing.
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The shoutcast_info string is formatted with the bitrate and listener count, in
                // that order.
                trackInfoShoutcast = getString(R.string.shoutcast_info, info.bitrate, info.listeners);
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    final void stopBlink() {
        if (blinkingView != null) {
            // clearAnimation is required, because the blink repeats forever.
            blinkingView.clearAnimation();
            blinkingView = null;
        }
    }

    /**
     * Shows the track-info fields in dialog 2, once it exists.
     */
    final void fillTrackInfoViews() {
        setTrackInfoViews(new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                trackInfoShoutcast, trackInfoDescription});
    }

    final void clearTrackInfoViews() {
        setTrackInfoViews(new String[] {"", "", "", "", "", ""});
    }

    private void setTrackInfoViews(final String[] values) {
        // The null check sits in the loop condition, so nothing happens before dialog 2 exists.
        // Values needs at least six entries.
        for (int i = 0; trackInfoDialog != null && i < TRACK_INFO_VIEWS.length; i++) {
            ((TextView) trackInfoDialog.findViewById(TRACK_INFO_VIEWS[i])).setText(values[i]);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == PROGRESS_DIALOG) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == TRACK_INFO_DIALOG) {
            // Kept in a field, so setTrackInfoViews can reach the dialog's views after it is
            // built.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(R.layout.track_info_dialog)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Filled each time it shows, so it shows the fields whatever the callbacks did to its
            // views before.
            trackInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    fillTrackInfoViews();
                }
            });
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return trackInfoDialog;
        }
        // Any other id goes to the superclass.
        return super.onCreateDialog(id);
    }
}
