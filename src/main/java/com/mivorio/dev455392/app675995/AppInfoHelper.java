package com.mivorio.dev455392.app675995;

import android.content.Context;

/**
 * Facts about this build of the app.
 */
final class AppInfoHelper {

    private AppInfoHelper() {
    }

    /**
     * The content level this build was made with, from the content_level resource.
     */
    static int getContentLevel(final Context context) {
        return context.getResources().getInteger(R.integer.content_level);
    }
}
