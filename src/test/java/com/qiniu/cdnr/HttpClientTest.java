/*
 * Exercises HttpClient with a FixedResolver standing in for DNS, so requests go to listed loopback
 * addresses while the URL keeps its host name. The plain HTTP test uses two Origins to show
 * failover on a 5xx status or on a response the validator rejects. The HTTPS test generates
 * certificates with keytool and runs HTTPS servers. It shows that the certificate is checked
 * against the URL's host rather than the IP.
 */
package com.qiniu.cdnr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.qiniu.dnsr.FixedResolver;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Password for every generated keystore; keyStore passes the same text to keytool's
     * -storepass.
     */
    private static final char[] PASS = "secret".toCharArray();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the JDK's keytool to write a PKCS12 store holding an EC key pair and a self-signed
     * certificate for host, with the CN and a DNS SAN both naming it, valid for two days. A
     * nonzero exit fails the test.
     */
    private KeyStore keyStore(String host) throws Exception {
        java.io.File file = new java.io.File(tmp.getRoot(), host + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", host, "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASS);
        }
        return keyStore;
    }

    /**
     * Starts an HTTPS server on an ephemeral loopback port that presents keyStore's certificate.
     * It answers every path with "hello " plus the Host header it received, so a test can see
     * which name the client sent.
     */
    private static HttpsServer httpsOrigin(KeyStore keyStore) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", ex -> {
            byte[] body = ("hello " + ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void plainHttpKeepsTheHostAndTriesTheNextIpOn5xxOrRefusal() throws Exception {
        try (Origin good = new Origin(true); Origin bad = new Origin(true)) {
            good.files.put("/f", new byte[]{1});
            bad.files.put("/f", new byte[]{2});
            bad.status = 503;
            // A new IP group tries its second IP first.
            HttpClient http = HttpClient.create(RuntimeEnvironment.getApplication(),
                    new FixedResolver("127.0.0.1:" + good.port(), "127.0.0.1:" + bad.port()));
            // bad is tried first, and its 503 sends the client on to good, so the answer is 200.
            try (Response response = http.execute(http.newRequest("GET", "http://plain.cdnr.test/f", null))) {
                assertEquals(200, response.code());
            }
            // good saw the URL's host name in Host, not the IP it was reached at.
            assertEquals(Arrays.asList("plain.cdnr.test"), good.hosts);
            // bad got exactly one request, so the 503 was not retried on the same address.
            assertEquals(1, bad.requests.size());

            bad.status = 0;
            http = HttpClient.create(RuntimeEnvironment.getApplication(),
                    new FixedResolver("127.0.0.1:" + good.port(), "127.0.0.1:" + bad.port()));
            List<Response> checked = new ArrayList<>();
            // The lambda records each response it is shown. Because add returns true for a list,
            // acceptance rests only on the port being good's.
            http.setResponseValidator(response -> checked.add(response) && response.request().url().port() == good.port());
            try (Response response = http.execute(http.newRequest("GET", "http://plain.cdnr.test/f", null))) {
                assertArrayEquals(new byte[]{1}, response.body().bytes());
            }
            // bad's count rising to two shows it was tried first again, and the validator turned
            // its 200 away.
            assertEquals(2, bad.requests.size());
            try {
                // checked.get(0) is bad's rejected response. Reading its body must throw
                // IllegalStateException, which shows the client closed it.
                checked.get(0).body().bytes();
                fail("the refused response is left open");
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void httpsChecksTheOriginalHostNotTheIp() throws Exception {
        KeyStore named = keyStore("secure.cdnr.test");
        KeyStore other = keyStore("other.cdnr.test");
        // Both certificates are trusted, so either server's chain passes and only the host name
        // check can tell the servers apart.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("named", named.getCertificate("secure.cdnr.test"));
        trusted.setCertificateEntry("other", other.getCertificate("other.cdnr.test"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);

        // The process-wide defaults are saved here and restored in finally, because setting them
        // affects every later test in the JVM.
        SSLContext defaultContext = SSLContext.getDefault();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsServer good = httpsOrigin(named);
        HttpsServer bad = httpsOrigin(other);
        try {
            // Android's default verifier checks the certificate's names, as OkHttp's does.
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
            HttpClient http = HttpClient.create(RuntimeEnvironment.getApplication(), new FixedResolver("127.0.0.1"));

            String url = "https://secure.cdnr.test:" + good.getAddress().getPort() + "/f";
            // good's certificate names secure.cdnr.test, matching the URL's host, and the reply
            // echoes that host from the Host header.
            try (Response response = http.execute(http.newRequest("GET", url, null))) {
                assertEquals(200, response.code());
                assertEquals("hello secure.cdnr.test", response.body().string());
            }
            url = "https://secure.cdnr.test:" + bad.getAddress().getPort() + "/f";
            // bad's certificate names other.cdnr.test, so checking it against secure.cdnr.test
            // fails, and execute returns null rather than throwing.
            assertNull(http.execute(http.newRequest("GET", url, null)));
        } finally {
            SSLContext.setDefault(defaultContext);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
            // stop(0) shuts the servers down without waiting for open exchanges.
            good.stop(0);
            bad.stop(0);
        }
    }
}
