/*
 * Base for steps that hold a list of parts and run them on the same input, leaving how they run to
 * subclasses through executeSteps. add appends parts and returns the subclass instance for
 * chaining, and executeStep always wraps the list of per-part results in a success, so a part's
 * failure shows only in its own entry.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

abstract class ForkStep<I,O,T> extends MergeableStep<I,O>{
	int counter;
	private final List<AbstractStep<I,O>> steps;

	ForkStep(final String name) {
		this(name, 1, new LinkedList<>());
	}

	ForkStep(final String name, final int counter, final List<AbstractStep<I,O>> steps) {
		super(name);
		this.counter = counter;
		this.steps = steps;
	}

	public final T add(final Executable<I,O> executable){
		// counter starts at 1 and rises on every add, including directly added steps, so lifted
		// executables are named -part#1, -part#2 and so on.
		return this.add(Step.lift(this.name() + "-part#" + this.counter, executable));
	}

	public final T add(final AbstractStep<I,O> step){
		this.counter++;
		this.steps.add(step);
		return this.instance();
	}

	abstract T instance();

	@Override
	public ForkStep<I,O,T> withRetry(final RetryContext retryContext){
		// Builds a new instance through construct with each part wrapped for retry, keeping the
		// name and counter.
		return construct(this.name(), this.counter, this.steps.stream().map(s -> StepFactory.retryableStep(s, retryContext)).collect(Collectors.toList()));
	}

	@Override
	protected final ExecutionResult<List<ExecutionResult<O>>> executeStep(final ExecutionContext ctx, final I input) {
		return success(executeSteps(ctx, input, this.steps), ctx);
	}

	abstract List<ExecutionResult<O>> executeSteps(ExecutionContext ctx, final I input, final List<AbstractStep<I, O>> steps);

	abstract ForkStep<I, O, T> construct(String name, int counter, List<AbstractStep<I, O>> steps);
}
