package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.exceptions.StepSkipException;
import com.zennenia.lambda.executable.Executable;

import java.util.ArrayList;
import java.util.List;

/**
 * A Serial Execution Step to execute {@code steps}!<br>
 * This is a special type of {@link ForkStep}, the output of each part's execution is wrapped in
 * an {@link ExecutionResult}. If {@code failFast} is set, the remaining parts are skipped once a part fails.
 * <br><br>
 *
 * @param <I> The Type of the Input of this {@code Step}
 * @param <O> The Type of the Output of this {@code Step}
 * @see MergeableStep
 * @see ForkStep
 */
public final class SerialStep<I, O> extends ForkStep<I, O, SerialStep<I, O>> {

	private final boolean failFast;

	SerialStep(String name, Executable<I, O> executable, boolean failFast) {
		this(name, Step.lift(name + "-part#1", executable), failFast);
	}

	SerialStep(String name, AbstractStep<I, O> step, boolean failFast) {
		super(name);
		this.failFast = failFast;
		this.add(step);
	}

	private SerialStep(String name, int counter, List<AbstractStep<I, O>> steps, boolean failFast) {
		super(name, counter, steps);
		this.failFast = failFast;
	}

	@Override
	final SerialStep<I, O> instance() {
		return this;
	}

	@Override
	final List<ExecutionResult<O>> executeSteps(ExecutionContext ctx, I inp, List<AbstractStep<I, O>> steps) {
		List<ExecutionResult<O>> res = new ArrayList<>(steps.size());
		boolean skip = false;
		ExecutionResult<O> eRes;
		for (AbstractStep<I, O> step : steps) {
			if (skip) {
				eRes = ExecutionResult.failure(new StepSkipException("Step Execution Skipped!"));
			} else {
				eRes = execute(step, inp, ctx);
				skip = this.failFast && eRes.isFailure();
			}
			res.add(eRes);
		}
		return res;
	}

	@Override
	ForkStep<I, O, SerialStep<I, O>> construct(String name, int counter, List<AbstractStep<I, O>> steps) {
		return new SerialStep<>(name, counter, steps, this.failFast);
	}
}
