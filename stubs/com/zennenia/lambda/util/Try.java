// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.util;

import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.function.Producer;

/**
 * A lazy computation that may fail. The block runs once, at the first call that needs its outcome.
 */
public final class Try<T> implements Producer<Either<Exception, T>> {

    /**
     * A throwing block with no result.
     */
    @FunctionalInterface
    public interface Block {
        void run() throws Exception;
    }

    private final Producer<Either<Exception, T>> block;
    private Either<Exception, T> outcome;

    private Try(Producer<Either<Exception, T>> block) {
        this.block = block;
    }

    public static <T> Try<T> execute(Provider<T> provider) {
        return new Try<>(() -> {
            try {
                return Either.right(provider.provide());
            } catch (Exception ex) {
                return Either.left(ex);
            }
        });
    }

    public static Try<Void> execute(Block block) {
        return execute(() -> {
            block.run();
            return null;
        });
    }

    public synchronized Either<Exception, T> result() {
        if (outcome == null)
            outcome = block.produce();
        return outcome;
    }

    @Override
    public Either<Exception, T> produce() {
        return result();
    }

    public void run() {
        result();
    }

    public Try<T> recover(Function<Exception, ? extends T> f) {
        return new Try<>(() -> {
            Either<Exception, T> e = result();
            return e.isRight() ? e : Either.right(f.apply(e.left()));
        });
    }

    public Try<T> log(Consumer<Exception> logger) {
        return new Try<>(() -> {
            Either<Exception, T> e = result();
            if (e.isLeft())
                logger.consume(e.left());
            return e;
        });
    }

    public Try<T> mapException(Function<Exception, ? extends Exception> f) {
        return new Try<>(() -> {
            Either<Exception, T> e = result();
            return e.isRight() ? e : Either.left(f.apply(e.left()));
        });
    }

    public T resultOrThrow() {
        Either<Exception, T> e = result();
        if (e.isRight())
            return e.right();
        if (e.left() instanceof RuntimeException)
            throw (RuntimeException) e.left();
        throw new RuntimeException(e.left());
    }
}
