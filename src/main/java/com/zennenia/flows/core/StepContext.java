/*
 * Collects, per thread, what a running step reports: its name, its first logged inputs, free-form
 * log lines, accumulated value changes and an error. Public static calls record into a
 * thread-local IO record. Package-private readers let framework code read it back, treating an
 * empty name, input or output as absent, before clear discards the record.
 */
package com.zennenia.flows.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class StepContext {

  private static final ThreadLocal<IO> tLocal = new ThreadLocal<>();

  private StepContext() {
  }

  /**
   * Starts a fresh record for the thread, dropping anything logged under a previous name.
   */
  public static StepContextInput stepName(String name) {
    tLocal.set(new IO().setName(name));
    return new StepContextInput();
  }

  /**
   * Only the first call per record keeps its text; later inputs are ignored.
   */
  public static void logInputs(Object... args) {
    IO io = getIO();
    tLocal.set(io.setInput(str(args)));
  }

  public static void log(String msg) {
    IO io = getIO();
    tLocal.set(io.log(msg));
  }

  /**
   * Appends rather than replaces: logValueChanges("a", 1) followed by logValueChanges(2) gives
   * "a,1,2".
   */
  public static void logValueChanges(Object... changes) {
    IO io = getIO();
    tLocal.set(io.setOutput(str(changes)));
  }

  public static void error(Exception ex) {
    IO io = getIO();
    tLocal.set(io.setEx(ex));
  }

  static Optional<String> stepName() {
    return Optional.ofNullable(tLocal.get())
        .map(IO::name)
        .filter(s -> !s.isEmpty());
  }

  static String stepInput() {
    return Optional.ofNullable(tLocal.get())
        .map(IO::input)
        .filter(s -> !s.isEmpty())
        .orElse(null);
  }

  static List<String> stepLogs() {
    return Optional.ofNullable(tLocal.get())
        .map(IO::logs)
        .orElse(Collections.emptyList());
  }

  static String stepOutput() {
    return Optional.ofNullable(tLocal.get())
        .map(IO::output)
        .filter(s -> !s.isEmpty())
        .orElse(null);
  }

  static Optional<Exception> stepException() {
    return Optional.ofNullable(tLocal.get())
        .map(IO::exception);
  }

  static void clear() {
    tLocal.remove();
  }

  /**
   * Joins values with commas and no spaces, with null entries appearing as "null".
   */
  private static String str(Object[] args) {
    return Arrays.stream(args)
        .map(String::valueOf)
        .collect(Collectors.joining(","));
  }

  /**
   * Creates an unnamed record when none exists; callers store it back into tLocal so it persists.
   */
  private static IO getIO() {
    IO io = tLocal.get();
    if (io == null) io = new IO();
    return io;
  }

  public static class StepContextInput {
    private StepContextInput() {
    }

    public void logInputs(Object... args) {
      StepContext.logInputs(args);
    }
  }

  private static class IO {

    private String name;
    /**
     * Guards the first-write rule in setInput, so even an empty first input, from logInputs with
     * no arguments, blocks later ones.
     */
    private boolean isInputSet;
    private String input;
    private final List<String> logs = new LinkedList<>();
    private String output;
    private Exception ex;

    String name() {
      return name;
    }

    IO setName(String name) {
      this.name = name;
      return this;
    }

    String input() {
      return input;
    }

    IO setInput(String value) {
      if (!isInputSet) {
        this.input = value;
        this.isInputSet = true;
      }
      return this;
    }

    List<String> logs() {
      return logs;
    }

    IO log(String log) {
      logs.add(log);
      return this;
    }

    String output() {
      return output;
    }

    IO setOutput(String value) {
      this.output = this.output == null ? value : String.format("%s,%s", this.output, value);
      return this;
    }

    Exception exception() {
      return ex;
    }

    IO setEx(Exception ex) {
      this.ex = ex;
      return this;
    }
  }
}
