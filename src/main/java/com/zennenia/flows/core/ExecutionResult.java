package com.zennenia.flows.core;

import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.monadic.exception.FilteredOutException;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.Try;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This class represents the result of the flow execution.
 * Each instance of the execution result will encapsulate either an output of successful execution,
 * or an error in case of failure.
 *
 * <p>This class is generic to hold any type of output resulting out of the execution.
 *    The error object is always an instance of the Exception class.
 * </p>
 *
 */
public final class ExecutionResult<T> {

    private final T result;
    private final Exception error;
    /**
     * The context carries the frames used by printExecution, getExecutionAsJson and
     * getExecutionAsHtml.
     */
    private final ExecutionContext ctx;


    ExecutionResult(T result, ExecutionContext ctx) {
        this(result, null, ctx);
    }

    ExecutionResult(Exception error, ExecutionContext ctx) {
        this(null, error, ctx);
    }

    ExecutionResult(T result, Exception error, ExecutionContext ctx) {
        this.result = result;
        this.error = error;
        this.ctx = ctx;
    }

    /**
     * An alias to create a failed execution result with the provided exception.
     *
     * @param error exception details which caused the failure
     * @param <E>   output type for the execution which is irrelevant
     * @return failed execution result with the error details
     */
    public static <E> ExecutionResult<E> failure(String error) {
        // The message is wrapped in a plain Exception.
        return failure(new Exception(error));
    }

    public static <E> ExecutionResult<E> failure(Exception ex) {
        // A failure built here has a fresh context with a no-op logger and no hooks, so its
        // execution trace is empty.
        return new ExecutionResult<>(ex, new ExecutionContext(Consumer.noOp(), Collections.emptyList(),
                                                              Collections.emptyList()));
    }

    /**
     * When there is success result, it will be executed with the provided executable and a new
     * instance of execution result with the new output will be returned.<br/>
     *
     * When there is already is an error resulted from the execution, this will just be returned as such
     * without executing the provided executable.
     *
     * @param executable the executable to be executed when there is a success resulting from the previous execution
     * @param <V>        output type of the execution from the provided executable
     * @return new instance of execution result of a successful result or failure in case of exception
     */
    public final <V> ExecutionResult<V> map(Executable<T, V> executable) {
        // map goes through flatmap, so an exception thrown by the executable becomes a failure
        // sharing this context instead of propagating.
        return this.flatmap(t -> new ExecutionResult<>(executable.execute(t), this.ctx));
    }

    /**
     * When there is a failed execution result with this instance, the error thrown by the previous execution will
     * be mapped to a new exception passed to this function through the provided function.
     *
     * @param mapper the function which is going to act on the previous error thrown to map it to a new error
     * @return new instance of ExecutionResult with the new error as output
     */
    public final ExecutionResult<T> mapError(Function<Exception, Exception> mapper) {
        // The mapper is called only on failure; a success is returned as the same instance.
        return isSuccess() ? this : new ExecutionResult<>(null, mapper.apply(this.error), this.ctx);
    }

    /**
     * When there is success result, it will be flattened with the provided executable and a new
     * instance of execution result with the new output will be returned.<br/>
     *
     * When there is already is an error resulted from the execution, this will just be returned as such
     * without executing the provided executable.
     *
     * @param executable the executable to be executed when there is a success resulting from the previous execution
     * @param <V>        output type of the execution from the provided executable
     * @return new instance of execution result of a successful result or failure in case of exception
     */
    public final <V> ExecutionResult<V> flatmap(Executable<T, ExecutionResult<V>> executable) {
        ExecutionResult<V> res;
        if (this.isSuccess()) {
            // Try catches anything thrown by the executable and recovers it into a failure that
            // keeps this context.
            res = Try.execute((Provider<ExecutionResult<V>>) () -> executable.execute(this.result))
                    .recover(e -> new ExecutionResult<>(null, (Exception) e, this.ctx))
                    .result().right();
        } else {
            // A failure is rewrapped only to change the type parameter; the error and context are
            // unchanged.
            res = new ExecutionResult<>(null, this.error, ctx);
        }
        return res;
    }

    /**
     * Evaluates the result of the current instance using the provided condition and returns a new instance
     * of the input result.
     *
     * <p>If the condition results in a false, then the new instance of the execution result will be an
     * error execution result with a FilteredOutException as the error.
     * On the other hand, if there is already an error result in this instance, then the same instance will
     * be returned as such without applying the condition.
     *
     * @param c the condition to evaluate the result of this result
     * @return the new instance of an execution result, which could either of the same error case or a new
     * instance with the same result as output or a new instance with an exception because of the condition
     * evaluating to false.
     */
    public final ExecutionResult<T> filter(Condition<T> c) {
        // A rejected value is kept inside the FilteredOutException; the condition is never
        // evaluated on a failure.
        return isSuccess() && !c.evaluate(this.result)
               ? new ExecutionResult<>(null, new FilteredOutException(this.result), this.ctx)
               : this;
    }

    public final boolean isSuccess() {
        // Success depends only on a null error, so a success may carry a null result.
        return this.error == null;
    }

    public final boolean isFailure() {
        return this.error != null;
    }

    public final T result() {
        return result;
    }

    public final Exception error() {
        return error;
    }

    public final Either<Exception, T> resultOrError() {
        // When an error is present it wins and becomes the left side.
        return Optional.ofNullable(error).<Either<Exception, T>>map(Either::left).orElse(Either.right(result));
    }

    public final ExecutionContext executionContext() {
        return ctx;
    }

    @Override
    public final String toString() {
        return isSuccess() ? String.format("Success[%s :: %s]", result, result == null ? null : result.getClass().getTypeName())
                           : String.format("Failure[Error: %s]", error.getMessage());
    }

    /* Print execution trace for debugging */

    public final void printExecution(Consumer<String> loggerF) {
        loggerF.consume("Flow Execution:");
        // Top-level frames start with no indentation; each nested level adds two spaces.
        printFrameDetails("", ctx.frames(), loggerF);
    }

    public final String getExecutionAsJson() {
        return String.format("[%s]", ctx.frames().stream().map(StepFrame::toJsonString).collect(Collectors.joining(",")));
    }

    public final String getExecutionAsHtml() {
        return HtmlUtil.renderHtml(ctx.frames(), true);
    }

    public final void recordExecution(Consumer<List<StepFrame>> loggerF) {
        loggerF.consume(ctx.frames());
    }

    @SuppressWarnings("All")
    private void printFrameDetails(String space, List<StepFrame> stepFrames, Consumer<String> loggerF) {
        for (StepFrame frame: stepFrames) {
            // " +- " marks a frame flagged first, and " |- " marks every later frame at the same
            // level.
            loggerF.consume(space + (frame.isFirst() ? " +- " : " |- ") + frame);
            if (!frame.subFrames().isEmpty()) {
                printFrameDetails(space + "  ", frame.subFrames(), loggerF);
            }
        }
    }
}
