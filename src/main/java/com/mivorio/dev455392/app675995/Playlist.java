/*
 * Holds a playlist's details, tracks and playback place, and moves it to and from M3U text in the
 * app's private files. PlaylistLoader reads a file into a new Playlist or writes the one it holds.
 * PlaylistBuilder fills a Playlist from parallel arrays. Both track progress with LoaderState in a
 * volatile field and check for CANCELLED between steps. escape and unescape keep each value on one
 * line, so one line always holds one key.
 */
package com.mivorio.dev455392.app675995;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its details and playback place. Stored as M3U text: the playlist's
 * details in #X- lines after #EXTM3U, then per track #EXTINF:-1,title, #X-DESCRIPTION, #X-TYPE
 * and its URL.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String extras;
    /**
     * currentIndex, currentPosition, shuffleMode and repeatMode are saved together as the four
     * numbers of the #X-PLACE line.
     */
    public int currentIndex;
    public long currentPosition;
    public int shuffleMode;
    public int repeatMode;
    public List<AudioItem> items = new ArrayList<>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Backslashes are doubled before newlines are replaced, so "a" newline "b" becomes a\nb. In
     * the other order, the backslash added for the newline would be doubled too, and the text
     * would read back as a backslash followed by n.
     */
    private static String escape(final String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A backslash followed by n or r reads back as a newline or carriage return, and one followed
     * by any other character yields that character, so \\ gives one backslash. A lone backslash at
     * the end is kept as it is.
     */
    private static String unescape(final String value) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    /**
     * Reads a playlist from, and writes one to, the app's file of the given name.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Because the field is public and volatile, another thread can set CANCELLED. load checks
         * it before starting and after each line.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's time of last change, once loaded.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that holds a playlist to save.
         */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when the file was not an M3U playlist.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Reads the file until its end or a cancel.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String name) throws IOException {
            // getFileStreamPath resolves the name in the same private directory that
            // openFileOutput in save writes to, so a save and a load with one name use the same
            // file.
            final File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // A cancel made before the read starts returns without changing state or lastModified.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            lastModified = file.lastModified();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                // The first line must be exactly #EXTM3U. An empty file gives null here, so it
                // also ends as FAILED.
                if (!"#EXTM3U".equals(reader.readLine())) {
                    state = LoaderState.FAILED;
                    return;
                }
                final Playlist loaded = new Playlist(null, null);
                String trackTitle = null;
                String trackDescription = null;
                String trackType = null;
                // Lines starting with # but carrying an unknown key match no branch and are
                // skipped.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    final int colon = line.indexOf(':');
                    // The key is the text before the first colon, and the value is the unescaped
                    // rest. A line without a colon gets an empty value.
                    final String key = colon < 0 ? line : line.substring(0, colon);
                    final String value = colon < 0 ? "" : unescape(line.substring(colon + 1));
                    if (line.isEmpty()) {
                        continue;
                    } else if (!line.startsWith("#")) {
                        // A line not starting with # is a track's URL, taken raw. It closes the
                        // track with the details collected since the previous URL, and they are
                        // reset so the next track does not inherit them.
                        loaded.items.add(new AudioItem(line, trackTitle, trackDescription, trackType));
                        trackTitle = trackDescription = trackType = null;
                    } else if ("#EXTINF".equals(key)) {
                        // "#EXTINF:-1,Morning show" gives the value "-1,Morning show" and the
                        // title "Morning show". Only the first comma splits, so commas inside a
                        // title survive. With no comma, indexOf gives -1 and the whole value is
                        // used.
                        trackTitle = value.substring(value.indexOf(',') + 1);
                    } else if ("#X-DESCRIPTION".equals(key)) {
                        trackDescription = value;
                    } else if ("#X-TYPE".equals(key)) {
                        trackType = value;
                    } else if ("#PLAYLIST".equals(key)) {
                        loaded.title = value;
                    } else if ("#X-ID".equals(key)) {
                        loaded.id = value;
                    } else if ("#X-AUTHOR".equals(key)) {
                        loaded.author = value;
                    } else if ("#X-PLAYLIST-DESCRIPTION".equals(key)) {
                        loaded.description = value;
                    } else if ("#X-IMAGE".equals(key)) {
                        loaded.imageUrl = value;
                    } else if ("#X-LINK".equals(key)) {
                        loaded.link = value;
                    } else if ("#X-EXTRAS".equals(key)) {
                        loaded.extras = value;
                    } else if ("#X-PLACE".equals(key)) {
                        // "3 125000 0 1" gives index 3, position 125000, shuffle 0 and repeat 1.
                        // Fewer than four parts or a non-number throws, and the catch below marks
                        // the load FAILED and drops the playlist.
                        final String[] place = value.split(" ");
                        loaded.currentIndex = Integer.parseInt(place[0]);
                        loaded.currentPosition = Long.parseLong(place[1]);
                        loaded.shuffleMode = Integer.parseInt(place[2]);
                        loaded.repeatMode = Integer.parseInt(place[3]);
                    }
                }
                // A cancel during the read discards the partly read playlist and leaves state
                // CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = LoaderState.FINISHED;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist this loader holds to the app's file of the given name.
         */
        public void save(final Context context, final String name) throws IOException {
            // Only the constructor that takes a playlist gives save something to write.
            // MODE_PRIVATE replaces any earlier file of that name.
            state = LoaderState.RUNNING;
            try (Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                out.write("#EXTM3U\n");
                write(out, "#PLAYLIST", playlist.title);
                write(out, "#X-ID", playlist.id);
                write(out, "#X-AUTHOR", playlist.author);
                write(out, "#X-PLAYLIST-DESCRIPTION", playlist.description);
                write(out, "#X-IMAGE", playlist.imageUrl);
                write(out, "#X-LINK", playlist.link);
                write(out, "#X-EXTRAS", playlist.extras);
                // #X-PLACE is always written, so a saved file gives load all four numbers.
                write(out, "#X-PLACE", playlist.currentIndex + " " + playlist.currentPosition + " "
                        + playlist.shuffleMode + " " + playlist.repeatMode);
                for (AudioItem item : playlist.items) {
                    // The "-1," prefix matches the comma split in load. A null title is written as
                    // empty and reads back as "".
                    write(out, "#EXTINF", "-1," + (item.title != null ? item.title : ""));
                    write(out, "#X-DESCRIPTION", item.description);
                    write(out, "#X-TYPE", item.trackType);
                    // The URL is written unescaped, just as load reads it.
                    out.write(item.url + "\n");
                }
            }
            state = LoaderState.FINISHED;
        }

        /**
         * Null values are left out, so those fields read back as null.
         */
        private static void write(final Writer out, final String key, final String value) throws IOException {
            if (value != null) {
                out.write(key + ":" + escape(value) + "\n");
            }
        }
    }

    /**
     * Makes a playlist from arrays of track details, copying the fields the caller sets.
     */
    public static class PlaylistBuilder {
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String extras;
        public int currentIndex;
        public long currentPosition;
        public int shuffleMode;
        public int repeatMode;
        private final Playlist playlist;
        /**
         * This state belongs to this builder alone. It only borrows the loader's enum.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(final String id, final String title) {
            playlist = new Playlist(id, title);
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Adds one track for each index of files, until a cancel.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // The arrays are read at the same index, so titles, descriptions and trackTypes must
            // be at least as long as files. A cancel stops the loop and keeps the tracks added so
            // far. Repeated calls append tracks.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Each call copies the builder's fields onto the same Playlist and returns that instance.
         * A cancelled builder still returns its partial playlist, and its state stays CANCELLED.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.extras = extras;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return playlist;
        }
    }
}
