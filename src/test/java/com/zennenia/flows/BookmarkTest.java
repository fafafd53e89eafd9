/*
 * Tests bookmarks: a flow run with an id stores the value reached at each bookmark, and a later
 * run with the same id reuses the stored value instead of running the steps before it again. The
 * tests cover separate ids, two bookmarks with a failure between them, a duplicate name, a
 * reentrant run with an id that is busy, and a merge function that combines a new input with the
 * stored value. They also cover a caller's own byte store, and reading a BookmarkState field by
 * field from JSON.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.BookmarkState;
import com.zennenia.flows.core.ExecutionContext;
import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Session;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.exceptions.DuplicateBookmarkNameException;
import com.zennenia.flows.ext.BytesBookmarkStore;
import com.zennenia.flows.steps.Step;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Bookmarks in the default store and in a caller's own store.
 */
class BookmarkTest {

    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    @Test
    void secondRunWithTheSameIdReusesTheBookmarkedValue() {
        AtomicInteger calls = new AtomicInteger();
        // work computes x * 10 + the call count.
        Flow<Integer, Integer> flow = Step.lift("work", (Integer x) -> x * 10 + calls.incrementAndGet()).toFlow()
                .bookmark("worked");

        // The first run stores 3 * 10 + 1 = 31 under bookmark-a, and the second returns 31 without
        // calling work. bookmark-b starts fresh, so the call count is now 2 and the result is 30 +
        // 2 = 32.
        assertEquals(31, engine.execute(flow, 3, "bookmark-a").result());
        assertEquals(31, engine.execute(flow, 3, "bookmark-a").result());
        assertEquals(1, calls.get());
        assertEquals(32, engine.execute(flow, 3, "bookmark-b").result());
    }

    @Test
    void eachOfTwoBookmarksKeepsItsPartAfterALaterFailure() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        // first runs once, and its 1 + 1 = 2 is kept at bookmark one. second throws on its first
        // call, which fails run one. Run two resumes from one and stores 2 * 2 = 4 at two. Run
        // three reads two directly, so first ran once and second twice.
        Flow<Integer, Integer> flow = Step.lift("first", (Integer x) -> x + first.incrementAndGet()).toFlow()
                .bookmark("one")
                .then("second", x -> {
                    if (second.incrementAndGet() == 1) throw new IllegalStateException("not yet");
                    return x * 2;
                })
                .bookmark("two");

        assertTrue(engine.execute(flow, 1, "bookmark-two").isFailure());
        assertEquals(4, engine.execute(flow, 1, "bookmark-two").result());
        assertEquals(4, engine.execute(flow, 1, "bookmark-two").result());
        assertEquals(1, first.get());
        assertEquals(2, second.get());
    }

    @Test
    void sameBookmarkNameTwiceFails() {
        // Using the name dup twice makes the run fail with DuplicateBookmarkNameException as its
        // error.
        Flow<Integer, Integer> flow = Step.lift("a", (Integer x) -> x).toFlow().bookmark("dup")
                .then("b", x -> x + 1).bookmark("dup");

        assertInstanceOf(DuplicateBookmarkNameException.class, engine.execute(flow, 1, "bookmark-dup").error());
    }

    @Test
    void runWithAnIdAlreadyRunningFails() {
        AtomicReference<ExecutionResult<Integer>> inner = new AtomicReference<>();
        // A list holds the flow so that its own step can refer to it, since a lambda cannot refer
        // to the flow being built.
        List<Flow<Integer, Integer>> self = new ArrayList<>();
        self.add(Step.lift("outer", (Integer x) -> {
            // Runs the same flow again with the same id while the outer run is still going; the
            // input 0 stops it recursing further.
            if (x > 0) inner.set(engine.execute(self.get(0), 0, "bookmark-busy"));
            return x;
        }).toFlow().bookmark("busy"));

        // The outer run finishes normally with 1, while the nested run fails with
        // IllegalStateException.
        assertEquals(1, engine.execute(self.get(0), 1, "bookmark-busy").result());
        assertInstanceOf(IllegalStateException.class, inner.get().error());
    }

    @Test
    void mergeFunctionCombinesTheInputWithTheStoredValue() {
        AtomicInteger calls = new AtomicInteger();
        Flow<Integer, Integer> flow = Step.lift("work", (Integer x) -> { calls.incrementAndGet(); return x * 10; })
                .toFlow()
                .bookmark(x -> "orders", "total", (in, stored) -> in + stored);

        assertEquals(50, engine.execute(flow, 5, "bookmark-merge").result());
        assertEquals(57, engine.execute(flow, 7, "bookmark-merge").result());
        assertEquals(1, calls.get());
    }

    @Test
    void ownStoreKeepsBookmarksAsBytesWithTheSession() throws Exception {
        // A store passed to execute in place of the configured one; its saved map is keyed by the
        // run id.
        BytesBookmarkStore store = new BytesBookmarkStore();
        AtomicInteger calls = new AtomicInteger();
        Flow<Integer, Integer> flow = Step.lift("work", (Integer x) -> x + calls.incrementAndGet()).toFlow()
                .bookmark("own");
        Session.set("user", "ann");

        // work gives 1 + 1 = 2 and stores it under own-store. The second run returns 2 from the
        // store, so work ran once.
        assertEquals(2, engine.execute(store, flow, 1, "own-store").result());
        assertTrue(store.saved.containsKey("own-store"));
        assertEquals(2, engine.execute(store, flow, 1, "own-store").result());
        assertEquals(1, calls.get());
        assertEquals("ann", Session.get("user"));
        // The stored state is read back from the store: the value is found under the name
        // _default, not own, and holds 2.
        Integer found = store.get("own-store", null).findBookmarkedValue(name -> name.equals("_default"));
        assertEquals(2, found);
    }

    @Test
    void bookmarkStateIsReadFieldByFieldFromJson() throws Exception {
        List<String> asked = new ArrayList<>();
        // The reader is asked for each field with its type, in the order name, ctx, session; it
        // answers only name, and the value 42 is passed in separately.
        BookmarkState state = BookmarkState.deserializeFromJson((String field, Type type) -> {
            asked.add(field + ":" + type.getTypeName());
            return field.equals("name") ? "bm" : null;
        }, 42);

        assertEquals("bm", state.getName());
        assertEquals(42, state.getValue());
        assertEquals(List.of("name:java.lang.String", "ctx:" + ExecutionContext.class.getName(),
                "session:" + Session.class.getName()), asked);
    }
}
