package com.mivorio.dev455392.app675995;

/**
 * Takes the tag read from a cached track's file, or null when it has none.
 */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
