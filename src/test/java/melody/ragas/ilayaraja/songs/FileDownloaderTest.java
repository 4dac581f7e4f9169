/*
 * Tests the FileDownloader service: a download with progress, errors that leave no file behind,
 * and cancelling a download that is running. Every request carries FROM_URI, TO_PATH and a
 * TIMESTAMP of 7, which the broadcasts are expected to echo back. actions reduces the recorded
 * broadcasts to the last part of their action. Targets go into a fresh temporary directory, so a
 * test can check that failures leave it empty.
 */
package melody.ragas.ilayaraja.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "melody.ragas.ilayaraja.songs.extra.";
    final Host host = new Host("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    final Web web;
    final File dir;

    public FileDownloaderTest() throws Exception {
        web = new Web();
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void close() {
        host.close();
        web.close();
    }

    Intent request(String fromUri, String toPath) {
        // A TIMESTAMP of 7, which downloadsAFileWithProgress finds on every broadcast.
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "TIMESTAMP", 7L);
    }

    List<String> actions() {
        return host.broadcasts.stream().map(in -> in.getAction().substring(in.getAction().lastIndexOf('.') + 1)).collect(Collectors.toList());
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        // Three MiB, past the 2 MiB that Web.body needs for a PROGRESS broadcast, so exactly one
        // PROGRESS is expected.
        byte[] body = Web.body(3 * 1024 * 1024, 1);
        String uri = web.serve("/song.mp3", "audio/mpeg", body);
        File to = new File(dir, "song.mp3");
        host.deliver(request(uri, to.getPath()));
        host.run();
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // Index 2 is DOWNLOADED, and its TO_PATH is the absolute path even when the request gave
        // another form.
        assertEquals(to.getAbsolutePath(), host.broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
        for(Intent in : host.broadcasts) {
            assertEquals(7L, in.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void errorsLeaveNoFile() throws Exception {
        // A null TO_PATH fails with "Invalid parameters" before any DOWNLOADING broadcast, so no
        // connection is made.
        host.deliver(request("http://127.0.0.1/x.mp3", null));
        String page = web.serve("/page.mp3", "text/html; charset=utf-8", Web.body(10, 'a'));
        ArrayList<String> types = new ArrayList<>(List.of("text/html"));
        // The page is served with a charset parameter, yet listing plain text/html is expected to
        // reject it once the download has started.
        host.deliver(request(page, new File(dir, "page.mp3").getPath()).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", types));
        host.deliver(request(web.url("/missing.mp3"), new File(dir, "missing.mp3").getPath()));
        host.run();
        // In order: the bad request, then DOWNLOADING and ERROR for the page's type, then
        // DOWNLOADING and ERROR for the 404.
        assertEquals(List.of("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals("Invalid parameters", host.broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("HTTP 404 for " + web.url("/missing.mp3"), host.broadcasts.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Neither the rejected page nor the 404 leaves a file, whole or partial.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The handler promises 4 MiB and sends 1 MiB. It then signals started and blocks until
        // cancelled before sending the rest. An error on the final write means the client has
        // closed the connection.
        String uri = web.serve("/long.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4 * 1024 * 1024);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(Web.body(1024 * 1024, 2));
                out.flush();
                started.countDown();
                cancelled.await();
                out.write(Web.body(3 * 1024 * 1024, 2));
            } catch(Exception e) {
                // the client hung up
            }
        });
        host.deliver(request(uri, new File(dir, "long.mp3").getPath()));
        // Waits until the client is partway through the body.
        started.await();
        Intent cancel = new Intent("melody.ragas.ilayaraja.songs.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // The copy keeps cancel itself free of this FROM_URI. Even this request gets a CANCELLED
        // broadcast, the first of the two expected.
        host.deliver(new Intent(cancel).putExtra(EXTRA + "FROM_URI", web.url("/other.mp3"))); // cancels nothing
        host.deliver(cancel.putExtra(EXTRA + "FROM_URI", uri));
        // The server is released only after both cancels are delivered, so the download is still
        // running when they arrive.
        cancelled.countDown();
        host.run();
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED"), actions());
        // The partial file of the cancelled download is removed.
        assertEquals(0, dir.list().length);
    }
}
