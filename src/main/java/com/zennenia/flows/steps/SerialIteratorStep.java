package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.exceptions.StepSkipException;

import java.util.LinkedList;
import java.util.List;

/**
 * This is an {@link IterableStep} which executes the given step serially for each of the inputs. If
 * {@code failFast} is set, the remaining inputs are skipped once an execution fails.
 *
 * @param <I> The Type of the Input of this {@code Step}
 * @param <O> The Type of the Output of this {@code Step}
 * @see IterableStep
 */
public final class SerialIteratorStep<I, O> extends IterableStep<I, O> {

	private final boolean failFast;

	SerialIteratorStep(String name, AbstractStep<I, O> step, boolean failFast) {
		super(name, step);
		this.failFast = failFast;
	}

	@Override
	final List<ExecutionResult<O>> iterateSteps(ExecutionContext ctx, Iterable<I> inputs, AbstractStep<I, O> step) {
		List<ExecutionResult<O>> res = new LinkedList<>();
		boolean skip = false;
		ExecutionResult<O> eRes;
		for (I input : inputs) {
			if (skip) {
				eRes = ExecutionResult.failure(new StepSkipException("Step Execution Skipped!"));
			} else {
				eRes = execute(step, input, ctx);
				skip = this.failFast && eRes.isFailure();
			}
			res.add(eRes);
		}
		return res;
	}

	@Override
	IterableStep<I, O> construct(String name, AbstractStep<I, O> step) {
		return new SerialIteratorStep<>(name, step, this.failFast);
	}
}
