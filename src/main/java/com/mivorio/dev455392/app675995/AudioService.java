package com.mivorio.dev455392.app675995;

/**
 * The playback hooks that the playlist managers call. Nothing in this app plays audio, so the
 * hooks only keep the playlist that playback would use.
 */
final class AudioService {

    /**
     * The playlist that playback would use, or null.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * A loaded playlist becomes the one in use.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    /**
     * An expanded playlist becomes the one in use.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
