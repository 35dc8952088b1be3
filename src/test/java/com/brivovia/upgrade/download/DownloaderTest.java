/*
 * Tests Downloader against a local HttpServer that serves 10000 seeded random bytes at
 * /package.zip. A full download must write exactly those bytes, call onStart and onFinish once
 * each, and end with the total byte count as progress. It must also pass every byte to the
 * DataListener, so the streamed MD5 and length match the file's. A 404 must fail, leave no file
 * and still call onFinish. A file locked by another channel must be left whole, and the same URL
 * must then succeed once the lock is gone.
 */
package com.brivovia.upgrade.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivovia.apmsdk.common.utils.FileUtil;
import com.brivovia.upgrade.util.Md5Digester;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[10000];
    private HttpServer server;
    private String base;
    private final int[] progress = new int[3]; // starts, last progress, finishes
    private final Md5Digester md5 = new Md5Digester();
    /**
     * Only the last progress value is kept, so a complete download must leave progress[1] at
     * data.length.
     */
    private final Downloader.ProgressCallback callback = new Downloader.ProgressCallback() {
        public void onStart() { progress[0]++; }
        public void onProgress(int downloadedBytes) { progress[1] = downloadedBytes; }
        public void onFinish() { progress[2]++; }
    };
    /**
     * Streams each chunk into md5 and finishes it on completion, so the digest can be compared
     * with FileUtil's digest of the whole file.
     */
    private final Downloader.DataListener listener = new Downloader.DataListener() {
        public void onData(byte[] bytes, int offset, int length) { md5.update(bytes, offset, length); }
        public void onComplete() { md5.finish(); }
    };

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same 10000 bytes on every run.
        new Random(7).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/package.zip", exchange -> {
            // A positive length makes HttpServer send a fixed-length body of exactly 10000 bytes
            // instead of a chunked one.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadWritesFileReportsProgressAndFeedsDigest() throws Exception {
        // The download folder does not exist yet, so a passing test shows that download creates
        // it.
        File dir = new File(tmp.getRoot(), "download");
        File file = new File(dir, "resource.zip");
        assertTrue(Downloader.download(base + "/package.zip", dir.getPath(), file.getPath(), callback, listener));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertArrayEquals(new int[] {1, data.length, 1}, progress);
        assertEquals(FileUtil.fileToMD5(file.getPath()), md5.getDigest());
        assertEquals(data.length, md5.getLength());
    }

    @Test
    public void downloadFailsAndDeletesFileOnNotFound() {
        File file = new File(tmp.getRoot(), "resource.zip");
        // Even on failure, onFinish runs once, so a dialog opened in onStart still gets dismissed.
        assertFalse(Downloader.download(base + "/missing.zip", tmp.getRoot().getPath(), file.getPath(), callback, listener));
        assertFalse(file.exists());
        assertEquals(1, progress[2]);
    }

    @Test
    public void fileLockedByAnotherWriterIsLeftWholeAndTheUrlCanBeRetried() throws Exception {
        File file = tmp.newFile("resource.zip");
        Files.write(file.toPath(), data);
        // The second channel holds the lock during the first attempt, which must fail without
        // truncating the file. Once the channel closes, the retry must succeed, so the failed
        // attempt cannot leave the URL blocked.
        try (FileChannel other = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
            other.lock();
            // This three-argument overload passes no progress callback and no data listener.
            assertFalse(Downloader.download(base + "/package.zip", tmp.getRoot().getPath(), file.getPath()));
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        }
        assertTrue(Downloader.download(base + "/package.zip", tmp.getRoot().getPath(), file.getPath()));
    }
}
