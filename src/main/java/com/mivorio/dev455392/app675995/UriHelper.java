package com.mivorio.dev455392.app675995;

import android.net.Uri;

/**
 * Re-encodes URIs for the apps they are handed to, and maps app-store and video links to the web.
 */
final class UriHelper {

    /** Flag of {@link #encode}: a fragment stays a fragment; without it, or FRAGMENT_AS_DATA, it is dropped. */
    static final int KEEP_FRAGMENT = 0x2;
    /** Flag: '?' stays as it is. */
    static final int KEEP_QUERY_MARK = 0x8;
    /** Flag: the fragment joins the data, its '#' encoded as %23 (as in a tel: number). */
    static final int FRAGMENT_AS_DATA = 0x10;
    /** Flag: '=' and '&' stay as they are. */
    static final int KEEP_QUERY_PAIRS = 0x20;
    /** Flag: '/' and ':' stay as they are. */
    static final int KEEP_PATH = 0x100;
    /** Flag: '@' and '+' stay as they are. */
    static final int KEEP_ADDRESS = 0x400;
    /** Flag: ',' and ';' stay as they are. */
    static final int KEEP_LISTS = 0x1000;

    private UriHelper() {
    }

    /**
     * Decodes the URI's scheme-specific part and encodes it again, leaving raw only the characters
     * that the flags keep. Other bits of flags have no effect.
     */
    static Uri encode(final Uri uri, final int flags) {
        String data = uri.getSchemeSpecificPart();
        String fragment = uri.getFragment();
        if (fragment != null && (flags & FRAGMENT_AS_DATA) != 0) {
            data += "#" + fragment;
            fragment = null;
        }
        final StringBuilder allowed = new StringBuilder();
        if ((flags & KEEP_QUERY_MARK) != 0) allowed.append('?');
        if ((flags & KEEP_QUERY_PAIRS) != 0) allowed.append("=&");
        if ((flags & KEEP_PATH) != 0) allowed.append("/:");
        if ((flags & KEEP_ADDRESS) != 0) allowed.append("@+");
        if ((flags & KEEP_LISTS) != 0) allowed.append(",;");
        String encoded = uri.getScheme() + ":" + Uri.encode(data, allowed.toString());
        if (fragment != null && (flags & KEEP_FRAGMENT) != 0) {
            encoded += "#" + Uri.encode(fragment);
        }
        return Uri.parse(encoded);
    }

    /**
     * The web address of a market: or vnd.youtube: link.
     *
     * @throws IllegalArgumentException for any other URI
     */
    static Uri toHttpUri(final Uri uri) {
        final String scheme = uri.getScheme();
        String data = uri.getSchemeSpecificPart();
        if (data.startsWith("//")) {
            data = data.substring(2);
        }
        if ("market".equals(scheme)) {
            return Uri.parse("https://play.google.com/store/apps/" + data);
        }
        if ("vnd.youtube".equals(scheme)) {
            return Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(data));
        }
        throw new IllegalArgumentException("No web address for " + uri);
    }
}
