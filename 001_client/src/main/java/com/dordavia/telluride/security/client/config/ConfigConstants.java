/*
 * Holds the property names that the client reads through ConfigStore.getConfigValue, so that every
 * lookup uses the same key strings. The keys fall into groups for the HTTP connection pool,
 * timeouts and retries, for the proxy and NTLM settings, for the keystore and signing, and for the
 * token server and prefetching. The class only holds constants and cannot be instantiated.
 */
package com.dordavia.telluride.security.client.config;

/**
 * This class defines the configuration keys that the jar reads from the configuration file.
 * Acts as a centralized repository for keys stored in configuration keys.
 */
public class ConfigConstants {

    public static final String FLAG_PROXY_ENABLED = "httpclient.proxy.enabled";

    public static final String FLAG_PROXY_IS_NTLM = "httpclient.proxy.ntlm";

    /**
     * HttpClientFactory reads this value and the per-route limit with NumberUtils.toInt, so a
     * missing or non-numeric value becomes 0.
     */
    public static final String HTTP_CLIENT_TSCM_MAX_TOTAL = "httpclient.connection.maxtotal";

    public static final String HTTP_CLIENT_TSCM_MAX_PER_ROUTE = "httpclient.connection.maxperroute";

    public static final String HTTP_PROXY_SERVER = "httpclient.proxyserver.host";

    public static final String HTTP_PROXY_PORT = "httpclient.proxyserver.port";

    public static final String HTTP_PROXY_AUTH = "httpclient.proxyserver.authrequired";

    public static final String HTTP_PROXY_USER = "httpclient.proxyserver.user";

    public static final String HTTP_PROXY_PASSWORD = "httpclient.proxyserver.password";

    public static final String NTLM_HOST_NAME = "httpclient.ntlm.hostname";

    public static final String NT_DOMAIN = "httpclient.ntlm.domain";

    public static final String CLIENT_ID = "security.clientid";

    public static final String JWT_AUD = "jwt.claims.audience";

    public static final String KEYSTORE_TYPE = "security.keystore.type";

    public static final String KEYSTORE_LOCN = "security.keystore.location";

    /**
     * This one password opens the keystore and also recovers the private key entry.
     */
    public static final String KEYSTORE_PASSWORD = "security.keystore.passwd";

    public static final String KEY_ALIAS = "security.privatekey.alias";

    /**
     * The value is used both as the token header's algorithm and as the name for
     * java.security.Signature.
     */
    public static final String JWS_SIGNATURE_ALG = "jws.signature.alg";

    public static final String OAUTH_SERVER_URL = "oauth.server.url";

    public static final String PREFETCH_FLAG = "token.prefetch.enabled";

    public static final String HTTP_RETRY_COUNT = "httpclient.retry.count";

    public static final String HTTP_RETRY_DELAY = "httpclient.retry.delay.millis";

    public static final String HTTP_CLIENT_CONN_TIMEOUT = "httpclient.connecttimeout.millis";

    public static final String HTTP_CLIENT_SO_TIMEOUT = "httpclient.sockettimeout.millis";

    public static final String PREFETCH_DEFAULT_SCHEDULE_INTERVAL = "token.prefetch.interval.default.millis";


    /**
     * The private constructor prevents instances, since only the constants are used.
     */
    private ConfigConstants() {

    }
}
