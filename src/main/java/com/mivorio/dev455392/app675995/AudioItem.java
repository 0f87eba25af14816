package com.mivorio.dev455392.app675995;

/**
 * One track of a {@link Playlist}. trackType is "stream" for a live stream and "audio" for a file.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(final String url, final String title, final String description, final String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
