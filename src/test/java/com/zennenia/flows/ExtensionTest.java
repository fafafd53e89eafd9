/*
 * Tests that an extension bound at configuration can supply the bookmark store through the objects
 * its modules() returns, with no packages listed. assertStoreIsUsed runs a bookmarked flow twice
 * with one id and checks that work ran once and that the store in StoreProvider.STORE saved that
 * id.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.core.SjfExtension;
import com.zennenia.flows.ext.StoreProvider;
import com.zennenia.flows.steps.Step;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An extension whose modules() provide the bookmark store.
 */
class ExtensionTest {

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).bindExtension(new SjfExtension() {
            @Override
            protected List<Object> modules() {
                return List.of(new StoreProvider());
            }

            @Override
            protected List<String> packages() {
                return List.of();
            }
        }).configure();
    }

    static void assertStoreIsUsed() {
        AtomicInteger calls = new AtomicInteger();
        // work multiplies by the call count, so a second call would give 14; getting 7 again shows
        // that the bookmarked value was read.
        Flow<Integer, Integer> flow = Step.lift("work", (Integer x) -> x * calls.incrementAndGet()).toFlow().bookmark("bm");
        ExecutionEngine engine = ExecutionEngine.defaultEngine();

        assertEquals(7, engine.execute(flow, 7, "ext-id").result());
        assertEquals(7, engine.execute(flow, 7, "ext-id").result());
        assertEquals(1, calls.get());
        assertTrue(StoreProvider.STORE.saved.containsKey("ext-id"));
    }

    @Test
    void moduleOfExtensionProvidesTheBookmarkStore() {
        assertStoreIsUsed();
    }
}
