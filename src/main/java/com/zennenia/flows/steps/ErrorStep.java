/*
 * Always fails: the step, named err, builds an exception from its input and returns it as an error
 * result.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.function.Function;

final class ErrorStep<T,R> extends Step<T,R> {
    private final Function<T,Exception> exF;

    ErrorStep(final Function<T,Exception> e){
        super("err");
        this.exF = e;
    }

    @Override
    protected final ExecutionResult<R> execute(final ExecutionContext ctx, final T input) {
        return error(this.exF.apply(input), ctx);
    }
}
