/*
 * Checks TokenManager against the enrolled CLIENT01. The JWT it builds is decoded and its
 * signature is verified with the registered certificate. The POST body is parsed for its two
 * fields, and retrieveAccessToken is watched across one prefetch cycle. Relies on
 * ClientFixture.start and on the server's short token lifetime.
 */
package com.dordavia.telluride.security.client;

import com.dordavia.telluride.security.client.prefetch.TokenPrefetchManager;
import com.dordavia.telluride.security.client.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TokenManagerTest {

    @BeforeClass
    public static void enrol() throws Exception {
        ClientFixture.start();
    }

    @Test
    public void jwtIsSignedWithTheKeyOfTheRegisteredCertificate() throws Exception {
        // A compact JWS is header.claims.signature, each part Base64url; commons-codec's
        // decodeBase64 accepts the URL-safe alphabet.
        String[] parts = TokenManager.generateJWTToken().split("\\.");

        assertEquals(3, parts.length);
        Map<?, ?> header = JsonUtils.unmarshall(new String(Base64.decodeBase64(parts[0]), StandardCharsets.UTF_8), Map.class);
        Map<?, ?> claims = JsonUtils.unmarshall(new String(Base64.decodeBase64(parts[1]), StandardCharsets.UTF_8), Map.class);
        assertEquals("SHA256withRSA", header.get("alg"));
        assertEquals("CLIENT01", claims.get("iss"));
        assertEquals("http://localhost:18080/oauth/token", claims.get("aud"));
        // NumericDate seconds, and an expiry after the issue time
        long issuedAt = ((Number) claims.get("iat")).longValue();
        // iat must lie within 60 s of now counted in seconds; a millisecond value would be about
        // 1000 times larger and fail.
        assertTrue("iat " + issuedAt, Math.abs(issuedAt - System.currentTimeMillis() / 1000) < 60);
        assertTrue(((Number) claims.get("exp")).longValue() > issuedAt);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(ClientFixture.certificate());
        // The signature covers the text header.claims exactly as sent, not the decoded JSON.
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.decodeBase64(parts[2])));
    }

    @Test
    public void postContentCarriesTheGrantTypeAndTheAssertion() throws Exception {
        Map<?, ?> content = JsonUtils.unmarshall(TokenManager.generateAccessTokenPostContent(), Map.class);

        // Exactly two members, so nothing else travels beside the assertion.
        assertEquals(2, content.size());
        assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", content.get("grant_type"));
        assertEquals(3, ((String) content.get("assertion")).split("\\.").length);
    }

    @Test
    public void prefetchFetchesOnTheCallerThenOnTheTimerBeforeExpiry() throws Exception {
        long start = System.currentTimeMillis();
        // The first call fetches on the calling thread and hands later fetches to the timer.
        String first = TokenManager.retrieveAccessToken();

        assertTrue(first, first.startsWith("{\"access_token\":"));
        // the stand-in's tokens live 4 s: the timer fetches again after about 3 s
        while (first.equals(TokenPrefetchManager.prefetchedToken) && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
        }
        long elapsed = System.currentTimeMillis() - start;
        String next = TokenManager.retrieveAccessToken();
        assertNotNull(next);
        assertNotEquals(first, next);
        // The 2 to 4 s window brackets the refetch at three quarters of the 4 s lifetime, which is
        // 3 s.
        assertTrue("refetched after " + elapsed + " ms", elapsed >= 2000 && elapsed < 4000);
    }
}
