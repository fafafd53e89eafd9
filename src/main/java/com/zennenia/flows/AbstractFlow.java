/*
 * Declares the fluent builder methods shared by flows: pauses, recording, guard checks, bookmarks,
 * recovery, error hooks and asynchronous side branches. Each returns the self type E, so calls
 * chain on the concrete subclass. Subclasses supply the abstract operations. The concrete
 * overloads here only fill in defaults and adapt argument shapes, then forward to a fuller
 * overload. Every async overload ends in the single abstract five-argument async, which takes a
 * pre-hook, a step, a post-hook, an error notifier and an optional executor.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.steps.Step;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.executable.Receiver;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.BiFunction;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.Either;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * E is the concrete flow type itself. The builder methods declared here therefore return that
 * subtype, and chained calls keep its extra methods.
 */
abstract class AbstractFlow<I, O, E extends AbstractFlow<I, O, E>> extends AbstractStep<I, O> {

    protected AbstractFlow(String name) {
        super(name);
    }

    public abstract E pauseFor(long duration, TimeUnit unit);

    public abstract E pauseWhile(Condition<O> condition);

    /**
     * The polling interval is in milliseconds, while the maximum wait is in whole seconds.
     */
    public abstract E pauseWhile(Condition<O> condition, long intervalInMillis, int maxWaitTimeInSeconds);

    public abstract E pauseUntil(Condition<O> condition);

    public abstract E pauseUntil(Condition<O> condition, long intervalInMillis, int maxWaitTimeInSeconds);

    public abstract E record(Receiver<O> consumer);

    public abstract E record(String name, Receiver<O> consumer);

    public abstract E recordIf(Condition<O> condition, Receiver<O> consumer);

    public abstract E recordIf(String name, Condition<O> condition, Receiver<O> consumer);

    /**
     * This overload takes one Exception fixed when the flow is built. The Function overloads below
     * build the exception from the current output instead.
     */
    public abstract E breakIf(Condition<O> condition, Exception error);

    public abstract E breakIf(String name, Condition<O> condition, Exception error);

    public abstract <X extends Exception> E breakIf(Condition<O> condition, Function<O, X> errorF);

    public abstract <X extends Exception> E breakIf(String name, Condition<O> condition, Function<O, X> errorF);

    /**
     * continueIf takes a message or a message function rather than an exception.
     */
    public abstract E continueIf(Condition<O> condition, String errorMessage);

    public abstract E continueIf(String name, Condition<O> condition, String errorMessage);

    public abstract E continueIf(Condition<O> condition, Function<O, String> errorF);

    public abstract E continueIf(String name, Condition<O> condition, Function<O, String> errorF);

    /**
     * Uses a constant flow name for every input, then forwards to the overload below.
     */
    public E bookmark(String name) {
        return bookmark(Function.returning("_default"), name);
    }

    /**
     * Adds BiExecutable.second() as the merge function for the bookmark.
     */
    public E bookmark(Function<I, String> flowNameF, String name) {
        return bookmark(flowNameF, name, BiExecutable.second());
    }

    public abstract E bookmark(Function<I, String> flowNameF, String name, BiExecutable<I, O, O> mergeF);

    public abstract E recover(BiExecutable<I, Exception, O> recovery);

    public abstract E recover(String name, BiExecutable<I, Exception, O> recovery);

    public abstract E recoverWhen(Condition<Exception> condition, BiExecutable<I, Exception, O> recovery);

    public abstract E recoverWhen(String name, Condition<Exception> condition, BiExecutable<I, Exception, O> recovery);

    public abstract E recoverOn(String name, Class<? extends Exception> clazz, BiExecutable<I, Exception, O> recovery);

    /**
     * Passes a null name and leaves its handling to the named overload; onSuccessOrError and
     * mapError below do the same.
     */
    public E onError(BiConsumer<I, Exception> handler) {
        return onError(null, handler);
    }

    public abstract E onError(String name, BiConsumer<I, Exception> handler);

    public E onSuccessOrError(BiConsumer<I, Either<Exception, O>> handler) {
        return onSuccessOrError(null, handler);
    }

    public abstract E onSuccessOrError(String name, BiConsumer<I, Either<Exception, O>> handler);

    public E mapError(BiFunction<I, Exception, Exception> mapper) {
        return mapError(null, mapper);
    }

    public abstract E mapError(String name, BiFunction<I, Exception, Exception> mapper);

    /**
     * Receiver overloads adapt the receiver with yield() and lift it into a step. Overloads
     * without an executor pass null for it.
     */
    public E async(Receiver<O> consumer) {
        return async(Consumer.noOp(), Step.lift(consumer.yield()), BiConsumer.noOp(), BiConsumer.noOp(), null);
    }

    /**
     * In the wrapping lambda, i is the value given to the side step and o is its result, which
     * this single-argument postHook never receives.
     */
    public E async(Consumer<O> preHook, Receiver<O> consumer, Consumer<O> postHook) {
        return async(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), BiConsumer.noOp(), null);
    }

    public E async(Consumer<O> preHook, Receiver<O> consumer, Consumer<O> postHook, BiConsumer<O, Exception> errNotifier) {
        return async(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), errNotifier, null);
    }

    public E async(Receiver<O> consumer, ExecutorService es) {
        return async(Consumer.noOp(), Step.lift(consumer.yield()), BiConsumer.noOp(), BiConsumer.noOp(), es);
    }

    public E async(Consumer<O> preHook, Receiver<O> consumer, Consumer<O> postHook, ExecutorService es) {
        return async(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), BiConsumer.noOp(), es);
    }

    public E async(Consumer<O> preHook, Receiver<O> consumer, Consumer<O> postHook, BiConsumer<O, Exception> errNotifier, ExecutorService es) {
        return async(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), errNotifier, es);
    }

    /**
     * Executable overloads lift e into a step, so the post-hook is typed BiConsumer<O, R> and can
     * take the step's result R.
     */
    public <R> E async(Executable<O, R> e) {
        return async(Consumer.noOp(), Step.lift(e), BiConsumer.noOp(), BiConsumer.noOp(), null);
    }

    public <R> E async(Consumer<O> preHook, Executable<O, R> e, BiConsumer<O, R> postHook) {
        return async(preHook, Step.lift(e), postHook, BiConsumer.noOp(), null);
    }

    public <R> E async(Consumer<O> preHook, Executable<O, R> e, BiConsumer<O, R> postHook, BiConsumer<O, Exception> errNotifier) {
        return async(preHook, Step.lift(e), postHook, errNotifier, null);
    }

    public <R> E async(Executable<O, R> e, ExecutorService es) {
        return async(Consumer.noOp(), Step.lift(e), BiConsumer.noOp(), BiConsumer.noOp(), es);
    }

    public <R> E async(Consumer<O> preHook, Executable<O, R> e, BiConsumer<O, R> postHook, ExecutorService es) {
        return async(preHook, Step.lift(e), postHook, BiConsumer.noOp(), es);
    }

    public <R> E async(Consumer<O> preHook, Executable<O, R> e, BiConsumer<O, R> postHook, BiConsumer<O, Exception> errNotifier, ExecutorService es) {
        return async(preHook, Step.lift(e), postHook, errNotifier, es);
    }

    /**
     * Step overloads take an already built step and only fill in no-op hooks, a no-op error
     * notifier and a null executor where these are omitted.
     */
    public <R> E async(AbstractStep<O, R> step) {
        return async(Consumer.noOp(), step, BiConsumer.noOp(), BiConsumer.noOp(), null);
    }

    public <R> E async(Consumer<O> preHook, AbstractStep<O, R> step, BiConsumer<O, R> postHook) {
        return async(preHook, step, postHook, BiConsumer.noOp(), null);
    }

    public <R> E async(Consumer<O> preHook, AbstractStep<O, R> step, BiConsumer<O, R> postHook, BiConsumer<O, Exception> errNotifier) {
        return async(preHook, step, postHook, errNotifier, null);
    }

    public <R> E async(AbstractStep<O, R> step, ExecutorService es) {
        return async(Consumer.noOp(), step, BiConsumer.noOp(), BiConsumer.noOp(), es);
    }

    public <R> E async(Consumer<O> preHook, AbstractStep<O, R> step, BiConsumer<O, R> postHook, ExecutorService es) {
        return async(preHook, step, postHook, BiConsumer.noOp(), es);
    }

    /**
     * The side step's result type R does not appear in E, so the flow's own output type stays O
     * after any async call.
     */
    public abstract <R> E async(Consumer<O> preHook, AbstractStep<O, R> step, BiConsumer<O, R> postHook, BiConsumer<O, Exception> errNotifier, ExecutorService es);
}
