// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

@FunctionalInterface
public interface BiFunction<A, B, R> {

    R apply(A a, B b);

    default Function<B, R> ap(A a) {
        return b -> apply(a, b);
    }
}
