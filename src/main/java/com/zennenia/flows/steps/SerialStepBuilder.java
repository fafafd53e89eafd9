package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;

/**
 * The intermediate Builder for {@link SerialStep}. The purpose of this class is to just reduce the verbosity during
 * the {@link SerialStep} creation.
 */
public final class SerialStepBuilder {

	private final String name;

	SerialStepBuilder(String name) {
		this.name = name;
	}

	public final <T, R> SerialStep<T, R> add(Executable<T, R> executable) {
		return add(false, executable);
	}

	public final <T, R> SerialStep<T, R> add(boolean failFast, Executable<T, R> executable) {
		return new SerialStep<>(name, executable, failFast);
	}

	public final <T, R> SerialStep<T, R> add(AbstractStep<T, R> step) {
		return add(false, step);
	}

	public final <T, R> SerialStep<T, R> add(boolean failFast, AbstractStep<T, R> step) {
		return new SerialStep<>(name, step, failFast);
	}
}
