package com.mivorio.dev455392.app675995;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that hand links to other screens and apps.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Views the URL in whatever app handles it.
     *
     * @throws ActivityNotFoundException when no app can open it
     */
    static void openUrl(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen of this app that a {@code mivorio:<ActivitySimpleName>} URI names.
     *
     * @return false when the app has no such screen
     */
    static boolean openExternal(final Activity activity, final Uri uri) {
        try {
            final Class<?> screen = Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getSchemeSpecificPart());
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            activity.startActivity(new Intent(activity, screen));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent for a messaging URI: smsto: is sent to, other schemes are viewed.
     */
    static Intent createIntent(final Uri uri, final String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
