/*
 * Records one executed step for a flow trace. The constructor captures name, input, logs, output
 * and error, letting values already set in StepContext win over the arguments, then clears
 * StepContext. Sub-frames nest frames into a tree, and toJsonString walks that tree recursively.
 * toString and toJsonString each build their text once and cache it, so setFirst must be called
 * before the first toJsonString call for the flag to show in the JSON.
 */
package com.zennenia.flows.core;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds data of a single Step's Execution Flow
 *
 */
public final class StepFrame implements Serializable {

	private final String name;
	private final String msg;
	private final String input;
	private final List<String> logs;
	private final List<StepFrame> subFrames;
	private final String output;
	private final long duration;
	private final Exception error;

	/**
	 * Caches for toString and toJsonString; each stays null until first built.
	 */
	private String str;
    private String json;
    private boolean isFirst;

    StepFrame(String name, String msg, long duration) {
		this(name, msg, null, Collections.emptyList(), null, duration, null);
	}

	StepFrame(String name, String msg, Object output, long duration) {
		this(name, msg, null, Collections.emptyList(), output, duration, null);
	}

	StepFrame(String name, Input input, Object output, long duration) {
		this(name, null, input, Collections.emptyList(), output, duration, null);
	}

	StepFrame(String name, Input input, List<StepFrame> subSteps, Object output, long duration) {
		this(name, null, input, subSteps, output, duration, null);
	}

	static StepFrame error(String name, Input input, Exception error, long duration) {
		return new StepFrame(name, null, input, Collections.emptyList(), null, duration, error);
	}

	StepFrame(String name, String msg, Input input, List<StepFrame> subFrames, Object output, long duration, Exception error) {
		// A step name set in StepContext takes precedence over the name argument.
		this.name = StepContext.stepName().orElse(name);

		// All StepContext reads happen before the clear() call at the end of this constructor.
		String stepInput = StepContext.stepInput();
		String stepOutput = StepContext.stepOutput();

		// A null input leaves this null; otherwise the context's input string is passed to
		// inputStr and the returned Input's text is kept.
		this.input = Optional.ofNullable(input).map(inp->inp.inputStr(stepInput)).map(Input::toString).orElse(null);
		this.msg = msg;
        this.logs = StepContext.stepLogs();
		this.subFrames = subFrames;
        // An output string from StepContext wins; otherwise the output object is stringified, and
        // a null output stays null.
        this.output = Optional.ofNullable(stepOutput).orElse(Optional.ofNullable(output).map(SjfUtil::stringify).orElse(null));
		this.duration = duration;
		// An exception recorded in StepContext replaces the error argument.
		this.error = StepContext.stepException().orElse(error);

        StepContext.clear();
        isFirst = false;
	}

	public final String msg(){
		return msg;
	}

	public final String name() {
		return name;
	}

	public final String input() {
		return input;
	}

    public final List<String> logs(){
        return logs;
    }

	public final List<StepFrame> subFrames() {
		return subFrames;
	}

	public final String output() {
		return output;
	}

	public final long duration() {
		return duration;
	}

	public final String formattedDuration() {
		return formatMillis(duration);
	}

	public final Exception error() {
		return error;
	}

	/**
	 * Returns null when there is no error, otherwise the full stack trace as printStackTrace
	 * writes it.
	 */
	public final String errorTraceString() {
		String res = null;
		if (error != null) {
			StringWriter sw = new StringWriter();
			error.printStackTrace(new PrintWriter(sw));
			res = sw.toString();
		}
		return res;
	}

	public final boolean isError() {
		return error != null;
	}

    void setFirst(boolean flag){
	    this.isFirst = flag;
    }

    public boolean isFirst(){
	    return isFirst;
    }

	@Override
	public final String toString() {
		if(str == null) {
			// A negative duration drops the bracketed time: name load with duration 1500 gives
			// {load: ... (1s 500ms)}, while duration -1 gives {load: ... } with a trailing space.
			str = String.format("{%s: %s %s}", name, constructStr(), duration < 0 ? "" : '(' + formatMillis(duration) + ')');
		}
		return str;
	}

	public final String toJsonString(){
	    if(json == null){
	        json = constructJson();
        }
	    return json;
    }

    private String constructStr() {
		String inp = SjfUtil.tautString(input);
		String res;

		// Three cases: a message-only frame with no input, a normal result, or an error, which
		// shows only the exception message.
		if(inp == null && msg != null){
			res = output == null ? msg : msg + " -> " + SjfUtil.tautString(output);
		} else if(error == null) {
			res = inp + " -> " + SjfUtil.tautString(output);
		} else {
			res = inp + " -> Error: " + error.getMessage();
		}
		return res;
	}

    private String constructJson() {
        String res;

        // Same case split as constructStr but on the raw input, and message-only frames carry no
        // logs or subFlow. A null passed to %s prints as null, so a null input or output in the
        // no-error branch appears as the quoted text null.
        if(input == null && msg != null){
        	if(output == null){
        		res = String.format("{\"isFirst\": %s,\"name\": \"%s\",\"msg\": \"%s\",\"duration\": %s}",
						isFirst, escapeJson(name), escapeJson(msg), duration);
			} else {
				res = String.format("{\"isFirst\": %s,\"name\": \"%s\",\"msg\": \"%s\",\"output\": \"%s\",\"duration\": %s}",
						isFirst, escapeJson(name), escapeJson(msg), escapeJson(output), duration);
			}
		} else if(error == null) {
            // Each log is quoted on its own, so logs a and b give ["a","b"] and no logs give [].
            res = String.format("{\"isFirst\": %s,\"name\": \"%s\",\"input\": \"%s\",\"logs\": [%s],\"subFlow\": [%s],\"output\": \"%s\",\"duration\": %s}",
                    isFirst,
                    escapeJson(name),
                    escapeJson(input),
                    logs.stream().map(l -> '"' + escapeJson(l) + '"').collect(Collectors.joining(",")),
                    subFrames.stream()
                            .map(StepFrame::toJsonString)
                            .collect(Collectors.joining(",")),
                    escapeJson(output),
                    duration);
		} else {
            // The error branch writes the full escaped stack trace under error instead of output,
            // and each sub-frame is rendered by its own cached toJsonString.
            res = String.format("{\"isFirst\": %s,\"name\": \"%s\",\"input\": \"%s\",\"logs\": [%s],\"subFlow\": [%s],\"error\": \"%s\",\"duration\": %s}",
                    isFirst,
                    escapeJson(name),
                    escapeJson(input),
                    logs.stream().map(l -> '"' + escapeJson(l) + '"').collect(Collectors.joining(",")),
                    subFrames.stream()
                            .map(StepFrame::toJsonString)
                            .collect(Collectors.joining(",")),
                    escapeJson(errorTraceString()),
                    duration);
        }
        return res;
    }

    /**
     * Escapes a value for use inside a JSON string; null stays null.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The thresholds are strict: 1000 stays 1000ms, 1500 gives 1s 500ms, 60500 gives 60s 500ms,
     * and 61000 gives 1m 1s 0ms. A negative value prints as plain milliseconds.
     */
    private String formatMillis(long duration){
    	StringBuilder sb = new StringBuilder();
    	long secs, mins;
    	long millis = duration;
    	if(millis > 1000){
    		secs = millis/1000;
    		millis = millis % 1000;
    		if(secs > 60){
    			mins = secs/60;
    			secs = secs % 60;
    			sb.append(mins).append("m ");
			}
    		sb.append(secs).append("s ");
		}
    	sb.append(millis).append("ms");
    	return sb.toString();
	}
}
