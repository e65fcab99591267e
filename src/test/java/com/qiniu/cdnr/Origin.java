package com.qiniu.cdnr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' origin on this machine: serves the bytes put under a path, honouring Range (206 with
 * Content-Range and ETag) or ignoring it (200 with the whole body).
 */
public class Origin implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as "path Range", with "null" for no Range header. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> hosts = new CopyOnWriteArrayList<>();
    /** When not 0, every request is answered with this status and no body. */
    public volatile int status;
    /** When set, each request waits for it before it is answered. */
    public volatile CountDownLatch hold;
    /** So many requests for a range past the first byte are answered 404 first. */
    public final AtomicInteger refused = new AtomicInteger();
    private final boolean ranges;
    private final HttpServer server;

    public Origin(boolean ranges) throws IOException {
        this.ranges = ranges;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    public static String etag(byte[] body) {
        return "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        hosts.add(ex.getRequestHeaders().getFirst("Host"));
        try {
            if (hold != null) {
                hold.await();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] body = files.get(path);
        boolean refuse = range != null && !range.startsWith("bytes=0-") && refused.getAndDecrement() > 0;
        if (status != 0 || body == null || refuse) {
            ex.sendResponseHeaders(status != 0 ? status : 404, -1);
            ex.close();
            return;
        }
        int start = 0;
        int end = body.length - 1;
        int code = 200;
        if (ranges && range != null) {
            String[] r = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(r[0]);
            end = Math.min(end, Integer.parseInt(r[1]));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        ex.getResponseHeaders().set("ETag", etag(body));
        int n = end - start + 1;
        ex.sendResponseHeaders(code, n > 0 ? n : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, start, n);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
