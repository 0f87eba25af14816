package com.mivorio.dev455392.app675995;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the version of the installed app.
 */
final class AppVersion {

    private AppVersion() {
    }

    /**
     * Returns the manifest's versionName, or an empty string when the package can't be read.
     */
    static String getVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
