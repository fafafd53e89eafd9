/*
 * Serves as the base for bookmark persistence: subclasses store and load one Bookmark per
 * idempotent id through set and get, and may use the Java-serialization helpers here. On top of
 * that, the base class keeps an in-memory cache of loaded bookmarks and a per-id record of which
 * execution owns the id and which bookmark names it has used. Steps check a name with
 * validateUniqueness, read with retrieve, persist with save and drop the cached entries with
 * clear.
 */
package com.zennenia.flows.core;

import com.zennenia.lambda.data.Util;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.Try;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BookmarkStore {

    private final Map<String, Bookmark> bookmarks = new ConcurrentHashMap<>();
    private final Map<String, BookmarkKeys> idBookmarkMap = new ConcurrentHashMap<>();

    protected BookmarkStore() {

    }

    public abstract String type();

    public abstract void set(String id, Bookmark bookmark) throws Exception;

    public abstract Bookmark get(String id, Bookmark defaultValue) throws Exception;

    protected byte[] serialize(Bookmark obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] res;
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            res = bos.toByteArray();
        } finally {
            // Closing is wrapped in Try so a failure while closing does not replace the result or
            // the original exception.
            Try.execute(bos::close).run();
        }
        return res;
    }

    protected Bookmark deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        Bookmark res;
        try {
            ObjectInput in = new ObjectInputStream(bis);
            res = Util.cast(in.readObject());
        } finally {
            Try.execute(bis::close).run();
        }
        return res;
    }

    // 0: unique within this execution, 1: duplicate within this execution, 2: id owned by another execution
    int validateUniqueness(ExecutionContext ctx, String fqBm) {
        // The first execution to reach an id claims it, and the fqBm given then becomes the name
        // clear later compares against. Example: execution A claims id X, so A gets 0 for a new
        // name and 1 for a repeat, while execution B asking about X gets 2.
        BookmarkKeys b = idBookmarkMap.computeIfAbsent(ctx.idempotentId()
                , x -> new BookmarkKeys(ctx.executionId(), fqBm));
        int r;
        if (ctx.executionId().equals(b.id())) {
            r = b.isUniqueFqBm(fqBm) ? 0 : 1;
        } else {
            r = 2;
        }
        return r;
    }

    BookmarkState retrieve(ExecutionContext ctx, String flowName) throws Exception {
        BookmarkState state = retrieve(ctx).getState(flowName);
        if (state != null) {
            // Loading a state also makes its saved session the current session.
            Session.update(state.session());
        }
        return state;
    }

    Bookmark retrieve(ExecutionContext ctx) throws Exception {
        String id = ctx.idempotentId();
        Bookmark bm = bookmarks.get(id);
        if (bm == null) {
            // On a cache miss the subclass loads the stored bookmark, or a fresh empty one if none
            // exists, and the loaded contexts are refreshed from the live one.
            bm = get(id, new Bookmark()).updateTransientFields(ctx);
            // If another thread cached a bookmark first, that instance is used, so every caller
            // for an id shares one Bookmark.
            bm = Optional.ofNullable(bookmarks.putIfAbsent(id, bm)).orElse(bm);
        }
        return bm;
    }

    <O> ExecutionResult<O> save(ExecutionContext ctx, String flowName, String bookmarkName
            , String fqBm, ExecutionResult<O> res) {
        long s = System.currentTimeMillis();
        // A failed load does not throw. It becomes an error result with a frame named
        // flowName-bookmark-get.
        Either<Exception, Bookmark> e = Try.execute(() -> retrieve(ctx)).result();
        if (e.isRight()) {
            Bookmark bookmark = e.right();
            // The state's context gets a frame named by fqBm, whose message warns when a null
            // value is being bookmarked.
            bookmark.updateState(flowName
                    , new BookmarkState(bookmarkName, res.result()
                            , ctx.add(new StepFrame(fqBm
                            , res.result() == null? "WARNING: Bookmarked NULL value!":"Bookmarked value!"
                            , System.currentTimeMillis() - s)), Session.current()));
            try {
                Bookmark r = bookmarks.putIfAbsent(ctx.idempotentId(), bookmark);
                // putIfAbsent returns the instance already mapped to the id. When that is not the
                // bookmark just updated, only an error line is logged and the save goes on.
                if (r != bookmark) {
                    SjfConfiguration.configuredInstance().defaultLogger().consume("[SJF-ERROR] Bookmarks do not match!");
                }
                set(ctx.idempotentId(), bookmark);
            } catch (Exception ex) {
                // A failure to persist replaces the incoming result with an error result. On
                // success the original result is returned unchanged.
                res = new ExecutionResult<>(ex
                        , ctx.add(StepFrame.error(flowName + "-bookmark"
                                , Input.of(ctx.idempotentId()), ex, -1)));
            }
        } else {
            res = new ExecutionResult<>(e.left()
                    , ctx.add(StepFrame.error(flowName + "-bookmark-get"
                            , Input.of(ctx.idempotentId()), e.left(), -1)));
        }
        return res;
    }

    void clear(String id, String bm) {
        // Cache and ownership entries are removed only when bm equals the name recorded when the
        // id was first claimed. Any other name leaves both maps untouched.
        Optional.ofNullable(idBookmarkMap.get(id))
                .filter(b -> b.lastBookmarkName().equals(bm))
                .ifPresent(x -> {
                    bookmarks.remove(id);
                    idBookmarkMap.remove(id);
                });
    }

    static BookmarkStore getBookmarkStore() {
        return SjfConfiguration.configuredInstance().getBookmarkStore();
    }
}
