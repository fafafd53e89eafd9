/*
 * Base for steps whose output is a list of per-item ExecutionResults, with each item either a
 * result or an error. Each merge variant wraps this step in an AccumulatorStep named with a
 * "-merge" suffix. That step folds the list, together with the original input, into one value.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.function.Condition;

import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
abstract class MergeableStep<I, O> extends NestedStep<I, List<ExecutionResult<O>>> {
    MergeableStep(String name) {
        super(name);
    }

    @Override
    protected boolean isMergeable() {
        return true;
    }

    /**
     * The accumulator receives the original input and every result, both successes and failures,
     * in list order.
     */
    public final <R> Step<I, R> merge(BiExecutable<I, List<ExecutionResult<O>>, R> accumulator) {
        return new AccumulatorStep<>(name() + "-merge", this, accumulator);
    }

    /**
     * composeSecond reshapes the list before the accumulator sees it. For example, results [ok 1,
     * error e, ok 3] reach the accumulator as [1, 3].
     */
    public final <R> Step<I, R> mergeSuccesses(BiExecutable<I, List<O>, R> accumulator) {
        return new AccumulatorStep<>(name() + "-merge", this,
                accumulator.composeSecond(
                        it -> it.stream()
                                .filter(ExecutionResult::isSuccess)
                                .map(ExecutionResult::result)
                                .collect(Collectors.toList())
                )
        );
    }

    /**
     * This is the mirror of mergeSuccesses: for [ok 1, error e, ok 3] the accumulator receives
     * [e].
     */
    public final <R> Step<I, R> mergeFailures(BiExecutable<I, List<Exception>, R> accumulator) {
        return new AccumulatorStep<>(name() + "-merge", this,
                accumulator.composeSecond(
                        it -> it.stream()
                                .filter(Condition.negate(ExecutionResult::isSuccess))
                                .map(ExecutionResult::error)
                                .collect(Collectors.toList())
                )
        );
    }

    public final Step<I, List<O>> successResults() {
        // The original input x is ignored, and only the successful values are kept, in their
        // original order.
        return new AccumulatorStep<>(name() + "-merge", this,
                (x, it) -> it.stream()
                        .filter(ExecutionResult::isSuccess)
                        .map(ExecutionResult::result)
                        .collect(Collectors.toList())
        );
    }

    public final Step<I, List<Exception>> failureResults() {
        return new AccumulatorStep<>(name() + "-merge", this,
                (x, it) -> it.stream()
                        .filter(Condition.negate(ExecutionResult::isSuccess))
                        .map(ExecutionResult::error)
                        .collect(Collectors.toList())
        );
    }
}
