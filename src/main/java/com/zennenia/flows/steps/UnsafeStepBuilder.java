/*
 * Holds one step and wraps it in an UnsafeStep of the chosen mode. Each method builds a new
 * UnsafeStep around the same wrapped step, so one builder can yield several variants. A null name
 * falls back to the wrapped step's name.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.BiFunction;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.util.Either;

public final class UnsafeStepBuilder<T, R> {

    private final AbstractStep<T, R> step;

    UnsafeStepBuilder(AbstractStep<T, R> step) {
        this.step = step;
    }

    public final Step<T, R> recover(String name, Condition<Exception> condition,
                                    BiExecutable<T, Exception, R> recoveryX) {
        return new UnsafeStep<>(name, step, condition, recoveryX);
    }

    public final Step<T, R> onSuccessOrError(String name, BiConsumer<T, Either<Exception, R>> c) {
        return new UnsafeStep<>(name, step, c);
    }

    public final Step<T, R> onError(String name, BiConsumer<T, Exception> errorHandler) {
        // Built on the finally mode: the handler runs only when the Either holds an exception on
        // its left side. The result, success or failure, is returned unchanged.
        return new UnsafeStep<>(name, step, (i, e) -> {
            if (e.isLeft()) {
                errorHandler.consume(i, e.left());
            }
        });
    }

    public final Step<T, R> mapError(String name, BiFunction<T, Exception, Exception> mapper) {
        return new UnsafeStep<>(name, step, mapper);
    }
}
