/*
 * Supplies flows to a dependency-injection container through two providers, both marked singleton
 * = false. One wraps the step given under the "step" key in a Flow. The other also takes the retry
 * context under "retryContext" and builds a RetryableFlow.
 */
package com.zennenia.flows;

import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.annotations.Realtime;
import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.util.retry.RetryContext;

public final class FlowsModule {

    @DependencyProvider(singleton = false)
    <I, O> Flow<I, O> flow(@Realtime(key = "step") AbstractStep<I, O> step) {
        return new Flow<>(step);
    }

    @DependencyProvider(singleton = false)
    <I, O> RetryableFlow<I, O> retryableFlow(@Realtime(key = "step") AbstractStep<I, O> step,
                                             @Realtime(key = "retryContext") RetryContext retryContext) {
        return new RetryableFlow<>(step, retryContext);
    }

}
