package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.executable.Executable;

/**
 * Steps representing an executable function
 *
 * @param <I> Input of executable function
 * @param <O> Output of executable function
 */
final class FlatExecutableStep<I,O> extends Step<I,O> {
    /**
     * The executable returns another step, chosen from the input, rather than a value. That step
     * then produces O.
     */
    private final Executable<? super I, AbstractStep<? super I,O>> executable;

    FlatExecutableStep(final String name, final Executable<? super I, AbstractStep<? super I,O>> executable) {
        super(name);
        this.executable = executable;
    }

    @Override
    protected final ExecutionResult<O> execute(final ExecutionContext ctx, final I input) {
        return super.flatExecute(this.executable, input, ctx, this.name);
    }
}
