// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type argument: create it as an anonymous subclass, new TypeClass<Foo<Bar>>() {}.
 */
public abstract class TypeClass<T> {

    private final Class<T> rawType;

    @SuppressWarnings("unchecked")
    protected TypeClass() throws ClassNotFoundException {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        if (!(raw instanceof Class))
            throw new ClassNotFoundException("No class for type " + type.getTypeName());
        this.rawType = (Class<T>) raw;
    }

    public Class<T> getRawType() {
        return rawType;
    }
}
