/*
 * Fluent entry point that turns an executable or step into an iterator step, either serial or
 * parallel. The builder's name is passed to every step it creates. Overloads fill in defaults and
 * then delegate to the AbstractStep form that does the construction.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;

import java.util.concurrent.ExecutorService;

public final class IteratorStepBuilder {
    private final String name;

    IteratorStepBuilder(String name) {
        this.name = name;
    }

    public final <T, R> SerialIteratorStep<T, R> iterate(Executable<T, R> executable) {
        // Executables are lifted into steps first, and failFast defaults to false.
        return iterate(false, Step.lift(executable));
    }

    public final <T, R> SerialIteratorStep<T, R> iterate(boolean failFast, Executable<T, R> executable) {
        return iterate(failFast, Step.lift(executable));
    }

    public final <T, R> SerialIteratorStep<T, R> iterate(AbstractStep<T, R> step) {
        return iterate(false, step);
    }

    public final <T, R> SerialIteratorStep<T, R> iterate(boolean failFast, AbstractStep<T, R> step) {
        return new SerialIteratorStep<>(name, step, failFast);
    }

    public final <T, R> ParallelIteratorStep<T, R> parallelIterate(Executable<T, R> executable) {
        // When no thread count is given, the pool is sized to the number of available processors,
        // for example 8 on an eight-core machine.
        return parallelIterate(Step.lift(executable),
                Runtime.getRuntime().availableProcessors());
    }

    public final <T, R> ParallelIteratorStep<T, R> parallelIterate(AbstractStep<T, R> step) {
        return parallelIterate(step,
                Runtime.getRuntime().availableProcessors());
    }

    public final <T, R> ParallelIteratorStep<T, R> parallelIterate(Executable<T, R> executable, int threads) {
        return parallelIterate(Step.lift(executable), threads);
    }

    public final <T, R> ParallelIteratorStep<T, R> parallelIterate(AbstractStep<T, R> step, int threads) {
        // The pool is created by ThreadPoolFactory.create with the requested thread count.
        return new ParallelIteratorStep<>(name, step, ThreadPoolFactory.create(threads));
    }

    public final <T, R> ParallelIteratorStep<T, R> parallelIterate(Executable<T, R> executable, ExecutorService es) {
        return parallelIterate(Step.lift(executable), es);
    }

    public final <T, R> ParallelIteratorStep<T, R> parallelIterate(AbstractStep<T, R> step, ExecutorService es) {
        // The caller's ExecutorService is wrapped through ThreadPoolFactory.provided instead of a
        // new pool being sized.
        return new ParallelIteratorStep<>(name, step, ThreadPoolFactory.provided(es));
    }
}
