package com.mivorio.dev455392.app675995;

import android.content.Intent;

/**
 * Audio screen 201166: the playlist of {@link Audio201166_PlaylistManager}, with track info and
 * downloads into the audio cache.
 */
public class Audio201166 extends AudioActivity {
    /**
     * The text of the last failed Shoutcast request.
     */
    String lastBadHtml;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    public Audio201166() {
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
    String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
    }

    @Override
    void setTrackInfo(final String title, final String artist, final String album, final String year, final String shoutcast, final String description) {
        trackTitle = title;
        trackArtist = artist;
        trackAlbum = album;
        trackYear = year;
        trackShoutcast = shoutcast;
        trackDescription = description;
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
