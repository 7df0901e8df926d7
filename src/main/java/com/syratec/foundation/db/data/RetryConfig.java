package com.syratec.foundation.db.data;

/**
 * How often and after what wait a connection attempt is retried.
 */
public class RetryConfig {
    private boolean retryEnabled;
    /**
     * Used only as a count; the waits between tries come from getWaitTimeBeforeRetry.
     */
    private int maxRetry = 3;
    /**
     * Milliseconds before the first retry; each later wait doubles the one before.
     */
    private int initialWaitTime = 100;

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public void setInitialWaitTime(int initialWaitTime) {
        this.initialWaitTime = initialWaitTime;
    }

    /**
     * @param previousWait the wait before the last try, 0 before the first retry
     */
    public int getWaitTimeBeforeRetry(int previousWait) {
        // With the default 100 ms, three retries wait 100, 200 and 400 ms. A wait of zero or less
        // restarts at the initial wait.
        return previousWait <= 0 ? initialWaitTime : previousWait * 2;
    }
}
