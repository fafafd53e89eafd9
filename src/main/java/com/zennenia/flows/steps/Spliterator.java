package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.tuples.Couple;
import com.zennenia.lambda.tuples.Tuple;

import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class will generate a {@link SpliteratorStep} when it's method {@code iterate} is called. Such usages are
 * to split and iterate the input.
 *
 * @param <I> The type of the Input to the splitter step
 * @param <O> The type of the Output Element of the splitter step. The Output of splitter step is an iterable over this
 *            type.
 */
public final class Spliterator<I, O> {

	private final String name;
	private final Executable<I, ? extends Iterable<O>> splitter;

	Spliterator(String name, Executable<I, ? extends Iterable<O>> splitter) {
		this.name = name;
		this.splitter = splitter;
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes serial calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param executable {@link Executable} Lambda expression to be executed!
	 * @param <R>        The result Type of this {@code executable}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> iterate(Executable<O, R> executable) {
		return this.iterate(false, Step.lift(executable));
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes serial calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param failFast   If {@code true}, the next iterations will get skipped if the current iteration fails!
	 * @param executable {@link Executable} Lambda expression to be executed!
	 * @param <R>        The result Type of this {@code executable}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> iterate(boolean failFast, Executable<O, R> executable) {
		return this.iterate(failFast, Step.lift(executable));
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes serial calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param step the step which will be iterated serially, with the ith element output of splitter.
	 * @param <R>  The result Type of this {@code step}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> iterate(AbstractStep<O, R> step) {
		return this.iterate(false, step);
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes serial calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param failFast If {@code true}, the next iterations will get skipped if the current iteration fails!
	 * @param step     the step which will be iterated serially, with the ith element output of splitter.
	 * @param <R>      The result Type of this {@code step}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> iterate(boolean failFast, AbstractStep<O, R> step) {
		return new SpliteratorStep<>(name, splitter, new SerialIteratorStep<>(name + "-iterator", step, failFast));
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes parallel calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter. The calls are made parallely over number of threads equaling the value returned by method
	 * {@code availableProcessors} in {@link Runtime}.
	 *
	 * @param executable {@link Executable} Lambda expression to be executed!
	 * @param <R>        The result Type of this {@code executable}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> parallelIterate(Executable<O, R> executable) {
		return this.parallelIterate(Step.lift(executable), Runtime.getRuntime().availableProcessors());
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes parallel calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter. The calls are made parallely over number of threads equaling the value returned by method
	 * {@code availableProcessors} in {@link Runtime}.
	 *
	 * @param step the step which will be iterated paralely, with the ith element output of splitter.
	 * @param <R>  The result Type of this {@code step}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> parallelIterate(AbstractStep<O, R> step) {
		return this.parallelIterate(step, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes parallel calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param executable {@link Executable} Lambda expression to be executed!
	 * @param threads    The number of threads to be used for the parallel iteration
	 * @param <R>        The result Type of this {@code executable}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> parallelIterate(Executable<O, R> executable, int threads) {
		return this.parallelIterate(Step.lift(executable), threads);
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes parallel calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param step    the step which will be iterated paralely, with the ith element output of splitter.
	 * @param threads The number of threads to be used for the parallel iteration
	 * @param <R>     The result Type of this {@code step}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> parallelIterate(AbstractStep<O, R> step, int threads) {
		return new SpliteratorStep<>(name, splitter, new ParallelIteratorStep<>(name + "-iterator", step, ThreadPoolFactory.create(threads)));
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes parallel calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param executable {@link Executable} Lambda expression to be executed!
	 * @param es         The {@link ExecutorService} to be used for the parallel iteration
	 * @param <R>        The result Type of this {@code executable}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> parallelIterate(Executable<O, R> executable, ExecutorService es) {
		return this.parallelIterate(Step.lift(executable), es);
	}

	/**
	 * <p>Construct a {@link SpliteratorStep} which has a splitter and an iterator. This method sets the iterator of the
	 * {@link SpliteratorStep} which generates the desired {@link SpliteratorStep} as the result of this method
	 * call.
	 *
	 * <p>The input is first executed by the splitter which results in an {@link Iterable} which is passed over to the
	 * iterator. The iterator makes parallel calls to {@code step} for each of the elements in the {@link Iterable}
	 * output of splitter.
	 *
	 * @param step the step which will be iterated paralely, with the ith element output of splitter.
	 * @param es   The {@link ExecutorService} to be used for the parallel iteration
	 * @param <R>  The result Type of this {@code step}
	 *
	 * @return The constructed {@link SpliteratorStep}
	 */
	public final <R> SpliteratorStep<I, O, R> parallelIterate(AbstractStep<O, R> step, ExecutorService es) {
		return new SpliteratorStep<>(name, splitter, new ParallelIteratorStep<>(name + "-iterator", step, ThreadPoolFactory.provided(es)));
	}

	/**
	 * This is the Builder class to construct a {@link Spliterator}
	 * The {@code split} method constructs and returns an instance of {@link Spliterator} from
	 * which an iterator can be set.
	 */
	public final static class SpliteratorBuilder {
		private final String name;

		SpliteratorBuilder(String name) {
			this.name = name;
		}

		public final <T, R> Spliterator<T, R> split(Executable<T, ? extends Iterable<R>> splitter) {
			return new Spliterator<>(this.name, splitter);
		}

		public final <T> Spliterator<T, T> fork(int n) {
			return new Spliterator<>(this.name, (t) -> Stream.iterate(1, (x) -> x + 1)
			                                                 .limit(n)
			                                                 .map((x) -> t)
			                                                 .collect(Collectors.toList()));
		}

		public final <T> Spliterator<T, Integer> indices(int n) {
			return new Spliterator<>(this.name, (t) -> Stream.iterate(1, (x) -> x + 1)
			                                                 .limit(n)
			                                                 .collect(Collectors.toList()));
		}

		public final <T> Spliterator<T, Couple<Integer, T>> indexedFork(int n) {
			return new Spliterator<>(this.name, (t) -> Stream.iterate(1, (x) -> x + 1)
			                                                 .limit(n)
			                                                 .map((x) -> Tuple.of(x, t))
			                                                 .collect(Collectors.toList()));
		}
	}
}
