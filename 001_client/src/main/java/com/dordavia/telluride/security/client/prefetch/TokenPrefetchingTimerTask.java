/*
 * Fetches an access token, publishes it to TokenPrefetchManager.prefetchedToken and schedules a
 * fresh copy of itself on the same Timer. The next run is set at three quarters of the token's
 * remaining lifetime, read from its parsed expiry. A configured default interval is used instead
 * when there is no token, no parsable expiry or only a past time.
 */
package com.dordavia.telluride.security.client.prefetch;

import com.dordavia.telluride.security.client.config.ConfigConstants;
import com.dordavia.telluride.security.client.config.ConfigStore;
import com.dordavia.telluride.security.client.token.AccessToken;
import com.dordavia.telluride.security.client.token.AccessTokenRetriever;
import com.dordavia.telluride.security.client.utils.JsonUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timertask, schedule next fetchtime and prefetch access token
 */
public class TokenPrefetchingTimerTask extends TimerTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenPrefetchingTimerTask.class);
    private Timer tokenPrefetchingDaemonTimer;
    private AccessTokenRetriever tokenRetriever;

    public TokenPrefetchingTimerTask(Timer tokenPrefetchingDaemonTimer, AccessTokenRetriever tokenRetriever) {
        LOGGER.debug("Creating timertask");
        this.tokenPrefetchingDaemonTimer = tokenPrefetchingDaemonTimer;
        this.tokenRetriever = tokenRetriever;
    }

    @Override
    public void run() {
        String fetchedToken = null;
        try {
            LOGGER.debug("Running timertask");
            // Failures are logged rather than thrown, because an exception escaping a TimerTask
            // stops the Timer thread; a failed or non-200 fetch leaves fetchedToken null.
            fetchedToken = tokenRetriever.retrieveAccessToken();
        } catch (IOException e) {
            LOGGER.error("IOexception during prefetch", e);
        } catch (GeneralSecurityException e) {
            LOGGER.error("Security exception", e);
        } catch (RuntimeException e) {
            LOGGER.error("Unexpected exception during prefetch", e);
        }
        LOGGER.debug("Got token {} ", fetchedToken != null);
        scheduleNextFetch(fetchedToken);
        // The token is published only after the next run is scheduled, and it is overwritten with
        // null when this fetch failed.
        TokenPrefetchManager.prefetchedToken = fetchedToken;
    }

    private void scheduleNextFetch(String fetchedToken) {
        LOGGER.debug("Scheduling next fetch");
        Date nextFetchDate = null;
        if (fetchedToken != null) {
            long nextFetchTime = retrieveNextFetchTime(fetchedToken);
            LOGGER.debug("Next fetch time {}, current time{} ", nextFetchTime, System.currentTimeMillis());
            // A past time, from an expired token or the -1 parse-failure value, falls through to
            // the default interval.
            if (nextFetchTime > System.currentTimeMillis()) {
                nextFetchDate = new Date(nextFetchTime);
            }
        }
        if (nextFetchDate == null) {
            LOGGER.debug("Fetchdate not available from token, using default interval");
            String defaultIntervalString = ConfigStore.getConfigValue(ConfigConstants.PREFETCH_DEFAULT_SCHEDULE_INTERVAL);
            // NumberUtils.toInt gives 0 for a missing or non-numeric setting, which makes the next
            // fetch due immediately; the value is added to milliseconds.
            nextFetchDate = new Date(System.currentTimeMillis() + NumberUtils.toInt(defaultIntervalString));
        }
        LOGGER.debug("Scheduling prefetch timer for {} ", nextFetchDate);
        // A new task is built each time because Timer refuses to schedule the same TimerTask
        // instance twice.
        tokenPrefetchingDaemonTimer.schedule(new TokenPrefetchingTimerTask(tokenPrefetchingDaemonTimer, tokenRetriever), nextFetchDate);
    }

    private long retrieveNextFetchTime(String fetchedToken) {
        long nextFetchTime = -1;
        AccessToken accessToken = null;
        try {
            // Parse failures are ignored and leave accessToken null, so the method returns -1.
            accessToken = JsonUtils.unmarshall(fetchedToken, AccessToken.class);
        } catch (IOException e) {
        }
        if (accessToken != null) {
            long exp = accessToken.getTokenExpiry();
            long currentTime = System.currentTimeMillis();
            // Expiry is compared with System.currentTimeMillis, so it is treated as epoch
            // milliseconds; for example, an expiry 3600000 ms ahead gives a next fetch 2700000 ms,
            // or 45 minutes, from now.
            long tokenDuration = exp - currentTime;
            LOGGER.debug("Token duration {}", tokenDuration);
            // refetch once three quarters of the token lifetime has passed
            nextFetchTime = currentTime + (tokenDuration * 3) / 4;
        }
        return nextFetchTime;
    }
}
