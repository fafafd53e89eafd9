package com.zennenia.flows;

import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.core.SjfExtension;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * J13: an extension whose packages() hold a provider class.
 */
class PackageExtensionTest {

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).bindExtension(new SjfExtension() {
            @Override
            protected List<Object> modules() {
                return List.of();
            }

            @Override
            protected List<String> packages() {
                return List.of("com.zennenia.flows.ext");
            }
        }).configure();
    }

    @Test
    void providerClassInExtensionPackageProvidesTheBookmarkStore() {
        ExtensionTest.assertStoreIsUsed();
    }
}
