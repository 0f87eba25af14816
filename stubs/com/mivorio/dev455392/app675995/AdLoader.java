/*
 * Stand-in for the ad service, which is not part of this code. It takes the calls the app makes
 * and shows no ad.
 */
package com.mivorio.dev455392.app675995;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void initialize() {
    }

    /**
     * Leaves the ad layout empty.
     */
    static void loadAd(final Activity activity, final LinearLayout adLayout, final AdConfig.AdPlacement placement, final boolean delayed) {
    }
}
