// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

@FunctionalInterface
public interface Function<T, R> {

    R apply(T t);

    default <V> Function<T, V> andThen(Function<? super R, ? extends V> g) {
        return t -> g.apply(apply(t));
    }

    static <T> Function<T, T> id() {
        return t -> t;
    }

    static <T, R> Function<T, R> returning(R value) {
        return t -> value;
    }
}
