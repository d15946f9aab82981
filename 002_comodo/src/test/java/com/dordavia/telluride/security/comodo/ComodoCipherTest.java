package com.dordavia.telluride.security.comodo;

import java.security.Security;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * disable_DHCIPHER=true against the stand-in's HTTPS port: every post goes through
 * DHCipherDisabledSocketFactory, whose RSA key exchange suites a current JDK disables until
 * jdk.tls.disabledAlgorithms leaves TLS_RSA_* out, as the README says.
 */
public class ComodoCipherTest {

    @Test
    public void allEnrolsOverHttpsWithTheDhCiphersLeftOut() throws Exception {
        Security.setProperty("jdk.tls.disabledAlgorithms", Security.getProperty("jdk.tls.disabledAlgorithms").replace("TLS_RSA_*,", ""));
        ComodoFixture fixture = new ComodoFixture("cipher", true);
        fixture.set("disable_DHCIPHER", "true");

        fixture.manager("STORE007").doAll();

        assertEquals("STORE007", fixture.clientConfig().getProperty("security.clientid"));
        assertEquals(200, fixture.tokenStatus());
        fixture.standIn.stop();
    }
}
