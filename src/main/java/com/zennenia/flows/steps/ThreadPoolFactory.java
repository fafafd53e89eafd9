/*
 * Holds a recipe for an executor plus its ownership flag, and turns them into ThreadPool instances
 * on request. A create factory builds a new fixed pool on each newThreadPool call, while a
 * provided factory supplies the caller's executor through Producer.defer.
 */
package com.zennenia.flows.steps;

import com.zennenia.lambda.function.Producer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ThreadPoolFactory {

    private final boolean isSelfCreated;

    private final Producer<ExecutorService> executorF;

    private ThreadPoolFactory(boolean isSelfCreated, Producer<ExecutorService> executorF) {
        this.isSelfCreated = isSelfCreated;
        this.executorF = executorF;
    }

    static ThreadPoolFactory create(int threads) {
        return new ThreadPoolFactory(true, () -> Executors.newFixedThreadPool(threads));
    }

    static ThreadPoolFactory provided(ExecutorService es) {
        return new ThreadPoolFactory(false, Producer.defer(es));
    }

    final ThreadPool newThreadPool() {
        return new ThreadPool(isSelfCreated, executorF.produce());
    }
}
