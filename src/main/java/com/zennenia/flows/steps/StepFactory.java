/*
 * Static entry points that assemble step objects from lambdas, hooks and executors, returning
 * either a finished step or a builder for further configuration. Most overloads fill in defaults
 * and delegate to one fuller overload of the same name. As a result, each family ends in a single
 * constructor call: asyncStep in AsyncStep, breakIf and continueIf in GuardStep, and executeIf in
 * BranchStep. Plain Executable or Receiver arguments are first wrapped with Step.lift so they can
 * be handled as AbstractStep. Where no ExecutorService is given, the asyncStep and
 * completableAsyncStep families pass null and leave the choice of executor to the object they
 * create.
 */
package com.zennenia.flows.steps;

import com.zennenia.di.core.TypeClass;
import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.exceptions.FlowBreakException;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.executable.Receiver;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * After the initial flow creation, all following step definitions should be done via this utility
 * It provides static utility methods to assist in step creation
 */
public final class StepFactory {

    /* Arity 1 Steps */

    public static <T> AbstractStep<T, T> pauseStep(long duration, TimeUnit units) {
        // Fixed-duration pause. The condition-driven PauseStep is built through StepsModule with a
        // different constructor.
        return new PauseStep<>(duration, units);
    }

    public static <T> Step<T, T> asyncStep(Receiver<T> consumer) {
        // The Receiver overloads lift consumer.yield() into a step from T to T. The pre-hook,
        // post-hook and error-notifier slots get the noOp placeholders, and the executor is null.
        return asyncStep(Consumer.noOp(), Step.lift(consumer.yield()), BiConsumer.noOp(), BiConsumer.noOp(), null);
    }

    public static <T> Step<T, T> asyncStep(Consumer<T> preHook, Receiver<T> consumer, Consumer<T> postHook) {
        // A Receiver's post-hook only needs the input, so it is adapted to the two-argument form
        // by discarding the step output o.
        return asyncStep(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), BiConsumer.noOp(), null);
    }

    public static <T> Step<T, T> asyncStep(Consumer<T> preHook, Receiver<T> consumer, Consumer<T> postHook,
                                           BiConsumer<T, Exception> errNotifier) {
        return asyncStep(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), errNotifier, null);
    }

    public static <T> Step<T, T> asyncStep(Receiver<T> consumer, ExecutorService es) {
        return asyncStep(Consumer.noOp(), Step.lift(consumer.yield()), BiConsumer.noOp(), BiConsumer.noOp(), es);
    }

    public static <T> Step<T, T> asyncStep(Consumer<T> preHook, Receiver<T> consumer, Consumer<T> postHook,
                                           ExecutorService es) {
        return asyncStep(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), BiConsumer.noOp(), es);
    }

    public static <T> Step<T, T> asyncStep(Consumer<T> preHook, Receiver<T> consumer,
                                           Consumer<T> postHook, BiConsumer<T, Exception> errNotifier,
                                           ExecutorService es) {
        return asyncStep(preHook, Step.lift(consumer.yield()), (i, o) -> postHook.consume(i), errNotifier, es);
    }

    /**
     * The step's own output R reaches only the post-hook. The returned step is still typed T to T,
     * as every asyncStep overload declares.
     */
    public static <T, R> Step<T, T> asyncStep(Executable<T, R> e) {
        return asyncStep(Consumer.noOp(), Step.lift(e), BiConsumer.noOp(), BiConsumer.noOp(), null);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, Executable<T, R> e,
                                              BiConsumer<T, R> postHook) {
        return asyncStep(preHook, Step.lift(e), postHook, BiConsumer.noOp(), null);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, Executable<T, R> e,
                                              BiConsumer<T, R> postHook, BiConsumer<T, Exception> errNotifier) {
        return asyncStep(preHook, Step.lift(e), postHook, errNotifier, null);
    }

    public static <T, R> Step<T, T> asyncStep(Executable<T, R> e, ExecutorService es) {
        return asyncStep(Consumer.noOp(), Step.lift(e), BiConsumer.noOp(), BiConsumer.noOp(), es);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, Executable<T, R> e,
                                              BiConsumer<T, R> postHook, ExecutorService es) {
        return asyncStep(preHook, Step.lift(e), postHook, BiConsumer.noOp(), es);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, Executable<T, R> e,
                                              BiConsumer<T, R> postHook, BiConsumer<T, Exception> errNotifier,
                                              ExecutorService es) {
        return asyncStep(preHook, Step.lift(e), postHook, errNotifier, es);
    }

    public static <T, R> Step<T, T> asyncStep(AbstractStep<T, T> step) {
        return asyncStep(Consumer.noOp(), step, BiConsumer.noOp(), BiConsumer.noOp(), null);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, AbstractStep<T, R> step,
                                              BiConsumer<T, R> postHook) {
        return asyncStep(preHook, step, postHook, BiConsumer.noOp(), null);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, AbstractStep<T, R> step,
                                              BiConsumer<T, R> postHook, BiConsumer<T, Exception> errNotifier) {
        return asyncStep(preHook, step, postHook, errNotifier, null);
    }

    public static <T, R> Step<T, T> asyncStep(AbstractStep<T, R> step, ExecutorService es) {
        return asyncStep(Consumer.noOp(), step, BiConsumer.noOp(), BiConsumer.noOp(), es);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, AbstractStep<T, R> step,
                                              BiConsumer<T, R> postHook, ExecutorService es) {
        return asyncStep(preHook, step, postHook, BiConsumer.noOp(), es);
    }

    public static <T, R> Step<T, T> asyncStep(Consumer<T> preHook, AbstractStep<T, R> step,
                                              BiConsumer<T, R> postHook, BiConsumer<T, Exception> errNotifier,
                                              ExecutorService es) {
        // Every asyncStep overload ends here, and es may be null when the caller gave no executor.
        return new AsyncStep<>(preHook, step, postHook, errNotifier, es);
    }

    public static <T, R> AsyncStepBuilder<T, R> completableAsyncStep(Executable<T, R> executable) {
        // Returns an AsyncStepBuilder rather than a finished step, so configuration continues on
        // the builder. The Executable forms lift first, and the executor defaults to null.
        return completableAsyncStep(Step.lift(executable), null);
    }

    public static <T, R> AsyncStepBuilder<T, R> completableAsyncStep(Executable<T, R> executable, ExecutorService es) {
        return completableAsyncStep(Step.lift(executable), es);
    }

    public static <T, R> AsyncStepBuilder<T, R> completableAsyncStep(AbstractStep<T, R> step) {
        return completableAsyncStep(step, null);
    }

    public static <T, R> AsyncStepBuilder<T, R> completableAsyncStep(AbstractStep<T, R> step, ExecutorService es) {
        return new AsyncStepBuilder<>(step, es);
    }

    public static <I, T> AsyncCompletable<I, T, T> obtainCompletable(String key, Class<T> type)
            throws ClassNotFoundException {
        // The anonymous TypeClass subclass keeps the full generic type Future<ExecutionResult<T>>
        // at runtime, but only its raw type is passed to AsyncCompletable along with key.
        TypeClass<Future<ExecutionResult<T>>> cType = new TypeClass<Future<ExecutionResult<T>>>() {};
        // BiExecutable.second() is passed as the accumulator, whereas accumulateCompletable takes
        // one from the caller.
        return new AsyncCompletable<>(key, cType.getRawType(), BiExecutable.second());
    }

    @SuppressWarnings("unchecked")
    public static <I, T, R> AsyncCompletable<I, T, R> accumulateCompletable(String key, Class<T> type,
                                                                            BiExecutable<I, T, R> accumulator)
            throws ClassNotFoundException {
        TypeClass<Future<ExecutionResult<T>>> cType = new TypeClass<Future<ExecutionResult<T>>>() {};
        return new AsyncCompletable<>(key, cType.getRawType(), accumulator);
    }

    public static <T> Step<T, T> breakIf(Condition<T> condition, Exception error) {
        // The fixed exception is wrapped in a function that ignores its input, so the same
        // exception instance is supplied for every input. The name is null here.
        return breakIf(null, condition, (x) -> error);
    }

    public static <T> Step<T, T> breakIf(String name, Condition<T> condition, Exception error) {
        return breakIf(name, condition, (x) -> error);
    }

    public static <T, X extends Exception> Step<T, T> breakIf(Condition<T> condition, Function<T, X> errorF) {
        return breakIf(null, condition, errorF);
    }

    public static <T, X extends Exception> Step<T, T> breakIf(String name, Condition<T> condition,
                                                              Function<T, X> errorF) {
        // GuardStep receives the negated condition, so breakIf(c) and continueIf(c) build guards
        // from opposite conditions. For example, if c is x > 10, breakIf guards on x <= 10 while
        // continueIf guards on x > 10.
        return new GuardStep<>(name, condition.negate(), errorF);
    }

    public static <T> Step<T, T> continueIf(Condition<T> condition, String errorMessage) {
        // The constant message is wrapped in a function that ignores its input; the name is null.
        return continueIf(null, condition, (x) -> errorMessage);
    }

    public static <T> Step<T, T> continueIf(String name, Condition<T> condition, String errorMessage) {
        return continueIf(name, condition, (x) -> errorMessage);
    }

    public static <T> Step<T, T> continueIf(Condition<T> condition, Function<T, String> errorF) {
        return continueIf(null, condition, errorF);
    }

    public static <T> Step<T, T> continueIf(String name, Condition<T> condition, Function<T, String> errorF) {
        // Unlike breakIf, the caller does not pick the error type here: each message from errorF
        // becomes a FlowBreakException through its String constructor.
        return new GuardStep<>(name, condition, errorF.andThen(FlowBreakException::new));
    }

    public static <T> Step<T, T> executeIf(Condition<T> condition, Executable<T, T> satisfyStep) {
        // This unnamed form lifts without a name and delegates with a null name. The named form
        // also passes its name to Step.lift.
        return executeIf(condition, Step.lift(satisfyStep));
    }

    public static <T> Step<T, T> executeIf(String name, Condition<T> condition, Executable<T, T> satisfyStep) {
        return executeIf(name, condition, Step.lift(name, satisfyStep));
    }

    public static <T> Step<T, T> executeIf(Condition<T> condition, AbstractStep<T, T> satisfyStep) {
        return executeIf(null, condition, satisfyStep);
    }

    public static <T> Step<T, T> executeIf(String name, Condition<T> condition, AbstractStep<T, T> satisfyStep) {
        // The satisfy step must map T to T, so the resulting BranchStep keeps equal input and
        // output types.
        return new BranchStep<>(name, condition, satisfyStep);
    }

    public static ConditionalStepBuilder newConditionalStep(String name) {
        return new ConditionalStepBuilder(name);
    }

    public static ComparableStepBuilder newComparableStep(String name) {
        return new ComparableStepBuilder(name);
    }


    /* Arity 1 Plugin Steps */

    public static <T, R> RetryableStep<T, R> retryableStep(Executable<T, R> executable, RetryContext retryContext) {
        return retryableStep(Step.lift(executable), retryContext);
    }

    public static <T, R> RetryableStep<T, R> retryableStep(AbstractStep<T, R> step, RetryContext retryContext) {
        // Fails fast with a NullPointerException at build time if retryContext is null. The step
        // itself is not checked here.
        Objects.requireNonNull(retryContext);
        return new RetryableStep<>(step, retryContext);
    }

    public static <T, R> UnsafeStepBuilder<T, R> unsafeStep(Executable<T, R> executable) {
        // Without an explicit name, the lifted step is named "unsafe".
        return unsafeStep(Step.lift("unsafe", executable));
    }

    public static <T, R> UnsafeStepBuilder<T, R> unsafeStep(String name, Executable<T, R> executable) {
        return unsafeStep(Step.lift(name, executable));
    }

    public static <T, R> UnsafeStepBuilder<T, R> unsafeStep(AbstractStep<T, R> step) {
        return new UnsafeStepBuilder<>(step);
    }


    /* Arity 1 Step Plugins */

    public static RepeatableStepBuilder repeatableStep(String name) {
        return new RepeatableStepBuilder(name);
    }


    /* Arity N Steps */

    @SuppressWarnings("WeakerAccess")
    public static SerialStepBuilder newSerialStep(String name) {
        return new SerialStepBuilder(name);
    }

    public static ParallelStepBuilder newParallelStep(String name) {
        // Defaults the thread count to the number of processors the JVM reports.
        return newParallelStep(name, Runtime.getRuntime().availableProcessors());
    }

    public static ParallelStepBuilder newParallelStep(String name, int threads) {
        // ThreadPoolFactory.create defers Executors.newFixedThreadPool until a ThreadPool is
        // requested. A non-positive thread count, such as 0, therefore raises
        // IllegalArgumentException at that later point, not here.
        return new ParallelStepBuilder(name, ThreadPoolFactory.create(threads));
    }

    public static ParallelStepBuilder newParallelStep(String name, ExecutorService es) {
        // A caller-supplied executor is marked as not self-created, so ThreadPool.dispose never
        // shuts it down.
        return new ParallelStepBuilder(name, ThreadPoolFactory.provided(es));
    }


    /* Arity N Step Plugins */

    public static IteratorStepBuilder newIteratorStep(String name) {
        return new IteratorStepBuilder(name);
    }

    public static Spliterator.SpliteratorBuilder newSpliteratorStep(String name) {
        return new Spliterator.SpliteratorBuilder(name);
    }
}
