/*
 * Robolectric tests of the per-screen playlist manager services, which load, expand, save and
 * cancel playlists in the app's private files. Each test sends an action intent to one manager,
 * has Harness run the service, and checks the broadcasts caught by a Harness.Recorder, the status
 * the manager reports and its current playlist. The current playlist and AudioService.playlist are
 * static, so the state they hold carries across services, and each test sets the playlist it needs
 * before starting work. Action, broadcast and extra names are built from string prefixes, so a
 * change to those names must be matched here.
 */
package com.mivorio.dev455392.app675995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix for every extra key. Action and broadcast names are screen-specific and built
     * by manager().
     */
    private static final String EXTRA = "com.mivorio.dev455392.app675995.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * For example, manager("Audio201138") gives
     * "com.mivorio.dev455392.app675995.Audio201138.PlaylistManager.", and "action.EXPAND" or
     * "broadcast.ERROR" is appended to it.
     */
    private static String manager(String screen) {
        return "com.mivorio.dev455392.app675995." + screen + ".PlaylistManager.";
    }

    /**
     * Listens for the five broadcasts of one screen's manager, so broadcasts from other screens
     * are not counted.
     */
    private Harness.Recorder record(String screen) {
        String prefix = manager(screen) + "broadcast.";
        return new Harness.Recorder(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    /**
     * Every screen's expand intent uses the Audio201138 resource arrays. SAVE_AFTER_EXPANDING
     * makes a single request both expand and write the file.
     */
    private Intent expand(Class<?> service, String screen, String filename) {
        return new Intent(manager(screen) + "action.EXPAND", null, app, service)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio201138_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio201138_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio201138_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio201138_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Returns null when the broadcast has no STATUS extra.
     */
    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackWhole() {
        Harness.Recorder recorder = record("Audio201138");
        Playlist start = new Playlist("Audio201138", "Morning");
        start.author = "Mivorio";
        start.description = "Three tracks\nfor the morning";
        start.imageUrl = "file:///android_asset/Audio201138/art.png";
        start.extras = "mood=calm";
        // The manager and the audio service start out holding the same playlist object.
        Audio201138_PlaylistManager.setCurrentPlaylist(start);
        AudioService.playlist = start;

        // A single EXPAND request with saving on is expected to broadcast both PLAYLIST_EXPANDED
        // and PLAYLIST_SAVED.
        app.startService(expand(Audio201138_PlaylistManager.class, "Audio201138", "Audio201138.m3u"));
        Harness.runStartedServices();
        String prefix = manager("Audio201138") + "broadcast.";
        assertEquals("Audio201138", recorder.last(prefix + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio201138.m3u", recorder.last(prefix + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistManagerStatus.SAVED, Audio201138_PlaylistManager.getStatus(app));
        // assertSame checks that the audio service holds the manager's playlist object itself, not
        // an equal one.
        assertSame(Audio201138_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Clearing the current playlist makes the load rebuild it from the saved file alone.
        Audio201138_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audio201138_PlaylistManager.createLoadIntent(app, "Audio201138.m3u"));
        Harness.runStartedServices();
        assertEquals("Audio201138", recorder.last(prefix + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist just loaded is reported FRESH, not SAVED.
        assertEquals(PlaylistManagerStatus.FRESH, Audio201138_PlaylistManager.getStatus(app));
        Playlist loaded = Audio201138_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Morning", loaded.title);
        assertEquals("Mivorio", loaded.author);
        // The newline in the description is expected to survive the save and load.
        assertEquals("Three tracks\nfor the morning", loaded.description);
        assertEquals("file:///android_asset/Audio201138/art.png", loaded.imageUrl);
        assertEquals("mood=calm", loaded.extras);
        String[] files = app.getResources().getStringArray(R.array.Audio201138_files);
        assertEquals(files.length, loaded.items.size());
        AudioItem second = loaded.items.get(1);
        assertEquals(files[1], second.url);
        assertEquals("First Light", second.title);
        assertEquals("Piano, 3 minutes", second.description);
        // Each item's track type comes from the track types array at the same index, here "stream"
        // for the first and "audio" for the second.
        assertEquals("audio", second.trackType);
        assertEquals("stream", loaded.items.get(0).trackType);
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        Harness.Recorder recorder = record("Audio201145");
        String notLoaded = manager("Audio201145") + "broadcast.PLAYLIST_NOT_LOADED";
        // A file that does not exist is reported in PLAYLIST_NOT_LOADED with status NOT_FOUND.
        app.startService(Audio201145_PlaylistManager.createLoadIntent(app, "missing.m3u"));
        Harness.runStartedServices();
        assertEquals("NOT_FOUND", status(recorder.last(notLoaded)));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio201145_PlaylistManager.getStatus(app));

        Playlist old = new Playlist("Audio201145", "Jazz");
        old.currentIndex = 1;
        old.currentPosition = 61000;
        old.shuffleMode = 1;
        old.repeatMode = 2;
        new Playlist.PlaylistLoader(old).save(app, "old.m3u");
        File file = app.getFileStreamPath("old.m3u");
        // Backdates the file by 25 hours, which is 90,000,000 ms. Loaded without a
        // MAX_AGE_MILLISECS extra, it is expected to be STALE.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Intent load = new Intent(manager("Audio201145") + "action.LOAD", null, app, Audio201145_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "old.m3u");
        app.startService(load);
        Harness.runStartedServices();
        assertEquals("STALE", status(recorder.last(notLoaded)));

        // Mode 0 is MODE_PRIVATE. A readable file that is not a playlist is expected to give
        // ERROR_LOADING, not NOT_FOUND.
        try (java.io.FileOutputStream out = app.openFileOutput("notes.m3u", 0)) {
            out.write("just some notes\n".getBytes());
        }
        app.startService(Audio201145_PlaylistManager.createLoadIntent(app, "notes.m3u"));
        Harness.runStartedServices();
        assertEquals("ERROR_LOADING", status(recorder.last(notLoaded)));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio201145_PlaylistManager.getStatus(app));

        // the same file within a two-day limit loads, with its playback place
        app.startService(new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 48 * 3600 * 1000L));
        Harness.runStartedServices();
        Playlist loaded = Audio201145_PlaylistManager.getCurrentPlaylist();
        // The playback place saved with the playlist, namely index, position, shuffle and repeat,
        // is restored on load.
        assertEquals(1, loaded.currentIndex);
        assertEquals(61000, loaded.currentPosition);
        assertEquals(1, loaded.shuffleMode);
        assertEquals(2, loaded.repeatMode);
    }

    @Test
    public void errorsOfLoadExpandAndSaveAreReported() {
        Harness.Recorder recorder = record("Audio201166");
        String error = manager("Audio201166") + "broadcast.ERROR";
        // An empty filename fails through the ERROR broadcast with ERROR_LOADING, not through
        // PLAYLIST_NOT_LOADED.
        app.startService(Audio201166_PlaylistManager.createLoadIntent(app, ""));
        Harness.runStartedServices();
        assertEquals("ERROR_LOADING", status(recorder.last(error)));

        // With no current playlist, there is nothing to expand, so ERROR_EXPANDING is expected.
        Audio201166_PlaylistManager.setCurrentPlaylist(null);
        app.startService(expand(Audio201166_PlaylistManager.class, "Audio201166", "Audio201166.m3u"));
        Harness.runStartedServices();
        assertEquals("ERROR_EXPANDING", status(recorder.last(error)));

        // Saving with no current playlist is expected to report ERROR_SAVING.
        app.startService(new Intent(manager("Audio201166") + "action.SAVE", null, app, Audio201166_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio201166.m3u"));
        Harness.runStartedServices();
        assertEquals("ERROR_SAVING", status(recorder.last(error)));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio201166_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() throws Exception {
        Harness.Recorder recorder = record("Audio201185");
        String error = manager("Audio201185") + "broadcast.ERROR";
        new Playlist.PlaylistLoader(new Playlist("Audio201185", "Folk")).save(app, "Audio201185.m3u");
        Audio201185_PlaylistManager.setCurrentPlaylist(new Playlist("Audio201185", "Folk"));

        // The service is built directly rather than started, so CANCEL can reach onStartCommand
        // before any work is handed to it.
        Audio201185_PlaylistManager manager = Robolectric.buildService(Audio201185_PlaylistManager.class).create().get();
        // Flags 0 and start id 1. The cancel is expected to make both later requests end as
        // cancelled.
        manager.onStartCommand(new Intent(manager("Audio201185") + "action.CANCEL", null, app, Audio201185_PlaylistManager.class), 0, 1);
        Harness.handle(manager, Audio201185_PlaylistManager.createLoadIntent(app, "Audio201185.m3u"));
        Harness.idle();
        assertEquals("CANCELLED_LOADING", status(recorder.last(error)));
        Harness.handle(manager, expand(Audio201185_PlaylistManager.class, "Audio201185", "Audio201185.m3u"));
        Harness.idle();
        // intents.get(1) is the second broadcast the recorder caught. Together with the count of 2
        // below, it shows that only the two cancellation errors were broadcast.
        assertEquals("CANCELLED_EXPANDING", status(recorder.intents.get(1)));
        assertEquals(2, recorder.count(error));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio201185_PlaylistManager.getStoredStatus(app));
        // The cancelled expansion leaves the current playlist as it was: same title and no items
        // added.
        assertEquals("Folk", Audio201185_PlaylistManager.getCurrentPlaylist().title);
        assertEquals(0, Audio201185_PlaylistManager.getCurrentPlaylist().items.size());

        // The same cancel-then-expand sequence on another screen's manager is expected to give
        // exactly one error.
        Harness.Recorder other = record("Audio201138");
        Audio201138_PlaylistManager.setCurrentPlaylist(new Playlist("Audio201138", "Morning"));
        Audio201138_PlaylistManager cancelled = Robolectric.buildService(Audio201138_PlaylistManager.class).create().get();
        cancelled.onStartCommand(new Intent(manager("Audio201138") + "action.CANCEL", null, app, Audio201138_PlaylistManager.class), 0, 1);
        Harness.handle(cancelled, expand(Audio201138_PlaylistManager.class, "Audio201138", "Audio201138.m3u"));
        Harness.idle();
        assertEquals(1, other.count(manager("Audio201138") + "broadcast.ERROR"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio201138_PlaylistManager.getStatus(app));
    }

    @Test
    public void theAudioServiceGetsTheExpandedPlaylist() {
        Playlist jazz = new Playlist("Audio201145", "Jazz");
        jazz.imageUrl = "file:///android_asset/Audio201145/art.png";
        Audio201145_PlaylistManager.setCurrentPlaylist(jazz);
        // An empty filename, with saving on. The expansion still fills the playlist with the three
        // items expected from the arrays and keeps the image URL set beforehand.
        app.startService(expand(Audio201145_PlaylistManager.class, "Audio201145", ""));
        Harness.runStartedServices();
        assertEquals(3, Audio201145_PlaylistManager.getCurrentPlaylist().items.size());
        assertEquals(jazz.imageUrl, Audio201145_PlaylistManager.getCurrentPlaylist().imageUrl);
        assertSame(Audio201145_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // A second screen's expansion also hands its playlist to the one static
        // AudioService.playlist, replacing the first screen's playlist.
        Audio201185_PlaylistManager.setCurrentPlaylist(new Playlist("Audio201185", "Folk"));
        app.startService(expand(Audio201185_PlaylistManager.class, "Audio201185", ""));
        Harness.runStartedServices();
        assertSame(Audio201185_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void aFileThatIsNoPlaylistFailsTheLoader() throws Exception {
        try (java.io.FileOutputStream out = app.openFileOutput("notes.m3u", 0)) {
            out.write("just some notes\n".getBytes());
        }
        // A loader built with no playlist, used only to load. A file that is not a playlist marks
        // it failed, and getPlaylist then gives null.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "notes.m3u");
        assertEquals(true, loader.hasFailed());
        assertNull(loader.getPlaylist(app));
    }
}
