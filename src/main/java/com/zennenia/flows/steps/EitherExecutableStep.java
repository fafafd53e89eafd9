package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.Either;

/**
 * Steps representing an executable function
 *
 * @param <I> Input of executable function
 * @param <O> Output of executable function
 */
final class EitherExecutableStep<I,O> extends Step<I,O> {
    /**
     * Reports failure by returning Left instead of throwing. The Either form of the base execute
     * receives this function along with the step name.
     */
    private final Function<? super I, Either<Exception, O>> executable;

    EitherExecutableStep(final String name, final Function<? super I, Either<Exception, O>> executable) {
        super(name);
        this.executable = executable;
    }

    @Override
    protected final ExecutionResult<O> execute(final ExecutionContext ctx, final I input) {
        return super.execute(this.executable, input, ctx, this.name);
    }
}
