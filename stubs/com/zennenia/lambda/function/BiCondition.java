// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

@FunctionalInterface
public interface BiCondition<A, B> {

    boolean evaluate(A a, B b);

    default BiCondition<A, B> negate() {
        return (a, b) -> !evaluate(a, b);
    }

    default Condition<B> eval(A a) {
        return b -> evaluate(a, b);
    }
}
