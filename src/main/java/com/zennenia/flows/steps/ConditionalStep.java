/*
 * Chooses a step by testing conditions on the input in the order their branches were added, like
 * an if-else chain. The first branch comes from the constructor; when creates a named partial
 * branch whose then appends to the list, and otherwise sets a fallback. At run time the first
 * condition that holds runs its step, a failing condition stops the search with its error, and
 * when none hold the fallback runs or a PatternExhaustedException error is returned.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.exceptions.PatternExhaustedException;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.Condition;

import java.util.LinkedList;
import java.util.List;

public final class ConditionalStep<I,O> extends NestedStep<I,O> {
    private final List<ConditionBranch<I,O>> conditionalSteps;
    private AbstractStep<I,O> defaultStep;

    ConditionalStep(final String stepName, final String branchName, final Condition<I> cond, final AbstractStep<I,O> step){
        super(stepName);
        this.conditionalSteps = new LinkedList<>();
        this.conditionalSteps.add(new ConditionBranch<>(branchName, cond, step));
    }

    public final PartialStep<I,O,ConditionalStep<I,O>> when(final Condition<I> cond){
        // The number is taken when when is called, as the current branch count plus one: after the
        // constructor's single branch a step named route yields route::branch-2.
        return this.when(this.name() + "::branch-" + ConditionalStep.this.branchNumber(), cond);
    }

    public final PartialStep<I,O,ConditionalStep<I,O>> when(final String name, final Condition<I> cond){
        return ConditionalStep.this.new ConditionalWhen(name, cond);
    }

    public final Step<I,O> otherwise(final Executable<I,O> defaultExecutable) {
        return this.otherwise(Step.lift(this.name() + "::default", defaultExecutable));
    }

    public final Step<I,O> otherwise(final AbstractStep<I,O> defaultStep) {
        this.defaultStep = defaultStep;
        return this;
    }

    @Override
    protected final ExecutionResult<O> executeStep(final ExecutionContext ctx, final I input) {
        ExecutionResult<O> res = null;
        boolean flag;
        // Branches are tried in list order, so an earlier branch wins when several conditions
        // hold.
        for(final ConditionBranch<I,O> cb : this.conditionalSteps){
            final ExecutionResult<Boolean> eRes = evaluate(cb.conditionName, cb.condition, input, ctx);
            if(eRes.isSuccess()){
                // A null condition result counts as false and the loop moves on.
                flag = eRes.result() != null && eRes.result();
            } else {
                // The error keeps the context returned by the evaluation rather than ctx.
                res = error(eRes.error(), eRes.executionContext());
                break;
            }

            if (flag) {
                res = execute(cb.step, input, ctx);
                break;
            }
        }

        // res is still null only when the loop ended with no true condition and no evaluation
        // error.
        if(null == res) {
            if (defaultStep == null) {
                res = error(new PatternExhaustedException(this.name(), input), ctx);
            } else {
                res = execute(defaultStep, input, ctx);
            }
        }
        return res;
    }

    private ConditionalStep<I,O> addStep(final String name, final Condition<I> cond, final AbstractStep<I,O> step){
        this.conditionalSteps.add(new ConditionBranch<>(name, cond, step));
        return this;
    }

    private int branchNumber(){
        return this.conditionalSteps.size() + 1;
    }

    private class ConditionalWhen implements PartialStep<I,O,ConditionalStep<I,O>>{
        private final String name;
        private final Condition<I> cond;

        private ConditionalWhen(final String name, final Condition<I> cond){
            this.name = name;
            this.cond = cond;
        }

        public final ConditionalStep<I,O> then(final Executable<I,O> executable) {
            // The lifted step is named after the branch with a -step suffix.
            return this.then(Step.lift(this.name + "-step", executable));
        }

        @Override
        public final ConditionalStep<I,O> then(final AbstractStep<I,O> step) {
            return ConditionalStep.this.addStep(this.name, cond, step);
        }
    }

    private static class ConditionBranch<T,R> {
        private final String conditionName;
        private final Condition<T> condition;
        private final AbstractStep<T,R> step;

        private ConditionBranch(final String name, final Condition<T> condition, final AbstractStep<T,R> step){
            this.conditionName = name;
            this.condition = condition;
            this.step = step;
        }
    }
}
