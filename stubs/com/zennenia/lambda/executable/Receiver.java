// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.executable;

@FunctionalInterface
public interface Receiver<T> {

    void receive(T input) throws Exception;

    default Executable<T, T> yield() {
        return t -> {
            receive(t);
            return t;
        };
    }
}
