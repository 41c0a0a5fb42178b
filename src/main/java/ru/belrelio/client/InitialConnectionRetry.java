/*
 * Returns retry delays of 5, then 10 seconds for retryable failures, then -1 until reset.
 */
package ru.belrelio.client;

final class InitialConnectionRetry {
    private int retries;

    int nextDelaySeconds(boolean retryable) {
        if (!retryable || retries >= 2) return -1;
        return 5 << retries++;
    }

    void reset() {
        retries = 0;
    }
}
