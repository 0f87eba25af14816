/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras. onHandleIntent reads the request extras
 * and calls downloadFile, which resolves the target file, holds a Wi-Fi lock, broadcasts
 * DOWNLOADING and hands a ProgressReporter to Downloader.download; onHandleIntent then sends
 * DOWNLOADED, CANCELLED or ERROR. Cancel intents are acted on in onStartCommand on the main
 * thread. That method sets the cancelled flags on the service and on activeTask, and those flags,
 * downloadUri and timestamp are the state shared between the two threads.
 */
package com.mivorio.dev455392.app675995;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread and
 * reports progress, completion, cancellation and errors through local broadcasts.
 */
public class FileDownloader extends IntentService {

    volatile ProgressReporter activeTask;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * which clears cancelled for each download; volatile keeps those writes visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * URI of the current or last request; cancel intents are compared against it to decide whether
     * they target it.
     */
    private volatile String downloadUri;
    /**
     * Timestamp extra of that request, or 0 when the request carried none; a 0 here makes any
     * cancel timestamp pass.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded or cached file, or null when an argument is null or an IOException
     * occurs. A directory destination gets the file name guessed from the URI appended, so a
     * folder plus a URI whose path ends in report.pdf becomes report.pdf inside that folder.
     */
    private File downloadFile(final String fromUri, final String destinationPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (fromUri != null && destinationPath != null) {
            WifiManager.WifiLock wifiLock = null;
            // Resolve the destination file
            File briefcaseFile = null;
            try {
                briefcaseFile = new File(destinationPath);
                if (briefcaseFile.isDirectory()) {
                    // Determine which file we're downloading
                    String name = URLUtil.guessFileName(fromUri, null, null);
                    if (name == null) {
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                    }

                    // Point to the file in the briefcase
                    briefcaseFile = new File(briefcaseFile, name);
                }

                // Determine if briefcase file already exists (caching)
                if (!overwrite && briefcaseFile.exists()) {
                    // A cached copy is returned before any lock or broadcast, so no DOWNLOADING or
                    // PROGRESS broadcast is sent for it, though onHandleIntent still reports
                    // DOWNLOADED.
                    return briefcaseFile;
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the one release in the finally block frees the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A lock that can't be taken is only logged, and the download goes ahead
                        // without it.
                        e.printStackTrace();
                    }
                }

                // Download the file from the given URL into the destination file.
                String absolutePath = briefcaseFile.getAbsolutePath();
                {
                    // Letting everyone know what we're doing
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // Request extras go in first, so the FROM_URI and TO_PATH put afterwards
                        // replace same-named request values; TO_PATH becomes the resolved file
                        // path.
                        broadcastIntent.putExtras(originalIntent.getExtras());
                    }
                    broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", absolutePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Published through activeTask before the transfer starts so a cancel on the main
                // thread can flag it; the reporter keeps its own copy of the request intent for
                // its progress extras.
                ProgressReporter progressCallback = activeTask = new ProgressReporter(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, briefcaseFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                return briefcaseFile;
            } catch (IOException e) {
                e.printStackTrace();
                // Falls through to return null, which onHandleIntent turns into no DOWNLOADED
                // broadcast.
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs on every exit, including the cached return, where wifiLock is still null.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        // Letting everyone know we were cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String originalUri, final String message, final Intent originalIntent) {
        // Letting everyone know something went wrong
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", originalUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter so a download still running on the
        // worker sees the cancellation.
        cancelled = true;
        if (activeTask != null) {
            activeTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.mivorio.dev455392.app675995.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // Parse out parameters from the intent
        downloadUri = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
        // Defaults to 0, which turns off the timestamp comparison for later cancels.
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app675995.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app675995.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is reused only when the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app675995.extra.OVERWRITE", true);

        // Validate parameters
        if (downloadUri != null && destinationPath != null) {
            // Download the file and then broadcast the result
            File downloadedFile = downloadFile(downloadUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled download sends CANCELLED
            // even when a file came back.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (downloadedFile != null) {
                // Letting everyone know the download finished
                String absolutePath = downloadedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", downloadUri);
                broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Missing URI or destination; FROM_URI in the ERROR broadcast may then be null.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev455392.app675995.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app675995.extra.FROM_URI");
                long incomingTimestamp = intent.getLongExtra("com.mivorio.dev455392.app675995.extra.TIMESTAMP", 0);
                // A cancel passes when either side has no timestamp or when it is not older than
                // the current request. With a stored 5000, an incoming 4000 is rejected as aimed
                // at an earlier request, while 5000 or 6000 pass.
                boolean timeStampChecksOut = incomingTimestamp == 0 || timestamp == 0 || incomingTimestamp >= timestamp;

                // A null URI cancels whatever is running, and an empty URI never matches; any
                // other URI must equal downloadUri and pass the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && timeStampChecksOut)) {
                    cancelled = true;
                    if (activeTask != null) {
                        activeTask.cancelled = true;
                    }
                    // Reports the running download's URI, not the cancel intent's, which may be
                    // null.
                    broadcastCancelled(downloadUri, intent);
                }
            }
        }
        // Every intent, cancel requests included, is still handed to the base class and queued for
        // onHandleIntent, so the service stops once the downloads queued before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Download callback that relays byte counts as PROGRESS broadcasts and hands the cancel flag
     * back to the downloader.
     */
    private final class ProgressReporter implements Downloader.DownloadCallback {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(final String uri, final Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2097152. A total of 100000000 gives
            // 5000000, while 10000000 gives 500000 and so 2097152. Until setTotalBytes runs,
            // totalBytes is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(final long loadedBytes) {
            if (!cancelled) {
                // Download has not been cancelled
                broadcastProgress(fromUri, loadedBytes, totalBytes, originalIntent);
            }
            // Returns true once cancelled, and that call sends no progress broadcast.
            return cancelled;
        }

        private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
            // Letting everyone know we have updated progress
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev455392.app675995.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.PROGRESS_BYTES", progressBytes);
            broadcastIntent.putExtra("com.mivorio.dev455392.app675995.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds getChunkSize and the TOTAL_BYTES of later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
