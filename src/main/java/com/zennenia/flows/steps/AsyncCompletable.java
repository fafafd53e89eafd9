package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.exceptions.AsyncTimeoutException;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Receiver;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Refers to a retained Future of an asynchronous sub-flow and provides APIs to build the step that
 * waits for its completion and accumulates its result.
 *
 * @param <I> Input accepted by the waiting step
 * @param <T> Result of the asynchronous sub-flow
 * @param <R> Output result of the waiting step from executing accumulator on input and async result <T>
 *
 */
@SuppressWarnings("unused")
public final class AsyncCompletable<I, T, R> {

	/**
	 * key names the context variable holding the Future; type is used to look it up.
	 */
	private final String key;
	private final Class<Future<ExecutionResult<T>>> type;
	private final BiExecutable<I, T, R> accumulator;
	private Receiver<AsyncTimeoutException> timeoutConsumer;

	AsyncCompletable(String key, Class<Future<ExecutionResult<T>>> type,
					 BiExecutable<I, T, R> accumulator) {
		this.key = key;
		this.type = type;
		this.accumulator = accumulator;
	}

	/**
	 * Returns a part of the execution-flow that awaits completion of the completable without a timeout,
	 * and executes the accumulator function with the input and the result of the completable.
	 *
	 * @return    AbstractStep  an AbstractStep that returns the accumulated result of the input and
	 *                          the result of this asynchronous completable
	 */
	public AbstractStep<I, R> waitForCompletion() {
		// No timeout: the step is built with a max wait of -1 and an interval of 0.
		return new AsyncCompletableStep<>(key, type, accumulator);
	}

	/**
	 * Returns a part of the execution-flow that awaits completion of the completable for the given duration,
	 * with a check-frequency of 500ms. Results in an {@link AsyncTimeoutException} error if it exceeds this
	 * duration without completion. Accumulates the input and the result of the asynchronous completable.
	 *
	 * @param timeout          The amount of time before 'waiting for other processes to end' times-out
	 * @param unit             The TimeUnit for the given timeout duration
	 *
	 * @return                 a step that returns the accumulated result
	 */
	public AsyncCompletableStep<I, T, R> waitForCompletion(long timeout, TimeUnit unit) {
		// The timeout is converted to milliseconds, so 2 SECONDS becomes 2000; TimeUnit.convert
		// truncates, so 1500 MICROSECONDS becomes 1.
		return new AsyncCompletableStep<>(key, type, accumulator, TimeUnit.MILLISECONDS.convert(timeout, unit), 500);
	}

	/**
	 * Returns a part of the execution-flow that awaits completion of the completable for the given duration,
	 * with the given frequency of re-check. Results in an {@link AsyncTimeoutException} error if it exceeds
	 * this duration without completion. Accumulates the input and the result of the asynchronous completable.
	 *
	 * @param timeout          The amount of time before 'waiting for other processes to end' times-out
	 * @param unit             The TimeUnit enum for Timeout duration of the waiting
	 * @param intervalInMillis The amount of wait between checks if Async task has finished
	 *
	 * @return                 a step that returns the accumulated result
	 */
	public AsyncCompletableStep<I, T, R> waitForCompletion(long timeout, TimeUnit unit, long intervalInMillis) {
		// Same conversion as above, but the re-check interval comes from the caller instead of the
		// fixed 500ms.
		return new AsyncCompletableStep<>(key, type, accumulator, TimeUnit.MILLISECONDS.convert(timeout, unit), intervalInMillis);
	}
}
