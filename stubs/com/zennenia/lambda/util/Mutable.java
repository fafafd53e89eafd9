// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.util;

import com.zennenia.lambda.function.Function;

public final class Mutable<T> {

    private T value;

    private Mutable(T value) {
        this.value = value;
    }

    public static <T> Mutable<T> of(T value) {
        return new Mutable<>(value);
    }

    public synchronized Mutable<T> mutate(Function<T, T> f) {
        value = f.apply(value);
        return this;
    }

    public synchronized T get() {
        return value;
    }
}
