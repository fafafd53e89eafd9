/*
 * Runs one wrapped step once for each element of an Iterable input and collects the per-element
 * results into a list. Subclasses decide how the elements are walked in iterateSteps and how the
 * step is rebuilt in construct.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.List;

@SuppressWarnings("unchecked")
abstract class IterableStep<I, O> extends MergeableStep<Iterable<I>, O> {
    private final AbstractStep<I, O> step;

    IterableStep(String name, AbstractStep<I, O> step) {
        super(name);
        this.step = step;
    }

    @Override
    public IterableStep<I, O> withRetry(RetryContext retryContext) {
        // Retry is applied to the inner step, so each element is retried on its own instead of the
        // whole iteration being rerun.
        return construct(name(), StepFactory.retryableStep(step, retryContext));
    }

    @Override
    protected final ExecutionResult<List<ExecutionResult<O>>> executeStep(ExecutionContext ctx, Iterable<I> input) {
        return success(iterateSteps(ctx, input, step), ctx);
    }

    abstract List<ExecutionResult<O>> iterateSteps(ExecutionContext ctx, Iterable<I> inputs, AbstractStep<I, O> step);

    abstract IterableStep<I, O> construct(String name, AbstractStep<I, O> step);
}
