/*
 * Runs the inner step on every element of the input concurrently through a thread pool from the
 * stored factory. Each element gets its own copy of the context that shares the current session.
 * After all futures are awaited, each result's context is merged back into the caller's context.
 * The pool is then disposed.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Session;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@SuppressWarnings("unchecked")
public final class ParallelIteratorStep<I, O> extends IterableStep<I, O> {
    private final ThreadPoolFactory factory;

    ParallelIteratorStep(String name, AbstractStep<I, O> step, ThreadPoolFactory factory) {
        super(name, step);
        this.factory = factory;
    }

    @Override
    List<ExecutionResult<O>> iterateSteps(ExecutionContext ctx, Iterable<I> inputs, AbstractStep<I, O> step) {
        // Futures are queued in the same order as the input elements, and that queue is handed to
        // waitForCompletion.
        Queue<Future<ExecutionResult<O>>> fs = new LinkedList<>();
        Session sess = session();
        ThreadPool threadPool = factory.newThreadPool();
        ExecutorService es = threadPool.getExecutorService();
        for (I input : inputs) {
            // Each task gets its own context copy, so concurrent executions do not add frames to
            // the same context; the session is shared across all tasks.
            fs.add(es.submit(() -> execute(step, input, copy(ctx, sess))));
        }
        // Folds each finished task's context back into ctx while keeping the task's result or
        // error unchanged.
        Function<ExecutionResult<O>, ExecutionResult<O>> ctxMerger =
                r -> executionResult(
                        r.result(),
                        r.error(),
                        merge(ctx, r.executionContext(), true)
                );
        Consumer<String> logger = s -> log(ctx, s);
        List<ExecutionResult<O>> res = ThreadPool.waitForCompletion(fs, ctxMerger, logger);
        // Disposal happens only after every future has been waited on.
        threadPool.dispose(logger);
        return res;
    }

    @Override
    IterableStep<I, O> construct(String name, AbstractStep<I, O> step) {
        // The same factory is reused, so a rebuilt step (for example from withRetry) draws its
        // pools from the same source.
        return new ParallelIteratorStep<>(name, step, factory);
    }
}
