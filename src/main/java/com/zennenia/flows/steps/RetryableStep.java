/*
 * Wraps a step and reruns it while its retry context asks for another attempt and the error is not
 * a flow break. All attempts run on a copied sub-context, and each retry logs, records a frame,
 * sleeps, then grows the delay. Afterwards the retry frames are folded into one frame on the
 * caller's context, or, with no retries, the sub-context is merged back.
 */
package com.zennenia.flows.steps;

import com.zennenia.di.core.TypeClass;
import com.zennenia.flows.RetryableFlow;
import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.exceptions.FlowConstructException;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a special {@code Step} that retries the wrapped step as per its {@link RetryContext}. A
 * {@link RetryableFlow} can be created from a {@link RetryableStep}.
 *
 * @param <I> The Type of the Input of this {@code Step}
 * @param <O> The Type of the Output of this {@code Step}
 */
public final class RetryableStep<I, O> extends Step<I, O> {

	private final AbstractStep<I, O> step;
	private final RetryContext rCtx;

	RetryableStep(AbstractStep<I, O> step, RetryContext retryContext) {
		super(name(step));
		this.step = step;
		this.rCtx = retryContext;
	}

	public final RetryableFlow<I, O> toRetryableFlow() {
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("step", this);
			params.put("retryContext", rCtx);
			// Resolves the flow type at runtime with this step and its retry context as named
			// parameters; a missing class becomes a FlowConstructException.
			return dynamicResolve(new TypeClass<RetryableFlow<I, O>>() {}, params);
		} catch (ClassNotFoundException e) {
			throw new FlowConstructException(
					"Failed to construct flow from step! Please contact SJF Team. Error: " + e.getMessage());
		}
	}

	@Override
	protected final ExecutionResult<O> execute(ExecutionContext ctx, I input) {
		ExecutionContext subCtx = copy(ctx, null);
		Input inp = Input.of(input);
		ExecutionResult<O> res = execute(step, input, subCtx);
		int count = 0;
		// The first pause uses initialDelay; computeDelay derives each later pause from the
		// previous one.
		long delay = this.rCtx.initialDelay();
		String template = "Step '" + name(step) + "' - Retrying %s after %s millis...";
		boolean retryFlag = isRetryNeeded(res, 0, count);
		// The clock starts after the first attempt, so elapsed time passed to the retry context
		// excludes that attempt.
		long s = System.currentTimeMillis();
		while (retryFlag) {
			count++;
			String msg = String.format(template, count, delay);
			log(ctx, msg);
			addFrame(subCtx, stepFrame(name() + "-retry#" + count, msg));
			pause(delay);
			res = execute(step, input, subCtx);
			delay = this.rCtx.computeDelay(delay);
			retryFlag = isRetryNeeded(res, System.currentTimeMillis() - s, count);
		}
		long e = System.currentTimeMillis();
		if (count > 0) {
			if (!res.isSuccess()) {
				addFrame(subCtx, stepFrame(name() + "-retry#" + count, "Exceeded retry!"));
			}
			// With retries, one frame on the caller's context holds the input, the retry frames,
			// the result and the total time e - s.
			res = executionResult(res.result(), res.error(),
					addFrame(ctx, stepFrame(name(), inp, stepFrames(subCtx), res.result(), e - s)));
		} else {
			res = executionResult(res.result(), res.error(), merge(ctx, res.executionContext(), false));
		}
		return res;
	}

	private boolean isRetryNeeded(ExecutionResult<O> res, long timeElapsed, int count) {
		Either<Exception, O> e = res.resultOrError();
		// A left value that fails notFlowBreak stops retrying whatever the retry context says.
		return this.rCtx.isRetryNeeded(count, timeElapsed, e) && (e.isRight() || notFlowBreak(e.left()));
	}

}
