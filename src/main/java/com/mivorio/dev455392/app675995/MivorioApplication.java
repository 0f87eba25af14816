/*
 * An application class that installs MultiDex before startup, then keeps static references to its
 * resources and application context for code without its own context.
 */
package com.mivorio.dev455392.app675995;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex classes can be loaded before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = this.getResources();
        // getAppContext returns null until this assignment runs.
        appContext = this.getApplicationContext();
        AdLoader.initialize();
    }
}
