/*
 * Dependency provider methods for steps whose constructor arguments arrive at request time. Each
 * parameter is bound through a @Realtime key, and each provider is declared with singleton =
 * false, building a fresh step on every call. Only the connector step's name is marked nullable.
 */
package com.zennenia.flows.steps;

import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.annotations.Realtime;
import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Function;

public final class StepsModule {

    @DependencyProvider(singleton = false)
    <I, O> BookmarkStep<I, O> bookmarkStep(@Realtime(key = "flowNameF") Function<I, String> flowNameF,
                                           @Realtime(key = "name") String name,
                                           @Realtime(key = "mergeF") BiExecutable<I, O, O> mergeF,
                                           @Realtime(key = "step") AbstractStep<I, O> step) {
        return new BookmarkStep<>(flowNameF, name, mergeF, step);
    }

    @DependencyProvider(singleton = false)
    <I, O, R> ConnectorStep<I, O, R> connectorStep(@Realtime(key = "name", nullable = true) String name,
                                                   @Realtime(key = "before") AbstractStep<I, O> before,
                                                   @Realtime(key = "after") AbstractStep<O, R> after) {
        return new ConnectorStep<>(name, before, after);
    }

    /**
     * The key names carry the units: the poll interval is in milliseconds and the maximum wait in
     * seconds, so a two-minute limit is passed as maxWaitSecs = 120.
     */
    @DependencyProvider(singleton = false)
    <T> PauseStep<T> conditionalPauseStep(@Realtime(key = "condition") Condition<T> condition,
                                          @Realtime(key = "intervalMillis") long intervalInMillis,
                                          @Realtime(key = "maxWaitSecs") int maxWaitSecs) {
        return new PauseStep<>(condition, intervalInMillis, maxWaitSecs);
    }
}
