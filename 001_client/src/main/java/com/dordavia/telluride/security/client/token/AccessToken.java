package com.dordavia.telluride.security.client.token;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON model of the access token answer; only its expiry is read, other properties are ignored
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

    /**
     * Stays 0 when the answer has no expires_at; the prefetch task then waits its default
     * interval.
     */
    private long tokenExpiry;

    /**
     * Expiry of the token in epoch milliseconds
     */
    @JsonProperty("expires_at")
    public long getTokenExpiry() {
        return tokenExpiry;
    }

    /**
     * The setter carries the same name, so reading maps expires_at here.
     */
    @JsonProperty("expires_at")
    public void setTokenExpiry(long tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }

}
