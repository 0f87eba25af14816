/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager broadcasts named
 * with ACTION_PREFIX. onHandleIntent picks the work from the intent action. Load reads a file
 * through Playlist.PlaylistLoader and checks its age, expand rebuilds the current playlist with
 * tracks from resource string arrays through Playlist.PlaylistBuilder, and save writes the current
 * playlist to a file. The latest PlaylistManagerStatus is kept in a field and also persisted to
 * SharedPreferences, so static helpers can read it without the service instance. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the running loader and builder
 * while the worker is still busy.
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

public class Audio201145_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing every action and broadcast, this string without its trailing dot names the
	 * SharedPreferences file that both setStatus and getStatus open, so the two always agree.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev455392.app675995.Audio201145.PlaylistManager.";

	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = ACTION_PREFIX +
			"broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
	 * these constants rather than build keys from the prefix.
	 */
	static final String EXTRA_FILENAME =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Within this class only createLoadIntent sets this extra; when it is absent, onHandleIntent
	 * falls back to 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries status.name() in the NOT_LOADED and ERROR broadcasts so receivers can tell why a
	 * request ended.
	 */
	private static final String EXTRA_STATUS =
			"com.mivorio.dev455392.app675995.PlaylistManager.extra.STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set only by a cancel request and never cleared in this class, so it stays true for every
	 * later intent this instance handles.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is what
	 * later expand and save requests work on.
	 */
	private static Playlist currentPlaylist;

	public Audio201145_PlaylistManager() {
		super("Audio201145_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded through this
	 * intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context cxt, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, cxt, Audio201145_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcastManager is ready for every
		// broadcast sent from onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the file is
	 * fresh enough; each outcome leaves its own status (FRESH, STALE, NOT_FOUND, ERROR_LOADING). A
	 * cancelled load returns null and leaves the caller's LOADING status for onHandleIntent to
	 * replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		PlaylistManagerStatus statusToBeSet = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return null;
				}

				// check playlist freshness
				long ageMillisecs = now - playlistLoader.lastModified;
				// With maxAge 86,400,000 (24 h) and a file modified 25 h ago, age is 90,000,000,
				// which is greater than maxAge, so the result is STALE. A negative age, meaning a
				// modification time in the future, is also STALE.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}

				Playlist playlist = playlistLoader.getPlaylist(this);

				setStatus(PlaylistManagerStatus.FRESH);

				// AudioService is told before returning; the static current playlist is only set
				// later, in onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException e) {
				statusToBeSet = PlaylistManagerStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				statusToBeSet = PlaylistManagerStatus.ERROR_LOADING;
			}

			// Reached only from one of the catch blocks, so statusToBeSet is never null here.
			setStatus(statusToBeSet);
		}

		return null;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a ContextWrapper can query
	 * it; it returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper cxtw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences sp = cxtw.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The helpers below test the persisted status and so describe the most recent step of whatever
	 * request last ran.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cxtw) {
		PlaylistManagerStatus status = getStatus(cxtw);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cxtw) {
		PlaylistManagerStatus status = getStatus(cxtw);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cxtw) {
		PlaylistManagerStatus status = getStatus(cxtw);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (sp != null) {
			editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING, so an in-progress save is not marked cancelled; a
		// running load or expansion is cancelled.
		if (status != PlaylistManagerStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored without touching the status.
		if (intent == null) {
			return;
		}

		Playlist playlist;

		String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// Persisted first so that isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistManagerStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Any cancellation signal (the flag, the loader or a builder) takes priority over
				// a loaded result; the playlist is then neither stored nor announced.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null) {
					// send back a broadcast with the loaded playlist
					if (playlist != null) {
						Intent newPlaylistIntent = new Intent();
						newPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get this playlist.
						setCurrentPlaylist(playlist);
						newPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
						newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newPlaylistIntent);
					}
				}
				else {
					// No playlist and no cancellation: the status left by loadPlaylist (STALE,
					// NOT_FOUND or ERROR_LOADING) tells receivers why.
					Intent newPlaylistIntent = new Intent();
					newPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
					newPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(newPlaylistIntent);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);

			playlist = null;

			// try to expand the current playlist
			Playlist currentPlaylist = getCurrentPlaylist();

			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;
				// Callers must supply all four array ids, because the default 0 is not a valid
				// resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty file name. A null name passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveToFileAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else if (currentPlaylist != null) {
					// build an expanded playlist from the track resource arrays
					Resources res = getResources();
					if (res != null) {
						// The builder reuses the current id and title, so the expanded playlist
						// replaces the old one under the same id.
						playlistExpander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.title
						);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Playback state is carried over so the expanded playlist resumes on
							// the same track and position, with the same shuffle and repeat modes.
							playlistExpander.currentIndex = currentPlaylist.currentIndex;
							playlistExpander.currentPosition = currentPlaylist.currentPosition;
							playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
							playlistExpander.repeatMode = currentPlaylist.repeatMode;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.description = currentPlaylist.description;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel from onStartCommand or onDestroy during the build is detected here,
				// after build() returns.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedPlaylistIntent = new Intent();
						expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set as current before the broadcast and the optional save, so both see
						// the expanded playlist.
						setCurrentPlaylist(playlist);
						expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedPlaylistIntent);
					}
					if (saveToFileAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				else if (!cancelled) {
					// Reached when no playlist was built, for example when getResources returned
					// null; the !cancelled test above keeps the cancelled case from sending a
					// second error.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// There is nothing to expand until a load has set a current playlist.
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistManagerStatus.SAVING);

			savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME)
			);
		}
		else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}

	/**
	 * Rejects a missing playlist or file name before doing any work, then writes through a
	 * PlaylistLoader that wraps the playlist. It sends SAVED on success or ERROR on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistManagerStatus.SAVING);
		// Stored in the shared field, so onDestroy finds this saver; the SAVING status keeps
		// onDestroy from cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Reads the status field, so every caller sets the status before calling; the file name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where
		// that action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
