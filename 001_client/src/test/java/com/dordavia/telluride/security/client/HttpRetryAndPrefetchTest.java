/*
 * Checks how many times HttpClientDelegate posts before giving up, and when
 * TokenPrefetchingTimerTask schedules its next run. The retry tests count attempts with a request
 * interceptor: once on the program's shared client against the enrolled server, and once on a
 * private client whose every attempt throws. The prefetch tests give the task a CapturingTimer,
 * which records the Date passed to schedule instead of running anything, and a stub retriever
 * whose answer sets the expiry.
 */
package com.dordavia.telluride.security.client;

import com.dordavia.telluride.security.client.http.HttpClientDelegate;
import com.dordavia.telluride.security.client.http.factory.HttpClientFactory;
import com.dordavia.telluride.security.client.prefetch.TokenPrefetchManager;
import com.dordavia.telluride.security.client.prefetch.TokenPrefetchingTimerTask;
import com.dordavia.telluride.security.client.token.AccessTokenRetriever;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules under the jobs: the attempts of HttpClientDelegate (httpclient.retry.count=2 in the test
 * configuration) and the next fetch time of the prefetch timer task.
 */
public class HttpRetryAndPrefetchTest {

    @BeforeClass
    public static void enrol() throws Exception {
        ClientFixture.start();
    }

    @Test(timeout = 20000)
    public void aNon200AnswerIsRetriedAndTheLastAnswerReturned() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        // the program's own client, whose pool (httpclient.connection.maxperroute=2) must not run dry
        DefaultHttpClient client = (DefaultHttpClient) HttpClientFactory.getInstance().getHttpClient();
        // Each attempt passes through the request interceptors, so the counter equals the number
        // of posts actually sent.
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                attempts.incrementAndGet();
            }
        });

        // The server answers 401 to a password grant, so every attempt fails and the delegate uses
        // up its retries.
        HttpResponse response = new HttpClientDelegate().invokePost("{\"grant_type\":\"password\"}");

        assertEquals(401, response.getStatusLine().getStatusCode());
        // 3 = one first attempt + 2 retries from httpclient.retry.count=2.
        assertEquals(3, attempts.get());
    }

    @Test
    public void theLastIOFailureIsRethrownWhenAttemptsRunOut() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        try {
            // The message "attempt 3" proves that the last failure is rethrown, not the first.
            new HttpClientDelegate(failingClient(attempts)).invokePost("{}");
            fail("no failure rethrown");
        } catch (IOException e) {
            assertEquals("attempt 3", e.getMessage());
        }
    }

    @Test
    public void nextFetchIsAtThreeQuartersOfTheTokenLifetime() {
        long now = System.currentTimeMillis();
        // Expiry 40 s ahead, so three quarters is 30 s; the 29 to 31 s window allows for the time
        // between this clock read and the task's own.
        String body = "{\"access_token\":\"a\",\"expires_at\":" + (now + 40000) + "}";
        CapturingTimer timer = new CapturingTimer();

        new TokenPrefetchingTimerTask(timer, answering(body)).run();

        long delay = timer.scheduled.getTime() - now;
        assertTrue("delay " + delay, delay >= 29000 && delay <= 31000);
        // The task also stores the whole answer body in the static prefetchedToken, which
        // TokenManagerTest reads as well.
        assertEquals(body, TokenPrefetchManager.prefetchedToken);
    }

    @Test
    public void anAnswerWithoutExpiryWaitsTheDefaultInterval() {
        long now = System.currentTimeMillis();
        CapturingTimer timer = new CapturingTimer();

        // No expires_at, so the parsed expiry stays 0 and the task waits its 60 s default.
        new TokenPrefetchingTimerTask(timer, answering("{\"access_token\":\"b\"}")).run();

        long delay = timer.scheduled.getTime() - now;
        assertTrue("delay " + delay, delay >= 60000 && delay <= 61000);
    }

    @Test
    public void aFetchThatThrowsUncheckedStillSchedulesTheNextOne() {
        CapturingTimer timer = new CapturingTimer();

        // A runtime exception from the retriever must not break the timer chain; only the fact
        // that a next run was scheduled is checked.
        new TokenPrefetchingTimerTask(timer, new AccessTokenRetriever() {
            @Override
            public String retrieveAccessToken() {
                throw new IllegalStateException("unreadable keystore");
            }
        }).run();

        assertNotNull(timer.scheduled);
    }

    private static DefaultHttpClient failingClient(final AtomicInteger attempts) {
        DefaultHttpClient client = new DefaultHttpClient();
        // Zero retries and no resending of sent requests: HttpClient itself never repeats a
        // request here, so every repeat counted comes from the delegate.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) throws IOException {
                // Thrown before the request goes out; the counter numbers each attempt in its
                // message.
                throw new IOException("attempt " + attempts.incrementAndGet());
            }
        });
        return client;
    }

    /** A retriever whose fetch answers body. */
    private static AccessTokenRetriever answering(final String body) {
        return new AccessTokenRetriever() {
            @Override
            public String retrieveAccessToken() {
                return body;
            }
        };
    }

    /**
     * Daemon timer whose schedule(task, Date) only records the time, so nothing runs later and the
     * test reads the chosen time directly.
     */
    private static class CapturingTimer extends Timer {
        Date scheduled;

        CapturingTimer() {
            super(true);
        }

        @Override
        public void schedule(TimerTask task, Date time) {
            scheduled = time;
        }
    }
}
