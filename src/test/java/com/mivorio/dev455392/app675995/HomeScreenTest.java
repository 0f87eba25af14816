/*
 * Robolectric tests of the launcher activity, which shows bundled HTML pages in a WebView and
 * routes the links those pages open. Before each test, startLauncher builds the activity from the
 * package's launch intent and keeps its WebView and the WebViewClient attached to it. Link tests
 * call the client's callbacks directly, with no page load, and read what was started through
 * next(). The first test also draws the window to a PNG under target/screens.
 */
package com.mivorio.dev455392.app675995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give a 360dp by 640dp screen at xhdpi, a density of 2, so 720 by 1280 pixels.
 * That matches the sizes the screenshot test measures and draws at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenTest {
    /**
     * Set again by startLauncher before every test, so no test sees another test's activity,
     * WebView or client.
     */
    private Website637870 home;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startLauncher() {
        // The intent comes from the package manager, so the test starts whatever activity the
        // manifest marks as the launcher. The cast on the next line throws ClassCastException if
        // that activity is not Website637870.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev455392.app675995");
        // setup runs create, start and resume. visible attaches the window, so its decor view can
        // later be measured and drawn.
        home = (Website637870) Robolectric.buildActivity(Website637870.class, launch).setup().visible().get();
        webView = home.findViewById(R.id.webView1);
        // The shadow returns the client the activity installed on the WebView, which lets the
        // tests call shouldOverrideUrlLoading and the page callbacks themselves.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * getNextStartedActivity removes the intent it returns from the queue and gives null when the
     * queue is empty. Each call therefore sees only activities started since the previous call.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void appStartsOnItsHomePageAndDrawsIt() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertEquals(RuntimeEnvironment.getApplication(), MivorioApplication.getAppContext());
        assertEquals("file:///android_asset/Website637870/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Home", home.getSupportActionBar().getTitle());

        View root = home.getWindow().getDecorView();
        // A view must be measured and laid out before it draws. The exact 720 by 1280 specs fill
        // the whole bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run, and mkdirs returning
        // false is ignored.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/Website637870.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void navigationPageExtraWinsOverTheDefaultPage() {
        // The extra's path is appended to the asset folder, and the test expects the "#top"
        // fragment to be kept in the loaded URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website637870.class)
                .putExtra("com.mivorio.dev455392.app675995.NAVIGATION_PAGE", "/index.html#top");
        Website637870 other = Robolectric.buildActivity(Website637870.class, intent).setup().get();
        assertEquals("file:///android_asset/Website637870/index.html#top",
                shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void appLinksOpenTheirScreenOrToast() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Audio201138"));
        assertEquals(Audio201138.class.getName(), next().getComponent().getClassName());

        // An unknown screen name is still consumed, with true returned, but no activity is queued
        // and a toast reports the failure.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:NoSuchScreen"));
        assertEquals(null, next());
        assertEquals("Failed to open mivorio:NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handOffLinksReachTheirAppsEncoded() {
        // The dial intent is expected to carry "#" encoded as %23, so the digit string keeps it
        // rather than reading it as a URL fragment.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:*123#"));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:*123%23", dial.getDataString());

        // The space in the body is expected as %20 in the SENDTO data.
        client.shouldOverrideUrlLoading(webView, "smsto:+15550100?body=hi there");
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100?body=hi%20there", sms.getDataString());

        // A mailto link is expected to pass through unchanged, already-encoded %20 and "#x"
        // fragment included.
        client.shouldOverrideUrlLoading(webView, "mailto:a+b@example.com?subject=Hi%20there#x");
        Intent mail = next();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:a+b@example.com?subject=Hi%20there#x", mail.getDataString());

        client.shouldOverrideUrlLoading(webView, "market://details?id=com.example");
        assertEquals("market://details?id=com.example", next().getDataString());

        // Here "?" and "=" are expected to be encoded as %3F and %3D, unlike the market link
        // above, which keeps its query as written.
        client.shouldOverrideUrlLoading(webView, "vnd.youtube:abc?t=1");
        assertEquals("vnd.youtube:abc%3Ft%3D1", next().getDataString());

        // about:blank replays the last handed-off link
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("vnd.youtube:abc%3Ft%3D1", next().getDataString());

        // web pages load in the WebView itself
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(null, next());
    }

    @Test
    public void backWalksTheWebViewHistoryBeforeLeaving() {
        // Two history entries let the WebView go back, so Back must call goBack once and leave the
        // activity running.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Website637870/index.html");
        shadowOf(webView).pushEntryToHistory("https://example.com/");
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(home.isFinishing());
    }

    @Test
    public void refreshItemSpinsWhileAPageLoads() {
        // refreshItem is read straight from the activity, and it is only set once the options menu
        // has been created during setup.
        android.view.MenuItem refresh = home.refreshItem;
        // The favicon argument is null, as the callback allows.
        client.onPageStarted(webView, "https://example.com/", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "https://example.com/");
        assertFalse(refresh.isActionViewExpanded());

        // clickMenuItem returns true only when the activity handled the item, and the test expects
        // that to reload the WebView once.
        assertTrue(shadowOf(home).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
