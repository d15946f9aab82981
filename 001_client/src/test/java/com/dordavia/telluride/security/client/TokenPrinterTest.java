/*
 * Runs TokenPrinter end to end in child JVMs. Each print call copies the test's
 * security-client-config.properties into a new numbered folder and overrides the given keys. That
 * folder goes first on the child's classpath so its file is found before the original, and the
 * last line the child printed is returned. The tests vary the client id, the URL scheme with a
 * trust store passed as system properties, and a local forwarding proxy that records what it saw.
 */
package com.dordavia.telluride.security.client;

import com.dordavia.telluride.security.client.utils.TokenPrinter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * TokenPrinter started as the README says: a folder holding security-client-config.properties first
 * on the classpath, with the settings of the test configuration changed as each test says.
 */
public class TokenPrinterTest {

    /**
     * Gives each print call its own config folder, so a child never reads a file written for
     * another test.
     */
    private static int configs;

    @BeforeClass
    public static void enrol() throws Exception {
        ClientFixture.start();
    }

    @Test
    public void printsTheTokenOfAnEnrolledClient() throws Exception {
        assertTrue(print().startsWith("{\"access_token\":"));
    }

    @Test
    public void printsNullWhenTheServerDoesNotAnswer200() throws Exception {
        // An unregistered client id gets a non-200 answer, for which TokenPrinter prints null.
        assertEquals("null", print("security.clientid", "UNKNOWN1"));
    }

    @Test
    public void httpsSchemeReachesTheServerThroughTheConfiguredKeystore() throws Exception {
        // The trust store made by ClientFixture holds the server's CA, letting the child verify
        // the HTTPS port at 18443.
        assertTrue(print(Arrays.asList("-Djavax.net.ssl.trustStore=target/test-client/truststore.p12",
                "-Djavax.net.ssl.trustStorePassword=trustpass"), "oauth.server.url", "https://localhost:18443/oauth/token")
                .startsWith("{\"access_token\":"));
    }

    @Test
    public void proxyIsUsedWithCredentialsOnlyWhenAuthenticationIsRequired() throws Exception {
        List<String> open = proxy(false);
        // The list's first element is the proxy's port; after the run it must hold exactly one
        // record: the absolute token URI with no Proxy-Authorization header.
        assertTrue(print("httpclient.proxy.enabled", "true", "httpclient.proxyserver.port", open.get(0)).startsWith("{\"access_token\":"));
        assertEquals(Arrays.asList(open.get(0), "http://localhost:18080/oauth/token null"), open);

        List<String> guarded = proxy(true);
        // The guarded proxy first answers 407 and records nothing, so the single record it keeps
        // is the resent request carrying Basic credentials.
        assertTrue(print("httpclient.proxy.enabled", "true", "httpclient.proxyserver.port", guarded.get(0),
                "httpclient.proxyserver.authrequired", "true").startsWith("{\"access_token\":"));
        assertEquals(Arrays.asList(guarded.get(0), "http://localhost:18080/oauth/token Basic "
                + Base64.encodeBase64String("proxyuser:proxypass".getBytes(StandardCharsets.UTF_8))), guarded);
    }

    private static String print(String... settings) throws Exception {
        return print(Collections.<String>emptyList(), settings);
    }

    /** Runs TokenPrinter in a new JVM and returns the last line it printed. */
    private static String print(List<String> jvmOptions, String... settings) throws Exception {
        // ++configs numbers the folders config1, config2 and so on, in call order.
        File folder = new File(ClientFixture.DIR, "config" + (++configs));
        folder.mkdirs();
        Properties config = new Properties();
        InputStream in = TokenPrinterTest.class.getResourceAsStream("/security-client-config.properties");
        config.load(in);
        in.close();
        // settings alternate key and value; an odd count throws on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        OutputStream out = new FileOutputStream(new File(folder, "security-client-config.properties"));
        config.store(out, null);
        out.close();

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmOptions);
        // The new folder precedes the test classpath, so the child's class loader finds this
        // properties file first.
        command.addAll(Arrays.asList("-cp", folder.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                TokenPrinter.class.getName()));
        // stdout is read to its end before waitFor, so a full pipe cannot stall the child; stderr
        // goes to the test console.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // With no newline, lastIndexOf gives -1 and the whole trimmed output is returned.
        return output.substring(output.lastIndexOf('\n') + 1);
    }

    /**
     * Starts a forwarding HTTP proxy on a free port; the list holds the port, then for each forwarded
     * request its URI and Proxy-Authorization header. With auth, a request without that header gets 407.
     */
    private static List<String> proxy(final boolean auth) throws IOException {
        // Synchronized because the server's handler threads add records while the test reads the
        // list.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port on the loopback; backlog 0 means the system
        // default.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
                // Challenges with Basic and records nothing, so only requests that carry
                // credentials appear in the list.
                if (auth && authorization == null) {
                    exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    exchange.sendResponseHeaders(407, -1);
                    exchange.close();
                    return;
                }
                // A proxied request carries an absolute URI, which is both recorded and used as
                // the forward target.
                seen.add(exchange.getRequestURI() + " " + authorization);
                HttpURLConnection forward = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection();
                forward.setRequestMethod(exchange.getRequestMethod());
                forward.setDoOutput(true);
                forward.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                OutputStream body = forward.getOutputStream();
                body.write(readAll(exchange.getRequestBody()));
                body.close();
                int status = forward.getResponseCode();
                // HttpURLConnection throws from getInputStream on 4xx and 5xx, so those bodies are
                // read from the error stream and relayed with their status.
                byte[] answer = readAll(status < 400 ? forward.getInputStream() : forward.getErrorStream());
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        proxy.start();
        // Added right after start, before any client can know the port, so it is always the first
        // element.
        seen.add(String.valueOf(proxy.getAddress().getPort()));
        return seen;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        in.close();
        return all.toByteArray();
    }
}
