package com.dordavia.telluride.security.comodo;

import com.dordavia.telluride.security.stubs.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

/**
 * Test helper: a folder of its own under target, the stand-in serving it, and the sample
 * configuration pointed at both; the CA certificate of the stand-in stands in the keystore folder
 * as Comodo_High_Assurance.cer.
 */
class ComodoFixture {

    /**
     * Absolute, so the paths written into the configuration do not depend on the working directory
     * of whoever reads them.
     */
    final File dir;
    final File keystores;
    final File clientConfig;
    final StandInServer standIn;
    /**
     * Mutable comodo settings; each manager call copies their current values into the file.
     */
    final Properties config = new Properties();

    ComodoFixture(String name, boolean https) throws Exception {
        dir = new File("target/" + name).getAbsoluteFile();
        delete(dir);
        keystores = new File(dir, "keystores");
        keystores.mkdirs();
        // Port 0 asks for a free port, -1 is passed when no HTTPS port is wanted, and the last
        // value is the token lifetime in milliseconds, one hour here.
        standIn = new StandInServer(new File(dir, "standin"), 0, https ? 0 : -1, 3600000L);
        // Files.copy fails if the target exists, which the delete above rules out.
        Files.copy(new File(dir, "standin/ca.pem").toPath(), new File(keystores, "Comodo_High_Assurance.cer").toPath());
        clientConfig = new File(dir, "client/security-client-config.properties");
        clientConfig.getParentFile().mkdirs();
        // Starts with one known key, so tests can see which keys a command keeps.
        Files.write(clientConfig.toPath(), "oauth.server.url=unchanged\n".getBytes(StandardCharsets.UTF_8));

        // Relative path, so the tests must run with the module folder as working directory.
        InputStream in = new FileInputStream("config/comodo-client.properties");
        config.load(in);
        in.close();
        String base = https ? "https://localhost:" + standIn.getPorts().get(1) : "http://localhost:" + standIn.getPorts().get(0);
        for (String key : config.stringPropertyNames()) {
            // Only the scheme, host and port prefix is replaced; the paths after it are kept.
            config.setProperty(key, config.getProperty(key).replace("http://localhost:8080", base));
        }
        set("keyStoreAndTrustStorePath", keystores.getPath(), "oauth_TOKEN_CONFIG_FILE", clientConfig.getPath(),
                "getCollectStatus_SLEEP_SECONDS", "0", "getCollectStatus_CHECK_ITERATION", "1");
    }

    void set(String... settings) {
        // Pairs of key and value; an odd count throws on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
    }

    /** The configuration written to a file, as ComodoClientMain takes it. */
    File configFile() throws Exception {
        File file = new File(dir, "comodo-client.properties");
        OutputStream out = new FileOutputStream(file);
        config.store(out, null);
        out.close();
        return file;
    }

    /** A manager as main makes one, whose posts wait 1 s instead of up to 20 s. */
    ComodoManager manager(String clientId) throws Exception {
        ComodoManager manager = new ComodoManager(configFile(), clientId);
        // Every bound yields 0, so the random part of each wait drops out.
        manager.randomGenerator = new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
        return manager;
    }

    Properties clientConfig() throws Exception {
        Properties client = new Properties();
        InputStream in = new FileInputStream(clientConfig);
        client.load(in);
        in.close();
        return client;
    }

    /**
     * Posts a token request signed with the key that the client configuration names; the HTTP status
     * of the stand-in's answer.
     */
    int tokenStatus() throws Exception {
        Properties client = clientConfig();
        String password = client.getProperty("security.keystore.passwd");
        // Location, type, password, alias, algorithm and client id all come from the written
        // client configuration, so a wrong value in any of them shows up as a failure here.
        KeyStore keyStore = load(new File(client.getProperty("security.keystore.location")), client.getProperty("security.keystore.type"), password);
        Base64.Encoder base64 = Base64.getEncoder();
        // Standard Base64 with padding; only the alg header and the iss claim are sent.
        String signingInput = base64.encodeToString(("{\"alg\":\"" + client.getProperty("jws.signature.alg") + "\"}").getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(("{\"iss\":\"" + client.getProperty("security.clientid") + "\"}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance(client.getProperty("jws.signature.alg"));
        signature.initSign((PrivateKey) keyStore.getKey(client.getProperty("security.privatekey.alias"), password.toCharArray()));
        signature.update(signingInput.getBytes(StandardCharsets.UTF_8));
        // Always the HTTP port, even for an HTTPS fixture.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + standIn.getPorts().get(0) + "/oauth/token").openConnection();
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write(("{\"grant_type\":\"urn:ietf:params:oauth:grant-type:jwt-bearer\",\"assertion\":\"" + signingInput + "."
                + base64.encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8));
        out.close();
        // Returns the status without reading the body; the tests expect 200 for an enrolled
        // client.
        return post.getResponseCode();
    }

    X509Certificate certificate(String keystore, String type, String password, String alias) throws Exception {
        // Reads from the keystore folder; an unknown alias gives null, which the cast passes
        // through.
        return (X509Certificate) load(new File(keystores, keystore), type, password).getCertificate(alias);
    }

    static KeyStore load(File file, String type, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(file);
        keyStore.load(in, password.toCharArray());
        in.close();
        return keyStore;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
