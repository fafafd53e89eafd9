/*
 * Lets a value supply its own text for step reporting through stringValue.
 */
package com.zennenia.flows.core;

public interface StepContent {

  String stringValue();
}
