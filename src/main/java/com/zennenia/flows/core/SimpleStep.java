/*
 * Wraps a plain function as a step whose execute applies it to the input and reports the result as
 * success.
 */
package com.zennenia.flows.core;

import com.zennenia.lambda.function.Function;

public class SimpleStep<I, O> extends AbstractStep<I, O> {

  private final Function<I, O> func;

  protected SimpleStep(Function<I, O> func) {
    super(null);
    this.func = func;
  }

  @Override
  protected ExecutionResult<O> execute(ExecutionContext ctx, I input) {
    return success(func.apply(input), ctx);
  }
}
