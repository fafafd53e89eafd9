/*
 * Holds an immutable snapshot of one saved bookmark: its name, the bookmarked value, the execution
 * context at save time and the session. It is Serializable so it can be stored inside a Bookmark.
 */
package com.zennenia.flows.core;

import com.zennenia.lambda.data.Util;
import com.zennenia.lambda.executable.BiExecutable;

import java.io.Serializable;
import java.lang.reflect.Type;

public final class BookmarkState implements Serializable {

    private final String name;
    private final Object value;
    private final ExecutionContext ctx;
    private final Session session;

    BookmarkState(String name, Object value, ExecutionContext ctx, Session session) {
        this.name = name;
        this.ctx = ctx;
        this.value = value;
        this.session = session;
    }

    /**
     * Rebuilds a state from a JSON source by asking the callback for each field by name and target
     * type. The value is supplied by the caller instead of being read through the callback.
     */
    public static BookmarkState deserializeFromJson(BiExecutable<String, Type, Object> fieldDeserializer
            , Object bookmarkedValue) throws Exception {
        String name = Util.cast(fieldDeserializer.execute("name", String.class));
        ExecutionContext ctx = Util.cast(fieldDeserializer.execute("ctx", ExecutionContext.class));
        Session session = Util.cast(fieldDeserializer.execute("session", Session.class));
        return new BookmarkState(name, bookmarkedValue, ctx, session);
    }

    public final String getName() {
        return this.name;
    }

    public final Object getValue() {
        return this.value;
    }

    final ExecutionContext getCtx() {
        return this.ctx;
    }

    Session session() {
        return this.session;
    }
}
