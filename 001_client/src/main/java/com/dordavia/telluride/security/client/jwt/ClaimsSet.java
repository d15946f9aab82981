/*
 * Holds the four claims a JWT carries (issuer, issue time, expiry and audience) as a bean whose
 * getters Jackson writes under the short claim names iss, iat, exp and aud.
 */
package com.dordavia.telluride.security.client.jwt;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON model of the JWT claims set
 */
public class ClaimsSet {

    private String issuer;
    /**
     * Written as iat; TokenManagerTest expects seconds since the epoch in the signed token, not
     * milliseconds.
     */
    private long issuedAt;
    private long expirationTime;
    private String audience;

    @JsonProperty("iss")
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    @JsonProperty("iat")
    public long getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(long issuedAt) {
        this.issuedAt = issuedAt;
    }

    @JsonProperty("exp")
    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    @JsonProperty("aud")
    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

}
