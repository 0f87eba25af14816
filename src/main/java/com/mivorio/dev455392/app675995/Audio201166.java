/*
 * Connects the shared audio screen in AudioActivity to the playlist held by
 * Audio201166_PlaylistManager and to this screen's own resources. AudioActivity does the loading,
 * listing and caching, and calls back here for the playlist, the load intent and the four
 * track-info callbacks.
 */
package com.mivorio.dev455392.app675995;

import android.content.Intent;

/**
 * Audio screen 201166: the playlist of {@link Audio201166_PlaylistManager}, with track info and
 * downloads into the audio cache.
 */
public class Audio201166 extends AudioActivity {
    public Audio201166() {
        // The four arrays must stay in this order (files, titles, descriptions, track types),
        // because expandNewPlaylist reads them by index 0 to 3.
        super(Audio201166_PlaylistManager.class, R.string.Audio201166_activity_title, R.array.Audio201166_files,
                R.array.Audio201166_titles, R.array.Audio201166_descriptions, R.array.Audio201166_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio201166_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio201166_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio201166_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    ShoutcastInfoTask.ResultListener newShoutcastListener(final AudioItem item) {
        return new Audio201166$16(this, item);
    }

    @Override
    MetadataCallback newMetadataCallback(final AudioItem item) {
        return new Audio201166$17(this, item);
    }

    @Override
    Runnable newPlainTrackInfo(final AudioItem item) {
        return new Audio201166$18(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio201166$19(this);
    }
}
