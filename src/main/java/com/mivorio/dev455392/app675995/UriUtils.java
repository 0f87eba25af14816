package com.mivorio.dev455392.app675995;

import android.net.Uri;

/**
 * Tests and display forms of the URIs that the web screen meets.
 */
final class UriUtils {

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /**
     * True for this app's own {@code mivorio:} links, which open a screen of the app.
     */
    static boolean shouldOpenExternally(final Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUri(final Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The URI with its percent-escapes decoded, as a person would type it.
     */
    static String toDisplayString(final Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a long text to MAX_DISPLAY_LENGTH characters, ending it with an ellipsis.
     */
    static String formatForDisplay(final String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * A tel: URI whose number keeps everything after the scheme, a '#' (which Uri.parse takes as
     * the start of a fragment) included.
     */
    static Uri getPhoneUri(final Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        if (uri.getFragment() != null) {
            number += "#" + uri.getFragment();
        }
        return Uri.fromParts("tel", number, null);
    }
}
