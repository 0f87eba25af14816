package com.mivorio.dev455392.app675995;

import android.os.Binder;

/**
 * Binder of a service that runs in the app's own process: it hands the service itself to the
 * client that binds it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
