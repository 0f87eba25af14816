package com.mivorio.dev455392.app675995;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, installs the toolbar, leads Up to the parent
 * screen and offers the About screen in the options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    static class ParentReachability {
        /**
         * @param navigationStyle the app's navigation style; Up leads to the first parent class
         */
        boolean isReachable(final MivorioActivity activity, final String navigationStyle) {
            final String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens above this one, nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once a delayed ad configuration is ready.
     */
    public void onDelayedAdLoad() {
    }

    protected final void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.mivorio_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                final Intent parent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
            } catch (ClassNotFoundException e) {
                android.util.Log.e("MivorioActivity", "Parent screen not found", e);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
