/*
 * Connects the shared audio screen in AudioActivity to the playlist held by
 * Audio201145_PlaylistManager and to this screen's own resources. AudioActivity does the loading,
 * listing and caching, and calls back here for the playlist, the load intent and the four
 * track-info callbacks.
 */
package com.mivorio.dev455392.app675995;

import android.content.Intent;

/**
 * Audio screen 201145: the playlist of {@link Audio201145_PlaylistManager}, with track info and
 * downloads into the audio cache.
 */
public class Audio201145 extends AudioActivity {
    public Audio201145() {
        // The four arrays must stay in this order (files, titles, descriptions, track types),
        // because expandNewPlaylist reads them by index 0 to 3.
        super(Audio201145_PlaylistManager.class, R.string.Audio201145_activity_title, R.array.Audio201145_files,
                R.array.Audio201145_titles, R.array.Audio201145_descriptions, R.array.Audio201145_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio201145_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio201145_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio201145_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    ShoutcastInfoTask.ResultListener newShoutcastListener(final AudioItem item) {
        return new Audio201145$16(this, item);
    }

    @Override
    MetadataCallback newMetadataCallback(final AudioItem item) {
        return new Audio201145$17(this, item);
    }

    @Override
    Runnable newPlainTrackInfo(final AudioItem item) {
        return new Audio201145$18(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audio201145$19(this);
    }
}
