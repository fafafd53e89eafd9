/*
 * Runs inner work against a copied context and then records it on the outer context as a single
 * step frame. That frame holds the input, the elapsed milliseconds, the result and the inner
 * frames as children.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;

abstract class NestedStep<I, O> extends Step<I, O> {

    NestedStep(String name) {
        super(name);
    }

    @Override
    protected final ExecutionResult<O> execute(ExecutionContext ctx, I input) {
        // Inner steps add their frames to this copy, so the outer context only gets the one
        // combined frame added below.
        ExecutionContext subCtx = copy(ctx, null);
        // The input is captured before execution, so the frame records what the step was given.
        Input inp = Input.of(input);
        long s = System.currentTimeMillis();
        ExecutionResult<O> res = executeStep(subCtx, input);
        return executionResult(
                res.result(),
                res.error(),
                addFrame(
                        ctx,
                        stepFrame(
                                name,
                                inp,
                                stepFrames(res.executionContext()),
                                res.result(),
                                System.currentTimeMillis() - s
                        )
                )
        );
    }

    public final Step<I, O> end() {
        return this;
    }

    /**
     * Subclasses implement their own work here; execute passes in the copied context.
     */
    abstract ExecutionResult<O> executeStep(ExecutionContext ctx, I input);
}
