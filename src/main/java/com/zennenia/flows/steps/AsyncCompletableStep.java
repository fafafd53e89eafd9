package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.exceptions.AsyncTimeoutException;
import com.zennenia.flows.exceptions.CompletableNotFoundException;
import com.zennenia.flows.exceptions.SjfException;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Consumer;

import java.util.concurrent.Future;

/**
 * Step that waits for a retained completable and accumulates its result with the input.
 *
 * @param <I> Input accepted by this step
 * @param <T> Result of the asynchronous sub-flow
 * @param <R> Output result of this step from executing accumulator on input and async result <T>
 *
 */
@SuppressWarnings("unused")
public final class AsyncCompletableStep<I, T, R> extends Step<I, R> {

	private final String key;
	private final Class<Future<ExecutionResult<T>>> type;
	private final BiExecutable<I, T, R> accumulator;
	private final long maxWaitMillis;
	private final long intervalMillis;
	private Consumer<AsyncTimeoutException> timeoutConsumer;

	AsyncCompletableStep(String key, Class<Future<ExecutionResult<T>>> type, BiExecutable<I, T, R> accumulator) {
		// -1 and 0 are the wait settings used when no timeout is given.
		this(key, type, accumulator, -1, 0);
	}

	AsyncCompletableStep(String key, Class<Future<ExecutionResult<T>>> type, BiExecutable<I, T, R> accumulator, long maxWaitMillis, long intervalMillis) {
		// Key "price" gives the step name "price-completable".
		super(key + "-completable");

		this.key = key;
		this.type = type;
		this.accumulator = accumulator;
		this.maxWaitMillis = maxWaitMillis;
		this.intervalMillis = intervalMillis;
	}

	/**
	 * Used to register an handler implementation for this Completable, to get executed on Timeout.
	 *
	 * @param timeoutHandler the implementation (to be provided in form of a lambda) to handle timeouts
	 * @return Step         this step after registering the Timeout handler
	 */
	public final AbstractStep<I, R> onTimeout(Consumer<AsyncTimeoutException> timeoutHandler) {
		this.timeoutConsumer = timeoutHandler;
		return this;
	}

	@Override
	protected ExecutionResult<R> execute(ExecutionContext ctx, I input) {
		Input inp = Input.of(input);
		long s = System.currentTimeMillis();
		ExecutionResult<R> res;
		try {
			// null is passed as the default, so a missing variable is reported as
			// CompletableNotFoundException instead of being thrown.
			final Future<ExecutionResult<T>> future = getVar(ctx, key, type, null);
			if(future == null){
				res = error(new CompletableNotFoundException(key, type.getTypeName()), ctx);
			} else {
				long ps = System.currentTimeMillis();
				// Waits while the future is not done, bounded by maxWaitMillis and checked every
				// intervalMillis.
				conditionalPause(Condition.negate(Future::isDone), future, maxWaitMillis, intervalMillis);
				long pe = System.currentTimeMillis();
				// Checked again because the pause can also end when the timeout elapses before
				// completion.
				if(future.isDone()){
					addFrame(ctx, stepFrame(name(), "Obtained completable by key: " + key, pe - ps));
					// The future is done, so get() does not wait; an exception from the sub-flow
					// surfaces in the catch below.
					ExecutionResult<T> fRes = future.get();
					// A failed sub-flow passes on its own error; the accumulator runs only on
					// success.
					if (fRes.isSuccess()) {
						res = execute(accumulator, input, fRes.result(), ctx, name());
					} else {
						res = error(fRes.error(), ctx);
					}
				} else {
					// Tries to interrupt the sub-flow so it does not keep running after the
					// timeout.
					future.cancel(true);
					res = timedOutFlow(ctx, pe - ps);
				}
			}
		} catch (Exception ex) {
			// Any failure while finding or reading the future is wrapped in SjfException, timed
			// from entry.
			res = error(ex, addFrame(ctx,
					errStepFrame(name(),
							inp,
							new SjfException("Failed to obtain completable by key: " + key, ex),
							System.currentTimeMillis() - s)));
		}
		return res;
	}

	/**
	 * The timeout frame is added before the handler's frame, and the result is an error even when
	 * a handler is set.
	 */
	private ExecutionResult<R> timedOutFlow(ExecutionContext ctx, long duration) {
		AsyncTimeoutException e = new AsyncTimeoutException(name(), duration);
		addFrame(ctx, stepFrame(name(), "Asynchronous execution could not complete after " + duration + " millis!", duration));
		if (timeoutConsumer != null) {
			long s = System.currentTimeMillis();
			// An exception from the handler reaches the catch in execute and is reported as a
			// failure to obtain the completable.
			timeoutConsumer.consume(e);
			addFrame(ctx, stepFrame(name() + "-timeout-handler", "TimeOut handler for step " + name() + " executed!", System.currentTimeMillis() - s));
		}
		return error(e, ctx);
	}
}
