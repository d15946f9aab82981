/*
 * Hands out access tokens either by fetching one on demand or from a cached value that a
 * self-rescheduling timer task keeps fresh. The first prefetch creates one shared daemon Timer and
 * runs the first task on the calling thread. Each run stores its token in the static
 * prefetchedToken field and schedules the next run on that timer.
 */
package com.dordavia.telluride.security.client.prefetch;

import com.dordavia.telluride.security.client.config.ConfigConstants;
import com.dordavia.telluride.security.client.config.ConfigStore;
import com.dordavia.telluride.security.client.token.AccessTokenRetriever;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenPrefetchManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenPrefetchManager.class);
    private static volatile Timer tokenPrefetchingDaemonTimer;
    private static final AccessTokenRetriever tokenRetriever = new AccessTokenRetriever();
    public static volatile String prefetchedToken;
    private static Lock manualTriggerLock = new ReentrantLock();

    public String fetchAccessToken() throws IOException, GeneralSecurityException {
        String accessTokenString;
        // Boolean.valueOf is true only for the text "true" in any letter case, so a missing or
        // different value selects the synchronous path.
        Boolean tokenPrefetchOn = Boolean.valueOf(ConfigStore.getConfigValue(ConfigConstants.PREFETCH_FLAG));
        if (tokenPrefetchOn) {
            LOGGER.debug("Prefetch ON. Going for prefetch");
            doPrefetch();
            accessTokenString = prefetchedToken;
        } else {
            LOGGER.debug("Prefetch OFF. Going for synchronous fetch");
            accessTokenString = tokenRetriever.retrieveAccessToken();
        }
        return accessTokenString;
    }

    public String doPrefetch() {
        LOGGER.debug("Doing prefetch");
        if (tokenPrefetchingDaemonTimer == null) {
            LOGGER.debug("Timer is null, Manually scheduling");
            manualTriggerLock.lock();
            try {
                // double-checked so only the first caller starts the timer chain
                if (tokenPrefetchingDaemonTimer == null) {
                    tokenPrefetchingDaemonTimer = new Timer(true);
                    TimerTask timerTask = new TokenPrefetchingTimerTask(tokenPrefetchingDaemonTimer, tokenRetriever);
                    // The task is run directly rather than scheduled, so the first caller blocks
                    // until the first fetch has stored prefetchedToken; later runs happen on the
                    // timer's thread.
                    timerTask.run();
                }
            } finally {
                manualTriggerLock.unlock();
            }
        }
        // Callers that find the timer already set return at once with the current value, which
        // stays null until the first fetch finishes and after a failed fetch.
        return prefetchedToken;
    }
}
