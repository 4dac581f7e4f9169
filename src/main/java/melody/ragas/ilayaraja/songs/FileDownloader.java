/*
 * Downloads one URL per queued intent to a file on the service's worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast carries the source URI and, when there is a request, a copy of its extras.
 * onHandleIntent reads the request, then downloadFile resolves the target file, holds a Wi-Fi lock
 * and streams the body through HttpDownloads while a ProgressNotifier sends progress. A cancel
 * arrives on the main thread in onStartCommand, which sets the shared cancel flags on the service
 * and on the current notifier for the worker to see. onCreate must create the broadcast manager
 * before any of this runs.
 */
package melody.ragas.ilayaraja.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These fields are written by onHandleIntent on the worker thread and read or set by
     * onStartCommand and onDestroy on the main thread, so they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * This is the notifier of the latest download, kept so that a cancel can set its flag and stop
     * its progress broadcasts.
     */
    ProgressNotifier currentListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the existing file when overwrite is false, or the target after a download attempt.
     * Returns null when an argument is null or an IOException occurs; an IOException is reported
     * by an ERROR broadcast first.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> mediaTypes,
                              boolean overwrite, Intent originalIntent) {
        File result = null;
        if(fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, so a folder plus a URL
            // ending in song.mp3 writes folder/song.mp3.
            if(toFile.isDirectory()) {
                String toFileName = URLUtil.guessFileName(fromUri, null, null);
                if(toFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, toFileName);
            }
            // Without overwrite, an existing file is returned as it is and nothing is fetched.
            if(overwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if(wifiLock != null) {
                        // The lock is not reference-counted, so the single release in the finally
                        // block frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch(final UnsupportedOperationException usoe) {
                            usoe.printStackTrace();
                        }
                    }
                    Intent startedIntent = new Intent();
                    startedIntent.setAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.DOWNLOADING");
                    startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(originalIntent != null) {
                        startedIntent.putExtras(originalIntent.getExtras());
                    }
                    startedIntent.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
                    startedIntent.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", toFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(startedIntent);

                    // Each download gets a fresh notifier holding a copy of the request intent,
                    // and it replaces the previous one in currentListener.
                    currentListener = new ProgressNotifier(fromUri, new Intent(originalIntent));
                    if(fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection conn = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if(conn != null) {
                        // A rejected content type is thrown as an IOException, so it takes the
                        // same ERROR path as network failures and leaves the result null.
                        if(mediaTypes != null && HttpDownloads.hasUnacceptableContentType(conn, mediaTypes)) {
                            conn.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloads.downloadToFile(conn, toFile, currentListener);
                    }
                    result = toFile;
                } catch(final IOException ioe) {
                    ioe.printStackTrace();
                    sendErrorBroadcast(fromUri, ioe.getMessage(), originalIntent);
                } finally {
                    // The lock is released only when it is held, which skips the case where
                    // acquire failed.
                    if(wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }
        return result;
    }

    private void sendErrorBroadcast(String originalUri, String message, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", originalUri);
        errorIntent.putExtra("melody.ragas.ilayaraja.songs.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelledBroadcast(String originalUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", originalUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Receives the size and progress callbacks from HttpDownloads and turns each progress call
     * into a PROGRESS broadcast.
     */
    final class ProgressNotifier implements HttpDownloads.DownloadProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        boolean cancelled;

        ProgressNotifier(final String fromUri, final Intent request) {
            this.fromUri = fromUri;
            requestIntent = request;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Example: 100 MiB total gives 5 MiB (5 percent), while 10 MiB total gives 512 KiB, so
            // the 2 MiB floor applies. A total of 0, or one never set, also yields 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Broadcasts only until cancelled, and returns the cancel flag to HttpDownloads, so a
         * cancel set on the main thread reaches the download at its next progress call.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
                progressIntent.putExtra("melody.ragas.ilayaraja.songs.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("melody.ragas.ilayaraja.songs.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and local broadcasts reach only
        // receivers inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running notifier so that a download still in progress
        // sees the cancel.
        cancelled = true;
        if(currentListener != null) {
            currentListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is carried out in onStartCommand. It still passes through the queue, so that
        // the service stops once the queue is done.
        if("melody.ragas.ilayaraja.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Keeping the URI and timestamp in fields lets onStartCommand match a later cancel against
        // this download. A missing timestamp is 0, which matches any cancel.
        fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
        timestamp = intent.getLongExtra("melody.ragas.ilayaraja.songs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMediaTypes = intent.getStringArrayListExtra("melody.ragas.ilayaraja.songs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.OVERWRITE", true);

        if(fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMediaTypes, overwrite, intent);
            // The cancel flag is checked before the result, so a cancelled request reports
            // CANCELLED even if a file came back.
            if(cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else {
                // A null result here means the error was already broadcast inside downloadFile.
                if(downloaded != null) {
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent != null) {
                        downloadedIntent.putExtras(intent.getExtras());
                    }
                    downloadedIntent.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", downloaded.getAbsolutePath());
                    broadcastManager.sendBroadcast(downloadedIntent);
                }
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued for onHandleIntent, so a
     * cancel can act on the download that is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stop = false;
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals("melody.ragas.ilayaraja.songs.FileDownloader.action.CANCEL")) {
                    String cancelledUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
                    long cancelledTimestamp = intent.getLongExtra("melody.ragas.ilayaraja.songs.extra.TIMESTAMP", 0);
                    // A cancel older than the running download is ignored. With a running
                    // timestamp of 1000, a cancel stamped 900 does not match, while 1000, 2000 or
                    // 0 does; a running timestamp of 0 matches anything.
                    boolean timeMatch = cancelledTimestamp == 0 || timestamp == 0 || cancelledTimestamp >= timestamp;
                    // A cancel without a URI stops whatever is running, while an empty URI never
                    // matches.
                    if(cancelledUri == null) {
                        stop = true;
                    } else if(cancelledUri.length() > 0 && cancelledUri.equals(fromUri) && timeMatch) {
                        stop = true;
                    }
                    if(stop) {
                        cancelled = true;
                        if(currentListener != null) {
                            currentListener.cancelled = true;
                        }
                        sendCancelledBroadcast(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
