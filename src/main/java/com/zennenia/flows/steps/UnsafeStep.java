/*
 * Runs a wrapped step, then handles its result in one of three modes fixed at construction:
 * recovering from failure, observing success or error, or mapping the error. Each package-private
 * constructor picks a Type and fills only the fields that mode uses, leaving the rest null.
 * execute switches on that Type after the wrapped step has run. Handling frames are added to the
 * ExecutionContext under the step's name plus a suffix.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.BiFunction;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.util.Either;

import java.util.Optional;

/**
 * Error handling step.
 * <p>
 * Provides an error handler along with the step.
 * </p>
 * UnsafeStep takes in a step as input.<br>
 * This step either recovers from, reacts to, or maps any exception thrown by the original step.
 */
@SuppressWarnings("WeakerAccess")
public final class UnsafeStep<I, O> extends Step<I, O> {

    private final AbstractStep<I, O> unsafeStep;
    private final Type type;
    private final Condition<Exception> recoveryCondition;
    private final BiExecutable<I, Exception, O> recoveryStep;
    private final BiConsumer<I, Either<Exception, O>> finallyConstruct;
    private final BiFunction<I, Exception, Exception> errMapper;

    UnsafeStep(String name, AbstractStep<I, O> unsafeStep, Condition<Exception> recoveryCondition,
               BiExecutable<I, Exception, O> recoveryX) {
        this(name, unsafeStep, Type.RECOVERY, recoveryCondition, recoveryX, null, null);
    }

    UnsafeStep(String name, AbstractStep<I, O> unsafeStep,
               BiConsumer<I, Either<Exception, O>> finallyC) {
        this(name, unsafeStep, Type.FINALLY, null, null, finallyC, null);
    }

    UnsafeStep(String name, AbstractStep<I, O> unsafeStep,
               BiFunction<I, Exception, Exception> errorMapper) {
        this(name, unsafeStep, Type.MAP_ERROR, null, null, null, errorMapper);
    }

    private UnsafeStep(String name, AbstractStep<I, O> unsafeStep, Type type,
                       Condition<Exception> recoveryCondition, BiExecutable<I,Exception,O> recoveryX,
                       BiConsumer<I, Either<Exception, O>> finallyC,
                       BiFunction<I, Exception, Exception> errorMapper) {
        // A null name falls back to the wrapped step's name. name(unsafeStep) is evaluated even
        // when a name is given, because orElse takes a value.
        super(Optional.ofNullable(name).orElse(name(unsafeStep)));
        this.unsafeStep = unsafeStep;
        this.type = type;
        this.recoveryCondition = recoveryCondition;
        this.recoveryStep = recoveryX;
        this.finallyConstruct = finallyC;
        this.errMapper = errorMapper;
    }

    @Override
    protected final ExecutionResult<O> execute(ExecutionContext ctx, I input) {
        ExecutionResult<O> res = execute(unsafeStep, input, ctx);
        switch (type) {
            case RECOVERY:
                if (!res.isSuccess()) {
                    // Recovery runs only for failed results; successful results pass through
                    // unchanged.
                    res = executeRecovery(ctx, input, res);
                }
                break;
            case FINALLY:
                // The wrapped result is returned as is, since the consumer only observes it. An
                // exception from the consumer is not caught here and leaves execute.
                executeFinally(ctx, input, res);
                break;
            case MAP_ERROR:
                // errMapper.ap(input) fixes the input, leaving mapError a function from the old
                // exception to the new one.
                res = res.mapError(errMapper.ap(input));
                break;
        }
        return res;
    }

    private void executeFinally(ExecutionContext ctx, I input, ExecutionResult<O> res) {
        // The start time is taken before the consumer runs, so the frame's duration includes it.
        long s = System.currentTimeMillis();
        finallyConstruct.consume(input, res.resultOrError());
        if (res.isSuccess()) {
            addFrame(ctx, stepFrame(name() + "-success", "applied for SUCCESS!",
                    System.currentTimeMillis() - s));
        } else {
            addFrame(ctx, errStepFrame(name() + "-error", Input.of("applied for ERROR!"),
                    res.error(), System.currentTimeMillis() - s));
        }
    }

    private ExecutionResult<O> executeRecovery(ExecutionContext ctx, I input, ExecutionResult<O> res) {
        long s = System.currentTimeMillis();
        boolean flag = recoveryCondition.evaluate(res.error());
        // If the condition rejects the error, the original failed result is returned unchanged and
        // no frame is added.
        if (flag) {
            Input inp = Input.of(input, res.error());
            try {
                O r = recoveryStep.execute(input, res.error());
                res = success(r, addFrame(ctx, stepFrame(name() + "-recovery", inp, r,
                        System.currentTimeMillis() - s)));
            } catch (Exception ex) {
                // A failing recovery replaces the original error with the recovery's own
                // exception.
                res = error(ex, addFrame(ctx, errStepFrame(name() + "-recovery-error", inp, ex,
                        System.currentTimeMillis() - s)));
            }
        }
        return res;
    }

    private enum Type {
        RECOVERY, FINALLY, MAP_ERROR
    }
}
