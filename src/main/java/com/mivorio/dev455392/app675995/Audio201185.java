/*
 * Connects the shared audio screen in AudioActivity to the playlist held by
 * Audio201185_PlaylistManager and to this screen's own resources. AudioActivity does the loading,
 * listing and caching, and calls back here for the playlist, the load intent and the four
 * track-info callbacks.
 */
package com.mivorio.dev455392.app675995;

import android.content.Intent;

/**
 * Audio screen 201185: the playlist of {@link Audio201185_PlaylistManager}, with track info and
 * downloads into the audio cache.
 */
public class Audio201185 extends AudioActivity {
    public Audio201185() {
        // The four arrays must stay in this order (files, titles, descriptions, track types),
        // because expandNewPlaylist reads them by index 0 to 3.
        super(Audio201185_PlaylistManager.class, R.string.Audio201185_activity_title, R.array.Audio201185_files,
                R.array.Audio201185_titles, R.array.Audio201185_descriptions, R.array.Audio201185_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio201185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio201185_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio201185_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    ShoutcastInfoTask.ResultListener newShoutcastListener(final AudioItem item) {
        return new Audio201185$16(this, item);
    }

    @Override
    MetadataCallback newMetadataCallback(final AudioItem item) {
        return new Audio201185$17(this, item);
    }

    @Override
    Runnable newPlainTrackInfo(final AudioItem item) {
        return new Audio201185$18(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio201185$19(this);
    }
}
