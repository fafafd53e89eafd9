// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.util;

import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.function.Producer;

public final class Timed {

    private Timed() {
    }

    public static <T> TimedExecution<T> execute(Provider<T> provider) throws Exception {
        long s = System.currentTimeMillis();
        T res = provider.provide();
        return new TimedExecution<>(res, System.currentTimeMillis() - s);
    }

    public static <T> TimedExecution<T> apply(Producer<T> producer) {
        long s = System.currentTimeMillis();
        T res = producer.produce();
        return new TimedExecution<>(res, System.currentTimeMillis() - s);
    }

    public static final class TimedExecution<T> {
        private final T result;
        private final long duration;

        private TimedExecution(T result, long duration) {
            this.result = result;
            this.duration = duration;
        }

        public T result() {
            return result;
        }

        /**
         * In milliseconds.
         */
        public long duration() {
            return duration;
        }
    }
}
