/*
 * Starts a key-matching step in two ways: match uses the input itself as the key, while on first
 * fixes a function that extracts the key from the input. Both paths lead to PartialComparableStep,
 * which gathers keys through or until then builds a ComparableStep mapping every gathered key to
 * the given step.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.Function;

import java.util.LinkedList;
import java.util.List;

/**
 * Builder for Pattern steps
 */
public final class ComparableStepBuilder {
	private final String stepName;

	ComparableStepBuilder(final String name){
		this.stepName = name;
	}

	public final <T> PartialComparableStep<T,T> match(final T key){
		// The identity function makes the key type equal the input type.
		return new PartialComparableStep<>(this.stepName, Function.id(),key);
	}

	public final <I,T> TypedComparableStepBuilder<I,T> on(final Function<I,T> f){
		return new TypedComparableStepBuilder<>(this.stepName, f);
	}

	public static class PartialComparableStep<I,T> {
		private final String name;
		private final List<T> keys;
		private final Function<I,T> extractor;

		private PartialComparableStep(final String name, final Function<I,T> f, final T key){
			this.name = name;
			this.extractor = f;
			this.keys = new LinkedList<>();
			keys.add(key);
		}

		public final PartialComparableStep<I,T> or(final T key){
			keys.add(key);
			return this;
		}

		public final <R> ComparableStep<I,T,R> then(final Executable<I,R> executable){
			// An executable is lifted into a step named after the gathered keys before building.
			return this.then(Step.lift("match-"+this.keys, executable));
		}

		public final <R> ComparableStep<I,T,R> then(final AbstractStep<I,R> step){
			return new ComparableStep<>(this.name, this.extractor, step, this.keys);
		}
	}

	public static class TypedComparableStepBuilder<I,T> {
		private final String stepName;
		private final Function<I,T> extractor;

		TypedComparableStepBuilder(final String name, final Function<I,T> f){
			this.stepName = name;
			this.extractor = f;
		}

		public final PartialComparableStep<I,T> match(final T key){
			return new PartialComparableStep<>(this.stepName, this.extractor,key);
		}
	}
}
