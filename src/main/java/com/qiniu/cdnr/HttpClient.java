/*
 * Sends OkHttp requests by resolving the URL's host through a DNSR resolver and trying each IP
 * that the resolver hands to the callback, with the host replaced by that IP and the name kept in
 * a Host header. For HTTPS, each attempt builds a client whose socket factory and hostname
 * verifier use the original host name for SNI and certificate checks, because the URL now names an
 * IP. The callback's boolean reports whether the response was accepted, by the optional
 * ResponseValidator or, without one, by a status below 500. The last response obtained is
 * returned. Static helpers read the ETag, Last-Modified and Content-Range headers, the last into
 * an HttpContentRange.
 */
package com.qiniu.cdnr;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.text.TextUtils;

import com.qiniu.dnsr.DNSR;
import com.qiniu.dnsr.DNSResolver;
import com.qiniu.dnsr.IPFoundCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private OkHttpClient client;
    private HashMap<String, OkHttpClient> clients;
    private final Context mContext;
    private final DNSR resolver;
    private static final String TAG = "HttpClient";
    private static final int DEFAULT_ATTEMPTS = 3;
    private int requestPort = -1;

    private HttpClient(Context context, DNSR resolver) {
        // Only the application context is stored, so the client does not keep a shorter-lived
        // context such as an Activity alive.
        this.mContext = context.getApplicationContext();
        // With redirects off, a 3xx response reaches the validator and the caller as it is.
        this.client = new OkHttpClient().newBuilder().followRedirects(false).build();
        this.resolver = resolver;
    }

    public static HttpClient create(Context context, DNSResolver ns) {
        // A null resolver selects the default DNSR.
        DNSR resolver = ns == null ? DNSR.getDefault() : DNSR.create(ns);
        return new HttpClient(context, resolver);
    }

    public Request newRequest(String method, String url, RequestBody body) {
        return new Request.Builder().url(url).method(method, body).build();
    }

    /**
     * The end is inclusive, so start 100 and n 50 give "bytes=100-149".
     */
    static Request httpSetRange(Request request, long start, long n) {
        return request.newBuilder()
                .header("Range", "bytes=" + start + "-" + (start + n - 1))
                .build();
    }

    /**
     * When null, a response is accepted only if its status is below 500.
     */
    private ResponseValidator validator;

    public HttpClient setResponseValidator(ResponseValidator validator) {
        this.validator = validator;
        return this;
    }

    /**
     * Returns the last response that was obtained, even if it was rejected, or null when every
     * attempt threw an IOException or no IP was reported.
     */
    public Response execute(Request request) {
        String host = request.url().host();
        String requestUrl = request.url().url().toString();
        // A one-element array lets the anonymous callback store the result, since a captured local
        // must be effectively final.
        final Response[] responses = new Response[1];
        this.resolver.execute(requestUrl, DEFAULT_ATTEMPTS, new IPFoundCallback() {
            @Override
            public boolean onIPFound(String ip) {
                HttpUrl newUrl;
                if (ip.contains(":")) {
                    int index = ip.indexOf(":");
                    String port = ip.substring(index + 1);
                    ip = ip.substring(0, index);
                    newUrl = request.url().newBuilder().host(ip)
                            .port(Integer.parseInt(port))
                            .build();
                } else {
                    newUrl = request.url().newBuilder().host(ip)
                            .build();
                }
                // The Host header keeps the original name, so the server still sees which site is
                // meant while the connection goes to the IP.
                Request newRequest = request.newBuilder().url(newUrl).addHeader("Host", host).build();
                Response response;
                try {
                    // The client is rebuilt for every attempt so the socket factory and verifier
                    // carry the original host rather than the IP. Each call keeps its own, so
                    // concurrent calls for other hosts do not swap it.
                    OkHttpClient client = HttpClient.this.client.newBuilder().sslSocketFactory(new CustomSSLSocketFactory(HttpClient.this.mContext, host), systemDefaultTrustManager())
                            .hostnameVerifier(new CustomHostnameVerifier(host)).build();
                    response = client.newCall(newRequest).execute();
                    // A refused earlier response is replaced, so it is closed.
                    if (responses[0] != null) {
                        responses[0].close();
                    }
                    responses[0] = response;
                } catch (IOException e) {
                    // A failed attempt keeps any earlier response in responses[0] and is reported
                    // as not accepted.
                    e.printStackTrace();
                    return false;
                }
                // A validator replaces the status rule completely; without one a 404 is accepted
                // and only 5xx statuses are refused.
                boolean ok = true;
                if (validator != null) {
                    ok = validator.checkResponse(response);
                } else if (response.code() >= 500) {
                    ok = false;
                }
                return ok;
            }
        });
        return responses[0];
    }

    /**
     * Builds the platform's default X509 trust manager from the default key store, taking the
     * first trust manager; returns null if the factory cannot be created or initialised.
     */
    private X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The key is looked up exactly as "Etag"; when it is absent an empty string is returned and
     * only the first value is used.
     */
    static String httpGetETag(Map<String, List<String>> header) {
        List<String> etag = header.get("Etag");
        if (etag != null) {
            return etag.get(0);
        }
        return "";
    }

    static String httpGetLastModified(Map<String, List<String>> header) {
        List<String> lastModified = header.get("Last-Modified");
        if (lastModified != null) {
            return lastModified.get(0);
        }
        return "";
    }

    /**
     * The ETag is preferred; Last-Modified is used only when the ETag is empty or missing.
     */
    static String httpGetETagOrLastModified(Map<String, List<String>> header) {
        String etag = httpGetETag(header);
        if (!etag.equals("")) {
            return etag;
        }
        return httpGetLastModified(header);
    }

    static HttpContentRange httpContentRange(Map<String, List<String>> header) {
        String unit = "bytes ";
        HttpContentRange result = new HttpContentRange(0, -1, -1);
        List<String> stringList = header.get("Content-Range");
        if (stringList == null || stringList.isEmpty()) {
            return result;
        }
        String cr = stringList.get(0);
        if (!cr.contains(unit)) {
            return result;
        }
        cr = cr.substring(unit.length());
        int pos = cr.indexOf("/");
        // The slash must have text before it; otherwise the defaults are returned.
        if (pos > 0) {
            // the content range format : bytes start-end/fsize
            result.fsize = parseRangePos(cr.substring(pos + 1), -1);
            String rg = cr.substring(0, pos);
            if ((pos = rg.indexOf("-")) >= 0) {
                result.start = parseRangePos(rg.substring(0, pos), 0);
                long end = parseRangePos(rg.substring(pos + 1), -1);
                if (end >= 0) {
                    result.rangeSize = end - result.start + 1;
                } else {
                    result.rangeSize = -1;
                }
            } else {
                result.rangeSize = -1;
            }
        }
        return result;
    }

    /**
     * Returns defval when v is not a number, e.g. "*" for an unknown total becomes -1.
     */
    static long parseRangePos(String v, long defval) {
        long pos = defval;
        try {
            pos = Long.parseLong(v);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return pos;
    }

    void setRequestPort(int port) {
        this.requestPort = port;
    }

    /**
     * Only the layered createSocket, which wraps an already connected socket, builds a TLS socket;
     * the other overloads return null.
     */
    private static class CustomSSLSocketFactory extends SSLSocketFactory {

        private final String mOriginalHost;
        private final Context mContext;

        public CustomSSLSocketFactory(Context context, String originalHost) {
            this.mContext = context;
            this.mOriginalHost = originalHost;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The session cache is tied to the app context so TLS sessions can be resumed; 10000
            // is the handshake timeout in milliseconds.
            SSLSessionCache sslSessionCache = new SSLSessionCache(mContext);
            SSLCertificateSocketFactory sslCertificateSocketFactory =
                    (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(10000, sslSessionCache);
            SSLSocket sslSocket =
                    (SSLSocket) sslCertificateSocketFactory.createSocket(socket, mOriginalHost, port, autoClose);
            sslCertificateSocketFactory.setUseSessionTickets(sslSocket, true);
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
            // This sets the SNI name to the original host, so the server picks that site's
            // certificate.
            sslCertificateSocketFactory.setHostname(sslSocket, mOriginalHost);
            // The handshake runs here, so a TLS failure surfaces as an IOException from
            // createSocket and fails the attempt.
            sslSocket.startHandshake();
            return sslSocket;
        }

        @Override
        public Socket createSocket(String host, int port) {
            return null;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            return null;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            return null;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            return null;
        }

        /**
         * OkHttp compares the socket factory and hostname verifier with equals when matching a
         * pooled connection, so per-attempt instances for the same host can share connections; an
         * empty host never matches, not even itself.
         */
        @Override
        public boolean equals(Object obj) {
            if (TextUtils.isEmpty(mOriginalHost) || !(obj instanceof CustomSSLSocketFactory)) {
                return false;
            }
            String thatHost = ((CustomSSLSocketFactory) obj).mOriginalHost;
            if (TextUtils.isEmpty(thatHost)) {
                return false;
            }
            return mOriginalHost.equals(thatHost);
        }
    }

    /**
     * Ignores the hostname it is given, which is the IP, and checks the certificate against the
     * original host with the platform's default verifier.
     */
    private static class CustomHostnameVerifier implements HostnameVerifier {

        public String originalHost;

        public CustomHostnameVerifier(String originalHost) {
            this.originalHost = originalHost;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(originalHost, session);
        }

        @Override
        public boolean equals(Object obj) {
            if (TextUtils.isEmpty(originalHost) || !(obj instanceof CustomHostnameVerifier)) {
                return false;
            }
            String thatHost = ((CustomHostnameVerifier) obj).originalHost;
            if (TextUtils.isEmpty(thatHost)) {
                return false;
            }
            return originalHost.equals(thatHost);
        }
    }

}
