/*
 * Holds, for one execution id, the latest saved BookmarkState of each flow, keyed by flow name in
 * a concurrent map. It is Serializable so a BookmarkStore can persist it. updateTransientFields
 * refreshes each state's context from a live one after loading.
 */
package com.zennenia.flows.core;

import com.zennenia.lambda.data.Util;
import com.zennenia.lambda.function.Condition;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Bookmark implements Serializable {

    private final Map<String, BookmarkState> bookmarkStates = new ConcurrentHashMap<>();

    Bookmark() { }

    final void updateState(String flowName, BookmarkState bookmarkState) {
        // A later save for the same flow name replaces the earlier state.
        this.bookmarkStates.put(flowName, bookmarkState);
    }

    final BookmarkState getState(String flowName) {
        return this.bookmarkStates.get(flowName);
    }

    /**
     * Filters flow names by the condition and returns the value of the first match. If several
     * names match, the one picked depends on the concurrent map's iteration order. Returns null
     * when nothing matches or the stored value is null.
     */
    public final <T> T findBookmarkedValue(Condition<String> c) {
        Object o = bookmarkStates.keySet().stream()
                .filter(c)
                .findFirst()
                .map(bookmarkStates::get)
                .map(BookmarkState::getValue)
                .orElse(null);

        return Util.cast(o);
    }

    final BookmarkState copy(BookmarkState bs) {
        // Builds a new state holding the same value, context and session references, not copies of
        // them.
        return bs == null ? null
                : new BookmarkState(bs.getName(), bs.getValue()
                        , bs.getCtx(), bs.session());
    }

    final Bookmark updateTransientFields(ExecutionContext src) {
        bookmarkStates.values().forEach(bs -> bs.getCtx().updateTransientFields(src));
        return this;
    }
}
