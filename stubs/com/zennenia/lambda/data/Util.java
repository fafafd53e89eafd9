// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.data;

public final class Util {

    private Util() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }
}
