package com.zennenia.flows.core;

import com.zennenia.di.core.TypeClass;
import com.zennenia.di.exceptions.SdfException;
import com.zennenia.flows.exceptions.DuplicateBookmarkNameException;
import com.zennenia.flows.exceptions.FlowBreakException;
import com.zennenia.flows.exceptions.FlowConstructException;
import com.zennenia.flows.exceptions.SjfException;
import com.zennenia.flows.steps.BookmarkStep;
import com.zennenia.flows.steps.ConnectorStep;
import com.zennenia.flows.steps.PauseStep;
import com.zennenia.lambda.executable.BiExecutable;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.function.Condition;
import com.zennenia.lambda.function.Function;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractStep <I, O> {

    protected final String name;

    protected AbstractStep(String name) {
        this.name = name;
    }

    /**
     * Static forwarders such as this let a subclass reach the protected members of any step,
     * including steps of other subclasses outside this package, which Java would otherwise forbid
     * through a plain reference.
     */
    protected static <T, R> String name(AbstractStep<T, R> step) {
        return step.name();
    }

    protected String name() {
        return this.name;
    }

    protected static <T, R> boolean isMergeable(AbstractStep<T, R> step) {
        return step.isMergeable();
    }

    /**
     * The argument order is swapped relative to the instance method, so a caller can write
     * execute(step, input, ctx).
     */
    protected static <T, R> ExecutionResult<R> execute(AbstractStep<T, R> step, T input, ExecutionContext ctx) {
        return step.execute(ctx, input);
    }

    /**
     * Pre-hooks run before the call and post-hooks after it. An exception from either hook or from
     * the executable lands in the catch, so a failing hook also produces an error result instead
     * of propagating.
     */
    protected static <T, R> ExecutionResult<R> execute(Executable<T, R> executable, T input
            , ExecutionContext ctx, String name) {

        Input inp = Input.of(input);
        long s = System.currentTimeMillis();
        ExecutionResult<R> res;
        try {
            ctx.applyPreHooks(name, inp);
            R r = executable.execute(input);
            // The duration is taken before the post-hooks run, so time spent in post-hooks is not
            // counted in the frame.
            StepFrame stepFrame = new StepFrame(name, inp, r, System.currentTimeMillis() - s);
            ctx.applyPostHooks(stepFrame);
            res = new ExecutionResult<>(r, ctx.add(stepFrame));
        } catch (Exception e) {
            res = new ExecutionResult<>(e, ctx.add(StepFrame.error(name, inp, e, System.currentTimeMillis() - s)));
            // The error is reported to the configured instance's error handler only after the
            // error frame is recorded.
            SjfConfiguration.configuredInstance().notifyError(e);
        }
        return res;
    }

    /**
     * Failure here comes back as the Left of the Either, not as a thrown exception, so there is no
     * try/catch. An exception thrown by a hook or by apply propagates to the caller, and
     * notifyError is not called.
     */
    protected static <T, R> ExecutionResult<R> execute(Function<T, Either<Exception, R>> executable
            , T input, ExecutionContext ctx, String name) {

        Input inp = Input.of(input);
        long s = System.currentTimeMillis();
        ctx.applyPreHooks(name, inp);
        Either<Exception, R> r = executable.apply(input);
        long e = System.currentTimeMillis();
        ExecutionResult<R> res;
        if (r.isRight()) {
            StepFrame stepFrame = new StepFrame(name, inp, r.right(), e - s);
            ctx.applyPostHooks(stepFrame);
            res = new ExecutionResult<>(r.right(), ctx.add(stepFrame));
        } else {
            res = new ExecutionResult<>(r.left(), ctx.add(StepFrame.error(name, inp, r.left(), e - s)));
        }
        return res;
    }

    /**
     * The executable chooses a step from the input, and that step then runs on the same input. The
     * whole nested run is recorded as one frame, with the nested frames attached as sub-steps.
     */
    protected static <T, R> ExecutionResult<R> flatExecute(Executable<? super T,
            AbstractStep<? super T, R>> executable, T input
            , ExecutionContext ctx, String name) {
        Input inp = Input.of(input);
        long s = System.currentTimeMillis();
        ExecutionResult<R> res;
        try {
            ctx.applyPreHooks(name, inp);
            AbstractStep<? super T, R> step = executable.execute(input);
            // Running on a copy keeps the nested step's frames out of ctx. They are then collected
            // from r and attached to the single parent frame added below.
            ExecutionResult<R> r = step.execute(ctx.copy(null), input);
            long e = System.currentTimeMillis();
            // Post-hooks fire only when the nested run succeeded, but a frame is added to ctx
            // either way.
            if (r.isSuccess()) {
                StepFrame stepFrame = new StepFrame(name, inp, r, e - s);
                ctx.applyPostHooks(stepFrame);
            }
            // The nested result and its error are both passed through, so a failure inside the
            // chosen step shows up as this result's error without any exception being thrown here.
            res = new ExecutionResult<>(r.result(), r.error(),
                    ctx.add(new StepFrame(name, inp, r.executionContext().frames(), r, e - s)));
        } catch (Exception e) {
            res = new ExecutionResult<>(e, ctx.add(StepFrame.error(name, inp, e, System.currentTimeMillis() - s)));
            SjfConfiguration.configuredInstance().notifyError(e);
        }
        return res;
    }

    /**
     * Unlike the single-input variant, this one runs no pre- or post-hooks and does not call
     * notifyError. It only times the call and records a frame with both inputs.
     */
    protected static <A, B, R> ExecutionResult<R> execute(BiExecutable<A, B, R> executable
            , A inpA, B inpB, ExecutionContext ctx, String name) {
        Input inp = Input.of(inpA, inpB);
        long s = System.currentTimeMillis();
        ExecutionResult<R> res;
        try {
            R r = executable.execute(inpA, inpB);
            res = new ExecutionResult<>(r, ctx.add(new StepFrame(name, inp, r, System.currentTimeMillis() - s)));
        } catch (Exception e) {
            res = new ExecutionResult<>(e, ctx.add(StepFrame.error(name, inp, e, System.currentTimeMillis() - s)));
        }
        return res;
    }

    /**
     * A condition that throws yields an error result rather than false, so callers must check for
     * success before reading the boolean.
     */
    protected static <A> ExecutionResult<Boolean> evaluate(String name, Condition<A> condition, A input
            , ExecutionContext ctx) {
        Input inp = Input.of(input);
        long s = System.currentTimeMillis();
        ExecutionResult<Boolean> res;
        try {
            boolean flag = condition.evaluate(input);
            res = new ExecutionResult<>(flag, ctx.add(new StepFrame(name, inp, flag, System.currentTimeMillis() - s)));
        } catch (Exception e) {
            res = new ExecutionResult<>(e, ctx.add(StepFrame.error(name, inp, e, System.currentTimeMillis() - s)));
        }
        return res;
    }

    protected static StepFrame stepFrame(String name, String msg) {
        // With no timing available, -1 is passed as the duration.
        return new StepFrame(name, msg, -1);
    }

    protected static StepFrame stepFrame(String name, String msg, long duration) {
        return new StepFrame(name, msg, duration);
    }

    protected static StepFrame stepFrame(String name, String msg, Object output, long duration) {
        return new StepFrame(name, msg, output, duration);
    }

    protected static StepFrame stepFrame(String name, Input input, Object output, long duration) {
        return new StepFrame(name, input, output, duration);
    }

    protected static StepFrame stepFrame(String name, Input input, List<StepFrame> subSteps, Object output
            , long duration) {
        return new StepFrame(name, input, subSteps, output, duration);
    }

    protected static StepFrame errStepFrame(String name, Input input, Exception error, long duration) {
        return StepFrame.error(name, input, error, duration);
    }

    protected static <T> ExecutionResult<T> success(T result, ExecutionContext ctx) {
        return new ExecutionResult<>(result, ctx);
    }

    protected static <T> ExecutionResult<T> error(Exception error, ExecutionContext ctx) {
        return new ExecutionResult<>(error, ctx);
    }

    protected static <T> ExecutionResult<T> executionResult(T result, Exception error, ExecutionContext ctx) {
        return new ExecutionResult<>(result, error, ctx);
    }

    /**
     * Needs SjfConfiguration to be configured; otherwise it throws SjfException. A null from the
     * resolver is turned into an SdfException, so this method never returns null.
     */
    protected static <T> T dynamicResolve(TypeClass<T> typeClass, Map<String, Object> params) {
        if (SjfConfiguration.isConfigured()) {
            T res = SjfConfiguration.configuredInstance().getDependencyResolver().dynamicResolve(typeClass, params);
            if (res == null) {
                throw new SdfException("Sjf not configured! Hint: Configure SJF with default configuration " +
                        "'SjfConfiguration.defaultConfiguration().configure()' beforehand.");
            }
            return res;
        } else {
            throw new SjfException("SJF is not configured!");
        }
    }

    protected static <T> T dynamicResolve(String id, TypeClass<T> typeClass, Map<String, Object> params) {
        if (SjfConfiguration.isConfigured()) {
            T res = SjfConfiguration.configuredInstance().getDependencyResolver().dynamicResolve(id, typeClass, params);
            if (res == null) {
                throw new SdfException("Sjf not configured! Hint: Configure SJF with default configuration " +
                        "'SjfConfiguration.defaultConfiguration().configure()' beforehand,");
            }
            return res;
        } else {
            throw new SjfException("SJF is not configured!");
        }
    }

    /**
     * The parameters are handed to the resolver by name, so the map keys here have to be the
     * argument names the resolver is given for PauseStep.
     */
    protected static <T> PauseStep<T> pauseStep(Condition<T> condition, long intervalInMillis, int maxWaitTimeInSeconds) {
        Map<String, Object> params = new HashMap<>();
        params.put("condition", condition);
        params.put("intervalMillis", intervalInMillis);
        params.put("maxWaitSecs", maxWaitTimeInSeconds);
        try {
            // The anonymous subclass keeps the full generic type PauseStep<T> available at runtime
            // for the resolver.
            TypeClass<PauseStep<T>> tt = new TypeClass<PauseStep<T>>() {
            };
            return dynamicResolve(tt, params);
        } catch (ClassNotFoundException e) {
            throw new FlowConstructException("Failed to construct pause step! Please contact SJF Team. Error: "
                    + e.getMessage());
        }
    }

    protected static <A, B, C> ConnectorStep<A, B, C> connectorStep(String name
            , AbstractStep<A, B> before, AbstractStep<? super B, C> after) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("before", before);
        params.put("after", after);
        try {
            TypeClass<ConnectorStep<A, B, C>> tt = new TypeClass<ConnectorStep<A, B, C>>() {
            };
            return dynamicResolve(tt, params);
        } catch (ClassNotFoundException | SdfException e) {
            // When resolution fails because of a duplicate bookmark name, a new
            // DuplicateBookmarkNameException is thrown with the same name and message. Callers can
            // then catch that case on its own, and every other failure becomes
            // FlowConstructException.
            if (e.getCause() != null && e.getCause() instanceof DuplicateBookmarkNameException) {
                DuplicateBookmarkNameException de = (DuplicateBookmarkNameException) e.getCause();
                throw new DuplicateBookmarkNameException(de.getBookmarkName(), de.getMessage());
            }
            throw new FlowConstructException("Failed to construct join step! Please contact SJF Team. Error: "
                    + e.getMessage());
        }
    }

    protected static <A, B> BookmarkStep<A, B> bookmarkStep(Function<A, String> flowNameF, String name
            , BiExecutable<A, B, B> mergeF, AbstractStep<A, B> step) {
        Map<String, Object> params = new HashMap<>();
        params.put("flowNameF", flowNameF);
        params.put("name", name);
        params.put("mergeF", mergeF);
        params.put("step", step);
        try {
            TypeClass<BookmarkStep<A, B>> tt = new TypeClass<BookmarkStep<A, B>>() {
            };
            return dynamicResolve(tt, params);
        } catch (ClassNotFoundException | SdfException e) {
            // Same unwrapping as in connectorStep: a duplicate bookmark name keeps its own
            // exception type, and any other failure is reported as a construction error.
            if (e.getCause() != null && e.getCause() instanceof DuplicateBookmarkNameException) {
                DuplicateBookmarkNameException de = (DuplicateBookmarkNameException) e.getCause();
                throw new DuplicateBookmarkNameException(de.getBookmarkName(), de.getMessage());
            }
            throw new FlowConstructException("Failed to construct bookmark step! Please contact SJF Team. Error: "
                    + e.getMessage());
        }
    }

    protected static <T, R> SimpleStep<T, R> simpleStep(Function<T, R> f) {
        return new SimpleStep<>(f);
    }

    protected static BookmarkStore getBookmarkStore() {
        return BookmarkStore.getBookmarkStore();
    }

    protected static BookmarkStore getBookmarkStore(ExecutionContext ctx, BookmarkStore defaultStore) {
        // A store set on the context takes precedence, and defaultStore is used only when the
        // context has none.
        return Optional.ofNullable(ctx.getBookmarkStore()).orElse(defaultStore);
    }

    protected static int validateUniqueness(BookmarkStore store, ExecutionContext ctx, String fqBm) {
        return store.validateUniqueness(ctx, fqBm);
    }

    protected static BookmarkState retrieve(BookmarkStore store, ExecutionContext ctx
            , String flowName) throws Exception {
        return store.retrieve(ctx, flowName);
    }

    protected static <O> ExecutionResult<O> save(ExecutionContext ctx, BookmarkStore store, String flowName
            , String bookmarkName, String fqBm, ExecutionResult<O> res) {
        // Holding the context's lock means two saves sharing that lock cannot run store.save at
        // the same time.
        synchronized (ctx.getLock()) {
            return store.save(ctx, flowName, bookmarkName, fqBm, res);
        }
    }

    protected static void cleanup(BookmarkStore store, String id, String bm) {
        store.clear(id, bm);
    }

    protected static Session session() {
        return Session.current();
    }

    protected static ExecutionContext copy(ExecutionContext ctx, Session session) {
        return ctx.copy(session);
    }

    protected static void setVar(ExecutionContext ctx, String key, Object val) {
        ctx.setVar(key, val);
    }

    protected static<T> T getVar(ExecutionContext ctx, String key, Class<T> type, T defaultVal) {
        return ctx.getVar(key, type, defaultVal);
    }

    protected static boolean notFlowBreak(Exception ex) {
        // Both FlowBreakException and SjfException count as flow breaks, including their
        // subclasses, so this returns false for them and true for any other exception.
        boolean flag = ex instanceof FlowBreakException
                || ex instanceof SjfException;
        return !flag;
    }

    protected static List<StepFrame> stepFrames(ExecutionContext ctx) {
        return ctx.frames();
    }

    protected static ExecutionContext addFrame(ExecutionContext ctx, StepFrame frame) {
        return ctx.add(frame);
    }

    protected static ExecutionContext merge(ExecutionContext source, ExecutionContext from, boolean isNew) {
        // Marks whether the first frame of the merged context starts a new run. An empty frame
        // list is skipped, so get(0) never fails.
        if (!from.frames().isEmpty())
            from.frames().get(0).setFirst(isNew);
        return source.mergeFrames(from);
    }

    protected static void log(ExecutionContext ctx, String msg) {
        ctx.getLogger().consume(msg);
    }

    /**
     * When maxWaitTimeMillis is positive, the deadline is fixed once, before looping. For example,
     * 5000 ms with a 1000 ms interval re-checks about every second and gives up after roughly five
     * seconds even if the condition stays true. Zero or a negative value waits until the condition
     * itself turns false, with no upper bound.
     */
    protected static<T> void conditionalPause(Condition<T> pauseCondition, T input, long maxWaitTimeMillis
            , long pauseIntervalMillis) {
        Condition<T> condition;
        if (maxWaitTimeMillis > 0) {
            long endTime = System.currentTimeMillis() + maxWaitTimeMillis;
            condition = v -> pauseCondition.evaluate(v) && System.currentTimeMillis() < endTime;
        } else {
            condition = pauseCondition;
        }
        while (condition.evaluate(input)) {
            pause(pauseIntervalMillis);
        }
    }

    protected static void pause(long timeToSleep) {
        SjfUtil.sleep(timeToSleep);
    }

    /**
     * Steps are not mergeable unless a subclass overrides this.
     */
    protected boolean isMergeable() { return false; }

    /**
     * Returns this step unchanged and ignores the retry context, so retries only apply in
     * subclasses that override it.
     */
    public AbstractStep<I, O> withRetry(RetryContext retryContext) {
        return this;
    }

    protected abstract ExecutionResult<O> execute(ExecutionContext ctx, I input);
}
