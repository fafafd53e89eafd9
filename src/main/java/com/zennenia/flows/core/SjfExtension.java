/*
 * Lets a library contribute dependency provider modules and base package names to the
 * configuration.
 */
package com.zennenia.flows.core;

import java.util.List;

public abstract class SjfExtension {

  protected abstract List<Object> modules();

  protected abstract List<String> packages();
}
