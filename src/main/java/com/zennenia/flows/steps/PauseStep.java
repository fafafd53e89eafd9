/*
 * Step that passes its input through unchanged after a pause. In timed mode it sleeps for a fixed
 * time. In conditional mode it waits on a condition about the input, polling at pauseMillis and
 * limited by maxWaitTimeMillis. One frame records what happened and how long it took.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.function.Condition;

import java.util.concurrent.TimeUnit;

public final class PauseStep<T> extends Step<T, T> {
    private final boolean timedPause;
    /**
     * In timed mode this is the sleep length; in conditional mode it is the polling interval.
     */
    private final long pauseMillis;
    private final Condition<T> pauseCondition;
    private final long maxWaitTimeMillis;

    PauseStep(long duration, TimeUnit unit) {
        // The duration is converted to milliseconds, for example 2 seconds becomes 2000. Timed
        // mode has no condition and no maximum wait.
        this("timed-pause", true, TimeUnit.MILLISECONDS.convert(duration, unit), null, 0L);
    }

    PauseStep(Condition<T> condition, long intervalInMillis, int maxWaitTimeInSeconds) {
        // The maximum wait is given in seconds and stored in milliseconds, for example 30 becomes
        // 30000.
        this("conditional-pause", false, intervalInMillis, condition, TimeUnit.SECONDS.toMillis(maxWaitTimeInSeconds));
    }

    private PauseStep(String name, boolean timedPause, long pauseMillis, Condition<T> pauseCondition,
                      long maxWaitTimeMillis) {
        super(name);
        this.timedPause = timedPause;
        this.pauseMillis = pauseMillis;
        this.pauseCondition = pauseCondition;
        this.maxWaitTimeMillis = maxWaitTimeMillis;
    }

    @Override
    protected final ExecutionResult<T> execute(ExecutionContext ctx, T input) {
        long s = System.currentTimeMillis();
        String msg;
        if (timedPause) {
            msg = "Timed pause for " + pauseMillis + " millis";
            pause(pauseMillis);
        } else {
            msg = "Paused for condition!";
            conditionalPause(pauseCondition, input, maxWaitTimeMillis, pauseMillis);
        }
        // The input is returned as-is. The frame is always named "pause-step" rather than using
        // the step's name, and it records the real elapsed time.
        return success(
                input,
                addFrame(ctx, stepFrame("pause-step", msg, System.currentTimeMillis() - s))
        );
    }
}
