/*
 * Prepares a StandInServer and an enrolled client once per JVM for the client tests. start wipes
 * the working folder and starts the server. It then runs keytool three times in that folder to
 * make CLIENT01's PKCS12 key pair, export its certificate as PEM and import the server's CA into a
 * trust store, and finally posts the PEM to the register endpoint. certificate reads that PEM
 * back, so it only works after start has run.
 */
package com.dordavia.telluride.security.client;

import com.dordavia.telluride.security.stubs.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Test helper: starts the stand-in once per JVM on the ports of the test configuration, makes the
 * keystore of CLIENT01 with keytool and registers its certificate, so that the configured client is
 * an enrolled one.
 */
final class ClientFixture {

    /**
     * Relative to the working directory; keytool runs inside it, so its relative file arguments
     * land here.
     */
    static final File DIR = new File("target/test-client");

    private static StandInServer standIn;

    private ClientFixture() {
    }

    static synchronized void start() throws Exception {
        // The static guard together with synchronized turns later calls from other test classes
        // into no-ops, so the folder is never wiped under a running server.
        if (standIn != null) {
            return;
        }
        delete(DIR);
        DIR.mkdirs();
        // Ports 18080 and 18443 must match the test configuration; 4000 gives the short token
        // lifetime that the prefetch timing test relies on.
        standIn = new StandInServer(new File(DIR, "standin"), 18080, 18443, 4000);
        keytool("-genkeypair", "-alias", "client01", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=client01",
                "-keystore", "CLIENT01.p12", "-storetype", "PKCS12", "-storepass", "clientpass");
        keytool("-exportcert", "-rfc", "-alias", "client01", "-keystore", "CLIENT01.p12", "-storepass", "clientpass",
                "-file", "CLIENT01.pem");
        // Reads standin/ca.pem, which exists only once the server above has been constructed, so
        // this order is required.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "standin/ca.pem", "-keystore", "truststore.p12",
                "-storetype", "PKCS12", "-storepass", "trustpass");
        String pem = new String(Files.readAllBytes(new File(DIR, "CLIENT01.pem").toPath()), StandardCharsets.US_ASCII);
        HttpURLConnection register = (HttpURLConnection) new URL("http://localhost:18080/oauth/register").openConnection();
        register.setDoOutput(true);
        OutputStream out = register.getOutputStream();
        // Newlines in the PEM are escaped as \n so that the certificate fits in one JSON string
        // value.
        out.write(("{\"client_id\":\"CLIENT01\",\"certificate\":\"" + pem.replace("\n", "\\n") + "\"}").getBytes(StandardCharsets.UTF_8));
        out.close();
        if (register.getResponseCode() != 200) {
            throw new IllegalStateException("registration refused");
        }
    }

    static X509Certificate certificate() throws Exception {
        InputStream in = new FileInputStream(new File(DIR, "CLIENT01.pem"));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Uses the keytool of the JVM running the tests rather than one found on PATH.
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        // inheritIO shows keytool's output in the test log; a non-zero exit aborts start with the
        // subcommand's name.
        Process process = new ProcessBuilder(command).directory(DIR).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + " failed");
        }
    }

    /**
     * Depth first, because File.delete fails on a non-empty folder; failures are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
