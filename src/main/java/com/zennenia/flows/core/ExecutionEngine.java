package com.zennenia.flows.core;

import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.Consumer;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * This class acts as a start / entry point for the execution of the SJF flows.<br/>
 * In defining multiple engines, the different properties of the engines like specific logging and
 * interception functions to be registered with each of the engines.
 *
 * <p>Once instantiated, the engines will have a very clean look on the nature of that tag of flows that
 * is executed, separating out the fluffs of the engine specific properties / behaviours from the actual
 * flow design.
 * </p>
 *
 */
public final class ExecutionEngine {

    private final Consumer<String> logger;
    private final List<BiConsumer<String, Input>> preHooks;
    private final List<Consumer<StepFrame>> postHooks;

    private ExecutionEngine(Consumer<String> logger, List<BiConsumer<String, Input>> preHooks,
                            List<Consumer<StepFrame>> postHooks) {
        // With no logger set, messages go to System.out.
        this.logger = Optional.ofNullable(logger).orElse(System.out::println);
        // The hook lists are the builder's own lists, not copies. Hooks added to the builder after
        // getEngine still reach this engine and every other engine built from that builder.
        this.preHooks = preHooks;
        this.postHooks = postHooks;
    }

    /**
     * Start building the engine properties to be set
     */
    public static ExecutionEngineBuilder custom() {
        return new ExecutionEngineBuilder();
    }

    /**
     * Start building default engine, without setting any custom properties
     */
    public static ExecutionEngine defaultEngine() {
        // The default engine logs to System.out and has no pre-hooks or post-hooks.
        return custom().getEngine();
    }

    /**
     * Starts the execution process defined by the steps
     *
     * @param step the step representing the flow to be executed
     * @param input the input to be passed to the step
     * @param <I> the input type of the step
     * @param <O> the output type of the step
     * @return the final execution result in the provided type
     */
    public final <I, O> ExecutionResult<O> execute(AbstractStep<I, O> step, I input) {
        // Every call builds a new context, so each execution gets a fresh execution id, a random
        // idempotent id and no bookmark store.
        return step.execute(new ExecutionContext(this.logger, this.preHooks, this.postHooks), input);
    }

    public final <I, O> ExecutionResult<O> execute(BookmarkStore bookmarkStore, AbstractStep<I, O> step, I input) {
        return step.execute(new ExecutionContext(this.logger, this.preHooks, this.postHooks, bookmarkStore), input);
    }

    /**
     * A null or blank idempotentId is replaced by a random one, as if no id had been given.
     */
    public final <I, O> ExecutionResult<O> execute(AbstractStep<I, O> step, I input, String idempotentId) {
        return step.execute(new ExecutionContext(idempotentId, this.logger, this.preHooks, this.postHooks), input);
    }

    public final <I, O> ExecutionResult<O> execute(BookmarkStore bookmarkStore, AbstractStep<I, O> step, I input,
                                                   String idempotentId) {
        return step.execute(new ExecutionContext(idempotentId, this.logger, this.preHooks, this.postHooks,
                                                 bookmarkStore), input);
    }

    /**
     * Execution engine builder class for setting specific engine related properties.<br/>
     * Logging related properties for the execution engine that can be set in this build property include:
     * <ul>
     *     <li>Default logger to be used for logging</li>
     * </ul>
     *
     * <p>Hooks that can be registered with the execution engine for the interception of the flow definition
     * and its executions includes:
     * <li>
     *      <li>Pre-Hooks: to intercept the flow definition before its execution with the available input parameters</li>
     *      <li>Post-Hooks: to intercept the completed and successful execution trace of a step</li>
     * </li>
     * </p>
     */
    public static final class ExecutionEngineBuilder {

        private Consumer<String> logger;
        /**
         * Linked lists keep registration order, and the hooks run in that order.
         */
        private final List<BiConsumer<String, Input>> preHooks = new LinkedList<>();
        private final List<Consumer<StepFrame>> postHooks = new LinkedList<>();

        public final ExecutionEngineBuilder withLogger(Consumer<String> logger) {
            this.logger = logger;
            return this;
        }

        /**
         * The function to be registered as pre-hook which will be invoked just before the flow definition is executed
         * with the complete information of the flow, step or frame being executed along with its input details.
         *
         * @param preHook function to intercept the flow execution before the actual execution takes place.
         */
        public final ExecutionEngineBuilder addPreHooks(BiConsumer<String, Input> preHook) {
            this.preHooks.add(preHook);
            return this;
        }

        /**
         * The function to be registered as post-hook which will be invoked with the step frame
         * of the flow, step or frame that was executed.<br/>
         * All the post-hooks will receive the same argument object.
         *
         * @param postHook function to intercept the flow execution after the actual execution
         *                 with the step frame which was executed as argument
         */
        public final ExecutionEngineBuilder addPostHooks(Consumer<StepFrame> postHook) {
            this.postHooks.add(postHook);
            return this;
        }

        /**
         * Creates and returns the execution engine with the provided properties.
         *
         * @return the specific execution engine with the provided properties
         */
        public final ExecutionEngine getEngine() {
            // The engine takes these lists by reference, see the constructor.
            return new ExecutionEngine(logger, preHooks, postHooks);
        }
    }
}
