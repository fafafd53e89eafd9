/*
 * Lets the input through unchanged when a condition on it holds and otherwise fails with an
 * exception built from the input by errorF; a condition that itself fails ends the step with that
 * error.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Function;

import java.util.Optional;

final class GuardStep<T> extends Step<T,T> {
    private final Condition<T> condition;
    private final Function<T,? extends Exception> errorF;

    GuardStep(final String name, final Condition<T> condition, final Function<T,? extends Exception> errorF){
        // Named guard when no name is given.
        super(Optional.ofNullable(name).orElse("guard"));
        this.condition = condition;
        this.errorF = errorF;
    }

    @Override
    protected final ExecutionResult<T> execute(final ExecutionContext ctx, final T input) {
        ExecutionResult<T> res;
        final ExecutionResult<Boolean> eRes = evaluate(this.name(), this.condition, input, ctx);
        if(eRes.isSuccess()) {
            // A null condition result counts as false, so it also leads to errorF.
            if(eRes.result() != null && eRes.result()){
                res = success(input, eRes.executionContext());
            } else {
                res = error(this.errorF.apply(input), eRes.executionContext());
            }
        } else {
            res = error(eRes.error(), eRes.executionContext());
        }
        return res;
    }
}
