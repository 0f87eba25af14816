package com.mivorio.dev455392.app675995;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of an audio file's ID3v1 tag (its last 128 bytes, starting "TAG").
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * @return the file's tag, or null when it has none or can't be read
     */
    static TrackMetadata read(final File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 128) {
                return null;
            }
            final byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            return new TrackMetadata(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(final byte[] tag, final int offset, final int length) {
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }
}
