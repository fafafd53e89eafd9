/*
 * Optionally runs an inner step when a condition on the input holds, otherwise passes the input
 * through unchanged. The condition is timed and run inside Try; when true, the inner step runs in
 * a copied sub-context whose frames are nested under one condition frame, and the inner result and
 * error become this step's.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.core.StepFrame;
import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Producer;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.Timed;
import com.zennenia.lambda.util.Try;

import java.util.Optional;

final class BranchStep<T> extends Step<T,T> {
    private final Condition<T> condition;
    private final AbstractStep<T,T> step;

    BranchStep(final String name, final Condition<T> condition, final AbstractStep<T,T> step){
        // With no name given, the step takes the inner step's name.
        super(Optional.ofNullable(name).orElse(name(step)));
        this.condition = condition;
        this.step = step;
    }

    @Override
    protected final ExecutionResult<T> execute(final ExecutionContext ctx, final T input) {
        ExecutionResult<T> res;

        final Input inp = Input.of(input);
        final Timed.TimedExecution<Either<Exception,Boolean>> t = Timed.apply(Try.execute((Provider<Boolean>) () -> this.condition.evaluate(input)));

        final Either<Exception,Boolean> e = t.result();
        if(e.isRight()){
            // A null condition result counts as false.
            if(e.right() != null && e.right()){
                final ExecutionContext subCtx = this.copy(ctx, null);
                final Timed.TimedExecution<ExecutionResult<T>> r = Timed.apply((Producer<ExecutionResult<T>>) () -> this.execute(this.step, input, subCtx));
                final StepFrame frame = stepFrame(this.name() + "-condition", inp, stepFrames(subCtx), e.right(), t.duration());
                res = executionResult(r.result().result(), r.result().error(), addFrame(ctx, frame));
            } else {
                res = success(input, addFrame(ctx, stepFrame(this.name() + "-condition", inp, e.right(), t.duration())));
            }
        } else {
            // A throwing condition ends the step with that exception and no value, recording an
            // error frame under the step's own name.
            res = executionResult(null, e.left(), addFrame(ctx, errStepFrame(this.name, inp, e.left(), t.duration())));
        }
        return res;
    }
}
