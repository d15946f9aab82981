/*
 * Accepts every certificate chain: both check methods return without throwing, both is...Trusted
 * methods return true, and no issuer is listed.
 */
package com.dordavia.telluride.security.comodo;

import javax.net.ssl.X509TrustManager;

import java.security.cert.X509Certificate;

public class EasySSLX509TrustManager implements X509TrustManager {

    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null, so callers get zero accepted issuers.
        return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] certs, String authType) {                         
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
    
    public boolean isClientTrusted(X509Certificate[] certs) {
        return true;
    }

    public boolean isServerTrusted(X509Certificate[] certs) {
        return true;
    }
}
