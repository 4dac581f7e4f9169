package melody.ragas.ilayaraja.songs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of one file, written first to a temp file beside it and renamed when it is whole.
 */
public final class HttpDownloads {
    /**
     * Added to a file's path for the file that a download writes until it is whole.
     */
    static final String TEMP_SUFFIX = ".tmp";

    public interface DownloadProgressListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * @return true to stop the download (cancelled)
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloads() {
    }

    /**
     * A GET that follows redirects. A reply that isn't 2xx throws an IOException naming its
     * status.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(connectTimeoutMillis);
        conn.setReadTimeout(readTimeoutMillis);
        if(acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if(userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        int status = conn.getResponseCode();
        if(status < 200 || status >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + status + " for " + uri);
        }
        return conn;
    }

    /**
     * True when the reply's media type, parameters and case aside, is one of the given ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mediaTypes) {
        String contentType = conn.getContentType();
        if(contentType == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim();
        for(String type : mediaTypes) {
            if(type != null && mediaType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to toFile's path plus TEMP_SUFFIX, telling the listener after each chunk, and
     * renames it to toFile only when it is complete. A cancelled or failed download leaves neither
     * file.
     */
    public static void downloadToFile(HttpURLConnection conn, File toFile, DownloadProgressListener listener) throws IOException {
        File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
        long totalBytes = conn.getContentLengthLong();
        listener.setTotalBytes(totalBytes);
        boolean cancelled = false;
        boolean complete = false;
        try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long nextProgress = listener.getChunkSize();
            for(int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if(bytes >= nextProgress) {
                    cancelled = listener.onProgress(bytes);
                    nextProgress = bytes + listener.getChunkSize();
                }
            }
            if(!cancelled && totalBytes >= 0 && bytes != totalBytes) {
                throw new IOException("Incomplete download: " + bytes + " of " + totalBytes + " bytes");
            }
            complete = !cancelled;
        } finally {
            conn.disconnect();
            if(!complete) {
                tempFile.delete();
            }
        }
        if(cancelled) {
            return;
        }
        if((toFile.exists() && !toFile.delete()) || !tempFile.renameTo(toFile)) {
            tempFile.delete();
            throw new IOException("Unable to write " + toFile);
        }
    }
}
