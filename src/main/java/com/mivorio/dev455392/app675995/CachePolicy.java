package com.mivorio.dev455392.app675995;

import java.io.File;

/**
 * Whether the audio cache can take files now.
 */
final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * True when the cache folder exists, or can be made, and its storage can be written and has
     * room.
     */
    static boolean isAvailable() {
        if (MivorioApplication.getAppContext() == null) {
            return false;
        }
        final File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite() && directory.getUsableSpace() > 0;
    }
}
