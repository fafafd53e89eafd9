package com.zennenia.flows.steps;

import com.zennenia.di.core.TypeClass;
import com.zennenia.flows.Flow;
import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.exceptions.FlowBreakException;
import com.zennenia.flows.exceptions.FlowConstructException;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.executable.Receiver;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.monadic.State;
import com.zennenia.lambda.monadic.Thunk;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.Try;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.Collections;

/**
 * This class is a special type of {@link AbstractStep}.
 * This class can wrap any direct Java lambda within it.
 * This is a good alternative to implementing {@link AbstractStep} directly.
 *
 * @param <I> The Type of the Input of this {@code Step}
 * @param <O> The Type of the Output of this {@code Step}
 * @see AbstractStep
 */
public abstract class Step<I, O> extends AbstractStep<I, O> {

	private static final String ANONYMOUS = "anonymous";

	/**
	 * Constructor
	 *
	 * @param name This is the name of the Step
	 */
	public Step(String name) {
		super(name);
	}

	/**
	 * <p>Returns an identity {@link Step}, i.e., a {@code Step} which always returns back its input.</p>
	 *
	 * @param <T> The type of input of the {@code Step} which is also its output!
	 *
	 * @return An identity {@code Step}
	 */
	public static <T> Step<T, T> id() {
		return lift("identity", Executable.id());
	}

	/**
	 * lift method is an independent utility to convert a {@link Receiver} to a {@code Step}. The receiver is
	 * converted to an {@link Executable}, which when executed, will execute the lambda expression of this
	 * {@link Receiver}. After consumption of the input in the lambda expression, it is returned back as it is.
	 *
	 * @param receiver A Lambda expression which performs only Side Effects!
	 * @param <T>      The type of input!
	 *
	 * @return a {@code Step} containing the {@code receiver} logic
	 */
	public static <T> Step<T, T> lift(Receiver<T> receiver) {
		return lift(ANONYMOUS, receiver);
	}


	/**
	 * lift method is an independent utility to convert a {@link Receiver} to a {@code Step}. The receiver is
	 * converted to an {@link Executable}, which when executed, will execute the lambda expression of this
	 * {@link Receiver}. After consumption of the input in the lambda expression, it is returned back as it is.
	 * To help in debugging, you can set a name to this {@code Step}. This name will be displayed in the logs (if any)
	 * of the Flow in which it is used.
	 *
	 * @param name     The name of this Step, will be displayed in the logs
	 * @param receiver A Lambda expression which performs only Side Effects!
	 * @param <T>      The type of input!
	 *
	 * @return a {@code Step} containing the {@code receiver} logic
	 */
	public static <T> Step<T, T> lift(String name, Receiver<T> receiver) {
		return lift(name, receiver.yield());
	}

	/**
	 * @param provider Provider to be converted to Step
	 * @param <T>      The type of input!
	 * @param <R>      The type of result of the {@code provider}
	 *
	 * @return A {@code Step}
	 */
	public static <T, R> Step<T, R> lift(Provider<R> provider) {
		return lift(ANONYMOUS, provider);
	}

	/**
	 * @param name     The name of this Step, will be displayed in the logs
	 * @param provider Provider to be converted to Step
	 * @param <T>      The type of input!
	 * @param <R>      The type of result of the {@code provider}
	 *
	 * @return A {@code Step}
	 */
	public static <T, R> Step<T, R> lift(String name, Provider<R> provider) {
		return lift(name, provider.toExecutable());
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Executable} to a {@code Step}
	 *
	 * @param executable This is a function containing the Business Logic To be executed!
	 * @param <T>        This is the type of input Parameter!
	 * @param <R>        This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}
	 */
	public static <T, R> Step<T, R> lift(Executable<T, R> executable) {
		return lift(ANONYMOUS, executable);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Executable} to a {@code Step}.
	 * To help in debugging, you can set a name to this {@code Step}.
	 *
	 * @param name       The name of this Step, will be displayed in the logs
	 * @param executable This is a function containing the Business Logic To be executed!
	 * @param <T>        This is the type of input Parameter!
	 * @param <R>        This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}
	 */
	public static <T, R> Step<T, R> lift(String name, Executable<T, R> executable) {
		return new ExecutableStep<>(name, executable);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Executable} which returns a Step to a {@code Step}.
	 * This {@code Step} resolves the returned {@code Step} with it's own input (if present).
	 * Can be used for implemented use-cases like Flow Navigation and Decision Making {@code Steps}.
	 *
	 * @param executable This is a function which returns a {@code Step} to be executed next!
	 * @param <T>        This is the type of input Parameter!
	 * @param <R>        This is the type of output of the returned {@code Step} after execution!
	 *
	 * @return A fully constructed {@code Step}
	 */
	public static <T, R> Step<T, R> flatten(Executable<? super T, AbstractStep<? super T, R>> executable) {
		return flatten("flatten", executable);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Executable} which returns a Step to a {@code Step}.
	 * This {@code Step} resolves the returned {@code Step} with it's own input (if present).
	 * Can be used for implemented use-cases like Flow Navigation and Decision Making {@code Steps}.
	 * To help in debugging, you can set a name to this {@code Step}.
	 *
	 * @param name       The name of this Step, will be displayed in the logs
	 * @param executable This is a function which returns a {@code Step} to be executed next!
	 * @param <T>        This is the type of input Parameter!
	 * @param <R>        This is the type of output of the returned {@code Step} after execution!
	 *
	 * @return A fully constructed {@code Step}
	 */
	public static <T, R> Step<T, R> flatten(String name, Executable<? super T, AbstractStep<? super T, R>> executable) {
		return new FlatExecutableStep<>(name, executable);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns an Either to a
	 * {@code Step}.
	 *
	 * @param f   a Function that computes an {@link Either}, i.e, computes a Left or a Right value
	 * @param <T> This is the type of input Parameter!
	 * @param <R> This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftEither(Function<T, Either<Exception, R>> f) {
		return liftEither(ANONYMOUS, f);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns an Either to a
	 * {@code Step}.
	 *
	 * @param name The name of this Step, will be displayed in the logs
	 * @param f    a Function that computes an {@link Either}, i.e, computes a Left or a Right value
	 * @param <T>  This is the type of input Parameter!
	 * @param <R>  This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftEither(String name, Function<T, Either<Exception, R>> f) {
		return new EitherExecutableStep<>(name, f);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns a Try to a
	 * {@code Step}.
	 *
	 * @param f   a Function that computes a {@link Try}, i.e, computes a Success or a Failure
	 * @param <T> This is the type of input Parameter!
	 * @param <R> This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftTry(Function<T, Try<R>> f) {
		return liftTry(ANONYMOUS, f);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns a Try to a
	 * {@code Step}.
	 *
	 * @param name The name of this Step, will be displayed in the logs
	 * @param f    a Function that computes a {@link Try}, i.e, computes a Success or a Failure
	 * @param <T>  This is the type of input Parameter!
	 * @param <R>  This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftTry(String name, Function<T, Try<R>> f) {
		return new EitherExecutableStep<>(name, f.andThen(Try::result));
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns a State to a
	 * {@code Step}.
	 *
	 * @param f   a Function that computes a {@link State}, i.e, computes an Error or the State
	 * @param <T> This is the type of input Parameter!
	 * @param <R> This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftState(Function<T, State<R>> f) {
		return liftState(ANONYMOUS, f);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns a State to a
	 * {@code Step}.
	 *
	 * @param name The name of this Step, will be displayed in the logs
	 * @param f    a Function that computes a {@link State}, i.e, computes an Error or the State
	 * @param <T>  This is the type of input Parameter!
	 * @param <R>  This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftState(String name, Function<T, State<R>> f) {
		return new EitherExecutableStep<>(name, f.andThen(State::result));
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns a Thunk to a
	 * {@code Step}.
	 *
	 * @param f   a Function that computes a {@link Thunk}
	 * @param <T> This is the type of input Parameter!
	 * @param <R> This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftThunk(Function<T, Thunk<R>> f) {
		return liftThunk(ANONYMOUS, f);
	}

	/**
	 * Basic utility method which specifies how to convert an {@link Function} which returns a Thunk to a
	 * {@code Step}.
	 *
	 * @param name The name of this Step, will be displayed in the logs
	 * @param f    a Function that computes a {@link Thunk}
	 * @param <T>  This is the type of input Parameter!
	 * @param <R>  This is the type of output after execution!
	 *
	 * @return A fully constructed {@code Step}with the logic of function {@code f}
	 */
	public static <T, R> Step<T, R> liftThunk(String name, Function<T, Thunk<R>> f) {
		return new EitherExecutableStep<>(name, f.andThen(Thunk::result));
	}

	/**
	 * Basic utility creates an erroneous output. Since the result type is not specified, any result type is assumed
	 * when it's properly used!
	 *
	 * @param errorMessage A String message with the error!
	 * @param <T>          The type of input
	 * @param <R>          The type of result
	 *
	 * @return An erroneous {@code Step}
	 */
	public static <T, R> Step<T, R> err(String errorMessage) {
		return error((x) -> new FlowBreakException(errorMessage));
	}

	/**
	 * Basic utility creates an erroneous output. Since the result type is not specified, any result type is assumed
	 * when it's properly used!
	 *
	 * @param errorF A Function to return an error message to be used as the message for a {@link FlowBreakException}
	 *               after taking the input of the step.
	 * @param <T>    The type of input
	 * @param <R>    The type of result
	 *
	 * @return An erroneous {@code Step}
	 */
	public static <T, R> Step<T, R> err(Function<T, String> errorF) {
		return error(errorF.andThen(FlowBreakException::new));
	}

	/**
	 * Basic utility creates an erroneous output. Since the result type is not specified, any result type is assumed
	 * when it's properly used!
	 *
	 * @param ex  The {@link Exception} To be used for the {@code Step}
	 * @param <T> The type of input
	 * @param <R> The type of result
	 *
	 * @return An erroneous {@code Step}
	 */
	public static <T, R> Step<T, R> error(Exception ex) {
		return error((x) -> ex);
	}

	/**
	 * Basic utility creates an erroneous output. Since the result type is not specified, any result type is assumed
	 * when it's properly used!
	 *
	 * @param exF a Function which returns an {@link Exception}
	 * @param <T> The type of input
	 * @param <R> The type of result
	 *
	 * @return An erroneous {@code Step}
	 */
	public static <T, R> Step<T, R> error(Function<T, Exception> exF) {
		return new ErrorStep<>(exF);
	}

	/**
	 * Method to provide input for a step!
	 *
	 * @param input The input to the {@code Step}
	 *
	 * @return A {@code Step}
	 */
	public final Step<Void, O> withInput(I input) {
		return connectorStep(this.name, simpleStep(v -> input), this);
	}

	/**
	 * Method to compose a Step with a function to generate the expected input of this step
	 *
	 * @param f   The {@link Function} used to compose the step
	 * @param <A> The type of the input to the returned {@link Step}
	 *
	 * @return The composed {@link Step}
	 */
	public final <A> Step<A, O> compose(Function<A, I> f) {
		return connectorStep(this.name, simpleStep(f), this);
	}

	/**
	 * Method to map the result of this step with a function.
	 *
	 * @param f   The {@link Function} used to compose the step
	 * @param <A> The type of the output of the returned {@link Step}
	 *
	 * @return The mapped {@link Step}
	 */
	public final <A> Step<I, A> map(Function<O, A> f) {
		return connectorStep(this.name, this, simpleStep(f));
	}

	/**
	 * Wraps this step in a {@link RetryableStep} using the given {@link RetryContext}.
	 */
	@Override
	public AbstractStep<I, O> withRetry(RetryContext ctx) {
		return new RetryableStep<>(this, ctx);
	}

	/**
	 * Method to convert this {@link Step} into a {@link Flow}
	 *
	 * @return A {@link Flow}
	 */
	public final Flow<I, O> toFlow() {
		try {
			return dynamicResolve(new TypeClass<Flow<I, O>>() {}, Collections.singletonMap("step", this));
		} catch (ClassNotFoundException e) {
			throw new FlowConstructException(
					"Failed to construct flow from step! Please contact SJF Team. Error: " + e.getMessage());
		}
	}

}
