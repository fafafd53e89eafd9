package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.executable.Executable;

/**
 * Steps representing an executable function
 *
 * @param <I> Input of executable function
 * @param <O> Output of executable function
 */
final class ExecutableStep<I,O> extends Step<I,O> {
    /**
     * Turns a plain Executable into a step. Running it is left to the base execute, which receives
     * this step's name.
     */
    private final Executable<I,O> executable;

    ExecutableStep(final String name, final Executable<I,O> executable) {
        super(name);
        this.executable = executable;
    }

    @Override
    protected final ExecutionResult<O> execute(final ExecutionContext ctx, final I input) {
        return super.execute(this.executable, input, ctx, this.name);
    }
}
