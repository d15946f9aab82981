package com.dordavia.telluride.security.client.http;

import com.dordavia.telluride.security.client.config.ConfigConstants;
import com.dordavia.telluride.security.client.config.ConfigStore;
import com.dordavia.telluride.security.client.http.factory.HttpClientFactory;

import java.io.IOException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which delegates the task of HTTP Communication to the provided or latest instance of
 * HttpClient as returned by the HTTPClientFactory.
 */
public class HttpClientDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientDelegate.class);
    private final HttpClient httpClient;
    private static final String APPLICATION_JSON = "application/json";

    public HttpClientDelegate() {
        // Uses the shared client from the factory singleton, which is built on first use.
        this.httpClient = HttpClientFactory.getInstance().getHttpClient();
    }

    public HttpClientDelegate(HttpClient providedHttpClient) {
        this.httpClient = providedHttpClient;
    }

    public HttpResponse invokePost(String postContent) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Going to post token request content");
        }

        HttpPost httpPost = new HttpPost(ConfigStore.getConfigValue(ConfigConstants.OAUTH_SERVER_URL));
        // StringEntity with no charset given uses ISO-8859-1 per HttpClient defaults.
        StringEntity stringEntity = new StringEntity(postContent);
        stringEntity.setContentType(APPLICATION_JSON);
        httpPost.setEntity(stringEntity);
        return executePost(httpPost);
    }

    private HttpResponse executePost(HttpPost httpPost) throws IOException {

        //if retry.count is a non-integer, 'Retry' will be default set to 1, i.e. no retry and just 1 attempt
        int retryCount = 1;
        try {
            // A missing retry count also lands in the catch, since parseInt(null) throws
            // NumberFormatException.
            retryCount = retryCount + Integer.parseInt(ConfigStore.getConfigValue(ConfigConstants.HTTP_RETRY_COUNT));
        } catch (NumberFormatException ex) {
            // do nothing
        }

        HttpResponse response = null;
        IOException communicationException = null;
        // Loops until a 200 response or until attempts run out; a non-200 response is retried just
        // like an IO failure.
        while (retryCount > 0) {
            try {
                response = httpClient.execute(httpPost);
                // an answer supersedes the failure of an earlier attempt
                communicationException = null;
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    break;
                }
                // hands the connection back to the pool: a non-200 body is never read
                EntityUtils.consume(response.getEntity());
            } catch (IOException ex) {
                communicationException = ex;
            }
            LOGGER.info("Unsuccessful. Retry attempt {}", retryCount);
            //sleep before the next attempt, if any attempts remain
            if (--retryCount > 0) {
                try {
                    Thread.sleep(NumberUtils.toLong(ConfigStore.getConfigValue(ConfigConstants.HTTP_RETRY_DELAY)));
                } catch (InterruptedException e) {
                    //the interrupt flag is restored for the caller and the next attempt proceeds
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Throws only if the final loop ended with attempts exhausted and the last attempt failed with
        // IOException; otherwise the last response, possibly non-200 or null, is returned.
        if (retryCount == 0 && communicationException != null) {
            LOGGER.warn("Retries exhausted. Throwing exception");
            throw communicationException;
        }

        return response;
    }
}
