/*
 * Turns a throwable into one line of text: its first two stack-trace lines and up to six more,
 * then the same for its root cause when one is found. Each line has its whitespace normalized, and
 * lines are joined with " \ ".
 */
package com.valronor.reaxysapi.interactions.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Reusable helper methods.
 */
public final class RxUtilities {

    private RxUtilities() {
        // util class
    }

    public static String getExceptionDescription(Throwable throwable) {
        // A null throwable gets this fixed placeholder instead of a description.
        if (throwable == null)
            return "<no details available>";

        StringBuilder description = new StringBuilder();

        appendStackTraceItems(throwable, description, 6);

        Throwable nested = ExceptionUtils.getRootCause(throwable);

        if (nested != null) {
            description.append(" \\\\ ... \\\\ Root Cause: ");
            appendStackTraceItems(nested, description, 6);
        }

        return description.toString();

    }

    private static void appendStackTraceItems(Throwable ex, StringBuilder message, int traceDepth) {
        String[] stackFrames = ExceptionUtils.getStackFrames(ex);
        if (stackFrames.length > 0) {
            message.append(StringUtils.normalizeSpace(stackFrames[0]));
            if (stackFrames.length > 1)
                message.append(" \\ ").append(StringUtils.normalizeSpace(stackFrames[1]));
        }
        int valuableTraceCounter = traceDepth;
        StringBuilder stackBuffer = new StringBuilder();
        for (int i = 2; i < stackFrames.length && valuableTraceCounter > 0; i++) {
            String trace = StringUtils.normalizeSpace(stackFrames[i]);
            valuableTraceCounter--;
            stackBuffer.append(" \\ ").append(trace);
        }
        // The counter stays at traceDepth only when there were no lines past the second, and then
        // the buffer is empty anyway.
        if (valuableTraceCounter != traceDepth) {
            message.append(stackBuffer);
        }
    }



}
