package com.mivorio.dev455392.app675995;

import android.app.Application;

/**
 * Base {@link Application} of the app; {@link MivorioApplication} builds on it.
 */
public class AirBopApplication extends Application {
}
