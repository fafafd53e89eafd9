// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.core;

import java.util.function.Consumer;

public final class DependencyResolverConfig {

    final Consumer<String> loggerF;
    final Object[] dependencyProviders;
    final String[] basePackages;

    private DependencyResolverConfig(Builder builder) {
        this.loggerF = builder.loggerF;
        this.dependencyProviders = builder.dependencyProviders;
        this.basePackages = builder.basePackages;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Consumer<String> loggerF = msg -> { };
        private Object[] dependencyProviders = new Object[0];
        private String[] basePackages = new String[0];

        private Builder() {
        }

        public Builder setLoggerF(Consumer<String> loggerF) {
            this.loggerF = loggerF;
            return this;
        }

        public Builder setDependencyProviders(Object... dependencyProviders) {
            this.dependencyProviders = dependencyProviders;
            return this;
        }

        public Builder setBasePackages(String... basePackages) {
            this.basePackages = basePackages;
            return this;
        }

        public DependencyResolverConfig build() {
            return new DependencyResolverConfig(this);
        }
    }
}
