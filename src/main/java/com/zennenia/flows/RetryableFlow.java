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

/**
 * A Flow, similar to {@link Flow}, with the feature of retrying for each step upon failure.<br>
 *
 * Refer to {@link Flow} for documentation.<br>
 *
 * @param <I>
 *         Input to the first executable step in the flow
 * @param <O>
 *         Output from the last executable step in the flow
 */
public final class RetryableFlow<I, O> extends AbstractFlow<I, O, RetryableFlow<I, O>> {

   /**
    * Root of the whole chain built so far. Every builder method returns a new instance and never
    * changes this one.
    */
   private final AbstractStep<I, O> step;
   /**
    * Shared by every instance derived from this flow. newInstance passes it on, so each step
    * appended through join gets the same retry settings.
    */
   private final RetryContext retryContext;

   RetryableFlow(AbstractStep<I, O> step, RetryContext retryContext) {
      // The flow name is taken from the root step.
      super(name(step));
      this.step = step;
      this.retryContext = retryContext;
   }

   /**
    * Starts new Flow by applying the given {@code input} to the flow
    *
    * @param input
    *         the input to the flow
    * @return new Flow with Input as {@code Void}
    */
   public final RetryableFlow<Void, O> withInput(I input) {
      // The constant step is put in front of the chain through connectorStep, not join, so it does
      // not get the retry context. Only steps added after the current chain are wrapped.
      return new RetryableFlow<>(connectorStep(name, simpleStep(ignored -> input), step), retryContext);
   }

   /**
    * Compose the given function which accepts an argument of Type {@code A}
    * and produces a value of Type {@code I} which either gets applied as
    * an input to the first executable step in the composition, or chained to an executable step in an existing composition.
    *
    * @param f
    *         a Function to transform the input to an output which can be an input to the first executable step of the composition.
    * @param <A>
    *         the input to the {@code Flow}
    * @return new {@code RetryableFlow} by appending composition step.
    */
   public final <A> RetryableFlow<A, O> compose(Function<A, I> f) {
      // Like withInput, the composed function is connected ahead of the chain and not wrapped for
      // retry.
      return new RetryableFlow<>(connectorStep(name, simpleStep(f), step), retryContext);
   }

   /**
    * Goes through join, so the mapping function is retried on failure like any other appended
    * step.
    */
   public final <A> RetryableFlow<I, A> map(Function<O, A> f) {
      return join(simpleStep(f));
   }

   @Override
   public final RetryableFlow<I, O> pauseFor(long duration, TimeUnit unit) {
      return join(StepFactory.pauseStep(duration, unit));
   }

   @Override
   public final RetryableFlow<I, O> pauseWhile(Condition<O> condition) {
      // Defaults to polling every 1000 ms, with -1 as the max wait, the same values
      // pauseUntil(condition) uses.
      return pauseWhile(condition, TimeUnit.SECONDS.toMillis(1L), -1);
   }

   @Override
   public final RetryableFlow<I, O> pauseWhile(Condition<O> condition, long intervalInMillis, int maxWaitTimeInSeconds) {
      return join(pauseStep(condition, intervalInMillis, maxWaitTimeInSeconds));
   }

   @Override
   public final RetryableFlow<I, O> pauseUntil(Condition<O> condition) {
      // pauseUntil is pauseWhile with the condition negated: it keeps pausing while the condition
      // is false.
      return pauseWhile(condition.negate(), TimeUnit.SECONDS.toMillis(1L), -1);
   }

   @Override
   public final RetryableFlow<I, O> pauseUntil(Condition<O> condition, long intervalInMillis, int maxWaitTimeInSeconds) {
      return join(pauseStep(condition.negate(), intervalInMillis, maxWaitTimeInSeconds));
   }

   @Override
   public final RetryableFlow<I, O> record(Receiver<O> f) {
      return join(Step.lift("record", f.yield()));
   }

   @Override
   public final RetryableFlow<I, O> record(String name, Receiver<O> f) {
      // The name is passed both to the connector and to the lifted step.
      return join(name, Step.lift(name, f.yield()));
   }

   @Override
   public final RetryableFlow<I, O> recordIf(Condition<O> condition, Receiver<O> f) {
      // Built through When, so the record step is appended with executeIf and then retried through
      // join.
      return when(condition).then(Step.lift("conditional-record", f.yield()));
   }

   @Override
   public final RetryableFlow<I, O> recordIf(String name, Condition<O> condition, Receiver<O> f) {
      return when(condition).then(Step.lift(name, f.yield()));
   }

   /**
    * Introduces a new step with the provider logic as a default step name.
    *
    * @param provider
    *         a Provider for the next Step that gets executed
    * @param <V>
    *         type of output
    * @return new Flow by appending provided step
    */
   public final <V> RetryableFlow<I, V> shift(Provider<V> provider) {
      return join(Step.lift(provider));
   }

   /**
    * Introduces a new step with the given step name and provider logic.
    *
    * @param provider
    *         a Provider for the next Step that gets executed
    * @param <V>
    *         type of output
    * @return new Flow by appending provided step
    */
   public final <V> RetryableFlow<I, V> shift(String name, Provider<V> provider) {
      return join(Step.lift(name, provider));
   }

   /**
    * When the given {@code Condition} is satisfied {@code satisfyBranch} gets executed
    * as the next step to the current flow.
    *
    * @param condition
    *         Condition to determine
    * @return A temporary conditional Builder
    */
   public When when(Condition<O> condition) {
      return new When(condition);
   }

   @Override
   public final RetryableFlow<I, O> breakIf(Condition<O> condition, Exception error) {
      return join(StepFactory.breakIf(condition, error));
   }

   @Override
   public final RetryableFlow<I, O> breakIf(String name, Condition<O> condition, Exception error) {
      return join(StepFactory.breakIf(name, condition, error));
   }

   @Override
   public final <X extends Exception> RetryableFlow<I, O> breakIf(Condition<O> condition, Function<O, X> errorF) {
      return join(StepFactory.breakIf(condition, errorF));
   }

   @Override
   public final <X extends Exception> RetryableFlow<I, O> breakIf(String name, Condition<O> condition,
                                                                  Function<O, X> errorF) {
      return join(StepFactory.breakIf(name, condition, errorF));
   }

   @Override
   public final RetryableFlow<I, O> continueIf(Condition<O> condition, String errorMessage) {
      return join(StepFactory.continueIf(condition, errorMessage));
   }

   @Override
   public final RetryableFlow<I, O> continueIf(String name, Condition<O> condition, String errorMessage) {
      return join(StepFactory.continueIf(name, condition, errorMessage));
   }

   @Override
   public final RetryableFlow<I, O> continueIf(Condition<O> condition, Function<O, String> errorF) {
      return join(StepFactory.continueIf(condition, errorF));
   }

   @Override
   public final RetryableFlow<I, O> continueIf(String name, Condition<O> condition, Function<O, String> errorF) {
      return join(StepFactory.continueIf(name, condition, errorF));
   }

   @Override
   public final RetryableFlow<I, O> bookmark(Function<I, String> flowNameF, String name,
                                             BiExecutable<I, O, O> mergeF) {
      // Wraps the whole current chain instead of appending through join, so the bookmark step
      // itself is not given the retry context.
      return newInstance(bookmarkStep(flowNameF, name, mergeF, step));
   }

   @Override
   public final RetryableFlow<I, O> recover(BiExecutable<I, Exception, O> recovery) {
      // The recovery covers the whole chain built so far, since unsafeStep wraps the root step. It
      // is attached with newInstance, not join, so the recovery is not wrapped for retry. Only
      // steps added later are. A null name is passed when none is given.
      return newInstance(StepFactory.unsafeStep(step).recover(null, Condition.always(), recovery));
   }

   @Override
   public final RetryableFlow<I, O> recover(String name, BiExecutable<I, Exception, O> recovery) {
      return newInstance(StepFactory.unsafeStep(step).recover(name, Condition.always(), recovery));
   }

   @Override
   public final RetryableFlow<I, O> recoverWhen(Condition<Exception> condition, BiExecutable<I, Exception, O> recovery) {
      return newInstance(StepFactory.unsafeStep(step).recover(null, condition, recovery));
   }

   @Override
   public final RetryableFlow<I, O> recoverWhen(String name, Condition<Exception> condition,
                                                BiExecutable<I, Exception, O> recovery) {
      return newInstance(StepFactory.unsafeStep(step).recover(name, condition, recovery));
   }

   public final RetryableFlow<I, O> recoverOn(Class<? extends Exception> clazz,
                                              BiExecutable<I, Exception, O> recovery) {
      // Matches clazz and any of its subclasses, because isAssignableFrom checks the runtime type
      // of the thrown exception.
      return newInstance(StepFactory.unsafeStep(step)
                                   .recover(null, e -> clazz.isAssignableFrom(e.getClass()), recovery));
   }

   @Override
   public final RetryableFlow<I, O> recoverOn(String name, Class<? extends Exception> clazz,
                                              BiExecutable<I, Exception, O> recovery) {
      return newInstance(StepFactory.unsafeStep(step)
                                   .recover(name, e -> clazz.isAssignableFrom(e.getClass()), recovery));
   }

   @Override
   public final RetryableFlow<I, O> onError(String name, BiConsumer<I, Exception> handler) {
      // Like recover, the handler wraps the whole chain and is not itself wrapped for retry.
      return newInstance(StepFactory.unsafeStep(step).onError(name, handler));
   }

   @Override
   public final RetryableFlow<I, O> onSuccessOrError(String name, BiConsumer<I, Either<Exception, O>> handler) {
      return newInstance(StepFactory.unsafeStep(step).onSuccessOrError(name, handler));
   }


   @Override
   public RetryableFlow<I, O> mapError(String name, BiFunction<I, Exception, Exception> mapper) {
      return newInstance(StepFactory.unsafeStep(step).mapError(name, mapper));
   }

   @Override
   public final <R> RetryableFlow<I, O> async(Consumer<O> preHook, AbstractStep<O, R> step, BiConsumer<O, R> postHook,
                                              BiConsumer<O, Exception> errNotifier, ExecutorService es) {
      // The async step as a whole is appended through join, so it is wrapped with the retry
      // context.
      return join(StepFactory.asyncStep(preHook, step, postHook, errNotifier, es));
   }

   /**
    * Subscribes the given {@code executable} as the next returned step in the flow.
    *
    * @param executable
    *         next step in the flow
    * @param <V>
    *         type of output from the given executable step
    * @return A new Flow having this executable step as the last step in execution
    */
   public final <V> RetryableFlow<I, V> then(Executable<? super O, V> executable) {
      return join(Step.lift(executable));
   }

   /**
    * Subscribes the given {@code executable} as the next returned step in the flow.
    *
    * @param executable
    *         next step in the flow
    * @param <V>
    *         type of output from the given executable step
    * @return A new Flow having this executable step as the last step in execution
    */
   public final <V> RetryableFlow<I, V> then(String name, Executable<? super O, V> executable) {
      return join(Step.lift(name, executable));
   }

   /**
    * Flattens a step returned from a flow
    *
    * @param executable
    *         The step to be flattened into a flow
    * @param <V>
    *         type of output from the given executable step
    * @return New Flow having this executable step as the last step in execution
    */
   public final <V> RetryableFlow<I, V> flatten(Executable<? super O, AbstractStep<? super O, V>> executable) {
      return join(Step.flatten(executable));
   }

   /**
    * Flattens a step returned from a flow
    *
    * @param executable
    *         The step to be flattened into a flow
    * @param <V>
    *         type of output from the given executable step
    * @return New Flow having this executable step as the last step in execution
    */
   public final <V> RetryableFlow<I, V> flatten(String name, Executable<? super O, AbstractStep<? super O,
         V>> executable) {
      return join(Step.flatten(name, executable));
   }

   /**
    * Appends with a null connector name.
    */
   public final <V> RetryableFlow<I, V> join(AbstractStep<? super O, V> next) {
      return join(null, next);
   }

   /**
    * Every step appended to this flow passes through here, so this is where retry gets applied. A
    * step that isMergeable takes the retry context directly through withRetry. Any other step is
    * wrapped by StepFactory.retryableStep. Wrapping happens before connecting, so each step is
    * retried on its own, not the whole chain.
    */
   public final <V> RetryableFlow<I, V> join(String name, AbstractStep<? super O, V> next) {
      AbstractStep<? super O, V> retryableNext;
      if (isMergeable(next)) {
         retryableNext = next.withRetry(retryContext);
      } else {
         retryableNext = StepFactory.retryableStep(next, retryContext);
      }
      return newInstance(connectorStep(name, step, retryableNext));
   }

   /**
    * Hands the same root step to a plain Flow. Steps already appended keep their retry wrapping.
    * Steps added afterwards are appended by Flow, not by this class, so they do not pass through
    * this join.
    */
   public final Flow<I, O> endRetryableScope() {
      return new Flow<>(step);
   }

   @Override
   protected final ExecutionResult<O> execute(ExecutionContext ctx, I input) {
      // Runs the whole connected chain from the root step with the given input and context.
      return execute(step, input, ctx);
   }

   /**
    * Keeps the current retryContext. Every builder method that wraps or replaces the root step
    * goes through here.
    */
   protected final <V> RetryableFlow<I, V> newInstance(AbstractStep<I, V> step) {
      return new RetryableFlow<>(step, retryContext);
   }

   /**
    * Inner (non-static) class, so then() appends to the enclosing flow through its join, and the
    * conditional step is retried. The branch must map O to O, so the flow's output type is
    * unchanged whether or not the condition holds.
    */
   public class When {
      private final Condition<O> condition;

      public When(Condition<O> condition) {
         this.condition = condition;
      }

      /**
       * When the given {@code Condition} is satisfied {@code satisfyBranch} gets executed
       * as the next step to the current flow.
       *
       * @param satisfyBranch
       *         branch to be executed in case of Condition satisfaction
       * @return New Flow having this executable step as the last step in execution
       */
      public final RetryableFlow<I, O> then(Executable<O, O> satisfyBranch) {
         // Lifts the executable into a step and delegates to then(AbstractStep).
         return then(Step.lift(satisfyBranch));
      }

      /**
       * When the given {@code Condition} is satisfied {@code satisfyBranch} gets executed
       * as the next step to the current flow.
       *
       * @param satisfyBranch
       *         branch to be executed in case of Condition satisfaction
       * @return New Flow having this executable step as the last step in execution
       */
      public final RetryableFlow<I, O> then(String name, Executable<O, O> satisfyBranch) {
         return then(name, Step.lift(satisfyBranch));
      }

      /**
       * When the given {@code Condition} is satisfied {@code satisfyBranch} gets executed
       * as the next step to the current flow.
       *
       * @param satisfyBranch
       *         step to be executed in case of Condition satisfaction
       * @return New Flow having this executable step as the last step in execution
       */
      public final RetryableFlow<I, O> then(AbstractStep<O, O> satisfyBranch) {
         // The condition is checked on the current output at run time. When it is false, executeIf
         // is expected to pass the value through, since the types are O to O.
         return join(StepFactory.executeIf(condition, satisfyBranch));
      }

      /**
       * When the given {@code Condition} is satisfied {@code satisfyBranch} gets executed
       * as the next step to the current flow.
       *
       * @param satisfyBranch
       *         step to be executed in case of Condition satisfaction
       * @return New Flow having this executable step as the last step in execution
       */
      public final RetryableFlow<I, O> then(String name, AbstractStep<O, O> satisfyBranch) {
         return join(StepFactory.executeIf(name, condition, satisfyBranch));
      }
   }
}
