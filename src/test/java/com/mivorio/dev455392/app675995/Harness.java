/*
 * Test helpers that stand in for the system: draining the main looper, waiting on work from other
 * threads, and running started IntentServices in the calling thread. They also record local
 * broadcasts and serve fixed bytes from a local HTTP server. runStartedServices calls
 * onHandleIntent by reflection and keeps taking intents until none are left, so services started
 * by other services run in the same call. Tests call it after each action so all chained work is
 * done before they assert.
 */
package com.mivorio.dev455392.app675995;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the system's part in running started services, broadcasts and a local web server. */
final class Harness {
    /**
     * Prefix of every extra name the tests put or read.
     */
    static final String X = "com.mivorio.dev455392.app675995.extra.";

    private Harness() {
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including those other threads have posted so
        // far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads finish. */
    static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds, polling every 10 ms and idling between checks so results
        // posted to the main thread are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs each IntentService the app started, in order, as the system would: it handles its
     * intent and stops. Other services (the bound audio cache) are the test's own instances.
     */
    static void runStartedServices() {
        idle();
        // Keeps taking intents until none are left, so one that a handled service starts itself
        // runs in this same call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Only IntentServices are run; intents for other services are taken off the queue
                // and dropped.
                if (android.app.IntentService.class.isAssignableFrom(type)) {
                    Service service = Robolectric.buildService(type, intent).create().get();
                    handle(service, intent);
                    // Destroyed after its one intent, as an IntentService stops once its queue is
                    // empty.
                    service.onDestroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Hands an intent to an IntentService's worker method, as its worker thread would. */
    static void handle(Service service, Intent intent) {
        try {
            // getDeclaredMethod finds only a method the service's own class declares, not one it
            // inherits.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the app's local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // An intent carrying a category matches only a filter that lists it, so the default
            // category is added for such broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /**
         * The latest intent recorded with this action, or null if none came.
         */
        Intent last(String action) {
            Intent found = null;
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    found = intent;
                }
            }
            return found;
        }

        int count(String action) {
            int count = 0;
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    count++;
                }
            }
            return count;
        }
    }

    /** A web server on 127.0.0.1 for the test's own files. */
    static final class WebServer implements AutoCloseable {
        final HttpServer server;

        WebServer() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        String serve(String path, String contentType, byte[] body) {
            return handle(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // Content-Length is the body's exact size.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }

        /**
         * Contexts match by path prefix; registering the same path twice throws.
         */
        String handle(String path, HttpHandler handler) {
            server.createContext(path, handler);
            return url(path);
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still running.
            server.stop(0);
        }
    }
}
