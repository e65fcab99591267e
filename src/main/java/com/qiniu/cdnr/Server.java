/*
 * A small HTTP server on a loopback port chosen by the OS, serving Files for GET requests with
 * single byte-range support. start binds the socket, launches an accept thread and waits until it
 * runs; each accepted connection is handled by a fixed pool of eight workers. A worker reads the
 * request headers, asks the injector for the File named by the path, writes status, headers and
 * body, and then closes the socket, so each connection carries one response. A missing file gets
 * 404 with a short text body; a usable Range header gets 206 with Content-Range.
 */
package com.qiniu.cdnr;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;

class Server {
    interface ResponseBodyInjector {
        File injectFile(String uri);
    }

    private String url;
    private ThreadPoolExecutor executor;
    private ServerSocket serverSocket;
    private ResponseBodyInjector injector;

    private static final int WRITE_RESPONSE_BUFFER_SIZE = 4096;
    private static final int DEFAULT_WORKERS = 8;
    private static final String DEFAULT_IP = "127.0.0.1";
    private static final String STATUS_LINE_200 = "HTTP/1.1 200 OK\n";
    private static final String STATUS_LINE_206 = "HTTP/1.1 206 Partial Content\n";
    private static final String STATUS_LINE_404 = "HTTP/1.1 404 Not Found\n";
    private static final String TAG = "Server";

    /**
     * The range is inclusive: start 100 and length 50 end at 149. A length of 0 marks an
     * open-ended range until processSocket fills it from the file size.
     */
    static class Range {
        long start;
        long length;

        long end() {
            return start + length - 1;
        }
    }

    static class RequestInfo {
        Range range;
        String uri;
    }

    Server(@NonNull ResponseBodyInjector injector) {
        this.injector = injector;
    }

    void start() {
        CountDownLatch startSignal = new CountDownLatch(1);
        // Core and maximum size are both eight, and the deque is unbounded, so extra connections
        // wait in the queue rather than being refused.
        executor = new ThreadPoolExecutor(DEFAULT_WORKERS, DEFAULT_WORKERS, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        try {
            // Port 0 asks the OS for any free port, read back afterwards from the bound socket.
            InetSocketAddress inetSocketAddress = new InetSocketAddress(InetAddress.getByName(DEFAULT_IP), 0);
            serverSocket = ServerSocketFactory.getDefault().createServerSocket();
            serverSocket.bind(inetSocketAddress);
            new Thread(
                    () -> {
                        startSignal.countDown();
                        acceptConnections();
                    }
            ).start();
            // start returns only after the accept thread has begun; url stays null if binding
            // fails, as the error is only logged.
            startSignal.await();
            url = "http:/" + serverSocket.getLocalSocketAddress().toString();
        } catch (IOException | InterruptedException e) {
            Logger.e(TAG, "server start failed : " + e);
        }
    }

    String url() {
        return url;
    }

    void close() {
        try {
            serverSocket.close();
            executor.shutdown();
        } catch (IOException e) {
            Logger.e(TAG, "server shut down error : " + e);
        }
    }

    private void acceptConnections() {
        while (true) {
            Socket socket;
            try {
                // accept throws once close() has closed the server socket, which ends this loop
                // and the thread.
                socket = serverSocket.accept();
            } catch (IOException e) {
                Logger.i(TAG, "socket is closed!");
                return;
            }
            executor.execute(() -> {
                processSocket(socket);
            });
        }
    }

    private void processSocket(Socket socket) {
        try {
            RequestInfo info = readRequest(socket.getInputStream());
            // 206 is used only when parseRange produced a Range; an unparsable or suffix Range
            // falls back to 200 and the whole file.
            int code = (info.range == null) ? 200 : 206;
            File file = injector.injectFile(info.uri);
            if (file == null) {
                code = 404;
                // The body is the status text without the protocol, "404 Not Found\n", and its
                // ASCII length is the Content-Length.
                String body = STATUS_LINE_404.replace("HTTP/1.1 ", "");
                String headerStr = createResponseHeader(null, body.length(), null);
                writeResponseStatus(socket.getOutputStream(), code);
                writeResponseHeader(socket.getOutputStream(), headerStr + body);
                return;
            }
            String contentType = file.getMime();
            long fsize = getFileSize(file);
            // For "bytes=100-" on a 1000-byte file, the length becomes 900, so the response covers
            // bytes 100 to 999.
            if (info.range != null && info.range.length == 0) {
                info.range.length = fsize - info.range.start;
            }
            String headerStr = createResponseHeader(contentType, fsize, info.range);
            Logger.d(TAG, "response header : " + headerStr.replace("\n", ", "));
            writeResponseStatus(socket.getOutputStream(), code);
            writeResponseHeader(socket.getOutputStream(), headerStr);
            writeResponseBody(socket.getOutputStream(), file, info.range);
        } catch (IOException e) {
            Logger.w(TAG, "processSocket error : " + e);
        } finally {
            // The socket is closed on every path, including the 404 return and write errors.
            closeSocket(socket);
        }
    }

    /**
     * Input and output are shut down before close; each step is skipped when it has already
     * happened.
     */
    private static void closeSocket(Socket socket) {
        try {
            if (!socket.isInputShutdown()) {
                socket.shutdownInput();
            }
            if (!socket.isOutputShutdown()) {
                socket.shutdownOutput();
            }
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "close socket error : " + e);
        }
    }

    /**
     * Header lines are read until the blank line that ends them, or until end of stream, where
     * readLine returns null; any request body is left unread. uri stays null when no line matches
     * the GET pattern.
     */
    private static RequestInfo readRequest(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        RequestInfo info = new RequestInfo();
        while (!TextUtils.isEmpty(line = reader.readLine())) {
            Logger.d(TAG, "read request line : " + line);
            Range range = parseRange(line);
            if (range != null) {
                info.range = range;
            }
            String uri = parseUri(line);
            if (uri != null) {
                info.uri = uri;
            }
        }
        return info;
    }

    private static Range parseRange(String requestLine) {
        // The prefix match is case-sensitive; "Range: bytes=100-199" gives start 100 and length
        // 100.
        if (requestLine.startsWith("Range: bytes=")) {
            Range range = new Range();
            try {
                range.start = Long.parseLong(
                        requestLine.substring(requestLine.indexOf("=") + 1, requestLine.indexOf("-")));
            } catch (NumberFormatException e) {
                // a suffix range (bytes=-<n>) is not served: the Range is ignored and the whole
                // file is sent
                return null;
            }
            try {
                range.length = Long.parseLong(requestLine.substring(requestLine.indexOf("-") + 1)) - range.start + 1;
            } catch (Exception e) {
                // open-ended range (bytes=<start>-), the length is filled in later from the file size
            }
            return range;
        }
        return null;
    }

    private static String parseUri(String requestLine) {
        // "GET /42 HTTP/1.1" yields "42", the path after its leading slash, including any query
        // text.
        Pattern pattern = Pattern.compile("GET /(.*) HTTP");
        Matcher matcher = pattern.matcher(requestLine);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Without a range, left starts at Long.MAX_VALUE, so the file is copied until read returns -1.
     */
    private static void writeResponseBody(OutputStream outputStream, File file, Range range) throws IOException {
        if (file == null) {
            return;
        }
        long off = 0;
        long left = Long.MAX_VALUE;
        if (range != null) {
            off = range.start;
            left = range.length;
        }
        int readBytes;
        byte[] buffer = new byte[WRITE_RESPONSE_BUFFER_SIZE];
        // The lock on the file keeps seek and read together, since connections serving the same
        // File share its position, as does getFileSize.
        synchronized (file) {
            file.seek(off, File.Whence.SeekStart);
            while (left > 0 && (readBytes = file.read(buffer)) != -1) {
                // The last chunk is clipped: with 100 bytes left and 4096 read, only 100 are
                // written.
                readBytes = (int) Math.min(readBytes, left);
                outputStream.write(buffer, 0, readBytes);
                left -= readBytes;
            }
        }
        outputStream.flush();
    }

    private static void writeResponseHeader(OutputStream outputStream, String headerStr) throws IOException {
        outputStream.write(headerStr.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only 200, 206 and 404 are passed in; any other code writes nothing.
     */
    private static void writeResponseStatus(OutputStream outputStream, int code) throws IOException {
        String content = "";
        switch (code) {
            case 200:
                content = STATUS_LINE_200;
                break;
            case 206:
                content = STATUS_LINE_206;
                break;
            case 404:
                content = STATUS_LINE_404;
                break;
        }
        outputStream.write(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With start 100, length 900 and a 1000-byte file, this writes "Content-Length: 900" and
     * "Content-Range: bytes 100-999/1000"; the trailing empty line ends the header block.
     */
    private static String createResponseHeader(String contentType, long fileSize, Range contentRange) {
        long contentLength = contentRange != null ? contentRange.length : fileSize;
        return format("Content-Length: %d\n", contentLength) +
                "Accept-Ranges: bytes\n" +
                (contentRange != null ? format("Content-Range: bytes %d-%d/%d\n",
                        contentRange.start, contentRange.end(), fileSize) : "") +
                (contentType != null ? format("Content-Type: %s\n", contentType) : "Content-Type: text/plain; charset=utf-8\n") +
                "Date: " + getDate() + "\n" +
                "\n";
    }

    private static String getDate() {
        // HTTP dates are English and in GMT, whatever the device's locale and zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(Calendar.getInstance().getTime());
    }

    private static long getFileSize(File file) throws IOException {
        synchronized (file) {
            // Seeking to the end returns the position, which equals the size; the file is then
            // rewound to its start.
            long size = file.seek(0, File.Whence.SeekEnd);
            file.seek(0, File.Whence.SeekStart);
            return size;
        }
    }

    private static String format(String pattern, Object... args) {
        // Locale.US keeps digits in ASCII whatever the device locale.
        return String.format(Locale.US, pattern, args);
    }
}
