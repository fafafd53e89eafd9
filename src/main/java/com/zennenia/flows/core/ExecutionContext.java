package com.zennenia.flows.core;

import com.zennenia.di.internal.TypeUtil;
import com.zennenia.lambda.function.BiConsumer;
import com.zennenia.lambda.function.Consumer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is the context carrier for the steps in the execution.
 *
 * <p>It holds certain details about the execution which is specific to the current running state of execution
 *    of a flow, step or a frame.
 * </p>
 *
 */
public final class ExecutionContext implements Serializable {

    private final String executionId;
    private final String idempotentId;
    /**
     * The lock, logger, hooks and bookmark store are transient, so they are null after
     * deserialization until updateTransientFields copies them back from a live context.
     */
    private transient Object lock;
    private transient Consumer<String> logger;
    private transient List<BiConsumer<String, Input>> preHooks;
    private transient List<Consumer<StepFrame>> postHooks;
    private transient BookmarkStore bookmarkStore;
    private final Map<String, Object> vars;
    private List<StepFrame> stepFrames;


    /**
     * Constructor for the execution context. It sets the additional parameters useful for the execution to
     * initiate the steps. Each execution of a top level flow will have a unique context.
     * Each time the execution is called, a unique execution id is assigned to the execution.
     *
     * @param logger     logger function to be used for logging
     * @param preHooks   list of functions to be executed prior to the actual execution
     * @param postHooks  list of functions to be executed after the actual execution
     */
    ExecutionContext(Consumer<String> logger, List<BiConsumer<String, Input>> preHooks,
                     List<Consumer<StepFrame>> postHooks) {
        this(null, logger, preHooks, postHooks, null);
    }

    ExecutionContext(Consumer<String> logger, List<BiConsumer<String, Input>> preHooks,
                     List<Consumer<StepFrame>> postHooks, BookmarkStore bookmarkStore) {
        this(null, logger, preHooks, postHooks, bookmarkStore);
    }

    ExecutionContext(String idempotentId, Consumer<String> logger, List<BiConsumer<String, Input>> preHooks,
                     List<Consumer<StepFrame>> postHooks) {
        this(idempotentId, logger, preHooks, postHooks, null);
    }

    ExecutionContext(String idempotentId, Consumer<String> logger, List<BiConsumer<String, Input>> preHooks,
                     List<Consumer<StepFrame>> postHooks, BookmarkStore bookmarkStore) {
        // Each new top-level context gets a random execution id, its own lock object and a
        // concurrent vars map. The map rejects null keys and values, so setVar with a null value
        // throws.
        this(UUID.randomUUID().toString(), idempotentId, new Object(), logger, preHooks, postHooks, bookmarkStore,
                new ConcurrentHashMap<>());
    }

    private ExecutionContext(String execId, String idempotentId, Object lock, Consumer<String> logger,
                             List<BiConsumer<String, Input>> preHooks, List<Consumer<StepFrame>> postHooks,
                             BookmarkStore bookmarkStore, Map<String, Object> vars, Session session) {
        this(execId, idempotentId, lock, logger, preHooks, postHooks, bookmarkStore, vars);
        // The session is installed only after every field has been assigned by the delegated
        // constructor.
        Session.set(session);
    }

    private ExecutionContext(String execId, String idempotentId, Object lock, Consumer<String> logger,
                             List<BiConsumer<String, Input>> preHooks, List<Consumer<StepFrame>> postHooks,
                             BookmarkStore bookmarkStore, Map<String, Object> vars) {
        this.executionId = execId;
        // A null or blank idempotent id is replaced by a random UUID, so idempotentId() never
        // returns null.
        this.idempotentId = Optional.ofNullable(idempotentId).filter(SjfUtil::isNotBlank)
                .orElse(UUID.randomUUID().toString());
        this.lock = lock;
        this.logger = logger;
        this.preHooks = preHooks;
        this.postHooks = postHooks;
        this.bookmarkStore = bookmarkStore;
        this.vars = vars;
        this.stepFrames = new ThreadSafeList<>();
    }

    public String executionId() {
        return executionId;
    }

    public final String idempotentId() {
        return idempotentId;
    }

    final Object getLock() {
        return lock;
    }

    final Consumer<String> getLogger() {
        return logger;
    }

    final BookmarkStore getBookmarkStore() {
        return bookmarkStore;
    }

    /**
     * The copy shares the ids, lock, hooks, store and the same vars map, but starts with its own
     * empty frame list.
     */
    final ExecutionContext copy(Session session) {
        return new ExecutionContext(executionId, idempotentId, lock, logger, preHooks, postHooks,
                                    bookmarkStore, vars, session);
    }

    /**
     * Only the transient fields are taken from ctx; executionId, idempotentId, vars and frames
     * stay as they are.
     */
    final void updateTransientFields(ExecutionContext ctx) {
        this.lock          = ctx.lock;
        this.logger        = ctx.logger;
        this.preHooks      = ctx.preHooks;
        this.postHooks     = ctx.postHooks;
        this.bookmarkStore = ctx.bookmarkStore;
    }

    final void setVar(String key, Object val) {
        vars.put(key, val);
    }

    @SuppressWarnings("unchecked")
    final <T> T getVar(String key, Class<T> type, T defaultVal) {
        T res = defaultVal;
        Object val = vars.get(key);
        if (val != null) {
            res = (T) TypeUtil.typeCast(type, val);
        }
        return res;
    }

    final List<StepFrame> frames() {
        return stepFrames;
    }

    final ExecutionContext add(StepFrame frame) {
        // Only the frame added to an empty list is marked first; the trace printer and the HTML
        // renderer style it differently.
        if (stepFrames.isEmpty()) {
            frame.setFirst(true);
        }
        stepFrames.add(frame);
        return this;
    }

    final ExecutionContext mergeFrames(ExecutionContext that) {
        // The shorter list is copied into the longer one, and this context's frames always come
        // first. With 2 frames here and 5 in that, the 2 are inserted at the front of that's list,
        // and both contexts then hold the same list object.
        if (this.stepFrames.size() > that.stepFrames.size()) {
            this.stepFrames.addAll(that.stepFrames);
        } else {
            that.stepFrames.addAll(0, this.stepFrames);
            this.stepFrames = that.stepFrames;
        }
        return this;
    }

    final void applyPreHooks(String name, Input input) {
        // Hooks run in registration order; an exception from one hook stops the rest and reaches
        // the caller.
        preHooks.forEach(c -> c.consume(name, input));
    }

    final void applyPostHooks(StepFrame stepFrame) {
        postHooks.forEach(c -> c.consume(stepFrame));
    }
}
