// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.tuples;

public final class Tuple {

    private Tuple() {
    }

    public static <A, B> Couple<A, B> of(A first, B second) {
        return new Couple<>(first, second);
    }
}
