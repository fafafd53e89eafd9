// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.function;

import java.util.Objects;
import java.util.function.Predicate;

@FunctionalInterface
public interface Condition<T> extends Predicate<T> {

    boolean evaluate(T t);

    @Override
    default boolean test(T t) {
        return evaluate(t);
    }

    @Override
    default Condition<T> negate() {
        return t -> !evaluate(t);
    }

    static <T> Condition<T> negate(Condition<T> c) {
        return c.negate();
    }

    static <T> Condition<T> always() {
        return t -> true;
    }

    static Condition<Integer> lesser(int n) {
        return x -> x < n;
    }

    static <T> Condition<T> equal(T value) {
        return t -> Objects.equals(t, value);
    }
}
