/*
 * Builds a processing chain around one wrapped step. Each fluent call appends a step after the
 * current one through join, prepends one through withInput or compose, or wraps the whole current
 * step for recovery, error hooks or bookmarks. In every case it returns a new Flow and leaves this
 * one's step as it was. Running the flow hands the wrapped step, input and context to the
 * inherited execute helper. The inner When pairs a condition with a branch and joins them as one
 * conditional step.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.executable.Receiver;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.BiFunction;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class Flow<I, O> extends AbstractFlow<I, O, Flow<I, O>> {

    /**
     * Holds the whole chain built so far. Builder methods read it and pass a new step to a fresh
     * Flow rather than changing it.
     */
    private final AbstractStep<I, O> step;

    /**
     * The constructor is package-private, so other code starts from lift or the provider module.
     * The flow takes its name through name(step).
     */
    Flow(AbstractStep<I, O> step) {
        super(name(step));
        this.step = step;
    }

    public static <T, R> Flow<T, R> lift(Step<T, R> step) {
        return new Flow<>(step);
    }

    /**
     * Prepends a step that ignores what it receives and returns the given input. The result
     * therefore needs no input of its own and is typed Void. This flow's name labels the
     * connector.
     */
    public final Flow<Void, O> withInput(I input) {
        return new Flow<>(connectorStep(name, simpleStep(ignored -> input), step));
    }

    public final <A> Flow<A, O> compose(Function<A, I> f) {
        return new Flow<>(connectorStep(name, simpleStep(f), step));
    }

    public final <A> Flow<I, A> map(Function<O, A> f) {
        return join(simpleStep(f));
    }

    @Override
    public final Flow<I, O> pauseFor(long duration, TimeUnit unit) {
        return join(StepFactory.pauseStep(duration, unit));
    }

    @Override
    public final Flow<I, O> pauseWhile(Condition<O> condition) {
        // Defaults to a check every 1000 ms and passes -1 as the maximum wait; pauseStep decides
        // how -1 is handled.
        return pauseWhile(condition, TimeUnit.SECONDS.toMillis(1), -1);
    }

    @Override
    public final Flow<I, O> pauseWhile(Condition<O> condition, long intervalInMillis, int maxWaitTimeInSeconds) {
        return join(pauseStep(condition, intervalInMillis, maxWaitTimeInSeconds));
    }

    @Override
    public final Flow<I, O> pauseUntil(Condition<O> condition) {
        // Pausing until a condition holds is pausing while its negation holds, with the same 1000
        // ms and -1 defaults.
        return pauseWhile(condition.negate(), TimeUnit.SECONDS.toMillis(1), -1);
    }

    @Override
    public final Flow<I, O> pauseUntil(Condition<O> condition, long intervalInMillis, int maxWaitTimeInSeconds) {
        return join(pauseStep(condition.negate(), intervalInMillis, maxWaitTimeInSeconds));
    }

    @Override
    public final Flow<I, O> record(Receiver<O> consumer) {
        // The lifted receiver step is labelled "record". The named overload also passes its name
        // to the connector.
        return join(Step.lift("record", consumer.yield()));
    }

    @Override
    public final Flow<I, O> record(String name, Receiver<O> consumer) {
        return join(name, Step.lift(name, consumer.yield()));
    }

    @Override
    public final Flow<I, O> recordIf(Condition<O> condition, Receiver<O> consumer) {
        // Goes through When, so the receiver step is joined as a conditional branch on the current
        // output, labelled "conditional-record".
        return when(condition).then(Step.lift("conditional-record", consumer.yield()));
    }

    @Override
    public final Flow<I, O> recordIf(String name, Condition<O> condition, Receiver<O> consumer) {
        return when(condition).then(Step.lift(name, consumer.yield()));
    }

    /**
     * The provider's value becomes the new output, of type V.
     */
    public final <V> Flow<I, V> shift(Provider<V> provider) {
        return join(Step.lift(provider));
    }

    public final <V> Flow<I, V> shift(String name, Provider<V> provider) {
        return join(Step.lift(name, provider));
    }

    /**
     * Returns a builder bound to this flow. Nothing is joined until one of its then methods is
     * called.
     */
    public When when(Condition<O> condition) {
        return new When(condition);
    }

    @Override
    public final Flow<I, O> breakIf(Condition<O> condition, Exception error) {
        return join(StepFactory.breakIf(condition, error));
    }

    @Override
    public final Flow<I, O> breakIf(String name, Condition<O> condition, Exception error) {
        return join(StepFactory.breakIf(name, condition, error));
    }

    @Override
    public final <X extends Exception> Flow<I, O> breakIf(Condition<O> condition, Function<O, X> errorF) {
        return join(StepFactory.breakIf(condition, errorF));
    }

    @Override
    public final <X extends Exception> Flow<I, O> breakIf(String name, Condition<O> condition, Function<O, X> errorF) {
        return join(StepFactory.breakIf(name, condition, errorF));
    }

    @Override
    public final Flow<I, O> continueIf(Condition<O> condition, String errorMessage) {
        return join(StepFactory.continueIf(condition, errorMessage));
    }

    @Override
    public final Flow<I, O> continueIf(String name, Condition<O> condition, String errorMessage) {
        return join(StepFactory.continueIf(name, condition, errorMessage));
    }

    @Override
    public final Flow<I, O> continueIf(Condition<O> condition, Function<O, String> errorF) {
        return join(StepFactory.continueIf(condition, errorF));
    }

    @Override
    public final Flow<I, O> continueIf(String name, Condition<O> condition, Function<O, String> errorF) {
        return join(StepFactory.continueIf(name, condition, errorF));
    }

    @Override
    public final Flow<I, O> bookmark(Function<I, String> flowNameF, String name, BiExecutable<I, O, O> mergeF) {
        // Wraps the whole chain built so far instead of joining after it.
        return newInstance(bookmarkStep(flowNameF, name, mergeF, step));
    }

    @Override
    public final Flow<I, O> recover(BiExecutable<I, Exception, O> recovery) {
        // Recovery wraps the chain built so far, so steps joined later lie outside it.
        // Condition.always() is passed as the condition.
        return newInstance(StepFactory.unsafeStep(step).recover(null, Condition.always(), recovery));
    }

    @Override
    public final Flow<I, O> recover(String name, BiExecutable<I, Exception, O> recovery) {
        return newInstance(StepFactory.unsafeStep(step).recover(name, Condition.always(), recovery));
    }

    @Override
    public final Flow<I, O> recoverWhen(Condition<Exception> condition, BiExecutable<I, Exception, O> recovery) {
        return newInstance(StepFactory.unsafeStep(step).recover(null, condition, recovery));
    }

    @Override
    public final Flow<I, O> recoverWhen(String name, Condition<Exception> condition, BiExecutable<I, Exception, O> recovery) {
        return newInstance(StepFactory.unsafeStep(step).recover(name, condition, recovery));
    }

    @Override
    public final Flow<I, O> recoverOn(String name, Class<? extends Exception> clazz, BiExecutable<I, Exception, O> recovery) {
        // isAssignableFrom also matches subclasses. With IOException.class, a
        // FileNotFoundException matches but an IllegalStateException does not.
        return newInstance(StepFactory.unsafeStep(step).recover(name, e -> clazz.isAssignableFrom(e.getClass()), recovery));
    }

    @Override
    public final Flow<I, O> onError(String name, BiConsumer<I, Exception> handler) {
        // Like recovery, error hooks and mapError wrap the current step, not steps joined
        // afterwards.
        return newInstance(StepFactory.unsafeStep(step).onError(name, handler));
    }

    @Override
    public final Flow<I, O> onSuccessOrError(String name, BiConsumer<I, Either<Exception, O>> handler) {
        return newInstance(StepFactory.unsafeStep(step).onSuccessOrError(name, handler));
    }

    @Override
    public Flow<I, O> mapError(String name, BiFunction<I, Exception, Exception> mapper) {
        return newInstance(StepFactory.unsafeStep(step).mapError(name, mapper));
    }

    @Override
    public final <R> Flow<I, O> async(Consumer<O> preHook, AbstractStep<O, R> step, BiConsumer<O, R> postHook, BiConsumer<O, Exception> errNotifier, ExecutorService es) {
        // The parameter step shadows the field; here it is the side step, and the chain itself is
        // extended through join.
        return join(StepFactory.asyncStep(preHook, step, postHook, errNotifier, es));
    }

    public final <V> Flow<I, V> then(Executable<? super O, V> executable) {
        return join(Step.lift(executable));
    }

    public final <V> Flow<I, V> then(String name, Executable<? super O, V> executable) {
        return join(Step.lift(name, executable));
    }

    /**
     * The executable chooses a step based on the current output, and Step.flatten turns that into
     * one step to join.
     */
    public final <V> Flow<I, V> flatten(Executable<? super O, AbstractStep<? super O, V>> executable) {
        return join(Step.flatten(executable));
    }

    public final <V> Flow<I, V> flatten(String name, Executable<? super O, AbstractStep<? super O, V>> executable) {
        return join(Step.flatten(name, executable));
    }

    public final <V> Flow<I, V> join(AbstractStep<? super O, V> next) {
        return join(null, next);
    }

    /**
     * Every append ends here. The current step is the first argument to connectorStep and next is
     * the second. A null name comes from join(next).
     */
    public final <V> Flow<I, V> join(String name, AbstractStep<? super O, V> next) {
        return newInstance(connectorStep(name, step, next));
    }

    public final RetryableFlow<I, O> beginRetryableScope(RetryContext retryContext) {
        // Hands the current chain and retryContext to a new RetryableFlow; this Flow is left
        // unchanged.
        return new RetryableFlow<>(step, retryContext);
    }

    @Override
    protected final ExecutionResult<O> execute(ExecutionContext ctx, I input) {
        // The inherited helper takes the step first, then the input, then the context.
        return execute(step, input, ctx);
    }

    protected final <V> Flow<I, V> newInstance(AbstractStep<I, V> step) {
        return new Flow<>(step);
    }

    /**
     * Inner rather than static, so then reaches the enclosing flow's join and type O. The branch
     * must map O to O, so the output type is the same whether or not it runs.
     */
    public class When {
        private final Condition<O> condition;

        public When(Condition<O> condition) {
            this.condition = condition;
        }

        public final Flow<I, O> then(Executable<O, O> satisfyBranch) {
            return then(Step.lift(satisfyBranch));
        }

        public final Flow<I, O> then(String name, Executable<O, O> satisfyBranch) {
            return then(name, Step.lift(satisfyBranch));
        }

        public final Flow<I, O> then(AbstractStep<O, O> satisfyBranch) {
            // Joins the step StepFactory.executeIf builds from the stored condition and the
            // branch.
            return join(StepFactory.executeIf(condition, satisfyBranch));
        }

        public final Flow<I, O> then(String name, AbstractStep<O, O> satisfyBranch) {
            return join(StepFactory.executeIf(name, condition, satisfyBranch));
        }
    }
}
