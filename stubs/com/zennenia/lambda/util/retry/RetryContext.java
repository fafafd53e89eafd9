// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.util.retry;

import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.Either;

/**
 * Retries a failure while fewer than retryCount retries have been made, waiting initialDelay ms
 * before the first retry and delayF of the previous delay before each later one.
 */
public final class RetryContext {

    private final int retryCount;
    private final long initialDelay;
    private final Function<Long, Long> delayF;

    public RetryContext(int retryCount, long initialDelay, Function<Long, Long> delayF) {
        this.retryCount = retryCount;
        this.initialDelay = initialDelay;
        this.delayF = delayF;
    }

    public long initialDelay() {
        return initialDelay;
    }

    public long computeDelay(long previousDelay) {
        return delayF.apply(previousDelay);
    }

    public boolean isRetryNeeded(int count, long elapsedMillis, Either<Exception, ?> result) {
        return result.isLeft() && count < retryCount;
    }
}
