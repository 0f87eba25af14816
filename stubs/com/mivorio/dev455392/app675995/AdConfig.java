/*
 * Stand-in for the ad service's configuration: only the ad placement the app names.
 */
package com.mivorio.dev455392.app675995;

final class AdConfig {

    private AdConfig() {
    }

    enum AdPlacement {
        CONTENT
    }
}
