// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.executable;

@FunctionalInterface
public interface Executable<T, R> {

    R execute(T input) throws Exception;

    static <T> Executable<T, T> id() {
        return t -> t;
    }
}
