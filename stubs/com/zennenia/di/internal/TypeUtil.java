// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.internal;

public final class TypeUtil {

    private TypeUtil() {
    }

    public static <T> T typeCast(Class<T> type, Object value) {
        return type.cast(value);
    }
}
