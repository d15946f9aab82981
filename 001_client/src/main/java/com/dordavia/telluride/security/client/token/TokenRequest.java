/*
 * JSON body of the token request: Jackson writes the two getters as grant_type, fixed to the JWT
 * bearer grant, and assertion, which holds the JWT string passed to the constructor.
 */
package com.dordavia.telluride.security.client.token;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON model of the access token request
 */
public class TokenRequest {

    private String grantType;
    private String assertionToken;

    public TokenRequest(String assertionToken) {
        grantType = "urn:ietf:params:oauth:grant-type:jwt-bearer";
        this.assertionToken = assertionToken;
    }

    @JsonProperty("grant_type")
    public String getGrantType() {
        return grantType;
    }

    @JsonProperty("assertion")
    public String getAssertionToken() {
        return assertionToken;
    }

}
