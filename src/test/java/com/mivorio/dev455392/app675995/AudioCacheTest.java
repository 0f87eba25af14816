/*
 * Robolectric tests of the audio cache service and the file downloader, run against a local web
 * server. Each test hands the service action intents named from CACHE, with extras prefixed by X.
 * It then runs the IntentServices those started through Harness and reads the outcome from the
 * local broadcasts that the Recorder, registered in setUp, has kept. The tests cover download,
 * answer from cache and delete, refusal of an HTML answer, and saving and reloading a cache file.
 * They also cover a download that ends after the current file changed, map switching and merging,
 * and timestamp-ordered cancels in the downloader. Work done on other threads is waited for with
 * Harness.await.
 */
package com.mivorio.dev455392.app675995;

import static com.mivorio.dev455392.app675995.Harness.X;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the cache's action and broadcast names; DOWNLOADER plays the same part for
     * the downloader.
     */
    private static final String CACHE = "com.mivorio.dev455392.app675995.AudioCache.";
    private static final String DOWNLOADER = "com.mivorio.dev455392.app675995.FileDownloader.";
    private Harness.WebServer web;
    private Harness.Recorder recorder;
    /**
     * Served as audio/mpeg and compared byte for byte with the file the cache saves.
     */
    private final byte[] song = "ID3 not really a song, but bytes all the same".getBytes();

    @Before
    public void setUp() throws Exception {
        web = new Harness.WebServer();
        // Registered before any command, so every broadcast of these actions sent during the test
        // is kept for last and count.
        recorder = new Harness.Recorder(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", DOWNLOADER + "broadcast.CANCELLED",
                DOWNLOADER + "broadcast.DOWNLOADED");
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Creates the service without starting or binding it, makes the given file current, and runs
     * whatever IntentServices the switch started before returning.
     */
    private static AudioCacheService startCache(String filename) {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchTo(filename);
        Harness.runStartedServices();
        return cache;
    }

    /**
     * Delivers one action with a single string extra straight to onStartCommand as start id 1,
     * then drains the started services so the work is done before the next assertion.
     */
    private static void command(AudioCacheService cache, String action, String extra, String value) {
        cache.onStartCommand(new Intent(CACHE + "action." + action).putExtra(X + extra, value), 0, 1);
        Harness.runStartedServices();
    }

    @Test
    public void downloadCachesTheFileThenAnswersFromTheCacheAndDeletesIt() throws Exception {
        String url = web.serve("/song.mp3", "audio/mpeg", song);
        AudioCacheService cache = startCache("download.cache");

        command(cache, "DOWNLOAD", "FROM_URI", url);
        assertNotNull(recorder.last(CACHE + "broadcast.DOWNLOADED"));
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);

        // Asking again for a cached URL must answer ALREADY_IN_CACHE with the existing path and
        // post no foreground notification, so no second download ran.
        command(cache, "DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), recorder.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        command(cache, "DELETE", "FROM_URI", url);
        // Deletion ends on another thread, so the DELETED broadcast is awaited before the file is
        // checked.
        Harness.await(() -> recorder.last(CACHE + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // The path ends in .mp3 but the answer is HTML, as a sign-in page would be; the item must
        // end in ERROR and stay uncached.
        String url = web.serve("/login.mp3", "text/html; charset=utf-8", "<html>sign in</html>".getBytes());
        AudioCacheService cache = startCache("html.cache");
        command(cache, "DOWNLOAD", "FROM_URI", url);
        assertNotNull(recorder.last(CACHE + "broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // Nothing is fetched from this address; the item is marked available and downloaded by
        // hand below.
        String url = "http://127.0.0.1:1/saved.mp3";
        AudioCacheService first = startCache("saved.cache");
        first.setAvailable(url, true);
        first.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        // ONLY_IF_CHANGED is set, so the file existing afterwards shows that the manual changes
        // counted as unsaved.
        first.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        Harness.runStartedServices();
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("saved.cache").exists());

        // With no map held under this name, the second service can find the item only by loading
        // the file from disk.
        AudioCacheService.putCacheMap("saved.cache", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        command(second, "LOAD_CACHE", "FILENAME", "saved.cache");
        assertTrue(AudioCacheService.getCacheMap("saved.cache").isCached(url));
        second.switchTo("saved.cache");
        assertTrue(second.isCached(url));

        // a change made while its own save runs is still unsaved afterwards
        second.setStatus(url, CacheItem.CacheState.READY);
        // The save request is started but not yet run; the change made after it must still count
        // as unsaved once the save has run.
        second.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 2);
        // Keeps the next change apart in time from the save request above.
        Thread.sleep(5);
        second.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        Harness.runStartedServices();
        second.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        // Another AudioCacheSaver start proves the change made during the save was still marked
        // unsaved.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadForACacheFileThatIsNoLongerCurrentGoesToTheUpdater() throws Exception {
        String url = web.serve("/other.mp3", "audio/mpeg", song);
        AudioCacheService cache = startCache("other.cache");
        // The download is accepted, but the switch comes before the started services run, so it
        // finishes while another file is current.
        assertTrue(cache.downloadFile(url));
        cache.switchTo("current.cache");
        Harness.runStartedServices();

        // The DOWNLOADED broadcast still names the URL, yet the entry lands in the file that was
        // current when the download began, read back here from disk, not in the current map.
        assertEquals(url, recorder.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(cache.isCached(url));
        AudioCacheMap stored = AudioCacheMap.read(RuntimeEnvironment.getApplication().getFileStreamPath("other.cache"));
        assertTrue(stored.isCached(url));
        assertArrayEquals(song, Files.readAllBytes(new File(stored.getPath(url)).toPath()));

        // a refused download is released after a switch too
        String refused = web.serve("/refused.mp3", "text/html", "<html>no</html>".getBytes());
        // This download, made under a file that is then left, must end neither pending nor with a
        // foreground notification.
        assertTrue(cache.downloadFile(refused));
        cache.switchTo("third.cache");
        Harness.runStartedServices();
        assertFalse(cache.isPending(refused));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void switchToSavesTheCurrentMapAndMergesOnlyTheFirstFile() {
        // A map registered under a name is the one the service adopts when switching to that name.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheMap registered = new AudioCacheMap(null);
        AudioCacheService.putCacheMap("first.cache", registered);
        // Marked before any switch; the first switch must carry it into the registered map.
        cache.setAvailable("gathered", true);
        cache.switchTo("first.cache");
        assertTrue(cache.isCached("gathered"));
        assertTrue(registered.isCached("gathered"));

        // Switching to the file already current starts no service, so nothing is saved.
        cache.switchTo("first.cache");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Leaving first.cache starts AudioCacheSaver for it, and the newly current map does not
        // hold the gathered item.
        cache.switchTo("second.cache");
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("first.cache", save.getStringExtra(X + "FILENAME"));
        assertFalse(cache.isCached("gathered"));

        // a first file that no map stands for yet keeps what was gathered too
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Here no map is registered for the first file, and the gathered item must still be kept.
        fresh.setAvailable("gathered", true);
        fresh.switchTo("unregistered.cache");
        assertTrue(fresh.isCached("gathered"));
    }

    @Test
    public void mergeTakesMissingItemsAndDeletesTheOthersDuplicateFile() throws Exception {
        File kept = File.createTempFile("kept", ".mp3");
        File duplicate = File.createTempFile("duplicate", ".mp3");
        List<String> deleted = new ArrayList<>();
        // The listener records key, path and success flag of each file the map deletes; deletion
        // happens off the test thread, hence the await below.
        AudioCacheMap mine = new AudioCacheMap((file, path, success) -> deleted.add(file + " " + path + " " + success));
        mine.setPath("a", kept.getPath());
        mine.setDownloaded("a", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", duplicate.getPath());
        other.setDownloaded("a", true);
        other.setPath("b", "/b.mp3");

        // When both maps hold a downloaded file for "a", this map keeps its own path and the
        // other's file is deleted; "b", held only by the other, is copied over.
        mine.merge(other);
        assertEquals(kept.getPath(), mine.getPath("a"));
        assertEquals("/b.mp3", mine.getPath("b"));
        Harness.await(() -> !deleted.isEmpty());
        assertEquals("a " + duplicate.getPath() + " true", deleted.get(0));
        assertTrue(kept.exists());
        assertFalse(duplicate.exists());
    }

    @Test
    public void cancelOlderThanTheRunningDownloadIsIgnored() throws Exception {
        // The two latches pause the response: started fires after 2,200,000 of the 3,000,000
        // announced bytes, and release lets the last 800,000 through.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = web.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3000000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2200000]);
                out.flush();
                started.countDown();
                release.await();
                out.write(new byte[800000]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "slow.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent().putExtra(X + "FROM_URI", url)
                .putExtra(X + "TO_PATH", target.getPath()).putExtra(X + "TIMESTAMP", 500L), 0, 1);
        started.await();
        String queued = web.serve("/queued.mp3", "audio/mpeg", song);
        File queuedTarget = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queued.mp3");
        // Queued behind the paused download, with no timestamp of its own.
        downloader.onStartCommand(new Intent().putExtra(X + "FROM_URI", queued).putExtra(X + "TO_PATH", queuedTarget.getPath()), 0, 2);

        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL").putExtra(X + "FROM_URI", url);
        // A cancel stamped 400, older than the running download's 500, must broadcast no
        // CANCELLED.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 400L), 0, 3);
        Harness.idle();
        assertEquals(0, recorder.count(DOWNLOADER + "broadcast.CANCELLED"));

        // A cancel stamped 500 matches; the stop flag is read before the server is released, and
        // the service must not have stopped itself while a download is still queued.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 500L), 0, 4);
        boolean stopped = shadowOf(downloader).isStoppedBySelf();
        release.countDown();
        assertFalse(stopped);
        // The matching cancel must yield two CANCELLED broadcasts and leave no partial target
        // file.
        Harness.await(() -> recorder.count(DOWNLOADER + "broadcast.CANCELLED") == 2);
        assertFalse(target.exists());
        // the download queued behind the cancelled one still runs
        Harness.await(() -> recorder.last(DOWNLOADER + "broadcast.DOWNLOADED") != null);
        // The queued download's file holds the full song.
        assertArrayEquals(song, Files.readAllBytes(queuedTarget.toPath()));
        // a bare cancel breaks nothing
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL"), 0, 5);
    }
}
