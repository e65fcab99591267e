/*
 * Drives Client end to end against an Origin on the loopback interface, with a fresh Client in
 * every test. Each test creates a task from an origin URL, starts it to get a File and waits for
 * it or reads from it. The tests cover block downloads, refetching a refused block, origins that
 * ignore Range, progress reaching every task that shares one download, and resuming from index
 * rows a previous Client left. They also cover random reads while a download runs and the local
 * proxy's HTTP answers.
 */
package com.qiniu.cdnr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.MimeTypeMap;

import com.qiniu.dcr.Cache;
import com.qiniu.dcr.CacheFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private Origin origin;
    private Client client;

    @Before
    public void setUp() throws Exception {
        origin = new Origin(true);
        client = newClient();
    }

    @After
    public void tearDown() {
        client.close();
        origin.close();
    }

    private static Client newClient() {
        return Client.create(RuntimeEnvironment.getApplication(), "id", "salt", null);
    }

    /**
     * Origin.bytes seeds its random generator with the size, so equal sizes give equal bytes; the
     * returned array is what the cached file must match.
     */
    private byte[] put(String path, int size) {
        byte[] data = Origin.bytes(size);
        origin.files.put(path, data);
        return data;
    }

    @Test
    public void downloadsBlocksThroughTheSystemResolver() throws Exception {
        byte[] data = put("/f.bin", 3 * Block.BLOCK_SIZE + 100);
        // setWorkers resizes the task queue's core pool, which getTaskQueue exposes for the check.
        client.setWorkers(16);
        assertEquals(16, client.getTaskQueue().getCorePoolSize());
        Task task = client.createTask(origin.url("/f.bin"), 0);
        // The file spans four blocks, the last only 100 bytes long; waitDone returns the cached
        // file's path once the task has finished.
        String path = task.start().waitDone();
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        assertTrue(task.done());
    }

    @Test
    public void aBlockWhoseRequestFailedIsFetchedAgainForTheReader() throws Exception {
        byte[] data = put("/f.bin", 2 * Block.BLOCK_SIZE);
        // With refused at 1, the origin answers 404 once to a range that does not start at byte 0,
        // which here is block 1's first request. Block 1 is then asked for again, giving three
        // requests: block 0, block 1 refused, block 1 again.
        origin.refused.set(1);
        File file = client.createTask(origin.url("/f.bin"), 0).start();
        // waitDone runs on another thread with a 10-second limit, so a block that is never
        // refetched fails the test instead of hanging it.
        String path = Executors.newSingleThreadExecutor().submit(file::waitDone).get(10, TimeUnit.SECONDS);
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        assertEquals(3, origin.requests.size());
    }

    @Test
    public void originIgnoringRangeGivesTheWholeBodyWithSizeUnknownUntilTheEnd() throws Exception {
        // Origin(false) ignores Range and sends the whole body with 200, so the download has no
        // Content-Range to learn the size from.
        try (Origin whole = new Origin(false)) {
            byte[] data = Origin.bytes(Block.BLOCK_SIZE + 5000);
            whole.files.put("/f.bin", data);
            whole.files.put("/empty", new byte[0]);
            List<Long> sizes = new CopyOnWriteArrayList<>();
            CountDownLatch done = new CountDownLatch(1);
            Task task = client.createTask(whole.url("/f.bin"), 0).setProgressListener(new ProgressListener() {
                @Override
                public void onProgress(Task task, long downloadedSize, long fileSize) {
                    sizes.add(fileSize);
                }

                @Override
                public void onDone(Task task) {
                    done.countDown();
                }
            });
            String path = task.start().waitDone();
            assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // More than one event shows that progress is reported while the single body streams
            // in, and every one of them carries -1 as the size.
            assertTrue(sizes.size() > 1);
            assertTrue(sizes.stream().allMatch(size -> size == -1));

            Task empty = client.createTask(whole.url("/empty"), 0);
            // An empty body leaves no cache file: waitDone returns null, yet the task still counts
            // as done.
            assertNull(empty.start().waitDone());
            assertTrue(empty.done());
        }
    }

    @Test
    public void everyTaskSharingADownloadHearsProgressThenDone() throws Exception {
        put("/f.bin", 2 * Block.BLOCK_SIZE);
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(Task task, long downloadedSize, long fileSize) {
                // Each event records whether the listener's fileSize argument matches the task's
                // own progress snapshot at that moment.
                events.add(task.url + (task.progress().getFileSize() == fileSize ? " progress" : " wrong size"));
            }

            @Override
            public void onDone(Task task) {
                events.add(task.url + " done");
                done.countDown();
            }
        };
        Task first = client.createTask(origin.url("/f.bin"), 0).setProgressListener(listener);
        // The fragment makes the URL string differ. The expected events below carry the URL
        // without it for both tasks, so task.url drops the fragment and both tasks share one
        // download.
        Task second = client.createTask(origin.url("/f.bin#part"), 0).setProgressListener(listener);
        // Before start the size is unknown, reported as -1.
        assertEquals(-1, second.progress().getFileSize());
        // The latch parks every origin request until both tasks have started, so the second task
        // joins while the first download has received nothing.
        origin.hold = new CountDownLatch(1);
        first.start();
        second.start();
        origin.hold.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        String url = origin.url("/f.bin");
        // The exact list also fixes the order: all progress events of both tasks come before any
        // done event.
        assertEquals(Arrays.asList(url + " progress", url + " progress", url + " done", url + " done"), events);
    }

    @Test
    public void secondClientResumesFromTheStoredBitmapOrServesACompleteItem() throws Exception {
        byte[] data = put("/part.bin", 3 * Block.BLOCK_SIZE);
        byte[] whole = put("/whole.bin", 1000);
        Cache cache = client.getCache();
        String part = new DefaultHasher().hash(origin.url("/part.bin"));
        long[] nab = Block.makeNAB(data.length);
        Block.clearNAB(nab, 0);
        // Arguments in the order CacheTest's toString names them: key, etag, size, udt, progress,
        // bitmap text. The etag is computed the same way Origin computes the ETag it sends for
        // these bytes.
        cache.setContent(part, Origin.etag(data), data.length, 1, Block.BLOCK_SIZE, Block.encodeNAB(nab));
        CacheFile file = cache.openFile(part, Block.BLOCK_SIZE, data.length);
        file.writeAt(data, 0, Block.BLOCK_SIZE);
        file.close();
        String complete = new DefaultHasher().hash(origin.url("/whole.bin"));
        cache.setContent(complete, Origin.etag(whole), whole.length, 1, whole.length, "");
        file = cache.openFile(complete, whole.length, whole.length);
        file.writeAt(whole, 0, whole.length);
        file.close();
        // The first client is closed before the second is created, so the second can only know
        // what was stored.
        client.close();

        client = newClient();
        String path = client.createTask(origin.url("/part.bin"), 0).start().waitDone();
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        path = client.createTask(origin.url("/whole.bin"), 0).start().waitDone();
        assertArrayEquals(whole, Files.readAllBytes(Paths.get(path)));
        // Only two requests reach the origin, both ranges of part.bin past byte 0, one for each of
        // blocks 1 and 2. whole.bin needs none.
        assertEquals(2, origin.requests.size());
        for (String request : origin.requests) {
            assertTrue(request, request.startsWith("/part.bin bytes=") && !request.startsWith("/part.bin bytes=0-"));
        }
    }

    @Test
    public void readsAndSeeksWhileDownloading() throws Exception {
        byte[] data = put("/f.bin", 2 * Block.BLOCK_SIZE + 100);
        File file = client.createTask(origin.url("/f.bin"), 0).start();
        byte[] b = new byte[Block.BLOCK_SIZE];
        // seek returns the new position. The read from 100 returns BLOCK_SIZE - 100 bytes and
        // stops at the block's end, although the buffer holds a whole block.
        assertEquals(100, file.seek(100, File.Whence.SeekStart));
        assertEquals(Block.BLOCK_SIZE - 100, file.read(b));
        assertArrayEquals(Arrays.copyOfRange(data, 100, Block.BLOCK_SIZE), Arrays.copyOf(b, Block.BLOCK_SIZE - 100));
        // SeekCurrent is relative: the read left the position at BLOCK_SIZE, and 10 more gives
        // BLOCK_SIZE + 10.
        assertEquals(Block.BLOCK_SIZE + 10, file.seek(10, File.Whence.SeekCurrent));
        byte[] at = new byte[50];
        // readAt takes an absolute offset, here 20 bytes into the third block, and fills all 50
        // bytes.
        assertEquals(50, file.readAt(at, 2 * Block.BLOCK_SIZE + 20));
        assertArrayEquals(Arrays.copyOfRange(data, 2 * Block.BLOCK_SIZE + 20, 2 * Block.BLOCK_SIZE + 70), at);
        // SeekEnd adds the offset to the file size, so -30 lands 30 bytes before the end, and the
        // read returns exactly those 30.
        assertEquals(data.length - 30, file.seek(-30, File.Whence.SeekEnd));
        assertEquals(30, file.read(b));
        // One byte past the end throws IOException whether it is reached from the end or from the
        // start.
        try {
            file.seek(1, File.Whence.SeekEnd);
            fail();
        } catch (IOException expected) {
        }
        try {
            file.seek(data.length + 1, File.Whence.SeekStart);
            fail();
        } catch (IOException expected) {
        }
        file.close();
    }

    // The raw answer, read to the end of the connection: head, blank line, then every byte sent.
    private static String[] proxyGet(String url, String range) throws IOException {
        URL u = new URL(url);
        try (Socket socket = new Socket(u.getHost(), u.getPort())) {
            // No Connection header is sent, so the loop below ends only when the proxy closes the
            // socket after its answer.
            socket.getOutputStream().write(("GET " + u.getPath() + " HTTP/1.1\r\n" + (range == null ? "" : "Range: " + range + "\r\n")
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so the body survives as text. Splitting on
            // two bare newlines matches the proxy's \n line endings that the assertions expect.
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("\n\n", 2);
        }
    }

    @Test
    public void proxyServesWholeFilesAndRanges() throws Exception {
        // Registers mp4 in Robolectric's shadow MimeTypeMap so the proxy can answer Content-Type:
        // video/mp4 for this file's extension.
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        byte[] data = put("/v.mp4", Block.BLOCK_SIZE + 1000);
        File file = client.createTask(origin.url("/v.mp4"), 0).start();
        String url = client.makeProxyURL(file);
        // Asking a second time for the same File gives null.
        assertNull(client.makeProxyURL(file));

        String[] whole = proxyGet(url, null);
        assertTrue(whole[0], whole[0].startsWith("HTTP/1.1 200 OK\n"));
        assertTrue(whole[0], whole[0].contains("Content-Length: " + data.length + "\n"));
        assertTrue(whole[0], whole[0].contains("Content-Type: video/mp4\n"));
        assertArrayEquals(data, whole[1].getBytes(StandardCharsets.ISO_8859_1));

        // The inclusive range 100-199 is 100 bytes, answered with 206 and a Content-Range that
        // names the total size.
        String[] range = proxyGet(url, "bytes=100-199");
        assertTrue(range[0], range[0].startsWith("HTTP/1.1 206 Partial Content\n"));
        assertTrue(range[0], range[0].contains("Content-Range: bytes 100-199/" + data.length + "\n"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), range[1].getBytes(StandardCharsets.ISO_8859_1));

        // An open-ended range runs to the last byte, data.length - 1.
        String[] open = proxyGet(url, "bytes=" + Block.BLOCK_SIZE + "-");
        assertTrue(open[0], open[0].contains("Content-Range: bytes " + Block.BLOCK_SIZE + "-" + (data.length - 1) + "/" + data.length + "\n"));
        assertArrayEquals(Arrays.copyOfRange(data, Block.BLOCK_SIZE, data.length), open[1].getBytes(StandardCharsets.ISO_8859_1));

        // Replacing the last path segment with an id that was never handed out gives 404 and a
        // short text body.
        String unknown = url.substring(0, url.lastIndexOf('/') + 1) + "999";
        String[] notFound = proxyGet(unknown, null);
        assertTrue(notFound[0].startsWith("HTTP/1.1 404 Not Found\n"));
        assertEquals("404 Not Found\n", notFound[1]);
    }
}
