/*
 * Starts a wrapped step on another thread with a copied context, stores its Future in the context
 * under varName, and returns its own input at once without waiting. An AsyncCompletableStep built
 * with the same key later reads that Future back with getVar and waits for it. The worker's result
 * never reaches this step's output.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.core.Session;
import com.zennenia.flows.exceptions.SjfException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class AsyncRetainerStep<I, O> extends Step<I, I> {

    private final AbstractStep<I, O> step;
    private final ExecutorService es;
    private final String varName;

    AsyncRetainerStep(AbstractStep<I, O> step, ExecutorService es, String varName) {
        super(name(step));
        this.step = step;
        this.es = es;
        this.varName = varName;
    }

    @Override
    protected ExecutionResult<I> execute(ExecutionContext ctx, I input) {
        Input inp = Input.of(input);
        ExecutionResult<I> res;
        try {
            final Session s = session();
            // The session is read on the calling thread so the worker copies the context with it.
            final Callable<ExecutionResult<O>> callable = () -> execute(step, input, copy(ctx, s));
            final Future<ExecutionResult<O>> future;
            if (es == null) {
                FutureTask<ExecutionResult<O>> task = new FutureTask<>(callable);
                new Thread(task).start();
                future = task;
            } else {
                future = es.submit(callable);
            }
            addFrame(ctx, stepFrame(name(), "Triggered completable async step!"));
            // A later AsyncCompletableStep must use this same key to find the Future; otherwise it
            // reports CompletableNotFoundException.
            setVar(ctx, varName, future);
            res = success(input, addFrame(ctx, stepFrame(name(), "Retained completable by key: " + varName)));
        } catch (Exception ex) {
            // No start time is taken, so failures are recorded with a duration of 0.
            res = error(ex, addFrame(ctx,
                    errStepFrame(name(),
                            inp,
                            new SjfException("Error triggering async step: " + name(), ex),
                            0)));
        }
        return res;
    }
}
