/*
 * Dispatches the input to one of several steps by a key extracted from it, like a switch
 * statement. Keys are held in a hash map, so lookup uses the key's equals and hashCode; match and
 * its or calls gather keys, then registers one step for all of them, and otherwise sets a
 * fallback. With no step for the key and no fallback, the result is a PatternExhaustedException
 * error.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.exceptions.PatternExhaustedException;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.Function;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ComparableStep<I,T,O> extends NestedStep<I,O> {
    private AbstractStep<I,O> defaultStep;
    private final Function<I,T> extractor;
    private final Map<T, AbstractStep<I,O>> comparableSteps;

    ComparableStep(final String name, final Function<I,T> extractor, final AbstractStep<I,O> step, final List<T> keys){
        super(name);
        this.extractor = extractor;
        this.comparableSteps = new HashMap<>();
        keys.forEach(k -> comparableSteps.put(k, step));
    }

    public final ComparableStep<I,T,O>.Match match(T key){
        return ComparableStep.this.new Match(key);
    }

    public final Step<I,O> otherwise(final Executable<I,O> defaultExecutable) {
        return this.otherwise(Step.lift(this.name() + "::default", defaultExecutable));
    }

    public final Step<I,O> otherwise(final AbstractStep<I,O> defaultStep) {
        // Calling otherwise again replaces the fallback; the returned step is this same instance.
        this.defaultStep = defaultStep;
        return this;
    }

    @Override
    protected final ExecutionResult<O> executeStep(final ExecutionContext ctx, final I input) {
        // An extracted key of null is looked up like any other, since HashMap accepts a null key.
        final AbstractStep<I,O> step = this.comparableSteps.get(this.extractor.apply(input));
        ExecutionResult<O> res;

        if(step == null) {
            if(defaultStep == null){
                res = error(new PatternExhaustedException(this.name(), input), ctx);
            } else {
                res = execute(this.defaultStep, input, ctx);
            }
        } else {
            res = execute(step, input, ctx);
        }
        return res;
    }

    private ComparableStep<I,T,O> addStep(final List<T> keys, final AbstractStep<I,O> step){
        // A key registered again replaces the step stored for it earlier.
        keys.forEach(k -> comparableSteps.put(k, step));
        return this;
    }

    public final class Match implements PartialStep<I,O,ComparableStep<I,T,O>>{
        private final List<T> keys;

        private Match(final T key){
            this.keys = new LinkedList<>();
            this.keys.add(key);
        }

        public final ComparableStep<I,T,O>.Match or(final T key){
            this.keys.add(key);
            return this;
        }

        public final ComparableStep<I,T,O> then(final Executable<I,O> executable) {
            // The lifted step is named from the key list, so keys 1 and 2 give match-[1, 2].
            return this.then(Step.lift("match-"+this.keys, executable));
        }

        @Override
        public final ComparableStep<I,T,O> then(final AbstractStep<I,O> step) {
            return ComparableStep.this.addStep(this.keys, step);
        }
    }
}
