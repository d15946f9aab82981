/*
 * Walks one client, STORE001, through the comodo commands in a fixed order, each on a fresh
 * ComodoManager over the HTTP server. Name-ascending sorting makes the a_ to f_ prefixes the run
 * order. That order matters because later tests reuse the keystores, the client configuration file
 * and the static enrolled and certificateId left by earlier ones. After each command the test
 * reads the client configuration back and, where enrolment should work, posts a token request
 * signed with the configured key.
 */
package com.dordavia.telluride.security.comodo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The commands of one client in the order a user gives them, each through a new ComodoManager and
 * the method that main dispatches the command to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComodoCommandsTest {

    private static ComodoFixture fixture;
    /**
     * Certificate from the first enrolment; c_ expects the key swap to produce a different one.
     */
    private static X509Certificate enrolled;
    /**
     * Id returned by doAll in a_, reused by f_ so that the server knows the requested certificate.
     */
    private static String certificateId;

    @BeforeClass
    public static void start() throws Exception {
        fixture = new ComodoFixture("commands", false);
    }

    @AfterClass
    public static void stop() {
        fixture.standIn.stop();
    }

    @Test
    public void a_allEnrolsANewClient() throws Exception {
        // The literal puts two backslashes in the file, which the properties format reads as one,
        // hence the single backslash expected below; this also shows that existing keys survive.
        Files.write(fixture.clientConfig.toPath(), "oauth.server.url=unchanged\nhttpclient.proxyserver.user=CORP\\\\jdoe\n".getBytes(StandardCharsets.UTF_8));

        certificateId = fixture.manager("STORE001").doAll();

        // A positive number shows that doAll returned the certificate id.
        assertTrue(certificateId, Long.parseLong(certificateId) > 0);
        Properties client = fixture.clientConfig();
        assertEquals(new File(fixture.keystores, "STORE001.p12").getPath(), client.getProperty("security.keystore.location"));
        assertEquals("PKCS12", client.getProperty("security.keystore.type"));
        assertEquals("store001.telluride.local", client.getProperty("security.privatekey.alias"));
        assertEquals("STORE001", client.getProperty("security.clientid"));
        assertEquals("SHA256withRSA", client.getProperty("jws.signature.alg"));
        assertEquals("unchanged", client.getProperty("oauth.server.url"));
        assertEquals("CORP\\jdoe", client.getProperty("httpclient.proxyserver.user"));
        // the chain came root first and was reversed: the client's certificate leads
        String chain = new String(Files.readAllBytes(new File(fixture.keystores, "STORE001_Signed_Public.cer").toPath()), StandardCharsets.US_ASCII);
        String ca = new String(Files.readAllBytes(new File(fixture.dir, "standin/ca.pem").toPath()), StandardCharsets.US_ASCII);
        // CR characters are stripped from the CA text before comparing, so line endings do not
        // affect the match.
        assertTrue(chain.endsWith(ca.replace("\r", "")));
        assertFalse(chain.startsWith(ca));
        assertEquals(200, fixture.tokenStatus());
        // Kept for c_, which compares it with the certificate after the swap.
        enrolled = fixture.certificate("STORE001.p12", "PKCS12", client.getProperty("security.keystore.passwd"), "store001.telluride.local");
    }

    @Test
    public void b_registerAgainKeepsTheWorkingKeystore() throws Exception {
        // true re-registers the existing key; neither an old_ copy nor a changed location may
        // result.
        fixture.manager("STORE001").registerPublicKeyToOAuthServer(true);

        assertTrue(new File(fixture.keystores, "STORE001.p12").exists());
        assertFalse(new File(fixture.keystores, "old_STORE001.p12").exists());
        assertEquals(new File(fixture.keystores, "STORE001.p12").getPath(), fixture.clientConfig().getProperty("security.keystore.location"));
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void c_generateCertificateAndAddSwapsInTheNewKeystore() throws Exception {
        // The previous keystore is kept as old_STORE001.p12 and the NEW_ file takes its name, so
        // the configured path stays valid.
        fixture.manager("STORE001").generateCertificateAndAddToOAuth();

        assertTrue(new File(fixture.keystores, "old_STORE001.p12").exists());
        assertFalse(new File(fixture.keystores, "NEW_STORE001.p12").exists());
        X509Certificate added = fixture.certificate("STORE001.p12", "PKCS12", fixture.clientConfig().getProperty("security.keystore.passwd"), "store001.telluride.local");
        assertNotEquals(enrolled, added);
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void d_addCertificateUpdatesTheClientConfiguration() throws Exception {
        // Resets the client configuration to one key, so that the assertion sees only what
        // addPublicKeyToOAuthServer writes.
        Files.write(fixture.clientConfig.toPath(), "oauth.server.url=unchanged\n".getBytes(StandardCharsets.UTF_8));

        fixture.manager("STORE001").addPublicKeyToOAuthServer();

        assertEquals("STORE001", fixture.clientConfig().getProperty("security.clientid"));
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void e_anUnknownCertificateIdIsNeitherDownloadedNorRegistered() throws Exception {
        Files.write(fixture.clientConfig.toPath(), "oauth.server.url=unchanged\n".getBytes(StandardCharsets.UTF_8));

        // false, and no client id written, is the result expected for an unknown id.
        assertFalse(fixture.manager("STORE001").downloadCertificateAndRegister("999999"));
        assertEquals(null, fixture.clientConfig().getProperty("security.clientid"));
    }

    @Test
    public void f_aStatusOrCertificateThatDoesNotComeBackIsNeitherDownloadedNorRegistered() throws Exception {
        Files.write(fixture.clientConfig.toPath(), "oauth.server.url=unchanged\n".getBytes(StandardCharsets.UTF_8));
        File signed = new File(fixture.keystores, "STORE001_Signed_Public.cer");
        byte[] certificate = Files.readAllBytes(signed.toPath());
        // Saved so the second case can restore the real status endpoint.
        String statusUrl = fixture.config.getProperty("getCollectStatus_URL");

        // a status answer without a return element
        fixture.set("getCollectStatus_URL", fixture.config.getProperty("collectCert_URL"));
        assertFalse(fixture.manager("STORE001").downloadCertificateAndRegister(certificateId));
        // status 1, then a collect answer without statusCode 2
        fixture.set("getCollectStatus_URL", statusUrl, "collectCert_SOAP_REQUEST", "<collectCert/>");
        assertFalse(fixture.manager("STORE001").downloadCertificateAndRegister(certificateId));

        // Neither failure may overwrite the chain file written in a_ or register a client id.
        assertArrayEquals(certificate, Files.readAllBytes(signed.toPath()));
        assertEquals(null, fixture.clientConfig().getProperty("security.clientid"));
    }
}
