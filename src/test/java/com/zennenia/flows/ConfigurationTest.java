package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.steps.Step;
import com.zennenia.lambda.util.retry.RetryContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J1: configuration.
 */
class ConfigurationTest {

    private static final List<String> LOGS = new CopyOnWriteArrayList<>();
    private static final RetryContext RETRY = new RetryContext(2, 10, d -> d);

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration()
                .withDefaultLogger(LOGS::add)
                .withDefaultRetryContext(RETRY)
                .configure();
    }

    @Test
    void configuredInstanceKeepsWhatWasSetAndLaterConfigurationsAreIgnored() {
        SjfConfiguration conf = SjfConfiguration.configuredInstance();
        assertNotNull(conf);
        assertSame(RETRY, conf.defaultRetryContext());
        conf.defaultLogger().consume("hello");
        assertTrue(LOGS.contains("hello"));
        assertTrue(LOGS.stream().anyMatch(m -> m.contains("In-Memory BookmarkStore")));

        SjfConfiguration.defaultConfiguration().withDefaultRetryContext(new RetryContext(9, 1, d -> d)).configure();
        assertSame(conf, SjfConfiguration.configuredInstance());
        assertEquals(2, ExecutionEngine.defaultEngine().execute(Step.lift((Integer x) -> x + 1).toFlow(), 1).result());
    }
}
