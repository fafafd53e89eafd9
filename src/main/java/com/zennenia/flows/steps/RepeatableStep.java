/*
 * Repeats a step, with each iteration feeding the next. The accumulator builds the next input from
 * the current input and the step's output. Looping continues while the step and accumulator
 * succeed, the count check passes, and the optional continue-condition holds. An optional interval
 * pauses before each repeat. The delay can grow between repeats. All iterations write frames into
 * one context copy, which is attached as children of a single frame. The result is the last step
 * execution's result, not the accumulated input.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.BiCondition;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Function;

import java.util.Optional;

/**
 * Step implementation for repeating a given step until a condition reached or for given number of times
 * The (accumulated) input value to the step is passed along to the next iteration
 *
 * @param <I> The input type
 * @param <O> The output type
 */
final class RepeatableStep<I, O> extends Step<I, O> {
    private static final ExecutionResult<Boolean> NEGATIVE = success(false, null);

    private final AbstractStep<I, O> step;
    private final BiExecutable<I, O, I> accumulator;
    private final Condition<Integer> timesCheck;
    private final BiCondition<I, O> condition;
    private final Interval interval;

    RepeatableStep(
            String name,
            AbstractStep<I, O> step,
            BiExecutable<I, O, I> accumulator,
            Condition<Integer> timesCheck,
            BiCondition<I, O> condition,
            Interval interval
    ) {
        super(name);
        this.step = step;
        // When no accumulator is supplied, BiExecutable.first() is used, so accumulator is never
        // null.
        this.accumulator = Optional.ofNullable(accumulator).orElse(BiExecutable.first());
        this.timesCheck = timesCheck;
        // The user's condition describes when to stop, so it is stored negated as a condition to
        // continue. For example, until r >= 5 is stored as not (r >= 5): an output of 3 continues
        // and an output of 5 stops.
        this.condition = condition == null ? null : condition.negate();
        this.interval = interval;
    }

    @Override
    protected final ExecutionResult<O> execute(ExecutionContext ctx, I input) {
        Input inp = Input.of(input);
        long s = System.currentTimeMillis();
        ExecutionResult<O> res =
                interval == null
                        ? executeWithoutInterval(input, copy(ctx, null))
                        : executeWithInterval(input, copy(ctx, null));
        long e = System.currentTimeMillis();
        return executionResult(
                res.result(),
                res.error(),
                addFrame(
                        ctx,
                        stepFrame(
                                name,
                                inp,
                                stepFrames(res.executionContext()),
                                res.result(),
                                e - s)
                )
        );
    }

    /**
     * The do-while runs the step at least once before timesCheck is consulted, and n has already
     * been incremented when it is checked. A failure in either the step or the accumulator makes
     * accRes fail, which ends the loop.
     */
    private ExecutionResult<O> executeWithoutInterval(I input, ExecutionContext subCtx) {
        ExecutionResult<I> accRes = success(input, null);
        int n = 0;
        ExecutionResult<O> res;
        if (condition == null) {
            do {
                res = execute(step, accRes.result(), subCtx);
                // accumulator.exec with the current accumulated input gives a function of the step
                // output; accumulate applies it to produce the next input.
                accRes = accumulate(accumulator.exec(accRes.result()), res);
                n++;
            } while (accRes.isSuccess() && timesCheck.evaluate(n));
        } else {
            boolean flag;
            do {
                res = execute(step, accRes.result(), subCtx);
                accRes = accumulate(accumulator.exec(accRes.result()), res);
                n++;
                flag = accRes.isSuccess() && satisfiesCondition(subCtx, accRes.result(), res.result());
            } while (flag && timesCheck.evaluate(n));
        }
        return res;
    }

    /**
     * The first execution is not paused. Later repeats pause first, and the delay is then updated
     * through intervalF. For example, with initial 100 and d -> d * 2, the pauses are 100, 200 and
     * 400 ms. With the identity function, every pause is 100.
     */
    private ExecutionResult<O> executeWithInterval(I input, ExecutionContext subCtx) {
        ExecutionResult<I> accRes = success(input, null);
        int n = 0;
        ExecutionResult<O> res;
        if (condition == null) {
            res = execute(step, accRes.result(), subCtx);
            accRes = accumulate(accumulator.exec(accRes.result()), res);
            n++;
            long delay = interval.initialDelayMillis;
            while (accRes.isSuccess() && timesCheck.evaluate(n)) {
                pause(delay);
                res = execute(
                        step,
                        accRes.result(),
                        addFrame(subCtx, stepFrame(name + "-pause", "Paused for " + delay + " millis."))
                );
                accRes = accumulate(accumulator.exec(accRes.result()), res);
                n++;
                delay = interval.intervalF.apply(delay);
            }
        } else {
            res = execute(step, accRes.result(), subCtx);
            accRes = accumulate(accumulator.exec(accRes.result()), res);
            n++;
            boolean flag = accRes.isSuccess() && satisfiesCondition(subCtx, accRes.result(), res.result());
            long delay = interval.initialDelayMillis;
            while (flag && timesCheck.evaluate(n)) {
                pause(delay);
                res = execute(
                        step,
                        accRes.result(),
                        addFrame(subCtx, stepFrame(name + "-pause", "Paused for " + delay + " millis."))
                );
                accRes = accumulate(accumulator.exec(accRes.result()), res);
                n++;
                flag = accRes.isSuccess() && satisfiesCondition(subCtx, accRes.result(), res.result());
                delay = interval.intervalF.apply(delay);
            }
        }
        return res;
    }

    private ExecutionResult<I> accumulate(Executable<O, I> acc, ExecutionResult<O> res) {
        // The accumulator is run through flatmap on the step result, using that result's context
        // and the name "-acc".
        return res.flatmap(r -> execute(acc, res.result(), res.executionContext(), name + "-acc"));
    }

    private boolean satisfiesCondition(ExecutionContext subCtx, I input, O output) {
        // The condition is first given the accumulated input and then evaluated on the output
        // under "-condition". A false value and a failed evaluation both stop the loop.
        return evaluate(name + "-condition", condition.eval(input), output, subCtx)
                .filter(Condition.equal(true))
                .isSuccess();
    }

    /**
     * Holds the first pause and the function that turns each delay into the next one.
     */
    static final class Interval {
        private final long initialDelayMillis;
        private final Function<Long, Long> intervalF;

        Interval(long initialDelayMillis, Function<Long, Long> intervalF) {
            this.initialDelayMillis = initialDelayMillis;
            this.intervalF = intervalF;
        }
    }
}
