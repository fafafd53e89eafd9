/*
 * Fluent builder for repeated steps. The repeat methods wrap an executable or step in a
 * PartialRepeatableStep carrying the builder's name. Optional calls on that object set an interval
 * and an accumulator. A final call to times, until or timesOrUntil chooses the stopping rule and
 * creates the RepeatableStep.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.BiCondition;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Function;

import java.util.concurrent.TimeUnit;

public final class RepeatableStepBuilder {
    private final String name;

    RepeatableStepBuilder(String name) {
        this.name = name;
    }

    public final <T, R> PartialRepeatableStep<T, R> repeat(Executable<T, R> executable) {
        return repeat(Step.lift(executable));
    }

    public final <T, R> PartialRepeatableStep<T, R> repeat(String name, Executable<T, R> executable) {
        return repeat(Step.lift(name, executable));
    }

    public final <T, R> PartialRepeatableStep<T, R> repeat(AbstractStep<T, R> step) {
        return new PartialRepeatableStep<>(this.name, step);
    }

    /**
     * Step.flatten lets the executable choose, from each iteration's input, which step to run.
     */
    public final <T, R> PartialRepeatableStep<T, R> flatRepeat(Executable<T, AbstractStep<? super T, R>> executable) {
        return repeat(Step.flatten(executable));
    }

    public final <T, R> PartialRepeatableStep<T, R> flatRepeat(String name, Executable<T, AbstractStep<? super T, R>> executable) {
        return repeat(Step.flatten(name, executable));
    }

    public static final class PartialRepeatableStep<T, R> {
        private final String name;
        private final AbstractStep<T, R> step;
        /**
         * This stays null unless accumulate is called; RepeatableStep then falls back to
         * BiExecutable.first().
         */
        private BiExecutable<T, R, T> accumulator;

        /**
         * A null interval means repeats run one after another with no pause.
         */
        private RepeatableStep.Interval interval;

        private PartialRepeatableStep(String name, AbstractStep<T, R> step) {
            this.name = name;
            this.step = step;
        }

        public final PartialRepeatableStep<T, R> withInterval(long duration, TimeUnit unit) {
            // Function.id keeps the delay the same on every repeat, for example 500 ms each time.
            return withInterval(TimeUnit.MILLISECONDS.convert(duration, unit), Function.id());
        }

        public final PartialRepeatableStep<T, R> withInterval(long initialDelayMillis, Function<Long, Long> delayIncrementer) {
            // This sets state on the shared builder object; calling it again replaces the earlier
            // interval.
            this.interval = new RepeatableStep.Interval(initialDelayMillis, delayIncrementer);
            return this;
        }

        public final PartialRepeatableStep<T, R> accumulate(BiExecutable<T, R, T> f) {
            this.accumulator = f;
            return this;
        }

        /**
         * The repeat count is limited by Condition.lesser(n), and there is no stop condition.
         */
        public final Step<T, R> times(int n) {
            return new RepeatableStep<>(
                    name,
                    step,
                    accumulator,
                    Condition.lesser(n),
                    null,
                    interval
            );
        }

        /**
         * There is no count limit, so repetition stops only when the condition is met or when the
         * step or accumulator fails.
         */
        public final Step<T, R> until(BiCondition<T, R> condition) {
            return new RepeatableStep<>(
                    name,
                    step,
                    accumulator,
                    Condition.always(),
                    condition,
                    interval
            );
        }

        /**
         * Both limits apply, and repetition ends on whichever one stops it first.
         */
        public final Step<T, R> timesOrUntil(int n, BiCondition<T, R> condition) {
            return new RepeatableStep<>(
                    name,
                    step,
                    accumulator,
                    Condition.lesser(n),
                    condition,
                    interval
            );
        }
    }
}
