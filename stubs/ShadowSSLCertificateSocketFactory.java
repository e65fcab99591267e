/*
 * Stand-in for a part of the Android host that Robolectric lacks: Android's own TLS socket
 * classes behind android.net.SSLCertificateSocketFactory. A Robolectric shadow, registered in
 * robolectric.properties, with only what HttpClient's socket factory calls; the TLS socket comes
 * from the JVM's default TLS factory.
 */
package stubs;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, autoClose);
    }

    @Implementation
    protected void setHostname(Socket socket, String hostName) {
        SSLSocket sslSocket = (SSLSocket) socket;
        SSLParameters parameters = sslSocket.getSSLParameters();
        parameters.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
        sslSocket.setSSLParameters(parameters);
    }

    @Implementation
    protected void setUseSessionTickets(Socket socket, boolean useSessionTickets) {
        // A JVM TLS socket has no per-socket switch for session tickets, so it keeps its own.
    }
}
