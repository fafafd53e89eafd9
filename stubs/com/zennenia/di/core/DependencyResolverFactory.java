// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.core;

import com.zennenia.di.exceptions.SdfException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one resolver per named context.
 */
public final class DependencyResolverFactory {

    private static final Map<String, DependencyResolver> RESOLVERS = new ConcurrentHashMap<>();

    private DependencyResolverFactory() {
    }

    public static void configureResolver(String context, DependencyResolverConfig config) {
        RESOLVERS.put(context, new DependencyResolver(config));
    }

    public static DependencyResolver resolver(String context) {
        DependencyResolver resolver = RESOLVERS.get(context);
        if (resolver == null)
            throw new SdfException("No resolver configured for context '" + context + "'!");
        return resolver;
    }
}
