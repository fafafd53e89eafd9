// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

@FunctionalInterface
public interface Consumer<T> {

    void consume(T t);

    static <T> Consumer<T> noOp() {
        return t -> { };
    }
}
