/*
 * Robolectric tests of the audio screens against a local web server. setUp serves a stream status
 * page, a page with no status line and an MP3 ending in an ID3v1 tag. It also binds the screens to
 * a cache service the test owns. Each screen test installs a four-item playlist and, through
 * showsTrackInfoOfEveryKind, taps each row and reads the track-info dialog or the error. Two more
 * tests cover a first start that builds and saves the default playlist, and a load cancelled
 * because its screen closed.
 */
package com.mivorio.dev455392.app675995;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Page with no status line; the failing-stream case expects it kept word for word in
     * lastBadHtml.
     */
    private static final String NO_STATUS_PAGE = "<html><body>Server is warming up</body></html>";
    /**
     * The dialog's six text views, in the order trackInfo returns them.
     */
    private static final int[] FIELDS = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
            R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
    private final Application app = RuntimeEnvironment.getApplication();
    private Harness.WebServer web;
    private AudioCacheService cache;
    private byte[] tagged;

    @Before
    public void setUp() throws Exception {
        web = new Harness.WebServer();
        // Served as 7.html under the live item's /live/ URL; the line "3,1,10,100,5,128,Miles
        // Davis - So What" is expected to show as title So What, artist Miles Davis and "128 kbps,
        // 3 listeners".
        web.serve("/live/7.html", "text/html", "<html><body>3,1,10,100,5,128,Miles Davis - So What</body></html>".getBytes());
        web.serve("/down/7.html", "text/html", NO_STATUS_PAGE.getBytes());
        ByteArrayOutputStream song = new ByteArrayOutputStream();
        // 500 zero bytes of body followed by a 128-byte ID3v1 tag: "TAG", 30-byte title, artist
        // and album padded with zeros, 4-byte year and 31 zero bytes for comment and genre, 628
        // bytes in all.
        song.write(new byte[500]);
        song.write(Arrays.copyOf("TAG".getBytes(), 3));
        song.write(Arrays.copyOf("Tagged Song".getBytes(), 30));
        song.write(Arrays.copyOf("Test Artist".getBytes(), 30));
        song.write(Arrays.copyOf("Test Album".getBytes(), 30));
        song.write("1999".getBytes());
        song.write(new byte[31]);
        tagged = song.toByteArray();
        web.serve("/tagged.mp3", "audio/mpeg", tagged);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes binding to AudioCacheService return this instance's binder, so screen and test
        // share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Rows 0 and 1 are streams, live and down; row 2 is the tagged file; row 3 points at a path
     * the server does not serve.
     */
    private Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Test");
        playlist.items.add(new AudioItem(web.url("/live/"), "Live", "On air", "stream"));
        playlist.items.add(new AudioItem(web.url("/down/"), "Down", "Off air", "stream"));
        playlist.items.add(new AudioItem(web.url("/tagged.mp3"), "Tagged", "Has a tag", "audio"));
        playlist.items.add(new AudioItem(web.url("/plain.mp3"), "Plain", "Just a file", "audio"));
        return playlist;
    }

    /**
     * Sets the screen up and visible, then runs the IntentServices it started, such as its
     * playlist manager.
     */
    private <T extends AudioActivity> T start(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().visible().get();
        Harness.runStartedServices();
        return screen;
    }

    /**
     * The list is measured and laid out at 480 by 800 by hand so its rows are bound and a view
     * holder exists for the position.
     */
    private static View row(AudioActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the track and returns the six fields of the track-info dialog it shows. */
    private static String[] trackInfo(AudioActivity screen, int position) {
        row(screen, position).performClick();
        // The dialog appears only after the track info has loaded, possibly on another thread, so
        // the screen's flag is awaited.
        Harness.await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] shown = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            shown[i] = ((TextView) dialog.findViewById(FIELDS[i])).getText().toString();
        }
        // Dismissed and idled so the next tap starts with no dialog showing.
        dialog.dismiss();
        Harness.idle();
        return shown;
    }

    /**
     * Writes the bytes to <screen>.mp3 and records them as downloaded for the URL in the map held
     * under <screen>.cache, so the screen reads the tag from this file.
     */
    private void cacheHolds(String screen, String url, byte[] content) throws Exception {
        File file = new File(app.getFilesDir(), screen + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(screen + ".cache");
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
    }

    /** A stream's status line, a failing stream, a cached file's tag and a plain track, through the screen's own callbacks. */
    private void showsTrackInfoOfEveryKind(AudioActivity screen, Supplier<String> failedText, String[] cachedTag) {
        assertArrayEquals(new String[] {"So What", "Miles Davis", "", "", "128 kbps, 3 listeners", "On air"}, trackInfo(screen, 0));

        // The down page has no status line: a toast, the page kept, and no progress dialog left
        // open.
        row(screen, 1).performClick();
        Harness.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(NO_STATUS_PAGE, failedText.get());
        assertEquals(null, shadowOf(screen).getDialogById(AudioActivity.PROGRESS_DIALOG));

        String[] tag = trackInfo(screen, 2);
        assertEquals("Tagged", tag[0]);
        // Fields 1 to 3 come from the tag; the title stays the item's name and the shoutcast field
        // is empty for a file.
        assertArrayEquals(cachedTag, Arrays.copyOfRange(tag, 1, 4));
        assertEquals("", tag[4]);
        assertEquals("Has a tag", tag[5]);
        // the tag arriving again while dialog 2 shows (a second tap) leaves its fields filled
        MetadataCallback again = screen.newMetadataCallback(new AudioItem(web.url("/tagged.mp3"), "Tagged", "Has a tag", "audio"));
        // Delivered twice in a row while the dialog is up; the title must survive both.
        again.onMetadataLoaded(null);
        again.onMetadataLoaded(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tagged", ((TextView) dialog.findViewById(R.id.track_info_title)).getText().toString());
        dialog.dismiss();
        Harness.idle();

        assertArrayEquals(new String[] {"Plain", "", "", "", "", "Just a file"}, trackInfo(screen, 3));
    }

    @Test
    public void firstStartExpandsThePlaylistFromItsArraysSavesItAndGoesUpHome() {
        // With no current playlist and no saved m3u, the screen must build its playlist from its
        // own resources.
        Audio201166_PlaylistManager.setCurrentPlaylist(null);
        app.getFileStreamPath("Audio201166.m3u").delete();
        Audio201166 screen = start(Audio201166.class);

        assertEquals("Night Sounds", screen.getSupportActionBar().getTitle());
        assertEquals("Rain Study", ((TextView) row(screen, 0).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Electronic, live", ((TextView) row(screen, 1).findViewById(R.id.track_description)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio201166.m3u").exists());
        assertEquals("file:///android_asset/Audio201166/art.png", Audio201166_PlaylistManager.getCurrentPlaylist().imageUrl);
        // The player service holds the very same playlist object, not a copy.
        assertSame(Audio201166_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        // The art loads asynchronously, so its drawable is awaited.
        Harness.await(() -> ((android.widget.ImageView) screen.findViewById(R.id.playlist_art)).getDrawable() != null);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Website637870.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoadStillRunningWhenTheScreenClosesIsCancelled() {
        Audio201185_PlaylistManager.setCurrentPlaylist(null);
        // Set up and destroyed at once, before any started service runs, so the load it asked for
        // is still pending at close.
        Robolectric.buildActivity(Audio201185.class).setup().destroy();
        java.util.List<String> actions = new java.util.ArrayList<>();
        // Drains every started service intent in order, keeping the playlist manager's actions; a
        // load must be followed by a cancel.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(Audio201185_PlaylistManager.class.getName())) {
                actions.add(started.getAction());
            }
        }
        assertEquals(Arrays.asList(Audio201185_PlaylistManager.ACTION_LOAD_PLAYLIST, Audio201185_PlaylistManager.ACTION_CANCEL_PLAYLIST), actions);
    }

    @Test
    public void audio201138LongPressDownloadsIntoItsCacheAndShowsTrackInfo() throws Exception {
        Audio201138_PlaylistManager.setCurrentPlaylist(playlist("Audio201138"));
        Audio201138 screen = start(Audio201138.class);
        String url = web.url("/tagged.mp3");
        // The long press starts the download, run here by draining the services; the file then
        // shows in both the bound service and the map for Audio201138.cache.
        assertTrue(row(screen, 2).performLongClick());
        Harness.runStartedServices();
        assertTrue(cache.isCached(url));
        assertArrayEquals(tagged, java.nio.file.Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(AudioCacheService.getCacheMap("Audio201138.cache").isCached(url));

        showsTrackInfoOfEveryKind(screen, () -> screen.lastBadHtml, new String[] {"Test Artist", "Test Album", "1999"});
    }

    @Test
    public void audio201145ShowsTrackInfo() throws Exception {
        Audio201145_PlaylistManager.setCurrentPlaylist(playlist("Audio201145"));
        Audio201145 screen = start(Audio201145.class);
        cacheHolds("Audio201145", web.url("/tagged.mp3"), tagged);
        showsTrackInfoOfEveryKind(screen, () -> screen.lastBadHtml, new String[] {"Test Artist", "Test Album", "1999"});
    }

    @Test
    public void audio201166ShowsEmptyTagFieldsForAFileWithoutOne() throws Exception {
        Audio201166_PlaylistManager.setCurrentPlaylist(playlist("Audio201166"));
        Audio201166 screen = start(Audio201166.class);
        // Three hundred zero bytes carry no "TAG" 128 bytes from the end, so artist, album and
        // year show empty.
        cacheHolds("Audio201166", web.url("/tagged.mp3"), new byte[300]);
        showsTrackInfoOfEveryKind(screen, () -> screen.lastBadHtml, new String[] {"", "", ""});
    }

    @Test
    public void audio201185ShowsTrackInfo() throws Exception {
        Audio201185_PlaylistManager.setCurrentPlaylist(playlist("Audio201185"));
        Audio201185 screen = start(Audio201185.class);
        cacheHolds("Audio201185", web.url("/tagged.mp3"), tagged);
        showsTrackInfoOfEveryKind(screen, () -> screen.lastBadHtml, new String[] {"Test Artist", "Test Album", "1999"});
    }
}
