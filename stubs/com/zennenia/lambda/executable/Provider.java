// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.executable;

@FunctionalInterface
public interface Provider<R> {

    R provide() throws Exception;

    default <T> Executable<T, R> toExecutable() {
        return ignored -> provide();
    }
}
