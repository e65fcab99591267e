/*
 * Stand-in for the HTTP DNS service (/v1/resolve), which cannot be reached here. JDK only.
 * A name with a zone file ZONE_DIR/<name>.json gets that file as its data (groups, ips, ttl);
 * any other name is looked up with the system resolver and its IPv4 addresses are answered as
 * ips. A name found nowhere gets 404.
 *
 * Run by hand: java stubs/HttpDnsStub.java PORT [ZONE_DIR]
 * and point the library at it with -Ddnsr.api=http://127.0.0.1:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpDnsStub {
    private static final int LOOKUP_TTL = 60;

    private final HttpServer server;
    private final Path zoneDir;
    /** How many questions were answered or refused. */
    public final AtomicInteger asked = new AtomicInteger();

    public HttpDnsStub(int port, Path zoneDir) throws IOException {
        this.zoneDir = zoneDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/resolve", this::resolve);
        server.createContext("/v1/next/resolve", this::resolve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void resolve(HttpExchange ex) throws IOException {
        asked.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String name = query.get("name");
        String data = null;
        int status = 400;
        if (name != null && !name.isEmpty() && "A".equals(query.get("type"))) {
            Path zone = zoneDir == null ? null : zoneDir.resolve(name + ".json");
            data = zone != null && Files.isRegularFile(zone)
                    ? new String(Files.readAllBytes(zone), StandardCharsets.UTF_8) : lookup(name);
            status = data == null ? 404 : 200;
        }
        String body = "{\"code\":" + status + ",\"msg\":\"" + (data == null ? "not found" : "ok") + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A records only: IPv6 addresses are left out.
    private static String lookup(String name) {
        StringBuilder ips = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(name)) {
                if (address instanceof Inet4Address) {
                    ips.append(ips.length() == 0 ? "" : ",").append('"').append(address.getHostAddress()).append('"');
                }
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return ips.length() == 0 ? null : "{\"groups\":[],\"ips\":[" + ips + "],\"ttl\":" + LOOKUP_TTL + "}";
    }

    public static void main(String[] args) throws IOException {
        HttpDnsStub stub = new HttpDnsStub(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("HTTP DNS stub at " + stub.url());
    }
}
