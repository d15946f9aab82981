package com.dordavia.telluride.security.client.token;

import com.dordavia.telluride.security.client.JWTBuilder;
import com.dordavia.telluride.security.client.http.HttpClientDelegate;
import com.dordavia.telluride.security.client.utils.JsonUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Class retrieves the OAuth token from Authorization Server
 * OAuth JWT client profile in place
 */
public class AccessTokenRetriever {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessTokenRetriever.class);
    /**
     * The JWT builder and HTTP delegate are static, so every retriever instance shares them.
     */
    private static final JWTBuilder jwtBuilder = new JWTBuilder();
    private static final HttpClientDelegate httpClientDelegate = new HttpClientDelegate();


    /**
     * Method generates JWT encoded compact String, used for
     * requesting access token from the authorization server
     *
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public String generateJWTToken() throws GeneralSecurityException, IOException {
        LOGGER.info("Generating JWT token..");
        return jwtBuilder.buildJWT();
    }


    /**
     * Key method gets the access token from the Authorization server
     *
     * @return
     * @throws IOException
     * @throws GeneralSecurityException 
     */
    public String retrieveAccessToken() throws IOException, GeneralSecurityException {
        // Each call builds a fresh signed assertion and posts it; nothing here caches the result.
        LOGGER.info("Retrieving access token..");
        String accessTokenString = null;
        //invoke http post
        HttpResponse httpResponse = httpClientDelegate.invokePost(generateHttpPostContent());
        LOGGER.trace("Response {}",httpResponse);
        //check status code for 200
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        LOGGER.debug("statusCode {}", statusCode);
        // Any status other than 200 returns null instead of throwing, so callers see a failed
        // fetch only as a null token; the raw response body is returned unparsed.
        if (statusCode == HttpStatus.SC_OK) {
            //token response
            accessTokenString = EntityUtils.toString(httpResponse.getEntity());
        }
        //return the access token string
        return accessTokenString;
    }

    /**
     * Method generates HTTP post body for access token retrieval
     * request
     *
     * @return
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public String generateHttpPostContent() throws IOException, GeneralSecurityException {
        // The body is the JSON form of TokenRequest carrying a newly generated JWT as the
        // assertion.
        String postContent = JsonUtils.marshall(new TokenRequest(generateJWTToken()));
        LOGGER.trace("Going to post {} chars",postContent.length());
        return postContent;
    }
}
