// STAND-IN for the certificate authority (Comodo) and the OAuth server, which can't be had here: see the class comment.
package com.dordavia.telluride.security.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not the real services: a small replacement for the certificate authority (Comodo's
 * SOAP enrolment service) and the OAuth server, which can't be had here. It does their real work
 * with the JDK alone: its own CA signs CSRs with keytool, registered certificates are kept in
 * memory per client id, and token requests are answered only for a JWS whose signature verifies
 * with a certificate registered for its issuer.
 *
 * <pre>
 * java -cp stubs/target/classes com.dordavia.telluride.security.stubs.StandInServer DIR HTTP_PORT [HTTPS_PORT [TOKEN_LIFETIME_MILLIS]]
 * </pre>
 *
 * Paths: /ca/enroll, /ca/getCollectStatus, /ca/collectCert (SOAP, the request's elements csr and
 * certId), /oauth/register, /oauth/addCertificate (JSON client_id and certificate) and
 * /oauth/token (JSON grant_type and assertion). DIR receives ca.p12 and the CA certificate ca.pem.
 */
public class StandInServer {

    static final String STORE_PASSWORD = "standin";
    static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final File dir;
    private final long tokenLifetimeMillis;
    private final AtomicLong nextCertificateId = new AtomicLong(1000);
    private final Map<String, String> issuedChains = new ConcurrentHashMap<String, String>();
    private final Map<String, List<X509Certificate>> clientCertificates = new ConcurrentHashMap<String, List<X509Certificate>>();
    private final SecureRandom random = new SecureRandom();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    /**
     * Makes the CA in dir when it has none yet, then serves HTTP on httpPort and, when httpsPort is
     * not negative, HTTPS with a localhost certificate that the CA issues. Port 0 picks a free port.
     */
    public StandInServer(File dir, int httpPort, int httpsPort, long tokenLifetimeMillis) throws Exception {
        this.dir = dir;
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        dir.mkdirs();
        if (!new File(dir, "ca.p12").exists()) {
            keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Stand-in CA", "-ext", "bc:c", "-keystore", "ca.p12", "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", STORE_PASSWORD,
                    "-file", "ca.pem");
        }
        servers.add(serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0)));
        if (httpsPort >= 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
            servers.add(serve(https));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Syntax: StandInServer DIR HTTP_PORT [HTTPS_PORT [TOKEN_LIFETIME_MILLIS]]");
            System.exit(1);
        }
        StandInServer server = new StandInServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : -1, args.length > 3 ? Long.parseLong(args[3]) : 3600000L);
        System.out.println("Stand-in serving on " + server.getPorts() + ", CA certificate " + new File(args[0], "ca.pem"));
    }

    /** The bound ports: HTTP first, then HTTPS when served. */
    public List<Integer> getPorts() {
        List<Integer> ports = new ArrayList<Integer>();
        for (HttpServer server : servers) {
            ports.add(server.getAddress().getPort());
        }
        return ports;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private HttpServer serve(HttpServer server) {
        server.createContext("/ca/enroll", soap(new Answer() {
            public String answer(String body) throws Exception {
                return "<return>" + enroll(body) + "</return>";
            }
        }));
        server.createContext("/ca/getCollectStatus", soap(new Answer() {
            public String answer(String body) {
                String id = element(body, "certId");
                return "<return>" + (id == null ? -2 : issuedChains.containsKey(id) ? 1 : -1) + "</return>";
            }
        }));
        server.createContext("/ca/collectCert", soap(new Answer() {
            public String answer(String body) {
                String id = element(body, "certId");
                String chain = id == null ? null : issuedChains.get(id);
                if (chain == null) {
                    return "<statusCode>" + (id == null ? -2 : -1) + "</statusCode>";
                }
                return "<statusCode>2</statusCode><certificate>" + chain + "</certificate><renewID>"
                        + Math.abs(random.nextLong()) + "</renewID>";
            }
        }));
        server.createContext("/oauth/register", register(true));
        server.createContext("/oauth/addCertificate", register(false));
        server.createContext("/oauth/token", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String token = token(read(exchange));
                respond(exchange, token == null ? 401 : 200, token == null ? "{\"error\":\"invalid_grant\"}" : token);
            }
        });
        server.start();
        return server;
    }

    private interface Answer {
        String answer(String body) throws Exception;
    }

    private HttpHandler soap(final Answer answer) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String result;
                try {
                    result = answer.answer(read(exchange));
                } catch (Exception e) {
                    result = "<return>-3</return><statusCode>-3</statusCode>";
                }
                respond(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S="
                        + "\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><response>" + result
                        + "</response></S:Body></S:Envelope>");
            }
        };
    }

    /** Signs the CSR of the request with the CA; the new certificate ID, or a negative code. */
    private String enroll(String body) throws Exception {
        // Only the csr element is read, and any parseable PEM request is signed at once. The
        // authority's enrolment service also checks the login and password of the request, which
        // this class ignores.
        String csr = element(body, "csr");
        Matcher pem = csr == null ? null : Pattern.compile("-----BEGIN [A-Z ]*REQUEST-----(.*)-----END").matcher(csr);
        if (pem == null || !pem.find()) {
            return "-2";
        }
        String base64 = pem.group(1).replaceAll("\\s", "");
        Base64.getDecoder().decode(base64);
        String id = String.valueOf(nextCertificateId.incrementAndGet());
        File request = new File(dir, id + ".csr");
        File certificate = new File(dir, id + ".pem");
        Files.write(request.toPath(), ("-----BEGIN NEW CERTIFICATE REQUEST-----\n"
                + base64.replaceAll("(.{64})", "$1\n") + "\n-----END NEW CERTIFICATE REQUEST-----\n").getBytes(StandardCharsets.US_ASCII));
        if (!keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", STORE_PASSWORD,
                "-validity", "365", "-infile", request.getName(), "-outfile", certificate.getName())) {
            return "-4";
        }
        issuedChains.put(id, new String(Files.readAllBytes(new File(dir, "ca.pem").toPath()), StandardCharsets.US_ASCII)
                + new String(Files.readAllBytes(certificate.toPath()), StandardCharsets.US_ASCII));
        return id;
    }

    private HttpHandler register(final boolean replace) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = read(exchange);
                String clientId = jsonString(body, "client_id");
                String pem = jsonString(body, "certificate");
                String status = "ERROR";
                try {
                    if (clientId != null && pem != null) {
                        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
                        List<X509Certificate> kept = replace ? null : clientCertificates.get(clientId);
                        if (kept == null) {
                            kept = new CopyOnWriteArrayList<X509Certificate>();
                            clientCertificates.put(clientId, kept);
                        }
                        kept.add(certificate);
                        status = "SUCCESS";
                    }
                } catch (Exception e) {
                    status = "ERROR";
                }
                respond(exchange, 200, "{\"status\":\"" + status + "\"}");
            }
        };
    }

    /** The token answer for a valid JWT bearer request, or null. */
    private String token(String body) {
        // Checks only the grant type, the issuer's registered certificates and the signature.
        // Claims such as exp and aud, which a JWT bearer grant is checked against, are never
        // looked at here.
        String assertion = jsonString(body, "assertion");
        if (!JWT_BEARER.equals(jsonString(body, "grant_type")) || assertion == null) {
            return null;
        }
        String[] parts = assertion.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            String header = new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            String claims = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            List<X509Certificate> certificates = clientCertificates.get(String.valueOf(jsonString(claims, "iss")));
            if (certificates == null) {
                return null;
            }
            for (X509Certificate certificate : certificates) {
                Signature signature = Signature.getInstance(jsonString(header, "alg"));
                signature.initVerify(certificate);
                signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
                if (signature.verify(Base64.getDecoder().decode(parts[2]))) {
                    byte[] accessToken = new byte[24];
                    random.nextBytes(accessToken);
                    return "{\"access_token\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(accessToken)
                            + "\",\"token_type\":\"bearer\",\"expires_at\":"
                            + (System.currentTimeMillis() + tokenLifetimeMillis) + "}";
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** A context for HTTPS with a certificate for localhost and 127.0.0.1 issued by the CA. */
    private SSLContext serverSslContext() throws Exception {
        if (!new File(dir, "server.p12").exists()) {
            String[] store = {"-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", STORE_PASSWORD};
            keytool(store, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost");
            keytool(store, "-certreq", "-alias", "server", "-file", "server.csr");
            keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", STORE_PASSWORD, "-validity", "365",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-infile", "server.csr", "-outfile", "server.pem");
            keytool(store, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem");
            keytool(store, "-importcert", "-noprompt", "-alias", "server", "-file", "server.pem");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(dir, "server.p12"));
        try {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private boolean keytool(String[] store, String... args) throws Exception {
        String[] all = new String[args.length + store.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(store, 0, all, args.length, store.length);
        return keytool(all);
    }

    /** Runs keytool in dir; true when it exits 0. */
    private boolean keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(process.getInputStream(), output);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            System.err.println("Stand-in: keytool " + args[0] + " failed: " + output);
            return false;
        }
        return true;
    }

    /** The text of the first element of that local name, prefixed or not, or null. */
    static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /** The string value of a top-level key of a flat JSON object, unescaped, or null. */
    static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        String raw = matcher.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                c = raw.charAt(++i);
                if (c == 'u' && i + 4 < raw.length()) {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n' || c == 'r' || c == 't') {
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : '\t';
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), body);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml;charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
