/*
 * Holds the one JWS header field, the signature algorithm name, which Jackson writes under the key
 * alg.
 */
package com.dordavia.telluride.security.client.jwt;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON model of the JWS header
 */
public class Header {

    private String algorithm;

    @JsonProperty("alg")
    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

}
