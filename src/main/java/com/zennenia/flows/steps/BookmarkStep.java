/*
 * Runs a wrapped step once per flow and bookmark name, reusing a stored value when one exists.
 * execute derives the flow name from the input, picks the context's bookmark store or the default
 * one, and checks uniqueness before doing any work. executeStep reads the stored state: a state
 * carrying this bookmark's name is cast and merged with the input instead of running the step,
 * otherwise the step runs and a successful result is saved. Cleanup for the qualified name follows
 * every outcome.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.BookmarkState;
import com.zennenia.flows.core.BookmarkStore;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Input;
import com.zennenia.flows.exceptions.DuplicateBookmarkNameException;
import com.zennenia.lambda.data.Util;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.Timed;
import com.zennenia.lambda.util.Try;

public final class BookmarkStep<I,O> extends Step<I,O> {
    /**
     * Set at construction and used as the fallback when the execution context supplies no store.
     */
    private final BookmarkStore defaultBookmarkStore = this.getBookmarkStore();

    private final Function<I,String> flowNameF;
    private final String bookmarkName;
    private final BiExecutable<I,O,O> mergeF;
    private final AbstractStep<I,O> step;

    BookmarkStep(final Function<I,String> flowNameF, final String bookmarkName, final BiExecutable<I,O,O> mergeF, final AbstractStep<I,O> step){
        super(bookmarkName);
        this.flowNameF = flowNameF;
        this.bookmarkName = bookmarkName;
        this.mergeF = mergeF;
        this.step = step;
    }

    @Override
    protected final ExecutionResult<O> execute(final ExecutionContext ctx, final I input) {
        final String flowName = this.flowNameF.apply(input);
        // For flow name orders and bookmark charge the qualified name is orders-charge, which is
        // what uniqueness checks, merge frames, saving and cleanup are keyed on.
        final String fqBookmarkName = flowName + '-' + this.bookmarkName;
        final BookmarkStore bookmarkStore =  this.getBookmarkStore(ctx, this.defaultBookmarkStore);

        ExecutionResult<O> res;
        // A result of 1 means the qualified name is already in use in this execution and 2 that
        // the idempotent id is already being retried; any other value lets the step run.
        switch (this.validateUniqueness(bookmarkStore, ctx, fqBookmarkName)){
            case 1:
                res = error(new DuplicateBookmarkNameException(fqBookmarkName, "Flow and Bookmark name combination '"+fqBookmarkName+"' is not unique in the flow execution! Bookmark name (along with flow name if used) must be unique in a flow."), ctx);
                break;
            case 2:
                res = error(new IllegalStateException("Multiple retry attempted! Flow is already being retried with idempotentId " + ctx.idempotentId() + '!'), ctx);
                break;
            default:
                res = executeStep(bookmarkStore, ctx, input, flowName, fqBookmarkName);
                break;

        }
        // Runs after the error branches too, so cleanup happens whatever the outcome.
        this.cleanup(bookmarkStore, ctx.idempotentId(), fqBookmarkName);
        return res;
    }

    private ExecutionResult<O> executeStep(final BookmarkStore bookmarkStore, final ExecutionContext ctx, final I input, final String flowName, final String fqBookmarkName) {
        ExecutionResult<O> res = null;
        BookmarkState bookmarkState = null;
        // The lookup runs inside Try so any throwable from retrieve becomes a Left instead of
        // escaping; it is keyed by flow name, not by the qualified name.
        Either<Exception, BookmarkState> e = Try.execute((Provider<BookmarkState>) () -> {
            try {
                return retrieve(bookmarkStore, ctx, flowName);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }).result();
        if (e.isRight()) {
            bookmarkState = e.right();
        } else {
            e.left().printStackTrace();
            // A failed lookup leaves res set, which skips both the merge and the fresh run below.
            res = error(e.left(), addFrame(ctx, errStepFrame(flowName + "-bookmark-get", Input.of(ctx.idempotentId()), e.left(), -1L)));
        }
        // A stored state under a different bookmark name is ignored and the step runs afresh.
        if(null != bookmarkState && this.bookmarkName.equals(bookmarkState.getName())){
            try{

                final O o = Util.cast(bookmarkState.getValue());
                res = this.merge(ctx, input, fqBookmarkName, o);
            } catch (final Exception ex){
                // Reached only if Util.cast throws, since merge catches its own failures.
                res = error(ex, addFrame(ctx, stepFrame(flowName + "-bookmark", "Existing bookmark value not matching expected type! Bookmarked Type: "+ bookmarkState.getValue().getClass().getTypeName())));
            }
        }

        if(null == res) {
            res = execute(this.step, input, ctx);
            if(res.isSuccess()){
                res = this.save(ctx, bookmarkStore, flowName, this.bookmarkName, fqBookmarkName, res);
            }
        }
        return res;
    }

    /**
     * Throws the given throwable unchecked, letting checked throwables pass out of the Provider
     * lambda.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private ExecutionResult<O> merge(final ExecutionContext ctx, final I input, final String name, final O o) {
        ExecutionResult<O> res;
        try {
            // Times the merge of the input with the stored value; the merged value, not the stored
            // one, becomes the result.
            final Timed.TimedExecution<O> r = Timed.execute(() -> this.mergeF.execute(input, o));
            res = success(r.result(), addFrame(ctx, stepFrame(name, "Fetched bookmarked value!", r.result(), r.duration())));

        } catch (final Exception ex){
            res = error(ex, addFrame(ctx, stepFrame(name + "-merge", ex.getMessage())));
        }
        return res;
    }
}
