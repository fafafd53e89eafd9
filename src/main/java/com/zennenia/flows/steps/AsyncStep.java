package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.core.Session;
import com.zennenia.flows.exceptions.SjfException;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.Consumer;

import java.util.concurrent.ExecutorService;

/**
 * <p>Step that triggers the given step asynchronously and passes its input on unchanged. The result or error
 * of the asynchronous step is handed to the given post or error consumer.</p>
 *
 * @param <T> Input accepted (and returned) by this step
 * @param <R> Result of the asynchronously executed step
 *
 */
final class AsyncStep<T, R> extends Step<T, T> {

	private final Consumer<T> pre;
	private final AbstractStep<T, R> step;
	private final BiConsumer<T, R> post;
	private final BiConsumer<T, Exception> errNotifier;
	private final ExecutorService es;

	AsyncStep(Consumer<T> pre, AbstractStep<T, R> step, BiConsumer<T, R> post, BiConsumer<T, Exception> errNotifier, ExecutorService es) {
		super(name(step));
		this.pre = pre;
		this.step = step;
		this.post = post;
		this.errNotifier = errNotifier;
		this.es = es;
	}

	@Override
	protected ExecutionResult<T> execute(ExecutionContext ctx, T input) {
		Input inp = Input.of(input);
		ExecutionResult<T> res;
		try {
			final Session s = session();
			// The flow does not wait; the result reaches only post or errNotifier.
			Runnable runnable = () -> executeStep(ctx, input, s);
			if (es == null) {
				new Thread(runnable).start();
			} else {
				es.submit(runnable);
			}
			// Success here means the task was triggered, not that it finished or succeeded.
			res = success(input, addFrame(ctx, stepFrame(name(), "triggered async step!")));
		} catch (Exception ex) {
			res = error(ex, addFrame(ctx,
					errStepFrame(name(),
                            inp,
                            new SjfException("Error triggering async step: " + name(), ex),
                            0)));
		}
		return res;
	}

	/**
	 * pre, post and errNotifier all run on the async thread, never on the caller's.
	 */
	private void executeStep(ExecutionContext ctx, T input, Session s) {
		// pre runs before the step, on the same thread.
		pre.consume(input);
		ExecutionResult<R> res = execute(step, input, copy(ctx, s));
		if (res.isSuccess()) {
			post.consume(input, res.result());
		} else {
			errNotifier.consume(input, res.error());
		}
	}
}
