/*
 * Checks enrolment split into two runs, in name order on one shared fixture. Test a calls main to
 * make the key and CSR and scrapes the certificate ID from stdout, and b downloads with that ID.
 * Test c submits a second CSR for the same store and swaps its keystore in, d does both steps for
 * a first JKS enrolment, and e submits with a request template that holds no CSR.
 */
package com.dordavia.telluride.security.comodo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Enrolment in two steps: the certificate ID that the first step logs is handed to a DOWNLOAD_*
 * command of a later run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComodoTwoStepTest {

    private static ComodoFixture fixture;
    /**
     * Set by a and read by b. If a fails, b gets null.
     */
    private static String certificateId;

    @BeforeClass
    public static void start() throws Exception {
        fixture = new ComodoFixture("twostep", false);
    }

    @AfterClass
    public static void stop() {
        fixture.standIn.stop();
    }

    @Test
    public void a_mainGeneratesTheKeyAndSubmitsTheCsr() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout with autoflush. It is restored in finally even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ComodoClientMain.main(new String[] {"STORE002", fixture.configFile().getPath(), "GENERATE_PRIVATE_PUBLIC_KEY_AND_SUBMIT_FOR_CSR"});
        } finally {
            System.setOut(out);
        }

        // Only the first match counts. With StandInServer, ids start at 1001, since its counter
        // begins at 1000 and is incremented before use.
        Matcher logged = Pattern.compile("Certificate ID = (\\d+)").matcher(printed.toString());
        assertTrue(logged.find());
        certificateId = logged.group(1);
        assertTrue(new File(fixture.keystores, "STORE002.p12").exists());
        assertTrue(new File(fixture.keystores, "STORE002.csr").exists());
    }

    @Test
    public void b_downloadCertificateAndRegisterTakesTheLoggedId() throws Exception {
        assertTrue(fixture.manager("STORE002").downloadCertificateAndRegister(certificateId));

        assertEquals(new File(fixture.keystores, "STORE002.p12").getPath(), fixture.clientConfig().getProperty("security.keystore.location"));
        assertTrue(new File(fixture.keystores, "STORE002.p12").exists());
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void c_downloadCertificateAndAddSwapsInTheKeystoreOfTheNewCsr() throws Exception {
        // Returns the new certificate ID. With STORE002 already enrolled, the new key goes to
        // NEW_STORE002.p12.
        String next = fixture.manager("STORE002").generateAndSubmitForSigning();
        assertTrue(new File(fixture.keystores, "NEW_STORE002.p12").exists());

        assertTrue(fixture.manager("STORE002").downloadCertificateAndAddToOAuth(next));

        // After the swap, the NEW_ keystore is gone and the previous one is kept as
        // old_STORE002.p12.
        assertFalse(new File(fixture.keystores, "NEW_STORE002.p12").exists());
        assertTrue(new File(fixture.keystores, "old_STORE002.p12").exists());
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void d_aFirstEnrolmentInTwoStepsWithJksKeepsTheKeyInTheClientsKeystore() throws Exception {
        fixture.set("keyStore_TYPE", "JKS", "keyStore_SUFFIX", ".jks");
        String id = fixture.manager("STORE004").generateAndSubmitForSigning();

        assertTrue(fixture.manager("STORE004").downloadCertificateAndRegister(id));

        // A first enrolment leaves no old_ keystore.
        assertFalse(new File(fixture.keystores, "old_STORE004.jks").exists());
        assertEquals(200, fixture.tokenStatus());
    }

    @Test
    public void e_aCsrTheAuthorityCannotReadGetsNoCertificateId() throws Exception {
        // The template holds no csr element, so StandInServer's enroll answers -2 and the returned
        // status is negative.
        fixture.set("enroll_SOAP_REQUEST", "<enroll><login>{1}</login></enroll>");

        String status = fixture.manager("STORE003").generateAndSubmitForSigning();

        // The status doubles as the failure message.
        assertTrue(status, status.startsWith("-"));
    }
}
