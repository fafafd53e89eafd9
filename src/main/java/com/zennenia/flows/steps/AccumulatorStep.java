package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.executable.BiExecutable;

import java.util.List;

/**
 * Executes a step producing a list of results and accumulates them together with the input.
 *
 * @param <I> Input accepted by this step
 * @param <O> Type of the individual results produced by the wrapped step
 * @param <R> Accumulated result generated from step and accumulator both
 */
final class AccumulatorStep<I, O, R> extends Step<I,R> {

	private final AbstractStep<I, List<ExecutionResult<O>>> step;
	private final BiExecutable<I, List<ExecutionResult<O>>, R> accumulator;

	AccumulatorStep(String name, AbstractStep<I, List<ExecutionResult<O>>> step, BiExecutable<I, List<ExecutionResult<O>>, R> accumulator) {
		super(name);
		this.step = step;
		this.accumulator = accumulator;
	}

	@Override
	protected final ExecutionResult<R> execute(ExecutionContext ctx, I input) {
		// The accumulator receives the original input, not the wrapped step's output, together
		// with the list of results, and runs under this step's name.
		return execute(step, input, ctx)
				.flatmap(results -> execute(accumulator, input, results, ctx, name));
	}
}
