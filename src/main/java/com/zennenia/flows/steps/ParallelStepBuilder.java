/*
 * Starts a parallel step from its first branch, passing along the builder's name and thread pool
 * factory.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;

public final class ParallelStepBuilder {
    private final String name;
    private final ThreadPoolFactory factory;

    ParallelStepBuilder(String name, ThreadPoolFactory factory) {
        this.name = name;
        this.factory = factory;
    }

    public final <T, R> ParallelStep<T, R> add(Executable<T, R> executable) {
        return new ParallelStep<>(name, executable, factory);
    }

    public final <T, R> ParallelStep<T, R> add(AbstractStep<T, R> step) {
        return new ParallelStep<>(name, step, factory);
    }
}
