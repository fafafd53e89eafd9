/*
 * Runs a wrapped step on another thread against a copy of the caller's context and blocks until it
 * finishes or the wait limit passes. On completion, the worker's result and error are returned
 * with its context merged back into the caller's. On timeout, the task is cancelled, a frame and
 * any handler run are recorded, and an AsyncTimeoutException error is returned. Any exception
 * while starting or collecting the task becomes an error result with an SjfException frame.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.core.Session;
import com.zennenia.flows.exceptions.AsyncTimeoutException;
import com.zennenia.flows.exceptions.SjfException;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class AsyncExecutorStep<I, O> extends Step<I, O> {

    private final AbstractStep<I, O> step;
    private final ExecutorService es;
    private final long maxWaitMillis;
    private final long intervalMillis;
    private Consumer<AsyncTimeoutException> timeoutConsumer;

    AsyncExecutorStep(AbstractStep<I, O> step, ExecutorService es) {
        // Passes -1 and 0, the same pair AsyncCompletable uses for waiting without a timeout.
        this(step, es, -1, 0);
    }

    AsyncExecutorStep(AbstractStep<I, O> step, ExecutorService es, long maxWaitMillis, long intervalMillis) {
        super(name(step));
        this.step = step;
        this.es = es;
        this.maxWaitMillis = maxWaitMillis;
        this.intervalMillis = intervalMillis;
    }

    /**
     * Replaces any earlier handler; passing null means no handler runs on timeout.
     */
    public final Step<I, O> onTimeout(Consumer<AsyncTimeoutException> timeoutHandler) {
        this.timeoutConsumer = timeoutHandler;
        return this;
    }

    @Override
    protected ExecutionResult<O> execute(ExecutionContext ctx, I input) {
        Input inp = Input.of(input);
        long ss = System.currentTimeMillis();
        ExecutionResult<O> res;
        try {
            // Captured on the calling thread and handed into the lambda, so the worker copies the
            // context with this session.
            final Session sess = session();
            Callable<ExecutionResult<O>> callable = () -> execute(step, input, copy(ctx, sess));
            final Future<ExecutionResult<O>> future;
            // Without an executor, each call starts its own thread, wrapped in a FutureTask so it
            // can still be waited on and cancelled.
            if (es == null) {
                FutureTask<ExecutionResult<O>> task = new FutureTask<>(callable);
                new Thread(task).start();
                future = task;
            } else {
                future = es.submit(callable);
            }
            long s = System.currentTimeMillis();
            conditionalPause(Condition.negate(Future::isDone), future, maxWaitMillis, intervalMillis);
            // isDone is checked again after the pause to choose between the result path and the
            // timeout path.
            if (future.isDone()) {
                // get does not block here since the task is done; if the step threw, get throws
                // ExecutionException, which the catch below turns into an error.
                ExecutionResult<O> r = future.get();
                res = executionResult(r.result(), r.error(), merge(ctx, r.executionContext(), false));
            } else {
                future.cancel(true);
                // Timed from after submission, unlike ss, which the catch block uses.
                long d = System.currentTimeMillis() - s;
                AsyncTimeoutException e = new AsyncTimeoutException(name(), d);
                addFrame(ctx, stepFrame(name(), "Asynchronous execution could not complete after " + d + " millis!", d));
                if (timeoutConsumer != null) {
                    s = System.currentTimeMillis();
                    timeoutConsumer.consume(e);
                    addFrame(ctx, stepFrame(name() + "-timeout-handler", "TimeOut handler for step " + name() + " executed!", System.currentTimeMillis() - s));
                }
                res = error(e, ctx);
            }
        } catch (Exception ex) {
            res = error(ex, addFrame(ctx,
                    errStepFrame(name(),
                            inp,
                            new SjfException("Failed to execute async step: " + name(), ex),
                            System.currentTimeMillis() - ss)));
        }
        return res;
    }
}
