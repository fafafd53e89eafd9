package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.List;

/**
 * This is a built-in implementation of {@link MergeableStep} for iterative execution with a splitter!
 * <p>The output of this {@link SpliteratorStep} will be a {@link List} of all output of 1 run of the {@code iterator}
 * of this {@link SpliteratorStep} for all elements of the splitted result of the {@code splitter} of this
 * {@link SpliteratorStep}
 * <p>The splitter splits the input with an {@link Executable} lambda expression and the iterator
 * performs iterative execution over the split elements!
 *
 * @param <I> The Type of the Input of this {@code splitter Step}
 * @param <O> The Type of the elements produced by the {@code splitter Step}, i.e., the input of the
 *            {@code iterator Step}
 * @param <R> The Type of the Result produced by each run of the {@code iterator Step}
 * @see MergeableStep
 */
public final class SpliteratorStep<I, O, R> extends MergeableStep<I, R> {

	private final AbstractStep<I, ? extends Iterable<O>> splitter;
	private final IterableStep<O, R> iterator;

	SpliteratorStep(String name, Executable<I, ? extends Iterable<O>> splitter, IterableStep<O, R> iterator) {
		this(name, Step.lift(name + "-splitter", splitter), iterator);
	}

	private SpliteratorStep(String name, AbstractStep<I, ? extends Iterable<O>> splitter, IterableStep<O, R> iterator) {
		super(name);
		this.splitter = splitter;
		this.iterator = iterator;
	}

	@Override
	public SpliteratorStep<I, O, R> withRetry(RetryContext retryContext) {
		return new SpliteratorStep<>(name(), StepFactory.retryableStep(this.splitter, retryContext), iterator.withRetry(retryContext));
	}

	@Override
	final ExecutionResult<List<ExecutionResult<R>>> executeStep(ExecutionContext ctx, I input) {
		return execute(splitter, input, ctx).flatmap((l) -> iterator.execute(ctx, l));
	}
}
