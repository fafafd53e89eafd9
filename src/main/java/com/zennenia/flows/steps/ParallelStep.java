/*
 * Fork step that feeds the same input to several branch steps at once and collects their results
 * in a list. Branches are added through the ForkStep API, which rebuilds the step with construct.
 * Execution submits every branch to a pool from the stored factory. Each branch gets a context
 * copy that shares the session. Each result's context is then merged back into the caller's
 * context before the pool is disposed.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Session;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@SuppressWarnings("unchecked")
public final class ParallelStep<I, O> extends ForkStep<I, O, ParallelStep<I, O>> {
    private final ThreadPoolFactory factory;


    ParallelStep(String name, Executable<I, O> executable, ThreadPoolFactory factory) {
        // The first branch lifted from an executable is named after the step with a "-part#1"
        // suffix, for example "fetch-part#1".
        this(name, Step.lift(name + "-part#1", executable), factory);
    }

    ParallelStep(String name, AbstractStep<I, O> step, ThreadPoolFactory factory) {
        super(name);
        this.factory = factory;
        // The step is created with its first branch already added.
        add(step);
    }

    ParallelStep(String name, int counter, List<AbstractStep<I, O>> steps, ThreadPoolFactory factory) {
        // Used by construct to rebuild the step from an existing branch list and counter while
        // keeping the same factory.
        super(name, counter, steps);
        this.factory = factory;
    }

    @Override
    final ParallelStep<I, O> instance() {
        // Returns the concrete type so ForkStep's fluent methods can hand back a ParallelStep.
        return this;
    }

    @Override
    final List<ExecutionResult<O>> executeSteps(ExecutionContext ctx, I inp, List<AbstractStep<I, O>> steps) {
        Queue<Future<ExecutionResult<O>>> fs = new LinkedList<>();
        Session sess = session();
        ThreadPool threadPool = factory.newThreadPool();
        ExecutorService es = threadPool.getExecutorService();
        for (AbstractStep<I, O> step : steps) {
            // Every branch gets the same input but its own context copy, so branches running
            // concurrently do not write frames into one context.
            fs.add(es.submit(() -> execute(step, inp, copy(ctx, sess))));
        }
        // Merges each branch's context into ctx; the branch's result and error pass through
        // unchanged.
        Function<ExecutionResult<O>, ExecutionResult<O>> ctxMerger =
                r -> executionResult(
                        r.result(),
                        r.error(),
                        merge(ctx, r.executionContext(), true)
                );
        Consumer<String> logger = s -> log(ctx, s);
        // Futures are passed in branch order; the pool is disposed only after this wait returns.
        List<ExecutionResult<O>> res = ThreadPool.waitForCompletion(fs, ctxMerger, logger);
        threadPool.dispose(logger);
        return res;
    }

    @Override
    ForkStep<I, O, ParallelStep<I, O>> construct(String name, int counter, List<AbstractStep<I, O>> steps) {
        return new ParallelStep<>(name, counter, steps, factory);
    }

}
