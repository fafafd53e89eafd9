// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.executable;

import com.zennenia.lambda.function.Function;

@FunctionalInterface
public interface BiExecutable<A, B, R> {

    R execute(A a, B b) throws Exception;

    static <A, B> BiExecutable<A, B, A> first() {
        return (a, b) -> a;
    }

    static <A, B> BiExecutable<A, B, B> second() {
        return (a, b) -> b;
    }

    default Executable<B, R> exec(A a) {
        return b -> execute(a, b);
    }

    default <X> BiExecutable<A, X, R> composeSecond(Function<X, B> f) {
        return (a, x) -> execute(a, f.apply(x));
    }
}
