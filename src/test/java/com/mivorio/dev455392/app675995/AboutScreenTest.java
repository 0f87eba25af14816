/*
 * Robolectric tests of the about screen. The first test opens it from the home screen's menu and
 * checks its title, version, developer and hidden analytics notice. It then follows the banner to
 * a tracking link and leaves through the up button. The second test makes the promo click fail for
 * want of a browser and expects a toast.
 */
package com.mivorio.dev455392.app675995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /**
     * Takes the oldest activity intent the app has started and not yet taken, or null if none, so
     * each call yields the one the previous step launched.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutItemOpensAboutWhichBindsItsViews() {
        Website637870 home = Robolectric.setupActivity(Website637870.class);
        assertTrue(shadowOf(home).clickMenuItem(R.id.about));
        Intent intent = next();
        assertEquals(MivorioAboutActivity.class.getName(), intent.getComponent().getClassName());

        // The about screen is built from the very intent the menu item started, so whatever that
        // intent carries reaches it.
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup().get();
        assertEquals("About Mivorio", about.getSupportActionBar().getTitle());
        assertEquals("Version 5.1.2", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by exampledev", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        about.findViewById(R.id.mivorio_banner).performClick();
        Intent promo = next();
        assertEquals(Intent.ACTION_VIEW, promo.getAction());
        assertEquals("http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app", promo.getDataString());

        // The up item must finish the screen rather than start another one.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void promoClickWithNoBrowserToasts() {
        MivorioAboutActivity about = Robolectric.setupActivity(MivorioAboutActivity.class);
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device with no browser, so the click takes its failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.mivorio_logo).performClick();
        assertEquals("Unable to open the page.", ShadowToast.getTextOfLatestToast());
    }
}
