/*
 * Starts a condition-chain step from its first branch, whose then turns it into a ConditionalStep
 * holding that branch.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.Condition;

/**
 * Builder for Pattern steps
 */
public final class ConditionalStepBuilder {
	private final String stepName;

	ConditionalStepBuilder(final String name){
		this.stepName = name;
	}

	public final <T> PartialConditionalStep<T> when(final Condition<T> cond){
		// The default name ends in branch-1 so that branches added later on the ConditionalStep,
		// numbered from its branch count plus one, continue at branch-2.
		return this.when(this.stepName + "::branch-1", cond);
	}

	public final <T> PartialConditionalStep<T> when(final String name, final Condition<T> cond){
		return new PartialConditionalStep<>(this.stepName, name, cond);
	}

	public static class PartialConditionalStep<T> {
		private final String name;
		private final String branchName;
		private final Condition<T> cond;

		private PartialConditionalStep(final String name, final String branchName, final Condition<T> cond){
			this.name = name;
			this.branchName = branchName;
			this.cond = cond;
		}

		public final <R> ConditionalStep<T,R> then(final Executable<T,R> executable){
			// An executable is lifted into a step named after the branch with a -step suffix.
			return this.then(Step.lift(this.branchName + "-step", executable));
		}

		public final <R> ConditionalStep<T,R> then(final AbstractStep<T,R> step){
			return new ConditionalStep<>(this.name, this.branchName, this.cond, step);
		}
	}
}
