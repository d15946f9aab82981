/*
 * Tests the two HTTPS socket factories of the comodo module against TLS servers on the loopback.
 * The first test runs the whole enrolment with disable_DHCIPHER against the server's HTTPS port,
 * then checks the cipher suites the factory enables. The second builds a TLS server that requires
 * a client certificate. It checks that EasySSLSocketFactory presents the key from the given store,
 * and that it fails on a trust store password it cannot use. The class setup reopens the RSA key
 * exchange suites before anything connects.
 */
package com.dordavia.telluride.security.comodo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The HTTPS socket factories. disable_DHCIPHER=true against the stand-in's HTTPS port: every post
 * goes through DHCipherDisabledSocketFactory, whose RSA key exchange suites a current JDK disables
 * until jdk.tls.disabledAlgorithms leaves TLS_RSA_* out, as the README says.
 */
public class ComodoCipherTest {

    /**
     * Shared by both tests; its server is stopped after the class.
     */
    private static ComodoFixture fixture;

    @BeforeClass
    public static void start() throws Exception {
        // Security properties are JVM-wide, so this runs before the fixture and any socket exist;
        // the replace removes only the entry written with a trailing comma.
        Security.setProperty("jdk.tls.disabledAlgorithms", Security.getProperty("jdk.tls.disabledAlgorithms").replace("TLS_RSA_*,", ""));
        // true opens an HTTPS port as well and points the configuration's URLs at it.
        fixture = new ComodoFixture("cipher", true);
    }

    @AfterClass
    public static void stop() {
        fixture.standIn.stop();
    }

    @Test
    public void allEnrolsOverHttpsWithTheDhCiphersLeftOut() throws Exception {
        fixture.set("disable_DHCIPHER", "true");

        fixture.manager("STORE007").doAll();

        assertEquals("STORE007", fixture.clientConfig().getProperty("security.clientid"));
        assertEquals(200, fixture.tokenStatus());
        // Index 1 of getPorts is the HTTPS port, as ComodoFixture uses it.
        SSLSocket socket = (SSLSocket) new DHCipherDisabledSocketFactory().createSocket("localhost", fixture.standIn.getPorts().get(1));
        for (String suite : socket.getEnabledCipherSuites()) {
            // No enabled suite may be an RC4, DES or export one.
            assertFalse(suite, suite.matches(".*(RC4|DES|EXPORT).*"));
        }
        socket.close();
    }

    /**
     * EasySSLSocketFactory with the stand-in's server key store, whose key its CA issued, as the
     * client's key store and trust store, against a server that needs a client certificate.
     */
    @Test
    public void easySslFactoryPresentsTheClientKeyOverACurrentProtocol() throws Exception {
        File file = new File(fixture.dir, "standin/server.p12");
        URL store = file.toURI().toURL();
        KeyStore keyStore = ComodoFixture.load(file, "PKCS12", "standin");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "standin".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store supplies the server's key material and its trust material.
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // With client auth required, the handshake fails unless the client presents a certificate.
        server.setNeedClientAuth(true);
        Thread accept = new Thread() {
            public void run() {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    socket.startHandshake();
                    socket.close();
                } catch (IOException e) {
                    // the client's assertions tell
                }
            }
        };
        // Daemon, so an accept that never returns cannot keep the JVM alive.
        accept.setDaemon(true);
        accept.start();

        // The same URL serves as key store and trust store, so the client presents the server's
        // own key, whose subject is CN=localhost.
        SSLSocket socket = (SSLSocket) new EasySSLSocketFactory(store, "PKCS12", "standin", store, "standin").createSocket("localhost", server.getLocalPort());
        socket.startHandshake();

        // The negotiated protocol must be TLS 1.2 or 1.3.
        assertTrue(socket.getSession().getProtocol(), socket.getSession().getProtocol().matches("TLSv1\\.[23]"));
        assertEquals("CN=localhost", ((X509Certificate) socket.getSession().getLocalCertificates()[0]).getSubjectX500Principal().getName());
        socket.close();
        server.close();
        try {
            // Only the trust store password differs from the call above.
            new EasySSLSocketFactory(store, "PKCS12", "standin", store, "wrong").createSocket("localhost", server.getLocalPort());
            fail("no failure for a trust store it cannot read");
        } catch (IOException e) {
            // the trust store's error, not a null context
        }
    }
}
