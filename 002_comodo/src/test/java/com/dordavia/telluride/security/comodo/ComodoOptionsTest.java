/*
 * Checks how a JKS keystore, the user's own keystore and an HTTPS proxy change a command's flow.
 * One fixture and its server are built once in start and stopped in stop. The tests run in name
 * order because they build on each other: c sets nothing and needs the own_keystore.p12 and
 * settings that b leaves, and d turns the own-keystore flag back off before its call.
 */
package com.dordavia.telluride.security.comodo;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings that change a command's path: a JKS keystore, the user's own keystore and an HTTPS
 * proxy given as JVM properties.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComodoOptionsTest {

    private static ComodoFixture fixture;

    @BeforeClass
    public static void start() throws Exception {
        fixture = new ComodoFixture("options", false);
    }

    @AfterClass
    public static void stop() {
        fixture.standIn.stop();
    }

    @Test
    public void a_allWithAJksKeystoreAndAConfiguredPasswordInstallsTheSignedCertificate() throws Exception {
        // set takes key and value pairs. The password given here must come back unchanged as
        // security.keystore.passwd below.
        fixture.set("keyStore_TYPE", "JKS", "keyStore_SUFFIX", ".jks", "keyStore_PASSWORD", "store005pass");

        fixture.manager("STORE005").doAll();

        Properties client = fixture.clientConfig();
        assertEquals(new File(fixture.keystores, "STORE005.jks").getPath(), client.getProperty("security.keystore.location"));
        assertEquals("JKS", client.getProperty("security.keystore.type"));
        assertEquals("store005pass", client.getProperty("security.keystore.passwd"));
        // Reading the entry back with the stored password shows that the configured password opens
        // the keystore. The issuer must be the CA name that StandInServer creates, so the
        // certificate came from that CA.
        X509Certificate installed = fixture.certificate("STORE005.jks", "JKS", client.getProperty("security.keystore.passwd"), "store005.telluride.local");
        assertEquals("CN=Stand-in CA", installed.getIssuerX500Principal().getName());
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void b_registerExportsTheCertificateOfTheUsersOwnKeystore() throws Exception {
        fixture.set("keyStore_TYPE", "PKCS12", "keyStore_SUFFIX", ".p12", "own_KEYSTORE_FLAG", "true");
        // Makes the own keystore before registering. Its alias and password are the ones the
        // assertions below and test c expect.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "own.telluride.local", "-keyalg", "RSA",
                "-dname", "CN=own", "-keystore", new File(fixture.keystores, "own_keystore.p12").getPath(),
                "-storetype", "PKCS12", "-storepass", "ownpass").inheritIO().start();
        // Waits for keytool so the keystore file exists before the manager reads it.
        assertEquals(0, keytool.waitFor());

        fixture.manager("STORE006").registerPublicKeyToOAuthServer(true);

        Properties client = fixture.clientConfig();
        assertEquals(new File(fixture.keystores, "own_keystore.p12").getPath(), client.getProperty("security.keystore.location"));
        assertEquals("own.telluride.local", client.getProperty("security.privatekey.alias"));
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void c_allKeepsTheKeyOfTheUsersOwnKeystore() throws Exception {
        // Sets nothing, so it runs with whatever b configured.
        fixture.manager("STORE006").doAll();

        assertNotNull(fixture.certificate("own_keystore.p12", "PKCS12", "ownpass", "own.telluride.local"));
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void d_postsGoThroughTheHttpsProxyOfTheJvmProperties() throws Exception {
        // the stand-in answers requests in proxy form too; the host of the URL is reached only through it
        fixture.set("oauth_ADD_CERTIFICATE_URL", "http://oauth.invalid/oauth/addCertificate");
        fixture.set("keyStore_TYPE", "JKS", "keyStore_SUFFIX", ".jks", "own_KEYSTORE_FLAG", "false");
        System.setProperty("https.proxyHost", "localhost");
        // The first port from getPorts is the server's HTTP port, used here as the proxy.
        System.setProperty("https.proxyPort", String.valueOf(fixture.standIn.getPorts().get(0)));
        try {
            fixture.manager("STORE005").addPublicKeyToOAuthServer();
        } finally {
            // Cleared in finally so no later test in this JVM goes through the proxy, even when
            // the call throws.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        assertEquals("STORE005", fixture.clientConfig().getProperty("security.clientid"));
        assertTrue(new File(fixture.clientConfig().getProperty("security.keystore.location")).exists());
    }
}
