/*
 * Builds one HTTP client that the whole application shares, created the first time getInstance
 * runs. The client uses a pooled, thread-safe connection manager whose https scheme on port 443
 * gets its socket factory from SSLSocketFactoryBuilder. Connect and socket timeouts and the pool
 * limits come from configuration. When the proxy flag is set, a default proxy is added with either
 * NTLM credentials or, if authentication is required, username and password credentials.
 */
package com.dordavia.telluride.security.client.http.factory;

import com.dordavia.telluride.security.client.config.ConfigConstants;
import com.dordavia.telluride.security.client.config.ConfigStore;
import com.dordavia.telluride.security.client.http.factory.ssl.SSLSocketFactoryBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpClientFactory class that builds the httpClient for the system. If any of the configuration settings
 * change, this is the place to make these changes.
 * The HTTPClient providers created by this class are thread safe, suitable for publishing and using at an
 * application level.
 * This class follows the Singleton pattern. The singleton instance is created using the Initialize Holder idiom
 * capabilities that are native to java class loaders.
 */
public class HttpClientFactory {

    private static Logger LOGGER = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * Assigned once in the constructor and then handed to every caller of getHttpClient.
     */
    private HttpClient threadSafeHttpClient;

    /**
     * Checked failures are wrapped in IllegalStateException. Because this runs while the holder
     * class initializes, the first getInstance throws ExceptionInInitializerError and later calls
     * throw NoClassDefFoundError.
     */
    private HttpClientFactory() {
        try {
            this.threadSafeHttpClient = createHttpClient();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to initialize HttpClient", e);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to initialize HttpClient", e);
        }
    }

    public static HttpClientFactory getInstance() {
        return HttpClientFactoryHolder.singletonHttpClientFactory;
    }

    public HttpClient getHttpClient() {
        return threadSafeHttpClient;
    }

    /**
     * Suppresses the deprecation warnings raised by the connection manager and client classes used
     * here.
     */
    @SuppressWarnings("deprecation")
    private HttpClient createHttpClient() throws GeneralSecurityException, IOException {

        //Set up the connection manager
        ClientConnectionManager cm = setupTSCM();

        //Set parameters
        HttpParams httpParams = new BasicHttpParams();
        // NumberUtils.toInt turns a missing or non-numeric value into 0, which HttpClient treats
        // as no timeout; the same applies to the socket timeout below.
        httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, NumberUtils.toInt(ConfigStore.getConfigValue(ConfigConstants.HTTP_CLIENT_CONN_TIMEOUT)));
        httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, NumberUtils.toInt(ConfigStore.getConfigValue(ConfigConstants.HTTP_CLIENT_SO_TIMEOUT)));

        // create an HttpClient with the ThreadSafeClientConnManager and parameters
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

        // Setup proxy
        boolean isProxyEnabled = Boolean.parseBoolean(ConfigStore.getConfigValue(ConfigConstants.FLAG_PROXY_ENABLED));
        LOGGER.debug("PROXY Enabled " + isProxyEnabled);
        // Boolean.parseBoolean is true only for "true" in any case, so a missing flag leaves the
        // client without a proxy.
        if (isProxyEnabled) {
            setupProxy(httpClient);
        }

        return httpClient;
    }

    private ThreadSafeClientConnManager setupTSCM() throws GeneralSecurityException, IOException {
        // The default registry already has http and https schemes; registering https again
        // replaces it with the configured socket factory.
        SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();
        schemeRegistry.register(new Scheme("https", 443, SSLSocketFactoryBuilder.buildHttpsSchemeSocketFactory()));
        ThreadSafeClientConnManager tscm = new ThreadSafeClientConnManager(schemeRegistry);

        // A missing setting yields 0 for either the total or the per-route limit.
        tscm.setMaxTotal(NumberUtils.toInt(ConfigStore.getConfigValue(ConfigConstants.HTTP_CLIENT_TSCM_MAX_TOTAL)));
        tscm.setDefaultMaxPerRoute(NumberUtils.toInt(ConfigStore.getConfigValue(ConfigConstants.HTTP_CLIENT_TSCM_MAX_PER_ROUTE)));

        return tscm;
    }

    private void setupProxy(DefaultHttpClient httpClient) {
        LOGGER.info("Setting up Proxy");

        String proxyServer = ConfigStore.getConfigValue(ConfigConstants.HTTP_PROXY_SERVER);
        // A missing or non-numeric port becomes 0.
        int proxyPort = NumberUtils.toInt(ConfigStore.getConfigValue(ConfigConstants.HTTP_PROXY_PORT));
        HttpHost httpProxy = new HttpHost(proxyServer, proxyPort);

        // Set as a client-level default, so every request made through this client is routed
        // through the proxy.
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpProxy);

        String proxyUserName = ConfigStore.getConfigValue(ConfigConstants.HTTP_PROXY_USER);
        String proxyPassword = ConfigStore.getConfigValue(ConfigConstants.HTTP_PROXY_PASSWORD);

        boolean isNTLMProxy = Boolean.parseBoolean(ConfigStore.getConfigValue(ConfigConstants.FLAG_PROXY_IS_NTLM));
        if (isNTLMProxy) {
            // if the proxy is NTLM configure it separately;
            // the authentication required flag isn't consulted here.
            String hostName = ConfigStore.getConfigValue(ConfigConstants.NTLM_HOST_NAME);
            String ntDomain = ConfigStore.getConfigValue(ConfigConstants.NT_DOMAIN);

            // The NTLM factory is registered under both scheme names, so a proxy that challenges
            // with either name is answered with NTLM.
            httpClient.getAuthSchemes().register("Negotiate", new NTLMSchemeFactory());
            httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

            // The credentials are scoped to the proxy host and port, so they are offered only to
            // that proxy.
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxyServer, proxyPort),
                    new NTCredentials(proxyUserName, proxyPassword, hostName, ntDomain));
        } else {
            // non NTLM proxy, credentials only if authentication is required
            boolean isAuthenticationNeeded = Boolean.parseBoolean(ConfigStore.getConfigValue(ConfigConstants.HTTP_PROXY_AUTH));
            // A missing or non-true flag means no credentials are set for a non-NTLM proxy.
            if (isAuthenticationNeeded) {
                httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxyServer, proxyPort),
                        new UsernamePasswordCredentials(proxyUserName, proxyPassword));
            }
        }
    }


    /**
     * Initialized by the JVM only on the first getInstance call, which makes creation lazy and
     * single without explicit locking.
     */
    private static class HttpClientFactoryHolder {

        public static final HttpClientFactory singletonHttpClientFactory = new HttpClientFactory();
    }

}
