/*
 * Chains two steps, handing the first step's output to the second through flatmap.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.lambda.function.Producer;
import com.zennenia.lambda.util.Timed;

public final class ConnectorStep<I,O,R> extends Step<I,R> {
	private final AbstractStep<I,O> before;
	private final AbstractStep<? super O,R> after;

	ConnectorStep(final String name, final AbstractStep<I,O> before, final AbstractStep<? super O,R> after){
		super(name);
		this.before = before;
		this.after = after;
	}

	@Override
	protected final ExecutionResult<R> execute(final ExecutionContext ctx, final I input) {
		ExecutionResult<R> res;
		// An unnamed connector adds no frame of its own and both steps share ctx.
		if(this.name == null)
			res = this.execute(this.before, input, ctx).flatmap(o -> this.execute(this.after, o, ctx));
		else {
			final ExecutionContext subCtx = this.copy(ctx, null);
			final Input inp = Input.of(input);
			// Only the second step runs in the copied sub-context, so its frames are nested under
			// this connector's frame while the first step's frames go straight into ctx.
			final Timed.TimedExecution<ExecutionResult<R>> r = Timed.apply((Producer<ExecutionResult<R>>) () -> this.execute(this.before, input, ctx).flatmap(o -> this.execute(this.after, o, subCtx)));
			// The frame records the sub-context frames, the final value and the elapsed time of
			// both steps together.
			res = executionResult(r.result().result(), r.result().error(), addFrame(ctx, stepFrame(this.name(), inp, stepFrames(subCtx), r.result().result(), r.duration())));
		}
		return res;
	}
}
