// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

@FunctionalInterface
public interface Producer<T> {

    T produce();

    static <T> Producer<T> defer(T value) {
        return () -> value;
    }
}
