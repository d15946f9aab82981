package com.dordavia.telluride.security.client;

import com.dordavia.telluride.security.client.prefetch.TokenPrefetchManager;
import com.dordavia.telluride.security.client.token.AccessTokenRetriever;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Static facade over a single shared retriever and prefetch manager, both created when this class
 * is first loaded.
 */
public class TokenManager {

    private static final AccessTokenRetriever tokenRetriever = new AccessTokenRetriever();

    private static final TokenPrefetchManager prefetchManager = new TokenPrefetchManager();

    /**
     * Builds the JWT Token and returns the signed JWS Signed Token
     *
     * @return the signed JWS Signed Token
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static String generateJWTToken() throws GeneralSecurityException, IOException {
        // Delegates to the retriever directly, bypassing the prefetch manager.
        return tokenRetriever.generateJWTToken();
    }

    /**
     * Generates the content to be posted for retrieving the access token
     *
     * @return String containing the HTTP Content to be posted to retrieve an Access Token.
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static String generateAccessTokenPostContent() throws IOException, GeneralSecurityException {
        return tokenRetriever.generateHttpPostContent();
    }

    /**
     * Retrieves the access token through the prefetch manager.
     *
     * @return String representing the Access Token.
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static String retrieveAccessToken() throws IOException, GeneralSecurityException {
        // The only entry point here that goes through the prefetch manager.
        return prefetchManager.fetchAccessToken();
    }

}
