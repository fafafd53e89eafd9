// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

@FunctionalInterface
public interface BiConsumer<A, B> {

    void consume(A a, B b);

    static <A, B> BiConsumer<A, B> noOp() {
        return (a, b) -> { };
    }
}
