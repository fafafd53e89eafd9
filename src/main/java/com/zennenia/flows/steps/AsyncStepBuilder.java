package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Returned when a step is made async. Every method wraps the same step and executor in a new async
 * step; the builder itself keeps no state.
 */
public class AsyncStepBuilder<T,R> {
    private final AbstractStep<T,R> step;
    private final ExecutorService es;

    AsyncStepBuilder(final AbstractStep<T,R> step, final ExecutorService es){
        this.step = step;
        this.es = es;
    }

    /**
     * Forks the flow on supplied step as a completable retainer.
     * @param name - name of step to retain the completable against
     * @return step
     */
    public Step<T,T> retainCompletable(final String name){
        // The returned step has type Step<T,T>, so its output type is the input type T, not R as
        // with waitForCompletion.
        return new AsyncRetainerStep<>(step, es, name);
    }

    /**
     * Wait for completable to be complete.
     * @return step
     */
    public Step<T,R> waitForCompletion(){
        return new AsyncExecutorStep<>(step, es);
    }

    /**
     * Wait for completable using lazy poll. Waits for provided timeout for the job to be complete, with a delay of 500 ms in each poll.
     * @param timeout - total time allocated to check for job completion
     * @param unit - time unit of timeout
     * @return step
     */
    public AsyncExecutorStep<T,R> waitForCompletion(final long timeout, final TimeUnit unit){
        // The timeout is passed in milliseconds. For example, 2 SECONDS becomes 2000 ms, checked
        // every 500 ms. TimeUnit.convert truncates, so 1500 MICROSECONDS becomes 1 ms.
        return new AsyncExecutorStep<>(step, es, TimeUnit.MILLISECONDS.convert(timeout, unit), 500L);
    }

    /**
     * Wait for completable using lazy poll. Waits for provided timeout for the job to be complete, with the given delay in each poll.
     * @param timeout - total time allocated to check for job completion
     * @param unit - time unit of timeout
     * @param intervalInMillis - interval between each status poll for job completion
     * @return step
     */
    public AsyncExecutorStep<T,R> waitForCompletion(final long timeout, final TimeUnit unit, final long intervalInMillis){
        return new AsyncExecutorStep<>(step, es, TimeUnit.MILLISECONDS.convert(timeout, unit), intervalInMillis);
    }
}
