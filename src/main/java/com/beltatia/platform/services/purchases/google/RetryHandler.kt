/*
 * Runs callbacks on the given executor after a delay that doubles after each run, from 1 second up
 * to a 32-second cap, then gives up; resetWaitTime restores the 1-second start, and the delay is
 * shared by every retry call on this instance.
 */
package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class RetryHandler(private val scheduledExecutor: ScheduledExecutorService) {
    var currentWaitTime: Long = DEFAULT_WAIT_TIME_IN_SECONDS

    fun retry(onRetry: () -> Unit) {
        retry(onRetry) {}
    }

    // Waits the current delay, then doubles it for the next attempt until the maximum is reached.
    fun retry(onRetry: () -> Unit, onReachedMaxRetries: () -> Unit) {
        scheduledExecutor.schedule(
            Runnable {
                // Runs of onRetry come after 1, 2, 4, 8 and 16 seconds, so there are five retries;
                // the sixth call waits 32 seconds, fails this check and calls onReachedMaxRetries.
                if (currentWaitTime < MAX_WAIT_TIME_IN_SECONDS) {
                    currentWaitTime *= 2
                    onRetry()
                } else {
                    onReachedMaxRetries()
                }
            },
            currentWaitTime,
            TimeUnit.SECONDS
        )
    }

    fun resetWaitTime() {
        currentWaitTime = DEFAULT_WAIT_TIME_IN_SECONDS
    }

    private companion object {
        const val DEFAULT_WAIT_TIME_IN_SECONDS = 1L
        const val MAX_WAIT_TIME_IN_SECONDS = 32L
    }
}
