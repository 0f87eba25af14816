/*
 * Connects the shared audio screen in AudioActivity to the playlist held by
 * Audio201138_PlaylistManager and to this screen's own resources. AudioActivity does the loading,
 * listing and caching, and calls back here for the playlist, the load intent and the four
 * track-info callbacks.
 */
package com.mivorio.dev455392.app675995;

import android.content.Intent;

/**
 * Audio screen 201138: the playlist of {@link Audio201138_PlaylistManager}, with track info and
 * downloads into the audio cache.
 */
public class Audio201138 extends AudioActivity {
    public Audio201138() {
        // The four arrays must stay in this order (files, titles, descriptions, track types),
        // because expandNewPlaylist reads them by index 0 to 3.
        super(Audio201138_PlaylistManager.class, R.string.Audio201138_activity_title, R.array.Audio201138_files,
                R.array.Audio201138_titles, R.array.Audio201138_descriptions, R.array.Audio201138_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio201138_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio201138_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio201138_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    ShoutcastInfoTask.ResultListener newShoutcastListener(final AudioItem item) {
        return new Audio201138$16(this, item);
    }

    @Override
    MetadataCallback newMetadataCallback(final AudioItem item) {
        return new Audio201138$17(this, item);
    }

    @Override
    Runnable newPlainTrackInfo(final AudioItem item) {
        return new Audio201138$18(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio201138$19(this);
    }
}
