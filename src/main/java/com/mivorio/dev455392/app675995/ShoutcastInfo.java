package com.mivorio.dev455392.app675995;

/**
 * What a Shoutcast stream server tells of itself in its /7.html status line:
 * listeners,status,peak,max,unique,bitrate,song.
 */
public class ShoutcastInfo {
    public final int listeners;
    public final int status;
    public final int peak;
    public final int max;
    public final int unique;
    public final int bitrate;
    public final String song;

    ShoutcastInfo(final int listeners, final int status, final int peak, final int max, final int unique, final int bitrate, final String song) {
        this.listeners = listeners;
        this.status = status;
        this.peak = peak;
        this.max = max;
        this.unique = unique;
        this.bitrate = bitrate;
        this.song = song;
    }

    /**
     * Reads the status line out of the page, or returns null when the page holds none.
     */
    static ShoutcastInfo parse(final String page) {
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The artist of an "Artist - Title" song, or "" when the song names none.
     */
    String getArtist() {
        final int dash = song.indexOf(" - ");
        return dash < 0 ? "" : song.substring(0, dash);
    }

    String getTitle() {
        final int dash = song.indexOf(" - ");
        return dash < 0 ? song : song.substring(dash + 3);
    }
}
